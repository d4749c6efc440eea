/*
 * Watches the microphone level through an AudioRecorder whose output defaults to /dev/null, while
 * a Handler task polls its level every 100 ms. Each reading goes into a 10-sample Calculator
 * window, so the peak covers roughly the last second. The current level, threshold and peak are
 * pushed to an optional SoundLevelView. startRecording starts the poll loop, and stopRecording
 * removes it and zeroes the meter.
 */
package com.zenvira.recorder;

import android.content.Context;
import android.os.Handler;

import com.zenvira.library.Log;

import app.recorder.AudioRecorder;

public class BabyMonitor {

	public static final String TAG = "BabyMonitor";
	
	private Context _appContext;
	private AudioRecorder _recorder;
	private SoundLevelView _meterView;
	/**
	 * Handler() binds to the Looper of the constructing thread, so the poll task and the meter
	 * updates run on that thread.
	 */
	private Handler _updateHandler = new Handler();
	private static final int POLL_INTERVAL = 100;
	private Calculator _calculator;
	private double _threshold = 0.7;
	private double _current = 0;
	private double _peak = 0;
	private double _avg = 0;
	
	private int _monitorFreq = 44100;
	
	/**
	 * Reposts itself after each tick, which forms the loop that stopRecording breaks with
	 * removeCallbacks.
	 */
	private final Runnable _pollTask = new Runnable() {

		@Override
		public void run() {
			_current = _recorder.getLevel();
			_calculator.add(_current);
			_peak = _calculator.max();
			_avg = _calculator.avg();
			updateDisplay();
					
			_updateHandler.postDelayed(_pollTask, POLL_INTERVAL);
		}
	};
	
	public BabyMonitor(Context ctx) {
		_calculator = new Calculator(10);
		_appContext = ctx.getApplicationContext();
		_recorder = new AudioRecorder(_appContext);
		_recorder.setFilePath("/dev/null"); // No output for monitor
	}
	
	public void setMeterView(SoundLevelView meterView) {
		_meterView = meterView;
	}
	
	public void setRecordingFrequency(int freq) {
		_monitorFreq = freq;
		if (_recorder != null) {
			_recorder.setSampleRate(_monitorFreq);
		}
	}
	
	public void setOutputFile(String path) {
		if (_recorder != null) {
			_recorder.setFilePath(path);
		}
	}
	
	public void startRecording() {
		// The isRecording guard keeps a second start from posting a second poll loop.
		if (!isRecording()) {
			try {
				_recorder.start();
				_updateHandler.postDelayed(_pollTask, POLL_INTERVAL);
			} catch (Exception ex) {
				Log.e(TAG, "Error starting monitor: " + ex.getMessage());
				ex.printStackTrace();
			}							
		}
	}

	public void stopRecording() {
		if (isRecording()) {
			try {
				_recorder.stop();
				_updateHandler.removeCallbacks(_pollTask);
				// Zeroing the readings before updateDisplay drops the meter to empty on stop.
				_current = 0;
				_peak = 0;
				_avg = 0;
				updateDisplay();
			} catch (Exception ex) {
				Log.e(TAG, "Error stopping monitor: " + ex.getMessage());
				ex.printStackTrace();
			}		
		}
	}
	
	public void setWriteToFile(boolean enabled) {
		if (_recorder != null) {
			_recorder.setWriteToFile(enabled);
		}
	}
	
	public boolean isInitialized() {
		return _recorder == null ? false : _recorder.isInitialized();
	}
	
	public boolean isRecording() {
		return _recorder == null ? false : _recorder.isRecording();
	}
	
	/**
	 * Clamps the threshold to 0..1, e.g. 1.4 becomes 1.0 and -0.2 becomes 0.0.
	 */
	public void setThreshold(float data) {
		_threshold = data;
		if (_threshold < 0.0)
			_threshold = 0.0;
		if (_threshold > 1.0)
			_threshold = 1.0;
		
	}
	
	public double getAmp() {
		return _current;
	}
	
	private void updateDisplay() {
		if (_meterView != null) {
			_meterView.setValues(_current, (float) _threshold, _peak);
		}
	}
	
}
