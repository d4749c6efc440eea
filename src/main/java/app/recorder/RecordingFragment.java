/*
 * Drives a five-state recording screen held in recorderState: a live input-level meter, writing
 * the microphone to file, a background native pass over recording.wav, playback of the result and
 * a paused preview. Taps go through onRecord, which moves to the next state and calls refreshView
 * to restyle the labels, buttons and circular progress bar. A single java.util.Timer ticking every
 * 50 ms feeds the bar, counts elapsed time and fires the automatic transitions, so state changes
 * cancel and restart it through startTimer and cancelTimer. While recording to file, the ringer
 * mode and stream volumes are saved and lowered, and stopRecording puts them back; both steps need
 * the do-not-disturb permission and are skipped when the ignore_events setting is on. onStart
 * registers a local reset receiver, checks the microphone and the RECORD_AUDIO permission and then
 * restores or starts the meter; onStop unregisters it and winds down the current state.
 */
package app.recorder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.AutoResizeTextView;
import com.zenvira.library.views.HoloCircularProgressBar;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.recorder.RecorderActivity;

import java.util.Timer;
import java.util.TimerTask;

public class RecordingFragment extends Fragment {

    private static final String TAG = "RecordingFragment";

    /**
     * Bundle key under which onSaveInstanceState stores recorderState and restoreRecorderState
     * reads it back after recreation.
     */
    private static final String RECORDER_STATE_KEY = "recorder_state";

    /**
     * Created in onCreate with a 44100 Hz sample rate and recording.wav as its target; the same
     * instance serves both meter-only and file-writing runs, switched with setWriteToFile.
     */
    private AudioRecorder recorder = null;

    private BroadcastReceiver receiver;
    /**
     * Non-null only while a tick task is scheduled; cancelTimer nulls it, so startTimer can always
     * begin by cancelling an earlier task and only one task ticks at a time.
     */
    private Timer timer = null;

    // 0 meter, 1 recording, 2 genius, 3 listening, 4 preview
    private int recorderState = 0;

    // genius
    private int geniusElapsed = 0;
    /**
     * Least time in ms the bar spends in state 2: each tick adds 50, so 2500 takes 50 ticks before
     * completion is even checked.
     */
    private int geniusDuration = 2500;
    /**
     * Written by the background thread in runGeniusLoop and read by the timer thread; state 2
     * moves on only once this is true and geniusElapsed has reached geniusDuration.
     */
    private boolean geniusFinished = false;
    /**
     * Keeps the empty string when the native library isn't loaded; onNextPressed stores it under
     * the uid metadata key.
     */
    private String geniusResult = "";
    private long geniusStartTime = 0;
    private long geniusEndTime = 0;

    /**
     * Scale for the recording bar: 30000 ms recorded shows as 30000 / 60000 = half the circle.
     */
    private final int loopLimitMillis = 60000; //1min
    /**
     * A stop tap in state 1 is ignored until this much time has been counted, which is 40 timer
     * ticks.
     */
    private final int minRecordMillis = 2000;
    private int recordingMillis = 0;

    /**
     * Recording stops automatically once recordingMillis reaches this value, and preview counting
     * wraps back to 0 at the same value.
     */
    private final int recordLimitMillis = 60000; // 1min
    private int previewMillis = 0;

    // restore audio
    private boolean audioSilenced = false;
    /**
     * Snapshot taken by silenceDeviceAudio and written back by restoreDeviceAudio; it holds
     * meaningful values only while audioSilenced is true.
     */
    private int savedSystemVolume = 0;
    private int savedNotificationVolume = 0;
    private int savedDtmfVolume = 0;
    private int savedRingerMode = 0;
    private int savedMusicVolume = 0;

    /**
     * Returns only the PackageManager microphone feature; the recorder's recording and initialized
     * flags are just logged. It returns false when the fragment is detached, which onStart treats
     * as no microphone.
     */
    private boolean hasMicrophone() {

        Activity activity = getActivity();
        if(activity == null) {
            return false;
        }

        boolean hasMicrophone = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
        boolean canRecord = recorder.isRecording();
        boolean recorderInitialized = recorder.isInitialized();

        Log.d(TAG, "hasMicrophone = " + hasMicrophone + " canRecord = " + canRecord + " recorderInitialized= " + recorderInitialized);

        return hasMicrophone;
    }

    /**
     * Callback for the Grant button of the DND dialog in onRecord; asks for do-not-disturb access
     * with request code 0.
     */
    private void requestDndPermission(DialogInterface dialogInterface, int i) {
        PermissionUtils.requestDNDPermissionCompat(this,0);
    }

    /**
     * Positive-button callback of the no-microphone dialog in onStart; closes the hosting activity
     * if the fragment is still attached.
     */
    private void finishActivity(DialogInterface dialogInterface, int i){
        Activity activity = getActivity();
        if(activity != null) {
            activity.finish();
        }
    }

    /**
     * Sets the bar's fraction for the current state and runs on the UI thread through updateMeter.
     * Example: in state 2 after 20 ticks geniusElapsed is 1000, which gives 1000 / 2500 = 0.4.
     * State 4 leaves the bar untouched.
     */
    private void updateProgressBar() {
        View view = this.getView();
        if (view != null) {
            HoloCircularProgressBar circularProgressBar = view.findViewById(R.id.ProgressBar);

            if(recorderState == 2) { // genius
                circularProgressBar.setProgress((float)(geniusElapsed) / (float)(geniusDuration));
            } else if(recorderState == 1) { // recording
                circularProgressBar.setProgress((float) recordingMillis / (float) loopLimitMillis);
            } else if(recorderState == 3) { // listening
                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
                double duration = engine.getDurationForStream(0);
                double time = engine.getCurrentTimeForStream(0);

                // Skips the update while the stream reports zero duration, which keeps a NaN or
                // infinite fraction off the bar.
                if(duration != 0) {
                    circularProgressBar.setProgress((float) (time / duration));
                }
            } else if(recorderState == 0) {
                // The meter shows the recorder's current input level directly as the progress
                // fraction.
                float progress = recorder.getLevel();
                circularProgressBar.setProgress(progress);
            }
        }
    }

    /**
     * Runs on its own thread from startGeniusLoop and blocks for as long as the native call takes;
     * the two timestamps give the running time that the timer logs when state 2 completes.
     */
    private void runGeniusLoop() {
        geniusStartTime = System.currentTimeMillis();
        geniusFinished = false;

        // Without the native library the result keeps its earlier value, but the finished flag is
        // still set, so state 2 still ends.
        if(WhiteNoiseEngine.isNativeLibLoaded()) {
            String file = Utils.getDataDirWithFile(getActivity(), "recording.wav");
            geniusResult = RecorderActivity.nativeLoop(file, "compress");
        }

        geniusEndTime = System.currentTimeMillis();
        // Set last, after geniusResult and geniusEndTime, because the timer thread takes this flag
        // as the sign that both are ready.
        geniusFinished = true;

        Log.d(TAG, "Genius result: " + geniusResult);
    }

    /**
     * Target of the delayed Handler post in scheduleRecordingStart, so it runs on the main looper.
     */
    private void startRecordingDeferred(boolean meterOnly) {
        startRecording(meterOnly);
    }

    /**
     * Called from the timer thread; it moves the work to the UI thread and does nothing once the
     * fragment is detached.
     */
    private void updateMeter() {
        runIfAttached(() -> updateProgressBar());
    }

    /**
     * Brings the recorder, timer and playback in line with recorderState, either after recreation
     * with a bundle or from onStart and the permission callback with null, which keeps the
     * in-memory state. Listening with live playback resumes the timer. A recording file with no
     * playback keeps the state with the timer stopped. No file falls back to state 0, which stops
     * playback and restarts the meter.
     */
    private void restoreRecorderState(Bundle savedInstanceState) {
        RecorderActivity activity = (RecorderActivity)getActivity();

        if(savedInstanceState != null && savedInstanceState.containsKey(RECORDER_STATE_KEY)) {
            recorderState = savedInstanceState.getInt(RECORDER_STATE_KEY, 0);
            Log.d(TAG, "Restoring recorder state to " + recorderState);
            // A recording cut off mid stream is dropped as in onStop; an interrupted genius loop runs again.
            if(recorderState == 1) {
                recorderState = 0;
            } else if(recorderState == 2) {
                startGeniusLoop();
            }
        }

        // try and see if we have a recording and are playing it back
        if(recorderState == 3 || recorderState == 4) {
            // Whether recording.wnd exists and whether the activity is still playing decide which
            // of the three branches below applies.
            String recordingPath = Utils.getDataDirWithFile(activity, "recording.wnd");
            boolean hasRecording = Utils.fileExists(recordingPath);
            boolean recorderActive = activity.isSoundPlaying();
            if(hasRecording && recorderActive) {
                // we are listening and the recorder is still alive
                startTimer();
            } else if(hasRecording && !recorderActive) {
                // we were in preview mode and the recorder was killed
                cancelTimer();
            } else {
                // we were still recording meter
                // recording in mid stream will be canceled
                recorderState = 0;
            }
        }

        // start recording
        if(recorderState == 0) {
            // we got recreated when we weren't recording
            // kill the recorder and the timer and restart the mic
            activity.stopRecordingPlayback();
            cancelTimer();
            // Meter-only: the recorder samples levels but writes no file, and device audio is left
            // untouched.
            startRecording(true);
        }
    }

    /**
     * Undoes silenceDeviceAudio only when it actually silenced the device. With ignore_events set,
     * or without the DND permission, it returns early and leaves audioSilenced as it was.
     */
    private void restoreDeviceAudio() {

        Context context = getActivity();
        if(context == null) {
            return;
        }

        boolean ignoreEvents = AppSettings.sharedInstance(context).getBooleanForKey("ignore_events",false);
        if(ignoreEvents || !audioSilenced) {
            return;
        }

        if(!PermissionUtils.hasDNDPermission(context)) {
            Log.w(TAG, "Do not have permission to restore device from DND mode after recording.");
            return;
        }

        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if(am != null) {
            Log.d(TAG, "Restoring device audio.");
            // The ringer mode goes first, so the stream volumes written after it are the last
            // values set; the music volume saved earlier is written back as well.
            am.setRingerMode(savedRingerMode);
            am.setStreamVolume(AudioManager.STREAM_SYSTEM, savedSystemVolume, 0);
            am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, savedNotificationVolume, 0);
            am.setStreamVolume(AudioManager.STREAM_DTMF, savedDtmfVolume, 0);
            am.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume,0);
            // Cleared only after a restore has been written, so a later stopRecording call that
            // has the permission will try again.
            audioSilenced = false;
        }
    }

    /**
     * Posts to the UI thread through the activity and drops the work when the fragment has no
     * activity, for example a timer tick after detaching.
     */
    private void runIfAttached(Runnable runnable) {
        Activity activity = getActivity();
        if(activity == null) {
            return;
        }
        activity.runOnUiThread(runnable);
    }

    /**
     * A zero-length AlphaAnimation with fillAfter keeps the view at the given opacity after the
     * animation ends; refreshView uses it to hide or show the next and back buttons.
     */
    private void setViewAlpha(View view, float alpha) {
        Animation animation = new AlphaAnimation(alpha,alpha);
        animation.setDuration(0);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    /**
     * Saves the music, system, notification and DTMF volumes and the ringer mode. It then zeroes
     * system, notification and DTMF and switches the ringer to silent; music is saved but not
     * changed.
     */
    private void silenceDeviceAudio() {

        Context context = getActivity();
        if (context == null) {
            return;
        }

        boolean ignoreEvents = AppSettings.sharedInstance(context).getBooleanForKey("ignore_events", false);
        if (ignoreEvents) {
            return;
        }

        if(!PermissionUtils.hasDNDPermission(context)) {
            Log.w(TAG, "Do not have permission to put device in DND mode while recording.");
            return;
        }

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            Log.d(TAG, "Silencing device audio while recording.");
            savedMusicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            savedSystemVolume = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
            savedNotificationVolume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            savedDtmfVolume = am.getStreamVolume(AudioManager.STREAM_DTMF);
            savedRingerMode = am.getRingerMode();
            am.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
            am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
            am.setStreamVolume(AudioManager.STREAM_DTMF, 0, 0);
            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            // Marks that restoreDeviceAudio has a snapshot to write back; startRecording checks
            // this flag so it doesn't silence twice.
            audioSilenced = true;
        }
    }

    /**
     * Resets the bar counter and starts the 50 ms timer before launching the background thread, so
     * the bar moves while the native call runs. The caller must already have set state 2, or the
     * ticks won't count.
     */
    private void startGeniusLoop() {
        Log.d(TAG, "Starting genius loop");
        TMAnalytics.logEvent("recorder", "genius_started", "");

        geniusElapsed = 0;
        startTimer();

        new Thread(() -> runGeniusLoop()).start();
    }

    /**
     * With meterOnly true the recorder runs only for levels; with false it also writes to file and
     * silences the device first. A recorder that is already running is only switched between
     * modes, not restarted, and the timer is always restarted.
     */
    private void startRecording(boolean meterOnly) {
        Log.d(TAG, "Start recording meter only = " + meterOnly);

        // silence audio when actually recording
        if(!meterOnly && !audioSilenced) {
            silenceDeviceAudio();
        }

        recorder.setWriteToFile(!meterOnly);
        if(!recorder.isRecording()) {
            recorder.start();
        }
        startTimer();
    }

    /**
     * A positive delay posts the start to the main looper delaySeconds later. onRecord passes 1,
     * so for that second the state is already 1 but the timer is cancelled and recordingMillis
     * stays 0.
     */
    private void scheduleRecordingStart(boolean meterOnly, int delaySeconds) {
        if(delaySeconds > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                startRecordingDeferred(meterOnly);
            }, (long)delaySeconds * 1000);
        } else {
            startRecording(meterOnly);
        }
    }

    /**
     * Every 50 ms on the Timer's own thread: state 2 advances the bar up to geniusDuration and
     * then waits for geniusFinished, state 1 counts recording time and stops at the limit, state 3
     * counts preview time, and state 0 refreshes the meter.
     */
    private void startTimer() {
        cancelTimer();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            // Enters onRecord as if the button were tapped; in state 1 that finishes the
            // recording.
            private void triggerRecord() {
                onRecord(null);
            }

            @Override
            public void run() {

                if(recorderState == 2) {

                    if(geniusElapsed < geniusDuration) {
                        geniusElapsed = geniusElapsed + 50;
                        updateMeter();
                    } else if(geniusFinished) {
                        long elapsed = geniusEndTime - geniusStartTime;
                        Log.d(TAG, "Genius completed with running time: " + elapsed);
                        TMAnalytics.logEvent("recorder", "genius_stopped", elapsed);

                        // Cancelled on the timer's own thread before the switch to preview is
                        // posted, so no later tick reaches this branch again.
                        cancelTimer();
                        runIfAttached(new Runnable() {
                            @Override
                            public void run() {
                                // Setting state 4 and then calling onRecord takes its preview
                                // branch, which moves to state 3 and starts playback.
                                recorderState = 4;
                                onRecord(null); // start playback
                            }
                        });
                    }

                } else if(recorderState == 1) {

                    // Each tick adds a fixed 50 ms rather than measuring real time, so
                    // recordingMillis counts timer ticks.
                    recordingMillis = recordingMillis + 50;

                    updateMeter();

                    // stop recording after 1min
                    if(recordingMillis >= recordLimitMillis) {
                        // Posts a stop on every tick from the limit onward until onRecord leaves
                        // state 1; at 60000 ms that is the 1200th tick.
                        runIfAttached(() -> triggerRecord());
                    }

                } else if(recorderState == 3) {

                    previewMillis = previewMillis + 50;

                    if(previewMillis >= recordLimitMillis) {
                        previewMillis = 0;
                    }

                    updateMeter();

                } else if(recorderState == 0) {
                    // meter recording
                    updateMeter();
                }

            }
        },0,50);
    }

    /**
     * Stops the recorder if it is running, cancels the timer and then restores device audio; the
     * finish, reset and onStop paths all use it.
     */
    private void stopRecording() {
        Log.d(TAG, "Stop recording.");

        if(recorder.isRecording()) {
            recorder.stop();
        }

        cancelTimer();

        restoreDeviceAudio();

    }

    /**
     * Does nothing when no timer is scheduled, so callers can call it before any start or stop.
     */
    private void cancelTimer() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Action of the record button and the place where taps move the state: 0 to 1 (possibly after
     * a DND dialog), 1 to 2 once 2000 ms are recorded, 2 ignores taps, 3 to 4 stops playback, 4 to
     * 3 starts it. Timer ticks, onNextPressed and onStop also call it with a null sender.
     */
    private void onRecord(View sender) {
        Log.d(TAG, "onRecord");
        RecorderActivity activity = (RecorderActivity)getActivity();
        if(activity == null) {
            return;
        }

        if(recorderState == 0) {
            AppSettings settings = AppSettings.sharedInstance(getContext());
            boolean disableDndWarning = settings.getBooleanForKey("recorder_disable_dnd_warning", false);

            // The dialog shows only while DND access is missing and the user hasn't chosen
            // Disable; the state doesn't change on this path, so recording starts on a later tap.
            if(!PermissionUtils.hasDNDPermission(getContext()) && !disableDndWarning) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.do_not_disturb)
                        .setCancelable(false)
                        .setMessage(R.string.recorder_dnd_message)
                        .setPositiveButton(R.string.grant, (dialog, which) -> requestDndPermission(dialog, which))
                        .setNegativeButton(R.string.disable, (dialog, which) -> settings.setBooleanForKey("recorder_disable_dnd_warning", true))
                        .setNeutralButton(R.string.cancel,null);

                AlertDialog dialog = builder.create();
                dialog.show();

            } else {

                // Silenced before the one-second delay, so the device is already quiet when
                // writing to file begins; when this succeeds, startRecording skips silencing
                // because audioSilenced is set.
                silenceDeviceAudio();

                // start recording
                recorderState = 1;
                recordingMillis = 0;

                cancelTimer();

                scheduleRecordingStart(false, 1);

                TMAnalytics.logEvent("recorder", "recording_started", "");
            }

        } else if(recorderState == 1) {

            // finish recording

            // prevent premature stops of the audio
            if(recordingMillis < minRecordMillis) {
                // A tap at, say, 1500 ms is dropped with no state change; returning here also
                // skips refreshView.
                return;
            }

            cancelTimer();
            stopRecording();

            // log the recording event
            int recordingSeconds = (int)(recordingMillis / 1000);
            Log.d(TAG, "Recording stopped with length: " + recordingSeconds);
            TMAnalytics.logEvent("recorder", "recording_stopped", recordingSeconds);

            // run the loop
            recorderState = 2;

            // State 2 is set before the loop starts because the timer task reads recorderState on
            // its first tick.
            startGeniusLoop();

        } else if(recorderState == 2) {
            // do nothing
        } else if(recorderState == 3) {
            activity.stopRecordingPlayback();
            recorderState = 4;
            cancelTimer();
            TMAnalytics.logEvent("recorder", "preview_stopped", "");
        } else if(recorderState == 4) {
            previewMillis = 0;
            recorderState = 3;
            startTimer();

            // If playback can't start, the state falls back to 4 and the timer started just before
            // is cancelled; preview_started is logged either way.
            if(!activity.playRecording()) {
                cancelTimer();
                recorderState = 4;
            }
            TMAnalytics.logEvent("recorder", "preview_started", "");
        }

        refreshView();

    }

    /**
     * Restyles the screen for recorderState: the labels, whether the record, next and back buttons
     * are enabled and visible, and the bar's colors, with progress reset to 0. It needs the layout
     * from onCreateView and returns when there is no view.
     */
    private void refreshView() {
        View view = getView();
        if(view == null) {
            return;
        }

        HoloCircularProgressBar bar = view.findViewById(R.id.ProgressBar);
        Button recordButton = view.findViewById(R.id.RecordButton);
        TextView titleLabel = view.findViewById(R.id.TitleLabel);
        TextView tipLabel = view.findViewById(R.id.TipLabel);
        TextView recordLabel = view.findViewById(R.id.RecordLabel);
        Button forwardButton = view.findViewById(R.id.NextButton);
        Button backButton = view.findViewById(R.id.BackButton);

        int defaultColor = Color.argb(255, 109, 109, 109); // 6D6D6D
        int greenColor = Color.argb(255, 19, 131, 7); // 138307
        int redColor = Color.argb(255, 177, 0, 20); //B10014
        int blueColor = Color.argb(255, 19, 0, 155); // 13009B

        if(recorderState == 0) {

            recordButton.setEnabled(true);

            titleLabel.setText(getString(R.string.recorder_meter_title));
            tipLabel.setText(R.string.recorder_meter_tip);
            recordLabel.setText(R.string.recorder_record);

            forwardButton.setEnabled(false);
            backButton.setEnabled(false);

            setViewAlpha(forwardButton, 0.f);
            setViewAlpha(backButton,0.f);

            bar.setProgress(0);
            bar.setProgressColor(0xFF00ff00);
            bar.setMarkerEnabled(false);
            bar.setBackgroundFillColor(defaultColor);

        } else if(recorderState == 1) {

            recordButton.setEnabled(true);

            titleLabel.setText(getString(R.string.recorder_recording_title));
            tipLabel.setText(R.string.recorder_stop_tip);
            recordLabel.setText(R.string.stop);

            forwardButton.setEnabled(false);
            backButton.setEnabled(true);

            setViewAlpha(forwardButton, 0.f);
            setViewAlpha(backButton, 1.f);

            bar.setProgress(0);
            bar.setProgressColor(0xFFFF0000);
            bar.setMarkerEnabled(false);
            bar.setBackgroundFillColor(redColor);

        } else if(recorderState == 2) {

            recordButton.setEnabled(false);

            titleLabel.setText(getString(R.string.recorder_genius_title));
            tipLabel.setText(R.string.recorder_genius_tip);
            recordLabel.setText(R.string.recorder_looping);

            forwardButton.setEnabled(false);
            backButton.setEnabled(false);

            setViewAlpha(forwardButton, 0.f);
            setViewAlpha(backButton, 0.f);

            bar.setProgress(0);
            bar.setProgressColor(0xFF0000FF);
            bar.setMarkerEnabled(false);
            bar.setBackgroundFillColor(blueColor);

        } else if(recorderState == 3) {

            recordButton.setEnabled(true);

            titleLabel.setText(getString(R.string.recorder_listening_title));
            tipLabel.setText(R.string.recorder_stop_tip);
            recordLabel.setText(R.string.stop);

            forwardButton.setEnabled(true);
            backButton.setEnabled(true);

            setViewAlpha(forwardButton, 1.f);
            setViewAlpha(backButton, 1.f);

            bar.setProgress(0);
            bar.setProgressColor(0xFF00FF00);
            bar.setMarkerEnabled(false);
            bar.setBackgroundFillColor(greenColor);

        } else if(recorderState == 4) {

            recordButton.setEnabled(true);

            titleLabel.setText(getString(R.string.recorder_preview_title));
            tipLabel.setText(R.string.recorder_preview_tip);
            recordLabel.setText(R.string.play);

            forwardButton.setEnabled(true);
            backButton.setEnabled(true);

            setViewAlpha(forwardButton, 1.f);
            setViewAlpha(backButton, 1.f);

            bar.setProgress(0);
            // State 4 sets no progress color, so the bar keeps the color the previous state set.
            bar.setMarkerEnabled(false);
            bar.setBackgroundFillColor(defaultColor);

        }

    }

    /**
     * Stops a running preview through onRecord, which moves state 3 to 4, before storing
     * geniusResult in the activity's metadata under uid and moving to the next page.
     */
    public void onNextPressed() {

        RecorderActivity activity = (RecorderActivity)getActivity();
        if(activity == null) {
            return;
        }

        if(recorderState == 3) {
            onRecord(null);
        }

        activity.getMetadata().put("uid", geniusResult);
        activity.goNextPage();
    }

    /**
     * Returns to the meter from any state: it stops playback and the recorder, restores device
     * audio and deletes the temporary sounds, then restarts the meter. The reset broadcast
     * registered in onStart also triggers it.
     */
    public void onResetPressed(View sender) {
        Log.d(TAG, "Reset Recorder");
        RecorderActivity activity = (RecorderActivity)getActivity();
        if(activity == null) {
            return;
        }

        activity.stopRecordingPlayback();
        stopRecording();
        activity.deleteTempSounds();

        cancelTimer();

        recorderState = 0;
        startRecording(true);
        refreshView();

        TMAnalytics.logEvent("recorder", "reset", "");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On recreation the state is restored here, and onStart then runs restoreRecorderState
        // again with null, acting on that restored state.
        if(savedInstanceState != null) {
            restoreRecorderState(savedInstanceState);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, before onStart, because hasMicrophone and restoreRecorderState call into
        // it.
        recorder = new AudioRecorder(getActivity());
        recorder.setSampleRate(44100);

        String recorderPath = Utils.getDataDirWithFile(getActivity(), "recording.wav");
        recorder.setFilePath(recorderPath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates the layout and wires the record and next buttons to onRecord and onNextPressed.
        View view = inflater.inflate(R.layout.recorder_sound, container, false);
        Button recordButton = view.findViewById(R.id.RecordButton);
        AutoResizeTextView tipLabel = view.findViewById(R.id.TipLabel);
        // Keeps the auto-resizing tip text from shrinking below 12.
        tipLabel.setMinTextSize(12.0f);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecord(v);
            }
        });

        Button forwardButton = view.findViewById(R.id.NextButton);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextPressed();
            }
        });

        return view;
    }

    /**
     * If the permission is granted, it runs the same restore and refresh as onStart; if it is
     * denied, it sends the activity back through onBack, because recording can't work without it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 0 is the one passed to requestPermissionCompat in onStart. Only the first
        // permission and result are checked.
        if(requestCode == 0 && permissions.length > 0 && grantResults.length > 0) {
            String permission = permissions[0];
            int result = grantResults[0];

            if(permission.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {

                if(result == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Permission to record audio granted. Starting up recorder.");
                    restoreRecorderState(null);
                    refreshView();
                } else {
                    // finish here audio permission is required
                    Log.d(TAG, "Permission to record audio denied. Nothing left to do...");
                    RecorderActivity activity = (RecorderActivity)getActivity();
                    activity.onBack(null);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState recorderState=" + recorderState);
        super.onSaveInstanceState(outState);
        // Only the state number is saved; counters and the native result are not, which is why
        // restoreRecorderState runs state 2 again and drops state 1.
        outState.putInt(RECORDER_STATE_KEY, recorderState);
    }

    @Override
    public void onStart() {
        super.onStart();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action != null && action.equalsIgnoreCase("com.zenvira.recorder.RESET_SOUND")) {
                    // Reset broadcasts are ignored in state 0, so an idle meter isn't torn down
                    // and restarted.
                    if(recorderState != 0) {
                        onResetPressed(null);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvira.recorder.RESET_SOUND");
        broadcastManager.registerReceiver(receiver, filter);

        refreshView();

        DialogInterface.OnClickListener listener = (dialogInterface, i) -> finishActivity(dialogInterface, i);

        // No microphone shows a dialog that can't be cancelled and finishes the activity. A
        // missing RECORD_AUDIO permission is requested and the rest waits for
        // onRequestPermissionsResult. Otherwise the recorder starts or resumes right away.
        if(!hasMicrophone()) {
            // inform the user a microphone is required and this activity will exit
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(getString(R.string.recorder_microphone_required_title));
            alert.setMessage(getString(R.string.recorder_microphone_required_message));
            alert.setPositiveButton(R.string.ok, listener);
            alert.setCancelable(false);

            AlertDialog dialog = alert.create();
            dialog.show();

            TMAnalytics.logEvent("recorder", "show_no_microphone", "");

        } else if(!PermissionUtils.hasPermission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
            // we request permission first.
            Log.d(TAG, "Requesting permission to record audio...");
            PermissionUtils.requestPermissionCompat(this, Manifest.permission.RECORD_AUDIO, 0, R.string.permission_required, R.string.permission_recording_request);

            TMAnalytics.logEvent("recorder", "show_no_permission", "");
        } else {
            restoreRecorderState(null);
            refreshView();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Paired with the registerReceiver call in onStart.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);

        // The meter stops fully and onStart restarts it through restoreRecorderState; states 2 and
        // 4 are left as they are.
        if(recorderState == 0) {
            // meter recording would not resume
            stopRecording();
        } else if(recorderState == 1){
            // a recording stopped in the middle is dropped and the meter state is restored
            recorderState = 0;
            cancelTimer();
            stopRecording();
        } else if(recorderState == 3) {
            // stop preview playback
            onRecord(null);
        }
    }
}
