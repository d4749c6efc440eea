/*
 * A full-screen sleep view that hosts the sleep fragment in immersive mode and closes on back, on
 * a finished touch or when the app goes to the background. It enters alarm mode when an alarm
 * event is found, and then shows snooze and dismiss controls wired to the shared engine. The alarm
 * event is taken from the intent's extra or, failing that, from the engine's active alarm. So a
 * plain launch still enters alarm mode while the engine has an active alarm. Static fields let
 * other code close the current instance and check whether a sleep view is on screen.
 */
package com.zenvira.whitenoise.app.sleep;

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

import com.zenvira.library.Log;
import com.zenvira.library.helpers.WakeLockHelper;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.billing.WhiteNoiseLicenseActivity;
import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.lite.R;

import app.sleep.SleepFragment;

/**
 * Full-screen sleep view hosting SleepFragment. It runs in alarm mode when an alarm Event comes
 * from the intent or from the engine's active alarm, and then shows snooze and dismiss controls.
 */
public class SleepActivity extends WhiteNoiseLicenseActivity {

    private final static String TAG = "SleepActivity";
    /**
     * Set in onCreate and cleared in onDestroy only if it still points here, so a newer instance
     * created before the old one is destroyed keeps its reference for finishIfActive.
     */
    private static SleepActivity activeInstance = null;
    /**
     * True from onCreate/onStart until onStop or finish. Read by onReceiveEngineBroadcast to
     * choose between returning to the main screen and just finishing.
     */
    public static boolean isShowing = false;
    /**
     * Non-null means alarm mode. Snoozing sets it back to null, which also stops onStop and
     * ALARM_STOP from treating this instance as an alarm screen.
     */
    private Event alarmEvent = null;

    @Override
    public void finish() {
        super.finish();
        // Cleared here as well as in onStop, so the flag drops as soon as the view starts closing.
        isShowing = false;
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public String getAnalyticsViewName() {
        return "Sleep View";
    }

    @Override
    public void onAppEnteredBackground() {
        super.onAppEnteredBackground();
        this.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeInstance = this;
        isShowing = true;
        setContentView(R.layout.activity_sleep);

        // Must run before showAlarmControls(), which reads hasAlarmEvent().
        this.alarmEvent = this.getAlarmEventFromIntent(getIntent());

        showAlarmControls();

        // Show the sleep fragment.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // Only on a fresh start: when recreated, the fragment manager restores the tagged
            // fragment, and replacing again would build a second instance.
            fragmentTransaction.replace(R.id.fragment_container, new SleepFragment(), "SleepFragment");
            fragmentTransaction.commit();
        }
    }

    @Override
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
        // Replaces any earlier event. If the new intent yields no alarm, the controls are left as
        // they were.
        this.alarmEvent = this.getAlarmEventFromIntent(intent);
        if (hasAlarmEvent()) {
            showAlarmControls();
        }
    }

    @Override
    public void onReceiveEngineBroadcast(Context context, Intent intent) {
        super.onReceiveEngineBroadcast(context, intent);
        // A null intent maps to an empty action; the action match ignores case.
        String action = (intent != null) ? intent.getAction() : "";
        if (action != null && action.length() != 0 && action.equalsIgnoreCase("ALARM_STOP")) {
            if (hasAlarmEvent()) {
                Log.d(TAG, "Removing SleepActivity, alarm was removed.");
                // A visible alarm screen hands over to the main activity; a stopped one just
                // finishes without starting anything.
                if (isShowing) {
                    returnToMainActivity(false);
                } else {
                    finish();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isShowing = true;

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Turned off again in onStop and reapplied in onWindowFocusChanged each time the window
        // regains focus.
        Utils.setImmersiveMode(this, true, true);
    }

    @Override
    public void onStop() {
        super.onStop();
        isShowing = false;

        Utils.setImmersiveMode(this, false, true);

        // Wake locks are released only for an alarm screen, and not on devices where
        // Utils.isAmazon() is true.
        if (hasAlarmEvent()) {
            Log.d(TAG, "Alarm SleepActivity stopped. isFinishing = " + isFinishing());
            if (!Utils.isAmazon()) {
                WakeLockHelper.releaseLocks(this);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The activity only gets touches its views did not consume. Presses on the alarm buttons
        // therefore still act as clicks, while a tap anywhere else closes the view.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            this.finish();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            Utils.setImmersiveMode(this, true, true);
        }
    }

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

        // The extra's key is the Event class name. The value is read as a Parcelable.
        Event alarmEvent = intent.getParcelableExtra("com.zenvira.whitenoise.library.events.Event");
        if (alarmEvent == null) {
            Log.d(TAG, "Failed to read Alarm Event from extras, defaulting to first active alarm event.");

            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
            // Returns null when the engine has no active alarm, which leaves the activity in plain
            // sleep mode.
            alarmEvent = engine.getActiveAlarmEvent();
        }
        return alarmEvent;
    }

    // Alarm Mode ///////////////////////////////////////////////////////////////////////////////////

    private void showAlarmControls() {
        ViewGroup alarmContentView = findViewById(R.id.alarm_content);
        // Set on every call, so a call without an alarm hides controls left from an earlier one.
        alarmContentView.setVisibility(hasAlarmEvent() ? View.VISIBLE : View.GONE);
        if (hasAlarmEvent()) {
            fadeInAlarmView();

            final AppSettings prefs = AppSettings.sharedInstance(this);
            int clockColor = prefs.getIntForKey("clock_color", Color.WHITE);
            if (clockColor == 0x00FFA500) // Orange stored without alpha by older versions
                clockColor = 0xFFFFA500;
            TextView soundLabel = findViewById(R.id.alarm_sound_label);
            soundLabel.setTextColor(clockColor);

            Button snoozeButton = findViewById(R.id.alarm_snooze_button);
            // Defaults to 5. Zero or less hides the snooze button.
            final int snoozeTime = prefs.getIntForKey("alarm_snooze_time", 5);
            snoozeButton.setVisibility((snoozeTime > 0) ? View.VISIBLE : View.GONE);
            snoozeButton.setOnClickListener(v -> {
                // Read at click time, so a change made after the controls were shown is honoured.
                boolean snoozePlay = prefs.getBooleanForKey("alarm_snooze_play", false);
                WhiteNoiseEngine.sharedInstance(this).snoozeAlarm(alarmEvent, snoozeTime, snoozePlay);
                // Leaves the screen open as a plain sleep view once the controls have faded out.
                alarmEvent = null;
                fadeOutAlarmView();
            });

            Button dismissButton = findViewById(R.id.alarm_dismiss_button);
            dismissButton.setOnClickListener((v) -> {
                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getApplicationContext());
                // The engine is fetched with the application context, and the screen then closes
                // into the main activity.
                engine.dismissAlarm(alarmEvent);
                returnToMainActivity(false);
            });
        }
    }

    private void fadeInAlarmView() {
        runOnUiThread(() -> {
            final ViewGroup alarmContentView = findViewById(R.id.alarm_content);
            Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            // Keeps the end state of the fade once the animation finishes.
            fadeIn.setFillAfter(true);
            alarmContentView.setVisibility(View.VISIBLE);
            alarmContentView.startAnimation(fadeIn);
        });
    }

    private void fadeOutAlarmView() {
        runOnUiThread(() -> {
            final ViewGroup alarmContentView = findViewById(R.id.alarm_content);
            // A view that is already gone is not faded. Visibility switches to GONE only at the
            // animation's end, so the controls stay visible while they fade.
            if (alarmContentView.getVisibility() != View.GONE) {
                Animation fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        alarmContentView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                alarmContentView.startAnimation(fadeOut);
            }
        });
    }

    /**
     * Finishes first, then starts the package's MainActivity by class name. CLEAR_TOP clears the
     * activities above an existing MainActivity in the task. The snoozed flag travels as the
     * alarm_snoozed extra; every caller here passes false.
     */
    public void returnToMainActivity(boolean snoozed) {
        this.finish();
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), getPackageName() + ".MainActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("alarm_snoozed", snoozed);
        startActivity(intent);
    }
}
