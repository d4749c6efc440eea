/*
 * Shows a full-screen bedside clock: time and date labels, a pending-alarm line and a share
 * button, all tinted with one color kept in shared preferences under "clock_color". onCreateView
 * builds the views and time formats. onStart registers a time-change receiver, applies brightness
 * and starts a one-second timer that drives updateClock; onStop undoes each of these, so the two
 * must stay paired. animateColorChange steps the color through a fixed cycle by sliding a freshly
 * inflated, recolored copy of the container in over the old one. When "prevent_clock_burn" is on,
 * each clock update nudges the time label up or down. An ad view can be borrowed from another
 * parent and is handed back on removal or when the view is destroyed.
 */
package com.zenvira.whitenoisebase.app;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvira.library.AutoResizeTextView;
import com.zenvira.library.Event;
import com.zenvira.library.Log;
import com.zenvira.library.Utils;
import com.zenvira.library.helpers.GAHelper;
import com.zenvira.whitenoise.R;
import com.zenvira.whitenoise.library.SoundEngine;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

public class SleepFragment extends Fragment {

    /**
     * Registered in onStart and unregistered and nulled in onStop, so it is null whenever the
     * fragment is stopped.
     */
    private TimeChangeReceiver timeReceiver;
    /**
     * Set in onCreateView; updateClock formats with it, so onCreateView must run before the first
     * clock update.
     */
    private DateFormat timeFormat;
    private DateFormat dateFormat;
    private Typeface thinTypeface;
    private Typeface digitalTypeface;

    /**
     * Fixed-rate timer; startClockTimer stops any previous one first, so at most one ticks at a
     * time.
     */
    private Timer clockTimer;
    Runnable delayedRunnable;
    Handler handler = new Handler();
    /**
     * While either flag is true, animateColorChange returns at once, so a second color slide
     * cannot start on top of one already set going.
     */
    boolean colorAnimating = false;
    boolean transitionRunning = false;
    /**
     * ARGB tint, matched exactly against the full-alpha Color constants and 0xFFFFA500 in
     * animateColorChange; any other value falls back to white there.
     */
    int clockColor = Color.WHITE;
    /**
     * Read from the "clockType" preference: 1 selects the digital asset font in onCreateView, any
     * other value the thin font.
     */
    private int clockType = 0;

    /**
     * One-shot timer for ResetSocialTask; replaced on every resetSocialButtons call and canceled
     * in onStop.
     */
    private Timer resetTimer = null;

    /**
     * When true, updateClock draws the colon at alpha 128 instead of 255.
     */
    boolean dimmed = false;
    /**
     * Pixels added to the time label's top margin on each clock update in burn-prevention mode; it
     * flips between +5 and -5. shiftCounter counts updates since the last flip, and the direction
     * is only reconsidered after more than four, which is at least 25 px of travel.
     */
    int shiftStep = 5;
    int shiftCounter = 0;
    float clockOffsetX = 0.0f;
    float clockOffsetY = 0.0f;

    /**
     * When true, the share button, date and alarm line stay hidden and resetSocialButtons does
     * nothing.
     */
    boolean socialHidden = false;

    /**
     * Black overlay whose alpha setBrightness sets; null until onCreateView finds it in the
     * layout.
     */
    private View dimView = null;
    private View adView = null;
    /**
     * Parent the ad view had before setAdView took it, so removeAdView can put it back.
     */
    private ViewGroup adParent = null;

    GestureDetector gestureDetector = new GestureDetector(getActivity(), new SleepGestureListener(this));

    /**
     * A direction of 0 moves forward through white, red, orange, yellow, green, blue, magenta and
     * back to white; any other value moves backward. The new color is saved. A second copy of the
     * container is inflated from the same layout and tinted with the new color, inserted beneath
     * the current container, and slid in while the current container slides out. Finishing the
     * swap is left to ShareButtonAnimationListener and ContainerAnimationListener.
     */
    private void animateColorChange(int direction) {

        if (colorAnimating || transitionRunning) {
            Log.d("SleepFragment", "Skipping color change, already animating.");
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            Log.d("SleepFragment", "Skipping animated color change, activity is null");
            return;
        }

        View view = getView();
        if (view == null) {
            Log.d("SleepFragment", "Skipping animated color change, view is null");
            return;
        }

        RelativeLayout sleepView = (RelativeLayout) view.findViewById(R.id.SleepView);
        if (sleepView == null) {
            Log.d("SleepFragment", "Skipping animated color change, sleepView is null");
            return;
        }

        final RelativeLayout sleepContainer = (RelativeLayout) sleepView.findViewById(R.id.SleepContainer);
        ImageButton shareButton = (ImageButton) sleepView.findViewById(R.id.SleepView_ShareButton);
        ImageView alarmView = (ImageView) sleepView.findViewById(R.id.Sleep_AlarmImage);
        TextView alarmLabel = (TextView) sleepView.findViewById(R.id.Sleep_StatusMessage);
        AutoResizeTextView timeLabel = (AutoResizeTextView) sleepView.findViewById(R.id.Sleep_TimeLabel);
        TextView dateLabel = (TextView) sleepView.findViewById(R.id.SleepView_DateLabel);

        Animation trayIn;
        Animation trayOut;

        // Next color
        if (direction == 0) {
            trayIn = AnimationUtils.loadAnimation(activity, R.anim.slide_in_right);
            trayOut = AnimationUtils.loadAnimation(activity, R.anim.slide_out_left);
            // Keeps the outgoing container at its end position so it does not jump back into view
            // when the animation ends.
            trayOut.setFillAfter(true);
            switch (clockColor) {
                case Color.WHITE:
                    clockColor = Color.RED;
                    break;
                case Color.RED:
                    clockColor = 0xFFFFA500; // Orange.
                    break;
                case 0xFFFFA500: // Orange.
                    clockColor = Color.YELLOW;
                    break;
                case Color.YELLOW:
                    clockColor = Color.GREEN;
                    break;
                case Color.GREEN:
                    clockColor = Color.BLUE;
                    break;
                case Color.BLUE:
                    clockColor = Color.MAGENTA;
                    break;
                case Color.MAGENTA:
                    clockColor = Color.WHITE;
                    break;
                // A color outside the cycle, such as one stored with a different alpha, restarts
                // at white.
                default:
                    clockColor = Color.WHITE;
                    break;
            }
        } // Previous Color
        else {
            trayIn = AnimationUtils.loadAnimation(activity, R.anim.slide_in_left);
            trayOut = AnimationUtils.loadAnimation(activity, R.anim.slide_out_right);
            trayOut.setFillAfter(true);
            switch (clockColor) {
                case Color.WHITE:
                    clockColor = Color.MAGENTA;
                    break;
                case Color.RED:
                    clockColor = Color.WHITE;
                    break;
                case 0xFFFFA500: // Orange
                    clockColor = Color.RED;
                    break;
                case Color.YELLOW:
                    clockColor = 0xFFFFA500; // Orange
                    break;
                case Color.GREEN:
                    clockColor = Color.YELLOW;
                    break;
                case Color.BLUE:
                    clockColor = Color.GREEN;
                    break;
                case Color.MAGENTA:
                    clockColor = Color.BLUE;
                    break;
                default:
                    clockColor = Color.WHITE;
                    break;
            }
        }

        // Runs before the copy is built, so the colon span in timeLabel's text already carries the
        // new color when that text is copied below.
        updateClock();

        // commit writes synchronously, so updateAlarmLabel and onStart read back the new value.
        SharedPreferences theSharedPrefs = activity.getSharedPreferences(Utils.getPrefsName(getActivity()), 0);
        theSharedPrefs.edit().putInt("clock_color", clockColor).commit();

        // Temporary view for animation.
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent only to obtain a fresh container, which is lifted out of this
        // temporary root below.
        RelativeLayout backgroundView = (RelativeLayout) inflater.inflate(R.layout.sleepview, null);
        final RelativeLayout backgroundContainer = (RelativeLayout) backgroundView.findViewById(R.id.SleepContainer);

        // Setup sharebutton
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(shareButton.getLayoutParams());

        final ImageButton backgroundSocial = (ImageButton) backgroundView.findViewById(R.id.SleepView_ShareButton);
        backgroundSocial.setBackgroundResource(android.R.color.transparent);
        backgroundSocial.setOnClickListener(shareClickListener);
        // Carries over the tag onCreateView set, so the shared click listener sees the same value
        // on either button.
        backgroundSocial.setTag(shareButton.getTag());
        backgroundSocial.setLayoutParams(params);
        backgroundSocial.setEnabled(shareButton.isEnabled());
        backgroundSocial.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        backgroundSocial.setVisibility(shareButton.getVisibility());
        backgroundSocial.setPadding(0, 0, 0, 0);
        backgroundSocial.setImageResource(R.drawable.button_share_selector);
        backgroundSocial.setColorFilter(clockColor, PorterDuff.Mode.MULTIPLY);

        // Create new background.
        TextView backgroundAlarm = (TextView) backgroundView.findViewById(R.id.Sleep_StatusMessage);
        ImageView backgroundAlarmIcon = (ImageView) backgroundView.findViewById(R.id.Sleep_AlarmImage);
        AutoResizeTextView backgroundTime = (AutoResizeTextView) backgroundView.findViewById(R.id.Sleep_TimeLabel);
        TextView backgroundDate = (TextView) backgroundView.findViewById(R.id.SleepView_DateLabel);

        backgroundTime.setTextColor(clockColor);
        backgroundTime.setText(timeLabel.getText());
        backgroundTime.setTypeface(timeLabel.getTypeface());
        backgroundTime.setMaxLines(1);
        backgroundTime.setMinTextSize(timeLabel.getMinTextSize());
        backgroundTime.setLayerType(timeLabel.getLayerType(), null);

        // Without burn prevention the copy is centered, as shiftClock does for the live label;
        // otherwise it keeps the position given in the layout file.
        if (!theSharedPrefs.getBoolean("prevent_clock_burn", false)) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) backgroundTime.getLayoutParams();
            // -1 is RelativeLayout.TRUE, which turns the rule on.
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        }


        backgroundDate.setTextColor(clockColor);
        backgroundDate.setText(dateLabel.getText());
        backgroundDate.setVisibility(dateLabel.getVisibility());

        backgroundAlarm.setText(alarmLabel.getText());
        backgroundAlarm.setTextColor(clockColor);
        backgroundAlarm.setVisibility(alarmLabel.getVisibility());

        backgroundAlarmIcon.setColorFilter(clockColor, PorterDuff.Mode.MULTIPLY);

        backgroundAlarmIcon.setVisibility(alarmView.getVisibility());

        // A view can have only one parent, so the container must leave the temporary root before
        // it is added. Index 0 draws it beneath the current container.
        backgroundView.removeView(backgroundContainer);
        sleepView.addView(backgroundContainer, 0);

        trayIn.setAnimationListener(new ShareButtonAnimationListener(this, backgroundSocial));
        trayOut.setAnimationListener(new ContainerAnimationListener(this, sleepView, sleepContainer));

        // Start animating
        backgroundContainer.startAnimation(trayIn);
        sleepContainer.startAnimation(trayOut);
    }

    private final View.OnClickListener shareClickListener = new ShareClickListener(this);

    /**
     * Linear scan of events tagged 1: the first whose bundle holds "eventAction" 3 and that has
     * not triggered is returned, otherwise null. Bundle.getInt yields 0 for a missing key, so
     * events without that key never match.
     */
    private Event findPendingAlarm() {
        Event[] events = SoundEngine.getInstance(getActivity()).getEventManager().getEventsWithTag(1);
        for (int i = 0; i < events.length; i++) {
            Event event = events[i];
            Bundle b = event.getBundle();
            if (b.getInt("eventAction") == 3 && !event.hasTriggered()) {
                return event;
            }
        }
        return null;
    }

    /**
     * Formats the current time and date. Only the colon gets a span color: clockColor's RGB with
     * alpha 128 when dimmed, else 255. For example, orange 0xFFFFA500 dimmed gives 0x80FFA500. The
     * other digits keep the label's text color. shiftClock runs even when the view is null,
     * because it makes its own check.
     */
    final void updateClock() {
        View view = getView();
        if (view != null) {
            Calendar c = Calendar.getInstance();
            Date date = c.getTime();
            String clockString = timeFormat.format(date);
            String dateString = dateFormat.format(date);

            int r = Color.red(clockColor);
            int g = Color.green(clockColor);
            int b = Color.blue(clockColor);

            int newColor = dimmed ? Color.argb(128, r, g, b) : Color.argb(255, r, g, b);

            // Both time patterns contain a colon, so the index is never -1; at 9:05 in "h:mm" it
            // is 1, and the span covers [1, 2).
            int index = clockString.indexOf(":");
            ForegroundColorSpan fcs = new ForegroundColorSpan(newColor);
            Spannable span = new SpannableString(clockString);
            span.setSpan(fcs, index, index + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            AutoResizeTextView timeLabel = (AutoResizeTextView) view.findViewById(R.id.Sleep_TimeLabel);
            timeLabel.setText(span);

            TextView dateLabel = (TextView) view.findViewById(R.id.SleepView_DateLabel);
            dateLabel.setText(dateString);
        }
        shiftClock();
    }

    /**
     * In burn-prevention mode, each call moves the label by shiftStep through its top margin. From
     * the fifth call since the last flip onward, the label's laid-out bounds are compared: moving
     * down and touching the date label flips the step to -5, and moving up and reaching the status
     * bar flips it to +5. getTop and getBottom come from the last layout pass, so they lag the
     * margin just set.
     */
    private void shiftClock() {
        View view = getView();
        if (view != null) {
            TextView timeLabel = (TextView) view.findViewById(R.id.Sleep_TimeLabel);
            LinearLayout statusBar = (LinearLayout) view.findViewById(R.id.Sleep_StatusBar);
            TextView dateLabel = (TextView) view.findViewById(R.id.SleepView_DateLabel);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) timeLabel.getLayoutParams();

            if (isPreventClockBurn()) {

                lp.setMargins(lp.leftMargin, lp.topMargin + shiftStep, lp.rightMargin, lp.bottomMargin);
                timeLabel.setLayoutParams(lp);

                shiftCounter++;
                // The counter only resets on a flip, so after five calls this check runs on every
                // call until the direction changes.
                if (shiftCounter > 4) {
                    int statusBarBottom = statusBar.getBottom();
                    int dateLabelTop = dateLabel.getTop();
                    int timeLabelTop = timeLabel.getTop();
                    int timeLabelBottom = timeLabel.getBottom();

                    boolean reverse = (shiftStep <= 0 && timeLabelTop <= statusBarBottom);
                    if (reverse) {
                        shiftStep = 5;
                        shiftCounter = 0;
                    } else if (shiftStep > 0 && timeLabelBottom >= dateLabelTop) {
                        shiftStep = -5;
                        shiftCounter = 0;
                    }

                }
            } else {
                // Without burn prevention the label is centered instead of shifted.
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                timeLabel.setLayoutParams(lp);
            }

        }
    }

    /**
     * Does nothing unless burn prevention is on and social controls are not hidden. If the date or
     * share button is invisible, both fade in together, and ResetSocialTask is then scheduled 5000
     * ms later on a timer thread.
     */
    final void resetSocialButtons() {
        if (socialHidden || !isPreventClockBurn()) {
            return;
        }

        final View view = getView();
        if (view == null) {
            Log.d("SleepFragment", "Skipping reset social buttons, view is null");
            return;
        }

        RelativeLayout sleepView = (RelativeLayout) view.findViewById(R.id.SleepView);
        if (sleepView == null) {
            Log.d("SleepFragment", "Skipping reset social buttons, sleepView is null");
            return;
        }

        TextView dateLabel = (TextView) sleepView.findViewById(R.id.SleepView_DateLabel);
        ImageButton shareButton = (ImageButton) sleepView.findViewById(R.id.SleepView_ShareButton);

        if (dateLabel.getVisibility() == View.INVISIBLE || shareButton.getVisibility() == View.INVISIBLE) {
            // One Animation instance drives both views, so they fade in together; fill-after keeps
            // them at full opacity afterwards.
            Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            fadeIn.setFillAfter(true);
            fadeIn.setAnimationListener(new FadeInAnimationListener(this, sleepView));
            dateLabel.startAnimation(fadeIn);
            shareButton.startAnimation(fadeIn);
        }

        // Canceling the pending task means each call restarts the five-second window rather than
        // stacking several tasks.
        if (resetTimer != null) {
            resetTimer.cancel();
            resetTimer = null;
        }

        resetTimer = new Timer();
        resetTimer.schedule(new ResetSocialTask(this, sleepView), 5000);
    }

    /**
     * The first tick comes after one second; onStart calls updateClock directly so the clock is
     * not blank until then.
     */
    private void startClockTimer() {
        stopClockTimer();

        clockTimer = new Timer();
        clockTimer.scheduleAtFixedRate(new ClockTickTask(this), 1000, 1000);
    }

    private void stopClockTimer() {
        if (clockTimer != null) {
            clockTimer.cancel();
            clockTimer = null;
        }
    }

    float brightness = 1;
    float maxBrightness = 1;
    boolean dimmerEnabled = false;

    /**
     * Maps one 0..1 value onto both window brightness and the dim overlay. Above 0.5 the screen
     * brightness rises from 0.05 to 1 and the overlay stays clear; below 0.5 the screen stays at
     * 0.05 and the overlay darkens. Worked: 0.75 gives screen 0.05 + 0.25 * 1.9 = 0.525 and
     * overlay alpha 0; 0.25 gives screen 0.05 and dimAlpha 0.5, so overlay alpha 115; 0 gives
     * alpha 230.
     */
    public void setBrightness(float value) {

        // Clamping happens before saving, so a stored value always lies within 0..1.
        if (value > 1) {
            value = 1.0f;
        } else if (value < 0.00f) {
            value = 0;
        }

        Activity activity = getActivity();

        if (activity == null) {
            Log.d("SleepFragment", "Unable to set brightness, activity is null.");
            return;
        }

        SharedPreferences theSharedPrefs = activity.getSharedPreferences(Utils.getPrefsName(activity), 0);

        // Saved only when "saveClockBrightness" is on; onStart restores from the same key.
        boolean saveBrightness = theSharedPrefs.getBoolean("saveClockBrightness", false);
        if (saveBrightness) {
            theSharedPrefs.edit().putFloat("clockBrightnessValue", value).commit();
        }

        this.brightness = value;

        float screenBrightness = 0.05f;

        if (this.brightness > 0.50) {
            screenBrightness += (this.brightness - 0.5f) * 0.95f * 2.0f;
            if (screenBrightness > 1.00f) {
                screenBrightness = 1.00f;
            }
        }

        float dimAlpha = 1.0f;
        if (this.brightness < 0.5f) {
            dimAlpha -= (0.5f - this.brightness) * 2.0f;
            if (dimAlpha < 0)
                dimAlpha = 0;
        }

        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = screenBrightness;
        window.setAttributes(lp);

        if (dimView != null) {
            // Overlay alpha runs from 0 when dimAlpha is 1 up to at most 230 of 255 when dimAlpha
            // is 0.
            int alpha = (int) (230.0f - dimAlpha * 230.0f);
            alpha = alpha > 230 ? 230 : alpha;
            alpha = alpha < 0 ? 0 : alpha;

            dimView.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
        }
    }

    /**
     * Any previous ad is returned to its parent first. The new view's current parent is remembered
     * for the later return. If this fragment's view already exists, the ad moves into
     * Sleep_AdContainer now; otherwise onCreateView moves it. Passing null only removes the
     * current ad.
     */
    public void setAdView(View view) {
        removeAdView();

        adView = view;
        adParent = null;

        if (adView != null) {

            ViewParent adViewParent = adView.getParent();
            if (adViewParent instanceof ViewGroup) {
                adParent = (ViewGroup) adViewParent;
            }

            View v = getView();
            if (v != null) {
                RelativeLayout ad = (RelativeLayout) v.findViewById(R.id.Sleep_AdContainer);
                if (ad != null) {
                    if (adParent != null) {
                        // The ad must leave its old parent before addView, because a view can have
                        // only one parent.
                        adParent.removeView(adView);
                    }
                    ad.addView(adView);
                    ad.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Only hiding acts on the views here; passing false just clears the flag and makes nothing
     * visible. The flag is set before updateAlarmLabel runs, so the alarm line hides as well.
     */
    public void setSocialHidden(boolean value) {
        socialHidden = value;

        if (socialHidden) {
            View view = getView();
            if (view != null) {
                RelativeLayout sleepView = (RelativeLayout) view.findViewById(R.id.SleepView);
                if (sleepView != null) {
                    updateAlarmLabel();

                    ImageButton socialButton = (ImageButton) sleepView.findViewById(R.id.SleepView_ShareButton);
                    if (socialButton != null) {
                        socialButton.setVisibility(View.INVISIBLE);
                    }

                    TextView dateLabel = (TextView) sleepView.findViewById(R.id.SleepView_DateLabel);
                    if (dateLabel != null) {
                        dateLabel.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Reads the preference on every call, defaulting to false; shiftClock calls it on every clock
     * update.
     */
    public boolean isPreventClockBurn() {
        Activity activity = (android.support.v7.app.ai) getActivity();
        SharedPreferences theSharedPrefs = activity.getSharedPreferences(Utils.getPrefsName(activity), 0);
        boolean doBrightness = theSharedPrefs.getBoolean("prevent_clock_burn", false);
        return doBrightness;
    }

    /**
     * Takes the ad out of the container and hides the container, returns the ad to its original
     * parent if it is not already there, then clears both fields.
     */
    public void removeAdView() {

        if (adView != null) {
            View v = getView();
            if (v != null) {
                RelativeLayout ad = (RelativeLayout) v.findViewById(R.id.Sleep_AdContainer);
                ad.removeView(adView);
                ad.setVisibility(View.GONE);
            }
        }

        if (adParent != null && adView.getParent() != adParent) {
            adParent.addView(adView);
        }

        adView = null;
        adParent = null;
    }

    /**
     * Sets the buttonBrightness field of the window's layout params by reflection, by public field
     * name. A failure is only logged, and the attributes are reapplied either way.
     */
    public void setButtonBrightness(float brightnessOverride) {

        Activity activity = getActivity();

        if (activity == null) {
            Log.d("SleepFragment", "Unable to set button brightness, activity is null.");
            return;
        }

        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        try {
            Class<?> lpClass = lp.getClass();
            Field buttonBrightnessField = lpClass.getField("buttonBrightness");
            buttonBrightnessField.set(lp, brightnessOverride);
        } catch (Exception e) {
            Log.e("SleepFragment", "Error setting button brightness: " + e.getMessage());
        }
        window.setAttributes(lp);
    }

    /**
     * Hands screen brightness back to the system setting; the dim overlay is not changed here.
     */
    public void restoreBrightness() {
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        window.setAttributes(lp);
    }

    /**
     * When an alarm is pending and social controls are not hidden, shows the label and icon with
     * the alarm's short description in 12- or 24-hour form and tints them. Otherwise it hides both
     * and clears the text. The tint is read back from preferences rather than taken from
     * clockColor.
     */
    public void updateAlarmLabel() {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }
        View rootView = getView();
        if (rootView == null) {
            return;
        }

        Event event = findPendingAlarm();

        TextView alarmLabel = (TextView) rootView.findViewById(R.id.Sleep_StatusMessage);
        ImageView alarmIcon = (ImageView) rootView.findViewById(R.id.Sleep_AlarmImage);
        ImageButton shareButton = (ImageButton) rootView.findViewById(R.id.SleepView_ShareButton);
        if (event != null && !socialHidden) {
            alarmLabel.setVisibility(View.VISIBLE);
            alarmIcon.setVisibility(View.VISIBLE);

            SharedPreferences theSharedPrefs = getActivity().getSharedPreferences(Utils.getPrefsName(activity), 0);
            int color = theSharedPrefs.getInt("clock_color", Color.WHITE);
            // Orange saved without alpha is normalized to full alpha; onCreateView and onStart do
            // the same.
            if (color == 0x00FFA500) // Orange stored without alpha
                color = 0xFFFFA500; // Orange

            final boolean use24H = Utils.is24HourTime(activity);

            alarmLabel.setText(event.getShortDescription(use24H));
            alarmLabel.setTextColor(color);
            alarmIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            shareButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        } else {
            alarmLabel.setVisibility(View.INVISIBLE);
            alarmIcon.setVisibility(View.INVISIBLE);
            alarmLabel.setText("");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The Handler is bound to the calling thread's looper, so ConfigChangeRunnable runs 300 ms
        // later on that same thread.
        new Handler().postDelayed(new ConfigChangeRunnable(this), 300L);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance and bound to this fragment.
        delayedRunnable = new StartupRunnable(this);
    }

    /**
     * Reads color and clock type, then builds the time formats once. A change between 12- and
     * 24-hour time is therefore only picked up when the view is recreated. An ad supplied through
     * setAdView before the view existed is attached here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sleepview, container, false);
        v.setVisibility(View.VISIBLE);
        v.setOnTouchListener(new SleepTouchListener(this));

        SharedPreferences theSharedPrefs = getActivity().getSharedPreferences(Utils.getPrefsName(getActivity()), 0);
        clockColor = theSharedPrefs.getInt("clock_color", Color.WHITE);
        clockType = theSharedPrefs.getInt("clockType", 0);

        if (clockColor == 0x00FFA500) // Orange stored without alpha
        {
            clockColor = 0xFFFFA500; // Orange
        }

        final boolean use24H = Utils.is24HourTime(getActivity());
        timeFormat = use24H ? new SimpleDateFormat("HH:mm", Locale.US) : new SimpleDateFormat("h:mm", Locale.US);
        dateFormat = new SimpleDateFormat("EEEE, MMMM d", Locale.US);

        ViewGroup sleepBackground = (ViewGroup) v.findViewById(R.id.SleepView);
        sleepBackground.setVisibility(View.VISIBLE);

        dimView = v.findViewById(R.id.SleepView_DimView);
        if (dimView != null) {
            // Starts fully transparent; setBrightness darkens it later.
            dimView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        }

        ImageButton shareButton = (ImageButton) v.findViewById(R.id.SleepView_ShareButton);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setTag(Integer.valueOf(2));
        shareButton.setOnClickListener(shareClickListener);
        shareButton.setColorFilter(clockColor, PorterDuff.Mode.MULTIPLY);

        boolean socialDisabled = theSharedPrefs.getBoolean("disable_social", false);
        if (socialHidden || socialDisabled) {
            // GONE here takes the button out of the layout, while hiding elsewhere uses INVISIBLE,
            // which keeps its space.
            shareButton.setVisibility(View.GONE);
        }

        AutoResizeTextView timeLabel = (AutoResizeTextView) v.findViewById(R.id.Sleep_TimeLabel);
        timeLabel.setTextColor(clockColor);
        timeLabel.setMinTextSize(12);
        timeLabel.setMaxLines(1);
        // Software layer type for the auto-resizing clock label; animateColorChange copies it onto
        // the slide-in copy.
        timeLabel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        if (clockType == 1) {
            digitalTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ds_digii.ttf");
            timeLabel.setTypeface(digitalTypeface);
        } else {
            thinTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto_thin.ttf");
            timeLabel.setTypeface(thinTypeface);
        }

        TextView dateLabel = (TextView) v.findViewById(R.id.SleepView_DateLabel);
        dateLabel.setTextColor(clockColor);

        if (socialHidden) {
            dateLabel.setVisibility(View.INVISIBLE);
        }

        if (adView != null) {
            RelativeLayout ad = (RelativeLayout) v.findViewById(R.id.Sleep_AdContainer);
            if (ad != null) {
                if (adParent != null) {
                    adParent.removeView(adView);
                }
                ad.addView(adView);
                ad.setVisibility(View.VISIBLE);
            }
        }

        updateAlarmLabel();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Returns the ad to its original parent before this fragment's views are released.
        removeAdView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.setImmersiveMode(getActivity(), false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the fade-in and five-second hide cycle each time the fragment resumes.
        resetSocialButtons();
        Utils.setImmersiveMode(getActivity(), true);
    }

    /**
     * Keeps the screen on and applies brightness unless social controls are hidden. It then
     * reapplies the stored color, registers for minute ticks and for time and time-zone changes,
     * and starts the one-second timer. onStop reverses each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        GAHelper.sendView("Sleep View");

        Activity mainActivity = (android.support.v7.app.ai) getActivity();
        mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Utils.setImmersiveMode(mainActivity, true);

        if (!socialHidden) {
            try {
                SharedPreferences theSharedPrefs = mainActivity.getSharedPreferences(Utils.getPrefsName(getActivity()), 0);
                boolean saveBrightness = theSharedPrefs.getBoolean("saveClockBrightness", false);
                if (saveBrightness) {
                    float brightnessValue = theSharedPrefs.getFloat("clockBrightnessValue", 1.0f);
                    setBrightness(brightnessValue);
                } else {
                    // SCREEN_BRIGHTNESS is the system's 0..255 level, so /400 + 0.5 maps 0 to 0.5,
                    // 100 to 0.75 and 255 to about 1.14, which setBrightness clamps to 1. A failed
                    // read is caught and leaves the brightness as it was.
                    float screenBrightnessValue = Settings.System.getFloat(mainActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                    float brightness = (screenBrightnessValue / 400.0f) + 0.5f;
                    setBrightness(brightness);
                }
            } catch (Exception e) {
                Log.e("SleepFragment", "Error retrieving brightness = " + e.getMessage());
            }
        }

        // Normalizes orange as elsewhere, then tints the share button and both labels, so they
        // match even if the color changed while the fragment was stopped.
        SharedPreferences theSharedPrefs = mainActivity.getSharedPreferences(Utils.getPrefsName(getActivity()), 0);
        int colorValue = theSharedPrefs.getInt("clock_color", Color.WHITE);
        if (colorValue == 0x00FFA500) // Orange stored without alpha
            colorValue = 0xFFFFA500; // Orange

        View view = getView();
        if (view != null) {
            ImageButton shareButton = (ImageButton) view.findViewById(R.id.SleepView_ShareButton);
            shareButton.setColorFilter(colorValue, PorterDuff.Mode.MULTIPLY);

            TextView timeLabel = (TextView) view.findViewById(R.id.Sleep_TimeLabel);
            timeLabel.setTextColor(colorValue);

            TextView dateLabel = (TextView) view.findViewById(R.id.SleepView_DateLabel);
            dateLabel.setTextColor(colorValue);

            if (socialHidden) {
                dateLabel.setVisibility(View.INVISIBLE);
                shareButton.setVisibility(View.INVISIBLE);
            }
        }

        timeReceiver = new TimeChangeReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        mainActivity.registerReceiver(timeReceiver, filter);

        updateAlarmLabel();
        updateClock();
        startClockTimer();
    }

    /**
     * Stops both timers, leaves immersive mode, and clears keep-screen-on only when "screen_lock"
     * is on (true by default). It also returns screen and button brightness to the system and
     * unregisters the receiver.
     */
    @Override
    public void onStop() {
        super.onStop();

        stopClockTimer();

        if (resetTimer != null) {
            resetTimer.cancel();
            resetTimer = null;
        }

        Activity mainActivity = (android.support.v7.app.ai) getActivity();
        Utils.setImmersiveMode(mainActivity, false);

        SharedPreferences theSharedPrefs = mainActivity.getSharedPreferences(Utils.getPrefsName(mainActivity), 0);
        boolean enable_lock = theSharedPrefs.getBoolean("screen_lock", true);
        if (enable_lock) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        restoreBrightness();
        setButtonBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);

        // The null check and reset mean the receiver is unregistered only once per registration.
        if (timeReceiver != null) {
            mainActivity.unregisterReceiver(timeReceiver);
            timeReceiver = null;
        }
    }
}
