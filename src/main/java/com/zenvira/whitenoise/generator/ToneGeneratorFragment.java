/*
 * Tone generator screen built on GeneratorCoreFragment, with a single frequency slider from 20 to
 * 22000 on an exponential scale. When the user moves the slider, its value is saved to AppSettings
 * under genKeyTone; onCreateView restores it, defaulting to 200. createRequest turns the value
 * into a type 2 GeneratorConfig. computeToneColor derives a service color from the frequency and
 * uses it to tint both the slider and the request.
 */
package com.zenvira.whitenoise.generator;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.R;

/**
 * Provides UI controls specifically for generating sound in the form of pure musical tones.
 */
public class ToneGeneratorFragment extends GeneratorCoreFragment {

    private GeneratorControlView frequencyWidget;

    /**
     * Divides the slider's normalized value by 22000, the top of its range, so 11000 gives 0.5;
     * returns 0 when there is no slider.
     */
    private int computeToneColor() {
        int color = 0;

        if (frequencyWidget != null) {
            float frequencyVal = frequencyWidget.getNormalizedValue();
            float pct = frequencyVal / 22000.0f;
            color = GeneratorService.getInstance(getActivity()).getBinauralColor(2, pct);
        }

        return color;
    }

    /**
     * Uses the same argument keys as the noise screen, which the base class reads back.
     */
    public static ToneGeneratorFragment newInstance(boolean showAudioView, boolean showTipsView) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("show_audio_view", showAudioView);
        bundle.putBoolean("show_tips_view", showTipsView);

        ToneGeneratorFragment fragment = new ToneGeneratorFragment();
        fragment.setArguments(bundle);

        return fragment;
    }
    private void refreshView() {
        if (frequencyWidget != null) {
            int color = computeToneColor();
            // SRC_IN replaces the seek bar's color with the tone color.
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);

            frequencyWidget.setSeekBarColorFilter(filter);
        }
    }

    @Override
    public GeneratorConfig createRequest(boolean previewMode, boolean setFilter, boolean replaceCurrent) {
        AppSettings settings = AppSettings.getSettings(getContext());
        int frequency;

        if (frequencyWidget != null) {
            frequency  = frequencyWidget.getCurrentValue();
        } else {
            frequency = settings.getIntForKey("genKeyTone", 200);
        }

        // Type 2 is the type that onBeforeGenerate maps to the tone progress message.
        GeneratorConfig request = newRequest(2, previewMode);
        request.setFrequency(frequency);
        request.setReplaceCurrent(replaceCurrent);

        int lineColor = computeToneColor();
        request.setColor(lineColor);

        // Only non-preview requests get the tone tag and a MULTIPLY tint filter in the same color,
        // because startGeneration passes setFilter as !isPreview.
        if (setFilter) {
            request.setTag("tone");
            PorterDuffColorFilter filter = new PorterDuffColorFilter(lineColor, PorterDuff.Mode.MULTIPLY);
            request.setTintFilter(filter);
        }

        return request;
    }

    @Override
    public String getTipText() {
        String tip = "";
        if (frequencyWidget != null) {
            int frequencyValue = frequencyWidget.getCurrentValue();
            // Fills the tip template with the slider's integer value, such as 440; without a
            // slider the tip stays empty.
            tip = String.format(getString(R.string.generator_tone_tip), frequencyValue);
        }

        return tip;
    }

    @Override
    public void startGeneration(GeneratorService service, boolean isPreview, boolean replaceCurrent) {
        super.startGeneration(service, isPreview, replaceCurrent);
        boolean setFilter = !isPreview;
        GeneratorConfig request = createRequest(isPreview, setFilter, replaceCurrent);
        service.generate(request);
    }

    @Override
    public void resetControls(GeneratorService service) {
        super.resetControls(service);

        if (frequencyWidget != null) {
            // Returns the slider to 200, the same default used when genKeyTone is missing.
            frequencyWidget.setCurrentValue(200);
        }

        refreshView();
    }

    @Override
    protected void setControlsEnabled(boolean enabled) {
        if (frequencyWidget != null) {
            frequencyWidget.setEnabled(enabled);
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
        // Only user changes are saved, but the tint is refreshed on every change, including values
        // set in code.
        if (fromUser && ctrl == frequencyWidget) {
            AppSettings.getSettings(getActivity()).setIntForKey("genKeyTone", value);
        }

        refreshView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.generator_tone, container, false);
        AppSettings settings = AppSettings.getSettings(getActivity());

        frequencyWidget = view.findViewById(R.id.frequencyWidget);
        if (frequencyWidget != null) {
            frequencyWidget.setOnValueChangeListener(this);

            frequencyWidget.setValueRange(20, 22000);
            frequencyWidget.setFrequencyRange(20, 22000);
            frequencyWidget.setLabelText(getString(R.string.generator_frequency));
            frequencyWidget.setValueTextFormat(getString(R.string.generator_frequency_value_format));
            // Steps of 1 let any whole frequency from 20 to 22000 be chosen, and typed input is
            // accepted too.
            frequencyWidget.setStepInterval(1);
            frequencyWidget.setUseExponentialScale(true);
            frequencyWidget.setExponentialCurve(5.9f);
            frequencyWidget.setShowColorLabels(false);
            int keyTone = settings.getIntForKey("genKeyTone", 200);
            frequencyWidget.setCurrentValue(keyTone);
            frequencyWidget.setAcceptsKeyboardInput(true);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set the screen name for analytics
        TMAnalytics.setCurrentScreen("Generator: Tone");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Applies the first tint once the view and its slider exist.
        refreshView();
    }
}
