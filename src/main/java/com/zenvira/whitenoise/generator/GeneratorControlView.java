/*
 * Renders a labelled slider with plus and minus buttons for picking an integer, often a frequency,
 * and reports edits to one ValueChangeListener as start, change and end callbacks. Every edit path
 * (seek bar drag, button tap, typed dialog entry, setCurrentValue) goes through setValue, which
 * clamps the value, posts a change callback and calls updateViews to redraw. Callbacks are posted
 * to a Handler made in init, so they run on the thread that built the view. The seek bar can map
 * its position to the value along an exponential curve, with valueToProgress and progressToValue
 * converting between the two.
 */
package com.zenvira.whitenoise.generator;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvira.library.utils.ColorUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.InputDialog;
import com.zenvira.whitenoise.library.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GeneratorControlView extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Callbacks come in start, change, end order around a gesture; user is false only for
     * setCurrentValue and for the value sent when a listener is attached.
     */
    public interface ValueChangeListener {

        void onValueChangeStart(GeneratorControlView control);
        void onValueChanged(GeneratorControlView control, int value, boolean user);
        void onValueChangeEnd(GeneratorControlView control);

    }

    /**
     * Extra bounds on top of rangeMin and rangeMax; clampValue applies both pairs, so the tighter
     * one wins. With the defaults, values are capped at 100 until setValueRange is called.
     */
    private int minValue = 0;
    private int maxValue = 100;

    /**
     * Span the seek bar covers and the bounds quoted in the entry dialog; the defaults give a bar
     * maximum of 22030 with a step of 1.
     */
    private int rangeMin = 20;
    private int rangeMax = 22050;

    private int currentValue = 100;
    private int stepInterval = 1;

    private String labelText = "Label";
    private String valueText = "";

    private String valueTextFormat = "%d Hz";

    private boolean useExponentialScale = false;
    /**
     * Exponent used by both curve conversions; larger values give more of the bar to the low end
     * of the range.
     */
    private float exponentialCurve = 5.9f;

    private boolean enabled = true;
    private ColorFilter seekBarColorFilter = null;

    private boolean showIncrementButtons = true;
    private boolean showColorLabels = false;

    private ValueChangeListener listener;

    private SeekBar seekBar;
    private ImageButton plusButton;
    private ImageButton minusButton;
    private TextView valueLabelView;
    private TextView labelView;
    private ViewGroup colorLabelGroup;

    private Drawable thumbDrawable;
    private Drawable progressDrawable;

    private Timer timer;
    /**
     * Set by the first button tap of a burst and cleared when the timed end callback runs, so
     * repeated taps send only one start.
     */
    private boolean valueChanging;

    private Handler handler;

    private Dialog inputDialog = null;

	public GeneratorControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

    /**
     * Each click restarts this 300 ms timer, so a burst of taps gives one start and one end
     * callback. The task runs on the Timer thread, which is why its work is posted through the
     * handler.
     */
    private void scheduleValueChangeEnd() {
        cancelTimer();
        final Timer scheduled = new Timer();
        timer = scheduled;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    // The identity check drops a task whose timer was cancelled or replaced after
                    // it fired but before this post ran, and valueChanging stops a second end for
                    // a burst already closed.
                    if (timer == scheduled && valueChanging) {
                        notifyValueChangeEnd();
                        valueChanging = false;
                    }
                });
            }
        }, 300);
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Pushes every stored setting into the child views; each setter calls it, so order of setter
     * calls does not matter.
     */
    private void updateViews() {
        int value = getCurrentValue();

        if (seekBar != null) {
            int range = rangeMax - rangeMin;
            // Recomputed on each pass because setFrequencyRange and setStepInterval can change the
            // span after init.
            seekBar.setMax(range / stepInterval);

            // Linear example: rangeMin 20, step 1, value 1000 gives position 980. On the
            // exponential scale the value is first mapped back to a linear position in the same
            // units.
            int progress = useExponentialScale ? valueToProgress(currentValue) : currentValue;
            progress = (progress - rangeMin) / stepInterval;
            // Setting progress here makes onProgressChanged run with fromUser false, which it
            // ignores, so redraws cannot feed back into setValue.
            if (progress != seekBar.getProgress()) {
                seekBar.setProgress(progress);
            }

            applySeekBarTint(seekBar, seekBarColorFilter);
            seekBar.setEnabled(enabled);
        }

        if (valueLabelView != null) {
            if (valueTextFormat != null && valueTextFormat.length() > 0) {
                // Locale.US keeps ASCII digits whatever the device language; the default format
                // turns 440 into "440 Hz", and an empty or null format falls back to valueText.
                String text = String.format(Locale.US, valueTextFormat, value);
                valueLabelView.setText(text);
            } else {
                valueLabelView.setText(valueText);
            }
        }

        if (labelView != null) {
            labelView.setText(labelText);
        }

        if (colorLabelGroup != null) {
            colorLabelGroup.setVisibility(showColorLabels ? View.VISIBLE : View.GONE);
        }

        // Each button is disabled once the value reaches either of its bounds, whichever comes
        // first.
        setButtonEnabled(plusButton, enabled && value < rangeMax && value < maxValue);
        setButtonEnabled(minusButton, enabled && value > rangeMin && value > minValue);

    }

    /**
     * Range bounds are applied before the value bounds, so when the two pairs conflict minValue
     * and maxValue decide the result.
     */
    private int clampValue(int value) {
        value = (value > rangeMax) ? rangeMax : value;
        value = (value < rangeMin) ? rangeMin : value;

        value = (value > maxValue) ? maxValue : value;
        value = (value < minValue) ? minValue : value;

        return value;
    }

    // Maps a linear seek bar position onto the exponential value curve.
    private int progressToValue(float progress) {
        double exponent = exponentialCurve;

        double normalized = (progress - rangeMin) / (rangeMax - rangeMin);
        double logarithmic = (Math.exp(normalized * exponent) - 1.0) / (Math.exp(exponent) - 1.0);
        double value = rangeMin + logarithmic * (rangeMax - rangeMin);

        return (int) Math.round(value);
    }

    // Inverse of progressToValue: maps a value back to its linear seek bar position.
    private int valueToProgress(float value) {
        double exponent = exponentialCurve;
        double normalized = (value - rangeMin) / (rangeMax - rangeMin);
        // Solves the forward formula for the position: normalized input 0.0497 gives back about
        // 0.5 with curve 5.9.
        double exponential = Math.log(1.0 + normalized * (Math.exp(exponent) - 1.0)) / exponent;
        double progress = rangeMin + exponential * (rangeMax - rangeMin);

        return (int) Math.round(progress);
    }

    private void init(Context context) {
        // The no-argument Handler binds to the looper of the thread running the constructor, which
        // is where all callbacks later run.
        handler = new Handler();

        LayoutInflater.from(context).inflate(R.layout.generator_control_view, this, true);

        seekBar = findViewById(R.id.seekBar);
        if (seekBar != null) {
            int range = rangeMax - rangeMin;
            // Uses the default range and step, since no setter has run yet during construction.
            seekBar.setMax(range / stepInterval);
            seekBar.setOnSeekBarChangeListener(this);
        }

        plusButton = findViewById(R.id.plusButton);
        if (plusButton != null) {
            plusButton.setOnClickListener(this);
        }

        minusButton = findViewById(R.id.minusButton);
        if (minusButton != null) {
            minusButton.setOnClickListener(this);
        }

        valueLabelView = findViewById(R.id.valueLabel);
        labelView = findViewById(R.id.label);

        colorLabelGroup = findViewById(R.id.colorLabelGroup);

        updateViews();
    }

    private void notifyValueChanged(boolean user) {
        // Copied into a local so the null check and the call see the same listener.
        ValueChangeListener listener = this.listener;
        if (listener != null) {
            // Reads currentValue when the post runs, not when it was queued, so several quick
            // setValue calls can all report the latest value.
            listener.onValueChanged(this, currentValue, user);
        }
    }

    /**
     * A text that doesn't parse leaves the value unchanged, but start and end are still posted, so
     * listeners get a matched pair either way. A parsed value is still clamped by setValue.
     */
    private void applyTypedValue(String text) {
        notifyValueChangeStart();
        try {
            int value = Integer.parseInt(text);
            setValue(value, true);
        } catch (Exception e) {
        }
        notifyValueChangeEnd();
    }

    private void onDialogDismissed(DialogInterface dialogInterface) {
        inputDialog = null;
    }

    private void showFrequencyDialog(View view) {
        // Only one entry dialog can be open; the dismiss callback clears the field so the label
        // can open a new one.
        if (inputDialog != null) {
            return;
        }
        Context context = getContext();
        String description = context.getString(R.string.set_frequency_desc);
        // The bounds shown are rangeMin and rangeMax, not minValue and maxValue, so a typed number
        // inside the shown range can still be clamped further.
        String message = String.format(description, rangeMin, rangeMax);

        inputDialog = new InputDialog.Builder(context)
                .setTitle(R.string.set_frequency)
                .setMessage(message)
                .setOkButton(R.string.set)
                .setNumeric(true)
                .setMaxLength(5)
                .setDefaultText(String.valueOf(getCurrentValue()))
                .setInputCallback(text -> applyTypedValue(text))
                .setDismissCallback(dialog -> onDialogDismissed(dialog))
                .create();
        inputDialog.show();
    }

    private void notifyValueChangeStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onValueChangeStart(GeneratorControlView.this);
                }
            }
        });
    }

    private void notifyValueChangeEnd() {
        // Cancelling the pending timer here means a seek bar release or typed entry will not be
        // followed by a second end from an earlier button burst.
        cancelTimer();

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onValueChangeEnd(GeneratorControlView.this);
                }
            }
        });
    }

    private void postValueChanged(boolean user) {
        handler.post(() -> notifyValueChanged(user));
    }

    private void setButtonEnabled(ImageButton button, boolean flag) {
        if (button != null) {
            button.setEnabled(flag);
            button.setAlpha(flag ? 1.0f : 0.5f);
        }
    }

    /**
     * The change is posted before updateViews runs, so by the time the listener sees it the views
     * already show the clamped value.
     */
    private void setValue(int value, boolean user) {
        currentValue = clampValue(value);
        postValueChanged(user);
        updateViews();
    }

    /**
     * On first use the thumb and progress drawables are replaced by copies that are kept and
     * retinted later. A null filter returns early, so the last tint stays in place.
     */
    private void applySeekBarTint(SeekBar seekBar, ColorFilter filter) {
        if (seekBar == null || filter == null) {
            return;
        }

        if (thumbDrawable == null || progressDrawable == null) {
            Drawable thumb = seekBar.getThumb();
            Drawable progress = seekBar.getProgressDrawable();
            // If the bar has no thumb or progress drawable yet, nothing is cached and the next
            // updateViews tries again.
            if (thumb == null || progress == null) {
                return;
            }

            thumbDrawable = Utils.mutableCopy(thumb);
            progressDrawable = Utils.mutableCopy(progress);

            seekBar.setThumb(thumbDrawable);
            seekBar.setProgressDrawable(progressDrawable);
        }

        if (thumbDrawable != null && progressDrawable != null) {
            thumbDrawable.setColorFilter(filter);
            progressDrawable.setColorFilter(filter);
        }
    }

    public int getCurrentValue() {
        return currentValue;
    }

    /**
     * Returns the value in seek bar position terms: the same as currentValue on the linear scale,
     * and the curve's inverse on the exponential scale.
     */
    public int getNormalizedValue() {
        return useExponentialScale ? valueToProgress(currentValue) : currentValue;
    }

    public void addColorLabel(TextView label, ViewGroup.LayoutParams layoutParams) {
        if (this.colorLabelGroup != null && label != null) {
            this.colorLabelGroup.addView(label, layoutParams);
        }
    }

    @Override
    public void onClick(View view) {
        // A tap outside a running burst opens one; later taps within 300 ms only restart the end
        // timer.
        if (!valueChanging) {
            notifyValueChangeStart();
            valueChanging = true;
        }

        int id = view.getId();
        if (id == R.id.plusButton) {
            // Only rangeMax is checked here; setValue then also applies maxValue, so a tap at a
            // bound posts a change with the same value.
            int value = Math.min(currentValue + stepInterval, rangeMax);
            setValue(value, true);
        } else if (id == R.id.minusButton) {
            int value = Math.max(currentValue - stepInterval, rangeMin);
            setValue(value, true);
        }

        scheduleValueChangeEnd();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user change the value; programmatic progress updates from updateViews
        // are ignored.
        if (fromUser) {
            // Position is turned back into value units first, e.g. position 980 with rangeMin 20
            // and step 1 gives 1000, and that is then bent through the curve when it is on.
            int value = rangeMin + progress * stepInterval;
            if (useExponentialScale) value = progressToValue(value);
            value = Math.round(value / stepInterval * stepInterval);
            setValue(value, true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        notifyValueChangeStart();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        notifyValueChangeEnd();
    }

    /**
     * Requires the layout to contain the value label, since it is used without a null check. The
     * blue colour marks the label as tappable.
     */
    public void setAcceptsKeyboardInput(boolean flag) {
        if (flag) {
            valueLabelView.setTextColor(ColorUtils.LIGHT_BLUE);
            valueLabelView.setOnClickListener(v -> showFrequencyDialog(v));
        } else {
            valueLabelView.setTextColor(Color.WHITE);
            valueLabelView.setOnClickListener(null);
        }
    }

    public void setCurrentValue(int value) {
        setValue(value, false);
     }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enabled = enabled;
        updateViews();
    }

    public void setExponentialCurve(float exponentialCurve) {
        this.exponentialCurve = exponentialCurve;
        updateViews();
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
        updateViews();
    }

    public void setOnValueChangeListener(ValueChangeListener listener) {
        this.listener = listener;
        // Posts the current value with user false so a newly attached listener learns the state at
        // once.
        postValueChanged(false);
    }

    public void setSeekBarColorFilter(ColorFilter colorFilter) {
        this.seekBarColorFilter = colorFilter;
        updateViews();
    }

    public void setShowColorLabels(boolean showColorLabels) {
        this.showColorLabels = showColorLabels;
        updateViews();
    }

    public void setShowIncrementButtons(boolean flag) {
        this.showIncrementButtons = flag;
        if (plusButton != null && minusButton != null) {
            // INVISIBLE keeps the buttons' layout space, so hiding them does not shift the bar or
            // labels.
            int visibility = flag ? View.VISIBLE : View.INVISIBLE;
            plusButton.setVisibility(visibility);
            minusButton.setVisibility(visibility);
        }
    }

    public void setStepInterval(int stepInterval) {
        this.stepInterval = stepInterval;
        updateViews();
    }

    public void setUseExponentialScale(boolean flag) {
        this.useExponentialScale = flag;
        updateViews();
    }

    public void setValueText(String valueText) {
        this.valueText = valueText;
        updateViews();
    }

    public void setValueTextFormat(String format) {
        this.valueTextFormat = format;
        updateViews();
    }

    public void clearColorLabels() {
        if (colorLabelGroup != null) {
            colorLabelGroup.removeAllViews();
        }
    }

    /**
     * Equal bounds are accepted. The stored value is not re-clamped here; only later sets are
     * clamped by the new bounds.
     */
    public void setValueRange(int minValue, int maxValue) {
        if (minValue > maxValue) {
            String format = "Min value of %d must not be greater than max value of %d";
            throw new IllegalArgumentException(String.format(Locale.US, format, minValue, maxValue));
        }
        this.minValue = minValue;
        this.maxValue = maxValue;
        updateViews();
    }

    public void setFrequencyRange(int rangeMin, int rangeMax) {
        if (rangeMin > rangeMax) {
            String format = "Min value of %d must not be greater than max value of %d";
            throw new IllegalArgumentException(String.format(Locale.US, format, rangeMin, rangeMax));
        }
        // Changes the seek bar span and the bounds quoted in the entry dialog; as with
        // setValueRange, the current value is left as it is.
        this.rangeMin = rangeMin;
        this.rangeMax = rangeMax;
        updateViews();
    }

}
