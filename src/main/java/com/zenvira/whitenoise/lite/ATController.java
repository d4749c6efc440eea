/*
 * Runs white-noise playback as a set of audio threads for one sound scene, plus a muted silence
 * thread, and drives timed fades, stops, alarms and scheduled sound starts from an EventScheduler.
 * Scheduler callbacks all arrive in one listener, which changes fade factors, stops or starts
 * threads, arms or cancels AlarmManager backups and posts Bundles to a static Handler. getInstance
 * keeps one instance in a static field, and init posts a connected message. killaudio re-arms
 * backups for untriggered action-3 events, stops all audio, restores ringer settings and clears
 * the static instance and handler. Volume, pitch and fade values are cached in fields, so threads
 * created later start with the current settings.
 */
package com.zenvira.whitenoise.lite;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.zenvira.library.AudioThread;
import com.zenvira.library.Event;
import com.zenvira.library.EventScheduler;
import com.zenvira.library.SoundInfo;
import com.zenvira.library.SoundInfoUtils;
import com.zenvira.library.SoundScene;
import com.zenvira.library.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends Controller, which supplies mContext and mCurrentSound used below.
 */
public class ATController extends Controller
{
	private static final String LOG_TAG = "ATController";
	
	// Class Members
	private static Handler mHandler;
	/**
	 * The single instance. getInstance creates it and killaudio sets it back to null.
	 */
	private static ATController mController;
	
	// Audio Thread Members
	private boolean mAppKilled = false;
	/**
	 * The last fade factor set or computed. playSoundScene gives this value to each new thread, so
	 * a value set before playing carries over to the new sound.
	 */
	private float mFadeFactor = 1;
	/**
	 * Ceiling, clamped to 0..1. setFadeFactorWithTimeLeft does not pass a computed factor above it
	 * to the threads.
	 */
	private float mMaxFadeFactor = 1;
	/**
	 * Set by playSoundScene from its alarmSound argument and cleared by stopSound. While it is
	 * true, stopping skips play-time tracking.
	 */
	private boolean mAlarmPlaying = false;
	/**
	 * The left and right levels from the last setStereoVolume call, applied to threads created
	 * later.
	 */
	private float mVolumeLeft = 1;
	private float mVolumeRight = 1;
	/**
	 * Pitch applied to non-alarm threads only. Alarm threads keep their own pitch.
	 */
	private float mSystemPitch = 0;
	/**
	 * Wall-clock start and stop times in milliseconds, used by getPlayTime.
	 */
	private long mPlayTimeMillis;
	private long mStopTimeMillis;
	/**
	 * Zero-volume thread kept separate from mAudioThreads, so isPlaying never counts it.
	 */
	private AudioThread silenceThread;
	
	private EventScheduler mScheduler = new EventScheduler();
	/**
	 * Handles every scheduler update. It branches first on the state code and then, for tag-1
	 * events, on the bundle's eventAction.
	 */
	private EventScheduler.EventSchedulerListener mSchedulerListener = new EventScheduler.EventSchedulerListener() 
	{
		@Override
		public void eventSchedulerUpdated(Event event, int state) 
		{
			Log.d(LOG_TAG, event.getDescription() + " state: " + state);
			// State 4: for action 3 or 4, a backup AlarmManager alarm is armed five seconds after
			// the event date. The handler is told, and silence starts if no sound thread has
			// input.
			if (state == 4)
			{
				if (event.getTag() == 1)
				{
					int eventAction = event.getBundle().getInt("eventAction");
					if (eventAction == 3 || eventAction == 4)
					{
						scheduleBackupEvent(event);
					}
					
					if (mHandler != null)
					{
						Message msg = mHandler.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putString("message_intent", "com.zenvira.whitenoise.lite.EVENTSCHEDULER_UPDATE");
						bundle.putParcelable("event", event);
						bundle.putInt("eventState", state);
						msg.setData(bundle);
						mHandler.sendMessage(msg);
					}
					else
					{
						Log.d(LOG_TAG, "Handler doesn't exist. No one to notify for event.");
					}
				}
				
				// Starts the muted thread whenever no sound is playing, so an audio thread runs
				// while the event is pending.
				if (!isPlaying())
				{
					playSilence();
				}
			}
			else if (state == 0)
			{
				if (event.getTag() == 1)
				{
					int eventAction = event.getBundle().getInt("eventAction");
					if (eventAction == 2 || eventAction == 1 || eventAction == 4)
					{
						// Events without an eventFade entry fade over 30.
						int eventFade = event.getBundle().getInt("eventFade", 30);
						// A zero fade skips the division. setFadeFactorWithTimeLeft then uses a
						// factor of 1.
						if (eventFade != 0)
						{
							float newPotentialFadeFactor = (float)((float)event.getTimeLeftToTrigger() / (float)eventFade);
							if (newPotentialFadeFactor < mMaxFadeFactor)
							{
								setMaxFadeFactor(newPotentialFadeFactor);
							}
						}
						setFadeFactorWithTimeLeft(event.getTimeLeftToTrigger(), eventFade);
					}
				}
			}
			else if (state == 1)
			{
				if (event.getTag() == 1)
				{
					int eventAction = event.getBundle().getInt("eventAction");
					if (eventAction == 2 || eventAction == 1)
					{
						if (mHandler != null)
						{
							// stopThreads with its default argument starts the silence thread
							// again if any events remain.
							stopThreads();
							
							// Action 2 asks the handler's owner to unbind. Action 1 only reports
							// the event update.
							if (eventAction == 2)
							{
								Message msg = mHandler.obtainMessage();
								Bundle bundle = new Bundle();
								bundle.putString("message_intent", "com.zenvira.whitenoise.lite.UNBIND_SERVICE");
								msg.setData(bundle);
								mHandler.sendMessage(msg);
							}
							else
							{
								Message msg = mHandler.obtainMessage();
								Bundle bundle = new Bundle();
								bundle.putString("message_intent", "com.zenvira.whitenoise.lite.EVENTSCHEDULER_UPDATE");
								bundle.putParcelable("event", event);
								bundle.putInt("eventState", state);
								msg.setData(bundle);
								mHandler.sendMessage(msg);
							}
						}
						else
						{
							stopThreads();
							Log.d(LOG_TAG, "Handler doesn't exist. No one to notify for event.");
						}
					}
					else if (eventAction == 3)
					{
						// The backup alarm is cancelled because the alarm is now handled
						// in-process.
						stopThreads();
						unscheduleBackupEvent(event);
						
						// The ceiling is reset to 1 so the fade-in from later state-2 updates is
						// not capped by the fade-out of an earlier event.
						setMaxFadeFactor(1);
						setFadeFactor(1);
						int eventFade = event.getBundle().getInt("eventFade", 30);
						// With a fade, the alarm starts at factor 0 and state-2 updates raise it.
						// playSoundScene keeps this factor because alarmSound is true.
						if (eventFade != 0)
						{
							setFadeFactor(0);
						}
						else
						{
							setFadeFactor(1);						
						}
						
						// Type 0 plays the built-in alarm at eventAlarmIndex, default 0. Type 1
						// plays the scene whose id is stored in the event. Any other type plays
						// nothing new.
						int eventAlarmType = event.getBundle().getInt("eventAlarmType", 0);
						if (eventAlarmType == 0)
						{
							// Play alarm
							SoundInfo backupAlarmSound = MainDefs.alarmSoundInfo[MainDefs.BACKUP_ALARM_INDEX];
							int defaultAlarm = event.getBundle().getInt("eventAlarmIndex", 0);
							SoundInfo alarmSound = MainDefs.alarmSoundInfo[defaultAlarm];
							SoundScene scene = new SoundScene(alarmSound);
							playSoundScene(scene, true);
						}
						else if (eventAlarmType == 1)
						{
							String soundId = event.getBundle().getString("eventSoundId");
							// A missing id becomes an empty string before the lookup.
							if (soundId == null)
							{
								soundId = "";
							}
							// The sound lists are loaded before findSoundSceneWithId searches them
							// by id.
							MainDefs.loadSounds(mContext);
							SoundScene scene = MainDefs.findSoundSceneWithId(mContext, soundId);
							if (scene != null)
							{
								Log.d(LOG_TAG, "Event sound: " + scene.getLabel());
								playSoundScene(scene, true);
							}
							else
							{
								// If no scene has the id, the backup alarm sound plays instead.
								Log.d(LOG_TAG, "Failed to find event sound!");								
								SoundInfo backupAlarmSound = MainDefs.alarmSoundInfo[MainDefs.BACKUP_ALARM_INDEX];
								SoundScene backupAlarmScene = new SoundScene(backupAlarmSound);
								playSoundScene(backupAlarmScene, true);
							}
						}
						
						if (mHandler != null)
						{
							Message msg = mHandler.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putString("message_intent", "com.zenvira.whitenoise.lite.EVENTSCHEDULER_UPDATE");
							bundle.putParcelable("event", event);
							bundle.putInt("eventState", state);
							msg.setData(bundle);
							mHandler.sendMessage(msg);
						}
						else
						{
							Log.d(LOG_TAG, "Handler doesn't exist. No one to notify for event.");
						}
						
						// Broadcast Alarm Event
						Intent intent = new Intent();
						// The ALARMED broadcast carries the event as a parcelable extra and goes
						// to receivers outside this handler.
						intent.setAction("com.zenvira.whitenoise.lite.ALARMED");
						intent.putExtra("com.zenvira.library.Event", event);
						mContext.sendBroadcast(intent);
					}
					else if (eventAction == 4)
					{
						// Action 4 starts a chosen sound at the event time and cancels its backup
						// first.
						unscheduleBackupEvent(event);
						stopThreads();
						
						String soundId = event.getBundle().getString("eventSoundId");
						if (soundId == null)
						{
							soundId = "";
						}					
						MainDefs.loadSounds(mContext);

						
						SoundScene scene = MainDefs.findSoundSceneWithId(mContext, soundId);
						if (scene != null)
						{
							Log.d(LOG_TAG, "Event sound: " + scene.getLabel());
							
							// stopSound also cancels any fade-in timer and clears the alarm flag
							// before the new scene starts.
							stopSound();
							
							SharedPreferences prefs = mContext.getSharedPreferences("WhiteNoiseLite", Context.MODE_MULTI_PROCESS);
							// The "sounds" list and the scene's index in it are stored, so the
							// choice can be read back from preferences. The two edits are
							// committed separately.
							int soundIndex = MainDefs.findIndexForScene(scene, "sounds");
							prefs.edit().putString("soundlist", "sounds").commit();
							prefs.edit().putInt("sounds_index", soundIndex).commit();
							// Played as a regular sound, so it gets the system pitch and play-time
							// tracking. playSoundScene resets the fade to 1, so the fade has to be
							// set after this call.
							playSoundScene(scene, false);
							
							int eventFade = event.getBundle().getInt("eventFade", 30);
							if (eventFade != 0)
							{
								// With a fade, the sound starts at factor 0 and later state-2
								// updates raise it.
								setFadeFactor(0);
							}
							else
							{
								setFadeFactor(1);						
							}
						}
						else
						{
							// When no scene matches, no new sound starts. Only the stored volume
							// and balance are restored and both fade values are reset to 1.
							Log.d(LOG_TAG, "Failed to find event sound!");
							
							SharedPreferences prefs = mContext.getSharedPreferences("WhiteNoiseLite", Context.MODE_MULTI_PROCESS);
							int balance = prefs.getInt("sound_balance", 50);
							int volume = prefs.getInt("sound_volume", 50);
							float[] stereoVolume = AudioThread.calculateVolumeLevels(volume, balance);
							setStereoVolume(stereoVolume[0], stereoVolume[1]);							
							
							setFadeFactor(1);
							setMaxFadeFactor(1.f);
						}
						
						if (mHandler != null)
						{
							Message msg = mHandler.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putString("message_intent", "com.zenvira.whitenoise.lite.EVENTSCHEDULER_UPDATE");
							bundle.putParcelable("event", event);
							bundle.putInt("eventState", state);
							msg.setData(bundle);
							mHandler.sendMessage(msg);
						}
						else
						{
							Log.d(LOG_TAG, "Handler doesn't exist. No one to notify for event.");
						}
					}
				}
			}
			else if (state == 3)
			{
				if (event.getTag() == 1)
				{
					int eventAction = event.getBundle().getInt("eventAction");
					if (eventAction == 3)
					{
						if (isAlarmPlaying())
						{
							stopSound();
						}
						unscheduleBackupEvent(event);						
					}
					else if (eventAction == 4)
					{
						unscheduleBackupEvent(event);	
					}
					else if (eventAction == 2 || eventAction == 1)
					{
						setMaxFadeFactor(1);
						setFadeFactor(1);
					}
					
					if (mHandler != null)
					{
						Message msg = mHandler.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putString("message_intent", "com.zenvira.whitenoise.lite.EVENTSCHEDULER_UPDATE");
						bundle.putParcelable("event", event);
						bundle.putInt("eventState", state);
						msg.setData(bundle);
						mHandler.sendMessage(msg);
					}
					else
					{
						Log.d(LOG_TAG, "Handler doesn't exist. No one to notify for event.");
					}
				}
				
				// Once no tag-1 events remain, nothing needs the silence thread.
				if (!hasEvents())
				{
					stopSilence();
				}
			}
			else if (state == 2)
			{
				// State 2, while action 3 or 4 is playing, negates the time left to get a rising
				// fade factor. With -10 and fade 30 the factor is about 0.33, and with -30 it is
				// 1.
				if (event.getTag() == 1)
				{
					int eventAction = event.getBundle().getInt("eventAction");
					if ((eventAction == 3 || eventAction == 4) && areThreadsPlaying())
					{
						int eventFade = event.getBundle().getInt("eventFade", 30);
						setFadeFactorWithTimeLeft(-event.getTimeLeftToTrigger(), eventFade);
					}
				}
			}
		}
	};
	
	/**
	 * Arms a one-shot RTC_WAKEUP alarm five seconds after the event date. Action 3 targets
	 * AlarmReceiver with the ALARMED action. Other actions use the BACKUP_EVENT_FIRED action,
	 * which ATReceiver is registered for.
	 */
	public void scheduleBackupEvent(Event event)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(event.getDate());
		cal.add(Calendar.SECOND, 5);
		
		Log.d(LOG_TAG, "Scheduled backup alarm at: " + cal.getTime().toString());
		Intent intent;
		if (event.getBundle().getInt("eventAction") == 3)
		{
			intent = new Intent(mContext, AlarmReceiver.class);
			intent.setAction("com.zenvira.whitenoise.lite.ALARMED");
			intent.putExtra("com.zenvira.library.Event", event);
		}
		else
		{
			intent = new Intent(ATReceiver.BACKUP_EVENT_FIRED);
			intent.putExtra("com.zenvira.library.Event", event);
		}
		
		// Both intent kinds use request code 0, and extras do not affect PendingIntent matching.
		// So each kind holds one pending alarm at a time, and FLAG_CANCEL_CURRENT lets a newer
		// event replace the older one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
	}
	
	/**
	 * Builds the same intent as scheduleBackupEvent, so AlarmManager.cancel matches the alarm that
	 * was set for this action kind.
	 */
	public void unscheduleBackupEvent(Event event)
	{
		Log.d(LOG_TAG, "Unregistering event from alarm manager.");
		Intent intent;
		if (event.getBundle().getInt("eventAction") == 3)
		{
			intent= new Intent(mContext, AlarmReceiver.class);
			intent.setAction("com.zenvira.whitenoise.lite.ALARMED");
			intent.putExtra("com.zenvira.library.Event", event);
		}
		else
		{
			intent = new Intent(ATReceiver.BACKUP_EVENT_FIRED);
			intent.putExtra("com.zenvira.library.Event", event);
		}
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarmMgr.cancel(pendingIntent);
	}
	
	/**
	 * Registered at run time in the constructor for headset, time-zone and backup-alarm
	 * broadcasts, and unregistered in killaudio.
	 */
	private class ATReceiver extends BroadcastReceiver
	{
		public static final String TAG = "ATReceiver";
		public static final String BACKUP_EVENT_FIRED = "com.zenvira.whitenoise.lite.BACKUP_EVENT_FIRED";
		/**
		 * Starts false, so an unplug is acted on only after a plug-in with state 1 has been seen.
		 */
		private boolean mConnected = false;
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
			{
				int state = intent.getIntExtra("state", 0);
				// A state-0 broadcast after a connection stops playback when headset_stopaudio is
				// on, the default, and asks the views to refresh.
				if (state == 0 && mConnected)
				{
					mConnected = false;
					
					SharedPreferences prefs = mContext.getSharedPreferences("WhiteNoiseLite", 0);
					boolean autoStop = prefs.getBoolean("headset_stopaudio", true);
					if (isPlaying() && autoStop)
					{
						stopSound();
						
						Intent listIntent = new Intent();  
						listIntent.setAction("com.zenvira.whitenoise.lite.REFRESH_VIEW");
						context.sendBroadcast(listIntent);
					}
				}
				else if (state == 1 && !mConnected)
				{
					mConnected = true;
				}
			}
			else if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED))
			{
				Log.d(LOG_TAG, "Time zone changed, recalculating scheduled events.");
				if (mScheduler != null)
				{
					// Each tag-1 event is removed and added again, so the scheduler handles it
					// afresh after the zone change.
					Event[] events = mScheduler.getEventsWithTag(1);
					for (Event event : events)
					{
						mScheduler.removeEvent(event);
						mScheduler.addEvent(event);
					}	
				}
			}
			else if (intent.getAction().equals(BACKUP_EVENT_FIRED))
			{
				Log.d(TAG, "Backup event fired.");
				// Ignored once killaudio has run, because mAppKilled is set and mController is
				// null. Otherwise it asks the scheduler to update its events.
				if (mScheduler != null && !mAppKilled && mController != null)
				{
					mScheduler.updateEvents();	
				}
			}
		}
	};	
	private ATReceiver mATReceiver;
	
	/**
	 * Sound threads of the active scene, at most five. stopThreads empties it.
	 */
	private ArrayList<AudioThread> mAudioThreads;
	
	/**
	 * The scene last passed to playSoundScene. updateScene only accepts an equal scene.
	 */
	private SoundScene mActiveScene;
	
	/**
	 * Fade-in timer from playSoundInfo. stopSound cancels it.
	 */
	private Timer mAudioFader;
	  
	/**
	 * Registers the scheduler listener and the broadcast receiver. When ignore_events is on, it
	 * saves the ringer state and silences it, and killaudio later restores that state.
	 */
	public ATController(Context context, Handler handler)
	{
		super(context);
		mHandler = handler;
		
		mScheduler.addEventSchedulerListener(mSchedulerListener);
		
	    mAudioThreads = new ArrayList<AudioThread>();
	    
	    if (mATReceiver == null)
	    {
	    	Log.d(LOG_TAG, "Registering ATReceiver.");
		    mATReceiver = new ATReceiver();
		    IntentFilter filter = new IntentFilter();
		    filter.addAction(Intent.ACTION_HEADSET_PLUG);
		    filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		    filter.addAction(ATReceiver.BACKUP_EVENT_FIRED);
		    mContext.registerReceiver(mATReceiver, filter);
	    }
	
		SharedPreferences prefs = mContext.getSharedPreferences("WhiteNoiseLite", Context.MODE_PRIVATE);
		boolean ignoreIncomingCalls = prefs.getBoolean("ignore_events", false);
		if (ignoreIncomingCalls)
		{
			// Disable the ringer
			AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

	    	// On devices that can make calls, the ringer mode is saved unless it is already
	    	// silent, and that case is flagged instead. Other devices save the notification and
	    	// ring volumes and set both to 0.
	    	if (Utils.canMakePhoneCalls(mContext))
	    	{
				int ringerMode = am.getRingerMode();
				if (ringerMode != AudioManager.RINGER_MODE_SILENT)
				{
					prefs.edit().putInt("prev_ringer_mode", ringerMode).commit();	
					prefs.edit().putBoolean("prev_ringer_silent", false).commit();
				}
				else
				{
					prefs.edit().putBoolean("prev_ringer_silent", true).commit();
				}
				
				am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
	    	}
	    	else
	    	{
	     	    int noteVolume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
	    	    int ringVolume = am.getStreamVolume(AudioManager.STREAM_RING);
	    	    
	    	    // A zero volume is not saved, so a level saved earlier stays available for
	    	    // restoring.
	    	    if (noteVolume != 0)
	    	    {
	    	    	prefs.edit().putInt("prev_note_volume", noteVolume).commit();
	    	    }
	    	    
	    	    if (ringVolume != 0)
	    	    {
	    	    	prefs.edit().putInt("prev_ring_volume", ringVolume).commit();
	    	    }
	    	    
	    	    am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
	    	    am.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
	    	}
		}    	
	}
	
	/**
	 * Creates the instance on first use. Every call replaces the shared static handler, even when
	 * the instance already exists.
	 */
	public static ATController getInstance(Context context, Handler handler)
	{
		if (mController == null)
		{
			mController = new ATController(context, handler);
		}
		
		mHandler = handler;
		
		return mController;
	}
	
	/**
	 * Requires a handler set through the constructor, getInstance or setHandler, because it posts
	 * SERVICE_CONNECTED to it.
	 */
	@Override	
	public void init()
	{
		super.init();
		
		mAppKilled = false;
		
		Message msg = Message.obtain(mHandler);
		Bundle bundle = new Bundle();
		bundle.putString("message_intent", "com.zenvira.whitenoise.lite.SERVICE_CONNECTED");
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	
	@Override
	public void cleanup()
	{
		super.cleanup();
	}
	
	public void setHandler(Handler handler)
	{
		mHandler = handler;
	}
	
	/**
	 * The listener is removed before the events, so removing them fires no callbacks into this
	 * controller. Untriggered action-3 events get backup alarms, so they can still fire after
	 * teardown.
	 */
	public void killaudio() 
	{
		Log.d(LOG_TAG, "Shutting down audio...");
        
		mAppKilled = true;
		
		if (mScheduler != null)
		{
			Log.d(LOG_TAG, "Removing scheduled events.");
			
			mScheduler.removeEventSchedulerListener(mSchedulerListener);
			
			Event[] events = mScheduler.getEventsWithTag(1);
			for (Event event : events)
			{
				int eventAction = event.getBundle().getInt("eventAction");
				if ((eventAction == 3) && !event.hasTriggered())
				{
					scheduleBackupEvent(event);
				}
			}	

			mScheduler.removeAllEvents();
		}
		
		if (mATReceiver != null)
		{
			Log.d(LOG_TAG, "Unregistering ATReceiver.");
			try
			{
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered. That case is only logged.
				mContext.unregisterReceiver(mATReceiver);
			}
			catch (IllegalArgumentException ex)
			{
				Log.w(LOG_TAG, "ATReceiver not registered.");
			}
			mATReceiver = null;
		}
		
		// Passing false keeps stopThreads from starting the silence thread, which is stopped next.
		stopSound(false);	
		stopSilence();

		SharedPreferences prefs = mContext.getSharedPreferences("WhiteNoiseLite", Context.MODE_PRIVATE);
		boolean ignoreIncomingCalls = prefs.getBoolean("ignore_events", false);			
		if (ignoreIncomingCalls)
		{
			// Restore the ringer
			AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			if (Utils.canMakePhoneCalls(mContext))
			{
				boolean wasSilent = prefs.getBoolean("prev_ringer_silent", false);
				if (!wasSilent)
				{
					// Restores the saved mode, defaulting to normal. Nothing is changed if the
					// ringer was silent before.
					int prevMode = prefs.getInt("prev_ringer_mode", AudioManager.RINGER_MODE_NORMAL);
					am.setRingerMode(prevMode);
				}
			}
			else
			{
				int maxNoteVolume = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
				int maxRingVolume = am.getStreamMaxVolume(AudioManager.STREAM_RING);

				// Without saved levels, each stream is restored to its maximum.
				int noteVolume = prefs.getInt("prev_note_volume", maxNoteVolume);
				int ringVolume = prefs.getInt("prev_ring_volume", maxRingVolume);
				
				am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, noteVolume, 0);
				am.setStreamVolume(AudioManager.STREAM_RING, ringVolume, 0);
			}
	    }    		
		
		mController = null;
		mHandler = null;
	}

	/**
	 * Applies the factor directly to every thread and ignores mMaxFadeFactor.
	 */
	public void setFadeFactor(float fadeFactor)
	{
		mFadeFactor = fadeFactor;
		for (AudioThread audioThread : mAudioThreads)
		{
			audioThread.setFadeFactor(fadeFactor);
		}
	}
	
	/**
	 * Computes timeLeft divided by fadeValue, or 1 for a zero fade, and always stores it. Threads
	 * receive it only when it does not exceed the ceiling. With fade 30, a time left of 60 gives
	 * 2, which is stored but not applied.
	 */
	public void setFadeFactorWithTimeLeft(int timeLeft, int fadeValue)
	{
    	float fadeFactor;
    	if (fadeValue == 0)
    	{
    		fadeFactor = 1.f;
    	}
    	else
    	{
    		fadeFactor = (float)((float)timeLeft / (float)fadeValue);
    	}

		mFadeFactor = fadeFactor;
		if (mFadeFactor > mMaxFadeFactor)
		{
			return;
		}
		
		for (AudioThread audioThread : mAudioThreads)
		{
			audioThread.setFadeFactor(mFadeFactor);
		}
	}
	
	/**
	 * Values above 1 become 1 and values below 0 become 0.
	 */
	public void setMaxFadeFactor(float maxFadeFactor)
	{
		mMaxFadeFactor = maxFadeFactor;
		if (mMaxFadeFactor > 1)
		{
			mMaxFadeFactor = 1;
		}
		if (mMaxFadeFactor < 0)
		{
			mMaxFadeFactor = 0;
		}
	}
	
	/**
	 * Copies volume, position, speed, pitch and radius onto the active scene's sounds by
	 * case-insensitive uuid. It also passes each new sound to the thread whose id matches that
	 * uuid. Sounds with no match are skipped.
	 */
	public void updateScene(SoundScene scene)
	{
		if (mActiveScene == null)
		{
			Log.e(LOG_TAG, "Active Scene not set, ignoring update.");
			return;
		}
		if (!mActiveScene.equals(scene))
		{
			Log.e(LOG_TAG, "Active scene is not current, ignoring update.");
			return;
		}
		
		SoundInfo[] sounds = mActiveScene.getAllSounds();
		SoundInfo[] newSounds = scene.getAllSounds();
		for (SoundInfo newSound : newSounds)
		{
			for (SoundInfo sound : sounds)
			{
				if (newSound.uuid.equalsIgnoreCase(sound.uuid))
				{
					sound.setVolume(newSound.getVolume());
					sound.setXPos(newSound.getXPos());
					sound.setYPos(newSound.getYPos());
					sound.setZPos(newSound.getZPos());
					sound.setSpeed(newSound.getSpeed());
					sound.setPitch(newSound.getPitch());
					sound.setRadius(newSound.getRadius());
					break;
				}
			}
			
			for (AudioThread audioThread : mAudioThreads)
			{
				if (audioThread.getThreadId().equalsIgnoreCase(newSound.uuid))
				{
					audioThread.updateSoundSettings(newSound);
					break;
				}
			}		
		}
	}
	
	public void setPitch(float pitch)
	{
		mSystemPitch = pitch;
		for (AudioThread audioThread : mAudioThreads)
		{
			audioThread.setPitch(pitch);
		}
	}
	
	/**
	 * Does nothing when the active list has no scenes. Otherwise it plays the scene at
	 * mCurrentSound with the stored volume, balance and pitch.
	 */
	public void playSound()
	{
		SoundScene[] scenes = MainDefs.getScenesForList(MainDefs.activeList);
		if (scenes.length > 0)
		{
			// Determine volume and play active sound scene
			SharedPreferences prefs = mContext.getSharedPreferences("WhiteNoiseLite", Context.MODE_MULTI_PROCESS);		
			int volume = prefs.getInt("sound_volume", 50);
			int balance = prefs.getInt("sound_balance", 50);
			float[] stereoVolume = AudioThread.calculateVolumeLevels(volume, balance);
			setStereoVolume(stereoVolume[0], stereoVolume[1]);
			
		    int cachepitch = prefs.getInt("sound_pitch", 50);
		    // Maps the 0..100 pitch slider to -1..1: 50 gives 0, 100 gives 1 and 0 gives -1.
		    float sliderValue = ((float)cachepitch - 50.f) / 100.f;
		    float realPitch = sliderValue * 2;
		    setPitch(realPitch);
		    
			SoundScene scene = scenes[mCurrentSound];
			playSoundScene(scene, false);
		}
	}
	
    /**
     * Synchronized with stopThreads and the fade timer. It does nothing after killaudio.
     */
    public synchronized void playSoundScene( SoundScene scene, boolean alarmSound )
    {
    	if (mAppKilled)
    		return;
    	
        // stopThreads may start the silence thread when events exist, so stopSilence has to come
        // after it.
        stopThreads();
        stopSilence();
    	
    	// If this is a regular sound then just play it.
    	if (alarmSound == false)
    	{
			// Regular sounds restart at full volume. Alarms keep the fade factor their caller set,
			// often 0.
			setMaxFadeFactor(1);
			setFadeFactor(1);    		
    	}
    	
    	mActiveScene = scene;
    	
    	SoundInfo[] sounds = scene.getAllSounds();
        
        SharedPreferences prefs = mContext.getSharedPreferences("WhiteNoiseLite", Context.MODE_MULTI_PROCESS);
        // Buffer size comes from the bufferSize3 preference, default 2.
        int bufferSize = prefs.getInt("bufferSize3", 2);
        
        int maxSounds = 5;
        int iSounds = sounds.length;
        // A scene with seven sounds plays only its first five.
        if (iSounds > maxSounds) // Limit the number of sounds
        {
        	iSounds = maxSounds;
        }
        
        for (int index = 0; index < iSounds; index++)
        {
            SoundInfo sound = sounds[index];
            // A sound whose thread cannot be created is logged and left out. The other sounds
            // still play.
            try
            {
                AudioThread audioThread = SoundInfoUtils.createAudioThread(mContext, sound, bufferSize);
                audioThread.setFadeFactor(mFadeFactor);
                if (alarmSound == false)
                {
                    audioThread.setPitch(mSystemPitch);
                }
                audioThread.setStereoVolume(mVolumeLeft, mVolumeRight);
                mAudioThreads.add(audioThread);
            }
            catch (IOException e)
            {
               	Log.e(LOG_TAG, "IOException: " + e.getMessage());
            }
            catch (IllegalArgumentException e)
            {
            	Log.e(LOG_TAG, "IllegalArgumentException: " + e.getMessage());
            }
            catch (NullPointerException e)
            {
            	Log.e(LOG_TAG, "NullPointerException: " + e.getMessage());
            }
            catch (Exception e)
            {
            	Log.e(LOG_TAG, "Exception: " + e.getMessage());
            }
        }
        
		// All threads are created before any is started, so they start close together.
		for (AudioThread thread : mAudioThreads)
		{
			try
			{
				thread.start();
			}
			catch (Exception e)
			{
				Log.w(LOG_TAG, "Exception trying to start thread: " + e.getMessage());
			}
		}        
	    
		mAlarmPlaying = alarmSound;
		
		// For regular sounds, start and stop times are both set to now, so getPlayTime counts from
		// this moment.
		if (mAlarmPlaying == false)
		{
			recordPlayTime();
			recordStopTime();
		}
    }
    
    /**
     * Starts the sound with both channels muted. With a positive delay, a timer raises the volume
     * once per second, starting at once. Without a delay, the stored volume and balance are
     * applied at once.
     */
    public void playSoundInfo( SoundInfo soundInfo, boolean alarmSound, final int delayInSeconds )
    {
    	setStereoVolume(0, 0);
    	
    	SoundScene scene = new SoundScene(soundInfo);
    	playSoundScene(scene, alarmSound);
    	
        // Fade the volume in over the delay, one step per second
    	if (delayInSeconds > 0)
    	{
        	final Timer fader = new Timer();
        	mAudioFader = fader;
        	fader.scheduleAtFixedRate(new TimerTask()
        	{
        		private int timerShutdown = 0;
        		
        		@Override
        		public void run()
        		{
        		synchronized (ATController.this)
        		{
                	final float TOTAL_VOLUME = 100.f;
                	
        			// The level at each tick is tick divided by the delay. With a 30-second delay,
        			// tick 0 gives 0, tick 15 gives 0.5 and tick 30 gives 1. At tick 31 the timer
        			// cancels itself.
        			final float myStepVolume = (float)TOTAL_VOLUME / (float)delayInSeconds;
        			float[] stereoVolume = {0,0};
        			
        			stereoVolume[0] += (float)timerShutdown * myStepVolume / 100.f;
        			stereoVolume[1] += (float)timerShutdown * myStepVolume / 100.f;
        			// Both channels get the same level, so balance is not used during the fade-in.
        			setStereoVolume(stereoVolume[0], stereoVolume[1]);
        			
        			timerShutdown += 1;
        			if (timerShutdown > delayInSeconds)
        			{
        				fader.cancel();
        			}
        		}
        		}
        	}, (long)0, (long)1000);
    	}
    	else
    	{
	    	// Determine volume and play active sound scene
			SharedPreferences prefs = mContext.getSharedPreferences("WhiteNoiseLite", Context.MODE_MULTI_PROCESS);					    			
			int volume = prefs.getInt("sound_volume", 50);
			int balance = prefs.getInt("sound_balance", 50);
			float[] stereoVolume = AudioThread.calculateVolumeLevels(volume, balance);				
			setStereoVolume(stereoVolume[0], stereoVolume[1]);
    	}
    	
    }
    
    private void stopThreads()
    {
    	stopThreads(true);
    }
    /**
     * The threads quit first and are then joined for up to 100 ms each, so they wind down together
     * rather than one after another.
     */
    private synchronized void stopThreads(boolean fromStop)
    {
    	// Play time is recorded and reported only for non-alarm playback that still has input.
    	if (isPlaying() && !mAlarmPlaying)
    	{
    		recordStopTime();
    		trackPlayTimeIfNeeded();
    	}
    	
		for (AudioThread thread : mAudioThreads)
		{
			try
			{
				thread.quit();
			}
			catch (Exception e)
			{
				Log.w(LOG_TAG, "Exception on thread quit: " + e.getMessage());
			}
		}
		
		for (AudioThread thread : mAudioThreads)
		{
			try
			{
				thread.join(100);
			}
			catch (InterruptedException e)
			{
				Log.w(LOG_TAG, "Interrupted trying to join active threads: " + e.getMessage());
			}
			catch (Exception e)
			{
				Log.w(LOG_TAG, "Exception on thread join: " + e.getMessage());
			}
		}
		
    	mAudioThreads.clear();
    	
    	// With fromStop true and events pending, the silence thread takes over.
    	if (fromStop && hasEvents())
    	{
    		playSilence();
    	}
    }
    
    public void stopSound()
    {    
    	stopSound(true);
    }
    /**
     * Cancelling the fade timer first stops it from changing volume after playback ends.
     */
    public void stopSound(boolean fromStop)
    {   
    	if (mAudioFader != null)
    	{
    		mAudioFader.cancel();
    		mAudioFader = null;
    	}
    	
    	stopThreads(fromStop);
    	
		setMaxFadeFactor(1);
		setFadeFactor(1);
		
		mAlarmPlaying = false;
    }
    
    /**
     * While playing it returns seconds from the start time to now, and after a stop it returns
     * seconds between start and stop. A start at 10,000 ms and a stop at 75,500 ms gives 65.
     */
    public int getPlayTime()
    {
    	int seconds = 0;
    	if (isPlaying())
    	{
    		Calendar cal = Calendar.getInstance();
    		long milliseconds = cal.getTimeInMillis();
    		seconds = (int)(milliseconds - mPlayTimeMillis) / 1000;
    	}
    	else
    	{
    		seconds = (int)(mStopTimeMillis - mPlayTimeMillis) / 1000;
    	}
    	return seconds;
    }
    public void recordPlayTime()
    {
    	Calendar cal = Calendar.getInstance();
    	mPlayTimeMillis = cal.getTimeInMillis();
    }    
    public void recordStopTime()
    {
    	Calendar cal = Calendar.getInstance();
    	mStopTimeMillis = cal.getTimeInMillis();
    }
    
    /**
     * Returns null for a null scene. Otherwise it joins a prefix for the active list with one
     * dot-separated part per sound of the active scene, in sorted order. The prefix is "unknown"
     * for an unrecognised list. A resource sound adds its entry name and any other sound adds its
     * label lowercased with spaces turned to underscores, so a mix with label "Soft Wind" gives
     * "mix.soft_wind".
     */
    public String createTrackingNameForScene(SoundScene scene)
    {
		String name = null;
		if (scene != null)
		{
			name = "unknown";
			if (MainDefs.activeList.equalsIgnoreCase("favorites"))
			{
				name = "favorite";
			}
			else if (MainDefs.activeList.equalsIgnoreCase("mixes"))
			{
				name = "mix";
			}
			else if (MainDefs.activeList.equalsIgnoreCase("sounds"))
			{
				name = "sound";
			}
			
			SoundInfo[] soundInfos = mActiveScene.getAllSounds();
			Arrays.sort(soundInfos);
			for (int index = 0; index < soundInfos.length; index++)
			{
				SoundInfo soundInfo = soundInfos[index];
				if (soundInfo.isResource())
				{
					String soundName = mContext.getResources().getResourceEntryName(soundInfo.sound);
					name += (new StringBuilder()).append(".").append(soundName).toString();
				}
				else
				{
					String soundName = soundInfo.label;
					soundName = soundName.toLowerCase().replace(" ", "_");
					name += (new StringBuilder()).append(".").append(soundName).toString();
				}
			}
		}    	
		return name;
    }
    
    /**
     * Reports only runs of at least one minute. For 150 seconds it sends 2 as custom metric 1, the
     * scene name as custom dimension 1 and a timing of 150000 ms.
     */
    public void trackPlayTimeIfNeeded()
    {
    	int playTime = getPlayTime();
    	int playTimeInMins = (int)(playTime / 60);
    	int playTimeInMillis = playTime * 1000;
    	if (playTimeInMins >= 1)
    	{
			String name = createTrackingNameForScene(mActiveScene);
			
			if (name != null)
			{
				Log.d(LOG_TAG, "Played " + name + " for " + playTimeInMins + " minute(s).");
				EasyTracker easyTracker = EasyTracker.getInstance();
				easyTracker.setContext(mContext);
				Tracker tracker = EasyTracker.getTracker();
			    tracker.setCustomDimension(1, name);
			    tracker.setCustomMetric(1, (long)playTimeInMins);
				EasyTracker.getTracker().sendTiming("playSound", playTimeInMillis, name, null);
			}
    	}
    }

    /**
     * Plays the backup alarm sound, fading it in over 30 seconds.
     */
    public void playAlarm()
    {
		// Passing true as alarmSound leaves the system pitch off and skips play-time tracking.
		SoundInfo alarmSound = MainDefs.alarmSoundInfo[MainDefs.BACKUP_ALARM_INDEX];
		playSoundInfo(alarmSound, true, (int)30);
    }
    
    /**
     * Caches the levels for threads created later and applies them to the current threads.
     */
    public void setStereoVolume(float left, float right)
	{
    	mVolumeLeft = left;
    	mVolumeRight = right;
		for (AudioThread thread : mAudioThreads)
		{
			thread.setStereoVolume(left, right);
		}
	}
    
    /**
     * True if any scene thread has input. An empty list gives false.
     */
    private boolean areThreadsPlaying()
    {
        for (AudioThread thread : mAudioThreads)
        {
        	if (thread.hasInput())
        	{
        		return true;
        	}
        }
        return false;
    }
        
    public boolean isPlaying()
    {
    	return areThreadsPlaying();
    }
    
    /**
     * Requires both the alarm flag and a thread with input.
     */
    public boolean isAlarmPlaying()
    {    	
    	return mAlarmPlaying && isPlaying();
    }
    
	/**
	 * Adds the event to the scheduler only. addEvent stores it in the saved list instead.
	 */
	public void scheduleEvent(Event event)
	{
		mScheduler.addEvent(event);
	}

	public void unscheduleEvent(Event event)
	{
		mScheduler.removeEvent(event);
	}	
	
	/**
	 * Skips an event already in the list but saves the list either way.
	 */
	public void addEvent(Event event)
	{
		if (!MainDefs.timerEvents.contains(event))
		{
			MainDefs.timerEvents.add(event);
		}
		MainDefs.saveEvents(mContext);
	}	
	
	public void removeEvent(Event event)
	{
		MainDefs.timerEvents.remove(event);
		MainDefs.saveEvents(mContext);
	}	
	
    /**
     * True if any untriggered tag-1 event has action 1 or 2.
     */
    public boolean hasSoundTimerEvent()
    {
    	Event[] events = mScheduler.getEventsWithTag(1);
    	for (int i = 0; i < events.length; i++)
    	{
    		int eventAction = events[i].getBundle().getInt("eventAction");
    		if (eventAction == 2 || eventAction == 1)
    		{
    			if (!events[i].hasTriggered())
    			{
    				return true;
    			}
    		}
    	}
    	return false;
    }    
    
    /**
     * True if any untriggered tag-1 event has action 3 or 4.
     */
    public boolean hasAlarmTimerEvent()
    {
    	Event[] events = mScheduler.getEventsWithTag(1);
    	for (int i = 0; i < events.length; i++)
    	{
    		int eventAction = events[i].getBundle().getInt("eventAction");
    		if (eventAction == 3 || eventAction == 4)
    		{
    			if (!events[i].hasTriggered())
    			{
    				return true;
    			}
    		}
    	}
    	return false;
    }
    
    /**
     * Counts all tag-1 events, including ones that have triggered.
     */
    public boolean hasEvents()
    {
    	Event[] events = mScheduler.getEventsWithTag(1);
    	return (events.length > 0);
    }	
    
    /**
     * Returns an empty string when the scheduler has no next active event. Otherwise it returns
     * that event's short text in the device's 12- or 24-hour format.
     */
    public String getNextEventStatusMessage()
    {
    	String message = "";
		Event event = mScheduler.getNextEventWithActive(true);
		if (event != null)
		{
		    boolean is24Hour = false;
		    is24Hour = Utils.is24HourTime(mContext);
	    
		    message = event.getShortDescription(is24Hour);
		}    
    	return message;
    }
    
    public void playSilence()
    {
    	// A new silence thread is created only when none exists or the current one has no input.
    	// It uses buffer size 1 and zero volume, and a failure is only logged.
    	if (silenceThread == null || !silenceThread.hasInput())
    	{
	    	try 
	    	{	
	    		SoundInfo soundInfo = new SoundInfo(R.raw.silence, R.drawable.noise_white, R.drawable.noise_white_thumb, "Silence");
	    		silenceThread = SoundInfoUtils.createAudioThread(mContext, soundInfo, 1);
	    		silenceThread.setStereoVolume(0, 0);
				silenceThread.start();
			} 
			catch (Exception e)
			{
				Log.d(LOG_TAG, "Failed to start backup sound: " + e.getMessage());
			}
    	}
    }
    
    public void stopSilence()
    {
    	if (silenceThread != null)
    	{
    		try 
    		{
				// The input is cleared before quit and join, so the thread stops reading before
				// the field is reset.
				silenceThread.setInput(null);
				silenceThread.quit();
				silenceThread.join(100);
				silenceThread = null;
			} 
    		catch (InterruptedException e) 
    		{
    			Log.d(LOG_TAG, "Error stopping backup sound: " + e.getMessage());
			}
    	}
    }
}
