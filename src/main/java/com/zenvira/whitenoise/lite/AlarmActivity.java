/*
 * Shows the alarm screen when an alarm fires. It keeps the device awake and the keyguard off while
 * the screen is visible, and lets the user snooze or dismiss. onStart reads the fired Event from
 * the launching intent and takes the locks. onResume binds the shared ATController to mHandler;
 * when the handler gets the service-connected message, it starts the sound chosen in the event's
 * bundle, or falls back to playAlarm. Snooze builds a one-shot snooze event from the fired event's
 * settings, and dismiss just unschedules it; both return to WhiteNoise. onStop stops the sound,
 * updates the matching entry in MainDefs.timerEvents, saves it and releases the locks.
 */
package com.zenvira.whitenoise.lite;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zenvira.library.Event;
import com.zenvira.library.FacebookHelper;
import com.zenvira.library.SoundInfo;
import com.zenvira.library.SoundScene;
import com.zenvira.library.Utils;

import java.util.Calendar;

public class AlarmActivity extends SherlockFragmentActivity {

	private static final String LOG_TAG = "AlarmActivity";
	
	/**
	 * Default snooze length in minutes when the "alarm_snooze_time" preference is absent; onCreate
	 * also uses it to decide whether the snooze button shows.
	 */
	private static final int ALARM_SNOOZE_TIME = 5; //minutes
	
	/**
	 * Acquired in obtainLocks from onStart and released in releaseLocks from onStop.
	 */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Stays null if disabling the keyguard failed, so releaseLocks then skips re-enabling it.
	 */
	private KeyguardManager.KeyguardLock mKeyLock;
	
	/**
	 * Unparcelled copy of the event that fired, set in onStart and cleared in onStop; null when
	 * the intent carried none.
	 */
	private Event mAlarmEvent = null;
	
	/**
	 * Created lazily in onResume; the button handlers, onPause and onStop use it without a null
	 * check.
	 */
	private ATController mController;
	
	@Override
	public void onCreate(Bundle icicle) {
	        super.onCreate(icicle);
	        setContentView(R.layout.alarm);
	        
	        // Set the hardware buttons to control the alarm volume
	        this.setVolumeControlStream(AudioManager.STREAM_ALARM);
	        
	        MainDefs.initialize(this);
	        
	        Button button = (Button)findViewById(R.id.Alarm_SnoozeButton);
	        button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View clickedView) {
					// The sound stops first; it restarts below only when the "alarm_snooze_play"
					// preference is true.
					mController.stopSound();
					final SharedPreferences settings = getSharedPreferences("WhiteNoiseLite", 0);
				
					int snoozeTime = settings.getInt("alarm_snooze_time", ALARM_SNOOZE_TIME);
					
				    // Fallbacks for a missing event: 3600 post-alert, 30 fade seconds, the backup
				    // alarm index, alarm type 0 (built-in sound) and an empty sound id.
				    int preAlert = 0;
				    int postAlert = 3600;
				    int fadeSeconds = 30;
				    int alarmIndex = MainDefs.BACKUP_ALARM_INDEX;
				    int alarmChoice = 0;
				    String soundId = "";
				    
					if(mAlarmEvent != null) {
						mController.unscheduleEvent(mAlarmEvent);
						// A fired snooze event is removed from the list, so each snooze replaces
						// the previous one instead of piling them up.
						if(mAlarmEvent.isSnoozeEvent()) {
							mController.removeEvent(mAlarmEvent);
						}
						
						preAlert = mAlarmEvent.getPreAlert();
						postAlert = mAlarmEvent.getPostAlert();
						fadeSeconds = mAlarmEvent.getBundle().getInt("eventFade");
						alarmIndex = mAlarmEvent.getBundle().getInt("eventAlarmIndex");
						alarmChoice = mAlarmEvent.getBundle().getInt("eventAlarmType");
						soundId = mAlarmEvent.getBundle().getString("eventSoundId");
					}
					
					Calendar now = Calendar.getInstance();
					// Only the hour and minute go into the Event, so the date is dropped: 23:58
					// plus 5 minutes becomes 00:03.
					now.add(Calendar.MINUTE, snoozeTime);
			
					//Setup the snooze event
					Event event = new Event(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), "Snooze", 1, preAlert, postAlert);
					// The snooze copies the fired event's fade, alarm type, index and sound id, so
					// the handler picks the same sound when the snooze fires.
					event.getBundle().putInt("eventFade", fadeSeconds);
					event.getBundle().putInt("eventAlarmType", alarmChoice);
					event.getBundle().putInt("eventAction", 3);
					event.getBundle().putInt("eventAlarmIndex", alarmIndex);
					event.getBundle().putString("eventSoundId", soundId);
					// The description uses 12- or 24-hour format to match the device setting.
					event.setDescriptionOverride("Snoozing until " + event.getTimeDescription(Utils.is24HourTime(getApplicationContext())));
					event.setAddToScheduler(true);
					// The snooze flag makes the next snooze, dismiss or onStop remove this event
					// once it has fired.
					event.setSnoozeEvent(true);
					
					mController.scheduleEvent(event);
					mController.addEvent(event);
					
					boolean keepPlaying = settings.getBoolean("alarm_snooze_play", false);
					if(keepPlaying) {
						mController.playSound();
					}
					
					
					// The main screen is told the alarm was snoozed. finish then runs onStop,
					// which unschedules the original event and saves the list.
					Intent main = new Intent(getApplicationContext(), WhiteNoise.class);
					main.putExtra("alarm_snoozed", true);
					startActivity(main);
					
					finish();
				}
	        	
	        });
	        
	        Button dismissButton = (Button)findViewById(R.id.Alarm_DismissButton);
	        dismissButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View clickedView) {
					mController.stopSound();
					
					if(mAlarmEvent != null) {
						mController.unscheduleEvent(mAlarmEvent);
						if(mAlarmEvent.isSnoozeEvent()) {
							mController.removeEvent(mAlarmEvent);
						}
					}
					
					Intent main = new Intent(getApplicationContext(), WhiteNoise.class);
					// Passes the alarm award id to WhiteNoise as the "kiip_award_id" extra, along
					// with a not-snoozed flag.
					main.putExtra("kiip_award_id", BaseFragmentActivity.KIIP_ALARM_AWARD_ID);
					main.putExtra("alarm_snoozed", false);
					startActivity(main);
					
					finish();
				}
	        	
	        });
	        
	        final SharedPreferences settings = getSharedPreferences("WhiteNoiseLite", 0);
	        int snoozeTime = settings.getInt("alarm_snooze_time", ALARM_SNOOZE_TIME);
	        // A snooze time of zero or less hides the button; INVISIBLE keeps its space in the
	        // layout.
	        if(snoozeTime <= 0) {
	        	//user has disabled snoozing, hide the button
	        	button.setVisibility(View.INVISIBLE);
	        }
	        
	        // The embedded SleepFragment is put in alarm mode and given the same preferences file.
	        SleepFragment fragment = (SleepFragment) getSupportFragmentManager().findFragmentById(R.id.Alarm_SleepFragment);
	        fragment.setAlarmMode(true);
	        fragment.setMainPreferencesName("WhiteNoiseLite");
	 }

	 @Override
	 public void onStart() {
		 super.onStart();
		 
		 Log.d(LOG_TAG, "AlarmActivity started.");
		 
		 obtainLocks();
		 
		 // AlarmReceiver stores the Event under its class's canonical name. The bundle's class
		 // loader is set so its values unparcel with the app's classes.
		 mAlarmEvent = (Event)getIntent().getParcelableExtra(Event.class.getCanonicalName());
		 if(mAlarmEvent != null) {
			 mAlarmEvent.getBundle().setClassLoader(getClassLoader());
		 }
	 }
	 
	 @Override
	 public void onResume() {
		 super.onResume();
		 
		 Log.d(LOG_TAG, "AlarmActivity resumed.");
		 
		 if(mController == null) {
				// The singleton is fetched once; setHandler rebinds it to this activity's handler
				// on every resume.
				mController = ATController.getInstance(this, mHandler);
			}
		
			mController.setHandler(mHandler);
	    	 // The alarm sound does not start here but only when mHandler receives the
	    	 // service-connected message.
	    	 mController.init();
			
	    	 FacebookHelper.reportAppInstall(this, MainDefs.FACEBOOK_APPID);
	    		
	    	 //Set fullscreen
	    	 mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Fullscreen is applied one second after resume through mHandler.
						getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    								 WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}
	    		 }, 1000);
	 }
	 
	 @Override
	 public void onPause() {
		super.onPause();
		
		Log.d(LOG_TAG, "AlarmActivity paused.");
		
		// Paired with init in onResume.
		mController.cleanup();
	 }
	 
	 @Override
	 public void onStop() {
		 super.onStop();
		 
		Log.d(LOG_TAG, "AlarmActivity stopped.");
		
		if(mController.isAlarmPlaying()) {
			mController.stopSound();
		}
		
		if(mAlarmEvent != null) {
			mController.unscheduleEvent(mAlarmEvent);
			
			// mAlarmEvent is a parcelled copy, so changes must go to the list entry that equals
			// it. A non-repeating event (repeat schedule of zero or less) is switched off, a
			// snooze event is removed, and the list is saved.
			Event matchEvent = null;
			for(Event e : MainDefs.timerEvents) {
				if(e.equals(mAlarmEvent)) {
					matchEvent = e;
					break;
				}
			}
			if(matchEvent != null) {
				if(matchEvent.getRepeatSchedule() <= 0) {
					matchEvent.setAddToScheduler(false);
				}
				if(matchEvent.isSnoozeEvent()) {
					MainDefs.timerEvents.remove(matchEvent);
				}
			}
			MainDefs.saveEvents(this);
		}
		// Cleared so a later stop does not process the same event twice.
		mAlarmEvent = null;
		
		releaseLocks();
	 }
	
	 
	private void obtainLocks() {
		 PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		 // FULL_WAKE_LOCK keeps the screen on, ACQUIRE_CAUSES_WAKEUP turns it on when acquired,
		 // and ON_AFTER_RELEASE lets it stay lit briefly after release.
		 int levelAndFlags = PowerManager.FULL_WAKE_LOCK |
		 					 PowerManager.ACQUIRE_CAUSES_WAKEUP |
		 					 PowerManager.ON_AFTER_RELEASE;
		 mWakeLock = pm.newWakeLock(levelAndFlags, LOG_TAG);
		 mWakeLock.acquire();
		 
		 try {
			 KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			 mKeyLock = km.newKeyguardLock(LOG_TAG);
			 mKeyLock.disableKeyguard();
		 }
		 catch(Exception e) {
			 mKeyLock = null;
			 Log.w(LOG_TAG, "Unable to disable keyguard.");
		 }
	 }
	 
	 private void releaseLocks() {
		 // The isHeld check avoids releasing a lock that is not held, which WakeLock rejects with
		 // an exception.
		 if(mWakeLock != null && mWakeLock.isHeld()) {
			 mWakeLock.release();
		 }
		 
		 try {
			 if(mKeyLock != null) {
				 mKeyLock.reenableKeyguard();
			 }
		 }
		 catch(Exception e) {
			Log.w(LOG_TAG, "Unable to reenable keyguard.");
		 }
	 }
	 
	 /**
	  * Ignores messages that have no data or arrive before mController exists.
	  */
	 private Handler mHandler = new Handler() {
	    	
			 @Override
			 public void handleMessage(Message msg) {
				 Bundle bundle = msg.getData();
				 if(bundle == null) {
					 return;
				 }
				 
				 if(mController == null) {
					 return;
				 }
				 
				 if(bundle.containsKey("message_intent")) {
					 String message = bundle.getString("message_intent");
					 
					 if(message.equals("com.zenvira.whitenoise.lite.SERVICE_CONNECTED")) {
						 // Runs only when nothing is playing, so a repeated connect message does
						 // not restart the alarm.
						 if(!mController.isAlarmPlaying()) {
							 // Volume is zeroed before starting, and playSoundInfo then gets the
							 // event's fade seconds.
							 mController.setStereoVolume(0.0f, 0.0f);
							 
							 if(mAlarmEvent != null) {
								SoundInfo info = null;
								 int alarmType = mAlarmEvent.getBundle().getInt("eventAlarmType");
								 // Type 0 indexes MainDefs.alarmSoundInfo. Type 1 uses the scene's
								 // first sound only when its content type is 0. Any other case
								 // leaves info null and falls to playAlarm.
								 if(alarmType == 0) { //built-in alarm sound
									 int defaultAlarmIndex = mAlarmEvent.getBundle().getInt("eventAlarmIndex");
									 info = MainDefs.alarmSoundInfo[defaultAlarmIndex];
								 }
								 else if(alarmType == 1) { //sound info
									 String soundId = mAlarmEvent.getBundle().getString("eventSoundId");
									 if(soundId != null && soundId.length() > 0) {
										 SoundScene scene = MainDefs.findSoundSceneWithId(AlarmActivity.this, soundId);
										 if(scene.getContentType() == 0) {
											 SoundInfo[] infos = scene.getAllSounds();
											 info = infos[0];
										 }
									 }
								 }
								 
								 final int fadeTime = mAlarmEvent.getBundle().getInt("eventFade");
								 
								 if(info != null) {
									 Log.d(LOG_TAG, "Playing alarm with backup fader.");
									 mController.playSoundInfo(info, true, fadeTime);
								 }
								 else {
									 Log.d(LOG_TAG, "Alarm Event info not found, resorting to backup alarm.");
									 mController.playAlarm();
								 }
							 }
							 else {
								 Log.d(LOG_TAG, "Alarm Event not found, resorting to backup alarm.");
								 mController.playAlarm();
							 }
						 }
					 }
				 }
			 }
		};
	 
}
