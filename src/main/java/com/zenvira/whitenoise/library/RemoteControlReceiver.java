/*
 * Turns hardware media-button broadcasts into SoundManager commands. Next and previous change the
 * selection and then play, pause and stop halt playback, play starts it, and play/pause toggles
 * it. A key is acted on only when it is an ACTION_MEDIA_BUTTON key-up, the static ignoreEvents
 * flag is false and the "remote_controls" preference is not switched off. After a key is handled,
 * a REFRESH_VIEWS event is sent through the manager.
 */
package com.zenvira.whitenoise.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

public class RemoteControlReceiver extends BroadcastReceiver {
	/**
	 * Static and process-wide; it starts true, so no button is handled until other code sets it to
	 * false.
	 */
	public static boolean ignoreEvents = true;    // While true, media button events are ignored
	
	/**
	 * Used for log messages only; any key code outside the six media keys logs as "UNKNOWN".
	 */
	private String keyName(int keyCode) {
		String name = "UNKNOWN";

		switch (keyCode) {
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			name = "NEXT";
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			name = "PREVIOUS";
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			name = "PAUSE";
			break;
		case KeyEvent.KEYCODE_MEDIA_STOP:
			name = "STOP";
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			name = "PLAY";
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			name = "PLAY_PAUSE";
			break;
		}

		return name;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction() == null || !intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
			// some other event, we don't care about.
			return;
		}

		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// A button press sends both a down and an up event, so acting only on the up handles each
		// press once; a missing key event is dropped.
		if (event == null || event.getAction() != KeyEvent.ACTION_UP) {
			return;
		}

		// get the key code and name
		int keyCode = event.getKeyCode();
		String name = keyName(keyCode);

		if (ignoreEvents) {
			Log.d("RemoteControlReceiver", "Ignoring remote media button event with name: "+name+" engine does not want events.");
			return;
		}
		
		// Check if the user wants to process media button events.
		SharedPreferences prefs = context.getSharedPreferences(Utils.getPrefsName(context), Context.MODE_PRIVATE);
		// The default of true means remote controls are on until the user has saved the setting.
		if (!prefs.getBoolean("remote_controls", true)) {
			Log.d("RemoteControlReceiver", "Ignoring remote media button event with name: "+name+" remote controls disabled by user.");
			return;	
		}

		Log.d("RemoteControlReceiver", "Received remote media button event with name: " + name);

		try {
			
			// Get sound controller
			SoundManager manager = SoundManager.getInstance(context);
			
			// A key code outside these cases changes nothing, but the refresh event below is still
			// sent.
			switch (keyCode) {
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				manager.selectNext();
				manager.play();
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				manager.selectPrevious();
				manager.play();
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				manager.stop();
				break;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				manager.stop();
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				manager.play();
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				manager.togglePlayPause();
				break;
			}

			// send the refresh notification to any listeners.
			manager.sendEvent("com.zenvira.whitenoise.base.REFRESH_VIEWS", null);
			
		}
		catch (Exception e) {
			
			// Any exception from the manager is logged and swallowed, so onReceive returns
			// normally.
			Log.e("RemoteControlReceiver","Exception handling remote media button event: "+e.getMessage());
		}
	}
}
