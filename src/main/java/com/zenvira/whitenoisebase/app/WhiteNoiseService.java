package com.zenvira.whitenoisebase.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.zenvira.library.Event;
import com.zenvira.library.Log;
import com.zenvira.library.NotificationHelper;
import com.zenvira.library.Utils;
import com.zenvira.whitenoisebase.R;
import com.zenvira.whitenoisebase.SoundScene;
import com.zenvira.whitenoisebase.WhiteNoiseEngine;

import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the white noise engine running while no client is bound. A notification is shown only when
 * no client is bound and the sound is playing or was paused from the notification. Receivers are
 * registered in onCreate and unregistered in onDestroy.
 */
public class WhiteNoiseService extends Service {

    private static final String LOG_TAG = "WhiteNoiseService";

    private NotificationManager mNM;
    private PendingIntent mContentIntent;
    private Intent mLauncherIntent;
    private WhiteNoiseEngine mEngine;
    public static final int NOTIFICATION_ID = 1;
    public static final String ACTION_PREVIOUS = "ACTION_PREVIOUS";
    public static final String ACTION_NEXT = "ACTION_NEXT";
    public static final String ACTION_PLAYPAUSE = "ACTION_PLAYPAUSE";
    public static final String ACTION_DELETE = "ACTION_DELETE";

    private WhiteNoiseServiceReceiver mReceiver;
    private NotificationReceiver mNotificationReceiver;
    private EngineReceiver mEngineReceiver;
    private AudioManager mAudioManager;
    /**
     * The notification and shutdown decisions read this flag. mClientCount is only logged.
     */
    private boolean mClientsBound = false;
    private Timer mClientCheckTimer;
    private int mClientCount = 0;
    /**
     * Keeps a non-foreground notification visible after the user pauses from it, so playback can
     * be resumed there. Every other path clears it so the notification goes away.
     */
    private boolean mPausedFromNote = false;
    /**
     * Set at the end of an audio interruption when mixing isn't allowed. resumeOnReturnIfNeeded
     * consumes it once, on the next bind.
     */
    private boolean mPlayOnReturn = false;
    private String mCurrentTimeZoneId = "";
    /**
     * Set to the package name plus ".". Notification button intents and the receiver filter both
     * prefix their actions with it, so both sides must use the same tag or button presses never
     * arrive.
     */
    private String mActionTag = "";

    public class WhiteNoiseServiceReceiver extends BroadcastReceiver {

        private static final String LOG_TAG = "WhiteNoiseServiceReceiver";

        public void onReceive(Context context, Intent intent) {
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getApplicationContext());
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_TIME_CHANGED)) {
                updateNotification();
            } else if (intent.getAction().equalsIgnoreCase(ALARM_SHUTDOWN)) {
                engine.stopSound();
            } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_TIMEZONE_CHANGED)) {
                String newTimeZoneId = intent.getStringExtra("time-zone");
                if (newTimeZoneId != null && newTimeZoneId.length() > 0) {
                    if (!mCurrentTimeZoneId.equalsIgnoreCase(newTimeZoneId)) {

                        // Update the time zone we have stored
                        Log.d(LOG_TAG, "Time zone changed from: " + mCurrentTimeZoneId + " to: " + newTimeZoneId + ", recalculating clock events.");
                        mCurrentTimeZoneId = newTimeZoneId;

                        // Since the time zone changed we need to recalculate all clock events due to the fact
                        // that what was once scheduled for noon may now actually be 1pm or 11am depending on the change.
                        Event[] events = mEngine.getEventScheduler().getEventsWithTag(1);
                        for (Event event : events) {
                            // Only events whose countdown is at or below zero are recalculated;
                            // the others keep their schedule. Each one is unscheduled before
                            // recalculating and scheduled again after, so the scheduler only holds
                            // it with its new time.
                            if (event.getCountdown() <= 0) {
                                engine.unscheduleEvent(event);
                                event.recalculate();
                                engine.scheduleEvent(event);
                            }
                        }
                    }
                }
            } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_DOCK_EVENT)) {
                Bundle extras = intent.getExtras();
                // The system dock broadcast carries EXTRA_DOCK_STATE. Only the undocked state is
                // acted on.
                int dockEvent = extras.getInt(Intent.EXTRA_DOCK_STATE);
                if (dockEvent == Intent.EXTRA_DOCK_STATE_UNDOCKED) {
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences(Utils.getPrefsName(getApplicationContext()), Context.MODE_PRIVATE);
                    // The "ignore_events" preference suppresses the stop on undock and on audio
                    // becoming noisy.
                    boolean ignore = prefs.getBoolean("ignore_events", false);
                    if (ignore) {
                        Log.d(LOG_TAG, "Ignoring undock event, prevent interruptions is enabled.");
                    }
                    else {
                        boolean wasPlaying = engine.isPlaying();
                        Log.d(LOG_TAG, "Stopping sound due to undock event (isPlaying=" + wasPlaying + ")");
                        engine.stopSound();
                        engine.notifyApp("com.zenvira.whitenoise.base.REFRESH_VIEWS", null);
                        // With no client bound, shutdown decides whether the service stops or only
                        // releases its resources.
                        if (!mClientsBound) {
                            shutdown();
                        }
                    }
                }
            } else if (intent.getAction().equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                SharedPreferences prefs = getApplicationContext().getSharedPreferences(Utils.getPrefsName(getApplicationContext()), Context.MODE_PRIVATE);
                boolean ignore = prefs.getBoolean("ignore_events", false);
                if (ignore) {
                    Log.d(LOG_TAG, "Ignoring audio route change to speaker, prevent interruptions is enabled.");
                }
                else {
                    boolean wasPlaying = engine.isPlaying();
                    Log.d(LOG_TAG, "Stopping sound due to audio route change to device speaker (isPlaying=" + wasPlaying + ")");
                    engine.stopSound();
                    // Cleared before updateNotification so the notification is removed instead of
                    // staying as a paused one.
                    mPausedFromNote = false;
                    updateNotification();
                    engine.notifyApp("com.zenvira.whitenoise.base.REFRESH_VIEWS", null);
                    if (!mClientsBound) {
                        shutdown();
                    }
                }
            } else if (intent.getAction().equalsIgnoreCase(BACKUP_EVENT_FIRED)) {
                // Backup event triggered, send update events.
                Log.d(LOG_TAG, "Backup event triggered.");
                engine.getEventScheduler().updateEvents();
            }
        }

        public static final String SERVICE_SHUTDOWN = "com.zenvira.whitenoise.service.shutdown";
        public static final String ALARM_SHUTDOWN = "com.zenvira.whitenoise.service.ALARM_SHUTDOWN";
        public static final String BACKUP_EVENT_FIRED = "com.zenvira.whitenoise.service.BACKUP_EVENT";

    }

    public class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                onRemoteAction(action);
            }
        }
    }

    private class EngineReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            if (action.equalsIgnoreCase("com.zenvira.whitenoise.base.EVENT_SCHEDULER_UPDATE")) {
                updateNotification();

                // See if this is an event state callback, if a play event was triggered while no clients are bound attempt to shut down.
                int eventState = intent.getIntExtra("eventState", -1);
                // A value of -1 means the extra was absent. Only state 3 is handled.
                if (eventState >= 0) {

                    switch (eventState) {

                        // Triggered state
                        case 3: {
                            if (!mClientsBound) {

                                // Pull the event we just ran out of the intent
                                Event event = intent.getParcelableExtra("com.zenvira.library.Event");
                                if (event != null) {
                                    Bundle eventData = event.getBundle();
                                    int eventAction = eventData.getInt("eventAction");
                                    // The service shuts down only when no client is bound, the
                                    // event's action is 1 and the event has triggered. Any other
                                    // event keeps it running.
                                    if (eventAction == 1) {
                                        if (event.hasTriggered()) {
                                            shutdown();
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
            else if (action.equalsIgnoreCase("com.zenvira.whitenoise.base.EXIT_APP")) {

                // We've been asked to exit the app
                if (!mClientsBound) {
                    // With a client bound, the exit request is ignored here.
                    shutdownAndExit();
                }
            } else if (action.equalsIgnoreCase("com.zenvira.whitenoise.base.REFRESH_VIEWS")) {
                updateNotification();
            } else if (action.equalsIgnoreCase("com.zenvira.whitenoise.base.ALARM_START")) {

                // Since we don't know which activity or fragment, if any, is actually running at the moment, broadcast it to the entire package
                Intent playAlarmIntent = new Intent(getPackageName() + "." + "com.zenvira.whitenoise.base.ALARM_START");
                // The cast selects the Parcelable overload of putExtra. The value is null if the
                // incoming intent had no event.
                playAlarmIntent.putExtra("com.zenvira.library.Event", (Parcelable)intent.getParcelableExtra("com.zenvira.library.Event"));
                sendBroadcast(playAlarmIntent);

            } else if (action.equalsIgnoreCase("com.zenvira.whitenoise.base.END_AUDIO_INTERRUPTION")) {

                // Handle our current interrupted state
                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getApplicationContext());
                // When mixing is allowed, playback resumes at once whether or not clients are
                // bound.
                boolean canMixWithOtherAudio = engine.isBGAudioAllowed();
                if (canMixWithOtherAudio) {

                    // We allow background audio mixing, so resume playing
                    if (!engine.isPlaying()) {
                        Log.d(LOG_TAG, "Resuming audio after interruption");
                        engine.playSound();
                    }
                }
                else {

                    // Check our interrupted state information, we may have been interrupted when playing
                    // and will have been flagged to play when the interruption ends
                    mPlayOnReturn = intent.getBooleanExtra("audio_interrupted", false);
                    intent.removeExtra("audio_interrupted");

                    if (!mClientsBound) {

                        // Give clients a second to come back before shutting down.
                        startClientCheckTimer();
                    }
                    else {

                        // Clients are bound, so play now.
                        if (!engine.isPlaying()) {
                            Log.d(LOG_TAG, "Resuming audio after interruption");
                            engine.playSound();
                        }
                    }
                }

                engine.notifyApp("com.zenvira.whitenoise.base.REFRESH_VIEWS", null);
            }
        }
    }

    /**
     * Cleanup runs here directly, with saving and focus release before the engine is destroyed,
     * because System.exit(0) ends the process.
     */
    public void shutdownAndExit() {
        handleShutdown();
        mEngine.stopSound();
        mEngine.killTimerEvents();
        mEngine.destroy();
        stopSelf();
        System.exit(0);
    }

    // Binder instance
    private WNSInterface.Stub mBinder = new WNSInterface.Stub() {

        @Override
        public void updateNotification() throws RemoteException {
            WhiteNoiseService.this.updateNotification();
        }

        @Override
        public void shutdownAndExit() {
            WhiteNoiseService.this.shutdownAndExit();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {

        // double check client check timer is stopped
        stopClientCheckTimer();

        // Since onUnbind returns true, later binds arrive in onRebind instead of here.
        mClientCount++;
        mClientsBound = true;
        // The bound flag is set and the pause flag cleared before updateNotification, so the
        // notification is removed while a client is bound.
        mPausedFromNote = false;
        updateNotification();

        handleStartup();

        Log.d(LOG_TAG, "Client onBind. Number of clients: " + mClientCount);
        resumeOnReturnIfNeeded();
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {

        // double check client check timer is stopped
        stopClientCheckTimer();

        mClientCount++;
        mClientsBound = true;
        mPausedFromNote = false;
        updateNotification();

        // Check for audio focus
        if (!mEngine.isPlaying()) {

            // Request for audio focus, even though we may not need it we'll need to make sure it is released when we exit
            handleStartup();
        }

        resumeOnReturnIfNeeded();
        Log.d(LOG_TAG, "Client onRebind. Number of clients: " + mClientCount);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The bound flag is cleared before updateNotification, so a playing sound gets its
        // notification once clients leave.
        mClientCount--;
        mClientsBound = false;
        mPausedFromNote = false;
        updateNotification();

        // Run the shut down when the engine isn't actively playing but still has events
        if (!mEngine.isPlaying() && mEngine.hasEvents()) {
            shutdown();
        }
        else if (!mEngine.isPlaying()) {
            handleShutdown();
        }

        Log.d(LOG_TAG, "Client onUnbind. Number of clients: " + mClientCount);
        return true; // Call onRebind when clients come back
    }

    /**
     * Pairs with handleShutdown. Ringer silencing only happens when "ignore_events" is set.
     */
    private void handleStartup() {

        Log.d(LOG_TAG, "Performing start up actions.");

        // Mute the ringer if the ignore events option is enabled.
        silenceRingerIfNeeded();

        // Request for audio focus, even though we may not need it we'll need to make sure it is released when we exit
        boolean gotFocus = mEngine.requestAudioFocus();
        mEngine.registerRemoteControls();
        Log.d(LOG_TAG, "Audio focus granted: " + gotFocus);
    }

    /**
     * This can run more than once, from a simulated shutdown and again from onDestroy. The restore
     * reads the stored values, so a repeat reapplies the same settings.
     */
    private void handleShutdown() {

        Log.d(LOG_TAG, "Performing shut down actions.");

        // Restore the ringer if it was silenced
        restoreRingerIfNeeded();

        // Save engine data
        mEngine.save();

        // Release audio focus and remote controls when we are done.
        mEngine.releaseAudioFocus();
        mEngine.unregisterRemoteControls();
    }

    /**
     * One-shot: the flag is cleared before playing, so the resume happens at most once per
     * interruption.
     */
    private void resumeOnReturnIfNeeded() {
        if (mPlayOnReturn) {
            mPlayOnReturn = false;
            if (mEngine != null && !mEngine.isPlaying()) {
                Log.d(LOG_TAG, "Resuming audio after interruption");
                mEngine.playSound();
            }
        }
    }

    /**
     * The sound is stopped either way. The service stops itself only when the engine has no events
     * and isServiceNeeded is false. Otherwise it stays alive with its resources released.
     */
    private void shutdown() {
        boolean needsToStay = isServiceNeeded();
        boolean hasEvents = mEngine.hasEvents();
        if (!hasEvents && !needsToStay) {
            Log.d(LOG_TAG, "Shutting down service, engine has no events.");
            mEngine.stopSound();
            stopSelf();
        }
        else {
            Log.d(LOG_TAG, "Simulating shutdown, engine has events or it was requested to keep service alive. (events=" + hasEvents + " isNeeded=" + needsToStay + ")");
            mEngine.stopSound();
            handleShutdown();
        }
    }

    /**
     * Always false here. This is public and not final, so a subclass can override it to keep the
     * service alive through shutdown.
     */
    public boolean isServiceNeeded() {
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize the logging frame work
        Log.init(getApplicationContext(), true);

        // Start up our white noise engine
        String initStr = Utils.buildInitString(this);
        Log.d(LOG_TAG, "Init Service for " + initStr);
        mEngine = WhiteNoiseEngine.sharedInstance(getApplicationContext());
        if (!mEngine.isInitialized()) {
            mEngine.init();
        }

        // This must be set before the updateNotification call at the end of onCreate, because
        // buildNotification builds its action strings from it.
        mActionTag = getPackageName() + ".";

        // Store the current time zone for later comparison
        mCurrentTimeZoneId = TimeZone.getDefault().getID();
        Log.d(LOG_TAG, "Storing current time zone as: " + mCurrentTimeZoneId);

        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // The PendingIntent to launch our activity if the user selects this notification
        mLauncherIntent = new Intent();
        mLauncherIntent.setClassName(getPackageName(), getPackageName() + ".MainActivity");
        mLauncherIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 is shared with the alarm PendingIntent in buildNotification. The two
        // target different components, so they stay distinct.
        mContentIntent = PendingIntent.getActivity(getApplicationContext(), 0, mLauncherIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Store the current device volume
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(Utils.getPrefsName(getApplicationContext()), Context.MODE_PRIVATE);
        mAudioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int currentDevVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Written on every create. Nothing in this class reads it back.
        prefsEditor.putInt("prev_dev_volume", currentDevVolume);
        prefsEditor.commit();

        // Register our receiver for service, time, dock and audio route events
        mReceiver = new WhiteNoiseServiceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(mReceiver.SERVICE_SHUTDOWN);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(mReceiver.ALARM_SHUTDOWN);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(mReceiver.BACKUP_EVENT_FIRED);
        filter.addAction(Intent.ACTION_DOCK_EVENT);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(mReceiver, filter);

        // Set up our engine receiver and register this
        mEngineReceiver = new EngineReceiver();
        IntentFilter engineFilter = new IntentFilter();
        engineFilter.addAction("com.zenvira.whitenoise.base.REFRESH_VIEWS");
        engineFilter.addAction("com.zenvira.whitenoise.base.EVENT_SCHEDULER_UPDATE");
        engineFilter.addAction("com.zenvira.whitenoise.base.EXIT_APP");
        engineFilter.addAction("com.zenvira.whitenoise.base.ALARM_START");
        engineFilter.addAction("com.zenvira.whitenoise.base.BEGIN_AUDIO_INTERRUPTION");
        engineFilter.addAction("com.zenvira.whitenoise.base.END_AUDIO_INTERRUPTION");
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getApplicationContext());
        // The local manager only delivers broadcasts sent within this process.
        bm.registerReceiver(mEngineReceiver, engineFilter);

        // Show the notification text in the status bar
        updateNotification();

        Log.d(LOG_TAG, "Service created.");
    }

    @Override
    public void onDestroy() {

        // double check client check timer is stopped
        stopClientCheckTimer();

        // peform shut down actions before our service exits
        handleShutdown();

        // Clean up and turn off service and notification receivers
        unregisterReceiver(mReceiver);
        mReceiver = null;
        if (mNotificationReceiver != null) {
            unregisterReceiver(mNotificationReceiver);
            mNotificationReceiver = null;
        }

        // Clean up and turn off engine receivers
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getApplicationContext());
        bm.unregisterReceiver(mEngineReceiver);
        mEngineReceiver = null;

        // Kill timer events and destroy the engine
        if (mEngine != null) {
            mEngine.killTimerEvents();
            mEngine.destroy();
            mEngine = null;
        }

        mPausedFromNote = false;
        stopForeground(true);
        mAudioManager = null;
        Log.d(LOG_TAG, "Service destroyed");
        super.onDestroy();
    }

    /**
     * The previous ringer state is stored in prefs before it is changed, and restoreRingerIfNeeded
     * reads the same keys. Music volume is captured first and set again at the end.
     */
    public void silenceRingerIfNeeded() {

        // Store various values if ignoring events
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(Utils.getPrefsName(getApplicationContext()), Context.MODE_PRIVATE);
        boolean ignore = prefs.getBoolean("ignore_events", false);
        if (ignore) {

            // Store the current device music volume (changing the ringer may change this and we'll need to restore it manually)
            int musicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            if (Utils.canMakePhoneCalls(this)) {
                int prevRingerMode = mAudioManager.getRingerMode();
                if (prevRingerMode != AudioManager.RINGER_MODE_SILENT) {
                    prefs.edit().putInt("prev_ringer_mode", prevRingerMode).commit();
                    prefs.edit().putBoolean("prev_ringer_silent", false).commit();
                }
                else {

                    // Store the previously silent state
                    prefs.edit().putBoolean("prev_ringer_silent", true).commit();
                }

                Log.d(LOG_TAG, "Silencing ringer");
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            }
            else {

                Log.d(LOG_TAG, "Silencing stream volumes");

                // This device can't make phone calls, we must manually silence the ringer and notification volume
                int prevNoteVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                int prevRingVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
                int prevRingerMode = mAudioManager.getRingerMode();
                prefs.edit().putInt("prev_note_volume", prevNoteVolume).commit();
                prefs.edit().putInt("prev_ring_volume", prevRingVolume).commit();
                prefs.edit().putInt("prev_ringer_mode", prevRingerMode).commit();

                // Silence the ringer and the notification and ring volumes.
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                // Flags of 0 change the volume without showing volume UI.
                mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
                mAudioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
            }

            // Restore the device music volume, we don't do this with any others.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
        }
    }

    /**
     * The restore only runs while "ignore_events" is still set. Missing values fall back to the
     * normal ringer mode and the maximum stream volume.
     */
    public void restoreRingerIfNeeded() {

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(Utils.getPrefsName(getApplicationContext()), Context.MODE_PRIVATE);

        boolean ignore = prefs.getBoolean("ignore_events", false);
        if (ignore) {
            if (Utils.canMakePhoneCalls(this)) {

                boolean prevSilent = prefs.getBoolean("prev_ringer_silent", false);
                if (!prevSilent) {

                    Log.d(LOG_TAG, "Restoring ringer");

                    // Pull the previous ringer settings, we do not adjust the other volumes on phone devices.
                    int prevRingerMode = prefs.getInt("prev_ringer_mode", AudioManager.RINGER_MODE_NORMAL);
                    mAudioManager.setRingerMode(prevRingerMode);
                }
            }
            else {

                Log.d(LOG_TAG, "Restoring stream volumes");

                int defaultNoteVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                int defaultRingVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                int prevNoteVolume = prefs.getInt("prev_note_volume", defaultNoteVolume);
                int prevRingVolume = prefs.getInt("prev_ring_volume", defaultRingVolume);
                int prevRingerMode = prefs.getInt("prev_ringer_mode", AudioManager.RINGER_MODE_NORMAL);
                mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, prevNoteVolume, 0);
                mAudioManager.setStreamVolume(AudioManager.STREAM_RING, prevRingVolume, 0);
                mAudioManager.setRingerMode(prevRingerMode);
            }
        }
    }

    private Notification buildNotification() {

        boolean isAlarmPlaying = mEngine.isAlarmPlaying();

        // Retrieve the notification text and set up the intent, these will be used to create a new notification
        // and then later fire it off.
        String contentText = "";
        String subText = "";
        String contentTitle = getString(R.string.app_name);
        if (isAlarmPlaying) {
            SoundScene scene = mEngine.getPlayingScene();
            if (scene != null) {
                contentText = scene.getLabel();
            }
        }
        else {
            SoundScene scene = mEngine.getActiveScene();
            if (scene != null) {
                // Scenes with content type 1 show the fixed "Custom Mix" label instead of their
                // own label.
                if (scene.getContentType() == 1) {
                    contentText = "Custom Mix";
                } else {
                    contentText = scene.getLabel();
                }
            }
        }

        Event event = mEngine.getEventScheduler().getNextEventWithActive(true);
        if (event != null) {
            boolean is24HourTime = Utils.is24HourTime(this);
            subText = event.getShortDescription(is24HourTime);
        }

        // Set up our notification (Builder or Compat then Build)
        NotificationHelper helper = new NotificationHelper(getApplicationContext());
        NotificationHelper.BuilderInterface builderV11 = helper.getBuilder();
        builderV11.setWhen(0);
        builderV11.setSmallIcon(R.drawable.ic_notification);
        builderV11.setContentTitle(contentTitle);
        builderV11.setContentText(contentText);
        builderV11.setSubText(subText);
        builderV11.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builderV11.setSessionToken(mEngine.getMediaSessionToken());

        // Change our content intent, only show the main activity if we're not in alarm mode
        if (!isAlarmPlaying) {
            builderV11.setContentIntent(mContentIntent);
        }
        else {
            // Show the alarm activity if an alarm is playing
            Intent alarmIntent = new Intent(getApplicationContext(), AlarmActivity.class);
            alarmIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent alarmPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builderV11.setContentIntent(alarmPendingIntent);
        }

        builderV11.setPriority(NotificationCompat.PRIORITY_HIGH);
        boolean isPlaying = mEngine.isPlaying();

        // Only make the notification ongoing while the sound is actually playing
        builderV11.setOngoing(isPlaying);

        // Clear the info string
        String info = "";
        builderV11.setContentInfo(info);

        PendingIntent nextPendingIntent = null;
        PendingIntent prevPendingIntent = null;
        if (!isAlarmPlaying) {
            Intent previousIntent = new Intent(mActionTag + ACTION_PREVIOUS);
            Intent nextIntent = new Intent(mActionTag + ACTION_NEXT);
            // All four broadcasts use request code 0 but differ by action, so each gets its own
            // PendingIntent. FLAG_CANCEL_CURRENT replaces the previous one on every rebuild.
            prevPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, previousIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            nextPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, nextIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        Intent playIntent = new Intent(mActionTag + ACTION_PLAYPAUSE);
        Intent deleteIntent = new Intent(mActionTag + ACTION_DELETE);
        PendingIntent playPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, playIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        if (prevPendingIntent != null) {
            builderV11.addAction(R.drawable.ic_stat_av_previous, "Prev", prevPendingIntent);
        }

        int playActionResId;
        String playString;
        if (isAlarmPlaying) {
            playActionResId = R.drawable.ic_action_content_remove;
            playString = "Dismiss";
            builderV11.setShowActionsInCompactView(0);
        } else {
            if (isPlaying) {
                playActionResId = R.drawable.ic_stat_av_pause;
            } else {
                playActionResId = R.drawable.ic_stat_av_play;
            }
            if (isPlaying) {
                playString = "Pause";
            } else {
                playString = "Play";
            }
            // The indices refer to the order of the addAction calls below: Prev, Play/Pause, Next.
            // The alarm case adds only Dismiss, so it uses index 0 alone. Adding or removing an
            // action means these indices must change too.
            builderV11.setShowActionsInCompactView(0, 1, 2);
        }

        builderV11.addAction(playActionResId, playString, playPendingIntent);

        if (nextPendingIntent != null) {
            builderV11.addAction(R.drawable.ic_stat_av_next, "Next", nextPendingIntent);
        }
        builderV11.setDeleteIntent(deletePendingIntent);

        return builderV11.build();
    }

    /**
     * The notification shows only when no client is bound and the sound is either playing or was
     * paused from the notification. While playing the service runs in the foreground. When paused,
     * the notification is posted as an ordinary one so the user can still resume. The service does
     * nothing once onDestroy has cleared mEngine.
     */
    public void updateNotification() {
        if (mEngine == null) {
            return;
        }

        boolean isPlaying = mEngine.isPlaying();
        if ((isPlaying || mPausedFromNote)&& !mClientsBound) {

            // Build a notification because it is valid based on the decisions above
            Notification notification = buildNotification();

            // Only use foreground service if actually playing, otherwise we have to manage the process
            // ourselves and make sure nothing is left loitering.
            if (isPlaying) {
                startForeground(NOTIFICATION_ID, notification);
            }
            else {

                // Turn off foreground service mode, this will clear the notification.
                stopForeground(true);

                // Now display the notification manually when we aren't playing
                mNM.notify(NOTIFICATION_ID, notification);
            }

            // Make sure to register a broadcast receiver if we don't have one
            if (mNotificationReceiver == null) {

                Log.d(LOG_TAG, "Registering notification controls receiver.");

                IntentFilter notificationFilter = new IntentFilter();
                notificationFilter.addAction(mActionTag + ACTION_PREVIOUS);
                notificationFilter.addAction(mActionTag + ACTION_NEXT);
                notificationFilter.addAction(mActionTag + ACTION_PLAYPAUSE);
                notificationFilter.addAction(mActionTag + ACTION_DELETE);
                mNotificationReceiver = new NotificationReceiver();
                registerReceiver(mNotificationReceiver, notificationFilter);
            }
        } else {

            // We should not have a notification (for example, a client is bound to this service,
            // or we aren't playing and weren't paused from the notification).
            stopForeground(true);
            mNM.cancel(NOTIFICATION_ID);

            // Since there is nothing to show for the notification we should close it's control receiver, if it exists
            if (mNotificationReceiver != null) {
                Log.d(LOG_TAG, "Unregistering notification controls receiver.");
                unregisterReceiver(mNotificationReceiver);
                mNotificationReceiver = null;
            }
        }
    }

    public void stopClientCheckTimer() {
        if (mClientCheckTimer != null) {
            mClientCheckTimer.cancel();
            mClientCheckTimer = null;
        }
    }

    public void startClientCheckTimer() {
        stopClientCheckTimer();
        mClientCheckTimer = new Timer();
        // A Timer runs its task once, after 1000 ms, on its own thread. The bound flag is checked
        // when it fires, not when it was scheduled.
        mClientCheckTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (!mClientsBound) {
                    Log.e(LOG_TAG, "Clients has not yet returned, shutting down.");
                    stopSelf();
                }
            }

        }, 1000);
    }

    /**
     * Previous and next stop the sound, switch, and play again. Play/pause sets the pause flag
     * before updateNotification so a paused notification stays. Delete clears the flag and then
     * runs shutdown.
     */
    public void onRemoteAction(String action) {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getApplicationContext());
        if (action.equalsIgnoreCase(mActionTag + ACTION_PREVIOUS)) {
            Log.d(LOG_TAG, "Notification ACTION_PREVIOUS performed.");
            engine.stopSound();
            engine.previousSound();
            engine.playSound();
            mPausedFromNote = false;
            updateNotification();
        } else if (action.equalsIgnoreCase(mActionTag + ACTION_NEXT)) {
            Log.d(LOG_TAG, "Notification ACTION_NEXT performed.");
            engine.stopSound();
            engine.nextSound();
            engine.playSound();
            mPausedFromNote = false;
            updateNotification();
        } else if (action.equalsIgnoreCase(mActionTag + ACTION_PLAYPAUSE)) {
            Log.d(LOG_TAG, "Notification ACTION_PLAYPAUSE performed.");
            if (engine.isPlaying()) {
                mPausedFromNote = true;
                engine.stopSound();
            } else {
                mPausedFromNote = false;
                engine.playSound();
            }
            updateNotification();
        } else if (action.equalsIgnoreCase(mActionTag + ACTION_DELETE)) {
            Log.d(LOG_TAG, "Notification ACTION_DELETE performed.");
            mPausedFromNote = false;
            shutdown();
        }
    }

}
