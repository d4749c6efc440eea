/*
 * Turns media button broadcasts into playback commands on the shared WhiteNoiseEngine. Only key-up
 * events act, and only when the static IGNORE_MEDIA_EVENTS flag has been cleared and the user
 * preference disable_remote_controls is not set. After acting, the receiver asks the engine to
 * broadcast a view refresh.
 */
package com.zenvira.whitenoisebase.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.zenvira.library.Log;
import com.zenvira.library.Utils;
import com.zenvira.whitenoisebase.WhiteNoiseEngine;

public class RemoteControlReceiver extends BroadcastReceiver {
    public static final String TAG = "RemoteControlReceiver";
    /**
     * Process-wide switch, true by default, so media buttons do nothing until other code sets it
     * to false.
     */
    public static boolean IGNORE_MEDIA_EVENTS = true;

    /**
     * Used only in log messages; codes other than the six media keys are logged as UNKNOWN.
     */
    private String getNameForKey(int keycode)
    {
        String name = "UNKNOWN";
        switch (keycode)
        {
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                name = "NEXT";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                name = "PREVIOUS";
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                name = "STOP";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                name = "PLAY_PAUSE";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                name = "PLAY";
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                name = "PAUSE";
                break;
        }

        return name;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Logging is initialised on every broadcast, before the first Log call.
        Log.init(context, true);

        final String action = intent.getAction();
        if (action != null && intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {

            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null)
            {
                // Each press delivers a down event and an up event; acting only on the up event
                // runs each command once.
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return;
                }

                int keycode = event.getKeyCode();
                String name = getNameForKey(keycode);

                if (IGNORE_MEDIA_EVENTS)
                {
                    Log.d(TAG, "Ignoring remote media button event with name: " + name + " engine does not want events.");
                }
                else
                {
                    SharedPreferences prefs = context.getSharedPreferences(Utils.getPrefsName(context), Context.MODE_PRIVATE);
                    boolean disabled = prefs.getBoolean("disable_remote_controls", false);
                    if (disabled)
                    {
                        Log.d(TAG, "Ignoring remote media button event with name: " + name + " remote controls disabled by user.");
                    }
                    else
                    {
                        Log.d(TAG, "Received remote media button event with name: " + name);
                        try {
                            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
                            // Next and previous also start playback, and PAUSE stops like STOP.
                            // Other key codes change nothing but still reach the refresh below.
                            switch (keycode) {
                                case KeyEvent.KEYCODE_MEDIA_NEXT:
                                    engine.nextSound();
                                    engine.playSound();
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                    engine.previousSound();
                                    engine.playSound();
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_STOP:
                                    engine.stopSound();
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                    engine.togglePlay();
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_PLAY:
                                    engine.playSound();
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                    engine.stopSound();
                                    break;
                            }

                            // Sent after every key that gets this far, so views that show playback
                            // state update.
                            engine.notifyApp("com.zenvira.whitenoise.base.REFRESH_VIEWS", null);
                        } catch (Exception ex) {
                            Log.e(TAG, "Exception handling remote media button event: " + ex.getMessage());
                        }
                    }
                }
            }
        }
    }
}
