/*
 * Runs the alarm screen: a clock fragment in alarm mode, snooze and dismiss buttons, and the alarm
 * sound itself. onCreate reads the alarm Event from the launching intent, or takes the player's
 * active alarm event when the intent has none. onServiceConnected uses that event to choose
 * between a faded alarm and the backup alarm. A local "ALARM_STOP" broadcast, the back key and, in
 * dismiss mode, any touch end or dismiss the alarm. The static visible flag, set between onResume
 * and onPause, gates the sleep timer and every post to the UI thread.
 */
package com.zenvira.core.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dd.plist.NSDictionary;
import com.zenvira.core.R;
import com.zenvira.library.AppDefs;
import com.zenvira.library.Log;
import com.zenvira.library.billing.LicenseActivity;
import com.zenvira.library.helpers.WakeLockHelper;
import com.zenvira.whitenoise.common.PlistReader;
import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.AudioPlayer;
import com.zenvira.whitenoise.library.Event;
import com.zenvira.whitenoise.library.SettingsStore;

import java.util.Timer;

public class AlarmActivity extends LicenseActivity
{
    /**
     * Static, so one flag is shared by every instance of this activity; it is true only between
     * onResume and onPause.
     */
    private static boolean visible = false;
    /**
     * True between onStart and onStop; StopReceiver uses it to choose between reopening the main
     * screen and just finishing.
     */
    private boolean started;
    private SleepFragment sleepFragment;
    private StopReceiver mEngineReceiver;

    /**
     * Pending sleep timer; restartSleepTimer replaces it and cancelTimer clears it, and both are
     * synchronized on this activity.
     */
    private Timer timer;

    Event alarmEvent = null;

    /**
     * When true, the back key and any touch dismiss the alarm and restart the sleep timer instead
     * of stopping the alarm.
     */
    boolean dismissMode = false;


    /**
     * Cancels the sleep timer if one is running
     */
    final synchronized void cancelTimer()
    {
        // Does nothing unless the screen is visible and a timer exists. The field is nulled
        // because a cancelled java.util.Timer cannot schedule again, so the next restart must
        // create a fresh one.
        if (visible && timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }



    /**
     * Sets up the alarm screen and reads the alarm event from the launching intent
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm);

        addSleepFragment();

        SettingsStore settings = SettingsProvider.get(this);

        // Set up a stop receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("ALARM_STOP");
        mEngineReceiver = new StopReceiver();
        // Registered here and unregistered in onDestroy, so stop messages are received for the
        // activity's whole life.
        LocalBroadcastManager.getInstance(this).registerReceiver(mEngineReceiver, filter);

        int color_clock = settings.getInt("clock_color", Color.WHITE);
        TextView soundLabel = (TextView) findViewById(R.id.SoundLabel);
        soundLabel.setTextColor(color_clock);

        Button btnSnooze = (Button) findViewById(R.id.Alarm_SnoozeButton);

        // A snooze time of zero or less, for example 0, hides the snooze button; the default of 5
        // keeps it visible.
        int snoozeTime = settings.getInt("alarm_snooze_time", 5);
        if (snoozeTime <= 0)
        {
            btnSnooze.setVisibility(View.GONE);
        }
        else
        {
            btnSnooze.setVisibility(View.VISIBLE);
        }

        btnSnooze.setOnClickListener(new SnoozeClickListener(this));

        Button btnDismiss = (Button) findViewById(R.id.Alarm_DismissButton);
        btnDismiss.setOnClickListener(new DismissClickListener(this));

        alarmEvent = (Event) getIntent().getParcelableExtra("com.zenvira.whitenoise.library.Event");
        // The intent carried no event, so the player's active alarm event is used instead. If that
        // is null too, onServiceConnected falls back to the backup alarm.
        if (alarmEvent == null)
        {
            Log.d("AlarmActivity", "Failed to read Alarm Event from extras, defaulting to first active alarm event.");
            AudioPlayer player = AudioPlayer.getInstance(this);
            alarmEvent = player.getActiveAlarmEvent();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        Log.d("AlarmActivity", "AlarmActivity destroyed.");

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mEngineReceiver);
        mEngineReceiver = null;
    }




    /**
     * Handles the back button
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // Back always consumes the key. In dismiss mode it dismisses the alarm and restarts the
        // timer; otherwise it stops the alarm and returns to the main screen marked as not
        // snoozed.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (dismissMode)
            {
                dismissAlarm();
                restartSleepTimer();
            }
            else
            {
                AudioPlayer player = AudioPlayer.getInstance(this);
                player.stopAlarm();

                openMainScreen(false);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onPause()
    {
        super.onPause();

        Log.d("AlarmActivity", "AlarmActivity paused.");

        // Cleared here, so no new timers or UI posts start while the screen is hidden.
        visible = false;

    }

    @Override
    public void onResume()
    {
        Log.d("AlarmActivity", "AlarmActivity resumed.");

        super.onResume();

        visible = true;

        // Every resume starts a fresh auto-hide countdown.
        restartSleepTimer();
    }


    @Override
    public void onServiceConnected()
    {
        AudioPlayer player = AudioPlayer.getInstance(this);
        // Sound starts only when none is already playing and the activity is not finishing, so a
        // repeated connection does not restart the alarm.
        if (player.isAlarmPlaying() == false && !isFinishing())
        {
            if (alarmEvent != null)
            {
                NSDictionary _info = alarmEvent.getInfo();
                // A missing eventAlarmType counts as 0. Type 0 picks a built-in alarm sound by
                // eventAlarmIndex, falling back to the player's default index. Type 1 takes the
                // first sound of a scene whose type is 0. Any other type leaves mInfo null.
                int alarmType = PlistReader.getInt(_info, "eventAlarmType", 0);

                SoundInfo mInfo = null;


                if (alarmType == 0)
                {
                    int alarmIndex = PlistReader.getInt(_info, "eventAlarmIndex", player.getDefaultAlarmIndex());
                    mInfo = player.getAlarmSounds().get(alarmIndex);

                }
                else if (alarmType == 1)
                {
                    String sceneId = PlistReader.getString(_info, "eventSoundId");
                    if (sceneId != null && sceneId.length() > 0)
                    {
                        SoundScene mScene = player.getScene(sceneId);
                        if (mScene.getType() == 0)
                        {
                            mInfo = mScene.getSounds().get(0);
                        }

                    }

                }

                int alarmFade = PlistReader.getInt(_info, "eventFade", 30);

                // mInfo is only checked for presence. When found, the faded alarm plays using
                // eventFade, which defaults to 30; otherwise the backup alarm plays. For example,
                // type 1 with an empty eventSoundId leaves mInfo null and plays the backup.
                if (mInfo != null)
                {
                    Log.d("AlarmActivity", "Playing alarm with backup fader.");

                    player.playAlarmWithFader(alarmFade);
                }
                else
                {
                    Log.d("AlarmActivity", "Alarm Event info not found, resorting to backup alarm.");

                    player.playBackupAlarm();
                }
            }
            else
            {
                Log.d("AlarmActivity", "Alarm Event not found, resorting to backup alarm.");

                player.playBackupAlarm();
            }
        }

    }

    @Override
    public void onStart()
    {
        super.onStart();

        started = true;
        
        Log.d("AlarmActivity", "AlarmActivity started.");
    }

    /**
     * Releases wake locks unless running on Amazon
     */
    @Override
    public void onStop()
    {
        super.onStop();

        started = false;
        
        Log.d("AlarmActivity", "AlarmActivity stopped. isFinishing = " + isFinishing());

        if (AppDefs.isAmazon() == false)
        {
            WakeLockHelper.releaseLocks(this);
        }
    }



    @Override
    public boolean onTouchEvent(MotionEvent event)
    {

        // In dismiss mode any touch is consumed and dismisses the alarm.
        if (dismissMode == true)
        {
            dismissAlarm();
            restartSleepTimer();
            return true;
        }

        return super.onTouchEvent(event);
    }


    final void refreshUi()
    {
        // Posts UiUpdateTask only while visible; a refresh requested while hidden is dropped, not
        // queued.
        if (visible)
        {
            runOnUiThread(new UiUpdateTask(this));
        }
    }




    /**
     * Receives alert stop messages and stops/exits the activity
     */
    public class StopReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action == null)
            {
                return;
            }

            // The action is matched case-insensitively. A started activity goes through
            // openMainScreen, which finishes it and brings the main screen forward; otherwise the
            // activity only finishes.
            if (action.equalsIgnoreCase("ALARM_STOP"))
            {
                Log.d("AlarmActivity", "Removing activity, alarm was removed.");
                if (started)
                {
                    openMainScreen(false);
                }
                else
                {
                    finish();
                }
            }
        }
    }











    /**
     * Dismiss the alarm on the UI thread
     */
    private void dismissAlarm()
    {
        // Dropped while not visible, so a dismiss requested in the background does nothing.
        if (visible)
        {
            runOnUiThread(new DismissRunnable(this));
        }
    }



    /**
     * Internal restart of sleep timer
     */
    private synchronized void restartSleepTimer()
    {
        // Runs only while visible, with a sleep fragment whose auto-hide is on. Any earlier timer
        // is cancelled first, so just one countdown is pending; cancelTimer re-enters the same
        // lock.
        if (visible && sleepFragment != null && sleepFragment.isAutoHideEnabled() == true)
        {
            cancelTimer();

            timer = new Timer();
            // SleepTimerTask fires once, 5000 ms after the latest interaction or resume.
            timer.schedule(new SleepTimerTask(this), 5000);
        }
    }


    private void addSleepFragment()
    {
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        // The null check means the fragment is built only once per instance, in alarm mode and
        // under the tag "AlarmActivity.SleepFragment".
        if (sleepFragment == null)
        {
            sleepFragment = new SleepFragment();
            sleepFragment.setAlarmMode(true);
            android.support.v4.app.FragmentTransaction ft = fm.a();
            ft.b(R.id.Alarm_ClockContainer, sleepFragment, "AlarmActivity.SleepFragment");
            ft.b();
        }
    }
    

    public void openMainScreen(boolean snoozed)
    {
        // Finishes first, then starts the activity named by the package name plus ".MainActivity".
        // FLAG_ACTIVITY_CLEAR_TOP drops activities above an existing instance of it, and the
        // alarm_snoozed extra carries the snoozed flag.
        finish();

        Intent intent = new Intent();
        intent.setClassName(getPackageName(), getPackageName()+".MainActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("alarm_snoozed", snoozed);
        startActivity(intent);
    }


}
