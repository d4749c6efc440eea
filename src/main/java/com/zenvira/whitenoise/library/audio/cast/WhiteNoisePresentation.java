/*
 * Shows a sound scene's picture, name, description and play time on a Cast display, and dims the
 * screen once no new scene has arrived for a minute. A scene can arrive before or after onCreate:
 * setDisplayedSoundScene always stores it, but refreshView draws only once the layout exists, so a
 * scene set early is drawn when onCreate runs. Both onCreate and each scene change call resetFade,
 * which fades the dimmer out and restarts the sleep timer. When the timer fires, the dimmer fades
 * in and the timer clears itself. onStop cancels any pending timer.
 */
package com.zenvira.whitenoise.library.audio.cast;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.cast.CastPresentation;
import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.SoundScene;

/**
 * Handles the remote display on the media route device.
 */
public class WhiteNoisePresentation extends CastPresentation {
    public final static String TAG = "WhiteNoisePresentation";

    /**
     * In seconds; startSleepTimer multiplies by 1000, so the delay posted is 60 * 1000 = 60000 ms.
     */
    private static final int AUTO_SLEEP_TIME = 60;

    /**
     * Non-null only while a sleep is pending; stopSleepTimer uses null to mean no timer is
     * running.
     */
    private Handler mSleepHandler;
    /**
     * One final instance, so removeCallbacks in stopSleepTimer matches exactly the runnable that
     * was posted.
     */
    private final Runnable mSleepRunnable = new Runnable() {
        @Override
        public void run() {
            fadeInDimView();
            // Clears the handler after firing; the screen stays dimmed until the next resetFade.
            stopSleepTimer();
        }
    };

    private SoundScene mDisplayedScene;
    /**
     * Set in onCreate after setContentView; refreshView checks it so it never looks up labels
     * before the layout is inflated.
     */
    private boolean mViewCreated = false;

    public WhiteNoisePresentation(Context context, Display display, int theme) {
        super(context, display, theme);
    }

    /**
     * Animates alpha to 1 over 1000 ms, making the view VISIBLE when the animation starts so the
     * fade can be seen; nothing happens if the layout has no dimView.
     */
    private void fadeInDimView() {
        final View dimView = findViewById(R.id.dimView);
        if (dimView != null) {
            Log.d(TAG, "Fading in dimmer view.");
            dimView.animate()
                    .alpha(1.0f)
                    .setDuration(1000)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            dimView.setVisibility(View.VISIBLE);
                        }
                        @Override
                        public void onAnimationEnd(Animator animator) {
                        }
                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }
                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    }).start();
        }
    }

    /**
     * Reverse of fadeInDimView: alpha goes to 0 over 1000 ms, and the view becomes GONE only when
     * the animation ends, so the fade stays visible while it runs.
     */
    private void fadeOutDimView() {
        final View dimView = findViewById(R.id.dimView);
        if (dimView != null) {
            Log.d(TAG, "Fading out dimmer view.");
            dimView.animate()
                    .alpha(0.0f)
                    .setDuration(1000)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            dimView.setVisibility(View.GONE);
                        }
                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }
                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    }).start();
        }
    }

    private void refreshView() {
        // Nothing to draw yet; onCreate or setDisplayedSoundScene calls this again once both a
        // scene and the layout exist.
        if ((mDisplayedScene == null) || (!mViewCreated)) {
            return;
        }

        Context context = getContext();
        final TextView title = findViewById(R.id.titleLabel);
        final TextView description = findViewById(R.id.descriptionLabel);
        final TextView playTime = findViewById(R.id.playTimeLabel);
        ImageView imageView = findViewById(R.id.imageView);

        // Set our image
        imageView.setImageBitmap(SoundInfoUtils.getPictureForScene(context, mDisplayedScene));

        // Set our text fields
        title.setText(mDisplayedScene.name);
        description.setText(mDisplayedScene.description);

        // Update play time
        WhiteNoiseEngine.sharedInstance(context).getStatsEngine()
                .getPlayTimeDescription(mDisplayedScene, new WhiteNoiseDBAsync.DatabaseResultCallback<String>() {
            @Override
            public void onFailed(String error) {
                playTime.setVisibility(View.GONE);
            }
            @Override
            public void onCompleted(String result) {
                playTime.setText(result);
                playTime.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Undims the screen and restarts the full countdown, so each new scene gets another 60 seconds
     * before dimming.
     */
    private void resetFade() {
        fadeOutDimView();
        startSleepTimer();
    }

    /**
     * Returns the current displayed scene showing in presentation.
     */
    public SoundScene getDisplayedScene() {
        return mDisplayedScene;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cast_presentation);

        Window window = getWindow();
        if (window != null) {
            // Lets the window extend past the screen bounds.
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        // Must be set before refreshView, which otherwise returns without drawing.
        mViewCreated = true;
        refreshView();
        resetFade();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Keeps the sleep runnable from firing after the presentation has stopped.
        stopSleepTimer();
    }

    /**
     * Request a new white noise scene to be displayed.
     */
    public void setDisplayedSoundScene(SoundScene scene) {
        // Stored even before onCreate; the matching refreshView then returns early and the scene
        // is drawn during onCreate.
        mDisplayedScene = scene;
        resetFade();
        refreshView();
    }

    /**
     * Starts the sleep timer to make room display go to sleep after a certain amount of time.
     */
    public void startSleepTimer() {
        // Cancels any pending sleep first, so repeated calls leave only one runnable posted.
        stopSleepTimer();
        Log.d(TAG, "Starting sleep timer.");
        mSleepHandler = new Handler(Looper.getMainLooper());
        mSleepHandler.postDelayed(mSleepRunnable, (1000 * AUTO_SLEEP_TIME));
    }

    /**
     * Stops the sleep timer.
     */
    public void stopSleepTimer() {
        if (mSleepHandler != null) {
            Log.d(TAG, "Stopping sleep timer.");
            mSleepHandler.removeCallbacks(mSleepRunnable);
            mSleepHandler = null;
        }
    }
}
