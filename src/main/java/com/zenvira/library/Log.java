/*
 * Static logging facade in which each level method writes to Android logcat first. It then passes
 * the same tag and message to every CustomLogger registered through addLogger, in registration
 * order. The logger list is static and shared by every caller. bundle, exception and line build on
 * the level methods, so their output also reaches the custom loggers.
 */
package com.zenvira.library;

import android.os.Bundle;

import com.zenvira.library.logging.CustomLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Log {

    public static final String TAG = "Log";

    private static final List<CustomLogger> mCustomLoggers = new ArrayList();

    public static void a(String tag, String message) {
        android(android.util.Log.ASSERT, tag, message);
        for (int i = 0; i < mCustomLoggers.size(); i++) {
            mCustomLoggers.get(i).a(tag, message);
        }
    }

    /**
     * Null and loggers already present by equals are ignored, so one logger does not receive each
     * message twice.
     */
    public static void addLogger(CustomLogger logger) {
        if (logger != null && mCustomLoggers.contains(logger) == false) {
            mCustomLoggers.add(logger);
        }
    }

    public static void android(int level, String tag, String message) {
        android.util.Log.println(level, tag, message);
    }

    /**
     * Logs the label, then one debug line per key as "key : value", all under category. An empty
     * category falls back to "Log" and an empty label to "Bundle: ".
     */
    public static void bundle(String category, String label, Bundle b) {
        if (category == null || category.length() == 0) {
            category = Log.TAG;
        }

        if (label == null || label.length() == 0) {
            label = "Bundle: ";
        }

        Log.d(category, label);
        if (b != null) {
            Set<String> keys = b.keySet();
            for (String k : keys) {
                Log.d(category, k + " : " + b.get(k));
            }
        } else {
            Log.d(category, "(null)");
        }
    }

    public static void d(String tag, String message) {
        android(android.util.Log.DEBUG, tag, message);
        for (int i = 0; i < mCustomLoggers.size(); i++) {
            mCustomLoggers.get(i).d(tag, message);
        }
    }

    public static void e(String tag, String message) {
        android(android.util.Log.ERROR, tag, message);
        for (int i = 0; i < mCustomLoggers.size(); i++) {
            mCustomLoggers.get(i).e(tag, message);
        }
    }

    /**
     * field is used as the log tag and tag as the message prefix. The stack trace is written only
     * when the message is null or empty, and a null exception logs nothing.
     */
    public static void exception(String field, String tag, Exception exception) {
        if (exception != null) {
            String message = exception.getMessage();
            if (message != null && message.length() > 0) {
                Log.e(field, tag + ": " + message);
            } else {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                exception.printStackTrace(pw);
                String stackTrace = sw.toString();
                pw.close();

                Log.e(field, tag + ": Unknown cause, printing stack trace. \n" + stackTrace);
            }
        }
    }

    public static void i(String tag, String message) {
        android(android.util.Log.INFO, tag, message);
        for (int i = 0; i < mCustomLoggers.size(); i++) {
            mCustomLoggers.get(i).i(tag, message);
        }
    }

    /**
     * DEBUG and any priority outside the five named cases go to d.
     */
    public static void line(int priority, String category, String message) {
        switch (priority) {
            case android.util.Log.VERBOSE:
                Log.v(category, message);
                break;
            case android.util.Log.INFO:
                Log.i(category, message);
                break;
            case android.util.Log.WARN:
                Log.w(category, message);
                break;
            case android.util.Log.ERROR:
                Log.e(category, message);
                break;
            case android.util.Log.ASSERT:
                Log.a(category, message);
                break;
            case android.util.Log.DEBUG:
            default:
                Log.d(category, message);
        }
    }

    /**
     * Removes every logger whose class simple name equals tag. The i-- after a removal re-checks
     * the element that shifted into slot i, so two adjacent matches are both removed.
     */
    public static void removeLogger(final String tag) {
        if (tag != null && tag.length() != 0) {
            for (int i = 0; i < mCustomLoggers.size(); i++) {
                if (tag.equals(mCustomLoggers.get(i).getClass().getSimpleName())) {
                    mCustomLoggers.remove(i);
                    i--;
                }
            }
        }
    }

    public static void v(String tag, String message) {
        android(android.util.Log.VERBOSE, tag, message);
        for (int i = 0; i < mCustomLoggers.size(); i++) {
            mCustomLoggers.get(i).v(tag, message);
        }
    }

    public static void w(String tag, String message) {
        android(android.util.Log.WARN, tag, message);
        for (int i = 0; i < mCustomLoggers.size(); i++) {
            mCustomLoggers.get(i).w(tag, message);
        }
    }

    /**
     * The throwable is passed only to the custom loggers; logcat receives the message alone.
     */
    public static void e(String tag, String message, Throwable tr) {
        android(android.util.Log.ERROR, tag, message);
        for (int i = 0; i < mCustomLoggers.size(); i++) {
            mCustomLoggers.get(i).e(tag, message, tr);
        }
    }

}
