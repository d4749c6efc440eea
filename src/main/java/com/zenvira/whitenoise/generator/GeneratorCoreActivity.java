/*
 * Base activity for generator screens. It hosts a GeneratorCoreFragment, builds preview requests
 * from it and sends them to the GeneratorService singleton, with the preview file named
 * .generator_preview.wnd in the data directory. Playback is started or stopped from media session
 * callbacks routed through a static interceptor, from the in-app preview button and from the reset
 * menu item. refreshView re-reads the engine state, the fragment's tip text and the preview file;
 * it runs on start, after each generation and after user actions. Only one instance at a time owns
 * the session interceptor, and that instance is tracked in sessionHost.
 */
package com.zenvira.whitenoise.generator;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvira.library.Log;
import com.zenvira.library.utils.ColorUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.AutoResizeTextView;
import com.zenvira.whitenoise.library.AudioView;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseService;

import java.io.File;

public abstract class GeneratorCoreActivity extends CoreActivity implements GeneratorService.GenerateListener {
    /**
     * True while the layout's MediaBarLayout is in use. setupMediaBar sets it false to switch to
     * the in-app bar, which changes what refreshView updates.
     */
    protected boolean useMediaBar = true;
    /**
     * Set only through showGeneratorFragment. While it is null, createPreviewConfig returns null
     * and no preview is generated.
     */
    protected GeneratorCoreFragment generatorFragment;

    private GestureDetector gestureDetector;

    // The instance whose interceptor is currently registered with the service.
    private static GeneratorCoreActivity sessionHost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new instance replaces the service's interceptor and claims sessionHost, so the most
        // recently created activity receives session play, stop and toggle. Every callback returns
        // true after forwarding.
        WhiteNoiseService.setSessionControlInterceptor(new WhiteNoiseService.SessionControlInterceptor() {
            @Override
            public boolean onSessionPlay() {
                playFromSession(GeneratorCoreActivity.this);
                return true;
            }

            @Override
            public boolean onSessionStop() {
                stopFromSession(GeneratorCoreActivity.this);
                return true;
            }

            @Override
            public boolean onSessionTogglePlay() {
                toggleFromSession(GeneratorCoreActivity.this);
                return true;
            }
        });
        sessionHost = this;
    }

    @Override
    public void onDestroy() {
        // Only the current host clears the interceptor. If a newer instance has already replaced
        // it, destroying this older one leaves the newer registration in place.
        if(sessionHost == this){
            sessionHost = null;
            WhiteNoiseService.setSessionControlInterceptor(null);
        }
        super.onDestroy();
    }

    /**
     * These static helpers take the host explicitly and forward to its private playback methods.
     */
    private static void playFromSession(GeneratorCoreActivity host){
        host.playGenerator();
    }

    private static void stopFromSession(GeneratorCoreActivity host){
        host.stopGenerator();
    }

    private static void toggleFromSession(GeneratorCoreActivity host){
        host.togglePlayback();
    }

    /**
     * Does nothing while already playing. With a preview file on disk, it plays that file at once;
     * otherwise it generates one with playWhenDone true, which ends up as the request's fade-in
     * flag.
     */
    private void playGenerator(){
        GeneratorService generatorService = GeneratorService.getInstance(this);
        boolean isPlaying = generatorService.isPlaying();
        if(isPlaying){
            return;
        }

        if(hasPreviewFile()){
            GeneratorConfig request = createPreviewConfig(false);
            generatorService.playScene(request);
        } else {
            startPreview(true);
        }
    }

    /**
     * Chooses between stop and play from the service's playing state, so repeated toggles
     * alternate.
     */
    private void togglePlayback(){
        GeneratorService generatorService = GeneratorService.getInstance(this);
        boolean isPlaying = generatorService.isPlaying();
        if(isPlaying){
            stopGenerator();
        } else {
            playGenerator();
        }
    }

    private void stopGenerator(){
        GeneratorService generatorService = GeneratorService.getInstance(this);
        boolean isPlaying = generatorService.isPlaying();
        if(isPlaying){
            generatorService.stopSound(true);
        }
    }

    /**
     * Generates without autoplay, so the preview and audio view have a file to show; onStart calls
     * this.
     */
    private void generateInitialSoundIfNeeded(){
        if(hasPreviewFile()){
            // Preview file exists so no need to generate a new one.
            return;
        }
        Log.d("GeneratorCoreActivity", "Generating initial sound.");
        startPreview(false);
    }

    /**
     * The file checked here is the one named by createPreviewConfig's directory and file name once
     * .wnd is added.
     */
    private boolean hasPreviewFile(){
        String filepath = getPreviewPath();
        return Utils.fileExists(filepath);
    }

    /**
     * Uses the same play-or-generate choice as playGenerator, with three differences: it stops
     * when playing instead of returning, it uses the application context, and it refreshes the
     * view so the button label follows the new state.
     */
    private void onPreviewClicked(View view){
        GeneratorService generatorService = GeneratorService.getInstance(getApplicationContext());
        if(generatorService.isPlaying()){
            generatorService.stopSound(true);
        } else {
            if(hasPreviewFile()){
                GeneratorConfig request = createPreviewConfig(false);
                generatorService.playScene(request);
            } else {
                startPreview(true);
            }
        }
        refreshView();
    }

    /**
     * createPreviewConfig returns null without a fragment, and in that case nothing is generated.
     */
    protected void startPreview(boolean playWhenDone){
        GeneratorConfig request = createPreviewConfig(playWhenDone);
        if(request != null) {
            GeneratorService generatorService = GeneratorService.getInstance(this);
            generatorService.generate(request);
        }
    }

    /**
     * Always uses previewMode true and setFilter false, so preview requests never carry
     * the image name or colour filter. The file name must stay in step with getPreviewPath and
     * updateAudioView, which add the .wnd extension.
     */
    protected GeneratorConfig createPreviewConfig(boolean playWhenDone){
        GeneratorConfig request = null;
        if(generatorFragment != null){
            request = generatorFragment.createRequest(true, false, playWhenDone);
            // The directory and base name are set after the fragment builds the request, so every
            // preview targets the same file.
            String previewPath = Utils.getDataDir(this);
            String previewName = ".generator_preview";
            request.setDirectory(previewPath);
            request.setFileName(previewName);
        }
        return request;
    }

    protected String getPreviewPath(){
        return Utils.getDataDirWithFile(this, ".generator_preview.wnd");
    }

    @Override
    public void onBeforeGenerate(GeneratorService service, GeneratorConfig request) {
        Log.d("GeneratorCoreActivity", "Generator started.");
    }

    /**
     * A null fragment is ignored, and the current fragment stays in place.
     */
    protected void showGeneratorFragment(GeneratorCoreFragment fragment){
        if(fragment == null){
            return;
        }

        generatorFragment = fragment;

        boolean showAudio = fragment.shouldShowAudio();
        boolean showTips = generatorFragment.shouldShowTips();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        int containerId = R.id.fragmentContainer;
        ft.replace(containerId, generatorFragment, "GeneratorCoreFragment");
        // commitNow applies the replacement synchronously rather than queuing it, so the new
        // fragment is already added when startPreview below builds a request from it.
        ft.commitNow();

        AudioView audioView = findViewById(R.id.audioView);
        if(audioView != null) {
            // The visibility of the audio view and the tip label follows the fragment's own flags.
            // A hidden audio view also makes updateAudioView skip its work.
            audioView.setVisibility(showAudio ? View.VISIBLE:View.GONE);
            audioView.setBackgroundColor(ColorUtils.hexToColor("#151515"));
        }

        AutoResizeTextView tipLabel = findViewById(R.id.tipLabel);
        if(tipLabel != null){
            tipLabel.setVisibility(showTips ? View.VISIBLE:View.GONE);
            // The minimum text size is 12, converted for screen density.
            tipLabel.setMinTextSize(Utils.getPixelFontSizeForDensitySize(this, 12.0f));
        }

        // A fresh preview is generated, without autoplay, for every fragment shown.
        startPreview(false);
    }

    /**
     *  Replaces the media bar with the in-app media bar, which has its own
     *  volume control and preview button.
     */
    protected void setupMediaBar(){
        // With useMediaBar false, refreshView updates the preview button label instead of the
        // MediaBarLayout.
        useMediaBar = false;
        ViewGroup mediaBar = findViewById(R.id.mediaBar);
        if(mediaBar != null){
            mediaBar.setVisibility(View.GONE);
        }
        int inappId = R.id.inappMediaBar;
        ViewGroup inappMediaBar = findViewById(inappId);
        if(inappMediaBar != null){
            inappMediaBar.setVisibility(View.VISIBLE);
        }

        ViewGroup contentGroup = findViewById(R.id.contentGroup);
        if(contentGroup != null){
            // The cast requires contentGroup's parent to be a RelativeLayout. The old ABOVE rule
            // is removed before the new one re-anchors the content above the in-app bar.
            RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) contentGroup.getLayoutParams();
            contentParams.removeRule(RelativeLayout.ABOVE);
            contentParams.addRule(RelativeLayout.ABOVE, inappId);
        }

        GeneratorControlView volumeView = findViewById(R.id.volumeView);
        if(volumeView != null) {
            volumeView.setShowIncrementButtons(false);
            volumeView.setLabelText(getString(R.string.volume));
            // Values display as, for example, 40 %; the doubled percent sign escapes a literal
            // percent.
            volumeView.setValueTextFormat("%d %%");
            volumeView.setFrequencyRange(0, 100);
            volumeView.setOnValueChangeListener(new GeneratorControlView.ValueChangeListener() {
                @Override
                public void onValueChangeStart(GeneratorControlView view) {

                }

                @Override
                public void onValueChangeEnd(GeneratorControlView view) {

                }

                @Override
                public void onValueChanged(GeneratorControlView view, int value, boolean fromUser) {
                    Context ctx = getApplicationContext();
                    WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(ctx);
                    // The raw 0–100 value goes straight to the engine and is not saved to
                    // preferences here.
                    engine.setVolume(value);
                }
            });
        }

        Button previewButton = findViewById(R.id.previewButton);
        if(previewButton != null){
            previewButton.setOnClickListener(this::onPreviewClicked);
        }
    }

    /*
     * GeneratorService.GenerateListener implementation
     */
    @Override
    public void onGenerated(GeneratorService service, GeneratorConfig request) {
        Log.d("GeneratorCoreActivity", "Generator completed.");
        refreshView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reset stops playback if it is running, restores the fragment's default controls, then
        // regenerates the preview without autoplay. super is still called for every item,
        // including this one.
        if(item.getItemId() == R.id.Menu_Reset){
            GeneratorService generatorService = GeneratorService.getInstance(this);
            boolean resetPlay = generatorService.isPlaying();
            if(resetPlay){
                // If playing, stop the playback.
                generatorService.stopSound(false);
            }

            if(generatorFragment != null){
                // Reset the controls.
                generatorFragment.resetControls(generatorService);
            }

            // Regenerate the preview.
            startPreview(false);
            refreshView();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Generate initial sound just to make sure we have something
        // for the initial preview.
        generateInitialSoundIfNeeded();

        // The initial preview is only requested before this refresh, so the refresh shows whatever
        // preview file exists at that moment.
        refreshView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(gestureDetector != null && gestureDetector.onTouchEvent(event)){
            return true;
        }

        return super.onTouchEvent(event);
    }

    /*
     * Refresh the view with new data
     */
    @Override
    public void refreshView(){
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        // useMediaBar decides which play indicator is updated: the MediaBarLayout's own state, or
        // the in-app button's Play or Stop label taken from the engine's playing state.
        if(useMediaBar) {
            MediaBarLayout mediaBar = findViewById(R.id.mediaBar);
            if(mediaBar != null){
                mediaBar.refreshState();
            }
        } else {
            Button playButton = findViewById(R.id.previewButton);
            if(playButton != null){
                String label = getString(engine.isPlaying() ? R.string.stop:R.string.play);
                playButton.setText(label);
            }
        }

        AutoResizeTextView tipLabel = findViewById(R.id.tipLabel);
        if(tipLabel != null){
            if(generatorFragment != null){
                String tipText = generatorFragment.getTipText();
                tipLabel.setText(tipText);
            }
        }

        // A request with playWhenDone false is built here only to read the preview file's location
        // and tint colour.
        GeneratorConfig request = createPreviewConfig(false);
        updateAudioView(request);
    }

    /**
     * Works only while the audio view is visible. It tints the view with the request's colour and
     * loads the file named from the request's directory and file name plus .wnd, which is
     * .generator_preview.wnd for preview requests. A missing file leaves the audio view's previous
     * path untouched.
     */
    private void updateAudioView(GeneratorConfig request){
        AudioView audioView = findViewById(R.id.audioView);
        if(audioView != null) {
            if(audioView.getVisibility() == View.VISIBLE){
                audioView.setTintColor(request.getColor());
                String directory = request.getDirectory();
                String fileName = request.getFileName() + ".wnd";
                File audioFile = new File(directory, fileName);
                if (audioFile.exists()) {
                    audioView.setAudioFilePath(audioFile.getAbsolutePath());
                }
            }
        }
    }
}
