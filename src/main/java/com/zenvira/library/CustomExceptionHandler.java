/*
 * Logs the full stack trace of any uncaught exception, then passes it on to the default handler
 * that was in place when this handler was constructed.
 */
package com.zenvira.library;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CustomExceptionHandler  implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "CustomExceptionHandler";

    private final Thread.UncaughtExceptionHandler mDefaultExceptionHandler;

    public CustomExceptionHandler() {
        // Captured at construction, so an instance built after another is installed would delegate
        // to that one.
        this.mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        final String stacktrace = result.toString();
        printWriter.close();

        Log.e(TAG, "Uncaught exception: \n" + stacktrace);

        // Default handler may be null in rare cases.
        if (mDefaultExceptionHandler != null) {
            // With no previous handler, the exception is only logged and the method returns.
            mDefaultExceptionHandler.uncaughtException(thread, e);
        }
    }
}
