/*
 * Sends log calls to Crashlytics as breadcrumb log lines, and records throwables passed to the
 * three-argument e as non-fatal exceptions. When a Crashlytics call throws, for example because
 * Firebase is not initialized, the same content is passed to the library's Log.android instead.
 */
package com.zenvira.library.logging;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenvira.library.Log;

import java.util.Locale;

public class FirebaseLogger implements CustomLogger {

    public static final String TAG = "FirebaseLogger";

    public FirebaseLogger() {
        com.zenvira.library.Log.i(TAG, "Initialized FirebaseLogger.");
    }

    /**
     * Formats level, tag and message into one line; the fallback passes the original level, tag
     * and message separately.
     */
    private static void logCrashlytics(int logLevel, String tag, String message) {
        try {
            // The level is written as its numeric Android constant, so an error from tag Net with
            // text timeout becomes "6 Net timeout".
            String formatted = String.format(Locale.US, "%d %s %s", logLevel, tag, message);
            FirebaseCrashlytics.getInstance().log(formatted);
        } catch (Exception e) {
            Log.android(logLevel, tag, message);
        }
    }

    @Override
    public void a(String tag, String message) {
        logCrashlytics(android.util.Log.ASSERT, tag, message);
    }

    @Override
    public void d(String tag, String message) {
        logCrashlytics(android.util.Log.DEBUG, tag, message);
    }

    @Override
    public void e(String tag, String message) {
        logCrashlytics(android.util.Log.ERROR, tag, message);
    }

    @Override
    public void i(String tag, String message) {
        logCrashlytics(android.util.Log.INFO, tag, message);
    }

    @Override
    public void v(String tag, String message) {
        logCrashlytics(android.util.Log.VERBOSE, tag, message);
    }

    @Override
    public void w(String tag, String message) {
        logCrashlytics(android.util.Log.WARN, tag, message);
    }

    @Override
    public void e(String tag, String message, Throwable e) {
        logCrashlytics(android.util.Log.ERROR, tag, message);
        logCrashlytics(e);
    }

    private static void logCrashlytics(Throwable throwable) {
        try {
            // If recording fails, the throwable's full stack trace string goes to Log.android
            // under the tag Crashlytics.
            FirebaseCrashlytics.getInstance().recordException(throwable);
        } catch (Exception e) {
            Log.android(android.util.Log.ERROR, "Crashlytics", android.util.Log.getStackTraceString(throwable));
        }
    }

    private static void logCrashlytics(String message) {
        try {
            FirebaseCrashlytics.getInstance().log(message);
        } catch (Exception e) {
            Log.android(android.util.Log.ERROR, "Crashlytics", message);
        }
    }

}
