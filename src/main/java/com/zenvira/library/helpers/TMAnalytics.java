/*
 * Sends Firebase Analytics events and keeps a repeating session keep-alive event going. The
 * overloads that take a key and a single value wrap the value in a one-entry Bundle and pass it to
 * logEvent(String, Bundle). That method needs the application from CoreApp and catches any
 * exception into the log. scheduleKeepAliveEvents posts one shared Runnable on a main-looper
 * Handler. The Runnable logs its event and schedules itself again, so events repeat every 600000
 * ms until cancelKeepAliveEvents removes the pending post.
 */
package com.zenvira.library.helpers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;

import java.util.Locale;

public class TMAnalytics {
    public static final String TAG = "TMAnalytics";
    /**
     * Both are created lazily by synchronized getters and then reused, so every schedule and
     * cancel call acts on the same handler and runnable; removeCallbacks matches only that exact
     * runnable instance.
     */
    private static Handler mKeepAliveHandler;
    private static Runnable mKeepAliveRunnable;

    public static void cancelKeepAliveEvents() {
        Runnable r = TMAnalytics.getKeepAliveRunnable();
        Handler h = TMAnalytics.getKeepAliveHandler();
        h.removeCallbacks(r);
        Log.d(TAG, "Canceled session keep_alive events.");
    }

    private static synchronized Handler getKeepAliveHandler() {
        if (mKeepAliveHandler != null) return mKeepAliveHandler;
        mKeepAliveHandler = new Handler(Looper.getMainLooper());
        return mKeepAliveHandler;
    }

    private static synchronized Runnable getKeepAliveRunnable() {
        if (mKeepAliveRunnable != null) return mKeepAliveRunnable;
        // Sends event "session" with the bundle {keep_alive: ""}, then posts itself again.
        mKeepAliveRunnable = () -> {
            TMAnalytics.logEvent("session", "keep_alive", "");
            TMAnalytics.scheduleKeepAliveEvents();
        };
        return mKeepAliveRunnable;
    }

    public static void logEvent(String event, Bundle values) {
        try {
            CoreApp app = CoreApp.getApp();
            if (app == null) {
                Log.e(TAG, "Firebase - Failed to get application context for analytics event.");
                return;
            }
            // Checked after the app lookup, so a missing app is logged even when the event name is
            // empty; an empty name then returns without a log line.
            if (event == null || event.length() == 0) return;
            Log.d(TAG, "Firebase - Sending analytics event name=" + event + " values: " + (values != null ? values.toString() : "(null)"));
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
            analytics.logEvent(event, values);
            return;
        } catch (Exception ex) {
            Log.e(TAG, "Failed to log analytics event: " + ex.getMessage());
        }
    }

    public static void scheduleKeepAliveEvents() {
        Runnable r = TMAnalytics.getKeepAliveRunnable();
        Handler h = TMAnalytics.getKeepAliveHandler();
        // Removing first keeps at most one post pending. A second call restarts the ten-minute
        // countdown instead of starting another loop.
        h.removeCallbacks(r);
        h.postDelayed(r, 600000L);
        Log.d(TAG, "Scheduled session keep_alive event in 600 seconds.");
    }

    public static void setCurrentScreen(String name) {
        TMAnalytics.setCurrentScreen(name, null);
    }

    public static void setCurrentScreen(String name, String cls) {
        Log.d(TAG, String.format(Locale.US, "Firebase - Set current screen to %s [%s]", name, cls));
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", name);
        // With the one-argument overload cls is null, and the bundle then holds a null
        // screen_class.
        bundle.putString("screen_class", cls);
        TMAnalytics.logEvent("screen_view", bundle);
    }

    public static void logEvent(String event, String key, String value) {
        try {
            if (event == null || event.length() == 0) {
                return;
            }
            // A null value is sent as an empty string, so the key is still recorded.
            if (value == null) {
                value = "";
            }
            Bundle bundle = null;
            // A null or empty key gives a null bundle, so the event is sent with no parameters.
            // For example, logEvent("x", "", "v") sends "x" alone.
            if (key != null && key.length() > 0) {
                bundle = new Bundle();
                bundle.putString(key, value);
            }
            TMAnalytics.logEvent(event, bundle);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to log event: " + ex.getMessage());
        }
    }

    public static void logEvent(String event, String key, long value) {
        try {
            if (event == null || event.length() == 0) {
                return;
            }
            Bundle bundle = null;
            // Same key rule as the String overload; the value goes in as a long.
            if (key != null && key.length() > 0) {
                bundle = new Bundle();
                bundle.putLong(key, value);
            }
            TMAnalytics.logEvent(event, bundle);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to log event: " + ex.getMessage());
        }
    }
}
