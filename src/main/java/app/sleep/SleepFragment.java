/*
 * Shows a full-screen bedside clock whose time, date and sleep-timer labels are rebuilt from
 * layout resources and refreshed once a second by a Timer that posts onto the fragment's Handler.
 * onStart registers a receiver for system time broadcasts and a local "REFRESH_VIEWS" broadcast,
 * keeps the screen on, restores brightness and starts the timer; onStop undoes each of these. Each
 * tick rewrites the labels, blinks the colon and, when burn prevention is on, slides the clock a
 * few pixels toward one edge and back. Touches on the root view drive brightness (vertical drag)
 * and clock color (horizontal swipe), and the configChanging flag blocks touches and broadcast
 * updates while a clock view is being replaced.
 */
package app.sleep;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.percentlayout.widget.PercentRelativeLayout;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.AutoResizeTextView;
import com.zenvira.whitenoise.app.home.BaseWhiteNoiseFragment;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseShare;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.lite.R;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The clock view lives inside clockContainer and is swapped out whole on color changes and
 * configuration changes, so helper methods look labels up by id each time instead of caching them.
 */
public class SleepFragment extends BaseWhiteNoiseFragment {
    private static final String LOG_TAG = "SleepFragment";

    private ViewGroup clockContainer;

    /**
     * Slider value in the 0 to 1 range; 0.5 is the point where setBrightness switches from dimming
     * the overlay to raising the window brightness.
     */
    private float brightness = 1.0f;
    /**
     * When true, the date, timer and share button are hidden, the clock takes full width, and
     * touches and burn-prevention movement are ignored.
     */
    private boolean hideUi = false;

    /**
     * Runs tickClock; it is posted to handler because the refresh Timer fires on its own
     * background thread.
     */
    private Runnable refreshTask;
    private final Handler handler = new Handler();

    /**
     * Non-null only between startRefreshTimer and stopRefreshTimer, which TimeReceiver uses to
     * tell whether the one-second refresh is running.
     */
    private Timer refreshTimer;

    private SimpleDateFormat timeFormat;

    private SimpleDateFormat dateFormat;

    /**
     * Set while a clock view is being rebuilt or animated in, so touches are swallowed and
     * broadcasts do not restart the timer or recolor the clock mid-change.
     */
    private boolean configChanging = false;

    private int clockColor = Color.WHITE;
    /**
     * Fixed palette filled in onCreate; indexes 0 to 7 pick a color from it.
     */
    private final ArrayList colorList = new ArrayList();
    /**
     * -1 means the clock takes the tint color of the scene currently playing; 0 and above index
     * into colorList.
     */
    private int colorIndex = -1;

    /**
     * Toggled on every refresh tick; updateClockText draws the colon at half alpha when it is
     * true.
     */
    private boolean blinkOn = false;

    private TimeReceiver timeReceiver;

    private Timer hideTimer = null;
    /**
     * Pixels the clock moves per tick, +5 or -5 for direction; zero stops nudgeClock entirely.
     */
    private int burnStep = 5;
    /**
     * True in portrait, where the clock bounces up and down; false moves it left and right.
     */
    private boolean verticalMove = true;
    private float touchStartX = 0.0f;
    private float touchStartY = 0.0f;
    /**
     * Brightness when the finger went down, so a drag adjusts relative to it rather than
     * accumulating per move event.
     */
    private float touchStartBrightness = 1.0f;
    /**
     * Cleared after a color swipe fires so the rest of that gesture cannot trigger another swipe
     * or change brightness.
     */
    private boolean swipeActive = false;

    private View dimOverlay = null;

    private boolean showSocial = true;

    /**
     * Returns null for an empty name, a detached fragment or a missing asset, and callers keep the
     * label's current typeface in that case.
     */
    private Typeface loadFont(String font) {
        Typeface tf = null;

        Context context = getContext();
        if (font == null || font.length() == 0 || context == null) return null;

        try {
            tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + font);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to load font: " + ex.getMessage());
            tf = null;
        }
        return tf;
    }

    /**
     * Consulted first by onClockTouch; a true result from either callback means the touch handling
     * there is skipped for that event.
     */
    private final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Returning true on a fling makes the lifting event count as handled, so
            // onClockTouch's ACTION_UP branch does not run for that gesture.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Activity activity = getActivity();
            if (activity != null) {
                // Single taps are passed on to the host activity's own touch handling.
                activity.onTouchEvent(e);
            }
            return true;
        }
    });

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Raised before the delayed rebuild and cleared at the end of rebuildClock.
        configChanging = true;
        // The 200 ms delay gives the new configuration time to settle before a clock view sized
        // for it is inflated.
        new Handler(Looper.getMainLooper()).postDelayed(() -> rebuildClock(newConfig), 200);
    }

    /**
     * Pushes the clock container down by the top system window inset, such as the status bar
     * height, and returns the insets unchanged so other views still receive them.
     */
    private WindowInsetsCompat applyTopInset(View view, WindowInsetsCompat insets) {
        if (clockContainer != null) {
            ViewGroup.LayoutParams lp = clockContainer.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                mlp.topMargin = insets.getSystemWindowInsetTop();
                clockContainer.setLayoutParams(mlp);
            }
        }
        return insets;
    }

    /**
     * Registered with both the system and the local broadcast manager in onStart, so one instance
     * handles time changes and app refresh requests.
     */
    public class TimeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts without an action are ignored.
            if (action == null) return;

            if (action.equals(Intent.ACTION_TIME_TICK) || action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {

                // Time changes update the labels at once instead of waiting for the next tick.
                refreshClockTime();
                if (refreshTimer != null && !configChanging) {
                    // Restarting the timer begins the one-second schedule again from this
                    // broadcast; it is skipped when the timer is stopped or a view change is under
                    // way.
                    startRefreshTimer();
                }
            } else if (action.equalsIgnoreCase("REFRESH_VIEWS")) {

                // Only the scene-tint mode reacts, since a fixed palette color does not depend on
                // what is playing.
                if (colorIndex == -1 && !configChanging) {
                    WhiteNoiseEngine player = WhiteNoiseEngine.sharedInstance(getActivity());
                    ScenePlay play = player.getPlayItem();
                    // Compared with the current clock color so the view is repainted only when the
                    // scene tint actually changed.
                    int color = SoundInfoUtils.getTintColorForScene(getActivity(), play.scene());
                    if (color != clockColor) {
                        // Re-applying index -1 recomputes clockColor from the current scene and
                        // stores it in settings before the labels are repainted.
                        setColorIndex(colorIndex);
                        applyClockColor(clockContainer, clockColor);
                        refreshClockTime();
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once here so the same Runnable is posted on every tick.
        refreshTask = () -> tickClock();

        colorList.add(Color.WHITE);
        colorList.add(Color.GREEN);
        colorList.add(Color.MAGENTA);
        colorList.add(Color.BLUE);
        colorList.add(Color.YELLOW);
        // Alpha-included ARGB literals, like the named Color constants above.
        colorList.add(0xFFFFA500);
        colorList.add(Color.RED);
        colorList.add(0xFF80CFF0);

        AppSettings settings = AppSettings.getSettings(getActivity());
        // The stored index is clamped by setColorIndex, so out-of-range saved values still produce
        // a valid color.
        setColorIndex(settings.getIntForKey("clock_color_index", -1));

        // The time formatter uses Locale.US while the date formatter uses the default locale; both
        // patterns are replaced just below.
        timeFormat = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);
        dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);

        boolean is24h = Utils.is24HourTime(getActivity());
        boolean showSeconds = settings.getBooleanForKey("clock_show_seconds", false);
        boolean showMeridiem = settings.getBooleanForKey("clock_show_meridiem", false);

       // For example 12-hour time with seconds and meridiem gives "h:mm:ssa", which formats as
       // 9:05:07PM; the meridiem is dropped in 24-hour mode whatever the setting.
       String format = is24h ? "HH:mm" : "h:mm";
       format = showSeconds ? format + ":ss" : format;
       format = !is24h && showMeridiem ? format + "a" : format;
       timeFormat.applyPattern(format);
       // Full weekday name, full month name and day of month, regardless of the locale's short
       // date style.
       dateFormat.applyPattern("EEEE, MMMM d");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sleep_fragment, container, false);
        // All touches on the root go to onClockTouch, which handles brightness drags and color
        // swipes.
        view.setOnTouchListener((v, event) -> onClockTouch(v, event));

        clockContainer = view.findViewById(R.id.clock_container);

        dimOverlay = view.findViewById(R.id.dim_overlay);
        if (dimOverlay != null) {
            // The overlay starts fully transparent; setBrightness darkens it later.
            dimOverlay.setBackgroundColor(Color.argb(0, 0, 0, 0));
        }

        // Insets are applied to the container so the clock view inside it moves with the adjusted
        // margin.
        ViewCompat.setOnApplyWindowInsetsListener(clockContainer, (v, insets) -> applyTopInset(v, insets));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fades the share button in, or restarts its hide countdown, whenever the fragment comes
        // back to the foreground.
        showSocialButton();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Burn prevention picks a separate layout that nudgeClock can move.
        int layoutId = isBurnPreventionEnabled() ? R.layout.clock_burn_prevention : R.layout.clock_static;
        View clockView = createClockView(layoutId, clockColor, clockContainer);
        if (clockView != null) {
            clockContainer.addView(clockView);
            // layoutClock runs again after addView, once the view is inside the container whose
            // orientation it checks.
            layoutClock(clockView, true);

            if (isBurnPreventionEnabled()) {

                burnStep = 5;
                int orientation = Utils.getLayoutOrientation(getContext());
                // Orientation picks the axis the clock bounces along.
                verticalMove = orientation == Configuration.ORIENTATION_PORTRAIT;

                // Starts the movement from the layout position.
                resetClockTranslation();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        TMAnalytics.setCurrentScreen("Sleep View");

        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity != null) {

            // Keeps the display awake while the clock is visible; onStop clears this only when the
            // "screen_lock" setting is true.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            timeReceiver = new TimeReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            // System broadcasts for minute ticks and time or zone changes keep the labels in step
            // between timer ticks.
            activity.registerReceiver(timeReceiver, intentFilter);

            LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(activity);
            IntentFilter refreshIntents = new IntentFilter();
            refreshIntents.addAction("REFRESH_VIEWS");
            // The same receiver also listens for in-app "REFRESH_VIEWS" broadcasts.
            broadcast.registerReceiver(timeReceiver, refreshIntents);

            if (!hideUi) {
                try {
                    AppSettings settings = AppSettings.getSettings(activity);
                    // A saved slider value is reused when brightness saving is on.
                    if (settings.getBooleanForKey("saveClockBrightness", false)) {
                        setBrightness(settings.getFloatForKey("clockBrightnessValue", 1.0f));
                    } else {
                        float currentBrightness = Settings.System.getFloat(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                        // Otherwise the system brightness is mapped onto the slider: a system
                        // value of 0 gives 0.5, 200 gives 1.0, and anything higher is clamped to
                        // 1.0 by setBrightness.
                        float rebased = currentBrightness / 400.0f + 0.5f;
                        setBrightness(rebased);
                    }
                } catch (Exception ex) {
                    // Any failure reading settings or system brightness leaves the current window
                    // brightness unchanged.
                    Log.e(LOG_TAG, "Error retrieving brightness = " + ex.getMessage());
                }
            }
        }

        refreshClockTime();
        updateSocialLabel(clockContainer);

        // startRefreshTimer fires its first tick immediately, after the labels have already been
        // filled in here.
        startRefreshTimer();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Both timers are cancelled first so no background tick or hide task posts work after the
        // fragment stops.
        stopRefreshTimer();
        cancelHideTimer();

        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity != null) {
            if (timeReceiver != null) {
                LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(activity);
                broadcast.unregisterReceiver(timeReceiver);
                // The receiver was registered twice, so it is removed from both the local manager
                // and the activity.
                activity.unregisterReceiver(timeReceiver);
                timeReceiver = null;
            }
            AppSettings settings = AppSettings.getSettings(activity);
            boolean screenLocked = settings.getBooleanForKey("screen_lock", true);
            if (screenLocked) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        // A window brightness of -1 hands control back to the system setting.
        resetBrightness();
        // Button brightness is set back to -1 through the same reflective field used elsewhere.
        setButtonBrightness(-1.0f);
    }

    /**
     * Sizes are given in density units and converted to pixels; resetTextSize and resizeText make
     * the label fit again after its bounds change.
     */
    private void configureAutoSize(TextView textView, float minFontSize, float maxFontSize, boolean doResize) {
        if (textView != null && textView instanceof AutoResizeTextView) {
            AutoResizeTextView resizeTextView = (AutoResizeTextView)textView;
            resizeTextView.setMaxTextSize(Utils.getPixelFontSizeForDensitySize(getContext(), maxFontSize));
            resizeTextView.setMinTextSize(Utils.getPixelFontSizeForDensitySize(getContext(), minFontSize));
            resizeTextView.resetTextSize();
            resizeTextView.setMaxLines(1);
            if (doResize) {
                resizeTextView.resizeText();
            }
        }
    }

    /**
     * Sets the clock content width as a share of the container and reapplies text size limits to
     * the three labels.
     */
    private void layoutClock(View clock, boolean doResize) {
        if (clock == null) return;

        ViewGroup clockContainer = clock.findViewById(R.id.clock_content);
        if (clockContainer != null) {
            PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams)clockContainer.getLayoutParams();
            int orientation = Utils.getLayoutOrientation(getContext());
            // Landscape or hidden UI gives the clock the full width; portrait with the UI shown
            // uses 40 percent.
            float percent = (orientation == Configuration.ORIENTATION_LANDSCAPE || hideUi) ? 1.0f : 0.4f;
            layoutParams.getPercentLayoutInfo().widthPercent = percent;
            clockContainer.setLayoutParams(layoutParams);
        }

        TextView timeLabel  = clock.findViewById(R.id.time_label);
        // The time label may grow up to 300 units while the timer and date labels stay between 12
        // and 20.
        configureAutoSize(timeLabel, 12.0f, 300.0f, doResize);

        TextView timerLabel = clock.findViewById(R.id.timer_label);
        configureAutoSize(timerLabel, 12.0f, 20.0f, doResize);

        TextView dateLabel = clock.findViewById(R.id.date_label);
        configureAutoSize(dateLabel, 12.0f, 20.0f, doResize);
    }

    /**
     * Shows the wrapper with the pending sleep timer's short description, or hides it and clears
     * the text when none is pending or the UI is hidden.
     */
    private void updateSocialLabel(View view) {
        if (view == null) return;

        ViewGroup wrapper = view.findViewById(R.id.timer_wrapper);
        TextView textView = view.findViewById(R.id.timer_label);

        Event timer = getSleepTimerEvent();
        if (timer == null || hideUi) {
            wrapper.setVisibility(View.GONE);
            textView.setText("");
        } else {
            wrapper.setVisibility(View.VISIBLE);
            boolean is24h = Utils.is24HourTime(getContext());
            // The description follows the system 12 or 24 hour preference.
            String desc = timer.getShortDescription(is24h);
            textView.setText(desc);
        }
    }

    /**
     * Read from settings on every call, defaulting to true when never set, so a changed setting
     * takes effect on the next check.
     */
    public boolean isBurnPreventionEnabled() {
        AppSettings settings = AppSettings.getSettings(getContext());
        return settings.getBooleanForKey("prevent_clock_burn", true);
    }

    /**
     * Clamps the index to -1 through 7, resolves the color for it, and saves both the index and
     * the resolved color to settings.
     */
    private void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
        if (this.colorIndex < -1) {
            this.colorIndex = -1;
        } else if (this.colorIndex >= colorList.size()) {
            this.colorIndex = colorList.size() - 1;
        }
        try {
            if (this.colorIndex == -1) {
                // Index -1 asks the sound engine for the scene playing now and uses that scene's
                // tint.
                WhiteNoiseEngine player = WhiteNoiseEngine.sharedInstance(getActivity());
                ScenePlay play = player.getPlayItem();
                this.clockColor = SoundInfoUtils.getTintColorForScene(getActivity(), play.scene());
            } else {
                this.clockColor = (Integer) colorList.get(this.colorIndex);
            }
        } catch (Exception ex) {
            // Any failure while resolving, such as having no play item, falls back to white at
            // index 0, and that fallback is what gets saved.
            Log.e(LOG_TAG, "Failed to change clock color: " + ex.getMessage());
            this.clockColor = Color.WHITE;
            this.colorIndex = 0;
        }

        AppSettings settings = AppSettings.getSettings(getActivity());
        settings.setIntForKey("clock_color_index", this.colorIndex);
        settings.setIntForKey("clock_color", clockColor);
    }

    /**
     * Wraps around in both directions: from -1 going back gives 7, and from 7 going forward gives
     * -1, the scene-tint mode.
     */
    private void cycleColor(int direction) {
        colorIndex += direction;
        if (colorIndex < -1) {
            colorIndex = colorList.size() - 1;
        } else if (colorIndex >= colorList.size()) {
            colorIndex = -1;
        }

        setColorIndex(colorIndex);
    }

    public void resetBrightness() {
        Activity activity = getActivity();
        if (activity != null) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // -1 removes the window's brightness override.
            params.screenBrightness = -1.0f;
            window.setAttributes(params);
        }
    }

    /**
     * Public entry point for the host to hide or show the extra UI; the clock is recentered and
     * relaid out at once because nudgeClock and layoutClock both depend on hideUi.
     */
    public void setUiHidden(boolean hidden) {
        hideUi = hidden;

        if (clockContainer != null) {
            ImageButton button = clockContainer.findViewById(R.id.social_button);
            if (button != null) {
                boolean disabled = AppSettings.getSettings(getActivity()).getBooleanForKey("disable_social", false);
                // The share button also stays hidden when sharing is disabled in settings.
                button.setVisibility(hideUi || disabled ? View.GONE : View.VISIBLE);
            }

            TextView dateLabel = clockContainer.findViewById(R.id.date_label);
            if (dateLabel != null) {
                dateLabel.setVisibility(hideUi ? View.GONE : View.VISIBLE);
            }

            ViewGroup socialWrapper = clockContainer.findViewById(R.id.timer_wrapper);
            if (socialWrapper != null) {
                socialWrapper.setVisibility(hideUi ? View.GONE : View.VISIBLE);
            }

            // Movement stops while the UI is hidden, so the clock is returned to its layout
            // position.
            resetClockTranslation();

            layoutClock(clockContainer, true);
            updateSocialLabel(clockContainer);
        }
    }

    /**
     * Maps the 0 to 1 slider onto two controls: above 0.5 it raises window brightness from 0.05
     * toward 1.0, below 0.5 it keeps the window at 0.05 and darkens the overlay.
     */
    public void setBrightness(float brightness) {
        if (brightness > 1.0f) {
            brightness = 1.0f;
        } else if (brightness < 0.0f) {
            brightness = 0.0f;
        }

        Activity activity = getActivity();
        if (activity == null) {
            Log.d(LOG_TAG, "Unable to set brightness, activity is null.");
            return;
        }

        AppSettings settings = AppSettings.getSettings(getActivity());
        if (settings.getBooleanForKey("saveClockBrightness", false)) {
            settings.setFloatForKey("clockBrightnessValue", brightness);
        }

        // Stores the clamped value, so a later drag starts from a value within range.
        this.brightness = brightness;

        float windowBrightness = 0.05f;
        float dimAlpha = 1.0f;

        if (brightness > 0.5) {
            // For example 0.75 gives 0.05 + 0.25 * 1.9 = 0.525, and 1.0 gives exactly 1.0.
            windowBrightness += (brightness - 0.5f) * 0.95f * 2.0f;
            if (windowBrightness > 1.0f) windowBrightness = 1.0f;
        }
        if (brightness < 0.5) {
            // For example 0.25 gives dimAlpha 0.5, and 0 gives 0.
            dimAlpha = 1.0f - ((0.5f - brightness) * 2.0f);
            if (dimAlpha < 0.0f) dimAlpha = 0.0f;
        }

        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = windowBrightness;
        window.setAttributes(params);

        if (dimOverlay != null) {
            // dimAlpha 1 gives a clear overlay and 0 gives alpha 230, so at 0.25 the overlay alpha
            // is 115 and the screen never goes fully black.
            int alpha = (int)(230.0f - dimAlpha * 230.0f);
            if (alpha > 230) alpha = 230;
            if (alpha < 0) alpha = 0;
            dimOverlay.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
        }
    }

    public void setButtonBrightness(float brightness) {
        Activity activity = getActivity();
        if (activity == null) {
            Log.d(LOG_TAG, "Unable to set button brightness, activity is null.");
            return;
        }

        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        try {
            // The field is looked up by name through reflection, so when the platform's
            // LayoutParams has no such field the error is logged and the attributes are applied
            // unchanged.
            Field field = params.getClass().getField("buttonBrightness");
            field.set(params, brightness);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error setting button brightness: " + ex.getMessage());
        }

        window.setAttributes(params);
    }

    private void startRefreshTimer() {
        // Stopping first keeps at most one refresh Timer alive.
        stopRefreshTimer();

        refreshTimer = new Timer();
        // Fires at once and then every second on the Timer thread; only the blink flag flips
        // there, while the view work is posted to the handler.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                blinkOn = !blinkOn;
                handler.post(refreshTask);
            }
        }, 0L, 1000L);
    }

    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Restarts a single five-second countdown, so each new call pushes the button's fade-out
     * further away.
     */
    private void scheduleHideSocial() {
        cancelHideTimer();

        hideTimer = new Timer();
        hideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null) return;
                // The Timer thread cannot touch views, so the fade-out is moved onto the UI
                // thread; nothing runs if the fragment has lost its activity.
                activity.runOnUiThread(() -> animateSocialHide());
            }
        }, 5000L);
    }

    private void cancelHideTimer() {
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
    }

    /**
     * One refresh tick: rewrite the labels, then move the clock one step.
     */
    private void tickClock() {
        refreshClockTime();
        nudgeClock();
    }

    private void refreshClockTime() {
        if (clockContainer == null) return;
        updateClockText(clockContainer);
    }

    /**
     * Takes the clock view explicitly so a newly built view can be filled in before it is attached
     * to the container.
     */
    private void updateClockText(View clockView) {
        if (clockView == null) return;

        TextView timeLabel = (AutoResizeTextView)clockView.findViewById(R.id.time_label);
        TextView dateLabel = clockView.findViewById(R.id.date_label);
        if (timeLabel == null || dateLabel == null) return;

        Date date = Calendar.getInstance().getTime();
        // Lowercasing turns the Locale.US meridiem into "am" or "pm", which the search for 'm'
        // below relies on.
        String time = timeFormat.format(date).toLowerCase();
        SpannableString spanTime = new SpannableString(time);
        String dateStr = dateFormat.format(date);

        // Settings
        AppSettings settings = AppSettings.getSettings(getActivity());
        boolean is24h = Utils.is24HourTime(getActivity());
        boolean showSeconds = settings.getBooleanForKey("clock_show_seconds", false);
        boolean showMeridiem = settings.getBooleanForKey("clock_show_meridiem", false);


        if (!showSeconds) {
            // flash colons
            int red = Color.red(clockColor);
            int green = Color.green(clockColor);
            int blue = Color.blue(clockColor);
            // Alternates the first colon between half and full opacity each second, but only when
            // seconds are hidden.
            int color = Color.argb(blinkOn ? 128 : 255, red, green, blue);
            int colonIndex = time.indexOf(":");
            spanTime.setSpan(new ForegroundColorSpan(color), colonIndex, colonIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (showMeridiem && !is24h) {
            // reduce am/pm size
            int last = time.lastIndexOf('m');
            if (last >= 0) {
                spanTime.setSpan(new RelativeSizeSpan(.15f), last - 1, last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanTime.setSpan(new StyleSpan(Typeface.BOLD), last-1, last+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        timeLabel.setText(spanTime);
        dateLabel.setText(dateStr);
    }

    /**
     * Repaints an existing clock view's labels and icon; the share button takes clockColor rather
     * than the color argument.
     */
    private void applyClockColor(View clockView, int color) {
        if (clockView == null) return;

        AutoResizeTextView timeLabel = clockView.findViewById(R.id.time_label);
        timeLabel.setTextColor(color);

        TextView dateLabel = clockView.findViewById(R.id.date_label);
        dateLabel.setTextColor(color);

        TextView textLabel = clockView.findViewById(R.id.timer_label);
        ImageView clockIcon = clockView.findViewById(R.id.timer_icon);
        textLabel.setTextColor(color);
        clockIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        ImageButton button = clockView.findViewById(R.id.social_button);
        button.setColorFilter(clockColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Inflates and styles a complete clock view without attaching it: withRoot only supplies
     * layout params, and the caller decides when to add it.
     */
    private View createClockView(int layoutId, int initialColor, ViewGroup withRoot) {
        Context context = getContext();
        if (context == null || !isAdded()) {
            Log.e(LOG_TAG, "Failed to create clock! Not attached to activity!");
            return null;
        }

        AppSettings settings = AppSettings.getSettings(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(layoutId, withRoot, false);

        AutoResizeTextView timeLabel = view.findViewById(R.id.time_label);
        timeLabel.setTextColor(initialColor);
        timeLabel.setMaxLines(1);
        timeLabel.setMaxTextSize(Utils.getPixelFontSizeForDensitySize(getContext(), 300.0f));
        timeLabel.setMinTextSize(Utils.getPixelFontSizeForDensitySize(getContext(), 12.0f));
        timeLabel.setVisibility(View.VISIBLE);
        // The time label is drawn with a software layer.
        timeLabel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // this is the "large" clock, so check the clockType setting.
        // 1 = digital font, anything else = default "roboto thin"
        if (settings.getIntForKey("clockType", 0) == 1) {

            // A clockType of 1 selects the digital font asset, any other value the thin font; a
            // missing asset keeps the default typeface.
            Typeface typeface = loadFont("ds-digii.ttf");
            if (typeface != null) {
                timeLabel.setTypeface(typeface);
            }

        } else {

            Typeface typeface = loadFont("roboto_thin.ttf");
            if (typeface != null) {
                timeLabel.setTypeface(typeface);
            }

        }

        TextView dateLabel = view.findViewById(R.id.date_label);
        dateLabel.setMaxLines(1);
        dateLabel.setTextColor(initialColor);
        // A view built while the UI is hidden starts with its date already gone, matching what
        // setUiHidden does to the current view.
        dateLabel.setVisibility(hideUi ? View.GONE : View.VISIBLE);

        TextView timerLabel = view.findViewById(R.id.timer_label);
        ImageView clockIcon = view.findViewById(R.id.timer_icon);
        timerLabel.setTextColor(initialColor);
        timerLabel.setMaxLines(1);
        timerLabel.setEllipsize(TextUtils.TruncateAt.END);
        clockIcon.setColorFilter(initialColor, PorterDuff.Mode.MULTIPLY);

        // The timer line is filled in now so a new view does not appear empty until the next
        // refresh.
        updateSocialLabel(view);

        ImageButton button = view.findViewById(R.id.social_button);
        button.setBackgroundResource(android.R.color.transparent);
        button.setOnClickListener(clickListener);
        button.setImageResource(R.drawable.share_button);
        button.setColorFilter(clockColor, PorterDuff.Mode.MULTIPLY);
        boolean disabled = settings.getBooleanForKey("disable_social", false);
        // Visibility honors hidden UI, the disable setting and the showSocial field together.
        button.setVisibility(hideUi || disabled || !showSocial ? View.GONE : View.VISIBLE);

        // Text and sizing are applied before returning, so the view is complete whether it
        // replaces the old one instantly or animates in.
        updateClockText(view);
        layoutClock(view, true);

        return view;
    }

    /**
     * Returns the first scheduled event whose extras carry action 3 and that has not triggered
     * yet, or null when none match.
     */
    private Event getSleepTimerEvent() {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        List<Event> events = engine.getScheduledTimerEvents();
        for (int i = 0; i < events.size(); ++i) {
            Event event = events.get(i);
            // Events without an "eventAction" extra count as action 0 and never match.
            int action = DictionaryObject.getIntForKey(event.getEventExtras(), "eventAction", 0);
            if (action == 3 && !event.hasTriggered()) {
                return event;
            }
        }
        return null;
    }

    private void onSocialClick(View view) {
        // Clicks that arrive while the fragment is not added are dropped.
        if (!isAdded()) {
            Log.d(LOG_TAG, "Ignoring click, fragment not yet added");
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) return;

        if (!Utils.isOnline(activity)) {
            // Sharing needs a connection, so offline taps only show a short error message.
            Toast.makeText(activity, getString(R.string.offline_error), Toast.LENGTH_SHORT).show();
            return;
        }

        // Keeps the button on screen by restarting its hide countdown.
        showSocialButton();

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getContext());
        final ScenePlay play = engine.getPlayItem();
        // Shares the scene currently playing in the sound engine.
        WhiteNoiseShare.performShareMessage(getActivity(), play.scene(), true);
    }

    /**
     * The button only auto-hides in burn-prevention mode with the UI shown; otherwise it keeps
     * whatever visibility it has.
     */
    private void showSocialButton() {
        if (!isAdded() || clockContainer == null) return;
        if (!isBurnPreventionEnabled() || hideUi) return;

        final ImageButton button = clockContainer.findViewById(R.id.social_button);
        int visibility = button.getVisibility();
        // INVISIBLE is the state animateSocialHide leaves, so only a button hidden by that
        // countdown is faded back in.
        if (visibility == View.INVISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            anim.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    button.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The hide countdown starts after the fade-in has finished, not when it
                    // starts.
                    scheduleHideSocial();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            button.startAnimation(anim);
        } else {
            // An already visible button just gets a fresh five-second countdown.
            scheduleHideSocial();
        }
    }

    /**
     * Runs on the UI thread from the hide countdown and rechecks the same conditions, since they
     * may have changed in the five seconds since it was scheduled.
     */
    private void animateSocialHide() {
        if (!isAdded() || clockContainer == null) return;
        if (!isBurnPreventionEnabled() || hideUi) return;

        final ImageButton button = clockContainer.findViewById(R.id.social_button);
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE rather than GONE keeps the layout steady and lets showSocialButton
                // recognize the hidden state.
                button.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        button.startAnimation(anim);
    }

    // CLOCK ANIMATION ----------------------------------------------------------------------------

    private void nudgeClock() {
        // Moves the clock content one burnStep per tick inside the outer container, turning around
        // when an edge of the content reaches the container's edge.
        if (clockContainer == null || hideUi || !isBurnPreventionEnabled() || burnStep == 0) return;

        ViewGroup clockContainer = this.clockContainer.findViewById(R.id.clock_content);
        if (clockContainer == null) return;

        if (verticalMove) {

            float boundsMin = 0.0f;
            // The bounds are the outer container's own height; getY on the content already
            // includes its current translation.
            float boundsMax = this.clockContainer.getHeight() + boundsMin;

            float labelMin = clockContainer.getY();
            float labelMax = labelMin + clockContainer.getHeight();

            // bounce between the top and bottom bounds
            if (burnStep > 0) {
                // For example with a container 800 tall and content 300 tall starting at y 400,
                // the clock moves down 5 per second until its bottom reaches 800, then goes back
                // up until its top reaches 0.
                if (labelMax >= boundsMax) {
                    burnStep = -5;
                }
            } else {
                if (labelMin <= boundsMin) {
                    burnStep = 5;
                }
            }

            float currentY = clockContainer.getTranslationY();
            float finalY = currentY + burnStep;

            // Zeroing the other axis clears any offset left over from an earlier orientation.
            clockContainer.setTranslationX(0.0f);
            clockContainer.setTranslationY(finalY);

        } else {

            float boundsMin = 0.0f;
            // Landscape uses the container width and the content's x position the same way.
            float boundsMax = this.clockContainer.getWidth() + boundsMin;

            float labelMin = clockContainer.getX();
            float labelMax = labelMin + clockContainer.getWidth();

            // bounce between the left and right bounds
            if (burnStep > 0) {
                if (labelMax >= boundsMax) {
                    burnStep = -5;
                }
            } else {
                if (labelMin <= boundsMin) {
                    burnStep = 5;
                }
            }

            float currentX = clockContainer.getTranslationX();
            float finalX = currentX + burnStep;

            // Vertical translation is zeroed here for the same reason as horizontal translation in
            // the portrait branch.
            clockContainer.setTranslationX(finalX);
            clockContainer.setTranslationY(0.0f);
        }
    }

    /**
     * Puts the movable clock content back at its layout position; only axes that are actually
     * offset are set.
     */
    private void resetClockTranslation() {
        if (clockContainer == null) return;

        ViewGroup clockContainer = this.clockContainer.findViewById(R.id.clock_content);
        if (clockContainer == null) return;

        float currentX = clockContainer.getTranslationX();
        float currentY = clockContainer.getTranslationY();

        if (currentX != 0.0f) {
            clockContainer.setTranslationX(0.0f);
        }
        if (currentY != 0.0f) {
            clockContainer.setTranslationY(0.0f);
        }
    }

    /**
     * Builds the new view before removing the old one, so if creation fails the old clock stays on
     * screen.
     */
    private void rebuildClock(Configuration configuration) {
        if (clockContainer != null) {

            int layoutId = isBurnPreventionEnabled() ? R.layout.clock_burn_prevention : R.layout.clock_static;
            View newClockView = createClockView(layoutId, clockColor, clockContainer);

            if (newClockView != null) {
                View oldClockView = clockContainer.findViewById(R.id.clock_root);
                if (oldClockView != null) {
                    clockContainer.removeView(oldClockView);
                }
                clockContainer.addView(newClockView);
                // Sized again after being added, now inside the new configuration's container.
                layoutClock(newClockView, true);

                if (isBurnPreventionEnabled()) {
                    burnStep = 5;
                    // Uses the new configuration's orientation, not a fresh query of the layout.
                    verticalMove = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;

                    resetClockTranslation();
                }

                showSocialButton();
            }
        }

        // Cleared on every path, including when there is no container, so touches and broadcasts
        // resume.
        configChanging = false;
    }

    /**
     * Animates a new clock view in over the old one; -1 and 1 move the color back or forward with
     * directional animations, and other values fade with the same color.
     */
    private void transitionClock(int indexDirection) {
        // A transition already in progress, or a rebuild, makes further calls do nothing until
        // configChanging is cleared.
        if (clockContainer == null || configChanging) return;

        configChanging = true;

        Animation overtakeAnim = null;
        Animation fallbackAnim = null;

        stopRefreshTimer();
        // The timer is stopped and the blink reset so the colon is drawn at full opacity while the
        // views animate.
        blinkOn = false;

        if (indexDirection != 0) {
            // The color changes before the new view is built so it is created in the new color.
            cycleColor(indexDirection);
        }

        int layoutId = isBurnPreventionEnabled() ? R.layout.clock_burn_prevention : R.layout.clock_static;
        final View newClockView = createClockView(layoutId, clockColor, clockContainer);

        if (indexDirection == -1) {

            overtakeAnim = AnimationUtils.loadAnimation(getContext(), R.anim.enter_previous);
            fallbackAnim = AnimationUtils.loadAnimation(getContext(), R.anim.exit_previous);
            // Fill-after keeps the outgoing view in its final animated state until its end
            // listener removes it.
            fallbackAnim.setFillAfter(true);

        } else if (indexDirection == 1) {

            overtakeAnim = AnimationUtils.loadAnimation(getContext(), R.anim.enter_next);
            fallbackAnim = AnimationUtils.loadAnimation(getContext(), R.anim.exit_next);
            fallbackAnim.setFillAfter(true);

        } else {

            overtakeAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
            fallbackAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
            fallbackAnim.setFillAfter(true);

        }

        overtakeAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The new view is filled in and sized as it starts to appear, so it shows the
                // current time.
                updateClockText(newClockView);
                layoutClock(newClockView, true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Work after the animation is posted rather than run inside the callback;
                // restarting the timer and clearing the flag there ends the transition.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startRefreshTimer();
                        showSocialButton();
                        configChanging = false;
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The current clock is looked up before the new one is added to the same container.
        final View oldClockView = clockContainer.findViewById(R.id.clock_root);
        fallbackAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (clockContainer != null && oldClockView != null) {
                    // The old view is removed only once its exit animation ends, so both views are
                    // briefly in the container together.
                    clockContainer.removeView(oldClockView);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        clockContainer.addView(newClockView);

        if (newClockView != null) {
            newClockView.startAnimation(overtakeAnim);
        }
        if (oldClockView != null) {
            oldClockView.startAnimation(fallbackAnim);
        }
    }

    // GESTURE DETECTION --------------------------------------------------------------------------
    private boolean onClockTouch(View v, MotionEvent event) {
        // Every path returns true, so the root view consumes all touches; configChanging, a
        // gesture-detector match or hidden UI end handling before brightness and swipes are looked
        // at.
        boolean handled = false;

        if (configChanging) {
            handled = true;
        } else if (gestureDetector.onTouchEvent(event)) {
            handled = true;
        } else if (hideUi) {
            // ignore touch events while the UI is hidden
            handled = true;
        } else {
            // Any touch on the visible UI brings the share button back or delays its fade-out.
            showSocialButton();

            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                touchStartX = event.getX();
                touchStartY = event.getY();
                // Saves the starting point so later moves compute their change from the press
                // position.
                touchStartBrightness = brightness;
                swipeActive = true;

            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                if (!swipeActive) {
                    handled = true;

                } else {
                    float currentX = event.getX();
                    float currentY = event.getY();

                    // Positive yDelta means the finger moved up and raises brightness; positive
                    // xDelta means it moved left.
                    float yDelta = touchStartY - currentY;
                    float xDelta = touchStartX - currentX;

                    float sensitivityDelta = v.getHeight() * 0.6f;
                    // The drag distance for a full brightness change is 60 percent of the view
                    // height, at least 200 px; for a 1000 px view, moving up 300 px adds 0.5.
                    float sensitivity = sensitivityDelta < 200 ? 200 : sensitivityDelta;
                    float brightnessDelta = (yDelta / sensitivity);
                    float finalBrightness = touchStartBrightness + brightnessDelta;

                    brightness = finalBrightness;
                    // setBrightness clamps the value and stores the clamped result back in
                    // brightness.
                    setBrightness(finalBrightness);

                    // only shift colors while the vertical movement stays small
                    if (yDelta < 50.0f && yDelta > -50.0f) {
                        if (xDelta > 100) {
                            // A leftward swipe of more than 100 px selects the previous color and
                            // a rightward one the next, and the gesture is then spent until the
                            // next press.
                            transitionClock(-1);
                            swipeActive = false;
                        } else if (xDelta < -100) {
                            transitionClock(1);
                            swipeActive = false;
                        }
                    }
                }
                handled = true;

            } else if (event.getAction() == MotionEvent.ACTION_UP) {

                swipeActive = false;
                // Lifting the finger sets button brightness to 0 through the same reflective
                // field.
                setButtonBrightness(0.0f);

            }
            handled = true;
        }

        return handled;
    }

    /**
     * Shared by every clock view built in createClockView, so rebuilt share buttons keep working.
     */
    private final View.OnClickListener clickListener = this::onSocialClick;
}
