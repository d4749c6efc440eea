/*
 * Shows the settings screen backed by the "WhiteNoiseLite" preferences file and applies each
 * changed preference at once. Volume, balance, pitch and buffer size go to the ATController, while
 * device volume and ringer settings go to AudioManager; list summaries are rewritten to match. A
 * Handler given to the controller closes the screen on an unbind message and can mark sound to be
 * kept. mKeepSoundAlive is shared by the lifecycle, click, key and receiver code: paths that leave
 * or restart the screen set it, onStart and onResume clear it, and onStop reads it to decide
 * whether to kill the controller's audio.
 */
package com.zenvira.whitenoise.lite;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.zenvira.library.AudioThread;
import com.zenvira.library.Event;
import com.zenvira.library.FacebookHelper;
import com.zenvira.library.ScreenLockHelper;
import com.zenvira.library.SeekBarPreference;
import com.zenvira.library.Utils;

import java.lang.reflect.Method;

public class MainPreferenceActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    public static final String TAG = "MainPreferenceActivity";

    private static final int MENU_DEFAULTS = 0;
    private static final int MENU_SAVECLOSE = 1;

    // Local Members
    private AudioManager mAudioManager;
    /**
     * When true, onStop leaves playback running. It is set before opening help, before restarting
     * through refreshView, on back, on an alarm broadcast and on a scheduler update with state 1
     * and eventAction 3. onStart and onResume clear it again, and send_feedback clears it too.
     */
    private boolean mKeepSoundAlive = false;
    /**
     * Created in onCreate together with the message handler below; onStop sets it to null after
     * killing audio.
     */
    private ATController mController;
    private ScreenLockHelper mScreenLockHelper;
    private SettingsReceiver mSettingsReceiver;
    
    @Override
    public void onCreate(Bundle sis) 
    {
        super.onCreate(sis);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Settings");
        
        // Must run before addPreferencesFromResource so that the inflated preferences read and
        // write this named file rather than the default one.
        getPreferenceManager().setSharedPreferencesName("WhiteNoiseLite");
        
		// Devices that can place calls get one preference XML and all others get a second one.
		if (Utils.canMakePhoneCalls(this))
			addPreferencesFromResource(R.xml.preferences);
		else
			addPreferencesFromResource(R.xml.prefs_nophone);
		
		// Create the controller object.
		mController = ATController.getInstance(this, new Handler() 
		{	
			public void handleMessage(Message msg) 
	        {
				// Each message carries a "message_intent" string in its data bundle. An unbind
				// message ends this screen with RESULT_OK. A scheduler update whose state is 1 and
				// whose event bundle holds eventAction 3 sets the flag that keeps sound playing
				// past onStop.
				Bundle data = msg.getData();
				if (data != null)
				{
					String msgIntent = data.getString("message_intent");	
					
					if (msgIntent.equals("com.zenvira.whitenoise.lite.UNBIND_SERVICE")) 
					{
						setResult(RESULT_OK);
						finish();
					}
					else if (msgIntent.equals("com.zenvira.whitenoise.lite.EVENTSCHEDULER_UPDATE"))
					{
						Event event = (Event)(data.get("event"));
						int state = (data.getInt("eventState"));
						if (state == 1 && event.getBundle().getInt("eventAction") == 3)
							mKeepSoundAlive = true;
					}
				}
			}
		});
        
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        // Registering on the same file means every edit made by the preference widgets reaches
        // onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);
        
		mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		
		// Setup screen lock helper
		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		// Registered here and removed only in onDestroy, so the helper tracks screen on/off for
		// the whole lifetime; onStop asks it whether the screen is on.
		mScreenLockHelper = new ScreenLockHelper();
		registerReceiver(mScreenLockHelper, screenFilter);		
		
    	// The stored string is a 1-based index into buffer_labels. The default "2" selects
    	// displayArray[1], and that label replaces "[n]" in the summary.
    	int bufferSize = Integer.parseInt(prefs.getString("bufferSize_str3", "2"));
    	
        String[] displayArray = getResources().getStringArray(R.array.buffer_labels);
        String displayStr = displayArray[bufferSize-1];
    	
        ListPreference bufferPref = (ListPreference)findPreference("bufferSize_str3");
        String bufferSummary = getResources().getString(R.string.preference_buffer_size_summary);
        bufferSummary = bufferSummary.replace("[n]", displayStr);

        bufferPref.setSummary(bufferSummary);
       
    	// A snooze time of 5 turns "[n]" into "5". A value of 0 or less replaces the whole "[n]
    	// Minutes" text with "None".
    	Integer alarmSnoozeTime = Integer.parseInt(prefs.getString("alarm_snooze_time_str", "5"));
        ListPreference snoozeTimePref = (ListPreference)findPreference("alarm_snooze_time_str");
        String snoozeTimeSummary = getResources().getString(R.string.preference_alarm_snooze_time_summary);
        if (alarmSnoozeTime > 0)
        	snoozeTimeSummary = snoozeTimeSummary.replace("[n]", alarmSnoozeTime.toString());
        else
        	snoozeTimeSummary = snoozeTimeSummary.replace("[n] Minutes", "None");
        snoozeTimePref.setSummary(snoozeTimeSummary);
        
		// Load info about the application build
		try
		{
			// The version name fills the build_version summary. If the lookup fails, the summary
			// stays as the XML defines it and only a log line is written.
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			
			Preference pref = findPreference("build_version");
				
			pref.setSummary(pi.versionName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, "Unable to retrieve package information.");
		}
		
		// One listener serves all five clickable preferences and dispatches on the key, ignoring
		// case. Returning true tells the framework the click was handled.
		Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference) 
			{
				if (preference.getKey().equalsIgnoreCase("view_help"))
				{
					// Keeps audio playing while help is in front. Request code 4 is matched again
					// in onActivityResult.
					mKeepSoundAlive = true;
					Intent intent = new Intent(MainPreferenceActivity.this, HelpActivity.class);
					startActivityForResult(intent, 4);
				}
				else if (preference.getKey().equalsIgnoreCase("view_changelog"))
				{
					Dialog dlg = Utils.createChangelogDialog(MainPreferenceActivity.this, R.raw.changelog);
					if (dlg != null)
						dlg.show();
				}
				else if (preference.getKey().equalsIgnoreCase("send_feedback"))
				{
					mKeepSoundAlive = false;
					Utils.sendFeedback(MainPreferenceActivity.this, MainDefs.getStoreName());
				}
				else if (preference.getKey().equalsIgnoreCase("restore_defaults"))
				{
					// Reset the settings.
					SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
					prefs.edit().putInt("sound_volume", 100).commit();
					prefs.edit().putInt("sound_balance", 50).commit();
					prefs.edit().putInt("sound_pitch", 50).commit();
					prefs.edit().putBoolean("autoplay_audio", false).commit();
					prefs.edit().putBoolean("headset_stopaudio", true).commit();
					prefs.edit().putBoolean("auto_sleep", false).commit();
					prefs.edit().putBoolean("saveClockBrightness", false).commit();
					prefs.edit().putBoolean("time24Hour", false).commit();
					prefs.edit().putBoolean("screen_lock", true).commit();
					prefs.edit().putBoolean("sleep_auto_share", false).commit();
					prefs.edit().putBoolean("mute_during_call", true).commit();
					prefs.edit().putBoolean("ignore_events", false).commit();
					prefs.edit().putBoolean("alarm_snooze_play", false).commit();
					prefs.edit().putString("alarm_snooze_time_str", "5").commit();
					prefs.edit().putString("bufferSize_str3", "2").commit();
					prefs.edit().putBoolean("prevent_clock_burn", false).commit();
					refreshView();
					return true;
				}
				else if (preference.getKey().equalsIgnoreCase("rate_app"))
				{
					// Opens the store page through ACTION_VIEW on the market URL.
					Intent rateIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(MainDefs.getMarketURL()));
					startActivity(rateIntent);
					return false;
				}
				else
					return false;
				return true;
			}
		};
		
		findPreference("view_help").setOnPreferenceClickListener(listener);
		findPreference("view_changelog").setOnPreferenceClickListener(listener);
		findPreference("send_feedback").setOnPreferenceClickListener(listener);
		findPreference("restore_defaults").setOnPreferenceClickListener(listener);
		findPreference("rate_app").setOnPreferenceClickListener(listener);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        
        // The controller is initialised on every start, and onPause calls its cleanup.
        mController.init();
        
        mKeepSoundAlive = false;
        
		// A new receiver is registered on each start, and onStop unregisters it.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction("com.zenvira.whitenoise.lite.UNBIND_SERVICE");
		filter.addAction("com.zenvira.whitenoise.lite.ALARM");
		mSettingsReceiver = new SettingsReceiver();
		registerReceiver(mSettingsReceiver, filter);
		
		// Tell easy tracker this activity is about to be started.
        EasyTracker.getInstance().activityStart(this);	 
    }
    
    @Override
    public void onResume()
    {
    	super.onResume(); 
    	
    	mKeepSoundAlive = false;

		// Report app install to facebook
        FacebookHelper.reportAppInstall(this, MainDefs.FACEBOOK_APPID);
    }
    
    @Override
    public void onPause()
    {
    	if (mController != null)
    	{
    		mController.cleanup();
    	}
    	
    	super.onPause();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        setResult(RESULT_CANCELED);
        
        // Audio is killed only when nothing asked to keep it and the screen is still on. With the
        // screen off, for example after locking the device, playback continues.
        if (!mKeepSoundAlive)
        {
        	if (mScreenLockHelper.isScreenOn(this))
        	{
            	// Kill all audio
            	mController.killaudio();
            	mController = null;
        	}
        }
        
        unregisterReceiver(mSettingsReceiver);
        
        // Tell easy tracker this activity is done.
        EasyTracker.getInstance().activityStop(this);
        
        // The activity finishes whenever it stops, so coming back always goes through onCreate
        // again.
        finish();
    }
    
    @Override
    public void onDestroy()
    {
    	// Remove the screen util
        unregisterReceiver(mScreenLockHelper);
        
    	super.onDestroy();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent intent)
    {
    	// When help (request 4) reports RESULT_OK, that result is passed on and settings closes as
    	// well.
    	if (reqCode == 4)
    	{
    		if (resultCode == RESULT_OK)
    		{
    			setResult(RESULT_OK);
    			finish();
    		}
    	}
    }
    
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
    {
    	// Keys are compared ignoring case. Keys whose branches below are empty need no immediate
    	// action here.
    	if (key.equalsIgnoreCase("device_volume"))
    	{
        	// Set the device volume based on a percentage of max
        	int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        	// Maps the 0-100 slider onto the music stream's range. For example, 50 with a maximum
        	// of 15 gives 7.5, which the cast truncates to 7.
        	float devVolumePercentage = (float)(sharedPreferences.getInt(key, 50)) / 100.0f;
        	float newVolume = (float)maxVolume * devVolumePercentage;
        	mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)newVolume, 0);
    	}
    	else if (key.equalsIgnoreCase("sound_volume"))
    	{
			// Volume and balance are always combined: changing either one recomputes both channel
			// levels from the two stored values.
			int soundVolume = sharedPreferences.getInt("sound_volume", 100);
    		int balance = sharedPreferences.getInt("sound_balance", 50);
    		float[] volumeLevels = AudioThread.calculateVolumeLevels(soundVolume, balance);
    		
    		mController.setStereoVolume(volumeLevels[0], volumeLevels[1]);
    	}
    	else if (key.equalsIgnoreCase("sound_balance"))
    	{
    		int balance = sharedPreferences.getInt("sound_balance", 50);
			int soundVolume = sharedPreferences.getInt("sound_volume", 100);
			
    		float[] volumeLevels = AudioThread.calculateVolumeLevels(soundVolume, balance);
    		
    		mController.setStereoVolume(volumeLevels[0], volumeLevels[1]);
    	}
    	else if (key.equalsIgnoreCase("sound_pitch"))
    	{
			int pitch = sharedPreferences.getInt("sound_pitch", 50);
			// Maps the 0-100 slider to -1.0..+1.0. For example, 50 gives 0, 100 gives 1.0 and 25
			// gives -0.5.
			float realPitch = (pitch - 50) / 100.0f * 2.0f;
			mController.setPitch(realPitch);
    	}
    	else if (key.equalsIgnoreCase("bufferSize_str3"))
    	{
    		Integer bufferSize = Integer.parseInt(sharedPreferences.getString(key, "2"));
    		// The list stores a string, so the value is mirrored as an int under bufferSize3.
    		sharedPreferences.edit().putInt("bufferSize3", bufferSize).commit();
    			
			// A new buffer size is applied by stopping and restarting playback. Volume, balance
			// and pitch are then pushed again from their stored values, using the same formulas as
			// the branches above.
			if (mController.isPlaying())
			{
    			mController.stopSound();

    			mController.playSound();

    			int soundVolume = sharedPreferences.getInt("sound_volume", 100);
    			int balance = sharedPreferences.getInt("sound_balance", 50);
    			float[] volumeLevels = AudioThread.calculateVolumeLevels(soundVolume, balance);

    			mController.setStereoVolume(volumeLevels[0], volumeLevels[1]);

    			int pitch = sharedPreferences.getInt("sound_pitch", 50);
    			float realPitch = (pitch - 50) / 100.0f * 2.0f;
    			mController.setPitch(realPitch);
			} 
	        ListPreference pref = (ListPreference)findPreference(key);
	        String summary = getResources().getString(R.string.preference_buffer_size_summary);
	        String[] displayArray = getResources().getStringArray(R.array.buffer_labels);
	        // Same 1-based lookup as in onCreate, so the summary follows the new choice.
	        String displayStr = displayArray[bufferSize-1];
	        summary = summary.replace("[n]", displayStr);
	        pref.setSummary(summary);  		
    	}
        else if (key.equalsIgnoreCase("screen_lock"))
        {
            boolean isChecked = sharedPreferences.getBoolean(key, false);
            // A checked screen_lock lets the screen turn off; an unchecked one keeps it on while
            // this window shows.
            if (isChecked)
            	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
            	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else if (key.equalsIgnoreCase("ignore_events"))
        {
        	boolean isChecked = sharedPreferences.getBoolean(key, false);
        	// On phones the ringer mode is saved and set to silent. On other devices the
        	// notification and ring volumes are saved and set to zero. The else branch below reads
        	// these saved values back when the option is unchecked.
        	if (isChecked)
        	{    		
        		if (Utils.canMakePhoneCalls(this))
        		{
        			int ringerMode = mAudioManager.getRingerMode();
        			// If the ringer is already silent, only the flag is stored, so unchecking
        			// later leaves the ringer as it is.
        			if (ringerMode != AudioManager.RINGER_MODE_SILENT)
        			{
            			sharedPreferences.edit().putInt("prev_ringer_mode", ringerMode).commit();
            			sharedPreferences.edit().putBoolean("prev_ringer_silent", false).commit();
        			}
        			else
        			{
        				sharedPreferences.edit().putBoolean("prev_ringer_silent", true).commit();
        			}
        			    	    			
        			mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        		}
        		else
        		{
        			// Turn off the android system sounds/rings
        			int noteVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        			int ringVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
        			
        			// A zero volume is not saved, so the restore later uses the last nonzero
        			// value, or the maximum if none was ever saved.
        			if (noteVolume != 0)
            			sharedPreferences.edit().putInt("prev_note_volume", noteVolume).commit();
        			if (ringVolume != 0)
            			sharedPreferences.edit().putInt("prev_ring_volume", ringVolume).commit();
        			    	    			
        			mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        			mAudioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);  
        		}
        	}
        	else
        	{
        		
        		if (Utils.canMakePhoneCalls(this))
        		{
        			boolean wasSilent = sharedPreferences.getBoolean("prev_ringer_silent", false);
        			if (!wasSilent)
        			{
        		    	// With no saved mode, the ringer goes back to normal.
        		    	int ringerMode = sharedPreferences.getInt("prev_ringer_mode", AudioManager.RINGER_MODE_NORMAL);
            		    mAudioManager.setRingerMode(ringerMode);
        			}        			
        		}
        		else
        		{
        			// Revert back to original system levels
        			int maxNoteVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        			int maxRingVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        			// If nothing was saved, each stream is restored to its maximum volume.
        			int noteVolume = sharedPreferences.getInt("prev_note_volume", maxNoteVolume);
        			int ringVolume = sharedPreferences.getInt("prev_ring_volume", maxRingVolume);

        			// Set the volumes back
        			mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, noteVolume, 0);
        			mAudioManager.setStreamVolume(AudioManager.STREAM_RING, ringVolume, 0);            			
        		}
        	}
        }
        else if (key.equalsIgnoreCase("alarm_snooze_time_str"))
        {
    		Integer alarmSnoozeTime = Integer.parseInt(sharedPreferences.getString(key, "5"));
    		// Mirrored as an int under alarm_snooze_time; the summary then follows the same rules
    		// as in onCreate.
    		sharedPreferences.edit().putInt("alarm_snooze_time", alarmSnoozeTime).commit();
    		
	    	ListPreference snoozeTimePref = (ListPreference)findPreference(key);
			String snoozeTimeSummary = getResources().getString(R.string.preference_alarm_snooze_time_summary);
			if (alarmSnoozeTime > 0)
				snoozeTimeSummary = snoozeTimeSummary.replace("[n]", alarmSnoozeTime.toString());
			else
				snoozeTimeSummary = snoozeTimeSummary.replace("[n] Minutes", "None");
			snoozeTimePref.setSummary(snoozeTimeSummary);
        }
        else if (key.equalsIgnoreCase("auto_sleep"))
        {
        	// Do nothing when changed
        }
        else if (key.equalsIgnoreCase("sleep_auto_share"))
        {
        	// Do nothing
        }
        else if (key.equalsIgnoreCase("background_audio"))
        {
        	// Do nothing
        }
        else if (key.equalsIgnoreCase("mute_during_call"))
        {
        	// Do nothing
        }
        else if (key.equalsIgnoreCase("alarm_snooze_play"))
        {
        	// Do nothing
        }
        else if (key.equalsIgnoreCase("prevent_clock_burn"))
        {
        	// Do nothing
        }
    	
    }
    
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }
    
    /**
     * Restarts this activity with its own intent so that every widget reloads from preferences.
     * The flag is set first so that the onStop this causes keeps audio playing.
     * overridePendingTransition is looked up by reflection and called with 0, 0 around the restart
     * to suppress animation. If the lookup or call throws, the catch block finishes and restarts
     * again without it.
     */
    private void refreshView()
    {
    	mKeepSoundAlive = true;
    	try 
    	{
    		Method overrideMethod = Activity.class.getMethod("overridePendingTransition", new Class[] { int.class, int.class });
    		
    		Intent intent = getIntent();
        	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	finish();
        	overrideMethod.invoke(this, new Object[] { 0, 0 });
        	startActivity(intent);
        	overrideMethod.invoke(this, new Object[] { 0, 0 });
    	}
    	catch (Exception e)
    	{
        	// Force the refresh of the values
    		Intent intent = getIntent();
        	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	finish();
        	startActivity(intent);
    	}
    }
    
    private void returnToMainActivity()
    {
		// Used by the action-bar home button: starts the main activity directly and closes
		// settings with RESULT_CANCELED.
		Intent intent = new Intent(this, WhiteNoise.class);
		setResult(RESULT_CANCELED);
		startActivity(intent);
		finish();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        int id = item.getItemId();
        switch (id) 
        {
            // Resets only volume and balance, then restarts the screen so the sliders show the new
            // values.
            case MENU_DEFAULTS:
            {
            	SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            	prefs.edit().putInt("sound_volume", 100).commit();
            	prefs.edit().putInt("sound_balance", 50).commit();             	
            	refreshView();
            }
            break;

            case MENU_SAVECLOSE:
            {
            	finish();
            	
            }
            break;
            case android.R.id.home:
            {
            	returnToMainActivity();
            	break;
            }
            default:
                return false;
        }

        return true;
    }
 
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event)
    {
    	// Volume keys adjust the music stream and move the device_volume slider to match. E.g. 7
    	// of 15 gives 46.67, rounded up to 47.
    	if (keycode == KeyEvent.KEYCODE_VOLUME_DOWN)
    	{
			// Both volume keys are consumed here, so the system's own volume handling does not
			// also run.
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
			int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float realVolume = (float)volume / (float)maxVolume * 100.0f;
			// The slider may be absent from the loaded XML, hence the null check.
			SeekBarPreference sbpref = (SeekBarPreference)findPreference("device_volume");
			if (sbpref != null)
			{
				sbpref.setPrefValue((int)Math.ceil(realVolume));
			}
			return true;
    	}
    	else if (keycode == KeyEvent.KEYCODE_VOLUME_UP)
    	{
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
			int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float realVolume = (float)volume / (float)maxVolume * 100.0f;    

			SeekBarPreference sbpref = (SeekBarPreference)findPreference("device_volume");
			if (sbpref != null)
			{
				sbpref.setPrefValue((int)Math.ceil(realVolume));
			}
			return true;
    	}
    	else if (keycode == KeyEvent.KEYCODE_BACK)
    	{
    		// Return the activity to the main activity for back
    		mKeepSoundAlive = true;
    		setResult(2);
    		return super.onKeyDown(keycode, event);
    	}
    	else
    		return super.onKeyDown(keycode, event);
    }
    
	// This class will receive/process commands from other applications
	public class SettingsReceiver extends BroadcastReceiver 
	{
	    public static final String LOG_TAG = "Lite.SettingsReceiver";
		@Override
	    public void onReceive(Context context, Intent intent)
	    {			
			// Refresh the view when the user unlocks the device
	        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) 
	        	refreshView();
	        else if (intent.getAction().equals("com.zenvira.whitenoise.lite.ALARM"))
	        {
	        	mKeepSoundAlive = true;
	        	setResult(RESULT_CANCELED);
	        }
	    }
	};
}
