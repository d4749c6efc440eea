/*
 * Maps an android.util.Log priority constant to its upper-case name.
 */
package com.zenvira.library.logging;

import android.util.Log;

/**
 * Names of the android.util.Log priority levels, as written by the file and database loggers.
 */
public class LogLevelNames {

    public static String levelName(int level) {
        switch (level) {
            case Log.VERBOSE:
                return "VERBOSE";
            case Log.DEBUG:
                return "DEBUG";
            case Log.INFO:
                return "INFO";
            case Log.WARN:
                return "WARN";
            case Log.ERROR:
                return "ERROR";
            case Log.ASSERT:
                return "ASSERT";
            // Values outside the six constants, such as 0 or 8, give "UNKNOWN" rather than
            // throwing.
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Alias of levelName, with the same result for every input.
     */
    public static String nameFor(int level) {
        return levelName(level);
    }
}
