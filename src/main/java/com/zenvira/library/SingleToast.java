package com.zenvira.library;

import android.content.Context;
import android.widget.Toast;

/**
 * Convenience methods to show a single Toast for apps that prefer that style.
 * 
 */
public class SingleToast {

	public static final String TAG = "SingleToast";
	/**
	 * One Toast is created on the first call and kept for the life of the process. Later calls
	 * reuse it, so the context passed then is ignored and only one message shows at a time.
	 */
	private static Toast _singleToast;

	/**
	 * Cancels the Toast currently on screen.
	 */
	public static void cancel() {
		if (_singleToast != null) {
			_singleToast.cancel();
		}
	}
	
	/**
	 * Shows a SingleToast text using the duration provided. This method will reuse any existing SingleToast and replace
	 * its text/duration with the ones given.
	 * 
	 * SingleToast does not provide support for showing a text view with style.
	 * 
	 * @param context The context near where you want to show the Toast.
	 * @param msgid The text ID of the String you want to show in a Toast.
	 * @param time The duration of the Toast.
	 */
	public static void show(Context context, int msgid, int time) {
		// A null context or a missing string resource is caught and logged instead of thrown.
		try {
			show(context, context.getResources().getString(msgid), time);
		} catch (Exception e) {
			Log.e(TAG, "Failed to show Toast: " + e.getMessage());
		}
	}
	
	/**
	 * Shows a SingleToast text using the duration provided. This method will reuse any existing SingleToast and replace
	 * its text/duration with the ones given.
	 * 
	 * The CharSequence object you pass should already be localized/parsed, SingleToast does not provide support for showing a text view with style.
	 * 
	 * @param context The context near where you want to show the Toast.
	 * @param text The text you want to show.
	 * @param time The duration of the Toast.
	 */
	public static void show(Context context, CharSequence text, int time) {
		try {
			if (_singleToast == null) {
				_singleToast = Toast.makeText(context, text, time);
				_singleToast.show();
			} else {
				// Reusing the same instance replaces the earlier message rather than queueing a
				// second Toast behind it.
				_singleToast.setText(text);
				_singleToast.setDuration(time);
				_singleToast.show();
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to show Toast: " + e.getMessage());
		}
	}

}
