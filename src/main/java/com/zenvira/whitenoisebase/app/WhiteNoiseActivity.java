/*
 * Shows the app's main screen. It is a paged view of sound scenes from the shared
 * WhiteNoiseEngine, with play/pause, next/previous, a volume slider, a category list in the action
 * bar, a status bar for timers and alarms, and an overlay sleep mode. Each user action or engine
 * event changes engine state first and then calls refreshView, which re-reads the engine, syncs
 * the pager through refreshPagerAdapter and updates the controls. Startup work such as scheduling
 * timers and autoplay runs in handleStartup once the service connects, and the mSkipNormalStartup
 * and mLaunchedFromAlarm flags decide whether it runs in full. An idle timer switches to sleep
 * mode, and card overlays show rating and market prompts over a dimmed background.
 */
package com.zenvira.whitenoisebase.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.loopviewpager.LoopPagerAdapterWrapper;
import com.zenvira.library.Appirater;
import com.zenvira.library.CustomExceptionHandler;
import com.zenvira.library.Event;
import com.zenvira.library.FacebookHelper;
import com.zenvira.library.GAHelper;
import com.zenvira.library.Log;
import com.zenvira.library.NewsEngine;
import com.zenvira.library.Utils;
import com.zenvira.recorder.RecorderActivity;
import com.zenvira.whitenoisebase.MarketEngine;
import com.zenvira.whitenoisebase.R;
import com.zenvira.whitenoisebase.SoundInfoUtils;
import com.zenvira.whitenoisebase.SoundScene;
import com.zenvira.whitenoisebase.WhiteNoiseEngine;
import com.zenvira.whitenoisebase.WhiteNoiseShare;
import com.zenvira.whitenoisebase.adapter.NavigationAdapter;

import java.util.Timer;
import java.util.TimerTask;

public class WhiteNoiseActivity extends CoreActivity {
	private static final String TAG = "WhiteNoiseActivity";
	
	/**
	 * Dialog ids for showDialog and onCreateDialog. Several are also reused as
	 * startActivityForResult request codes, for example DIALOG_FEEDBACK for the help screen and
	 * DIALOG_COUNTDOWNPICKER for the catalog, so a name does not describe every use of its value.
	 */
	public static final int DIALOG_CHANGELOG = 0;
	public static final int DIALOG_COUNTDOWNPICKER = 1;
	public static final int DIALOG_ALARMTIMEPICKER = 2;
	public static final int DIALOG_FEEDBACK = 4;
	public static final int DIALOG_TIMERVIEW = 6;
	public static final int DIALOG_ADD = 7;
	
	/**
	 * When true, the next handleStartup skips timer scheduling and autoplay. It is set before
	 * launching other screens, when the activity stops with the screen off, and by result codes of
	 * 2 and above. It is cleared by result codes below 2 and at the end of each handleStartup, so
	 * one skip lasts for one startup.
	 */
	private boolean mSkipNormalStartup = false;
	private boolean mScreenLock = false;
	/**
	 * True when the current intent carried the alarm_snoozed extra; like mSkipNormalStartup it
	 * holds back the normal startup path for one handleStartup.
	 */
	private boolean mLaunchedFromAlarm = false;
	/**
	 * Idle delay in seconds before auto sleep. resetSleepTimer multiplies it by 1000, so the
	 * default of 60 schedules sleep mode 60000 ms after the last reset.
	 */
	private int mSleepTime = 60;
	/**
	 * Set when the help screen or an import prompt was shown at launch; onStart then skips the
	 * news request and passes false to the rater.
	 */
	private boolean mAutoShowedPrompt = false;
	/**
	 * Last scroll state reported by the pager. Next/previous and the current-item correction act
	 * only while it is idle, so they never fight a swipe in progress.
	 */
	private int mPagerState = ViewPager.SCROLL_STATE_IDLE;
	/**
	 * Raised only around setLoopEnabled calls in refreshPagerAdapter, so onPageSelected ignores
	 * the page change that toggling looping can cause.
	 */
	private boolean mIgnorePageChange = false;
	
	private GestureDetector gestures;
	/**
	 * Read from the auto_sleep preference in onResume; callers check it before resetSleepTimer,
	 * and resetSleepTimer checks it again itself.
	 */
	private boolean mAutoSleep;
	
	/**
	 * Pending auto sleep timer, or null when none is pending; it is replaced on each reset and
	 * cancelled by stopSleepTimer.
	 */
	private Timer mSleepTimer; 
	
	private NewsEngine mNewsEngine;
	private NewsReceiver mNewsReceiver;
	
	private MarketEngine mMarketEngine;
	private MarketReceiver mMarketReceiver;
	
	private Appirater mRater;
	/**
	 * Card for the latest market post. While it is non-null, onTouchEvent consumes touches and the
	 * back key dismisses it.
	 */
	private PostCardView mPostCardView;
	/**
	 * Rating prompt card; showRateView refuses to show a card while either this or mPostCardView
	 * is set.
	 */
	private PostCardView mRateCardView;
	/**
	 * Dimming view shared by both cards and placed behind whichever card is shown; it is created
	 * lazily and reused.
	 */
	private View mDimView;
	
	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		setContentView(R.layout.main);
		super.onCreate(savedInstanceState);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// The action bar shows the categories from NavigationAdapter as a list, and the listener
		// below maps the chosen row to an engine list key.
		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		
		NavigationAdapter navAdapter = new NavigationAdapter(this);
		
		bar.setListNavigationCallbacks(navAdapter, new ActionBar.OnNavigationListener() {
			
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				// Looks up the row's label in R.array.categories and compares it to the active
				// list ignoring case. Reselecting the current category therefore leaves the index
				// and playback alone but still refreshes the view.
				boolean result = true;
				
				WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getApplicationContext());
				String currentActive = engine.getActiveList();
				
				String[] categories = getResources().getStringArray(R.array.categories);			
				String selected = categories[itemPosition];
				
				boolean didChange = !selected.equalsIgnoreCase(currentActive) ? true : false;
				int newIndex = 0;
				
				// Each known label switches the engine list and restores that list's remembered
				// index, while the playlist always starts at 0. An unknown label returns false
				// without touching the engine.
				if (selected.equalsIgnoreCase("Mixes")) {
					GAHelper.sendEvent("ui_action", "category_button_press", "category_mix_button", 0);
					engine.setActiveList("mixes");
					newIndex = engine.getActiveIndexForList("mixes");
				} else if (selected.equalsIgnoreCase("Favorites")) {
					GAHelper.sendEvent("ui_action", "category_button_press", "category_favorite_button", 0);
					engine.setActiveList("favorites");
					newIndex = engine.getActiveIndexForList("favorites");
				} else if (selected.equalsIgnoreCase("Sounds")) {
					GAHelper.sendEvent("ui_action", "category_button_press", "category_sound_button", 0);
					engine.setActiveList("sounds");
					newIndex = engine.getActiveIndexForList("sounds");
				} else if (selected.equalsIgnoreCase("Playlist")) {
					GAHelper.sendEvent("ui_action", "category_button_press", "category_playlist_button", 0);
					engine.setActiveList("playlist");
					newIndex = 0;
				} else {		
					result = false;
				}
				
				if (result == true) {
					
					// Only on a real change: apply the new index, then restart playback on the new
					// scene if sound was playing and the list has scenes, otherwise stop. For
					// example, switching to an empty favorites list while playing stops the sound.
					if (didChange) {
						engine.setActiveIndex(newIndex);
						
						boolean doStop = engine.getScenesForList(engine.getActiveList()).length <= 0;
						
						if (doStop == false && engine.isPlaying()) {
							engine.playSound();
						}
						else {
							engine.stopSound();
						}
					}
					
					refreshView();
				}
				
				return result;
			}
		});
		
		// Perform an upgrade if the version is new
		SharedPreferences preferences = getSharedPreferences(Utils.getPrefsName(this), Context.MODE_PRIVATE);
		// The stored lastversion defaults to 0, so a fresh install counts as an upgrade: the new
		// code is saved, performUpgrade runs and the tracked total play time is reset. Any
		// exception in this block, such as a failed package lookup, is only logged.
		try {
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			int lastCode = preferences.getInt("lastversion", 0);
			if (versionCode > lastCode) {
				preferences.edit().putInt("lastversion", versionCode).commit();
				performUpgrade();
				
				WhiteNoiseEngine.sharedInstance(this).getPlayTracker().resetTotalPlayTime();
			}
			
		} catch (Exception e) {
			Log.e(TAG, "Couldn't find myself!");
		}
		
		
		mScreenLock = preferences.getBoolean("screen_lock", true);
		
		buildMainLayout();
		
		
		// onTouchEvent feeds touches here. A single tap is reported as handled only when it ends
		// sleep mode.
		gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            public boolean onSingleTapUp(MotionEvent e) {
            	boolean result = false;
            	if (isSleepMode()) {
            		fadeOutSleepMode();
            		result = true;
            	}
            	return result;
            }
        });
		
		// The help screen is shown once, on first launch. The flag is written before the screen
		// opens so it never repeats, and mAutoShowedPrompt plus mSkipNormalStartup hold back
		// prompts and startup work for this launch.
		boolean helpDisplayed = preferences.getBoolean("help_displayed", false);
		if (helpDisplayed == false) {
			mAutoShowedPrompt = true;
			
			preferences.edit().putBoolean("help_displayed", true).commit();
			mSkipNormalStartup = true;
			
			Intent intent = new Intent(this,HelpActivity.class);
			startActivityForResult(intent,DIALOG_FEEDBACK);
		}
		
		String storeName = AppDefs.STORE_NAME;
		// The store name is lower-cased before it is handed to NewsEngine.
		mNewsEngine = new NewsEngine(this, storeName.toLowerCase());
		mMarketEngine = new MarketEngine(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Log.d(TAG,"Screen on (start): " + isScreenOn());
		// The alarm extra is read and then removed from the intent, so a later onStart with the
		// same intent is not taken for an alarm launch.
		Intent intent = getIntent();
		mLaunchedFromAlarm = intent.hasExtra("alarm_snoozed");
		intent.removeExtra("alarm_snoozed");
		
		// Both receivers go to the local broadcast manager here and are unregistered in onStop, so
		// they only touch views while the activity is started.
		mNewsReceiver = new NewsReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zenvira.whitenoise.ACTION_RECEIVE_NEWS");
		
		LocalBroadcastManager lm = LocalBroadcastManager.getInstance(this);
		lm.registerReceiver(mNewsReceiver, filter);
		
		mMarketReceiver = new MarketReceiver();
		filter = new IntentFilter();
		filter.addAction("com.zenvira.whitenoisebase.ACTION_NEW_POST");
		lm.registerReceiver(mMarketReceiver, filter);
		
		// checkIntentForImport reports whether an import prompt was shown. News is requested only
		// when no prompt appeared at launch and the engine says news is due.
		boolean promptedForImport = checkIntentForImport(intent);
		SharedPreferences prefs = getSharedPreferences(Utils.getPrefsName(this), Context.MODE_PRIVATE);
		if (mAutoShowedPrompt == false && promptedForImport == false) {
			if (mNewsEngine.shouldRequestNews()) {
				mNewsEngine.requestNews();
			}
		}
		
		// The total play time is divided by 60 into hours, and the rater may prompt only from 24
		// hours on. For example, 1500 gives 25 hours, so showRate is true unless a help or import
		// prompt was shown.
		int minuteCount = WhiteNoiseEngine.sharedInstance(this).getPlayTracker().getTotalPlayTime();
		int hourCount = minuteCount / 60;
		
		boolean showRate = mAutoShowedPrompt == false && promptedForImport == false && hourCount >= 24 ? true : false;
		
		boolean rateDisabled = prefs.getBoolean("disable_apprater", false);
		// The market URL is set on Appirater before the shared rater is fetched. The rater's
		// display callback goes to showRateView, which checks the disable preference again itself.
		Appirater.MARKET_URL = AppDefs.MARKET_URL;
		
		mRater = Appirater.sharedRater(this);
		mRater.setAppRaterListener(new Appirater.AppRaterListener() {
			@Override
			public void displayRateView() {
				showRateView();
			}
		});
		
		if (rateDisabled != true) {
			Log.d(TAG,"Recording app launched, app rater is enabled.");
			mRater.appLaunched(showRate);
		}
		else {
			Log.d(TAG,"Ignoring app launched, app rater is disabled.");
		}
		
		// The market engine is asked whether an update is due only when the disable_market_engine
		// preference is off.
		boolean marketDisabled = prefs.getBoolean("disable_market_engine", false);
		if (marketDisabled != true) {
			Log.d(TAG,"Checking if market engine needs to update, market engine is enabled.");
			if (mMarketEngine.shouldRequestUpdate()) {
				mMarketEngine.requestUpdate();
			}
		}
		else {
			Log.d(TAG,"Ignoring market engine update check, market engine is disabled.");
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG,"Screen on (stop): " + isScreenOn());
		
		LocalBroadcastManager lm = LocalBroadcastManager.getInstance(this);
		lm.unregisterReceiver(mNewsReceiver);
		lm.unregisterReceiver(mMarketReceiver);
		mNewsReceiver = null;
		mMarketReceiver = null;
		
		// A stop with the screen off makes the next handleStartup skip timer scheduling and
		// autoplay.
		if (isScreenOn() == false) {
			mSkipNormalStartup = true;
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Preferences are reread on every resume, so changes made on the settings screen apply on
		// return. When screen_lock is off, the window keeps the screen on until onPause clears the
		// flag.
		SharedPreferences prefs = getSharedPreferences(Utils.getPrefsName(this), Context.MODE_PRIVATE);
		mScreenLock = prefs.getBoolean("screen_lock", true);
		mAutoSleep = prefs.getBoolean("auto_sleep", true);
		
		if (mScreenLock != true) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC); 
		
		// The slider shows the device volume as a truncated percentage of the music stream
		// maximum: 7 of 15 gives 46.67 and progress 46.
		float volPercentage = (float) ((float)currentVolume / (float)maxVolume) * 100;
		
		SeekBar volBar = (SeekBar) findViewById(R.id.Controls_VolumeBar);
		volBar.setProgress((int)volPercentage);
		
		if (mAutoSleep) resetSleepTimer();
		
		refreshView();
		
		// Clear full screen if it was set
		if (isSleepMode() == false) {
			// Outside sleep mode, the full screen window flag is cleared one second later.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}, 1000);
		}
		
		
	}
	
	@Override
	public void onPause()
	{
		// Drops keep-screen-on and stops the idle timer, so sleep mode is never started while the
		// activity is paused.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		stopSleepTimer();
		super.onPause();
	}
	
	@Override
    public void onDestroy()
    {
		// Bitmaps held by the pager pages are recycled before the activity is destroyed.
		recyclePagerViews();
		
		mAutoShowedPrompt = false;
		
        super.onDestroy();
    }
	
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}
	
	/**
	 * Walks the pager's current children, each expected to be a main_page RelativeLayout. It
	 * recycles each page's image bitmap and detaches the drawable so no view keeps a recycled
	 * bitmap, then removes all pages.
	 */
	private void recyclePagerViews() {
		Log.d(TAG,"Recycling pager views.");
		final ViewPager pager = (ViewPager) findViewById(R.id.Pager);
		for(int i=0; i<pager.getChildCount(); i++) {
			RelativeLayout root = (RelativeLayout) pager.getChildAt(i);
			ImageView iv = (ImageView) root.findViewById(R.id.Main_Image);
			
			BitmapDrawable drawable = (BitmapDrawable) iv.getDrawable();
			if (drawable != null) {
				recycleBitmap(drawable.getBitmap());
			}
			
			iv.setImageDrawable(null);
		}
		
		pager.removeAllViews();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// The new intent replaces the stored one so onStart reads its alarm extra. An import
		// prompt shown for it sets mAutoShowedPrompt, which keeps onStart from also showing news
		// or the rating card.
		setIntent(intent);
		
		mAutoShowedPrompt = checkIntentForImport(intent);
	}
	
	@Override
	public void onSaveInstanceState(Bundle icicle)
	{
		super.onSaveInstanceState(icicle);
		
		// The idle timer is stopped once state is saved, so it cannot commit the sleep fragment
		// transaction afterwards, which the support fragment manager rejects.
		stopSleepTimer();
	}
	
	@Override
	public void onRestoreInstanceState(Bundle icicle)
	{
		super.onRestoreInstanceState(icicle);
	}
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent intent) {
		// FacebookHelper sees the result first. Only if it does not claim the result does the
		// result code decide the next startup: RESULT_OK (-1), RESULT_CANCELED (0) and
		// RESULT_FIRST_USER (1) allow normal startup, while codes of 2 and up skip it.
		boolean result = FacebookHelper.sharedHelper().handleOnActivityResult(this, reqCode, resultCode, intent);
		
		if (result == false) {
			if (resultCode < 2) {
				mSkipNormalStartup = false;
			}
			else { 
				mSkipNormalStartup = true;
			}
			
			super.onActivityResult(reqCode, resultCode, intent);
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent keyEvent)
	{
		boolean result = true;
		
		// Back first leaves sleep mode, then closes an open post card. Only if neither applies
		// does it fall through to the default handling in the final else.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if (isSleepMode()) {
				fadeOutSleepMode();
				return true;
			}
			else if (dismissPostcardView()) {
				return true;
			}
		}
		
		// Hardware volume buttons adjust the music stream and keep the
		// volume slider and the stored volume in sync.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// Adjusts by one step with flags 0, so no system volume panel appears. Returning true
			// keeps the key from also reaching the default handling.
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC, -1,0);
			
			int currentDeviceVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			int deviceMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float volPercentage = (float) ((float)currentDeviceVolume / (float)deviceMaxVolume) * 100;
			
			SeekBar volBar = (SeekBar) findViewById(R.id.Controls_VolumeBar);
			volBar.setProgress((int)volPercentage);
			
			SharedPreferences prefs = getSharedPreferences(Utils.getPrefsName(this), Context.MODE_PRIVATE);
			prefs.edit().putInt("device_volume", (int)volPercentage).commit();
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// Same as volume down but one step up; for example, 8 of 15 shows as 53 on the slider
			// and is stored as 53.
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
			
			int currentDeviceVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			int deviceMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float volPercentage = (float) ((float)currentDeviceVolume / (float)deviceMaxVolume) * 100;
			
			SeekBar volBar = (SeekBar) findViewById(R.id.Controls_VolumeBar);
			volBar.setProgress((int)volPercentage);
			
			SharedPreferences prefs = getSharedPreferences(Utils.getPrefsName(this), Context.MODE_PRIVATE);
			prefs.edit().putInt("device_volume", (int)volPercentage).commit();
		}
		else {
			result = super.onKeyDown(keyCode,keyEvent);
		}
		
		return result;
	}
	
	/**
	 * Runs when the service connects. An empty active list always stops the sound. Otherwise,
	 * audio that was interrupted resumes. Unless startup is being skipped, timers are scheduled
	 * when no alarm or sound timer is pending, and autoplay may start the sound. Both skip flags
	 * are cleared at the end.
	 */
	private void handleStartup() {
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		
		// Empty collection, stop the sound
		if (engine.getScenesForList(engine.getActiveList()).length <= 0) {
			engine.stopSound();
			refreshView();
		}
		else {
			if (engine.isAudioInterrupted() && engine.isPlaying() == false) {
				Log.d(TAG,"Resuming audio after interruption.");
				engine.playSound();
			}
			
			if (mSkipNormalStartup == false && mLaunchedFromAlarm == false) {
				
				if (engine.hasAlarmEvents() == false && engine.hasSoundTimerEvents() == false) {
					// Only events that report shouldAddToScheduler are scheduled. If
					// validateTimers returns true, some timers lacked media and were removed, and
					// the user is told.
					Event[] events = engine.getTimerEvents();
					for (Event event : events) {
						if (event.shouldAddToScheduler()) {
							engine.scheduleEvent(event);
						}
					}
					
					if (engine.validateTimers()) {
						AlertDialog.Builder ab = new AlertDialog.Builder(this);
						ab.setTitle("Invalid Timer");
						ab.setMessage("One or more timers were missing media and have been removed.");
						ab.setNeutralButton(android.R.string.ok, null);
						ab.create().show();
					}
				}
				
				// if the sound isn't playing and the auto play option is
				// checked, then start playing
				SharedPreferences prefs = getSharedPreferences(Utils.getPrefsName(this), Context.MODE_PRIVATE);
				boolean autoplay = prefs.getBoolean("autoplay_audio", false);
				// A playing alarm counts as playing, so autoplay does not start on top of it.
				boolean playing = engine.isPlaying() || engine.isAlarmPlaying();
				
				Log.d(TAG,"Auto play = " + autoplay + " audio playing = " + playing);
				if (autoplay && playing == false && mLaunchedFromAlarm == false) {
					Log.d(TAG,"Automatically playing audio on start up.");
					engine.playSound();	
				}
			}
			
			mSkipNormalStartup = false;
			mLaunchedFromAlarm = false;
			
			refreshView();
		}
	}
	
	/*
	 * Events
	 */
	@Override
	public void onServiceConnected() {
		// handleStartup waits for the service connection because it drives the engine's playback
		// and scheduling.
		handleStartup();
	}
	
	@Override
	public void onServiceDisconnected() {
		
	}
	
	/**
	 * Handles scheduler updates. Only flags 1 with eventAction 4 switches to the sounds list,
	 * selects the scene named by eventSoundId and starts playback if it is stopped. A missing or
	 * unknown id leaves the list switched but the index unchanged. Every update refreshes the view
	 * so the status bar stays current.
	 */
	@Override
	public void eventSchedulerUpdate(Event event, int flags) {
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		
		// Only sound play events from the scheduler are handled here
		if (flags == 1 && event.getBundle().getInt("eventAction") == 4) {
			engine.setActiveList("sounds");
			
			String soundId = event.getBundle().getString("eventSoundId");
			SoundScene scene = null;
			if (soundId != null && soundId.length() > 0) {
				scene = engine.findSoundSceneWithId(soundId);
			}
			
			if (scene != null) {
				int newIndex = engine.findIndexForScene(scene, "sounds");
				engine.setActiveIndex(newIndex);
				
				if (engine.isPlaying() == false) {
					engine.playSound();
				}
			}
		}
		
		refreshView();
	}
	
	@Override
	public void initialize() {
		super.initialize();
		
		// CustomExceptionHandler is installed only when it is not already the default handler, so
		// repeated initialization does not replace one instance with another.
		Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (currentHandler instanceof CustomExceptionHandler == false) {
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
		}
		String initStr = Utils.buildInitString(this);
		Log.d(TAG,"Init WhiteNoiseActivity for " + initStr);
		
		// use the screen density as the target density
        // for scaled bitmaps
        DisplayMetrics outMetrics = new DisplayMetrics();
		// TARGET_DENSITY is set from the display's dpi so later scene bitmaps are scaled for this
		// screen.
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		SoundInfoUtils.TARGET_DENSITY = outMetrics.densityDpi;

		Utils.registerDataDir(this);
	}
	
	@Override
	public void performUpgrade() {
		super.performUpgrade();
		
		Log.d(TAG,"Performing upgrade...");
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		
		// Default events are added only when the engine has no timer events at all, so upgrading
		// an install that already has timers leaves them untouched.
		Event[] timers = engine.getTimerEvents();
		if (timers.length <= 0) {
		
			// Create a default kill timer for 8 hours after load time
			Event killEvent = new Event(0x7080,"Sound Stops",1,30,0);
			// The bundle's eventAction and eventFade keys tell the scheduler what each event does.
			// The alarm event also gets an alarm index and an alarm type of 0.
			killEvent.getBundle().putInt("eventAction", 1);
			killEvent.getBundle().putInt("eventFade", 30);
			engine.addEvent(killEvent);
			
			Event alarmEvent = new Event(0x08,0,"Sound Alarm",1,0,0xe10);
			alarmEvent.getBundle().putInt("eventAction", 3);
			alarmEvent.getBundle().putInt("eventFade", 30);
			alarmEvent.getBundle().putInt("eventAlarmIndex",0);
			alarmEvent.getBundle().putInt("eventAlarmType",0);
			engine.addEvent(alarmEvent);
		}
	}
	
	/*
	 * Layout
	 */
	@Override
	public void refreshView() {
		// Rebuilds the screen from engine state: selects the action bar category, syncs the pager,
		// shows either the pager or the empty image, and updates the button states and label. It
		// also updates the play/pause icon, the sleep fragment's status bar, the timer status bar
		// and the market badge.
		TextView soundLabel = (TextView)findViewById(R.id.SoundLabel);
		LinearLayout controls = (LinearLayout)findViewById(R.id.ControlBar);
		
		ViewPager pager = (ViewPager) findViewById(R.id.Pager);
		ImageButton nextButton = (ImageButton) findViewById(R.id.Controls_NextButton);
		ImageButton prevButton = (ImageButton) findViewById(R.id.Controls_PrevButton);

		ImageView noSoundsImage = (ImageView) findViewById(R.id.NoSoundsImage);
		
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		SoundScene[] scenes = engine.getScenesForList(engine.getActiveList());
		
		// setup the category label
		String [] categories = getResources().getStringArray(R.array.categories);
		// Maps the engine list key to its category label and finds that label's row ignoring case.
		// If the label is not in the array, row 0 is selected.
		String searchStr = "Sounds";
		if (engine.getActiveList().equals("sounds"))
			searchStr="Sounds";
		else if (engine.getActiveList().equals("favorites"))
			searchStr="Favorites";
		else if (engine.getActiveList().equals("mixes"))
			searchStr="Mixes";
		else if (engine.getActiveList().equals("playlist"))
			searchStr="Playlist";
		
		int catIndex = 0;
		for (int i=0; i<categories.length; i++) {
			if (categories[i].equalsIgnoreCase(searchStr)) {
				catIndex = i;
				break;
			}
		}
		
		getSupportActionBar().setSelectedNavigationItem(catIndex);
		
		refreshPagerAdapter();
		
		if(scenes.length == 0) {
			// Nothing to show, hide the pager and the controls
			noSoundsImage.setVisibility(View.VISIBLE);
			pager.setVisibility(View.GONE);
			soundLabel.setVisibility(View.GONE);
			soundLabel.setText("");
			controls.setVisibility(View.INVISIBLE);
		} else {
			pager.setVisibility(View.VISIBLE);
			noSoundsImage.setVisibility(View.GONE);
			
			// Update the navigation buttons
			int activeIndex = engine.getActiveIndex();
			
			if (engine.getActiveList().equalsIgnoreCase("playlist")) {
				// Playlists get the typical ui
				int maxIndex = scenes.length - 1;
				nextButton.setEnabled((activeIndex < maxIndex));
				prevButton.setEnabled((activeIndex > 0));
			}
			else {
				nextButton.setEnabled(scenes.length != 1);
				prevButton.setEnabled(scenes.length != 1);
			}
			
			nextButton.setImageResource(nextButton.isEnabled() ? R.drawable.button_next : R.drawable.button_next_disabled);
			prevButton.setImageResource(prevButton.isEnabled() ? R.drawable.button_prev : R.drawable.button_prev_disabled);
			
			// A null active scene leaves the label and controls as they were and only logs the
			// index and length.
			SoundScene scene = engine.getActiveScene();
			if (scene != null) {
				soundLabel.setVisibility(View.VISIBLE);
				soundLabel.setText(scene.getLabel());
				
				// If we're in sleep mode then don't show the touch strip at all
				if (isSleepMode() == false) {
					controls.setVisibility(View.VISIBLE);
				}
				
			} else {
				Log.d(TAG,"Refresh failed to find active scene (index: " + activeIndex + " length: " + scenes.length +")");
			}
		}
		
		if (engine.isPlaying()) {
			ImageButton playpauseButton = (ImageButton) findViewById(R.id.Controls_PlayPauseButton);
			playpauseButton.setImageResource(R.drawable.button_pause);
		} else {
			ImageButton playpauseButton = (ImageButton) findViewById(R.id.Controls_PlayPauseButton);
			playpauseButton.setImageResource(R.drawable.button_play);
		}
		
		// Update the sleep mode fragment if it is active
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("SleepFragment");
		if (fragment != null) {
			SleepFragment sleepFragment = (SleepFragment) fragment;
			sleepFragment.updateStatusBar();
		}
		
		updateLayout();
		
		// The web badge follows the market engine's new-post state on every refresh. This is the
		// only place it is hidden other than opening the post.
		if (mMarketEngine.hasNewPost()) {
			TextView tv = (TextView) findViewById(R.id.ActionBar_WebBadgeText);
			tv.setVisibility(View.VISIBLE);
		}
		else {
			TextView tv = (TextView) findViewById(R.id.ActionBar_WebBadgeText);
			tv.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Asks the engine for the next index and moves the pager there. The engine's own index changes
	 * only when the pager settles and its listener calls updateIfNeeded. Nothing happens with
	 * fewer than two scenes or during a scroll. With 5 scenes at index 4, the next index 0 is
	 * lower, so the pager jumps without smooth scrolling.
	 */
	public void animatedNextSound() {
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		SoundScene[] scenes = engine.getScenesForList(engine.getActiveList());
		boolean loopEnabled = true;
		
		if (scenes.length > 1 && mPagerState == ViewPager.SCROLL_STATE_IDLE) {
			int newIndex = engine.getNextIndex();
			// Jump without animation when wrapping to either end
			if (newIndex < engine.getActiveIndex()) {
				loopEnabled = false;
			}
			
			ViewPager pager = (ViewPager) findViewById(R.id.Pager);
			pager.setCurrentItem(newIndex, loopEnabled);
		}
	}
	
	/**
	 * Mirrors animatedNextSound: a previous index higher than the current one, such as 4 from
	 * index 0 among 5 scenes, means wrapping, so the jump is not animated.
	 */
	public void animatedPrevSound() {
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		SoundScene[] scenes = engine.getScenesForList(engine.getActiveList());
		boolean loopEnabled = true;
		
		if (scenes.length > 1 && mPagerState == ViewPager.SCROLL_STATE_IDLE) {
			int newIndex = engine.getPreviousIndex();
			// Jump without animation when wrapping to either end
			if (newIndex > engine.getActiveIndex()) {
				loopEnabled = false;
			}
			
			ViewPager pager = (ViewPager) findViewById(R.id.Pager);
			pager.setCurrentItem(newIndex, loopEnabled);
		}
	}
	
	/**
	 * Any touch outside sleep mode restarts the idle timer. While a post card is shown, the event
	 * is consumed. Otherwise, touches beyond the top-left 100 by 100 pixel square go to the
	 * gesture detector. Any touch in sleep mode that the detector did not handle, including
	 * touches inside that square, also leaves sleep mode.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean sleepMode = isSleepMode();
		if (mAutoSleep && sleepMode == false) resetSleepTimer();
		
		boolean result = mPostCardView != null ? true : false;
		if (result == false) {
			
			float X = event.getX();
			float Y = event.getY();

			if (X > 100 || Y > 100) {
				result = gestures.onTouchEvent(event);
			}

			if (sleepMode && result == false) {
				fadeOutSleepMode();
				result = true;
			}
			
		}
		
		return result;
	}
	
	/**
	 * Wires the controls once from onCreate and installs the pager adapter and page listener;
	 * those listeners then keep the engine and the pager in step.
	 */
	private void buildMainLayout()
	{
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		
		// Setup the control button listeners
		ImageButton button = (ImageButton)findViewById(R.id.Controls_NextButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "User tapped next button");
				animatedNextSound();
			}
		});
		
		button = (ImageButton)findViewById(R.id.Controls_PrevButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "User tapped prev button");
				animatedPrevSound();
			}
		});
		
		// Toggles playback. On stopping, a play time of 1800 or more sets the next award id. The
		// view refresh and idle timer reset happen on both paths.
		button = (ImageButton)findViewById(R.id.Controls_PlayPauseButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "User tapped play / pause button");
				WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getApplicationContext());
				
				if (engine.isPlaying()) {
					GAHelper.sendEvent("ui_action", "button_press", "pause_button", 0);
					engine.stopSound();
					
					int playTime = engine.getPlayTime();
					if (playTime >= 1800) {
						Log.d(TAG,"Awarding user for play time: " + playTime);
						engine.setNextAwardId("stop_sound");
					}
				} else {
					GAHelper.sendEvent("ui_action", "button_press", "play_button", 0);
					engine.playSound();
				}
				
				refreshView();
				
				if (mAutoSleep) resetSleepTimer();
			}
		});
		
		SeekBar volBar = (SeekBar)findViewById(R.id.Controls_VolumeBar);
		
		SharedPreferences prefs = getSharedPreferences(Utils.getPrefsName(this), Context.MODE_PRIVATE);
		// The slider starts from the stored percentage, or 50 if none is stored; onResume later
		// overwrites it with the actual device volume.
		int storedLevel = prefs.getInt("device_volume", 50);
		volBar.setProgress(storedLevel);
		
		volBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}
			
			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean isTouch) {
				// Only user drags change the volume, so setProgress calls from code never feed
				// back into the device. The percentage is stored, then scaled to the stream
				// maximum and truncated: 46 of a maximum of 15 gives 6.9, which is set as 6.
				if (isTouch) {
					if (mAutoSleep) resetSleepTimer();
					
					SharedPreferences prefs = getSharedPreferences(Utils.getPrefsName(WhiteNoiseActivity.this), Context.MODE_PRIVATE);
					prefs.edit().putInt("device_volume", progress).commit();
					
					AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					
					float devVolumePercentage = (float) prefs.getInt("device_volume",50) / 100.0f;
					float newVolume = (float) maxVolume * devVolumePercentage;
					am.setStreamVolume(AudioManager.STREAM_MUSIC, (int)newVolume, 0);
				}
			}
		});
		
		// Create the pager
		final ViewPager pager = (ViewPager) findViewById(R.id.Pager);
		
		// Set margins
		int pixelmargin = getResources().getDimensionPixelSize(R.dimen.pager_margin);
		// The page margin and offscreen page limit come from resources; pages beyond that limit
		// are destroyed and their bitmaps recycled in destroyItem.
		pager.setPageMargin(pixelmargin);
		
		int pageLimit = getResources().getInteger(R.integer.pager_page_limit);
		pager.setOffscreenPageLimit(pageLimit);
		
		// The cast below relies on the pager returning a LoopPagerAdapterWrapper around the
		// adapter given here. Looping is enabled only for non-playlist lists with more than one
		// scene.
		pager.setAdapter(new MainPagerAdapter(engine.getActiveList()));
		
		SoundScene[] scenes = engine.getScenesForList(engine.getActiveList());
		boolean loopEnabled = engine.getActiveList().equalsIgnoreCase("playlist") == false && scenes.length > 1 ? true : false;
		LoopPagerAdapterWrapper wrapper = (LoopPagerAdapterWrapper) pager.getAdapter();
		wrapper.setLoopEnabled(loopEnabled);
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			// Copies the pager's current item into the engine's active index. Only when the two
			// differ does playback restart on the new scene (if sound was playing) and the view
			// refresh.
			private void updateIfNeeded() {
				WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getApplicationContext());
				
				int current = engine.getActiveIndex();
				int adapterIndex = pager.getCurrentItem();
				
				boolean didChange = (current != adapterIndex);
				engine.setActiveIndex(adapterIndex);
				
				if (didChange) {
					if (engine.isPlaying()) {
						engine.playSound();
					}
					refreshView();
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				mPagerState = state;
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					updateIfNeeded();
				}
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageSelected(int position) {
				// Any page selection resets the idle timer. A selection made while idle, such as a
				// setCurrentItem without scrolling, is committed at once unless it came from a
				// loop toggle. Selections during a scroll wait for the idle state.
				resetSleepTimer();
				
				if (mIgnorePageChange == false && mPagerState == ViewPager.SCROLL_STATE_IDLE) {
					updateIfNeeded();
				}
			}
		});
	}
	
	
	/*
	 *  Menu
	 */	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.main, menu);
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// leave sleep mode
		if (isSleepMode()) {
			fadeOutSleepMode();
		}
		
		if (mAutoSleep) resetSleepTimer();
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		
		int id = item.getItemId();
		// Each item that leaves the screen sets mSkipNormalStartup first. For screens started for
		// a result, onActivityResult then overrides the flag according to the result code.
		if (id == R.id.Menu_Timer) {			
			if (mAutoSleep) resetSleepTimer();
			
			mSkipNormalStartup = true;
			Intent intent = new Intent(this,TimerActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(intent,DIALOG_ALARMTIMEPICKER);
		}
		else if (id == R.id.Menu_Help) {
			mSkipNormalStartup = true;
			Intent intent = new Intent(this,HelpActivity.class);
			startActivityForResult(intent,DIALOG_FEEDBACK);
		}
		else if (id == R.id.Menu_Rate) {
			mSkipNormalStartup = true;
			Utils.openURL(this, AppDefs.MARKET_URL);
		}
		else if (id == R.id.Menu_Quit) {
			Log.d(TAG,"Exiting app from menu quit button.");
			// Quit is sent through the engine's notifyApp with an exit action; this method does
			// not finish the activity itself.
			engine.notifyApp("com.zenvira.whitenoise.base.EXIT_APP",null);
		} else {
			result = false;
		}
		
		return result;
	}
	
	public void onActionItem(View view) {
		// Dispatches the custom action bar buttons by the id of the clicked view.
		int viewId = view.getId();
		
		if (viewId == R.id.ActionButton_Catalog) {
			GAHelper.sendEvent("ui_action", "button_press", "catalog_button", 0);
			mSkipNormalStartup = true;
			Intent intent = new Intent(this,CatalogFragmentActivity.class);
			intent.putExtra("activelist", WhiteNoiseEngine.sharedInstance(this).getActiveList());
			// The catalog receives the active list key as the activelist extra.
			startActivityForResult(intent,DIALOG_COUNTDOWNPICKER);
		}
		else if (viewId == R.id.ActionButton_Settings) {
			GAHelper.sendEvent("ui_action", "button_press", "settings_button", 0);
			mSkipNormalStartup = true;
			// Settings open with request code DIALOG_CHANGELOG; the preferences changed there are
			// read back in onResume.
			startActivityForResult(new Intent(this, MainPreferenceActivity.class), DIALOG_CHANGELOG);
		}
		else if (viewId == R.id.ActionButton_Sleep) {
			GAHelper.sendEvent("ui_action", "button_press", "sleep_button", 0);
			fadeInSleepMode();
			stopSleepTimer();
		}
		else if (viewId == R.id.ActionButton_WebInfo) {
			GAHelper.sendEvent("ui_action", "button_press", "web_button", 0);
			// With a new post, the card is shown, the badge hidden and the post recorded as
			// viewed. Otherwise the market opens with no specific target.
			if (mMarketEngine.hasNewPost()) {
				showPostcardView();
				TextView tv = (TextView) findViewById(R.id.ActionBar_WebBadgeText);
				tv.setVisibility(View.GONE);
				
				mMarketEngine.recordPostViewed();
			}
			else {
				// Open market
				Utils.openMarket(this, null);
			}
		}
		else if (viewId == R.id.ActionButton_Add) {
			GAHelper.sendEvent("ui_action", "button_press", "add_button", 0);
			showDialog(DIALOG_ADD);
		}
	}
	
	/*
	 * Dialogs
	 */

	@Override
	public Dialog onCreateDialog(int id)
	{		
		// Builds the dialogs requested through showDialog; an unknown id returns null.
		Dialog dlg = null;
		
		switch(id) {	
		case DIALOG_CHANGELOG:
			dlg = Utils.createChangelogDialog(this,R.raw.changelog);
		break;
		case DIALOG_ADD:
			dlg = new Dialog(this);
			
		    dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    
			// Setup the listeners
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				@SuppressWarnings("deprecation")
				public void onClick(View v) {
					// Buttons are told apart by their view tags, and a missing tag counts as
					// cancel. Each path that finishes reaches removeDialog, so the next showDialog
					// rebuilds the dialog with fresh button visibility. The limit alerts return
					// early and leave the add dialog open underneath.
					String tag = (String) v.getTag();
					if (tag == null) {
						tag = "CancelButton";
					}
					
					if (tag.equalsIgnoreCase("MixButton")) {
						Log.d(TAG,"User tapped mix button");
						
						WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(WhiteNoiseActivity.this);
						// Once the mixes list reaches getMaxMixes, an alert is shown instead of
						// opening mix creation.
						if (engine.getScenesForList("mixes").length >= engine.getMaxMixes()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(WhiteNoiseActivity.this);
							builder.setTitle("Mixes");
							builder.setMessage("A maximum of " + engine.getMaxMixes() + " can be created. Remove a mix to create a new one.");
							builder.setNeutralButton(android.R.string.ok, null);
							
							builder.create().show();
						}
						else {					
							mSkipNormalStartup = true;
							Intent intent = new Intent(WhiteNoiseActivity.this,CatalogFragmentActivity.class);
							intent.putExtra("launch_mix_create",true);
							startActivityForResult(intent,DIALOG_COUNTDOWNPICKER);
						}
						
					}
					else if (tag.equalsIgnoreCase("DownloadButton")) {
						Log.d(TAG,"User tapped download button");
						
						WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getApplicationContext());
						int maxImports = engine.getMaxImports();
						// A maximum of 0 or less means no import limit. Otherwise, reaching the
						// limit shows an alert instead of opening the market.
						if (maxImports > 0) {
							int count = engine.getImportCount();
							if (count >= maxImports) {
								String message = "You have the maximum allowed downloaded sounds (" + maxImports + "). Upgrade to the full version to remove this limitation or delete some sounds and try again.";
								
								AlertDialog.Builder builder = new AlertDialog.Builder(WhiteNoiseActivity.this);
								builder.setTitle("Import Error");
								builder.setMessage(message);
								builder.setNeutralButton(android.R.string.ok, null);
								
								builder.create().show();
								
								return;
							}
						}
						
						mSkipNormalStartup = true;
						Utils.openMarket(WhiteNoiseActivity.this,null);
					}
					else if (tag.equalsIgnoreCase("ImportButton")) {
						Log.d(TAG,"User tapped import button");
						mSkipNormalStartup = true;
						Intent intent = new Intent(WhiteNoiseActivity.this,ImportFragmentActivity.class);
						startActivityForResult(intent,3);
					}
					else if (tag.equalsIgnoreCase("RecorderButton")) {
						Log.d(TAG,"User tapped recording button");
						
						WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getApplicationContext());
						int maxRecordings = engine.getMaxRecordings();
						// As with imports, a maximum of 0 or less means recordings are unlimited.
						if (maxRecordings > 0) {
							int count = engine.getRecordingCount();
							if (count >= maxRecordings) {
								String message = "You have the maximum allowed recordings (" + maxRecordings + "). Upgrade to the full version to remove this limitation or delete recordings and try again.";
								
								AlertDialog.Builder builder = new AlertDialog.Builder(WhiteNoiseActivity.this);
								builder.setTitle("Recording Error");
								builder.setMessage(message);
								builder.setNeutralButton(android.R.string.ok, null);
								
								builder.create().show();
								
								return;
							}
						}
						
						// Playback stops before the recorder opens.
						engine.stopSound();
						
						mSkipNormalStartup = true;
						Intent intent = new Intent(WhiteNoiseActivity.this,RecorderActivity.class);
						startActivityForResult(intent,5);
					}
					else if (tag.equalsIgnoreCase("UpgradeButton")) {
						Utils.openURL(WhiteNoiseActivity.this, AppDefs.UPGRADE_URL);
					}
					else if (tag.equalsIgnoreCase("CancelButton")) {
						Log.d(TAG,"User tapped cancel button");
						// Do nothing
					}
					
					removeDialog(DIALOG_ADD);
				}
			};
			
			LayoutInflater li = LayoutInflater.from(getApplicationContext());
			View addDialogView = li.inflate(R.layout.dialog_add, null);
			
			addDialogView.findViewById(R.id.Dialog_Add_DownloadButton).setOnClickListener(listener);
			addDialogView.findViewById(R.id.Dialog_Add_ImportButton).setOnClickListener(listener);
			addDialogView.findViewById(R.id.Dialog_Add_CancelButton).setOnClickListener(listener);
			addDialogView.findViewById(R.id.Dialog_Add_CreateMixButton).setOnClickListener(listener);
			addDialogView.findViewById(R.id.Dialog_Add_RecorderButton).setOnClickListener(listener);
			
			Button button = (Button) addDialogView.findViewById(R.id.Dialog_Add_UpgradeButton);
			// The upgrade button may be absent from the layout. When present, it is hidden unless
			// an upgrade URL is configured.
			if (button != null) {
				if (AppDefs.UPGRADE_URL != null && AppDefs.UPGRADE_URL.length() > 0) {
					button.setOnClickListener(listener);
				}
				else {
					button.setVisibility(View.GONE);
				}
			}
			
			// The import button is hidden when WhiteNoiseShare reports no imports available.
			if (WhiteNoiseShare.hasImportsAvailable(getApplicationContext()) == false) {
				addDialogView.findViewById(R.id.Dialog_Add_ImportButton).setVisibility(View.GONE);
			}
		    
		    dlg.setContentView(addDialogView);
		    break;
		}
		
		
		
		return dlg;
	}
	
	
	/*
	 * Global progress wrappers
	 */
	private void updateLayout() {
		// check the state of the timer engine for active timers and
		// display their information in the status bar.
		
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getApplicationContext());
		boolean timerEnabled = engine.hasSoundTimerEvents();
		boolean alarmEnabled = engine.hasAlarmEvents();
		
		// display the status bar if there is a display message from the event engine
		String statusText = engine.getNextEventStatusMessage();
		// The bar is shown only for a non-empty message. Its timer and alarm icons use INVISIBLE
		// rather than GONE, so they keep their place in the row.
		if (statusText.length() > 0) {
			LinearLayout statusBar = (LinearLayout)findViewById(R.id.StatusBar);
			
			statusBar.setVisibility(View.VISIBLE);
			
			TextView statusMessage = (TextView)findViewById(R.id.StatusBar_StatusMessage);
		
			String schedulerMessage = engine.getNextEventStatusMessage(); 
			statusMessage.setText(schedulerMessage);
			
			// Set the visibility of the timer and alarm icons based on the the flags
			if (timerEnabled) {
				ImageView timerSet = (ImageView)statusBar.findViewById(R.id.StatusBar_TimerImage);
				timerSet.setVisibility(View.VISIBLE);
			} else {
				ImageView timerSet = (ImageView)statusBar.findViewById(R.id.StatusBar_TimerImage);
				timerSet.setVisibility(View.INVISIBLE);
			}
			
			if (alarmEnabled) {
				ImageView alarmSet = (ImageView)statusBar.findViewById(R.id.StatusBar_AlarmImage);
				alarmSet.setVisibility(View.VISIBLE);
				
			} else {
				ImageView alarmSet = (ImageView)statusBar.findViewById(R.id.StatusBar_AlarmImage);
				alarmSet.setVisibility(View.INVISIBLE);
			}
			
			
		} else {
			LinearLayout statusBar = (LinearLayout)findViewById(R.id.StatusBar);
			statusBar.setVisibility(View.GONE);
		}
	}
	
	/*
	 *  Sleep Mode
	 */
	public void fadeInSleepMode() {
		 // Adds the sleep fragment under the tag SleepFragment, which is how isSleepMode and
		 // refreshView find it. commit only schedules the transaction, so isSleepMode can report
		 // false until it runs. Exceptions are logged, not rethrown.
		 if (isSleepMode() == false) {
			 stopSleepTimer();
			 	
			 Log.d(TAG,"Fade in sleep view");
			 try {
				 SleepFragment sleepFragment = new SleepFragment();
				 FragmentManager fManager = getSupportFragmentManager();
	
				 FragmentTransaction fTrans = fManager.beginTransaction();
				 fTrans.setCustomAnimations(R.anim.fade_in_slow, R.anim.fade_out);
				 fTrans.add(R.id.SleepFragment_Container, sleepFragment, "SleepFragment");
				 fTrans.commit();
			 } 
			 catch (Exception ex) {
				 Log.e(TAG,"Exception fading in sleep view: " + ex.getMessage());
			 }
		 }
	}
	
	public void fadeOutSleepMode() {
		// Removes the tagged fragment, shows the control bar and custom action bar again, restarts
		// the idle timer and refreshes. Exceptions are only logged.
		if (isSleepMode()) {
			Log.d(TAG,"Fade out sleep view");
			try {
				
				FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
				fTransaction.setTransition(4099);
				fTransaction.remove(getSupportFragmentManager().findFragmentByTag("SleepFragment"));
				fTransaction.commit();
	
				LinearLayout controls = (LinearLayout)findViewById(R.id.ControlBar);
				controls.setVisibility(View.VISIBLE);
				
				LinearLayout actionBar = (LinearLayout) findViewById(R.id.CustomActionBar);
				actionBar.setVisibility(View.VISIBLE);
				
				if (mAutoSleep) resetSleepTimer();
				
				refreshView();
			}
			catch (Exception ex) {
				Log.e(TAG,"Exception fading out sleep view: " + ex.getMessage());
			}
		}
	}
	
	private boolean isSleepMode() {
		// Sleep mode exists only as the presence of the tagged fragment in the fragment manager.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("SleepFragment");
		return fragment != null;
	}
	
	public void setSleepTime(int timeInSeconds) {
		// Takes seconds; an auto sleep timer that is already counting restarts with the new delay.
		mSleepTime = timeInSeconds;
		
		if (mAutoSleep) resetSleepTimer();
	}
	
	public void resetSleepTimer() {
		// The previous timer is always cancelled first, so at most one is pending. java.util.Timer
		// runs its task on its own thread, so the task posts fadeInSleepMode to the UI thread.
		stopSleepTimer();
		
		if (mAutoSleep) {
			Log.d(TAG,"Resetting sleep timer");
			
			mSleepTimer = new Timer();
			mSleepTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					
					runOnUiThread(new Runnable() {
						public void run() {
							 
							Log.d(TAG,"Auto sleep timer triggered.");
							fadeInSleepMode();
					     }
					 });
				}
			 }, mSleepTime * 1000);
		}
	}
	
	public void stopSleepTimer() {
		// Cancelling discards the pending task and the timer's thread; the field is cleared so a
		// second call does nothing.
		if (mSleepTimer != null) {
			Log.d(TAG,"Stopping sleep timer");
			mSleepTimer.cancel();
			mSleepTimer = null;
		}
	}
	
	private void showRateView() {
		// Shows the rating card unless the preference disables it or another card is up. Tapping
		// records a rating and swiping records a decline; both then remove the card.
		SharedPreferences prefs = getSharedPreferences(Utils.getPrefsName(this), Context.MODE_PRIVATE);
		boolean rateDisabled = prefs.getBoolean("disable_apprater", false);
		
		if (rateDisabled) {
			Log.d(TAG,"Ignoring show rate view, apprater is disabled by user.");
		}
		else if (mPostCardView == null && mRateCardView == null) {
			Resources res = getResources();
			String appName = res.getString(R.string.app_name);
			String message = res.getString(R.string.APPIRATER_MESSAGE);
			
			// APPIRATER_MESSAGE is a format string that receives the app name.
			String displayMessage = String.format(message, appName);
			
			mRateCardView = new PostCardView(this);
			mRateCardView.setPostText(displayMessage);
			mRateCardView.setPostURL(Appirater.MARKET_URL);
			mRateCardView.setActionText("Tap to Rate");
			mRateCardView.setSubActionText("Swipe to Dismiss");
			mRateCardView.setPostImageResourceId(R.drawable.rate);
			mRateCardView.setDismissListener(new PostCardView.DismissListener() {
				
				@Override
				public void dismissView(boolean didTap) {
					if (didTap) {
						mRater.recordRated();
					}
					else {
						mRater.recordDeclinedRate();
					}
					
					dismissRateView();
				}
			});
			
			// The card starts invisible and becomes visible when the fade-in starts; fill-after
			// keeps the animation's final state.
			mRateCardView.setVisibility(View.INVISIBLE);
			
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.pc_in_fade);
			anim.setFillAfter(true);
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation arg0) {
					mRateCardView.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animation arg0) {
				}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
				}
			});

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			mRateCardView.setLayoutParams(params);
			
			// The dim view is added before the card so the card sits above it, and the dim view
			// covers the whole root.
			if (mDimView == null) {
				mDimView = createDimView();
			}
			
			RelativeLayout root = (RelativeLayout) findViewById(R.id.Root);
			root.addView(mDimView);
			root.addView(mRateCardView);
			
			mRateCardView.startAnimation(anim);
		}
		else {
			Log.d(TAG,"Ignoring show rate view, a post card is already active.");
		}
	}
	
	private void dismissRateView() {
		// Removes the card and the shared dim view, but keeps mDimView for reuse.
		if (mRateCardView != null) {
			
			RelativeLayout root = (RelativeLayout) findViewById(R.id.Root);
			root.removeView(mRateCardView);
			root.removeView(mDimView);
			
			mRateCardView = null;
		}
	}
	
	private boolean dismissPostcardView() {
		// Returns true only when a post card was open, which lets onKeyDown consume the back key.
		boolean result = false;
		
		if (mPostCardView != null) {
			
			RelativeLayout root = (RelativeLayout) findViewById(R.id.Root);
			root.removeView(mPostCardView);
			root.removeView(mDimView);
			
			mPostCardView = null;
			
			result = true;
		}
		
		return result;
	}
	
	private void showPostcardView() {
		// Shows the latest market post as a card. Nothing happens if a post card is already open
		// or there is no post. Tapping dismisses the card and opens the market at the post's link;
		// swiping only dismisses it.
		if (mPostCardView == null) {
			final MarketEngine.MarketPost post = mMarketEngine.getLatestPost();
			if (post != null) {
				
				mPostCardView = new PostCardView(this);
				mPostCardView.setPostText(post.description);
				mPostCardView.setPostURL(post.link);
				mPostCardView.setPostImagePath(post.localImagePath);
				mPostCardView.setActionText("Tap to Download");
				mPostCardView.setSubActionText("Swipe to Dismiss");
				mPostCardView.setDismissListener(new PostCardView.DismissListener() {
					
					@Override
					public void dismissView(boolean didTap) {
						dismissPostcardView();
						
						if (didTap) {
							String postUrl = post.link; 
							Utils.openMarket(WhiteNoiseActivity.this, postUrl);
						}
					}
				});
				
				mPostCardView.setVisibility(View.INVISIBLE);
				
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.pc_in_fade);
				anim.setFillAfter(true);
				anim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation arg0) {
						mPostCardView.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onAnimationRepeat(Animation arg0) {
					}
					
					@Override
					public void onAnimationEnd(Animation arg0) {
					}
				});

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				mPostCardView.setLayoutParams(params);
				
				if (mDimView == null) {
					mDimView = createDimView();
				}
				
				RelativeLayout root = (RelativeLayout) findViewById(R.id.Root);
				root.addView(mDimView);
				root.addView(mPostCardView);
				
				mPostCardView.startAnimation(anim);
			}
		}
	}
	
	private View createDimView() {
		// A full-size view with a fixed background color. Its touch listener returns true, so
		// touches never reach the pager or controls beneath a card.
		View dimView = new View(this);
		dimView.setBackgroundColor(0xAF000000);
		dimView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		dimView.setLayoutParams(params);
		
		return dimView;
	}
	
	/*
	 * Cleanup methods
	 */
	private void recycleBitmap(Bitmap bm) {
		// Null and already recycled bitmaps are skipped.
		if (bm != null && bm.isRecycled() == false) {
			bm.recycle();
		}
	}
	
	public void refreshPagerAdapter() {
		// Keeps the pager in step with the engine. It creates the adapter if missing, and reloads
		// it when the displayed list, the scene count or the engine's scene set changed, resetting
		// looping as it does so. Finally it moves the pager to the engine's active index without
		// animation.
		ViewPager pager = (ViewPager) findViewById(R.id.Pager);
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		SoundScene[] scenes = engine.getScenesForList(engine.getActiveList());
		int activeIndex = engine.getActiveIndex();
		
		LoopPagerAdapterWrapper wrapper = (LoopPagerAdapterWrapper) pager.getAdapter();
		if (wrapper == null) {
			Log.d(TAG,"Creating new pager adapter.");
			pager.setAdapter(new MainPagerAdapter(engine.getActiveList()));
		}
		else {
			// getRealAdapter gives back the MainPagerAdapter inside the loop wrapper.
			MainPagerAdapter mainAdapter = (MainPagerAdapter) wrapper.getRealAdapter();
			if (mainAdapter.getDisplayingList().equalsIgnoreCase(engine.getActiveList()) == false
					|| mainAdapter.getCount() != scenes.length || engine.haveScenesChanged()) {
				Log.d(TAG,"Refreshing adapter");
				mainAdapter.setDisplayingList(engine.getActiveList());
				
				// Ignore the page change caused by toggling looping
				if (engine.getActiveList().equalsIgnoreCase("playlist")) {
					// Playlists never loop, which matches the end-stop behavior of the next and
					// previous buttons in refreshView.
					mIgnorePageChange = true;
					wrapper.setLoopEnabled(false);
					mIgnorePageChange = false;
				}
				else {
					// Other lists loop unless they hold exactly one scene.
					boolean loopEnabled = scenes.length != 1;
					mIgnorePageChange = true;
					wrapper.setLoopEnabled(loopEnabled);
					mIgnorePageChange = false;
				}
			}
		}
		
		// Skipped mid-scroll so a correction cannot cancel the user's swipe; updateIfNeeded syncs
		// the engine once the swipe settles.
		if (pager.getCurrentItem() != activeIndex && mPagerState == ViewPager.SCROLL_STATE_IDLE) {
			Log.d(TAG,"Correcting pager's current item to active index of " + activeIndex);
			pager.setCurrentItem(activeIndex, false);
		}
	}

	/**
	 * Supplies one page per scene of the list it displays, each an inflated main_page holding the
	 * scene's picture. The scenes are a snapshot, reloaded only by refreshScenes.
	 */
	private class MainPagerAdapter extends PagerAdapter {
		
		private SoundScene[] mScenes;
		private String mDisplayingList;
		
		private int mCachedWidth = 0;
		private int mCachedHeight = 0;
		
		
		public MainPagerAdapter(String activeList) {
			mDisplayingList = activeList;
			mScenes = WhiteNoiseEngine.sharedInstance(getApplicationContext()).getScenesForList(mDisplayingList);
		}
		
		public String getDisplayingList() {
			return mDisplayingList;
		}
		
		public void setDisplayingList(String list) {
			// Switching lists reloads the scenes and notifies the pager. Because getItemPosition
			// returns POSITION_NONE, every existing page is destroyed and rebuilt.
			mDisplayingList = list;
			refreshScenes();
		}

		public void refreshScenes() {
			mScenes = WhiteNoiseEngine.sharedInstance(getApplicationContext()).getScenesForList(mDisplayingList);
			notifyDataSetChanged();
		}
		
		private BitmapDrawable loadBitmapForViewSize(int viewWidth, int viewHeight, SoundScene scene) {
			// Scales the bitmap to the given size. A size of 0 falls back to the pager's current
			// size. If that is also 0 because the pager is not laid out yet, the unscaled scene
			// picture is loaded.
			BitmapDrawable bm = null;
			Context ctx = getApplicationContext();
			
			if (viewWidth <= 0 || viewHeight <= 0) {
				
				ViewPager pager = (ViewPager) findViewById(R.id.Pager);
				viewWidth = pager.getWidth();
				viewHeight = pager.getHeight();
			}
			
			Log.d(TAG,"Loading bitmap for scene: " + scene.getLabel() + " for view size: " + viewWidth + "x" + viewHeight);
			
			if (viewWidth > 0 && viewHeight > 0) {
				bm = SoundInfoUtils.getPictureDrawableForSceneForSize(ctx, scene, viewWidth, viewHeight);
			} 
			else {
				bm = SoundInfoUtils.getPictureDrawableForScene(ctx, scene);
			}
			
			return bm;
		}
		
		/**
		 * Returns the UI object that associates the page at position with a key object that uniquely 
		 * identifies the page.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Context ctx = getApplicationContext();
			LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.main_page, null);
			ImageView iv = (ImageView) root.findViewById(R.id.Main_Image);
			
			// The size cached by the last destroyItem is reused, so a new page's bitmap is scaled
			// before the page is measured; for the first pages it is still 0.
			int width = 0;
			int height = 0;
			
			if (mCachedWidth > 0 && mCachedHeight > 0) {
				width = mCachedWidth;
				height = mCachedHeight;
			}
			
			// A position outside the scene array yields a page with no image. The scene UUID is
			// stored as the image view's tag.
			if (position >= 0 && position < mScenes.length) {
				SoundScene currentScene = mScenes[position];
				
				iv.setTag(currentScene.getUUID());
				BitmapDrawable bm = loadBitmapForViewSize(width, height, currentScene);
				iv.setImageDrawable(bm);
			}
			
			container.addView(root);
			
			return root;
		}
		
		/**
		 * Removes a page for the given position. 
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			RelativeLayout root = (RelativeLayout) object;
			ImageView iv = (ImageView) root.findViewById(R.id.Main_Image);

			// Cache the last loaded width and height to use them next time
			mCachedWidth = iv.getWidth();
			mCachedHeight = iv.getHeight();
			
			// The bitmap is recycled and the drawable cleared before the page leaves, so memory is
			// released as soon as a page falls outside the offscreen limit.
			BitmapDrawable drawable = (BitmapDrawable) iv.getDrawable();
			if (drawable != null) {
				recycleBitmap(drawable.getBitmap());
			}
			
			iv.setImageDrawable(null);
			
			root.removeView(iv);
			
			container.removeView(root);
		}
		
		/**
		 * Returns the number of pages that the adapter holds.  
		 */
		@Override
		public int getCount() {
			// The count follows the snapshot, so the pager sees new scenes only after
			// refreshScenes.
			return mScenes.length;
		}

		/**
		 * Determines whether a page View is associated with a specific key object as 
		 * returned by instantiateItem(ViewGroup, int). 
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by their own root view, which is why instantiateItem returns the
			// view itself.
			return view == (View) object;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged rebuild every page; refreshScenes relies on
			// this after the list or its scenes change.
			return POSITION_NONE;
		}
		
		
	}
	
	/**
	 * Receives the new-post broadcast while the activity is started and shows the badge when the
	 * engine has a new post. It never hides the badge; refreshView does that.
	 */
	private class MarketReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			
			if (intent.getAction().equalsIgnoreCase("com.zenvira.whitenoisebase.ACTION_NEW_POST")) {
				
				if (mMarketEngine.hasNewPost()) {
					TextView tv = (TextView) findViewById(R.id.ActionBar_WebBadgeText);
					tv.setVisibility(View.VISIBLE);
				}
				
			}
			
		}
	}
	
	/**
	 * On a news broadcast, hands the news text view to NewsEngine, which reports the news into it.
	 */
	private class NewsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			
			if (intent.getAction().equalsIgnoreCase("com.zenvira.whitenoise.ACTION_RECEIVE_NEWS")) {
				
				TextView newsTextView = (TextView) findViewById(R.id.NewsTextView);
				mNewsEngine.reportNews(WhiteNoiseActivity.this, newsTextView);
			}
			
		}
	}

}
