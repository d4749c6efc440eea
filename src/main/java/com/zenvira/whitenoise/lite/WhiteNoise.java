/*
 * Runs the main screen of the lite white-noise player: it shows the active sound list as a picture
 * (in a view flipper, or in a Gallery when the layout has one) with play/pause, next/previous and
 * volume controls, and can cover them with a sleep overlay. Playback goes through the ATController
 * instance, and the controller and broadcast receiver report back by posting Bundles keyed by
 * "message_intent" to mHandler. The lifecycle methods share two flags. mKillAudio decides whether
 * onStop shuts audio down, and mSkipNormalStartup suppresses autoplay and timer scheduling after a
 * trip to another screen or a screen-off stop. Sound archives arriving by VIEW intents are
 * confirmed in a dialog, imported on a worker thread, and then selected and played.
 */
package com.zenvira.whitenoise.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.zenvira.library.Appirater;
import com.zenvira.library.Event;
import com.zenvira.library.FacebookHelper;
import com.zenvira.library.FixedViewFlipper;
import com.zenvira.library.NewsEngine;
import com.zenvira.library.ScreenLockHelper;
import com.zenvira.library.SoundInfoUtils;
import com.zenvira.library.SoundScene;
import com.zenvira.library.TwitterHelper;
import com.zenvira.library.Utils;
import com.zenvira.library.WhiteNoiseShare;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WhiteNoise extends BaseFragmentActivity
{
	private static final String LOG_TAG = "Lite.WhiteNoise";
	/**
	 * Minutes of inactivity before auto sleep; resetSleepTimer multiplies it by 60000, so 1 gives
	 * a 60,000 ms delay.
	 */
	private static final int SLEEP_TIME = 1; // in minutes
	private GestureDetector gestures;
	private Appirater mRater;
	private ClientReceiver mClientReceiver;
	/**
	 * When true at onStop with the screen still on, the controller's audio is killed and the
	 * reference dropped. Each path that opens one of this app's own screens sets it false first so
	 * playback survives the trip, and onStart sets it back to true.
	 */
	private boolean mKillAudio;
	private ATController mController;
	private boolean mScreenLock;
	private boolean mAutoSleep;
	private Timer mSleepTimer;
	private ScreenLockHelper mScreenLockHelper;
	/**
	 * Set by buildMainLayout only when the layout contains ImageGallery; refreshView and the
	 * animated next/previous methods branch on it between the Gallery and the flipper.
	 */
	private boolean mHasGallery = false;
	/**
	 * Taken from the "alarm_snoozed" extra in onStart; it blocks autoplay on the next
	 * SERVICE_CONNECTED message, which then clears it.
	 */
	private boolean mLaunchedFromAlarm;
	/**
	 * One-shot guard checked when the service connects: when true, timer events are not
	 * rescheduled and autoplay is skipped, and the flag is cleared right after. It is set before
	 * launching other screens and in onStop when the screen is off.
	 */
	private boolean mSkipNormalStartup;
	/**
	 * Set once any startup prompt (help, changelog, new imports) has been shown, so onStart
	 * neither stacks the import prompt on top nor lets the rater prompt.
	 */
	private boolean mAutoShowedPrompt;
	private ProgressDialog mImportProgressDialog;
	private NewsEngine mNewsEngine;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult finishes this activity when any
	 * of these screens returns RESULT_OK.
	 */
	public static final int REQ_SETTINGS = 0;
	public static final int REQ_CATALOG = 1;
	public static final int REQ_TIMERVIEW = 2;
	public static final int REQ_IMPORT = 3;
	public static final int REQ_HELP = 4;
	
	/**
	 * Ids for the managed showDialog/onCreateDialog mechanism; onCreateDialog returns null for ids
	 * it has no case for.
	 */
	public static final int DIALOG_CHANGELOG = 0;
	public static final int DIALOG_COUNTDOWNPICKER = 1;
	public static final int DIALOG_ALARMTIMEPICKER = 2;
	public static final int DIALOG_UPGRADE = 3;
	public static final int DIALOG_FEEDBACK = 4;
	public static final int DIALOG_LISTPICKER = 5;
	public static final int DIALOG_TIMERVIEW = 6;
	public static final int DIALOG_ADD = 7;
	public static final int DIALOG_NEW_IMPORTS = 8;
	
	/**
	 * Registered in onStart and broadcast from onResume with this package name as "calling_class".
	 */
	public static final String SERVICE_SHUTDOWN = "com.zenvira.whitenoise.service.shutdown";

	// Handles update messages from the controller and the service
	//
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message m)
		{
			Bundle data = m.getData();
			// Messages without a Bundle are dropped; so are Bundles without "message_intent"
			// below.
			if(data == null)
			{
				Log.d(LOG_TAG, "Received update message, but no data was provided.");
				return;
			}
			
			// onStop may have nulled the controller after killing audio, so it is re-fetched
			// before any branch uses it.
			if(mController == null)
				mController = ATController.getInstance(WhiteNoise.this, WhiteNoise.this.mHandler);
			
			if(!data.containsKey("message_intent"))
				return;
			
			String msgIntent = data.getString("message_intent");
			if(msgIntent.equals("com.zenvira.whitenoise.lite.UNBIND_SERVICE"))
			{
				finish();
			}else if(msgIntent.equals("com.zenvira.whitenoise.lite.REFRESH_VIEW"))
			{
				refreshView();
				updateLayout();
			}else if(msgIntent.equals("com.zenvira.whitenoise.lite.EVENTSCHEDULER_UPDATE"))
			{
				// The event and its state code come in the Bundle; the state and action codes are
				// compared as raw integers.
				Event event = (Event)data.get("event");
				int state = data.getInt("eventState");
				if(state == 4)
				{
					event.getBundle().setClassLoader(WhiteNoise.this.getClassLoader());
					event.getBundle().getInt("eventAction");
				}else if(state == 1)
				{
					// In state 1, action 4 switches to the "sounds" list and plays the event's
					// sound, while action 3 clears mKillAudio so leaving the screen keeps audio
					// running.
					int action = event.getBundle().getInt("eventAction");
					if(action == 4)
					{
						// Switch to the sound requested by the event
						mController.setActiveList("sounds");
						String soundId = event.getBundle().getString("eventSoundId");
						SoundScene scene = null;
						// A missing or empty sound id leaves scene null: the list is still
						// switched to "sounds", but the current sound and playback are untouched.
						if(soundId != null && soundId.length() > 0)
							scene = MainDefs.findSoundSceneWithId(WhiteNoise.this.getApplicationContext(), soundId);
						
						if(scene != null)
						{
							// The index is looked up in the "sounds" list, matching the list that
							// was just made active.
							int index = MainDefs.findIndexForScene(scene, "sounds");
							mController.setCurrentSound(index);
							if(!mController.isPlaying())
								mController.playSound();
						}
					}else if(action == 3)
					{
						mKillAudio = false;
					}
				}
				
				refreshView();
				updateLayout();
			}else if(msgIntent.equals("com.zenvira.whitenoise.lite.SERVICE_CONNECTED"))
			{
				// With an empty active list nothing can play, so sound is stopped and the normal
				// startup steps are skipped.
				if(MainDefs.getScenesForList(MainDefs.activeList).length <= 0)
				{
					mController.stopSound();
					refreshView();
					updateLayout();
				}else
				{
					if(!mSkipNormalStartup)
					{
						// Timer events are scheduled only when the controller holds neither an
						// alarm nor a sound timer event, so a reconnect with events already in
						// place does not add them again.
						if(!mController.hasAlarmTimerEvent() && !mController.hasSoundTimerEvent())
						{
							for(Event event : MainDefs.timerEvents)
							{
								if(event.shouldAddToScheduler())
								{
									mController.scheduleEvent(event);
								}
							}
						}
						
						// MODE_MULTI_PROCESS makes the preferences reload from disk, so a value
						// written by another process is seen here.
						boolean autoplay = getSharedPreferences("WhiteNoiseLite", Context.MODE_MULTI_PROCESS).getBoolean("autoplay_audio", false);
						boolean playing = mController.isPlaying() || mController.isAlarmPlaying();
						Log.d(LOG_TAG, "Auto play = " + autoplay + " audio playing = " + playing);
						// Autoplay needs the preference on, no sound or alarm already playing, and
						// a launch that was not a snoozed alarm.
						if(autoplay && !playing && !mLaunchedFromAlarm)
						{
							Log.d(LOG_TAG, "Automatically playing audio on start up.");
							mController.playSound();
						}
					}
					
					// Both flags apply to a single connection only; the next connection runs the
					// normal startup again unless something sets them first.
					mSkipNormalStartup = false;
					mLaunchedFromAlarm = false;
					refreshView();
					updateLayout();
				}
			}else if(msgIntent.equals("com.zenvira.whitenoise.full.ACTION_RECEIVE_NEWS"))
			{
				data.getBundle("newsBundle");
				TextView tv = (TextView)WhiteNoise.this.findViewById(R.id.NewsTextView);
				// Shows the news in NewsTextView; the Bundle fetched above is not passed along.
				mNewsEngine.reportNews(WhiteNoise.this, tv);
			}
		}
	};

	/**
	 * Builds the screen once. The order matters: content view, MainDefs, controller, list
	 * navigation, the upgrade check, control wiring, gestures, the screen receiver, and last the
	 * first-run help or changelog prompt.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		// By default leaving the screen kills audio; the help branch below turns this off before
		// opening help.
		mKillAudio = true;
		mLaunchedFromAlarm = false;
		mSkipNormalStartup = false;
		mAutoShowedPrompt = false;
		
    	setContentView(R.layout.main);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
    	// MainDefs is initialized before the controller is obtained and before any list lookup
    	// runs; onDestroy pairs it with MainDefs.deinit.
    	MainDefs.initialize(this);
		mController = ATController.getInstance(this, mHandler);
		
		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		
		NavigationAdapter navAdapter = new NavigationAdapter(this);
		// Maps the picked category title, compared case-insensitively, to a list name. "Playlist"
		// only sends an analytics event and keeps the current list, and an unknown title returns
		// false.
		bar.setListNavigationCallbacks(navAdapter, new ActionBar.OnNavigationListener()
		{
					
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) 
			{
			    String[] categories = getResources().getStringArray(R.array.categories);
			    
			    String selected = categories[itemPosition];
			    if(selected.equalsIgnoreCase("Mixes"))
			    {
					// Mixes button
					EasyTracker.getTracker().sendEvent("ui_action", "category_button_press", "category_mix_button", 0L);
					mController.setActiveList("mixes");
			    }else if(selected.equalsIgnoreCase("Favorites"))
			    {
					// Favorites button
					EasyTracker.getTracker().sendEvent("ui_action", "category_button_press", "category_favorite_button", 0L);
					mController.setActiveList("favorites");			    	
			    }else if(selected.equalsIgnoreCase("Sounds"))
			    {
					// Sound button
					EasyTracker.getTracker().sendEvent("ui_action", "category_button_press", "category_sound_button", 0L);
					mController.setActiveList("sounds");			    	
			    }else if(selected.equalsIgnoreCase("Playlist"))
			    {
					// Playlist button
					EasyTracker.getTracker().sendEvent("ui_action", "category_button_press", "category_playlist_button", 0L);
			    }else
			    	return false;
			    
			    // Stop sounds if there is no list to play
			    //
				boolean liststop = false;
				// If the new list has scenes and audio was playing, playSound restarts it on that
				// list's current sound. Every other case calls stopSound; for example, switching
				// to an empty favorites list while playing stops the audio.
				if(MainDefs.getScenesForList(MainDefs.activeList).length <= 0)
					liststop = true;
				
				if(liststop == false && mController.isPlaying())
					mController.playSound();
				else
					mController.stopSound();

				refreshView();

			    return true;
			}
		});
		
		ImageView placeholderAd = (ImageView)findViewById(R.id.adview_placeholder);
		placeholderAd.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				EasyTracker.getTracker().sendEvent("ui_action", "ad_press", "default_ad", 0L);
				showDialog(DIALOG_UPGRADE);
			}			
		});
		
		SharedPreferences preferences = getSharedPreferences("WhiteNoiseLite", Context.MODE_PRIVATE);
		try
		{
			// A stored lastversion defaults to 0, so a first install also counts as an upgrade.
			// For example, with 12 stored and 13 installed, 13 is saved, showed_changelog is reset
			// and performUpgrade runs, so the changelog appears further down.
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			int lastVersion = preferences.getInt("lastversion", 0);
			if(versionCode > lastVersion)
			{
				preferences.edit().putInt("lastversion", versionCode).commit();
				preferences.edit().putBoolean("showed_changelog", false).commit();
				// Update
				MainDefs.performUpgrade(this);
			}
		}catch(Exception ex)
		{
			Log.e(LOG_TAG, "Couldn't find myself!");
		}
		
		// Must follow setContentView, because it looks up the control views and the optional
		// Gallery.
		buildMainLayout();
		
        gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() 
        {
        
        	@Override
        	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
        	{
        		boolean handled = false;
        		// Flings are ignored in sleep mode, and when the detector supplies no down event.
        		if(isSleepMode() || e1 == null || e2 == null)
        			return false;
        		
                int xDistance = Math.abs((int)(e1.getX()- e2.getX())); 
                int yDistance = Math.abs((int)(e1.getY()- e2.getY()));
                // Checks run in order and need more than 500 px/s and 150 px of travel. A right
                // fling goes to the previous sound, a left one to the next, and only then does a
                // downward fling enter sleep. For example, velocityX 800 over 200 px selects the
                // previous sound even if the finger also moved down.
                if(velocityX > 500.0f && xDistance > 150) {
                	// previous
    				EasyTracker.getTracker().sendEvent("ui_action", "gesture", "prev_gesture", 0L);
                	WhiteNoise.this.animatedPrevSound();
                	handled = true;
                }else if(velocityX < -500.0f && xDistance > 150) {
                	// Next
    				EasyTracker.getTracker().sendEvent("ui_action", "gesture", "next_gesture", 0L);
                	WhiteNoise.this.animatedNextSound();
                	handled = true;
                }else if(velocityY > 500.0f && yDistance > 150) {
                	// sleep
    				EasyTracker.getTracker().sendEvent("ui_action", "gesture", "sleep_gesture", 0L);
    				WhiteNoise.this.fadeInSleepMode();
    				handled = true;
                }

        		return handled;
        	}
        	
			@Override
			public boolean onSingleTapUp(MotionEvent event) 
			{
				// A single tap while asleep wakes the screen and consumes the event.
				if(isSleepMode())
				{
					WhiteNoise.this.fadeOutSleepMode();
					return true;
				}
				return false;
			}					
        });
        
		// Registered for the whole activity lifetime and unregistered in onDestroy; onStop asks
		// the helper whether the screen is on.
		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		mScreenLockHelper = new ScreenLockHelper();
		registerReceiver(mScreenLockHelper, screenFilter);
		// On first launch help opens instead of the changelog. Its startup flags are set so the
		// return trip keeps audio and skips autoplay.
		boolean seenHelp = preferences.getBoolean("help_displayed", false);
		if(!seenHelp)
		{
			mAutoShowedPrompt = true;
			preferences.edit().putBoolean("help_displayed", true).commit();

			mSkipNormalStartup = true;
			mKillAudio = false;
			Intent intent = new Intent(this, HelpActivity.class);
			startActivityForResult(intent, REQ_HELP);
		}else
		{
			// showed_changelog is reset by the upgrade check, so the changelog shows once per
			// version increase.
			boolean showedChangelog = preferences.getBoolean("showed_changelog", false);
			if(!showedChangelog)
			{
				mAutoShowedPrompt = true;
				showDialog(DIALOG_CHANGELOG);				
				preferences.edit().putBoolean("showed_changelog", true).commit();
			}
		}

		String storeName = MainDefs.getStoreName();
		// The news engine is keyed by the store name in lower case.
		mNewsEngine = new NewsEngine(this, storeName.toLowerCase());
	}	
	
	
	/**
	 * Registers the broadcast receiver, picks at most one startup prompt, and reads the
	 * snoozed-alarm extra before re-initializing the controller.
	 */
	@Override
	public void onStart()
	{
		super.onStart();		
		
		// Make sure this is building up correct
		mKillAudio = true;
		
		// register for the different events
		IntentFilter filter = new IntentFilter();
		filter.addAction(SERVICE_SHUTDOWN);
		filter.addAction("com.zenvira.whitenoise.lite.UNBIND_SERVICE");
		filter.addAction("com.zenvira.whitenoise.lite.REFRESH_VIEW");
		mClientReceiver = new ClientReceiver(mHandler); 
		registerReceiver(mClientReceiver, filter);

		// An import taken from the launching intent counts as handled, and then the new-imports
		// prompt is not shown; the prompt also yields to any prompt already shown.
		if(checkIntentForImport(getIntent()) == false && !mAutoShowedPrompt)
		{
			// show new imports popup
			boolean hasNewImports = WhiteNoiseShare.hasNewImportsAvailable(this);
			boolean shouldShowPrompt = getSharedPreferences("WhiteNoiseLite", 0).getBoolean("show_import_prompt", true);
			
			if(shouldShowPrompt && hasNewImports)
			{
		        mAutoShowedPrompt = true;
		        showDialog(DIALOG_NEW_IMPORTS);
			}
		}
		
		// Each start either requests news or runs the rater, never both. appLaunched receives
		// false when another prompt was already shown.
		if(!mAutoShowedPrompt && mNewsEngine.shouldRequestNews())
		{
			mNewsEngine.requestNews();
		}else
		{
			// Appirater
			//
			Appirater.MARKET_URL = MainDefs.getMarketURL();
			mRater = Appirater.sharedRater(this);
			mRater.appLaunched(!mAutoShowedPrompt);
		}
		
		// Check for sound start
		Intent intent = getIntent();
		// The extra is removed after reading, so a later start with the same intent is not treated
		// as an alarm launch again.
		mLaunchedFromAlarm = intent.hasExtra("alarm_snoozed");
		intent.removeExtra("alarm_snoozed");
		
		// onStop may have dropped the controller, so a fresh reference is taken before init.
		mController = ATController.getInstance(this, mHandler);
		mController.init();
		
		Log.d(LOG_TAG, "Screen on (start): " + mScreenLockHelper.isScreenOn(this));		
	}
	
	@Override
	public void onStop()
	{
		super.onStop();		
		
		unregisterReceiver(mClientReceiver);
		
		// Audio is killed only when mKillAudio is set and the screen is still on. A stop caused by
		// the screen turning off keeps audio playing and sets mSkipNormalStartup, so returning
		// skips autoplay and timer scheduling.
		if(mKillAudio)
		{
			if(mScreenLockHelper.isScreenOn(this))
			{
				mSkipNormalStartup = false;
				mController.killaudio();
				// Nulling the reference makes onResume and the handler fetch the instance again.
				mController = null;
			}
		}
		
		// Signal that we are in a sleep mode to be resumed.
		if(!mScreenLockHelper.isScreenOn(this))
		{
			mSkipNormalStartup = true;
		}
		
		
		Log.d(LOG_TAG, "Screen on (stop): " + mScreenLockHelper.isScreenOn(this));
	}
	
	@Override
	public void onDestroy()
	{
		// Pairs with the registration in onCreate; MainDefs.deinit pairs with MainDefs.initialize.
		unregisterReceiver(mScreenLockHelper);
		
		MainDefs.deinit(this);
		super.onDestroy();
	}
	
	/**
	 * Reattaches the controller to this handler, redraws, announces the shutdown action, then
	 * applies the screen-lock and auto-sleep preferences and syncs the volume bar.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(mController == null)
			mController = ATController.getInstance(this, mHandler);

		// Handle ambient state
		mController.setHandler(mHandler);
		
		refreshView();
		updateLayout();
		
		// Broadcast the shutdown action
		Intent shutdownIntent = new Intent();
		shutdownIntent.putExtra("calling_class", getPackageName());
		shutdownIntent.setAction(SERVICE_SHUTDOWN);
        sendBroadcast(shutdownIntent);		
        
		// Get preferences
		SharedPreferences prefs = getSharedPreferences("WhiteNoiseLite", Activity.MODE_PRIVATE);
		mScreenLock = prefs.getBoolean("screen_lock", true);
		mAutoSleep = prefs.getBoolean("auto_sleep", false);
		
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The stream volume is turned into a 0 to 100 bar position and truncated. For example, 7
		// of 15 gives 46.67, so the bar shows 46.
		float percentage = (float)currentVolume/(float)maxVolume*100.0f;
		SeekBar volBar = (SeekBar)findViewById(R.id.Controls_VolumeBar);
		volBar.setProgress((int)percentage);		
		
		// Handle screen locking
		if(!mScreenLock)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		// Handle auto sleeping
		if(mAutoSleep)
			resetSleepTimer();
		
		Intent intent = getIntent();
		// The award id is used once: it is overwritten with an empty string, and the length check
		// then skips it on later resumes.
		if(intent.hasExtra("kiip_award_id"))
		{
			String awardId = intent.getStringExtra("kiip_award_id");
			if(awardId != null && awardId.length() > 0)
				awardUser(awardId);
			intent.putExtra("kiip_award_id", "");
		}
		
	}	

	@Override
	public void onPause()
	{
		// Pairs with setHandler in onResume; the sleep timer is also stopped here and re-armed on
		// resume when auto sleep is on.
		mController.cleanup();

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		stopSleepTimer();
		
		super.onPause();
	}
	
	@Override
    public void onNewIntent(Intent intent) 
	{
        super.onNewIntent(intent);
        
        // Replacing the stored intent lets onStart and onResume read the new intent's extras; the
        // import check runs right away as well.
        setIntent(intent);
        
        checkIntentForImport(intent);
    }
	
	  
    /**
     * No instance state is saved or restored; neither override calls the superclass.
     */
    @Override
    public void onSaveInstanceState(Bundle icicle) {}
 
    @Override
    public void onRestoreInstanceState(Bundle icicle) {}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
    	// The Facebook helper gets the first look; only results it does not consume reach the
    	// request-code checks.
    	boolean handled = FacebookHelper.sharedHelper().handleOnActivityResult(this, requestCode, resultCode, intent);
    	if(!handled)
    	{
    		// Request code 101 is passed to the Twitter helper and skips the flag handling below.
    		if(requestCode == 101)
        	{
    			TwitterHelper.sharedHelper().handleTwitterCallback(requestCode, resultCode, intent);
        	}else 
        	{ 
        		if(requestCode == REQ_SETTINGS)
        		{
        			if(resultCode == Activity.RESULT_OK)
        			{
        				mKillAudio = true;
        				finish();
        			}
        		}else if(requestCode == REQ_CATALOG)
        		{
        			if(resultCode == Activity.RESULT_OK)
        			{
        				mKillAudio = true;
        				finish();
        			}
        		}else if(requestCode == REQ_TIMERVIEW)
        		{
        			if(resultCode == Activity.RESULT_OK)
        			{
        				mKillAudio = true;
        				finish();
        			}else
        			{
        				// Schedule the timer events
        				if(mController == null)
        					mController = ATController.getInstance(this, mHandler);
        				
    					for(Event event : MainDefs.timerEvents)
    					{
    						if(event.shouldAddToScheduler())
    						{
    							mController.scheduleEvent(event);
    						}
    					}
        			}
        		}else if(requestCode == REQ_IMPORT)
        		{
        			if(resultCode == Activity.RESULT_OK)
    				{
        				mKillAudio = true;
        				finish();
    				}
        		}else if(requestCode == REQ_HELP)
        		{
        			if(resultCode == Activity.RESULT_OK)
    				{
        				mKillAudio = true;
        				finish();
    				}        			
        		}
        		
        		// resultCode below 2 covers RESULT_OK (-1), RESULT_CANCELED (0) and
        		// RESULT_FIRST_USER (1), and clears the startup-skip flag for these results.
        		if(resultCode < 2)
        		{
        			mSkipNormalStartup = false;
        		}
        	} 
    	}    	
    }
    
    /**
     * Back wakes from sleep mode. The volume keys move the music stream one step, mirror the
     * result on the bar and store it as "device_volume". These cases return true, so only other
     * keys reach the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) 
    {
    	boolean success = true;
    	if(keyCode == KeyEvent.KEYCODE_BACK && isSleepMode())
    	{
			fadeOutSleepMode();			
    	}else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
    	{
    		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
    		am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);

    		int current = am.getStreamVolume(AudioManager.STREAM_MUSIC);
    		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    		// For example, after lowering to 8 of 15 the bar and the stored value become 53.
    		float percentage = (float)current/(float)max*100.0f;
    		SeekBar volBar = (SeekBar)findViewById(R.id.Controls_VolumeBar);
    		volBar.setProgress((int)percentage);

    		SharedPreferences prefs = getSharedPreferences("WhiteNoiseLite", Activity.MODE_PRIVATE);
        	prefs.edit().putInt("device_volume", (int)percentage).commit();
    	}else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
    	{
    		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
    		am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
    		
    		int current = am.getStreamVolume(AudioManager.STREAM_MUSIC);
    		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    		float percentage = (float)current/(float)max*100.0f;
    		SeekBar volBar = (SeekBar)findViewById(R.id.Controls_VolumeBar);
    		volBar.setProgress((int)percentage);
    		
    		SharedPreferences prefs = getSharedPreferences("WhiteNoiseLite", Activity.MODE_PRIVATE);
        	prefs.edit().putInt("device_volume", (int)percentage).commit();
    	}else
    	{
    		success = super.onKeyDown(keyCode, keyEvent);
    	}
    	return success;
    }
	
	/**
	 * Before the first layout the root view measures 0×0, so the unsized loader is used; after
	 * layout the picture is requested at the root view's size.
	 */
	private BitmapDrawable loadBitmap(SoundScene scene)
	{
		Log.d(LOG_TAG, "Loading bitmap for scene: " + scene.getLabel());
		
		Context ctx = getApplicationContext();
		BitmapDrawable bm = null;
		RelativeLayout rootView = (RelativeLayout)findViewById(R.id.Root);
		int viewWidth = rootView.getWidth();
		int viewHeight = rootView.getHeight();
		if(viewWidth > 0 && viewHeight > 0)
			bm = SoundInfoUtils.getPictureDrawableForSceneForSize(ctx, scene, viewWidth, viewHeight);
		else
			bm = SoundInfoUtils.getPictureDrawableForScene(ctx, scene);
		return bm;
	}
	
    // Refreshes the view with the most current information
    //
    public void refreshView()
    {
        if(mController != null)
        {
        	RelativeLayout layout = (RelativeLayout)findViewById(R.id.Root);
        	TextView soundLabel = (TextView)findViewById(R.id.SoundLabel);
        	LinearLayout controls = (LinearLayout)findViewById(R.id.ControlBar);
        	FixedViewFlipper flipper = (FixedViewFlipper)findViewById(R.id.Flipper);
        	
        	SoundScene[] scenes = MainDefs.getScenesForList(MainDefs.activeList);
        	if(scenes.length == 0)
        	{
        		// new view with no scenes
        		ImageView iv;
        		
        		if(!mHasGallery)
        		{
    	        	// Without a gallery the placeholder goes into whichever flipper child is
    	        	// currently displayed.
    	        	iv = (ImageView)flipper.getChildAt(flipper.getDisplayedChild());
    	        	iv.setImageResource(R.drawable.no_items);        			
        		}else
        		{
    	        	Gallery imageGallery = (Gallery)findViewById(R.id.ImageGallery);
    	        	
    	    		ImageAdapter adapter = (ImageAdapter) imageGallery.getAdapter();
    	    		if(adapter != null)
    	    		{
    	    			adapter.notifyDataSetChanged();
    	    		}
    	    		imageGallery.setVisibility(View.INVISIBLE);
    	    		
    	    		ImageView noItemsView = (ImageView)findViewById(R.id.Main_NoItemsView);
    	    		noItemsView.setVisibility(View.VISIBLE);
        		}            	
            	
            	soundLabel.setVisibility(View.GONE);
            	soundLabel.setText("");
            	
            	controls.setVisibility(View.INVISIBLE);

            	SleepFragment sleepFrag = (SleepFragment)getSupportFragmentManager().findFragmentByTag("SleepFragment");
            	if(sleepFrag != null)
            		sleepFrag.setCurrentSoundInfo(null);
        	}else
        	{
        		int currentSound = mController.getCurrentSound();
        		// The index comes from the controller and is used on the active list without a
        		// bounds check.
        		SoundScene scene = MainDefs.getScenesForList(MainDefs.activeList)[currentSound];
        		
        		if(!mHasGallery)
        		{
                	BitmapDrawable bm = loadBitmap(scene);
                	
                	ImageView iv = (ImageView)flipper.getChildAt(flipper.getDisplayedChild());
	            	iv.setImageDrawable(bm);

        		}else
        		{
            		ImageView noItemsView = (ImageView)findViewById(R.id.Main_NoItemsView);
            		noItemsView.setVisibility(View.GONE);

        			Gallery imageGallery = (Gallery)findViewById(R.id.ImageGallery);
	        		imageGallery.setVisibility(View.VISIBLE);
	        		
	        		ImageAdapter adapter = (ImageAdapter) imageGallery.getAdapter();
	        		if(adapter != null)
	        		{
	        			adapter.notifyDataSetChanged();
	        			// The gallery's selection listener changes the controller only when the
	        			// position differs, so selecting the controller's own index leaves
	        			// playback alone.
	        			imageGallery.setSelection(currentSound);
	        		}        			
        		}

            	SleepFragment sleepFrag = (SleepFragment)getSupportFragmentManager().findFragmentByTag("SleepFragment");
            	if(sleepFrag != null)
            		sleepFrag.setCurrentSoundInfo(scene);

            	soundLabel.setVisibility(View.VISIBLE);
            	soundLabel.setText(scene.getLabel());
            	
            	// While the sleep overlay is present the control bar stays as it is;
            	// fadeOutSleepMode makes it visible again.
            	if(!isSleepMode())
            		controls.setVisibility(View.VISIBLE);
	        }

        	if(mController != null)
        	{
	        	if(mController.isPlaying())
	        	{
	            	// Update button images
	            	ImageButton playpauseButton = (ImageButton)findViewById(R.id.Controls_PlayPauseButton);
	        		playpauseButton.setImageResource(R.drawable.button_pause);
	        	}else
	        	{
	            	// Update button images
	            	ImageButton playpauseButton = (ImageButton)findViewById(R.id.Controls_PlayPauseButton);
	        		playpauseButton.setImageResource(R.drawable.button_play);
	        	}
        	}

        	// Select the navigation item matching the active list
    	    String[] categories = getResources().getStringArray(R.array.categories);
    	    // The active list name is mapped to its category title, defaulting to "Sounds". If the
    	    // title is not among the categories, item 0 is selected.
    	    int selectedIndex = 0;
    	    String searchStr = "Sounds";
    	    if(MainDefs.activeList.equals("sounds"))
    	    	searchStr = "Sounds";
    	    else if(MainDefs.activeList.equals("favorites"))
    	    	searchStr = "Favorites";
    	    else if(MainDefs.activeList.equals("mixes"))
    	    	searchStr = "Mixes";
    	    
    	    for(int i=0; i<categories.length; i++)
    	    {
    	    	if(categories[i].equalsIgnoreCase(searchStr))
    	    	{
    	    		selectedIndex = i;
    	    		break;
    	    	}
    	    }
    		getSupportActionBar().setSelectedNavigationItem(selectedIndex);
        }
    }	
	
	/**
	 * Works only with two or more scenes. It reads the index before and after the controller
	 * advances, then slides from the old picture to the new one, or simply moves the gallery.
	 */
	public void animatedNextSound()
	{
	    SoundScene[] scenes = MainDefs.getScenesForList(MainDefs.activeList);
	    if(scenes.length > 1)
	    {
	        int currentSound = mController.getCurrentSound();
	        mController.nextSound();
	        int newSound = mController.getCurrentSound();

	        SoundScene currentScene = scenes[currentSound];
	        SoundScene nextScene = scenes[newSound];
	        
	        Context c = this.getApplicationContext();
	        if(!mHasGallery)
	        {
		        final FixedViewFlipper vf = (FixedViewFlipper)findViewById(R.id.Flipper);
		        final ImageView next = (ImageView)findViewById(R.id.Next);
		        final ImageView current = (ImageView)findViewById(R.id.Current);
		        vf.setInAnimation(c, R.anim.slide_in_right);
		        vf.setOutAnimation(c, R.anim.slide_out_left);

		        // The flipper holds two ImageViews. The displayed one keeps the old picture, or
		        // gets it loaded when it is empty, and the hidden one gets the new picture, so
		        // showNext reveals it. When child 0 is shown, current stays and next gets the new
		        // picture; otherwise the roles swap.
		        if(vf.getDisplayedChild() == 0)
		        {
		        	if(current.getDrawable() == null)
		        	{
		            	BitmapDrawable cbm = loadBitmap(currentScene);
		        		current.setImageDrawable(cbm);
		        	}
		        	BitmapDrawable nbm = loadBitmap(nextScene);
		        	next.setImageDrawable(nbm);
		        }else
		        {
		        	if(next.getDrawable() == null)
		        	{
		            	BitmapDrawable cbm = loadBitmap(currentScene);
		        		next.setImageDrawable(cbm);
		        	}
		        	BitmapDrawable nbm = loadBitmap(nextScene);
		        	current.setImageDrawable(nbm);
		        }
		        
		        vf.setVisibility(View.VISIBLE);
		        // Each call replaces the listener. When the slide ends, audio moves to the new
		        // index only if it was playing, both views drop their drawables, and refreshView
		        // reloads the displayed child at view size.
		        vf.getInAnimation().setAnimationListener(new AnimationListener()
		        {
		
					@Override
					public void onAnimationEnd(Animation animation) 
					{
						if(mController.isPlaying())
				            mController.playSound();
						
						next.setImageDrawable(null);
		        		current.setImageDrawable(null);
						
						refreshView();
					}
		
					@Override
					public void onAnimationRepeat(Animation animation) {}
		
					@Override
					public void onAnimationStart(Animation animation) {}
		        	
		        });
		        // Both directions call showNext; only the animations set above make the slide go
		        // left or right.
		        vf.showNext();
	        }else
	        {
	        	Gallery gallery = (Gallery)findViewById(R.id.ImageGallery);
	        	// The gallery path just moves the selection; playSound restarts audio on the new
	        	// index only if it was playing.
	        	gallery.setSelection(newSound);
	        	
	        	if(mController.isPlaying())
		            mController.playSound();	        	
	        }
	    }
	}
	
	/**
	 * Mirror of animatedNextSound, using prevSound and slides that run the other way; the flipper
	 * still advances with showNext.
	 */
	public void animatedPrevSound()
	{
	    SoundScene[] scenes = MainDefs.getScenesForList(MainDefs.activeList);
	    if(scenes.length > 1)
	    {
	        int currentSound = mController.getCurrentSound();
	        mController.prevSound();
	        int newSound = mController.getCurrentSound();

	        SoundScene currentScene = scenes[currentSound];
	        SoundScene nextScene = scenes[newSound];
	        
	        Context c = this.getApplicationContext();
	        if(!mHasGallery)
	        {
		        final FixedViewFlipper vf = (FixedViewFlipper)findViewById(R.id.Flipper);
		        final ImageView next = (ImageView)findViewById(R.id.Next);
		        final ImageView current = (ImageView)findViewById(R.id.Current);
		        vf.setInAnimation(c, R.anim.slide_in_left);
		        vf.setOutAnimation(c, R.anim.slide_out_right);

		        if(vf.getDisplayedChild() == 0)
		        {
		        	if(current.getDrawable() == null)
		        	{
		            	BitmapDrawable cbm = loadBitmap(currentScene);
		        		current.setImageDrawable(cbm);
		        	}
		        	BitmapDrawable nbm = loadBitmap(nextScene);
		        	next.setImageDrawable(nbm);
		        	
		        }else
		        {
		        	if(next.getDrawable() == null)
		        	{
		            	BitmapDrawable cbm = loadBitmap(currentScene);
		        		next.setImageDrawable(cbm);
		        	}
		        	BitmapDrawable nbm = loadBitmap(nextScene);
		        	current.setImageDrawable(nbm);
		        }

		        vf.setVisibility(View.VISIBLE);
		        vf.getInAnimation().setAnimationListener(new AnimationListener()
		        {
		
					@Override
					public void onAnimationEnd(Animation animation) 
					{
				        if(mController.isPlaying())
				            mController.playSound();
				        
						current.setImageDrawable(null);
				        next.setImageDrawable(null);
				        
				        refreshView();
					}
		
					@Override
					public void onAnimationRepeat(Animation animation) {}
		
					@Override
					public void onAnimationStart(Animation animation) {}	        	
		        });
		        vf.showNext();
	        }else
	        {
	        	Gallery gallery = (Gallery)findViewById(R.id.ImageGallery);
	        	gallery.setSelection(newSound);
	        	
	        	if(mController.isPlaying())
		            mController.playSound();	        	
	        }
	    }
	}
	
	/**
	 * Any touch while awake restarts the auto-sleep countdown. Touches inside the top-left 100×100
	 * px square skip the gesture detector. While asleep, any touch the detector does not consume
	 * wakes the screen, so a touch at (50, 50) always wakes.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean isSleep = isSleepMode();
		if(mAutoSleep && !isSleep)
			resetSleepTimer();
    	
        float X = event.getX();
        float Y = event.getY();
        boolean handled = false;
        if (X>100 || Y>100)
        	handled = gestures.onTouchEvent(event);
        
        if(isSleep && !handled)
        {
        	fadeOutSleepMode();
        	handled = true;
        }
        
		return handled;
	}
	
	/**
	 * Wires the next, previous, play/pause and volume controls and sets up the optional Gallery;
	 * every control restarts the auto-sleep countdown when auto sleep is on.
	 */
	private void buildMainLayout()
	{
        ImageButton buttonNext = (ImageButton)findViewById(R.id.Controls_NextButton);
        buttonNext.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "next_button", 0L);
				animatedNextSound();
				if(mAutoSleep)
					resetSleepTimer();				
			}        	
        });
        
        ImageButton buttonPrev = (ImageButton)findViewById(R.id.Controls_PrevButton);
        buttonPrev.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "prev_button", 0L);
				animatedPrevSound();
				if(mAutoSleep)
					resetSleepTimer();
			}        	
        });
        
        ImageButton playpauseButton = (ImageButton)findViewById(R.id.Controls_PlayPauseButton);
        playpauseButton.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				if(mController.isPlaying())
				{
					EasyTracker.getTracker().sendEvent("ui_action", "button_press", "pause_button", 0L);
					mController.stopSound();
					
					// Award user for stopping
					if(mController.getPlayTime() >= 1800)
					{
						awardUser("stop_sound");
					}
				}else
				{
					EasyTracker.getTracker().sendEvent("ui_action", "button_press", "play_button", 0L);
					mController.playSound();
				}
				refreshView();
				if(mAutoSleep)
					resetSleepTimer();
			}        	
        });
        
        SeekBar volBar = (SeekBar)findViewById(R.id.Controls_VolumeBar);
		SharedPreferences prefs = getSharedPreferences("WhiteNoiseLite", Activity.MODE_PRIVATE);
		// The bar starts from the stored "device_volume", default 50; onResume later overwrites it
		// from the real stream volume.
		volBar.setProgress(prefs.getInt("device_volume", 50));
        volBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() 
        {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
				// Only user drags apply a volume, so setProgress calls from onResume and onKeyDown
				// do not write back. The stored value is scaled to the stream and truncated: for
				// example, 46 with a maximum of 15 gives 6.9, so level 6 is set.
				if(fromUser)
				{
					if(mAutoSleep)
						resetSleepTimer();
					
					SharedPreferences prefs = getSharedPreferences("WhiteNoiseLite", Activity.MODE_PRIVATE);
					prefs.edit().putInt("device_volume", progress).commit();
					
					AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
					
					int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					float devVolumePercentage = (float)prefs.getInt("device_volume", 50)/100.0f;
					float newVolume = (float)maxVolume*devVolumePercentage;
		    		am.setStreamVolume(AudioManager.STREAM_MUSIC, (int)newVolume, 0);		    		
				}
			}
		});
        
        Gallery gallery = (Gallery)findViewById(R.id.ImageGallery);
        if(gallery != null)
        {
        	mHasGallery = true;
	        
	        ImageAdapter adapter = new ImageAdapter(this);
	        
	        DisplayMetrics metrics = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        // Low and medium density screens request 320×480 gallery pictures; all other densities
	        // request 640×960.
	        if(metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM || metrics.densityDpi == DisplayMetrics.DENSITY_LOW)
			{
				adapter.setDesiredSize(320, 480);
			}else
			{
				adapter.setDesiredSize(640, 960);
			}
			
	        gallery.setAdapter(adapter);
	        
			gallery.setSpacing(25);
			gallery.setUnselectedAlpha(1.0f);
			// Selection callbacks wait until a fling settles, so the sound does not change for
			// every item passed over.
			gallery.setCallbackDuringFling(false);
	        gallery.setOnItemSelectedListener(new OnItemSelectedListener() 
	        {
	
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) 
				{
					// The sound changes only when the selected position differs from the
					// controller's current index, and audio restarts only if it was playing.
					int currentSound = mController.getCurrentSound();
					if(currentSound != arg2)
					{
						mController.setCurrentSound(arg2);
			            if(mController.isPlaying())
			            	mController.playSound();
					}
					
					refreshView();
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> arg0) 
				{
					refreshView();
				}
	        });
        }
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getSupportMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Opening the menu also leaves sleep mode and restarts the auto-sleep countdown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
    	
    	// Quietly fade out sleep mode if the users presses menu key
    	if(isSleepMode())
    		fadeOutSleepMode();
    	
		if(mAutoSleep)
			resetSleepTimer();
		
    	return true;
    }

    
	/**
	 * Help stops sound and opens help for a result. Rate and Timer open their screens with the
	 * startup flags set so audio survives. Quit stops sound and finishes with audio kill enabled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = true;
        // Handle selection.
        switch(item.getItemId()) 
        {
        	case R.id.Menu_Help:
        	{
				mSkipNormalStartup = true;
				mKillAudio = false;
				mController.stopSound();
				
				Intent intent = new Intent(this, HelpActivity.class);
				startActivityForResult(intent, REQ_HELP);
        		break;
        	}
        	case R.id.Menu_Rate:
        	{
				mSkipNormalStartup = true;
				mKillAudio = false;
        		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MainDefs.getMarketURL()));
        		startActivity(marketIntent);
        		break;
        	}
        	case R.id.Menu_Timer:
        	{
        		if(mAutoSleep)
        			resetSleepTimer();
        		
        		mSkipNormalStartup = true;
        		mKillAudio = false;
				Intent timerIntent = new Intent(this, TimerActivity.class);
				// REORDER_TO_FRONT brings an existing timer screen forward instead of stacking a
				// second one.
				timerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivityForResult(timerIntent, REQ_TIMERVIEW);
        		break;
        	}        		        	
        	case R.id.Menu_Quit:
        	{
        		mKillAudio = true;
        		mController.stopSound();
                finish();
        		break;
        	}
        	default:
        		handled = false;
        }
		return handled;
	}
	
	/**
	 * Dispatches action-bar buttons by the clicked view's id; unknown ids are ignored.
	 */
	public void onActionItem(View v)
	{
		switch(v.getId())
		{
			case R.id.ActionButton_Sleep:
			{
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "sleep_button", 0L);
				fadeInSleepMode();
				// Stops the countdown even when sleep mode was already active, since
				// fadeInSleepMode then does nothing.
				stopSleepTimer();
				break;
			}
			case R.id.ActionButton_Add:
			{
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "add_button", 0L);
				showDialog(WhiteNoise.DIALOG_ADD);
				break;
			}
			case R.id.ActionButton_Catalog:
			{
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "catalog_button", 0L);
				mSkipNormalStartup = true;
				mKillAudio = false;
				Intent launchIntent = new Intent(this, CatalogFragmentActivity.class);
				startActivityForResult(launchIntent, WhiteNoise.REQ_CATALOG);
				break;
			}
			case R.id.ActionButton_WebInfo:
			{
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "web_button", 0L);
				showDialog(WhiteNoise.DIALOG_UPGRADE);
				break;
			}
			case R.id.ActionButton_Settings:
			{
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "settings_button", 0L);
				mSkipNormalStartup = true;
				mKillAudio = false;
				Intent intent = new Intent(this, MainPreferenceActivity.class);
				startActivityForResult(intent, REQ_SETTINGS);
				break;
			}
			default:
				break;
		}
	}
	
	
	/**
	 * The managed-dialog mechanism caches a built dialog per id until removeDialog is called. The
	 * upgrade, add and new-imports dialogs are removed after use so the next show rebuilds them;
	 * the list picker is only dismissed and is reused.
	 */
	@Override
	public Dialog onCreateDialog(int id)
	{
		Dialog dlg = null;
		AlertDialog.Builder builder = null;
		
		switch(id)
		{
			case DIALOG_CHANGELOG:
			{
				dlg = Utils.createChangelogDialog(this, R.raw.changelog);				
				break;
			}
			case DIALOG_UPGRADE:
			{
				EasyTracker.getTracker().sendView("Web View");

				WebView wv = new WebView(this);
				wv.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 
						ViewGroup.LayoutParams.FILL_PARENT));
				wv.getSettings().setSupportZoom(false);
				wv.getSettings().setBuiltInZoomControls(false);
				wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
				wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

				// Set format of URL
				String url = MainDefs.getWebInfoURL();
				String version = Utils.getVersionString(this);
				// The version string is appended as a "ver" parameter; when the device is offline
				// the bundled noconnection.html asset replaces the URL.
				if(version != null)
					url+="&ver="+version;
				if(!Utils.isOnline(this))
				{
					url = "file:///android_asset/noconnection.html";
				}
				
				// Load URL
		        wv.loadUrl(url);
		        
		        // Build dialog
		        builder = new AlertDialog.Builder(this);
		        builder.setTitle("Upgrade Information");
				builder.setView(wv);
				
				// Build feedback button event
				builder.setPositiveButton("Feedback", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						mSkipNormalStartup = true;
						Utils.sendFeedback(WhiteNoise.this, MainDefs.getStoreName());
					}
				});
		        
		        
		        // Build share button event
				builder.setNeutralButton("Share", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						try
						{
							mSkipNormalStartup = true;
							PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
							String msg = "I use White Noise Lite by SampleSoft to sleep better.\n\n"+MainDefs.getSharingURL();
							// The share subject uses the app's label resource.
							shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out "+getString(pi.applicationInfo.labelRes));
							shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
							startActivity(Intent.createChooser(shareIntent, "Share"));
						}catch(PackageManager.NameNotFoundException ex)
						{
							Log.w(LOG_TAG, "Could not find myself!");
						}						
					}
				});
				
				
		        // Build cancel button event
				builder.setNegativeButton("Close", null);

				dlg = builder.create();
				dlg.setOnDismissListener(new OnDismissListener() 
				{
					@Override
					public void onDismiss(DialogInterface dialog) 
					{
						mSkipNormalStartup = false;
						// Removing the dialog on dismiss makes the next show rebuild it, with a
						// fresh URL and online check.
						removeDialog(DIALOG_UPGRADE);
					}
				});

				break;
			}
			case DIALOG_LISTPICKER:
			{
				dlg = new Dialog(this);
				dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				
				OnClickListener listPickerListener = new OnClickListener()
				{

					@Override
					public void onClick(View v) 
					{
						// Get the tag of the button clicked
						String tag = (String)v.getTag();
						// A null tag falls through to the cancel branch. After every button the
						// list is re-checked: playback restarts on a non-empty list that was
						// playing, and every other case stops it.
						if(tag == null)
							tag = "";
						
						if(tag.equalsIgnoreCase("SoundButton"))
						{
							EasyTracker.getTracker().sendEvent("ui_action", "category_button_press", "category_sound_button", 0L);
							mController.setActiveList("sounds");
							dismissDialog(DIALOG_LISTPICKER);
						}else if(tag.equalsIgnoreCase("MixButton"))
						{
							EasyTracker.getTracker().sendEvent("ui_action", "category_button_press", "category_mix_button", 0L);
							mController.setActiveList("mixes");
							dismissDialog(DIALOG_LISTPICKER);
						}else if(tag.equalsIgnoreCase("FavoriteButton"))
						{
							EasyTracker.getTracker().sendEvent("ui_action", "category_button_press", "category_favorite_button", 0L);
							mController.setActiveList("favorites");
							dismissDialog(DIALOG_LISTPICKER);
						}else
						{
							// Cancel button hit
							EasyTracker.getTracker().sendEvent("ui_action", "category_button_press", "category_cancel_button", 0L);
							dismissDialog(DIALOG_LISTPICKER);
						}
						
						// Stop sounds if there is no list to play
						//
						boolean liststop = false;
						if(MainDefs.getScenesForList(MainDefs.activeList).length <= 0)
							liststop = true;
						
						if(liststop == false && mController.isPlaying())
							mController.playSound();
						else
							mController.stopSound();
						
						refreshView();
					}
				};
				
				LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
				View listpickerView = inflater.inflate(R.layout.dialog_listpicker, null);
				listpickerView.findViewById(R.id.Dialog_ListPicker_SoundsButton).setOnClickListener(listPickerListener);
				listpickerView.findViewById(R.id.Dialog_ListPicker_FavoritesButton).setOnClickListener(listPickerListener);
				listpickerView.findViewById(R.id.Dialog_ListPicker_MixesButton).setOnClickListener(listPickerListener);
				listpickerView.findViewById(R.id.Dialog_ListPicker_CancelButton).setOnClickListener(listPickerListener);
				
				dlg.setContentView(listpickerView);
				
				break;
			}
			case DIALOG_ADD:
			{
				dlg = new Dialog(this);
				dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				
				OnClickListener addListener = new OnClickListener()
				{

					@Override
					public void onClick(View v) 
					{
						// Get the tag of the button clicked
						String tag = (String)v.getTag();
						// A null tag is treated as the cancel button.
						if(tag == null)
						{
							tag = "CancelButton";
						}
						if(tag.equalsIgnoreCase("MixButton"))
						{
							mSkipNormalStartup = true;
							mKillAudio = false;
							Intent launchIntent = new Intent(WhiteNoise.this, CatalogFragmentActivity.class);
							launchIntent.putExtra("launch_mix_create", true);
							WhiteNoise.this.startActivityForResult(launchIntent, WhiteNoise.REQ_CATALOG);							
						}else if(tag.equalsIgnoreCase("DownloadButton"))
						{
							// At or above MAX_IMPORTS an error with an upgrade option is shown.
							// Below the cap an external web page opens with audio kill enabled, so
							// leaving for the browser stops audio.
							if(WhiteNoiseShare.getImportCount(WhiteNoise.this) >= WhiteNoiseShare.MAX_IMPORTS)
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(WhiteNoise.this);
								builder.setTitle("Import Error");
								builder.setMessage("You currently have the maximum allowed imported sounds ("+WhiteNoiseShare.MAX_IMPORTS+").\n\nUpgrade to the full version to remove this limitation or delete sounds and try again.");
								builder.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() 
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										mKillAudio = true;
										mSkipNormalStartup = false;
										
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.sample-vendor.example/whitenoise"));
								    	startActivity(intent);
									}
								});
								builder.setNeutralButton("OK", null);
								AlertDialog alert = builder.create();
								alert.show();
							}else
							{
								mSkipNormalStartup = false;
								mKillAudio = true;
								
								Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sound-market.example/blog/"));
								WhiteNoise.this.startActivity(marketIntent);
							}
						}else if(tag.equalsIgnoreCase("CancelButton"))
						{
							// nothing to do
						}else if(tag.equalsIgnoreCase("ImportButton"))
						{
							if(WhiteNoiseShare.getImportCount(WhiteNoise.this) >= WhiteNoiseShare.MAX_IMPORTS)
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(WhiteNoise.this);
								builder.setTitle("Import Error");
								builder.setMessage("You currently have the maximum allowed imported sounds ("+WhiteNoiseShare.MAX_IMPORTS+").\n\nUpgrade to the full version to remove this limitation or delete sounds and try again.");
								builder.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() 
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										mSkipNormalStartup = false;
										mKillAudio = true;

										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.sample-vendor.example/whitenoise"));
								    	startActivity(intent);
									}
								});
								builder.setNeutralButton("OK", null);
								AlertDialog alert = builder.create();
								alert.show();
							}else
							{
								mSkipNormalStartup = true;
								mKillAudio = false;
								
								Intent importIntent = new Intent(WhiteNoise.this, ImportFragmentActivity.class);
								importIntent.putExtra("caller_activity", "CatalogFragmentActivity");
								startActivityForResult(importIntent, REQ_IMPORT);
							}
						}
						
						// Removed after every button, so the import button's visibility is
						// re-evaluated the next time the dialog opens.
						removeDialog(DIALOG_ADD);
					}
				};
				
				LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
				View addDialogView = inflater.inflate(R.layout.dialog_add, null);
				addDialogView.findViewById(R.id.Dialog_Add_DownloadButton).setOnClickListener(addListener);
				addDialogView.findViewById(R.id.Dialog_Add_ImportButton).setOnClickListener(addListener);
				addDialogView.findViewById(R.id.Dialog_Add_CancelButton).setOnClickListener(addListener);
				addDialogView.findViewById(R.id.Dialog_Add_CreateMixButton).setOnClickListener(addListener);
				
				// The import button is hidden when WhiteNoiseShare reports nothing to import.
				if(!WhiteNoiseShare.hasImportsAvailable(getApplicationContext()))
				{
					addDialogView.findViewById(R.id.Dialog_Add_ImportButton).setVisibility(View.GONE);
				}
				dlg.setContentView(addDialogView);
				
				break;
			}
			case DIALOG_NEW_IMPORTS:
			{
				// Build dialog
		        builder = new AlertDialog.Builder(this);
		        builder.setTitle("New Imports");
				builder.setMessage("There are new sounds available to import.\n\nTap Import Sounds to view them.");
				
				// Build the import button event
				builder.setPositiveButton("Import Sounds", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						mSkipNormalStartup = true;
						mKillAudio = false;
						
						Intent importIntent = new Intent(WhiteNoise.this, ImportFragmentActivity.class);
						startActivityForResult(importIntent, REQ_IMPORT);
						
						removeDialog(DIALOG_NEW_IMPORTS);
					}
				});
		        
		        
		        // Build the dismiss button event
				builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						mSkipNormalStartup = false;
						removeDialog(DIALOG_NEW_IMPORTS);
					}
				});

		        
		        // Build the dismiss button event
				builder.setNegativeButton("Don't Show Again", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						mSkipNormalStartup = false;
						removeDialog(DIALOG_NEW_IMPORTS);
						
						SharedPreferences prefs = getApplicationContext().getSharedPreferences("WhiteNoiseLite", Activity.MODE_PRIVATE);
						// onStart reads show_import_prompt, so this turns the automatic prompt off
						// from then on.
						prefs.edit().putBoolean("show_import_prompt", false).commit();
					}
				});
				
				dlg = builder.create();
				
				break;
			}
			default:
				break;
		}
		
		return dlg;
	}
	
	/**
	 * The status bar is shown only while the controller holds a sound timer or alarm event. Each
	 * icon is toggled between VISIBLE and INVISIBLE, which keeps its space in the row.
	 */
	private void updateLayout()
	{
		boolean timerEnabled = false;
		boolean alarmEnabled = false;
		
		if(mController != null)
		{
			timerEnabled = mController.hasSoundTimerEvent();
			alarmEnabled = mController.hasAlarmTimerEvent();
		}
		
		if(timerEnabled || alarmEnabled)
		{
			LinearLayout statusBar = (LinearLayout)findViewById(R.id.StatusBar);
			statusBar.setVisibility(View.VISIBLE);
			if(mHasGallery)
				statusBar.setBackgroundResource(android.R.color.transparent);
			
			TextView statusMessage = (TextView)findViewById(R.id.StatusBar_StatusMessage);
			statusMessage.setText(mController.getNextEventStatusMessage());
			if(timerEnabled)
			{
				ImageView timerSet = (ImageView)statusBar.findViewById(R.id.StatusBar_TimerImage);
				timerSet.setVisibility(View.VISIBLE);
			}else
			{
				ImageView timerSet = (ImageView)statusBar.findViewById(R.id.StatusBar_TimerImage);
				timerSet.setVisibility(View.INVISIBLE);				
			}

			if(alarmEnabled)
			{
				ImageView alarmSet = (ImageView)statusBar.findViewById(R.id.StatusBar_AlarmImage);
				alarmSet.setVisibility(View.VISIBLE);
			}else
			{
				ImageView alarmSet = (ImageView)statusBar.findViewById(R.id.StatusBar_AlarmImage);
				alarmSet.setVisibility(View.INVISIBLE);				
			}
		}else
		{
			LinearLayout statusBar = (LinearLayout)findViewById(R.id.StatusBar);
			statusBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sleep mode exists exactly while a fragment tagged "SleepFragment" is attached, which is what
	 * isSleepMode checks. The current scene is passed to the fragment only when the index is
	 * within the active list, so an empty list gives it no info.
	 */
	public void fadeInSleepMode()
	{
    	if(!isSleepMode())
    	{
        	stopSleepTimer();
        	
        	SleepFragment sleepFragment = new SleepFragment();
			sleepFragment.setMainPreferencesName("WhiteNoiseLite");
			sleepFragment.setAppURL(MainDefs.getSharingURL());
			sleepFragment.setAppName("White Noise Lite");
        	
        	if(mController != null)
        	{
            	SoundScene[] scenes = MainDefs.getScenesForList(MainDefs.activeList);
            	int sound = mController.getCurrentSound();
            	if(sound>=0 && sound<scenes.length)
            	{
	            	SoundScene currentInfo = scenes[sound];
	            	sleepFragment.setCurrentSoundInfo(currentInfo);
            	}
        	}
        	
        	FragmentManager fManager = this.getSupportFragmentManager();
        	FragmentTransaction fTrans = fManager.beginTransaction();
        	fTrans.setCustomAnimations(R.anim.fade_in_slow, R.anim.fade_out);
        	fTrans.add(R.id.SleepFragment_Container, sleepFragment, "SleepFragment");
    		fTrans.commit();
    	}
	}
	
	/**
	 * Removes the sleep fragment and shows the control bar, custom action bar and gallery again,
	 * then redraws; it does nothing when not in sleep mode.
	 */
	public void fadeOutSleepMode()
	{
    	if(isSleepMode())
        {
    		if(mAutoSleep)
    			resetSleepTimer();
    		
    		FragmentTransaction fTransaction = this.getSupportFragmentManager().beginTransaction();

    		fTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    		fTransaction.remove(this.getSupportFragmentManager().findFragmentByTag("SleepFragment"));
    		fTransaction.commit();
    		
    		LinearLayout controlBar = (LinearLayout)findViewById(R.id.ControlBar);
    		controlBar.setVisibility(View.VISIBLE);
    		
    		LinearLayout actionBar = (LinearLayout)findViewById(R.id.CustomActionBar);
    		actionBar.setVisibility(View.VISIBLE);
    		
        	Gallery gallery = (Gallery)findViewById(R.id.ImageGallery);
        	if(gallery != null)
        	{
        		gallery.setVisibility(View.VISIBLE);
        	}
        	
        	refreshView();
        }
	}	
	
	private boolean isSleepMode()
	{
    	return getSupportFragmentManager().findFragmentByTag("SleepFragment") != null;
	}
	
	
	
	/**
	 * Any previous timer is cancelled first, so only one countdown runs. The task fires on the
	 * Timer's own thread and hops to the UI thread, because it starts a fragment transaction.
	 */
	public void resetSleepTimer()
	{
		Log.d(LOG_TAG, "Reset sleep timer.");
		
		stopSleepTimer();
		
		mSleepTimer = new Timer();
		
		mSleepTimer.schedule(new TimerTask()
		{

			@Override
			public void run() 
			{
				Log.d(LOG_TAG, "Sleeping");
				runOnUiThread(new Runnable()
				{

					@Override
					public void run() 
					{
						fadeInSleepMode();
					}					
				});
			}
			
		}, (SLEEP_TIME*60000));
	}
	
	/**
	 * With no timer this does nothing; afterwards mSleepTimer is null until resetSleepTimer runs.
	 */
	public void stopSleepTimer()
	{
		if(mSleepTimer != null)
		{
			mSleepTimer.cancel();
			mSleepTimer = null;
		}		
	}
	
	/**
	 * Returns true only when an import confirmation was shown. onStart uses this to skip the
	 * new-imports prompt.
	 */
	private boolean checkIntentForImport(Intent intent)
	{
		boolean handled = false;
		
		if(intent != null)
		{
			String action = intent.getAction();
			if(action != null && action.equals(Intent.ACTION_VIEW))
			{
				Uri data = intent.getData();
				if(data != null)
				{
					// The data is cleared at once, so the same intent is not imported again on a
					// later start or resume.
					intent.setData(null);
					
					if(!WhiteNoiseShare.isStorageAvailable())
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("Import Error");
						builder.setMessage("Unable to import while external storage is unavailable. Please try again when storage is available.");
						builder.setNeutralButton("Ok", null);
						AlertDialog alert = builder.create();
						alert.show();	
					}else
					{
						// We found a URI, is it ours?
						String dataPath = data.getPath();
						List<String> pathSegments = data.getPathSegments();
						String wnaFile = pathSegments.get(pathSegments.size()-1);
						// A last path segment containing "wna" is imported from the URI's own
						// path.
						if(wnaFile.contains("wna"))
						{
							// OK this is a wna file
							//
							askImport(wnaFile, dataPath);
							WhiteNoiseShare.hasNewImportsAvailable(this);
							handled = true;
						}else
						{
							// This is likely a downloaded import
							String[] wnaFiles = WhiteNoiseShare.getImportsAvailable(this);
							// Otherwise the code proceeds only when exactly one archive is
							// available, and assumes it sits in the Download folder under external
							// storage root; with zero or several archives nothing happens and
							// false is returned.
							if(wnaFiles != null && wnaFiles.length == 1)
							{
								String downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath();
								downloadPath = downloadPath+File.separatorChar+"Download"+File.separatorChar+wnaFiles[0];
								
								askImport(wnaFiles[0], downloadPath);
								WhiteNoiseShare.hasNewImportsAvailable(this);
								handled = true;
							}
						}
					}
				}
			}
		}
		
		return handled;
	}
	
	private void askImport(final String fileName, final String fullPath)
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Import "+fileName+"?");
		builder.setMessage("Would you like to import "+fileName+" into your White Noise library?\n\nSelecting 'Yes' will overwrite any sound included in the bundle that already exists.");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// The import cap is checked again when the user confirms, not when the dialog was
				// built.
				if(WhiteNoiseShare.getImportCount(WhiteNoise.this) >= WhiteNoiseShare.MAX_IMPORTS)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(WhiteNoise.this);
					builder.setTitle("Import Error");
					builder.setMessage("You currently have the maximum allowed imported sounds ("+WhiteNoiseShare.MAX_IMPORTS+").\n\nUpgrade to the full version to remove this limitation or delete sounds and try again.");
					builder.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							mKillAudio = true;
							
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.sample-vendor.example/whitenoise"));
					    	startActivity(intent);
						}
					});
					builder.setNeutralButton("OK", null);
					AlertDialog alert = builder.create();
					alert.show();
				}else
				{
					startImportBackground(fileName, fullPath);
				}
			}
		});
		builder.setNegativeButton("No", null);
		AlertDialog alert = builder.create();
		alert.show();		
	}
	
	// Imports the archive on a background thread and selects the imported scene
	//
	private void startImportBackground(final String fileName, final String fullPath)
	{
		showProgressDialog(fileName);

		final Context noise = this;
		
		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message message)
			{
				if(message.arg1 == 0)
				{
					closeProgressDialog();
					
					// Successfully imported!
					SoundScene importedScene = (SoundScene)message.obj;
					SoundScene[] scenes = null;
					
					// All three lists are reloaded before the search, so the imported scene can be
					// found in its new position.
					MainDefs.loadSounds(noise);
					MainDefs.loadFavorites(noise);
					MainDefs.loadMixes(noise);
					
					// Content type 0 selects the "sounds" list and 1 selects "mixes". The first
					// scene equal to the import becomes current and starts playing.
					if(importedScene.getContentType() == 0)
					{
						if(mController != null) mController.setActiveList("sounds");
						scenes = MainDefs.getScenesForList("sounds");
					}else if(importedScene.getContentType() == 1)
					{
						if(mController != null) mController.setActiveList("mixes");
						scenes = MainDefs.getScenesForList("mixes");
					}
					
					int index;
					for(index = 0; index < scenes.length; index++)
					{
						SoundScene s = scenes[index];
						if(s.equals(importedScene) && mController != null)
						{
							mController.setCurrentSound(index);
							mController.playSound();
							break;
						}
					}
					
					File importFile = new File(fullPath);
					// The source archive is deleted only after a successful import; after a
					// failure it stays where it is.
					importFile.delete();
					
					refreshView();
					awardUser("import_sound");					
				}else if(message.arg1 == 1)
				{
					closeProgressDialog();
					
	        		// Error importing
	        		String errorMsg = (String)message.obj;
	                AlertDialog.Builder builder = new AlertDialog.Builder(noise);
	                builder.setTitle("Error Importing");
	                builder.setMessage("White Noise failed to import "+fileName+".\n\n"+ errorMsg);
	                builder.setNeutralButton("Ok", null);
	                builder.create().show();
	        		Log.d(LOG_TAG, "Error importing: "+errorMsg);					
				}
			}			
		};
		
		final Runnable importRunnable = new Runnable() 
		{
		    public void run() 
		    {
		    	try
		    	{
		    		SoundScene importedScene = WhiteNoiseShare.importArchive(noise, fullPath);
		    		Message msg = handler.obtainMessage();
		    		msg.arg1 = 0; // success
		    		msg.obj = importedScene;
		    		handler.sendMessage(msg);
		    	}catch(Exception ex)
		    	{
		    		Message msg = handler.obtainMessage();
		    		msg.arg1 = 1; // failed
		    		msg.obj = ex.getMessage();
		    		handler.sendMessage(msg);
		    	}
		    }
		};
		
		try
		{
			Thread importThread = new Thread(importRunnable);
			importThread.start();
			// The calling thread waits at most 100 ms; the import keeps running afterwards and
			// reports through the handler.
			importThread.join(100);
		}catch(Exception ex)
		{
			Log.e(LOG_TAG, "Error joining import thread.");
		}
	}
	
	private void showProgressDialog(String fileName)
	{
		mImportProgressDialog = new ProgressDialog(this);
		mImportProgressDialog.setMessage("Importing "+fileName+"...");
		mImportProgressDialog.setIndeterminate(true);
		// The dialog cannot be cancelled by the user; it closes only through closeProgressDialog,
		// which both handler outcomes call.
		mImportProgressDialog.setCancelable(false);
		mImportProgressDialog.show();
	}
	
	private void closeProgressDialog()
	{
		try
		{
			// Exceptions from dismiss are swallowed, and the field is nulled only when dismiss
			// succeeds.
			if(mImportProgressDialog != null)
			{
				mImportProgressDialog.dismiss();
				mImportProgressDialog = null;
			}
		}catch(Exception ex)
		{
			
		}
	}
	
}
