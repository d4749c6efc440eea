/*
 * Drives a sound-recording screen as a five-state machine: a live level meter (OFF), recording to
 * a file (RECORDING), a background native pass over that file (GENIUS), and playback of the result
 * that switches between PREVIEW and STOPPED. onRecord is the single transition function. It is
 * called from the record button, from timer ticks and from lifecycle hooks, and refreshView then
 * redraws labels and colors for the new state. A java.util.Timer ticking every 50 ms advances
 * millisecond counters and posts progress to the UI thread, while a worker thread runs the native
 * pass, so _recorderState and the counters are read and written from the UI, timer and worker
 * threads. The monitor must be configured in onCreate before onStart starts the meter.
 */
package com.zenvira.recorder;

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
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.zenvira.library.AutoResizeTextView;
import com.zenvira.library.GAHelper;
import com.zenvira.library.Log;
import com.zenvira.library.Utils;
import com.zenvira.whitenoisebase.AudioThread;
import com.zenvira.whitenoisebase.R;

import de.passsy.holocircularprogressbar.HoloCircularProgressBar;

import java.util.Timer;
import java.util.TimerTask;

public class RecordingFragment extends SherlockFragment{
    public static final String TAG = "RecordingFragment";
    private BabyMonitor _monitor = null;
    private Timer _updateTimer = null;
    /**
     * Holds one of the STATE_ constants below and is saved under recorder_state in
     * onSaveInstanceState.
     */
    private int _recorderState = 0;
    /**
     * Milliseconds of the GENIUS progress animation. The bar is full when this reaches
     * _maxGeniusStep (2000 ms, 40 ticks of 50 ms), and after that the timer waits for
     * _geniusComplete.
     */
    private int _geniusStep = 0;
    private int _maxGeniusStep = 2000;
    /**
     * Set by the worker thread in startGenius and polled by the timer to decide when to leave
     * GENIUS.
     */
    private boolean _geniusComplete = false;
    private String _geniusPath = "";
    /**
     * Wall-clock bounds of the native pass; their difference is reported as genius_time.
     */
    private long _geniusStart = 0;
    private long _geniusStop = 0;
    /**
     * Recording limits in milliseconds: recording stops by itself at 60000, and the record button
     * is ignored below 2000.
     */
    private int _recordMax = 60000;
    private int _recordMin = 2000;
    /**
     * Milliseconds recorded so far, advanced by the timer.
     */
    private int _recordStep = 0;
    /**
     * The preview counter wraps to 0 at _previewMax; preview progress on the bar comes from the
     * audio thread instead.
     */
    private int _previewMax = 60000;
    private int _previewStep = 0;
    /**
     * Marks that the saved volumes below are valid; restoreDeviceAudio applies them only while
     * this is true.
     */
    private boolean _silenced = false;
    private int _systemVolume = 0;
    private int _notificationVolume = 0;
    private int _toneVolume = 0;
    private int _ringerMode = 0;
    private int _musicVolume = 0;
    /**
     * Registered in onStart and unregistered in onStop.
     */
    private BroadcastReceiver _resetReceiver;
    public static final int STATE_OFF         = 0;
    public static final int STATE_RECORDING   = 1;
    public static final int STATE_GENIUS      = 2;
    public static final int STATE_PREVIEW     = 3;
    public static final int STATE_STOPPED     = 4;

    /**
     * Returns only the system microphone feature flag. The monitor's recording and initialization
     * flags are logged but do not change the result. Needs _monitor from onCreate.
     */
    private boolean hasMicrophone() {
        Context ctx = getActivity();
        boolean hasMicrophone = ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
        boolean canRecord = _monitor.isRecording();
        boolean isInitialized = _monitor.isInitialized();
        Log.d(TAG, "hasMicrophone = " + hasMicrophone + " canRecord = " + canRecord + " recorderInitialized= " + isInitialized);
        return hasMicrophone;
    }

    /**
     * Unless the ignore_events preference is set, saves the music, system, notification and DTMF
     * volumes and the ringer mode, then mutes system, notification and DTMF and switches the
     * ringer to silent. Music volume is saved but left unchanged here.
     */
    private void silenceDeviceAudio() {
        Context ctx = getActivity();
        String prefsName = Utils.getPrefsName(ctx);
        boolean preventInterruptions = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean("ignore_events", false);
        if (preventInterruptions == false) {
            Log.d(TAG, "Silencing device audio while recording.");
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            _musicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            _systemVolume =am.getStreamVolume(AudioManager.STREAM_SYSTEM);
            _notificationVolume =am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            _toneVolume = am.getStreamVolume(AudioManager.STREAM_DTMF);
            _ringerMode = am.getRingerMode();
            am.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
            am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
            am.setStreamVolume(AudioManager.STREAM_DTMF, 0, 0);
            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            // Without this flag, restoreDeviceAudio would apply the field defaults of 0 to every
            // stream.
            _silenced = true;

        }
    }

    /**
     * Reverses silenceDeviceAudio. The preference is read again, so the restore happens only if
     * ignore_events is still false. Ringer mode is set first, and the saved volumes, music
     * included, are applied after it.
     */
    private void restoreDeviceAudio() {
        Context ctx = getActivity();
        String prefsName = Utils.getPrefsName(ctx);
        boolean preventInterruptions = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean("ignore_events", false);
        if (preventInterruptions == false && _silenced) {
            Log.d(TAG, "Restoring device audio.");
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            am.setRingerMode(_ringerMode);
            am.setStreamVolume(AudioManager.STREAM_SYSTEM, _systemVolume, 0);
            am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, _notificationVolume, 0);
            am.setStreamVolume(AudioManager.STREAM_DTMF, _toneVolume, 0);
            am.setStreamVolume(AudioManager.STREAM_MUSIC, _musicVolume, 0);
            _silenced = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Context ctx = getActivity();

        // Created and configured here so that it is ready before onStart starts the meter through
        // refreshState.
        _monitor = new BabyMonitor(ctx);

        String prefsName = Utils.getPrefsName(ctx);
        boolean recordHd = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean("record_hd", true);

        // record_hd defaults to true, giving 44100 Hz; false gives 22050 Hz.
        int frequency = recordHd ? 44100 : 22050;
        _monitor.setRecordingFrequency(frequency);

        // startGenius builds this same recording.wav path and passes it to the native pass.
        String outPath = Utils.getDataDirWithFile(getActivity(), "recording.wav");
        _monitor.setOutputFile(outPath);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Only a restored fragment runs refreshState with a bundle here. onStart then calls
        // refreshState(null), so the restored state is checked a second time.
        if (savedInstanceState != null) {
            refreshState(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.recorder_sound, container, false);

        Button recordButton = (Button) root.findViewById(R.id.RecordButton);
        AutoResizeTextView tipLabel = (AutoResizeTextView) root.findViewById(R.id.TipLabel);
        // The tip label may shrink its text to fit, but not below 12.
        tipLabel.setMinTextSize(12f);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecord(v);
            }
        });

        Button nextButton = (Button) root.findViewById(R.id.NextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOnNext();
            }
        });


        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity());
        // On the RESET_SOUND local broadcast, runs onReset unless the state is already OFF. The
        // action name is compared ignoring case.
        _resetReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null && action.equalsIgnoreCase("com.zenvira.recorder.RESET_SOUND")) {
                    if (_recorderState != STATE_OFF) {
                        onReset(null);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvira.recorder.RESET_SOUND");
        bm.registerReceiver(_resetReceiver, filter);

        // refreshState runs before refreshView so the view shows the checked state. When the state
        // is OFF, this also starts the meter.
        refreshState(null);
        refreshView();

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Activity ctx = getActivity();
                if (ctx != null) {
                    ctx.finish();
                }
            }
        };

        // Storage is checked first, and the microphone only when storage is present, so at most
        // one dialog shows. Pressing OK on either dialog finishes the activity.
        if (Utils.isExternalStorageAvailable() == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Error");
            builder.setMessage("SD card is required to record sounds. Please insert an SD card and try again.");
            builder.setNeutralButton(android.R.string.ok, listener);
            builder.create().show();
        } else if (hasMicrophone() == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Error");
            builder.setMessage("A microphone is required to record sounds. Please plug in a microphone and try again.");
            builder.setNeutralButton(android.R.string.ok, listener);
            builder.create().show();
        }


    }

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity());
        bm.unregisterReceiver(_resetReceiver);

        // What happens on stop depends on state. In OFF the meter is stopped. A recording in
        // progress is discarded by moving to OFF before stopping it. A playing preview goes
        // through onRecord to STOPPED. GENIUS and STOPPED are not touched.
        if (_recorderState == STATE_OFF) {
            stopRecording();
        } else if (_recorderState == STATE_RECORDING) {
            // Moving to OFF first means the partial file never reaches startGenius, and on return
            // refreshState sees OFF and starts the meter.
            _recorderState = STATE_OFF;
            stopTimer();
            stopRecording();
        } else if (_recorderState == STATE_PREVIEW) {
            onRecord(null);
        }


    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Drops everything and returns to the meter. The preview is stopped, the monitor and timer are
     * halted, the activity removes the sound files, and the meter restarts without writing a file.
     * Also called from the RESET_SOUND broadcast with a null view.
     */
    public void onReset(View v) {

        Log.d(TAG, "Reset Recorder");
        RecorderActivity ra = (RecorderActivity)getActivity();
        ra.stopPreview();
        stopRecording();
        ra.removeSoundFiles();
        stopTimer();
        _recorderState = STATE_OFF;
        startRecording(true);
        refreshView();

        GAHelper.sendEvent("recorder", "reset", "", 0);
    }

    /**
     * A playing preview is first stopped through onRecord (PREVIEW to STOPPED), then the activity
     * moves to its next page.
     */
    public void handleOnNext() {
        if (_recorderState == STATE_PREVIEW) {
            onRecord(null);
        }

        RecorderActivity ra = (RecorderActivity)getActivity();
        ra.goNextPage();
    }

    /**
     * Single step of the state machine, as a tap on the record button. OFF starts recording;
     * RECORDING stops and starts the native pass; GENIUS ignores the tap; PREVIEW stops playback;
     * STOPPED starts playback. refreshView runs after every path except the early return for a
     * too-short recording.
     */
    private void onRecord(View v) {
        Log.d(TAG, "onRecord");
        if (_recorderState == STATE_OFF) {
            _recordStep = 0;
            // startRecording restarts the timer again, but startTimer cancels the previous one, so
            // only one timer runs.
            startTimer();
            _recorderState = STATE_RECORDING;
            startRecording(false);
            GAHelper.sendEvent("recorder", "recording_started", "");
        } else if (_recorderState == STATE_RECORDING) {
            // Taps before 2000 ms (40 ticks) are ignored and the recording continues.
            if (_recordStep < _recordMin) {
                return;
            }
            stopTimer();
            stopRecording();
            // Whole seconds by integer division, e.g. 2950 ms reports 2.
            int length = _recordStep / 1000;
            Log.d(TAG, "Recording stopped with length: " + length);
            GAHelper.sendEvent("recorder", "recording_stopped", "" + length, 0);

            _recorderState = STATE_GENIUS;
            startGenius();
        } else if (_recorderState == STATE_GENIUS) {
            // Ignore
        } else if (_recorderState == STATE_PREVIEW) {
            RecorderActivity ctx = (RecorderActivity)getSherlockActivity();
            ctx.stopPreview();
            _recorderState = STATE_STOPPED;
            stopTimer();
            GAHelper.sendEvent("recorder", "preview_stopped", "", 0);
        } else if (_recorderState == STATE_STOPPED) {
            _previewStep = 0;
            _recorderState = STATE_PREVIEW;
            startTimer();
           RecorderActivity ctx = (RecorderActivity)getSherlockActivity();
            // If playback cannot start, the timer is stopped and the state returns to STOPPED. The
            // preview_started event is sent either way.
            if (ctx.startPreview() == false) {
                stopTimer();
                _recorderState = STATE_STOPPED;
            }
            GAHelper.sendEvent("recorder", "preview_started", "");
        }
        refreshView();
    }

    /**
     * With meterOnly, the monitor runs without writing the file and device audio is left as it is.
     * Otherwise audio is silenced first and the monitor writes to the output file set in onCreate.
     * A monitor that is already running is not restarted; only its write flag changes, so going
     * from meter to recording continues the same session.
     */
    private void startRecording(boolean meterOnly) {
        Log.d(TAG, "Start recording meter only = " + meterOnly);
        if (meterOnly) {

        } else {
            silenceDeviceAudio();
        }

        _monitor.setWriteToFile(meterOnly ? false : true);

        if (_monitor.isRecording() == false) {
           _monitor.startRecording();
        }

        // Restarts the tick that drives the meter or recording progress.
        startTimer();

    }

    /**
     * Stops the monitor if it is running, stops the timer and restores any silenced audio. When
     * nothing runs, only the timer call has any effect.
     */
    private void stopRecording() {
        Log.d(TAG, "Stop recording.");
        if (_monitor.isRecording()) {
           _monitor.stopRecording();
        }
        stopTimer();
        restoreDeviceAudio();
    }

    /**
     * Runs the native pass on a worker thread while the timer animates progress. The timer fills
     * the bar over at least 2000 ms and leaves GENIUS only once _geniusComplete is true, so the
     * screen waits for whichever takes longer.
     */
    private void startGenius() {
        Log.d(TAG, "Starting genius loop");
        GAHelper.sendEvent("recorder", "genius_started", "");

        _geniusStep = 0;
        startTimer();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                _geniusStart = System.currentTimeMillis();
                _geniusComplete = false;

                // Without the native library the pass ends at once and _geniusPath keeps its
                // previous value; the timer moves on after its 2000 ms.
                if (RecorderActivity.isLibraryLoaded()) {
                    String path = Utils.getDataDirWithFile(getActivity(), "recording.wav");
                    _geniusPath = RecorderActivity.nativeLoop(path, "compress");
                }

                _geniusStop = System.currentTimeMillis();
                _geniusComplete = true;
                Log.d(TAG, "Genius result: " + _geniusPath);
            }
        });
        thread.start();
    }

    /**
     * Brings _recorderState into line with the saved bundle and with what the activity is doing.
     * The preview states are kept only while the file recording.wnd exists. With the file and
     * active playback the timer resumes; with the file but no playback the timer stops; without
     * the file the state falls back to OFF. Any OFF result restarts the meter.
     */
    private void refreshState(Bundle bundle) {
        RecorderActivity ra = (RecorderActivity)getActivity();
        if (bundle != null) {
            if (bundle.containsKey("recorder_state")) {
                _recorderState = bundle.getInt("recorder_state", STATE_OFF);
                Log.d(TAG, "Restoring recorder state to " + _recorderState);
                // A partial recording is discarded as in onStop; an interrupted genius step runs again.
                if (_recorderState == STATE_RECORDING) {
                    _recorderState = STATE_OFF;
                } else if (_recorderState == STATE_GENIUS) {
                    startGenius();
                }
            }
        }

        if (_recorderState == STATE_PREVIEW || _recorderState == STATE_STOPPED) {
            String path = Utils.getDataDirWithFile(ra, "recording.wnd");
            if (Utils.fileExists(path) && ra.isPlaying()) {
                // Timer should still be running
                startTimer();
            } else if (Utils.fileExists(path) && ra.isPlaying() == false) {
                stopTimer();
            } else {
                _recorderState = STATE_OFF;
            }
        }

        // Validate state
        if (_recorderState == STATE_OFF) {
            // OFF always ends with the preview stopped and a fresh meter-only session, e.g. after
            // a restored RECORDING state.
            ra.stopPreview();
            stopTimer();
            startRecording(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState recorderState=" + _recorderState);
        super.onSaveInstanceState(outState);
        outState.putInt("recorder_state", _recorderState);
    }

    /**
     * Sets buttons, labels and progress colors for the current state, and changes nothing while
     * the view does not exist yet. Each branch resets the bar to 0, and timer ticks fill it
     * afterwards.
     */
    private void refreshView() {
        View rootView = getView();
        if (rootView != null) {
            HoloCircularProgressBar progress = (HoloCircularProgressBar) rootView.findViewById(R.id.ProgressBar);
            Button recordButton = (Button) rootView.findViewById(R.id.RecordButton);
            TextView titleLabel = (TextView)rootView.findViewById(R.id.TitleLabel);
            TextView tipLabel = (TextView)rootView.findViewById(R.id.TipLabel);
            TextView recordLabel = (TextView)rootView.findViewById(R.id.RecordLabel);
            Button nextButton = (Button)rootView.findViewById(R.id.NextButton);
            Button backButton = (Button)rootView.findViewById(R.id.BackButton);
            if (_recorderState == STATE_OFF) {
                recordButton.setEnabled(true);
                titleLabel.setText(R.string.recorder_meter_title);
                tipLabel.setText(R.string.recorder_meter_tip);
                recordLabel.setText(R.string.recorder_record);
                nextButton.setEnabled(false);
                backButton.setEnabled(false);
                // Disabled buttons get alpha 0, which hides them fully rather than dimming them.
                setAlphaForView(nextButton, DISABLED_ALPHA);
                setAlphaForView(backButton, DISABLED_ALPHA);
                progress.setProgress(0.0f);
                progress.setProgressColor(Color.GREEN);
                progress.setMarkerEnabled(false);
                progress.setBackgroundFillColor(Color.argb(255, 109, 109, 109));
            } else if (_recorderState == STATE_RECORDING) {
                recordButton.setEnabled(true);
                titleLabel.setText(R.string.recorder_record_title);
                tipLabel.setText(R.string.recorder_stop_tip);
                recordLabel.setText(R.string.recorder_stop);
                nextButton.setEnabled(false);
                backButton.setEnabled(true);
                setAlphaForView(nextButton, DISABLED_ALPHA);
                setAlphaForView(backButton, ENABLED_ALPHA);
                progress.setProgress(0.0f);
                progress.setProgressColor(Color.RED);
                progress.setMarkerEnabled(false);
                progress.setBackgroundFillColor(Color.argb(255, 177, 0, 20));
            } else if (_recorderState == STATE_GENIUS) {
                recordButton.setEnabled(false);
                titleLabel.setText(R.string.recorder_genius_title);
                tipLabel.setText(R.string.recorder_genius_tip);
                recordLabel.setText(R.string.recorder_looping);
                nextButton.setEnabled(false);
                backButton.setEnabled(false);
                setAlphaForView(nextButton, DISABLED_ALPHA);
                setAlphaForView(backButton, DISABLED_ALPHA);
                progress.setProgress(0.0f);
                progress.setProgressColor(Color.BLUE);
                progress.setMarkerEnabled(false);
                progress.setBackgroundFillColor(Color.argb(255, 19, 0, 155));
            } else if (_recorderState == STATE_PREVIEW) {
                recordButton.setEnabled(true);
                titleLabel.setText(R.string.recorder_preview_title);
                tipLabel.setText(R.string.recorder_reset_tip);
                recordLabel.setText(R.string.recorder_stop);
                nextButton.setEnabled(true);
                backButton.setEnabled(true);
                setAlphaForView(nextButton, ENABLED_ALPHA);
                setAlphaForView(backButton, ENABLED_ALPHA);
                progress.setProgress(0.0f);
                progress.setProgressColor(Color.GREEN);
                progress.setMarkerEnabled(false);
                progress.setBackgroundFillColor(Color.argb(255, 19, 131, 7));
            } else if (_recorderState == STATE_STOPPED) {
                recordButton.setEnabled(true);
                titleLabel.setText(R.string.recorder_preview_title);
                tipLabel.setText(R.string.recorder_preview_tip);
                recordLabel.setText(R.string.recorder_play);
                nextButton.setEnabled(true);
                backButton.setEnabled(true);
                setAlphaForView(nextButton, ENABLED_ALPHA);
                setAlphaForView(backButton, ENABLED_ALPHA);
                // STOPPED sets no progress color, so the color from the previous state stays.
                progress.setProgress(0.0f);
                progress.setMarkerEnabled(false);
                progress.setBackgroundFillColor(Color.argb(255, 109, 109, 109));
            }
        }
    }

    private static final float ENABLED_ALPHA = 1.00f;
    /**
     * 0 makes a view invisible, not dimmed.
     */
    private static final float DISABLED_ALPHA = 0.0f;

    /**
     * Holds a fixed alpha by running a zero-length AlphaAnimation from alpha to the same alpha.
     * fillAfter keeps that alpha applied after the animation ends, until another animation is
     * started on the view.
     */
    private void setAlphaForView(View v, float alpha) {
        AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
        animation.setDuration(0);
        animation.setFillAfter(true);
        v.startAnimation(animation);
    }

    /**
     * Cancels and forgets the current timer. With no timer it does nothing, so callers may invoke
     * it repeatedly.
     */
    private void stopTimer() {
        if(_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimer = null;
        }
    }

    /**
     * Tick period in milliseconds; every step counter advances by this amount per tick.
     */
    private static final int POLL_INTERVAL = 50;

    /**
     * Posts a bar update to the UI thread based on state, as a fraction. GENIUS uses
     * _geniusStep/2000 (1000 gives 0.5), RECORDING uses _recordStep/60000 (30000 gives 0.5),
     * PREVIEW uses the audio thread's current time over its duration, and OFF passes the monitor's
     * amplitude through as it is.
     */
    private void progressUpdate() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                View rootView = getView();
                // The view may already be gone by the time the posted runnable executes.
                if (rootView != null) {
                    HoloCircularProgressBar progress = (HoloCircularProgressBar) rootView.findViewById(R.id.ProgressBar);
                    if (_recorderState == STATE_GENIUS) {
                        float prog = (float)_geniusStep / (float)_maxGeniusStep;
                        progress.setProgress(prog);
                    } else if (_recorderState == STATE_RECORDING) {
                        float prog = (float)_recordStep / (float)_recordMax;
                        progress.setProgress(prog);
                    } else if (_recorderState == STATE_PREVIEW) {
                        RecorderActivity ra = (RecorderActivity)getActivity();
                        AudioThread thread = ra.getPreviewThread();
                        if (thread != null) {
                            double duration = thread.getDuration();
                            double currentTime = thread.getCurrentTime();
                            // A zero duration skips the update instead of dividing by it.
                            if (duration != 0.0) {
                                float prog = (float)(currentTime / duration);
                                progress.setProgress(prog);
                            }
                        }
                    } else if (_recorderState == STATE_OFF) {
                        double amp = _monitor.getAmp();
                        progress.setProgress((float)amp);
                    }
                }
            }
        });
    }

    /**
     * Posts only while the fragment is attached to an activity; otherwise the runnable is dropped.
     */
    private void runOnUiThread(Runnable runnable) {
        Activity ctx = getActivity();
        if (ctx != null) {
            ctx.runOnUiThread(runnable);
        }
    }

    /**
     * Ticks every 50 ms on the Timer's own thread, starting at once. Any previous timer is
     * cancelled first, so only one ticks at a time. UI work is posted through runOnUiThread.
     */
    private void startTimer() {
        stopTimer();
        _updateTimer = new Timer();
        _updateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (_recorderState == STATE_GENIUS) {
                    // Once the 2000 ms animation is done, each tick waits until the worker sets
                    // _geniusComplete.
                    if (_geniusStep >= _maxGeniusStep) {
                        if (_geniusComplete) {
                            long geniusTime = _geniusStop - _geniusStart;
                            Log.d(TAG, "Genius completed with running time: " + geniusTime);

                            GAHelper.sendEvent("recorder", "genius_stopped", "" + geniusTime, geniusTime);
                            GAHelper.sendTiming("recorder", "genius_time", geniusTime, "");
                            stopTimer();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Move to stopped so onRecord starts the preview
                                    _recorderState = STATE_STOPPED;
                                    onRecord(null);
                                }
                            });
                        }
                    } else {
                        _geniusStep += POLL_INTERVAL;
                        progressUpdate();
                    }
                } else if (_recorderState == STATE_RECORDING) {
                    _recordStep += POLL_INTERVAL;
                    progressUpdate();
                    // At 60000 ms (1200 ticks), the recording stops through onRecord on the UI
                    // thread. A tick that posts again before that runnable executes finds GENIUS
                    // and is ignored.
                    if (_recordStep >= _recordMax) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onRecord(null);
                            }
                        });
                    }
                } else if (_recorderState == STATE_PREVIEW) {
                    _previewStep += POLL_INTERVAL;
                    // Wraps so the counter stays below 60000.
                    if (_previewStep >= _previewMax) {
                        _previewStep = 0;
                    }
                    progressUpdate();
                } else if (_recorderState == STATE_OFF) {
                    // In OFF, each tick only refreshes the level meter.
                    progressUpdate();
                }
            }
        }, 0, POLL_INTERVAL);
    }
}
