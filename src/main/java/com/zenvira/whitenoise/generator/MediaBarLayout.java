/*
 * Shows a media bar with a play button, a volume SeekBar and a collapsible balance control, all
 * bound to the shared WhiteNoiseEngine. initViews inflates the layout, seeds both controls from
 * the engine and wires listeners that push each change to the engine and store it in
 * PreferenceStore as a float. A tap on the gesture catcher toggles the collapsible area between
 * zero height and 60 passed through getPixelsForDensity; the expanded and locked flags decide what
 * toggle, collapse and expand do. refreshState re-reads the engine to update the play icon and
 * both controls.
 */
package com.zenvira.whitenoise.generator;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.CommonUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

public class MediaBarLayout extends RelativeLayout {
    public MediaBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Views are inflated into this layout, so the findViewById calls below search the bar's own
     * children. The bar ends setup collapsed, without animation.
     */
    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.mediabar, this);
        findViewById(R.id.gestureCatcher).setOnClickListener(this::onGestureClick);

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);

        SeekBar volumeControl = findViewById(R.id.volumeControl);
        volumeControl.setMax(100);
        volumeControl.setProgress(engine.getVolume());
        CommonUtils.setSeekBarTintColor(volumeControl, Color.WHITE);
        volumeControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 75 becomes 0.75, which is both sent to the engine and saved as
                // engine_volume. Because fromUser is not checked, this also runs for programmatic
                // changes such as refreshState's setProgress.
                float volume = (float) progress / 100;
                engine.setVolume(volume);
                PreferenceStore store = PreferenceStore.defaultStore(getContext());
                store.putFloat("engine_volume", volume);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        GeneratorControlView balanceControl = findViewById(R.id.balanceControl);
        balanceControl.setBackgroundColor(Color.TRANSPARENT);
        balanceControl.setSeekBarColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        balanceControl.setLabelText(context.getString(R.string.balance));
        balanceControl.setValueRange(0, 100);
        balanceControl.setFrequencyRange(0, 100);
        // The control takes the engine's balance value, while the label beside it is computed from
        // the native balance.
        balanceControl.setCurrentValue(engine.getBalance());
        balanceControl.setShowIncrementButtons(false);
        balanceControl.setOnValueChangeListener(new GeneratorControlView.ValueChangeListener() {
            @Override
            public void onValueChangeStart(GeneratorControlView view) {

            }

            @Override
            public void onValueChangeEnd(GeneratorControlView view) {

            }

            @Override
            public void onValueChanged(GeneratorControlView view, int value, boolean fromUser) {
                // Each change goes to the engine first. The value is then converted with
                // appAudioValueToNative, and that converted value both picks the label and is
                // saved as engine_balance.
                engine.setBalance(value);
                float nativeValue = WhiteNoiseEngine.appAudioValueToNative(value);
                view.setValueText(MediaBarLayout.this.getBalanceLabel(nativeValue));
                PreferenceStore store = PreferenceStore.defaultStore(getContext());
                store.putFloat("engine_balance", nativeValue);
            }
        });

        balanceControl.setValueText(describeBalance(engine.getNativeBalance()));
        balanceControl.setValueTextFormat("");
        collapse(false);
    }

    private void onGestureClick(View view) {
        toggle(true);
    }

    /**
     * Maps a native balance to a side label. Values within ±0.1 read as centre, and the bounds at
     * ±0.5 fall into the centre-side bands: 0.3 and 0.5 give center-right, 0.6 gives right, -0.3
     * gives center-left, -0.7 gives left, and 0.1 gives center.
     */
    private String describeBalance(float value) {
        String res = "";
        Context context = getContext();
        double bal = value;
        if (bal > 0.1 && bal <= 0.5) {
            res = context.getString(R.string.center_right);
        } else if (bal > 0.5) {
            res = context.getString(R.string.right);
        } else if (bal < -0.1 && bal >= -0.5) {
            res = context.getString(R.string.center_left);
        } else if (bal < -0.5) {
            res = context.getString(R.string.left);
        } else {
            res = context.getString(R.string.center);
        }

        return res;
    }

    /**
     * expanded records the last requested state and is set as soon as collapse or expand is
     * called, even while an animation is still running. locked blocks both collapse and expand.
     */
    private boolean expanded = false;
    private boolean locked = false;

    /**
     * Shrinks the collapsible area to zero height and fades the balance control out, over 300 ms
     * when animated. It does nothing while locked.
     */
    public void collapse(boolean animated) {
        if (locked) {
            return;
        }

        ViewGroup mediaCollapsable = findViewById(R.id.mediaCollapsable);
        GeneratorControlView balanceControl = mediaCollapsable.findViewById(R.id.balanceControl);

        if (animated) {
            // The animation starts from the area's current measured height and writes the layout
            // height each frame, requesting layout so the change shows.
            ValueAnimator collapseAnim = ValueAnimator.ofInt(mediaCollapsable.getHeight(), 0);
            collapseAnim.addUpdateListener((ValueAnimator valueAnimator) -> {
                int value = (int) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams params = mediaCollapsable.getLayoutParams();
                params.height = value;
                mediaCollapsable.requestLayout();
            });

            collapseAnim.setDuration(300);
            collapseAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            collapseAnim.start();

            balanceControl.animate()
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(300)
                    .alpha(0.0f)
                    .start();
        } else {
            ViewGroup.LayoutParams params = mediaCollapsable.getLayoutParams();
            params.height = 0;
            mediaCollapsable.setTranslationY(0);
            balanceControl.setAlpha(0.0f);
        }
        expanded = false;
    }

    public void expand(boolean animated) {
        if (locked) {
            return;
        }
        ViewGroup mediaCollapsable = findViewById(R.id.mediaCollapsable);
        GeneratorControlView balanceControl = mediaCollapsable.findViewById(R.id.balanceControl);

        // The expanded height is 60 passed through getPixelsForDensity and rounded to whole
        // pixels.
        int desiredHeight = Math.round(Utils.getPixelsForDensity(getContext(), 60.0f));

        if (animated) {
            ValueAnimator expandAnim = ValueAnimator.ofInt(mediaCollapsable.getHeight(), desiredHeight);
            expandAnim.addUpdateListener((ValueAnimator valueAnimator) -> {
                int value = (int) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams params = mediaCollapsable.getLayoutParams();
                params.height = value;
                mediaCollapsable.requestLayout();
            });

            expandAnim.setDuration(300);
            expandAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            expandAnim.start();

            balanceControl.animate()
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(300)
                    .alpha(1.0f)
                    .start();

        } else {
            ViewGroup.LayoutParams params = mediaCollapsable.getLayoutParams();
            params.height = desiredHeight;
            balanceControl.setAlpha(1.0f);
        }
        expanded = true;
    }

    /**
     * Pulls the current state from the engine into the views, skipping any view not found; volume
     * goes straight into the seek bar's 0–100 progress.
     */
    public void refreshState() {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getContext());
        boolean isPlaying = engine.isPlaying();
        int volume = engine.getVolume();
        int balance = engine.getBalance();

        ImageButton playButton = findViewById(R.id.playButton);
        if (playButton != null) {
            playButton.setImageResource(isPlaying ? R.drawable.media_stat_pause : R.drawable.media_stat_play);
        }

        SeekBar volumeControl = findViewById(R.id.volumeControl);
        if (volumeControl != null) {
            volumeControl.setProgress(volume);
        }

        GeneratorControlView balanceControl = findViewById(R.id.balanceControl);
        if (balanceControl != null) {
            balanceControl.setCurrentValue(balance);
        }
    }

    /**
     * Chooses by the expanded flag, which flips when the call is made rather than when the
     * animation ends.
     */
    public void toggle(boolean animated) {
        if (expanded) {
            collapse(animated);
        } else {
            expand(animated);
        }
    }

    /**
     * Disabling hides the balance control and resets the engine balance to 0. Enabling only shows
     * and enables the control again, leaving the balance as it is.
     */
    public void setBalanceEnabled(boolean enabled) {
        GeneratorControlView balanceControl = findViewById(R.id.balanceControl);
        if (balanceControl != null) {
            balanceControl.setEnabled(enabled);
            balanceControl.setVisibility(enabled ? VISIBLE : GONE);
        }

        if (!enabled) {
            WhiteNoiseEngine.sharedInstance(getContext()).setBalance(0.0f);
        }
    }

    /**
     * Locking collapses the bar with animation before setting locked, because collapse returns
     * early once locked is true. Unlocking does not expand the bar. The ticTac view is hidden
     * while locked.
     */
    public void setMediaBarLocked(boolean locked) {
        if (locked) {
            collapse(true);
        }
        View ticTac = findViewById(R.id.ticTac);
        ticTac.setVisibility(locked ? GONE : VISIBLE);
        this.locked = locked;
    }

    /**
     * Package-private route to describeBalance, used by the balance listener through
     * MediaBarLayout.this.
     */
    String getBalanceLabel(float value){
        return describeBalance(value);
    }
}
