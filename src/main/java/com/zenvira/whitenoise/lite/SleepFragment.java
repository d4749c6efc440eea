/*
 * Shows a full-screen night clock over a dimmed screen while sounds play. A vertical drag sets
 * brightness, a sideways fling cycles the clock color, and two share buttons fade away five
 * seconds after the last interaction. onStart hides the system and action bars, applies a saved or
 * system-derived brightness, registers a per-minute time receiver and may post automatically;
 * onStop undoes each of these and unregisters the receiver, so the two must stay paired.
 * mSleepAlpha is the single brightness level that setBrightness turns into both window brightness
 * and an overlay alpha, and posting, auto-share checks and button state all share post times
 * stored in the "WNSocialPrefs" preference file.
 */
package com.zenvira.whitenoise.lite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.zenvira.library.DigitalClockView;
import com.zenvira.library.FacebookHelper;
import com.zenvira.library.SoundScene;
import com.zenvira.library.TwitterHelper;
import com.zenvira.library.Utils;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SleepFragment extends SherlockFragment {

    public static final String TAG = "SleepFragment";

    /**
     * Picks the wording of share messages in postToFacebook and postToTwitter; null gives the
     * generic text.
     */
    private SoundScene mCurrentSoundInfo = null;
    /**
     * Preference file holding clock_color, prevent_clock_burn and sleep_auto_share; it is read in
     * onCreateView and onStart, so setMainPreferencesName has to be called before the view is
     * created for those values to come from the intended file.
     */
    private String mMainPreferences = "";
    private String mAppURL = "http://apps.example/whitenoise";
    private String mAppName = "White Noise";

    /**
     * Current brightness level, kept in 0..1 by setBrightness; 0.5 is where darkening the overlay
     * gives way to raising the window brightness.
     */
    private float mSleepAlpha = 1.0f;
    /**
     * Pending five-second hide of the share buttons; replaced on each resetSocialButtons call and
     * cancelled in onPause and onDetach so the task is not left scheduled once the fragment leaves
     * the screen.
     */
    private Timer mHideTimer = null;
    /**
     * When true, touches are consumed without effect, share buttons stay hidden, posting and
     * auto-share are skipped and clock movement is not turned on.
     */
    private boolean mAlarmMode = false;

    // Posts view changes once animation callbacks have finished.
    private Handler mViewHandler = new Handler();

    /**
     * Minimum seconds between posts to one service; multiplied by 1000 to compare with millisecond
     * timestamps, so 3600 is one hour.
     */
    private static final int POST_TIME_LIMIT = 3600;
    /**
     * Fling directions passed to animatedChangeClockColor; LEFT steps forward through the color
     * cycle and RIGHT steps back.
     */
    private static final int DIRECTION_LEFT = 0;
    private static final int DIRECTION_RIGHT = 1;

    // Older versions stored orange without an alpha channel
    private static final int COLOR_ORANGE_OLD = 0x00FFA500;
    /**
     * Opaque orange; a stored COLOR_ORANGE_OLD is mapped to this before use so it is drawn opaque
     * and matches a case in animatedChangeClockColor's switches.
     */
    private static final int COLOR_ORANGE = 0xFFFFA500;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelled here as well as in onPause, so detaching also stops a pending hide.
        if (mHideTimer != null) {
            mHideTimer.cancel();
            mHideTimer = null;
        }
    }

    private float downX = 0;
    /**
     * downY is the reference point for the vertical brightness drag.
     */
    private float downY = 0;
    /**
     * Level at the start of a drag, so each move sets an absolute level relative to where the
     * finger went down instead of adding up per-move deltas.
     */
    private float downAlpha = 1.0f;
    /**
     * Black overlay whose alpha setBrightness raises below level 0.5; setBrightness skips it when
     * null.
     */
    private View dimView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated without attaching because the fragment host adds the returned view itself.
        View sleepLayout = inflater.inflate(R.layout.sleepview, container, false);
        sleepLayout.setVisibility(View.VISIBLE);

        // Setup all the touch events
        sleepLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handledEvent = false;
                // In alarm mode every touch is reported handled but nothing changes, so taps,
                // drags and flings cannot alter brightness, color or buttons.
                if (mAlarmMode == true) {
                    handledEvent = true;
                }
                else {
                    // Any touch brings the share buttons back and restarts their five-second hide
                    // countdown.
                    resetSocialButtons();

                    // The gesture detector sees the event first; only when it reports nothing
                    // handled does the drag-to-brightness logic run.
                    handledEvent = mGestures.onTouchEvent(event);
                    if (handledEvent == false) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            downX = event.getX();
                            downY = event.getY();
                            downAlpha = mSleepAlpha;
                        }
                        else if (event.getAction() == MotionEvent.ACTION_MOVE
                                || event.getAction() == MotionEvent.ACTION_UP) {

                            float currentY = event.getY();
                            // Moving the finger up gives a positive distance and brightens; moving
                            // down dims.
                            float distance = downY - currentY;
                            // The span for a full 0-to-1 change is 60% of the view height, at
                            // least 200 px; e.g. a 1000 px view gives 600, so dragging up 300 px
                            // from level 0.25 yields 0.75, while a 300 px view gives 180, raised
                            // to 200.
                            float height = v.getHeight() * 0.6f;
                            if (height < 200.0)
                                height = 200.0f;
                            mSleepAlpha = (downAlpha + (distance / height));

                            // setBrightness clamps and stores the result back into mSleepAlpha, so
                            // overshooting past the top or bottom stops at 1 or 0.
                            setBrightness(mSleepAlpha);

                            // On release the button backlight is set to zero; onStop returns it to
                            // system control.
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                // Reset the button brightness
                                setButtonBrightness(0.0f);
                            }
                        }
                        // Events the detector left unhandled are reported handled, so the view
                        // keeps receiving the rest of the drag after ACTION_DOWN.
                        handledEvent = true;
                    }
                }

                return handledEvent;
            }
        });

        // Initialize the view
        SharedPreferences prefs = getActivity().getSharedPreferences(mMainPreferences,
                Context.MODE_PRIVATE);

        // Defaults to white; animatedChangeClockColor rewrites this preference on each color
        // change.
        int clockColor = prefs.getInt("clock_color", Color.WHITE);
        if (clockColor == COLOR_ORANGE_OLD)
            clockColor = COLOR_ORANGE;
        boolean is24HourMode = Utils.is24HourTime(getActivity());

        ViewGroup contentView = (ViewGroup) sleepLayout.findViewById(R.id.SleepView);
        contentView.setVisibility(View.VISIBLE);

        DigitalClockView clockView = (DigitalClockView) sleepLayout
                .findViewById(R.id.SleepView_ClockView);
        clockView.setVisibility(View.VISIBLE);
        clockView.setColor(clockColor);
        clockView.set24Hour(is24HourMode);
        // prevent_clock_burn turns on clock movement, which is left off in alarm mode.
        if (mAlarmMode == false) {
            clockView.setMoveClock(prefs.getBoolean("prevent_clock_burn", false));
        }

        dimView = sleepLayout.findViewById(R.id.SleepView_DimView);
        if (dimView != null) {
            // Starts fully transparent until setBrightness gives it an alpha.
            dimView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        }

        ImageButton tButton = (ImageButton) sleepLayout.findViewById(R.id.SleepView_TwitterButton);
        tButton.setVisibility(View.VISIBLE);
        // The tag picks the service in mSocialListener: 0 posts to Twitter, 1 to Facebook;
        // animatedChangeClockColor copies these tags onto replacement buttons.
        tButton.setTag(Integer.valueOf(0));
        tButton.setOnClickListener(mSocialListener);
        // MULTIPLY tints the icon with the clock color so the buttons match the clock.
        tButton.setColorFilter(clockColor, PorterDuff.Mode.MULTIPLY);
        if (mAlarmMode == true)
            tButton.setVisibility(View.INVISIBLE);

        ImageButton fButton = (ImageButton) sleepLayout.findViewById(R.id.SleepView_FacebookButton);
        fButton.setVisibility(View.VISIBLE);
        fButton.setTag(Integer.valueOf(1));
        fButton.setOnClickListener(mSocialListener);
        fButton.setColorFilter(clockColor, PorterDuff.Mode.MULTIPLY);
        if (mAlarmMode == true)
            fButton.setVisibility(View.INVISIBLE);

        return sleepLayout;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Hide the action bar
        SherlockFragmentActivity p_activity = getSherlockActivity();
        Utils.hideActionBar(p_activity);

        // Hide the notification bar area to increase space on the screen
        p_activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Dims the navigation bar; onStop passes 0 to clear the flag.
        Utils.setNavBarFlag(p_activity, View.SYSTEM_UI_FLAG_LOW_PROFILE);

        // Let the sensor decide the orientation
        p_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // Hide the support action bar as well
        ActionBar bar = p_activity.getSupportActionBar();
        if (bar != null)
            bar.hide();

        EasyTracker tracker = EasyTracker.getInstance();
        tracker.setContext(p_activity);

        // Reports a screen view to analytics each time the fragment starts.
        EasyTracker.getTracker().sendView("Sleep View");

        // Brightness is applied only outside alarm mode: a saved level when saveClockBrightness is
        // on, otherwise one derived from the system setting.
        if (mAlarmMode == false) {
            SharedPreferences wlPrefs = p_activity.getSharedPreferences("WhiteNoiseLite",
                    Context.MODE_PRIVATE);
            try {
                if (wlPrefs.getBoolean("saveClockBrightness", false) == true) {
                    float newBrightness = wlPrefs.getFloat("clockBrightnessValue", 1.0f);
                    setBrightness(newBrightness);
                } else {
                    float brightness = Settings.System.getFloat(p_activity.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS);
                    // Maps the system setting (0 to 255) to 0.5 plus a fraction, so the clock
                    // never starts in the darkened range; e.g. 100 gives 0.75, and 255 gives
                    // 1.1375, clamped to 1.
                    setBrightness(0.5f + (brightness / 400.0f));
                }
            } catch (Settings.SettingNotFoundException e) {
                // With no system brightness setting the window brightness is left untouched.
                Log.e(TAG, "Error retrieving brightness = " + e.getMessage());
            }
        }

        // Reapplies clock color and movement on each start, picking up preference changes made
        // since the view was created.
        RelativeLayout topLayout = (RelativeLayout) getView().findViewById(R.id.SleepView);
        DigitalClockView activeClock = (DigitalClockView) topLayout
                .findViewById(R.id.SleepView_ClockView);
        SharedPreferences prefs = p_activity.getSharedPreferences(mMainPreferences,
                Context.MODE_PRIVATE);
        int clockColor = prefs.getInt("clock_color", Color.WHITE);
        if (clockColor == COLOR_ORANGE_OLD)
            clockColor = COLOR_ORANGE;
        activeClock.setColor(clockColor);
        if (mAlarmMode == false) {
            activeClock.setMoveClock(prefs.getBoolean("prevent_clock_burn", false));
        }

        // Setup the time update receiver
        IntentFilter intent_filter = new IntentFilter();
        intent_filter.addAction(Intent.ACTION_TIME_TICK);
        // TIME_TICK arrives once a minute and drives updateSocialButtons; onStop unregisters this
        // receiver.
        p_activity.registerReceiver(mTimeReceiver, intent_filter);

        // Attempt to share to all auto services when the view is started.
        if (shouldAutoShareFacebook()) {
            postToFacebook();
        }

        if (shouldAutoShareTwitter()) {
            postToTwitter();
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        SherlockFragmentActivity p_activity = getSherlockActivity();

        // Return to portrait orientation
        p_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Show the notification bar area
        p_activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Utils.showActionBar(p_activity);

        Utils.setNavBarFlag(p_activity, 0);

        // Show the support action bar
        ActionBar bar = p_activity.getSupportActionBar();
        if (bar != null)
            bar.show();

        // Hands screen brightness back to the system and clears the button backlight override set
        // when a touch ends.
        resumeUserBrightness();
        setButtonBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);

        // Must stay paired with registration in onStart; unregistering a receiver that is not
        // registered throws.
        p_activity.unregisterReceiver(mTimeReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        DigitalClockView clockView = (DigitalClockView) getView().findViewById(
                R.id.SleepView_ClockView);
        // onPause hides the clock, so it is shown again here.
        clockView.setVisibility(View.VISIBLE);

        // Since we may resume from a share dialog,
        // force an immediate social update check
        updateSocialButtons();

        // Start the fade-out event after the view is resumed
        resetSocialButtons();

    }

    @Override
    public void onPause() {
        DigitalClockView clockView = (DigitalClockView) getView().findViewById(
                R.id.SleepView_ClockView);
        // The clock is hidden while paused, and the hide timer is cancelled so no new fade-out is
        // scheduled off screen.
        clockView.setVisibility(View.INVISIBLE);

        if (mHideTimer != null) {
            mHideTimer.cancel();
            mHideTimer = null;
        }

        super.onPause();
    }

    /**
     * Read only when a message is built, so it may change between posts.
     */
    public void setCurrentSoundInfo(SoundScene sound) {
        mCurrentSoundInfo = sound;
    }

    public void setMainPreferencesName(String mainPrefs) {
        mMainPreferences = mainPrefs;
    }

    /**
     * The URL and name are appended to every share message.
     */
    public void setAppURL(String url) {
        mAppURL = url;
    }

    public void setAppName(String name) {
        mAppName = name;
    }

    /**
     * Turning alarm mode on hides both share buttons and stops clock movement at once; turning it
     * off restores nothing here, so the buttons return only through a later resetSocialButtons.
     * getView() is dereferenced, so the view has to exist.
     */
    public void setAlarmMode(boolean enabled) {
        mAlarmMode = enabled;
        if (mAlarmMode == true) {
            RelativeLayout topLayout = (RelativeLayout) getView().findViewById(R.id.SleepView);
            if (topLayout != null) {
                ImageButton activeTwitterButton = (ImageButton) topLayout
                        .findViewById(R.id.SleepView_TwitterButton);

                ImageButton activeFacebookButton = (ImageButton) topLayout
                        .findViewById(R.id.SleepView_FacebookButton);

                DigitalClockView activeClock = (DigitalClockView) topLayout
                        .findViewById(R.id.SleepView_ClockView);

                if (activeTwitterButton != null)
                    activeTwitterButton.setVisibility(View.INVISIBLE);
                if (activeFacebookButton != null)
                    activeFacebookButton.setVisibility(View.INVISIBLE);
                if (activeClock != null) {
                    activeClock.setMoveClock(false);
                }
            }
        }
    }

    /**
     * Clears the per-window brightness override so the system setting applies again; mSleepAlpha
     * keeps its value.
     */
    public void resumeUserBrightness() {
        Activity p_activity = getActivity();
        Window win = p_activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        winParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        win.setAttributes(winParams);
    }

    /**
     * Clamps the level to 0..1, optionally saves it, and splits it at 0.5: above that the window
     * brightness rises from 0.05 to 1.0, below it the window stays at 0.05 and the overlay darkens
     * instead.
     */
    public void setBrightness(float brightness) {
        float newBrightness = brightness;
        if (newBrightness > 1.0f)
            newBrightness = 1.0f;
        else if (newBrightness < 0.0f)
            newBrightness = 0.0f;

        Activity p_activity = getActivity();
        SharedPreferences wlPrefs = p_activity.getSharedPreferences("WhiteNoiseLite",
                Context.MODE_PRIVATE);
        if (wlPrefs.getBoolean("saveClockBrightness", false) == true) {
            // When saving is on, each move event of a drag writes the preference synchronously.
            wlPrefs.edit().putFloat("clockBrightnessValue", newBrightness).commit();
        }

        mSleepAlpha = newBrightness;

        // Window brightness is 0.05 at or below level 0.5, then 0.05 + (level - 0.5) × 1.9; e.g.
        // 0.75 gives 0.525 and 1.0 gives exactly 1.0.
        float bright = 0.05f;
        if (mSleepAlpha > 0.5) {
            bright += (mSleepAlpha - 0.5f) * 0.95f * 2.0f;
            if (bright > 1.0f)
                bright = 1.0f;
        }

        // Below 0.5 the concentration equals twice the level, otherwise 1; e.g. level 0.25 gives
        // 0.5.
        float dimConcentration = 1.0f;
        if (mSleepAlpha < 0.5) {
            float dimNumber = 0.5f - mSleepAlpha;
            dimNumber *= 2.0f;
            dimConcentration -= dimNumber;

            if (dimConcentration < 0.0f)
                dimConcentration = 0.0f;
        }

        // Adjust the actual screen brightness.
        Window win = p_activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        winParams.screenBrightness = bright;
        win.setAttributes(winParams);

        // Adjust the dim view alpha
        if (dimView != null) {
            // Overlay alpha is 230 × (1 - concentration), capped at 230 of 255 so the overlay
            // never turns fully opaque; e.g. level 0.25 gives 115, level 0 gives 230 and 0.5 or
            // above gives 0.
            int amount = (int) (230.0f - (230.0f * dimConcentration));
            if (amount > 230)
                amount = 230;
            if (amount < 0)
                amount = 0;
            dimView.setBackgroundColor(Color.argb(amount, 0, 0, 0));
        }
    }

    /**
     * Sets WindowManager.LayoutParams.buttonBrightness through reflection; if the field cannot be
     * set, the error is logged and the attributes are applied without it. 0 turns the backlight
     * off and BRIGHTNESS_OVERRIDE_NONE returns it to system control.
     */
    public void setButtonBrightness(float brightness) {
        float newBrightness = brightness;

        Activity p_activity = getActivity();
        Window win = p_activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();

        try {
            Field field = winParams.getClass().getField("buttonBrightness");
            field.set(winParams, newBrightness);
        } catch (Exception e) {
            Log.e(TAG, "Error setting button brightness: " + e.getMessage());
        }

        win.setAttributes(winParams);
    }

    /**
     * Detects single taps and horizontal flings on the sleep view, ahead of the drag logic in the
     * touch listener.
     */
    private GestureDetector mGestures = new GestureDetector(getActivity(),
            new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Taps are passed to the hosting activity's onTouchEvent and reported handled,
                    // so the drag logic skips them.
                    SleepFragment.this.getActivity().onTouchEvent(e);
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                        float velocityY) {

                    boolean handled = false;

                    // A fling counts as interaction and restarts the button hide countdown.
                    resetSocialButtons();

                    // Reported handled even when too short or slow to change color, so the drag
                    // code does not treat the release as a brightness change.
                    if (e1 != null && e2 != null) {
                        handled = true;

                        // A color change needs more than 100 px of horizontal travel and more than
                        // 400 px/s; e.g. a 150 px swipe right at 600 px/s steps back one color,
                        // while 80 px or 300 px/s changes nothing.
                        int xDistance = Math.abs((int) (e1.getX() - e2.getX()));
                        if (velocityX > 400.0f && xDistance > 100) {
                            animatedChangeClockColor(DIRECTION_RIGHT);
                        } else if (velocityX < -400.0f && xDistance > 100) {
                            animatedChangeClockColor(DIRECTION_LEFT);
                        }
                    }

                    return handled;
                }

            });

    /**
     * Replaces the clock and both share buttons with new views in the next color, slides the new
     * ones in and the old ones out, and stores the color so later views and starts use it.
     */
    private void animatedChangeClockColor(int direction) {
        Activity p_activity = getActivity();
        RelativeLayout topLayout = (RelativeLayout) getView().findViewById(R.id.SleepView);
        DigitalClockView activeClock = (DigitalClockView) topLayout
                .findViewById(R.id.SleepView_ClockView);

        ImageButton activeTwitterButton = (ImageButton) topLayout
                .findViewById(R.id.SleepView_TwitterButton);

        ImageButton activeFacebookButton = (ImageButton) topLayout
                .findViewById(R.id.SleepView_FacebookButton);

        // If the current color matches no case, both switches leave newColor as white.
        int currentColor = activeClock.getColor();
        int newColor = Color.WHITE;

        // Setup the animation calls to occur based on the
        // direction
        Animation inAnim;
        Animation outAnim;

        // LEFT runs white, red, orange, yellow, green, blue, 0xFFFF00FF and back to white; the
        // RIGHT switch walks the same cycle in reverse.
        if (direction == DIRECTION_LEFT) {
            inAnim = AnimationUtils.loadAnimation(p_activity, R.anim.slide_in_right);
            outAnim = AnimationUtils.loadAnimation(p_activity, R.anim.slide_out_left);
            // fillAfter holds the outgoing views at their end position until they are removed.
            outAnim.setFillAfter(true);

            switch (currentColor) {
                case Color.WHITE:
                    newColor = Color.RED;
                    break;

                case Color.RED:
                    newColor = COLOR_ORANGE;
                    break;

                case COLOR_ORANGE:
                    newColor = Color.YELLOW;
                    break;

                case Color.YELLOW:
                    newColor = Color.GREEN;
                    break;

                case Color.GREEN:
                    newColor = Color.BLUE;
                    break;

                case Color.BLUE:
                    newColor = 0xFFFF00FF;
                    break;

                case 0xFFFF00FF:
                    newColor = Color.WHITE;
                    break;
            }
        } else {
            inAnim = AnimationUtils.loadAnimation(p_activity, R.anim.slide_in_left);
            outAnim = AnimationUtils.loadAnimation(p_activity, R.anim.slide_out_right);
            outAnim.setFillAfter(true);

            switch (currentColor) {
                case Color.WHITE:
                    newColor = 0xFFFF00FF;
                    break;

                case Color.RED:
                    newColor = Color.WHITE;
                    break;

                case COLOR_ORANGE:
                    newColor = Color.RED;
                    break;

                case Color.YELLOW:
                    newColor = COLOR_ORANGE;
                    break;

                case Color.GREEN:
                    newColor = Color.YELLOW;
                    break;

                case Color.BLUE:
                    newColor = Color.GREEN;
                    break;

                case 0xFFFF00FF:
                    newColor = Color.BLUE;
                    break;
            }
        }

        // Set color for next time.
        SharedPreferences prefs = p_activity.getSharedPreferences(mMainPreferences,
                Context.MODE_PRIVATE);
        prefs.edit().putInt("clock_color", newColor).commit();

        // Setup the new clock.
        final DigitalClockView newClock = new DigitalClockView(p_activity);
        newClock.set24Hour(Utils.is24HourTime(p_activity));
        newClock.setColor(newColor);
        // Copying the layout params and id puts the new clock in the old one's place, and id
        // lookups still find a clock once the old one is removed.
        newClock.setLayoutParams(activeClock.getLayoutParams());
        newClock.setId(activeClock.getId());
        if (mAlarmMode == false) {
            newClock.setMoveClock(prefs.getBoolean("prevent_clock_burn", false));
        }

        // Setup the new twitter button.
        RelativeLayout.LayoutParams twitterParams = new RelativeLayout.LayoutParams(
                activeTwitterButton.getLayoutParams());
        // The copied params are re-anchored to the bottom-right corner.
        twitterParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        twitterParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        final ImageButton newTwitterButton = new ImageButton(p_activity);
        newTwitterButton.setBackgroundResource(android.R.color.transparent);
        newTwitterButton.setOnClickListener(mSocialListener);
        newTwitterButton.setTag(activeTwitterButton.getTag());
        newTwitterButton.setLayoutParams(twitterParams);
        newTwitterButton.setId(activeTwitterButton.getId());
        // The enabled state is carried over so the posting cooldown survives the swap.
        newTwitterButton.setEnabled(activeTwitterButton.isEnabled());

        newTwitterButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        newTwitterButton.setPadding(0, 0, 0, 0);

        Bitmap bm = null;

        // During the slide an enabled button shows the outlined bitmap and a disabled one the
        // filled bitmap.
        if (newTwitterButton.isEnabled()) {
            bm = BitmapFactory.decodeResource(getActivity().getResources(),
                    R.drawable.twitter_bird_outlined);
        } else {
            bm = BitmapFactory.decodeResource(getActivity().getResources(),
                    R.drawable.twitter_bird_filled);

        }

        BitmapDrawable bmd = new BitmapDrawable(getActivity().getResources(), bm);

        newTwitterButton.setImageDrawable(bmd);
        newTwitterButton.setColorFilter(newColor, PorterDuff.Mode.MULTIPLY);

        // Setup the new facebook button
        RelativeLayout.LayoutParams fbParams = new RelativeLayout.LayoutParams(
                activeFacebookButton.getLayoutParams());
        fbParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        fbParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        final ImageButton newFacebookButton = new ImageButton(p_activity);
        newFacebookButton.setBackgroundResource(android.R.color.transparent);
        newFacebookButton.setOnClickListener(mSocialListener);
        newFacebookButton.setTag(activeFacebookButton.getTag());
        newFacebookButton.setLayoutParams(fbParams);
        newFacebookButton.setId(activeFacebookButton.getId());
        newFacebookButton.setEnabled(activeFacebookButton.isEnabled());

        newFacebookButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        newFacebookButton.setPadding(0, 0, 0, 0);

        Bitmap fBm = null;

        if (newFacebookButton.isEnabled()) {
            fBm = BitmapFactory.decodeResource(getActivity().getResources(),
                    R.drawable.facebook_outlined);
        } else {
            fBm = BitmapFactory.decodeResource(getActivity().getResources(),
                    R.drawable.facebook_filled);

        }

        BitmapDrawable fBmd = new BitmapDrawable(getActivity().getResources(), fBm);

        newFacebookButton.setImageDrawable(fBmd);
        newFacebookButton.setColorFilter(newColor, PorterDuff.Mode.MULTIPLY);

        // Inserted at indexes 0 to 2, so the new views are drawn beneath the existing children.
        topLayout.addView(newClock, 0);
        topLayout.addView(newTwitterButton, 1);
        topLayout.addView(newFacebookButton, 2);

        // Animate the color change.
        final int finalNewColor = newColor;
        // When the slide-in ends, the static bitmaps are swapped for the selector drawables, the
        // tint is reapplied and the hide countdown restarts; the work is posted through
        // mViewHandler so it runs after the callback returns.
        inAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                mViewHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        newFacebookButton
                                .setImageResource(R.drawable.button_facebook_selector);
                        newFacebookButton.setColorFilter(finalNewColor, PorterDuff.Mode.MULTIPLY);

                        newTwitterButton.setImageResource(R.drawable.button_twitter_selector);
                        newTwitterButton.setColorFilter(finalNewColor, PorterDuff.Mode.MULTIPLY);

                        resetSocialButtons();

                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

        // When the slide-out ends, the old views are removed, leaving one clock and one pair of
        // buttons; removal is posted instead of being done inside the animation callback.
        outAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                mViewHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        topLayout.removeView(activeClock);
                        topLayout.removeView(activeTwitterButton);
                        topLayout.removeView(activeFacebookButton);
                    }
                });

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        // One animation instance is shared by the three incoming views and another by the three
        // outgoing ones.
        newClock.startAnimation(inAnim);
        newTwitterButton.startAnimation(inAnim);
        newFacebookButton.startAnimation(inAnim);

        activeClock.startAnimation(outAnim);
        activeTwitterButton.startAnimation(outAnim);
        activeFacebookButton.startAnimation(outAnim);
    }

    /**
     * Builds the message, records the post time, disables the button and hands the message to the
     * Facebook helper. The time is recorded at the attempt, so the one-hour limit counts from the
     * attempt whatever the outcome.
     */
    protected void postToFacebook() {
        if (mAlarmMode == true)
            return;

        final Activity p_activity = getActivity();
        if (p_activity == null)
            return;

        String message = "I'm falling asleep listening to sounds from " + mAppName
                + " by Acme Labs.\n\n" + mAppURL;

        // Content type 1 is a custom mix, 0 a single sound
        if (mCurrentSoundInfo != null) {
            // Any other content type keeps the generic message.
            if (mCurrentSoundInfo.getContentType() == 1) {
                message = "I'm falling asleep listening to a custom mix from " + mAppName
                        + " by Acme Labs.\n\n" + mAppURL;
            } else if (mCurrentSoundInfo.getContentType() == 0) {
                message = "I'm falling asleep listening to the " + mCurrentSoundInfo.getLabel()
                        + " sound from " + mAppName + " by Acme Labs.\n\n" + mAppURL;
            }
        }

        SharedPreferences prefs = p_activity.getSharedPreferences("WNSocialPrefs",
                Context.MODE_PRIVATE);
        long now = new Date().getTime();
        // This timestamp drives shouldAutoShareFacebook and updateSocialButtons.
        prefs.edit().putLong("fbLastUpdate", now).commit();

        ImageButton fbButton = (ImageButton) getView().findViewById(R.id.SleepView_FacebookButton);
        // Stays disabled until updateSocialButtons sees that an hour has passed.
        fbButton.setEnabled(false);

        EasyTracker.getTracker().sendSocial("Facebook", "Post", message);

        // The helper is given the current activity before each post.
        FacebookHelper.sharedHelper().setActivity(p_activity);
        FacebookHelper.sharedHelper().postMessage(message, new FacebookHelper.FacebookPostListener() {

            @Override
            public void onPostStarted() {
                // Each callback fetches the activity again and skips the toast if the fragment has
                // been detached meanwhile.
                Activity p_activity = getActivity();
                if (p_activity != null) {
                    Toast.makeText(p_activity, "Updating Facebook...", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onPostSuccess() {
                Activity p_activity = getActivity();
                if (p_activity != null) {
                    Toast.makeText(p_activity, "Facebook successfully updated.",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onPostFailed(String reason) {
                Activity p_activity = getActivity();
                if (p_activity != null) {
                    String failMsg = "Facebook update failed.";
                    // The reason is appended only when it is non-empty.
                    if (reason != null && reason.length() > 0) {
                        failMsg += " " + reason;
                    }
                    Toast.makeText(p_activity, failMsg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onPostError(String error) {
                Activity p_activity = getActivity();
                if (p_activity != null) {
                    Toast.makeText(p_activity, "Facebook communication error. Try again later.",
                            Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    /**
     * Same flow as postToFacebook, keyed on twitterLastUpdate and using the Twitter helper and
     * button.
     */
    protected void postToTwitter() {
        if (mAlarmMode == true)
            return;

        final Activity p_activity = getActivity();
        if (p_activity == null)
            return;

        String message = "I'm falling asleep listening to sounds from " + mAppName
                + " by Acme Labs.\n\n " + mAppURL;

        // Content type 1 is a custom mix, 0 a single sound
        if (mCurrentSoundInfo != null) {
            if (mCurrentSoundInfo.getContentType() == 1) {
                message = "I'm falling asleep listening to a custom mix from " + mAppName
                        + " by Acme Labs.\n\n" + mAppURL;

            } else if (mCurrentSoundInfo.getContentType() == 0) {
                message = "I'm falling asleep listening to the " + mCurrentSoundInfo.getLabel()
                        + " sound from " + mAppName + " by Acme Labs.\n\n" + mAppURL;
            }
        }

        SharedPreferences prefs = p_activity.getSharedPreferences("WNSocialPrefs",
                Context.MODE_PRIVATE);
        long now = new Date().getTime();
        prefs.edit().putLong("twitterLastUpdate", now).commit();

        ImageButton twitterButton = (ImageButton) getView().findViewById(
                R.id.SleepView_TwitterButton);
        twitterButton.setEnabled(false);

        EasyTracker.getTracker().sendSocial("Twitter", "Tweet", message);

        TwitterHelper.sharedHelper().setActivity(p_activity);
        TwitterHelper.sharedHelper().postMessage(message, new TwitterHelper.TwitterPostListener() {

            @Override
            public void onPostStarted() {
                Activity p_activity = getActivity();
                if (p_activity != null) {
                    Toast.makeText(p_activity, "Updating Twitter...", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onPostSucceed() {
                Activity p_activity = getActivity();
                if (p_activity != null) {
                    Toast.makeText(p_activity, "Twitter successfully updated.",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onPostFailed(String reason) {
                Activity p_activity = getActivity();
                if (p_activity != null) {
                    String failMsg = "Twitter update failed.";
                    if (reason != null && reason.length() > 0) {
                        failMsg += " " + reason;
                    }
                    Toast.makeText(p_activity, failMsg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String error) {
                Activity p_activity = getActivity();
                if (p_activity != null) {
                    Toast.makeText(p_activity, "Twitter communication error. Try again later.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * True only outside alarm mode when sleep_auto_share is on, the helper is authorized and
     * fbLastUpdate is at least an hour old. With no stored time it returns false, so automatic
     * posts start only after a post has been recorded; e.g. a last post 90 minutes ago gives
     * 5,400,000 ≥ 3,600,000 ms and allows posting.
     */
    private boolean shouldAutoShareFacebook() {

        if (mAlarmMode == true)
            return false;

        boolean ret = false;

        Activity p_activity = getActivity();
        SharedPreferences prefs = p_activity.getSharedPreferences(mMainPreferences,
                Context.MODE_PRIVATE);
        SharedPreferences socialPrefs = p_activity.getSharedPreferences("WNSocialPrefs",
                Context.MODE_PRIVATE);
        boolean didPost = false;

        boolean autoFacebook = prefs.getBoolean("sleep_auto_share", false);
        boolean fbAuth = FacebookHelper.sharedHelper().isAuthorized();
        long time = (new Date()).getTime();
        if (socialPrefs.contains("fbLastUpdate")) {
            // The default is never used because contains was checked first.
            long postTime = socialPrefs.getLong("fbLastUpdate", time);
            if ((time - postTime) >= ((long) POST_TIME_LIMIT * 1000))
                didPost = true;
            else
                didPost = false;

        }

        if (autoFacebook == true && fbAuth == true && didPost == true) {
            ret = true;
        }

        return ret;
    }

    private boolean shouldAutoShareTwitter() {
        if (mAlarmMode == true)
            return false;

        boolean ret = false;

        Activity p_activity = getActivity();
        SharedPreferences prefs = p_activity.getSharedPreferences(mMainPreferences,
                Context.MODE_PRIVATE);
        SharedPreferences socialPrefs = p_activity.getSharedPreferences("WNSocialPrefs",
                Context.MODE_PRIVATE);
        boolean didPost = false;

        // Both services are governed by the same sleep_auto_share preference.
        boolean autoTwitter = prefs.getBoolean("sleep_auto_share", false);
        boolean twAuth = TwitterHelper.sharedHelper().isAuthorized();

        long time = (new Date()).getTime();
        if (socialPrefs.contains("twitterLastUpdate") == true) {
            long postTime = socialPrefs.getLong("twitterLastUpdate", time);
            if ((time - postTime) >= ((long) POST_TIME_LIMIT * 1000))
                didPost = true;
            else
                didPost = false;

        }

        if (autoTwitter == true && twAuth == true && didPost == true) {
            ret = true;
        }

        if (mAlarmMode == true)
            ret = false;

        return ret;
    }

    /**
     * Routes a share-button click by its tag; tags other than 0 or 1 do nothing beyond restarting
     * the hide countdown.
     */
    private View.OnClickListener mSocialListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            resetSocialButtons();

            Integer val = (Integer) v.getTag();
            if (val.intValue() == 0) {
                postToTwitter();
            } else if (val.intValue() == 1) {
                postToFacebook();
            }
        }
    };

    private BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Refresh the social button state every minute
            if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
                updateSocialButtons();
            }
        }

    };

    /**
     * Enables each button once its last post is at least an hour old and disables it otherwise; a
     * service with no stored time keeps its current state. E.g. a post 30 minutes ago gives
     * 1,800,000 < 3,600,000 ms, so the button is disabled.
     */
    private void updateSocialButtons() {
        if (mAlarmMode == true)
            return;

        long time = (new Date()).getTime();
        SharedPreferences socialPrefs = getActivity().getSharedPreferences("WNSocialPrefs",
                Context.MODE_PRIVATE);
        ImageButton twitterButton = (ImageButton) getView().findViewById(
                R.id.SleepView_TwitterButton);
        if (socialPrefs.contains("twitterLastUpdate") == true) {
            long postTime = socialPrefs.getLong("twitterLastUpdate", time);
            if ((time - postTime) >= ((long) POST_TIME_LIMIT * 1000)) {
                twitterButton.setEnabled(true);
            } else {
                twitterButton.setEnabled(false);
            }

        }

        socialPrefs = getActivity().getSharedPreferences("WNSocialPrefs", Context.MODE_PRIVATE);
        ImageButton facebookButton = (ImageButton) getView().findViewById(
                R.id.SleepView_FacebookButton);
        if (socialPrefs.contains("fbLastUpdate") == true) {
            long postTime = socialPrefs.getLong("fbLastUpdate", time);
            if ((time - postTime) >= ((long) POST_TIME_LIMIT * 1000)) {
                facebookButton.setEnabled(true);
            } else {
                facebookButton.setEnabled(false);
            }

        }
    }

    /**
     * Fades the share buttons back in when hidden, then restarts a five-second countdown that
     * fades them out, so they disappear five seconds after the last interaction.
     */
    private void resetSocialButtons() {
        if (mAlarmMode == true)
            return;

        View rootView = getView();
        if (rootView == null)
            return;

        RelativeLayout topLayout = (RelativeLayout) rootView.findViewById(R.id.SleepView);

        if (topLayout == null)
            return;

        final ImageButton twitterButton = (ImageButton) topLayout
                .findViewById(R.id.SleepView_TwitterButton);

        final ImageButton facebookButton = (ImageButton) topLayout
                .findViewById(R.id.SleepView_FacebookButton);

        // Restore and animate View.
        if (twitterButton.getVisibility() == View.INVISIBLE
                || facebookButton.getVisibility() == View.INVISIBLE) {

            // If either button is hidden, both fade in; visibility is set when the animation
            // starts so they appear as the fade begins.
            Activity p_activity = getActivity();
            Animation fadeInAnim = AnimationUtils.loadAnimation(p_activity, R.anim.fade_in);
            fadeInAnim.setFillAfter(true);

            fadeInAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    twitterButton.setVisibility(View.VISIBLE);
                    facebookButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });

            facebookButton.startAnimation(fadeInAnim);
            twitterButton.startAnimation(fadeInAnim);
        }

        // Start the fade-out timer to hide them after 5 seconds
        if (mHideTimer != null) {
            // Cancelling the previous timer means only the latest call's countdown takes effect.
            mHideTimer.cancel();
            mHideTimer = null;
        }

        mHideTimer = new Timer();
        // The Timer task runs on a background thread, so the animation is moved to the UI thread,
        // and the activity is checked again there because the fragment may detach in between.
        mHideTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                Activity p_activity = getActivity();
                if (p_activity != null) {

                    p_activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Activity p_activity = getActivity();
                            if (p_activity != null) {
                                Animation fadeOutAnim = AnimationUtils.loadAnimation(
                                        p_activity, R.anim.fade_out);
                                fadeOutAnim.setFillAfter(true);

                                fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // Marked invisible after fading out so the next
                                        // resetSocialButtons call sees them hidden and fades them
                                        // back in.
                                        twitterButton.setVisibility(View.INVISIBLE);
                                        facebookButton.setVisibility(View.INVISIBLE);
                                    }
                                });

                                twitterButton.startAnimation(fadeOutAnim);
                                facebookButton.startAnimation(fadeOutAnim);
                            }
                        }
                    });
                }
            }
        }, 5000);
    }
}
