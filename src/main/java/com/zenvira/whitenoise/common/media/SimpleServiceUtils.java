/*
 * Static helpers that address the app's media service with explicit intents and start, stop, bind
 * or unbind it. The service class name is read from the application meta data key
 * "simple_media_service", falling back to SimpleMediaService. sendAction adds an auto_play extra
 * and delegates to sendIntent. sendIntent tries a foreground start when requested and the app is
 * not background restricted, and otherwise calls startService. Each public helper catches
 * exceptions and returns false instead of throwing.
 */
package com.zenvira.whitenoise.common.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import androidx.core.content.ContextCompat;

public class SimpleServiceUtils {

    /**
     * Unprefixed, unlike the playback actions; SimpleMediaService.onStartCommand compares it
     * exactly.
     */
    public static final String ACTION_STOP_SERVICE = "STOP_SERVICE";

    public static final String EXTRA_START_FOREGROUND = "startForeground";

    public static final String TAG = "SimpleServiceUtils";


    /**
     * With a null context the returned intent has no component or action; the public callers then
     * reject the null context themselves.
     */
    private static Intent createServiceIntent(Context context, String action, Bundle extras) {
        Intent intent = new Intent();

        if (context != null) {

            String serviceName = getServiceName(context);
            if (serviceName == null || serviceName.length() == 0) {
                Log.w(TAG, "Service name not found in manifest meta data." +
                        " Please register " +
                        "simple_media_service" +
                        " meta data with the class name of the service in the manifest.");
                serviceName = SimpleMediaService.class.getName();
            }

            intent.setComponent(new ComponentName(context, serviceName));
            // A null action becomes "", which SimpleMediaService.handleCommand treats as nothing
            // to do.
            intent.setAction(action != null ? action : "");
            if (extras != null) {
                intent.putExtras(extras);
            }
        }

        return intent;
    }

    /**
     * Returns "" for a null context or any failure, including absent meta data, where a null
     * metaData bundle throws and the exception is swallowed.
     */
    private static String getServiceName(Context context) {
        String name = "";
        if (context == null) {
            return name;
        }
        try {
            PackageItemInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            name = bundle.getString("simple_media_service", "");
        } catch (Exception ignored) {
        }
        return name;
    }

    public static boolean bindService(Context context, ServiceConnection connection) {
        if (context == null || connection == null) {
            Log.e(TAG, "Failed to bind service: invalid context or connection.");
            return false;
        }
        try {

            // The bind intent carries the prefixed refresh action. BIND_AUTO_CREATE creates the
            // service if it is not already running.
            String startAction = context.getPackageName() + "." + "ACTION_REFRESH";
            Intent bindIntent = createServiceIntent(context, startAction, null);
            int flags = Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE;

            Log.d(TAG, "Binding to service with name: " + bindIntent.getComponent()
                    + " flags: " + flags
            );

            context.bindService(bindIntent, connection, flags);
            // The result of context.bindService is not checked; true only means the call did not
            // throw.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to bind service: " + e.getMessage());
        }
        return false;
    }


    public static boolean unbindService(Context context, ServiceConnection connection) {
        if (context == null || connection == null) {
            Log.e(TAG, "Failed to unbind service: invalid context or connection.");
            return false;
        }

        try {
            Log.d(TAG, "Unbind from service: " + connection);
            context.unbindService(connection);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to unbind service: " + e.getMessage());
        }

        return false;
    }

    /**
     * The flag serves both as auto_play and as the foreground request. Example: sendAction(ctx,
     * "p.ACTION_NEXT", true) starts the service in the foreground, and handleCommand then skips to
     * the next item and starts playback if nothing was playing.
     */
    public static boolean sendAction(Context context, String action, boolean startForegroundRequest) {
        Bundle extras = new Bundle();
        extras.putBoolean("auto_play", startForegroundRequest);
        Intent serviceIntent = createServiceIntent(context, action, extras);
        Log.d(TAG, "Starting service with Name: " + serviceIntent.getComponent()
                + " Action: " + action
                + " Foreground: " + startForegroundRequest);
        return sendIntent(context, serviceIntent, startForegroundRequest);
    }


    public static boolean sendIntent(Context context, Intent serviceIntent, boolean startForegroundRequest) {
        if (context == null || serviceIntent == null) {
            Log.e(TAG, "Failed to start service: invalid context or intent.");
            return false;
        }

        try {
            boolean started = false;

            // When background restricted, the foreground request falls through to a plain
            // startService, and EXTRA_START_FOREGROUND records false.
            if (startForegroundRequest) {
                if (!Utils.isBackgroundRestricted(context)) {
                    Log.d(TAG, "Starting service in foreground: " + serviceIntent);
                    serviceIntent.putExtra(EXTRA_START_FOREGROUND, true);
                    ContextCompat.startForegroundService(context, serviceIntent);
                    started = true;
                } else {
                    Log.w(TAG, "WARNING: Attempted to startForegroundService while background restricted.");
                }
            }

            // Fallback or normal start
            if (!started) {
                Log.d(TAG, "Starting service: " + serviceIntent);
                serviceIntent.putExtra(EXTRA_START_FOREGROUND, false);
                context.startService(serviceIntent);
            }
            // True means a start was requested without an exception, not that the service handled
            // the intent.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to start service at this time: " + e.getMessage());
        }

        return false;
    }

    public static boolean startService(Context context, boolean startForegroundRequest) {
        // handleCommand also accepts the unprefixed refresh action.
        String startAction = "ACTION_REFRESH";
        Intent startIntent = createServiceIntent(context, startAction, null);
        return sendIntent(context, startIntent, startForegroundRequest);
    }

    public static boolean stopService(Context context) {
        if (context == null) {
            Log.e(TAG, "Failed to unbind service: invalid context.");
            return false;
        }

        // Create a stop intent
        Intent stopIntent = createServiceIntent(context, "", null);
        return stopService(context, stopIntent);
    }

    public static boolean stopService(Context context, Intent intent) {
        if (context == null || intent == null) {
            Log.e(TAG, "Failed to stop service: invalid context or intent.");
            return false;
        }

        try {
            Log.d(TAG, "Stopping service: " + intent);

            // A stop command is sent to the service itself, otherwise the
            // service is stopped through the context
            String action = intent.getAction();
            // An ACTION_STOP_SERVICE intent is delivered as a start command, so onStartCommand
            // removes the foreground and notification before calling stopSelf.
            if (action != null && action.equals(SimpleServiceUtils.ACTION_STOP_SERVICE)) {
                Log.d(TAG, "Stopping service via a ACTION_STOP_SERVICE command");
                return sendIntent(context, intent, false);
            } else {
                Log.d(TAG, "Stopping service via context stopService.");
                context.stopService(intent);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop service: " + e.getMessage());
        }
        return false;
    }
}
