/*
 * Runs a full-screen sleep screen that hosts a SleepFragment in one of two modes. In alarm mode,
 * set when an alarm Event comes from the intent or from the engine's active alarm, it shows snooze
 * and dismiss controls. Otherwise a timer shows a sleep ad in the fragment and later hides it. A
 * static reference to the live instance lets other code close the screen, and a touch release, a
 * back press or the app entering the background each finish it.
 */
package com.zenvira.core.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import lib.common.ads.AdController;
import lib.common.core.res.ResAnim;
import lib.common.core.res.ResId;
import lib.common.core.res.ResLayout;

import com.zenvira.library.AppDefs;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.Utils;
import com.zenvira.library.helpers.WakeLockHelper;
import com.zenvira.whitenoise.library.Event;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.billing.WhiteNoiseLicenseActivity;

import java.util.Timer;

public class SleepActivity extends WhiteNoiseLicenseActivity {

    private final static String TAG = "SleepActivity";
    /**
     * Set in onCreate and cleared in onDestroy only by the same instance, so an old instance
     * destroyed after a newer one was created leaves the newer one's reference in place.
     */
    private static SleepActivity activeInstance = null;
    /**
     * Set by onCreate and onStart, cleared by onStop and finish. onReceiveEngineBroadcast uses it
     * to choose between returning to the main screen and only finishing.
     */
    public static boolean active = false;
    /**
     * Non-null means alarm mode. clearAlarmEvent ends alarm mode after a snooze.
     */
    private Event alarmEvent = null;
    private SleepFragment sleepFragment = null;
    /**
     * Holds at most one timer, because showAdAfter and hideAdAfter cancel the current one before
     * creating another.
     */
    Timer adTimer;

    @Override
    public void finish() {
        super.finish();
        active = false;
        overridePendingTransition(ResAnim.fade_in, ResAnim.fade_out);
    }

    @Override
    public String getAnalyticsViewName() {
        return "Sleep View";
    }

    public void onAppEnteredBackground() {
        super.onAppEnteredBackground();
        this.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeInstance = this;
        active = true;
        setContentView(ResLayout.activity_sleep);

        // Read before showAlarmControls and setAlarmMode, since both depend on hasAlarmEvent.
        this.alarmEvent = this.getAlarmEventFromIntent(getIntent());

        showAlarmControls();

        // Show the sleep fragment.
        sleepFragment = new SleepFragment();
        sleepFragment.setAlarmMode(hasAlarmEvent());

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().a();
        fragmentTransaction.b(ResId.fragmentContainer, sleepFragment, "SleepFragment");
        fragmentTransaction.b();
    }

    public void onDestroy() {
        super.onDestroy();
        if (activeInstance == this) {
            activeInstance = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        // A new intent carrying an alarm switches a running sleep screen into alarm mode: the
        // controls appear, and the pending ad timer and the fragment's ads are stopped.
        this.alarmEvent = this.getAlarmEventFromIntent(intent);
        if (hasAlarmEvent()) {
            showAlarmControls();
            stopAdTimer();
            stopFragmentAds();
            if (sleepFragment != null) {
                sleepFragment.setAlarmMode(true);
            }
        }
    }

    @Override
    public void onReceiveEngineBroadcast(Context context, Intent intent) {
        super.onReceiveEngineBroadcast(context, intent);
        String action = (intent != null) ? intent.getAction() : "";
        // Only a case-insensitive "ALARM_STOP" action in alarm mode matters; a null intent becomes
        // an empty action and is ignored. A started screen returns to the main activity, and a
        // stopped one only finishes.
        if (action != null && action.length() != 0 && action.equalsIgnoreCase("ALARM_STOP")) {
            if (hasAlarmEvent()) {
                Log.d(TAG, "Removing SleepActivity, alarm was removed.");
                if (active) {
                    returnToMainActivity(false);
                } else {
                    finish();
                }
            }
        }
    }

    public void onStart() {
        super.onStart();
        active = true;

        overridePendingTransition(ResAnim.fade_in, ResAnim.fade_out);
        Utils.setImmersiveMode(this, true);

        // Ads are set up only outside alarm mode. "sleep_ads_start" is in seconds: 30 schedules a
        // ShowAdTimerTask 30000 ms later, and 0 or less schedules nothing.
        if (!hasAlarmEvent()) {
            AdController adController = CoreApp.getAdController();
            if (adController.getAdProvider() != null) {
                if (!adController.getBoolean("ads_run")) {
                    adController.setAdsRunning(false);
                }
            }

            int showDelay = adController.getInt("sleep_ads_start");
            if (showDelay > 0) {
                showAdAfter(showDelay);
            }
        }
    }

    public void onStop() {
        super.onStop();
        active = false;

        Utils.setImmersiveMode(this, false);

        // Wake locks are released only for an alarm screen, and not when AppDefs.isAmazon() is
        // true. The ad timer is cancelled in every case so nothing fires while stopped, and
        // onStart schedules it again.
        if (hasAlarmEvent()) {
            Log.d(TAG, "Alarm SleepActivity stopped. isFinishing = " + isFinishing());
            if (!AppDefs.isAmazon()) {
                WakeLockHelper.releaseLocks(this);
            }
        }
        stopAdTimer();
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            this.finish();
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            Utils.setImmersiveMode(this, true);
        }
    }

    /**
     * Finishes the instance recorded in onCreate if it has not been destroyed; otherwise does
     * nothing.
     */
    public static void finishIfActive() {
        SleepActivity activity = SleepActivity.activeInstance;
        if (activity != null) {
            activity.finish();

        }
    }

    private boolean hasAlarmEvent() {
        return alarmEvent != null;
    }

    private Event getAlarmEventFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }

        // Without the Event extra, the engine's active alarm is used, so a plain launch still
        // enters alarm mode while an alarm is active. The result is null only for a null intent or
        // when neither source has an event.
        Event alarmEvent = (Event)intent.getParcelableExtra("com.zenvira.whitenoise.library.Event");
        if (alarmEvent == null) {
            Log.d(TAG, "Failed to read Alarm Event from extras, defaulting to first active alarm event.");

            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
            alarmEvent = engine.getActiveAlarmEvent();
        }
        return alarmEvent;
    }

    // Alarm Mode ///////////////////////////////////////////////////////////////////////////////////

    private void showAlarmControls() {
        ViewGroup alarmContentView = (ViewGroup)findViewById(ResId.alarmContent);
        if (hasAlarmEvent()) {
            fadeInAlarmView();

            final AppPreferences prefs = AppPreferences.sharedInstance(this);
            int clockColor = prefs.getIntForKey("clock_color", Color.WHITE);
            // The two values differ only in the top alpha byte. A colour with zero alpha would
            // draw invisible text, so the value is given full alpha.
            if (clockColor == 0x00FFA500) // Orange stored without alpha by older versions
                clockColor = 0xFFFFA500;
            TextView soundLabel = (TextView)findViewById(ResId.SoundLabel);
            soundLabel.setTextColor(clockColor);

            Button snoozeButton = (Button)findViewById(ResId.Alarm_SnoozeButton);
            // Defaults to 5, and a value of 0 or less hides the snooze button. "alarm_snooze_play"
            // is read on each tap, so a changed preference applies without reopening the screen.
            final int snoozeTime = prefs.getIntForKey("alarm_snooze_time", 5);
            snoozeButton.setVisibility((snoozeTime > 0) ? View.VISIBLE : View.GONE);
            snoozeButton.setOnClickListener(v -> {
                boolean snoozePlay = prefs.getBooleanForKey("alarm_snooze_play", false);
                WhiteNoiseEngine.sharedInstance(this).snoozeAlarm(alarmEvent, snoozeTime, snoozePlay);
                // After a snooze the screen stays open but leaves alarm mode: the event is
                // dropped, the fragment is told, and the controls fade out.
                clearAlarmEvent();
                fadeOutAlarmView();
            });

            Button dismissButton = (Button)findViewById(ResId.Alarm_DismissButton);
            dismissButton.setOnClickListener((v) -> {
                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getApplicationContext());
                engine.dismissAlarm(alarmEvent);
                returnToMainActivity(false);
            });
        }
        // Also runs without an alarm, so the controls are hidden when the screen opens outside
        // alarm mode.
        alarmContentView.setVisibility(hasAlarmEvent() ? View.VISIBLE : View.GONE);
    }

    private void fadeInAlarmView() {
        // runOnUiThread runs the block at once when already on the UI thread, as it is from
        // onCreate. The fade starts only if the view isn't already visible, so a repeated call
        // does not restart it.
        runOnUiThread(() -> {
            ViewGroup alarmContentView = (ViewGroup)findViewById(ResId.alarmContent);
            if (alarmContentView.getVisibility() != View.VISIBLE) {
                Animation fadeIn = AnimationUtils.loadAnimation(this, ResAnim.fade_in);
                fadeIn.setFillAfter(true);
                fadeIn.setAnimationListener(new AlarmFadeInListener(this, alarmContentView));

                alarmContentView.startAnimation(fadeIn);
            }
        });
    }

    private void fadeOutAlarmView() {
        runOnUiThread(() -> {
            ViewGroup alarmContentView = (ViewGroup)findViewById(ResId.alarmContent);
            if (alarmContentView.getVisibility() != View.GONE) {
                Animation fadeOut = AnimationUtils.loadAnimation(this, ResAnim.fade_out);
                fadeOut.setFillAfter(true);
                fadeOut.setAnimationListener(new AlarmFadeOutListener(this, alarmContentView));

                alarmContentView.startAnimation(fadeOut);
            }
        });
    }

    private void clearAlarmEvent() {
        alarmEvent = null;
        SleepFragment fragment = sleepFragment;
        if (fragment != null) {
            fragment.setAlarmMode(false);
        }
    }

    /**
     * Finishes this screen, then starts MainActivity by a class name formed from the package name.
     * FLAG_ACTIVITY_CLEAR_TOP brings back an existing MainActivity in the task and clears the
     * activities above it. The flag is sent in the "alarm_snoozed" extra.
     */
    public void returnToMainActivity(boolean snoozed) {
        this.finish();
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), getPackageName() + ".MainActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("alarm_snoozed", snoozed);
        startActivity(intent);
    }

    // Ads Management ///////////////////////////////////////////////////////////////////////////////

    final void addSleepAd() {
        // Does nothing without an ad provider or a fragment. Once an ad is shown, ads are marked
        // running with the banner hidden, and a positive "sleep_ads_stop" value in seconds
        // schedules hiding.
        AdController adController = CoreApp.getAdController();
        if (adController.getAdProvider() == null) {
            return;
        }

        SleepFragment fragment = sleepFragment;
        if (fragment == null) {
            return;
        }

        Log.d(TAG, "Adding sleep ad to sleep fragment");
        fragment.showSleepAd();

        adController.setAdsRunning(true);
        adController.setBannerVisible(false);

        int hideDelay = adController.getInt("sleep_ads_stop");
        if (hideDelay > 0) {
            hideAdAfter(hideDelay);
        }
    }

    final void stopFragmentAds() {
        SleepFragment fragment = sleepFragment;
        if (fragment == null)
            return;

        fragment.stopAds();
    }

    // Ads Timer ///////////////////////////////////////////////////////////////////////////////

    private void showAdAfter(int delay) {
        stopAdTimer();
        Log.d(TAG, "Adding sleep ad in " + delay + " seconds");
        adTimer = new Timer();
        adTimer.schedule(new ShowAdTimerTask(this), (delay * 1000));
    }

    private void hideAdAfter(int delay) {
        Log.d(TAG, "Hiding sleep ad in " + delay + " seconds");
        stopAdTimer();
        adTimer = new Timer();
        adTimer.schedule(new HideAdTimerTask(this), (delay * 1000L));
    }

    /**
     * Cancelling the Timer drops its pending task, and nulling it makes later calls skip this
     * block.
     */
    final void stopAdTimer() {
        if (adTimer != null) {
            Log.d(TAG, "Stopping sleep ad timer");
            adTimer.cancel();
            adTimer = null;
        }
    }
}
