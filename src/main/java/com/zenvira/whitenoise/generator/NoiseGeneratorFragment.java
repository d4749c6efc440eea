/*
 * Noise generator screen built on GeneratorCoreFragment, with three sliders: sound color on a 0 to
 * 100 scale, and low and high cut frequencies from 20 to 22000. As the user moves the sliders,
 * their values are saved to AppSettings under genNoiseColor, genLowCut and genHighCut, and
 * onCreateView restores them. toNoiseGain maps the color slider to a gain between -6 and 6. That
 * gain drives the displayed color name, the slider tint and the type 0 GeneratorConfig built by
 * createRequest. refreshView and onValueChanged bound each cut slider's range by the other's
 * value, so the low cut cannot go above the high cut.
 */
package com.zenvira.whitenoise.generator;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.ColorUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.R;

public class NoiseGeneratorFragment extends GeneratorCoreFragment {

    private GeneratorControlView lowCutWidget;
    private GeneratorControlView highCutWidget;
    private GeneratorControlView colorWidget;

    /**
     * Maps a 0 to 100 slider to a gain centered at 50: gain = 2 * 6 * (value - 50) / 100. For 75
     * this gives 2 * 6 * 0.25 = 3.0, while 0 gives -6 and 100 gives 6; inputs outside 0 to 100 are
     * clamped to -6 and 6.
     */
    private float toNoiseGain(int sliderValue) {
        int centerValue = 50;   // 50%

        float range = 6.0f;
        float multiplier = 2.0f;
        float valueOffset = 0.0f;

        float val = 0.0f;

        float gain = (sliderValue - centerValue) / 100.0f;
        val = multiplier * gain * range + valueOffset;

        if (val > range) {
            val = range;
        }

        if (val < -range) {
            val = -range;
        }

        return val;
    }

    /**
     * Returns 0 when there is no color slider; otherwise returns the service's type 0 color for
     * the slider's gain.
     */
    private int getNoiseColor() {
        int noiseColor= 0;
        if (colorWidget != null) {
            int sliderVal = colorWidget.getCurrentValue();
            float noiseGain = toNoiseGain(sliderVal);

            // Truncate the gain to one decimal place
            noiseGain = (int)(noiseGain * 10.0f) / 10.0f;
            noiseColor = GeneratorService.getInstance(getActivity()).getBinauralColor(0, noiseGain);
        }

        return noiseColor;
    }

    /**
     * These argument keys are the ones read back by shouldShowAudio, shouldShowTips and onCreate
     * in the base class.
     */
    public static NoiseGeneratorFragment newInstance(boolean showAudioView, boolean showTipsView) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("show_audio_view", showAudioView);
        bundle.putBoolean("show_tips_view", showTipsView);

        NoiseGeneratorFragment fragment = new NoiseGeneratorFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Each label found in the layout gets its fixed noise color. getView is null before the view
     * exists, and then nothing is tinted.
     */
    private void tintLabels() {
        View view = getView();
        if (view != null) {
            TextView label = view.findViewById(R.id.brownLabel);
            if (label != null) {
                label.setTextColor(ColorUtils.getRedSoundColor());
            }

            label = view.findViewById(R.id.pinkLabel);
            if (label != null) {
                label.setTextColor(ColorUtils.getPinkSoundColor());
            }

            label = view.findViewById(R.id.whiteLabel);
            if (label != null) {
                label.setTextColor(ColorUtils.getWhiteSoundColor());
            }

            label = view.findViewById(R.id.blueLabel);
            if (label != null) {
                label.setTextColor(ColorUtils.getBlueSoundColor());
            }

            label = view.findViewById(R.id.violetLabel);
            if (label != null) {
                label.setTextColor(ColorUtils.getVioletSoundColor());
            }
        }

    }

    private void refreshView() {
        if (colorWidget != null) {
            int value = colorWidget.getCurrentValue();
            float noiseGain = toNoiseGain(value);
            // The value text shows the color name for the current gain, and SRC_IN paints the
            // whole seek bar in the computed color.
            String colorName = ColorUtils.getNoiseColorString(getResources(), noiseGain);
            colorWidget.setValueTextFormat(colorName);

            int color = getNoiseColor();
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);

            colorWidget.setSeekBarColorFilter(filter);
        }

        // Keep the low and high cut ranges from crossing
        if (lowCutWidget != null && highCutWidget != null) {
            int highCut = highCutWidget.getCurrentValue();
            // With the high cut at 8000, the low cut may range from 20 to 8000; with the low cut
            // then at 200, the high cut may range from 200 to 22000. The low range is set from the
            // high value before the low value is read.
            lowCutWidget.setValueRange(20, highCut);

            int lowCut = lowCutWidget.getCurrentValue();
            highCutWidget.setValueRange(lowCut, 22000);
        }
    }

    @Override
    public GeneratorConfig createRequest(boolean previewMode, boolean setFilter, boolean replaceCurrent) {
        AppSettings settings = AppSettings.getSettings(getContext());
        float soundColorGain = 0;
        int lowCut = 20;
        int highCut = 22000;

        int soundColor;
        if (colorWidget != null) {
            soundColor = colorWidget.getCurrentValue();
            soundColorGain = toNoiseGain(soundColor);
        } else {
            soundColor = settings.getIntForKey("genNoiseColor", 50);
            soundColorGain = toNoiseGain(soundColor);
        }

        if (lowCutWidget != null) {
            lowCut = lowCutWidget.getCurrentValue();
        } else {
            lowCut = settings.getIntForKey("genLowCut", 20);
        }

        if (highCutWidget != null) {
            highCut = highCutWidget.getCurrentValue();
        } else {
            highCut = settings.getIntForKey("genHighCut", 22000);
        }

        // Type 0 marks a noise request, and preview requests also receive the preview file name
        // from newRequest.
        GeneratorConfig request = newRequest(0, previewMode);
        request.setGain(soundColorGain);
        request.setLowCut(lowCut);
        request.setHighCut(highCut);
        request.setReplaceCurrent(replaceCurrent);

        // The request carries the same color as the seek bar tint; with setFilter, that color also
        // becomes a MULTIPLY tint filter under the tag noise_white.
        int lineColor = getNoiseColor();
        request.setColor(lineColor);

        if (setFilter) {
            request.setTag("noise_white");
            PorterDuffColorFilter filter = new PorterDuffColorFilter(lineColor, PorterDuff.Mode.MULTIPLY);
            request.setTintFilter(filter);
        }

        return request;
    }

    @Override
    public void startGeneration(GeneratorService service, boolean isPreview, boolean replaceCurrent) {
        super.startGeneration(service, isPreview, replaceCurrent);
        // Only non-preview requests get the tag and tint filter, so previews stay untagged.
        boolean setFilter = !isPreview;
        GeneratorConfig request = createRequest(isPreview, setFilter, replaceCurrent);
        service.generate(request);
    }

    @Override
    public void resetControls(GeneratorService service) {
        super.resetControls(service);

        // Re-enables the sliders in case a generation left them disabled. The defaults are also
        // saved, so createRequest's fallbacks and the next onCreateView agree with the widgets.
        setControlsEnabled(true);
        AppSettings settings = AppSettings.getSettings(getActivity());

        int defaultColorVal = 50;
        if (colorWidget != null) {
            colorWidget.setCurrentValue(defaultColorVal);
            settings.setIntForKey("genNoiseColor", defaultColorVal);
        }

        if (lowCutWidget != null) {
            // The range is widened back to 20 to 22000 first, undoing the coupling, and the
            // refreshView at the end couples the two sliders again from their new values.
            lowCutWidget.setValueRange(20, 22000);
            lowCutWidget.setCurrentValue(20);
            settings.setIntForKey("genLowCut", 20);
        }

        if (highCutWidget != null) {
            highCutWidget.setValueRange(20, 22000);
            highCutWidget.setCurrentValue(22000);
            settings.setIntForKey("genHighCut", 22000);
        }

        refreshView();
    }

    @Override
    protected void setControlsEnabled(boolean enabled) {
        // Nothing changes before the view exists; after that, each slider that was found is
        // toggled.
        View view = getView();
        if (view != null) {
            if (colorWidget != null) {
                colorWidget.setEnabled(enabled);
            }

            if (lowCutWidget != null) {
                lowCutWidget.setEnabled(enabled);
            }

            if (highCutWidget != null) {
                highCutWidget.setEnabled(enabled);
            }
        }
    }

    @Override
    public void onValueChangeStart(GeneratorControlView ctrl) {
        super.onValueChangeStart(ctrl);
    }

    @Override
    public void onValueChangeEnd(GeneratorControlView ctrl) {
        super.onValueChangeEnd(ctrl);
    }

    @Override
    public void onValueChanged(GeneratorControlView ctrl, int value, boolean fromUser) {
        super.onValueChanged(ctrl, value, fromUser);
        // Changes made in code are ignored here, so restoring or resetting values neither writes
        // settings nor refreshes the view.
        if (fromUser) {
            Activity activity = getActivity();
            AppSettings settings = AppSettings.getSettings(activity);
            String key = null;
            if (ctrl == colorWidget) {
                key = "genNoiseColor";
            } else if (ctrl == lowCutWidget) {
                // The moved cut slider takes the value, and the opposite slider's range is updated
                // at once; for example, a low cut of 500 limits the high cut to 500 to 22000.
                ctrl.setCurrentValue(value);
                highCutWidget.setValueRange(value, 22000);
                key = "genLowCut";
            } else if (ctrl == highCutWidget) {
                ctrl.setCurrentValue(value);
                lowCutWidget.setValueRange(20, value);
                key = "genHighCut";
            }

            // The key stays null for any control other than the three sliders, and then nothing is
            // saved.
            if (key != null && key.length() > 0) {
                settings.setIntForKey(key, value);
            }

            refreshView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.generator_noise, container, false);

        AppSettings settings = AppSettings.getSettings(getActivity());

        // Sets up the white noise color adjustment slider.
        colorWidget = view.findViewById(R.id.colorWidget);
        if (colorWidget != null) {
            colorWidget.setOnValueChangeListener(this);

            colorWidget.setFrequencyRange(0, 100);
            colorWidget.setValueRange(0, 100);
            colorWidget.setStepInterval( 1);
            colorWidget.setLabelText(getString(R.string.generator_sound_color));

            // Color labels are shown only when Utils reports a screen width of at least 320.
            boolean isTabletSize = Utils.isScreenWidthAtLeast(getActivity(), 320.0f);
            colorWidget.setShowColorLabels(isTabletSize);

            int soundColor = settings.getIntForKey("genNoiseColor", 50);
            colorWidget.setCurrentValue(soundColor);
            colorWidget.setAcceptsKeyboardInput(false);
        }

        lowCutWidget = view.findViewById(R.id.lowCutWidget);
        if (lowCutWidget != null) {
            lowCutWidget.setOnValueChangeListener(this);

            // The cut sliders use an exponential scale with steps of 10 and accept typed values,
            // unlike the color slider.
            lowCutWidget.setFrequencyRange( 20, 22000);
            lowCutWidget.setValueRange( 20, 22000);
            lowCutWidget.setStepInterval( 10);
            lowCutWidget.setLabelText(getString(R.string.generator_low_cut));
            lowCutWidget.setValueTextFormat(getString(R.string.generator_frequency_value_format));
            lowCutWidget.setUseExponentialScale(true);
            lowCutWidget.setExponentialCurve(5.9f);
            lowCutWidget.setShowColorLabels(false);
            int lowCut = settings.getIntForKey("genLowCut", 20);
            lowCutWidget.setCurrentValue(lowCut);
            lowCutWidget.setAcceptsKeyboardInput(true);
        }


        highCutWidget = view.findViewById(R.id.highCutWidget);
        if (highCutWidget != null) {
            highCutWidget.setOnValueChangeListener(this);

            highCutWidget.setFrequencyRange( 20, 22000);
            highCutWidget.setValueRange( 20, 22000);
            // This value is replaced a few lines below by the saved high cut.
            highCutWidget.setCurrentValue(22000);
            highCutWidget.setStepInterval(10);
            highCutWidget.setUseExponentialScale(true);
            highCutWidget.setExponentialCurve(5.9f);
            highCutWidget.setLabelText(getString(R.string.generator_high_cut));
            highCutWidget.setValueTextFormat(getString(R.string.generator_frequency_value_format));
            highCutWidget.setShowColorLabels(false);
            int highCut = settings.getIntForKey("genHighCut", 22000);
            highCutWidget.setCurrentValue(highCut);
            highCutWidget.setAcceptsKeyboardInput(true);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set the screen name for analytics
        TMAnalytics.setCurrentScreen("Generator: Noise");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getView returns the inflated view only after onCreateView has returned, so tinting and
        // the first refresh happen here rather than during inflation.
        tintLabels();

        refreshView();
    }
}
