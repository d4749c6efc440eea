/*
 * Drives the binaural beat generator screen: one GeneratorControlView slider sets the beat (1–50)
 * and another sets the base frequency (20–1500), and together they feed a GeneratorConfig that
 * createRequest builds and startGeneration hands to GeneratorService. When the user moves a
 * slider, its value is saved to AppSettings under genBinauralBeat or genBeatFrequency.
 * createRequest falls back to those saved values, or to 2 and 200, while the controls are null.
 * The seek bar tint, the request colour and the multiply filter are all looked up from
 * GeneratorService using the beat control's current value. Tick labels and tint are applied in
 * onViewCreated, once getView() is no longer null.
 */
package com.zenvira.whitenoise.generator;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.R;

public class BeatGeneratorFragment extends GeneratorCoreFragment{

    /**
     * Both controls stay null until onCreateView finds them in the layout, and each use of them
     * below is null-checked.
     */
    private GeneratorControlView binauralBeatControl;
    private GeneratorControlView frequencyControl;

    /**
     * Asks GeneratorService for the colour at the beat control's current value. It passes the same
     * first argument 1 that createRequest gives newRequest, and returns 0 when the control is
     * null.
     */
    private int getSoundUiColor(){
        int color = 0;
        if (binauralBeatControl != null) {
            float beat = binauralBeatControl.getCurrentValue();
            GeneratorService generatorService = GeneratorService.getInstance(getActivity());
            color = generatorService.getSoundUiColor(1, beat);
        }
        return color;
    }


    /**
     * The flags go into the arguments bundle rather than fields, so the framework restores them if
     * it recreates the fragment.
     */
    public static BeatGeneratorFragment newInstance(boolean showAudio, boolean showTips){
        Bundle args = new Bundle();
        args.putBoolean("show_audio_view", showAudio);
        args.putBoolean("show_tips_view", showTips);
        BeatGeneratorFragment fragment = new BeatGeneratorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rebuilds one coloured tick label per beat band reported by GeneratorService, each sized by
     * layout weight in proportion to the band's width. It does nothing without a view or beat
     * control. Earlier labels are cleared first, so repeated calls do not stack duplicates.
     */
    private void addFrequencyLabels(){
        if(getView() == null){
            return;
        }

        if(binauralBeatControl == null) {
            return;
        }

        binauralBeatControl.clearColorLabels();

        GeneratorService generatorService = GeneratorService.getInstance(getActivity());
        int maxBeats = generatorService.getBeatCount();
        for(int i=0;i<maxBeats;i++){
            BaseBundle beatBundle = generatorService.getBeatBundle(i);
            // A null bundle is skipped, so no label is added for that index; a missing key reads
            // as 0.
            if(beatBundle != null){
                int maxHz = beatBundle.getInt("maxfrequency",0);
                int minHz = beatBundle.getInt("minfrequency",0);
                // Band width.
                int cnt = maxHz - minHz;
                // Each tick takes the colour at its band's lower edge.
                int labelColor = generatorService.getSoundUiColor(1, minHz);
                String label = getString(R.string.generator_color_tick);
                TextView textView = new TextView(getActivity());
                float pixelSize = getResources().getDimension(R.dimen.generator_control_font_size);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelSize);
                textView.setTextColor(labelColor);
                textView.setText(label);
                textView.setGravity(Gravity.LEFT);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Every label after the first gets -6 converted by getPixelsForDensity as both
                // side margins, pulling neighbouring labels into each other.
                if(i>0){
                    int px = (int) Utils.getPixelsForDensity(getActivity(), -6);
                    textParams.leftMargin = px;
                    textParams.rightMargin = px;
                }

                // Weight is the band width over 50, the top of the beat control's 1–50 range, so
                // bands share the row in proportion to their width. For a band from 8 to 13, cnt
                // is 5 and the weight is 0.1; a band with both bounds missing gets weight 0.
                float frStep = cnt / 50.0f;
                textParams.weight = frStep;
                binauralBeatControl.addColorLabel(textView, textParams);
            }
        }
    }

    /**
     * Same lookup as getSoundUiColor but through getBinauralColor. It is used only for the
     * multiply filter on filtered requests and returns 0 when the control is null.
     */
    private int getBinauralColor(){
        int color = 0;
        if(binauralBeatControl != null) {
            float beat = binauralBeatControl.getCurrentValue();
            GeneratorService generatorService = GeneratorService.getInstance(getActivity());
            color = generatorService.getBinauralColor(1, beat);
        }
        return color;
    }

    /**
     * SRC_IN keeps the seek bar's own shape and alpha but paints it in the sound colour of the
     * current beat.
     */
    private void refreshView(){
        if(binauralBeatControl != null) {
            int color = getSoundUiColor();
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
            binauralBeatControl.setSeekBarColorFilter(filter);
        }
    }

    /**
     * Uses live control values when the view exists, and otherwise the saved settings with
     * fallbacks 2 and 200. The image name and the multiply colour filter are set only when setFilter
     * is true.
     */
    @Override
    public GeneratorConfig createRequest(boolean previewMode, boolean setFilter, boolean replaceCurrent) {
        AppSettings settings = AppSettings.getSettings(getContext());

        // These fallbacks match the defaults that onCreateView reads from settings and that
        // resetControls restores.
        int binauralBeat = 2;
        if(binauralBeatControl != null){
            binauralBeat = binauralBeatControl.getCurrentValue();
        } else {
            binauralBeat = settings.getIntForKey("genBinauralBeat", 2);
        }

        int baseFrequency = 200;
        if(frequencyControl != null){
            baseFrequency = frequencyControl.getCurrentValue();
        } else {
            baseFrequency = settings.getIntForKey("genBeatFrequency", 200);
        }

        GeneratorConfig request = newRequest(1, previewMode);
        request.setBaseFrequency(baseFrequency);
        request.setBinauralBeat(binauralBeat);
        // replaceCurrent is passed on as the fade-in flag; for previews, GeneratorCoreActivity
        // feeds its playWhenDone value in here. The UI colour is set on every request, filtered or
        // not.
        request.setFadeIn(replaceCurrent);
        request.setColor(getSoundUiColor());
        if(setFilter){
            request.setImageName("binaural_beat");
            int binauralColor = getBinauralColor();
            request.setColorFilter(new PorterDuffColorFilter(binauralColor, PorterDuff.Mode.MULTIPLY));
        }
        return request;
    }

    @Override
    public String getTipText() {
        // getString and the service lookup need an attached activity, so an empty tip is returned
        // without one.
        if(getActivity() == null){
            return "";
        }

        GeneratorService generatorService = GeneratorService.getInstance(getActivity());
        String tipText = getString(R.string.generator_beat_tip);
        // The generic tip string is used only while the beat control is null; otherwise the
        // service describes the current beat.
        if(binauralBeatControl != null) {
            tipText = generatorService.getBeatDescription(binauralBeatControl.getCurrentValue());
        }
        return tipText;
    }


    @Override
    public void startGeneration(GeneratorService generatorService, boolean isPreview, boolean replaceCurrent) {
        // The base implementation runs before this request is built and sent. As a result,
        // previews go out without the image name or multiply filter, while full runs carry both.
        super.startGeneration(generatorService, isPreview, replaceCurrent);
        // setFilter is always the inverse of isPreview here.
        GeneratorConfig request = createRequest(isPreview, !isPreview, replaceCurrent);
        generatorService.generate(request);
    }

    @Override
    public void resetControls(GeneratorService generatorService) {
        // Restores the same defaults (beat 2, frequency 200) used when nothing is saved, then
        // retints the seek bar explicitly so its colour matches the reset beat.
        super.resetControls(generatorService);
        if(binauralBeatControl != null){
            binauralBeatControl.setCurrentValue(2);
        }
        if(frequencyControl != null){
            frequencyControl.setCurrentValue(200);
        }

        refreshView();
    }

    @Override
    protected void setControlsEnabled(boolean enabled) {
        if(binauralBeatControl != null){
            binauralBeatControl.setEnabled(enabled);
        }
        if(frequencyControl != null){
            frequencyControl.setEnabled(enabled);
        }
    }

    /* GeneratorControlView.ValueChangeListener Implementation */
    @Override
    public void onValueChangeStart(GeneratorControlView view) {
        super.onValueChangeStart(view);
    }

    @Override
    public void onValueChangeEnd(GeneratorControlView view) {
        super.onValueChangeEnd(view);
    }

    @Override
    public void onValueChanged(GeneratorControlView view, int value, boolean fromUser) {
        super.onValueChanged(view, value, fromUser);
        // Values persist only when fromUser is true, but the seek bar colour refreshes on every
        // change.
        if(fromUser){
            // The control that fired is matched by identity to pick its settings key; any other
            // view is ignored.
            AppSettings settings = AppSettings.getSettings(getActivity());
            if(view == binauralBeatControl){
                settings.setIntForKey("genBinauralBeat", value);
            } else if(view == frequencyControl){
                settings.setIntForKey("genBeatFrequency", value);
            }
        }
        refreshView();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without attaching, as fragments require; the container only
        // supplies layout params.
        View view = inflater.inflate(R.layout.generator_beat, container, false);
        AppSettings settings = AppSettings.getSettings(getActivity());

        /// - Binaural beat
        binauralBeatControl = view.findViewById(R.id.beatWidget);
        // The 1–50 value range set here is the 50 that addFrequencyLabels divides band widths by,
        // so the tick weights and the slider cover the same span.
        if(binauralBeatControl != null) {
            binauralBeatControl.setOnValueChangeListener(this);
            binauralBeatControl.setValueRange(1, 50);
            binauralBeatControl.setFrequencyRange(1, 50);
            binauralBeatControl.setStepInterval(1);

            binauralBeatControl.setLabelText(getString(R.string.generator_binaural_beat));
            binauralBeatControl.setValueTextFormat(getString(R.string.generator_frequency_value_format));
            binauralBeatControl.setShowColorLabels(true);
            // Restores the last value the user set, or 2 when none is saved.
            int binauralBeat = settings.getIntForKey("genBinauralBeat", 2);
            binauralBeatControl.setCurrentValue(binauralBeat);
            binauralBeatControl.setAcceptsKeyboardInput(true);
        }

        /// - Frequency
        frequencyControl = view.findViewById(R.id.frequencyWidget);
        if(frequencyControl != null) {
            frequencyControl.setOnValueChangeListener(this);
            // Frequency spans 20–1500 on an exponential scale with curve 5.9, and shows no colour
            // labels, unlike the beat control.
            frequencyControl.setValueRange(20, 1500);
            frequencyControl.setFrequencyRange(20, 1500);
            frequencyControl.setStepInterval(1);
            frequencyControl.setLabelText(getString(R.string.generator_base_frequency));
            frequencyControl.setValueTextFormat(getString(R.string.generator_frequency_value_format));
            frequencyControl.setUseExponentialScale(true);
            frequencyControl.setExponentialCurve(5.9f);
            frequencyControl.setShowColorLabels(false);
            // Restores the saved base frequency, or 200 when none is saved.
            int baseFrequency = settings.getIntForKey("genBeatFrequency", 200);
            frequencyControl.setCurrentValue(baseFrequency);
            frequencyControl.setAcceptsKeyboardInput(true);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the screen name to analytics each time the fragment starts.
        TMAnalytics.setCurrentScreen("Generator: Beat");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs here rather than in onCreateView because getView() only returns the view after
        // onCreateView has returned, and addFrequencyLabels returns early while it is null.
        addFrequencyLabels();
        refreshView();
    }
}
