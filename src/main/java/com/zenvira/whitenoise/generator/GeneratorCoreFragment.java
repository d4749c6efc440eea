/*
 * Base fragment for the sound generator screens. It listens to GeneratorService for generation
 * events between onStart and onStop, and it also listens to its GeneratorControlView sliders.
 * Subclasses override createRequest, startGeneration, setControlsEnabled and getTipText; the base
 * versions do nothing or return empty values. When a slider drag begins, any playback is stopped
 * and remembered, and when the drag ends startGeneration asks for a preview. The service then
 * calls onBeforeGenerate, which disables the controls and, for non-preview requests, schedules a
 * delayed progress dialog. It then calls onGenerated, which closes that dialog and either plays
 * the preview or installs the scene.
 */
package com.zenvira.whitenoise.generator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zenvira.library.BackgroundTask;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import java.util.Timer;
import java.util.TimerTask;

public class GeneratorCoreFragment extends Fragment implements GeneratorService.GenerateListener, GeneratorControlView.ValueChangeListener {
    private ProgressDialog progressDialog;
    /**
     * Timer for the delayed progress dialog. scheduleProgress replaces it and dismissProgress
     * clears it, and a firing task only shows its dialog while it is still the timer stored here.
     */
    private Timer pendingTimer;
    /**
     * Set by onValueChangeStart when it had to stop playback, then consumed and cleared by
     * onValueChangeEnd.
     */
    private boolean wasRunning = false;

    /**
     * Defaults for shouldShowAudio and shouldShowTips; onCreate overwrites both from the argument
     * bundle when one is present.
     */
    protected boolean showAudioView = false;
    protected boolean showTipsView = false;

    public boolean shouldShowAudio() {
        // A bundle entry wins over the field, and with no bundle the field value is returned as
        // is.
        Bundle bundle = getArguments();
        boolean value =showAudioView;
        if (bundle != null) {
            value = bundle.getBoolean("show_audio_view", showAudioView);
        }

        return value;
    }

    public boolean shouldShowTips() {
        Bundle bundle = getArguments();
        boolean value =showTipsView;
        if (bundle != null) {
            value = bundle.getBoolean("show_tips_view", showTipsView);
        }

        return value;
    }

    private void deletePreviewFile() {
        // Preview requests from newRequest use the file name .generator_preview; this removes
        // .generator_preview.wnd from the data directory and logs whether the removal succeeded.
        String previewFile = Utils.getDataDirWithFile(getActivity(), ".generator_preview.wnd");
        if (Utils.fileExists(previewFile)) {
            Log.d("GeneratorCoreFragment", "Removing preview file: " + previewFile + " Result: " + Utils.fileRemove(previewFile));
        }
    }

    private void postToUi(Runnable runnable) {
        if (runnable != null) {
            // When the fragment is detached, getActivity returns null and the runnable is dropped
            // rather than queued for later.
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(runnable);
            }
        }
    }

    public void resetControls(GeneratorService service) {
        // Returns the balance to the app value that corresponds to a native value of 0.0.
        WhiteNoiseEngine eng = WhiteNoiseEngine.sharedInstance(getActivity());
        eng.setBalance(WhiteNoiseEngine.nativeAudioValueToApp(0.0f));

        // Delete intermediate preview generator file
        deletePreviewFile();
    }

    protected void setControlsEnabled(boolean enabled) {

    }

    public void startGeneration(GeneratorService service, boolean isPreview, boolean replaceCurrent){
    }

    public String getTipText() {
        return "";
    }

    /**
     * Builds a config of the given generator type with the data directory set. Preview requests
     * also get the fixed preview file name, so successive previews share one name.
     */
    protected GeneratorConfig newRequest(int type, boolean isPreview) {
        GeneratorConfig request = new GeneratorConfig(type);
        request.setPreview(isPreview);
        request.setDataDir(Utils.getDataDir(CoreApp.getApp()));
        if (isPreview) {
            request.setFileName(".generator_preview");
        }

        return request;
    }

    public GeneratorConfig createRequest(boolean previewMode, boolean setFilter, boolean replaceCurrent) {
        return null;
    }

    /**
     * Runs on the UI thread. A dialog that is already showing is only retitled, so repeated calls
     * never stack dialogs.
     */
    protected void showProgress(final String message) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.setTitle(message);
                    progressDialog.show();
                } else {
                    progressDialog.setTitle(message);
                }
            }
        });
    }

    /**
     * The timer is cancelled at once on the calling thread so a pending show cannot fire, then
     * again on the UI thread before the dialog is closed and cleared.
     */
    protected void dismissProgress() {
        cancelTimer();
        postToUi(new Runnable() {
            @Override
            public void run() {
                try {
                    cancelTimer();
                    if (progressDialog != null) {
                        progressDialog.cancel();
                        progressDialog = null;
                    }
                } catch (Exception ignored) {
                }
            }
        });

    }

    /**
     * Shows the dialog only after delay seconds, so 0.5 becomes 500 ms, and a dismissProgress
     * before then cancels it. Any earlier pending timer is cancelled first, so only one is ever
     * live.
     */
    private synchronized void scheduleProgress(final String message, float delay) {
        cancelTimer();

        final Timer timer = new Timer();
        pendingTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Checked on the UI thread, where dismissProgress runs, so a show can never
                // follow the dismiss.
                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        if (pendingTimer != timer) {
                            return;
                        }
                        // Cancelling the one-shot Timer here also ends its background thread now
                        // that its task has run.
                        cancelTimer();
                        showProgress(message);
                    }
                });
            }
        }, (int)(delay * 1000));
    }

    /**
     * Synchronized like scheduleProgress, so replacing and clearing pendingTimer never run at once
     * on the same fragment.
     */
    private synchronized void cancelTimer() {
        if (pendingTimer != null) {
            pendingTimer.cancel();
            pendingTimer = null;
        }
    }

    @Override
    public void onValueChangeStart(GeneratorControlView ctrl) {
        // If the user is editing any control, halt playback if currently playing
        // Store a reference to whether or not we were running prior to taking control
        GeneratorService service = GeneratorService.getInstance(getActivity());
        // Only a stop made here sets wasRunning; if nothing was playing, it keeps its value, which
        // is false after the last onValueChangeEnd.
        if (service.isPlaying()) {
            wasRunning = true;
            service.stopSound(true);
        }
    }

    @Override
    public void onValueChanged(GeneratorControlView ctrl, int value, boolean fromUser) {

    }

    @Override
    public void onValueChangeEnd(GeneratorControlView ctrl) {
        GeneratorService service = GeneratorService.getInstance(getActivity());
        // When editing ends, generate a new preview sound, passing along
        // whether playback was running before the edit started.
        startGeneration(service, true, wasRunning);
        // Cleared so the next edit counts as not running unless that edit itself stops playback.
        wasRunning = false;
    }

    // Will get notified when generation has begun. Trigger the activity UI
    // to update such that the user knows a result will soon return, hide edits.
    @Override
    public void onBeforeGenerate(GeneratorService service, GeneratorConfig request) {
        setControlsEnabled(false);
        // Previews show no progress dialog. For full requests, type 2 gets the tone message, type
        // 1 the beat message, and any other type, such as the 0 used for noise, the generic
        // message.
        if (!request.isPreview()) {
            String progressMessage = getString(R.string.android_generating_progress);
            if (request.getType() == 2) {
                progressMessage = getString(R.string.android_generator_progress_tone);
            } else if (request.getType() == 1) {
                progressMessage = getString(R.string.android_generator_progress_beat);
            }
            // Because of the 0.5 second delay, the dialog appears only if onGenerated has not
            // dismissed it within that time.
            scheduleProgress(progressMessage, 0.5f);
        }
    }

    // Will get notified when the generation has completed and a result was returned
    @Override
    public void onGenerated(final GeneratorService service, final GeneratorConfig request) {
        // Runs on success and on failure alike, so the controls are re-enabled and any pending or
        // visible dialog is closed either way.
        dismissProgress();
        setControlsEnabled(true);
        // An error code of 0 means success. The scene is used only if it is present and the
        // request reports itself valid; otherwise nothing more happens.
        if (request.getErrorCode() == 0) {
            SoundScene scene = request.getScene();
            if (scene != null && request.isValid()) {
                final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
                // Full requests install the scene asynchronously, while previews are played
                // directly through the service and the views are told to refresh.
                if (!request.isPreview()) {
                    engine.installSceneAsync(scene, true, new BackgroundTask.Callback());
                } else {
                    service.playScene(request);
                    engine.notifyApp("REFRESH_VIEWS", null);
                }
            }
        } else {
            // Any non-zero error code shows an alert with a single OK button.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.error);
            builder.setMessage(R.string.error_generator_failed);
            builder.setPositiveButton(R.string.ok, null);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing keys default to false here, replacing the field defaults.
            showAudioView = bundle.getBoolean("show_audio_view", false);
            showTipsView = bundle.getBoolean("show_tips_view", false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GeneratorService service = GeneratorService.getInstance(getActivity());
        // Paired with removeListener in onStop, so service callbacks arrive only while the
        // fragment is started.
        service.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Closes any dialog and pending timer so nothing is shown after the fragment stops.
        dismissProgress();

        GeneratorService service = GeneratorService.getInstance(getActivity());
        service.removeListener(this);

        // Remove the preview file if the generator is no longer playing
        if (!service.isPlaying()) {
            deletePreviewFile();
        }
    }
}
