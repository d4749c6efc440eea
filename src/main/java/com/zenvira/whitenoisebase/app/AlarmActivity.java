/*
 * Shows the alarm screen with snooze and dismiss buttons and keeps alarm audio going through the
 * shared WhiteNoiseEngine. onStart copies the Event parcel from the launching intent into
 * alarmEvent. onResume posts a DelayedStartRunnable one second later, and ensurePlayback reads
 * alarmEvent's bundle to choose between playAlarm and playBackupAlarm. An AlarmStopReceiver
 * listening for the local ALARM_STOP action is registered in onCreate and unregistered in
 * onDestroy. The back key dismisses the alarm and returns to MainActivity, and onStop releases the
 * wake locks that AlarmReceiver acquired, under the same AppDefs.isAmazon() condition.
 */
package com.zenvira.whitenoisebase.app;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.zenvira.library.AppDefs;
import com.zenvira.library.Event;
import com.zenvira.library.Log;
import com.zenvira.library.Utils;
import com.zenvira.library.helpers.WakeLockHelper;
import com.zenvira.whitenoise.R;
import com.zenvira.whitenoise.library.BaseActivity;
import com.zenvira.whitenoise.library.SoundInfo;
import com.zenvira.whitenoise.library.SoundScene;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

public class AlarmActivity extends BaseActivity {

    /**
     * True from onStart until onStop.
     */
    boolean started;
    /**
     * Event delivered by AlarmReceiver, refreshed in every onStart; stays null when the intent
     * carried none, and then ensurePlayback falls back to playBackupAlarm.
     */
    Event alarmEvent = null;

    private AlarmStopReceiver stopReceiver;

    /**
     * Finishes this screen, then starts MainActivity, resolved by class name inside this package.
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity and clears whatever sits above it,
     * and alarm_snoozed tells it whether the alarm ended by snoozing.
     */
    public void finishToMain(boolean snoozed) {
        finish();
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), getPackageName() + ".MainActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("alarm_snoozed", snoozed);
        startActivity(intent);
    }

    @Override
    public void ensurePlayback() {
        // Does nothing while the engine is already playing or this activity is finishing, so
        // repeated calls never restart audio.
        WhiteNoiseEngine library = WhiteNoiseEngine.getInstance(this);
        if (!library.isPlaying() && !isFinishing()) {
            if (alarmEvent != null) {
                int type = alarmEvent.getBundle().getInt("eventAlarmType");
                SoundInfo sound = null;
                // Type 0 indexes getAlarmSounds by eventAlarmIndex. Type 1 takes the first sound
                // of the scene named by eventSoundId, but only when that scene's content type is
                // 0. Any other type leaves sound null.
                if (type == 0) {
                    int alarmindex = alarmEvent.getBundle().getInt("eventAlarmIndex");
                    sound = library.getAlarmSounds()[alarmindex];
                } else if (type == 1) {
                    String scene = alarmEvent.getBundle().getString("eventSoundId");
                    if (scene != null && scene.length() > 0) {
                        SoundScene ss = library.getSceneById(scene);
                        if (ss.getContentType() == 0) {
                            sound = ss.getSounds()[0];
                        }
                    }
                }

                // Bundle.getInt returns 0 when eventFade is missing, so a missing key passes 0 to
                // playAlarm.
                int fade = alarmEvent.getBundle().getInt("eventFade");
                // A resolved sound leads to playAlarm(fade); otherwise the backup alarm plays. For
                // example, type 1 with an empty eventSoundId leaves sound null and falls back.
                if (sound != null) {
                    Log.d("AlarmActivity", "Playing alarm with backup fader.");
                    library.playAlarm(fade);
                } else {
                    Log.d("AlarmActivity", "Alarm Event info not found, resorting to backup alarm.");
                    library.playBackupAlarm();
                }
            } else {
                Log.d("AlarmActivity", "Alarm Event not found, resorting to backup alarm.");
                library.playBackupAlarm();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm);
        Button snoozeButton = (Button) findViewById(R.id.Alarm_SnoozeButton);
        snoozeButton.setOnClickListener(new SnoozeClickListener(this));

        Button dismissButton = (Button) findViewById(R.id.Alarm_DismissButton);
        dismissButton.setOnClickListener(new DismissClickListener(this));

        SharedPreferences prefs = getSharedPreferences(Utils.getPrefsName(this), 0);
        // An unset snooze time counts as 5. A value of zero or less hides the snooze button with
        // INVISIBLE, which keeps its layout space, unlike GONE.
        int snoozeTime = prefs.getInt("alarm_snooze_time", 5);
        if (snoozeTime <= 0) {
            snoozeButton.setVisibility(View.INVISIBLE);
        }

        SleepFragment sleepFrag = (SleepFragment) getSupportFragmentManager().a(R.id.Alarm_SleepFragment);
        sleepFrag.setSocialHidden(true);

        // Because registration goes through LocalBroadcastManager, only ALARM_STOP broadcasts sent
        // inside this app's process reach the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvira.whitenoise.base.ALARM_STOP");
        stopReceiver = new AlarmStopReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("AlarmActivity", "AlarmActivity destroyed.");

        // Must use the same instance that was registered in onCreate, so the field is cleared only
        // after unregistering.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
        stopReceiver = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stops the alarm on the engine before leaving, then returns with snoozed false. Returning
        // true consumes the key so the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            WhiteNoiseEngine library = WhiteNoiseEngine.getInstance(this);
            library.dismissAlarm();
            finishToMain(false);
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("AlarmActivity", "AlarmActivity paused.");
    }

    @Override
    public void onResume() {
        Log.d("AlarmActivity", "AlarmActivity resumed.");
        super.onResume();
        // Each resume posts another DelayedStartRunnable 1000 ms later on a Handler bound to the
        // main thread.
        new Handler().postDelayed(new DelayedStartRunnable(this), 1000);
    }

    @Override
    public void onStart() {
        Log.d("AlarmActivity", "AlarmActivity started.");
        super.onStart();
        started = true;

        // The bundle's class loader is set to this app's loader so parcelable values inside it can
        // be unmarshalled with the app's classes.
        alarmEvent = getIntent().getParcelableExtra("com.zenvira.library.Event");
        if (alarmEvent != null)
            alarmEvent.getBundle().setClassLoader(getClassLoader());
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
        Log.d("AlarmActivity", "AlarmActivity stopped. isFinishing = " + isFinishing());
        // Mirrors the condition AlarmReceiver uses when acquiring the locks, so locks are released
        // only where they were taken.
        if (!AppDefs.isAmazon())
            WakeLockHelper.releaseLocks();
    }
}
