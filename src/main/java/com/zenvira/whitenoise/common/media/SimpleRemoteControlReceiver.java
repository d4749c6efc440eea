package com.zenvira.whitenoise.common.media;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.media.session.MediaButtonReceiver;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.PendingIntentCompat;
import com.zenvira.library.utils.Utils;

/**
 * Media button receiver. It forwards package-prefixed actions to the media service and falls back
 * to opening the app.
 */
public class SimpleRemoteControlReceiver extends MediaButtonReceiver {

    public static final String TAG = "SimpleRemoteControlReceiver";


    /**
     * The broadcast action becomes "<package>.<action>" and is aimed at this receiver.
     */
    public static PendingIntent buildActionIntent(Context context, int requestCode, String action) {
        return buildActionIntent(context, SimpleRemoteControlReceiver.class, requestCode, action);
    }

    /**
     * Returns true once the action is routed, even if only the launcher activity was started.
     * False lets onReceive pass the intent to MediaButtonReceiver.
     */
    public static boolean handleIntent(Context context, Intent intent, boolean widget) {
        if (context == null || intent == null) {
            return false;
        }

        String action = intent.getAction();
        if (action == null) {
            return false;
        }

        SimpleAudioSession session = SimpleAudioSession.sharedInstance(context);

        // Do not do anything if the controls are marked as ignored
        boolean ignoredControls = session.isIgnoringRemoteControls();
        Log.d(TAG, "Received remote control intent: " + action
                + " (ignoring: " + ignoredControls
                + " widget: " + widget + ")");

        // If ignoring un-handle the intent. In the case of a widget, it is
        // still handled.
        if (ignoredControls && !widget) {
            return false;
        }

        // Not for this app
        if (!action.startsWith(context.getPackageName())) {
            // Standard media button broadcasts end up here and go on to MediaButtonReceiver in
            // onReceive.
            return false;
        }

        // Attempt to send the action to a running service otherwise start the activity
        if (!SimpleServiceUtils.sendAction(context, action, true)) {
            // Reached when the service could not be started, for example if starting it threw.
            startActivity(context);
        }

        return true;
    }


    private static void startActivity(Context context) {
        if (context == null) {
            return;
        }
        // If we failed to start as a service let's open the app
        try {
            Log.d(TAG, "Starting activity as service is not available.");
            Intent startActivityIntent = Utils.getLauncherIntent(context);
            if (startActivityIntent != null) {
                context.startActivity(startActivityIntent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to start activity from widget: " + e.getMessage());
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(context);

        // While ignoring, standard media button intents are dropped too rather than passed to the
        // superclass.
        if (session.isIgnoringRemoteControls()) {
            Log.d(TAG, "Ignoring Remote Control Event. Controls are disabled.");
            return;
        }

        // If not handled by the service then let Android handle it
        if (!handleIntent(context, intent, false)) {
            super.onReceive(context, intent);
        }
    }

    public static PendingIntent buildActionIntent(Context context, Class cls, int requestCode, String action) {
        if (context == null || cls == null || action == null || action.length() == 0) {
            return null;
        }

        String packageName = context.getPackageName();
        // For example, "ACTION_NEXT" becomes "<package>.ACTION_NEXT".
        String actionId = packageName + "." + action;

        Intent i = new Intent(actionId);
        i.setComponent(new ComponentName(context, cls));

        return PendingIntentCompat.getBroadcast(context, requestCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
