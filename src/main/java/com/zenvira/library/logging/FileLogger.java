/*
 * Writes each log call as one formatted line appended to log.txt in a data directory chosen at
 * construction. Once the current file passes about 1 MiB, it is moved to log2.txt, the single
 * older file kept. The level methods pass an Android level constant to logFile, which builds the
 * line with buildLogMessage and hands it to appendLog. The file is opened, written and closed on
 * every call, and any failure is reported to logcat rather than thrown.
 */
package com.zenvira.library.logging;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.zenvira.library.utils.Utils;

import com.zenvira.library.logging.LogLevelNames;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Locale;

public class FileLogger implements CustomLogger {

    public static final String TAG = "FileLogger";

    /**
     * Stays null when the logger is built with a null context, which turns every append into a
     * logged no-op.
     */
    private String mAppDataPath;
    private String mAppPackageName;

    public FileLogger(Context context) {
        if (context == null) {
            android.util.Log.e("FileLogger", "FileLogger created with null context! Logging to file will be disabled.");
            return;
        }

        mAppPackageName = context.getPackageName();
        mAppDataPath = Utils.getPreferredDataDirWithFile(context,"shared", null);

        // A failed mkdirs is only logged; later writes then throw inside appendLog's try and are
        // reported to logcat.
        File dataFile = new File(mAppDataPath);
        if (!dataFile.exists()) {
            if (!dataFile.mkdirs()) {
                android.util.Log.e("FileLogger", "Failed to create logging directory: " + dataFile.getAbsolutePath());
            }
        }

        com.zenvira.library.Log.i(TAG, "Initialized FileLogger.");
    }

    private void appendLog(String message) {
        if (mAppDataPath == null || mAppDataPath.length() <= 0) {
            android.util.Log.e("FileLogger", "Failed to append log message: No data path specified");
            return;
        }

        try {

            File currentLogFile = new File(mAppDataPath + File.separatorChar + "log.txt");
            File rotatedLogFile = new File(mAppDataPath + File.separatorChar + "log2.txt");

            long size = 0;

            if (currentLogFile.exists()) {
                // Size is counted in whole KiB by integer division, so rotation needs at least
                // 1025 KiB: 1,048,576 bytes gives 1024 and is kept, while 1,049,600 bytes gives
                // 1025 and is rotated. The check runs before writing, so the file can pass the
                // limit by one message.
                size = currentLogFile.length() / 1024;
                if (size > (1024)) { // if file size greater than 1mb
                    android.util.Log.d(TAG, "Rotating logs");
                    // Only one older generation is kept; the previous log2.txt is discarded.
                    if (rotatedLogFile.exists()) {
                        if (!rotatedLogFile.delete()) {
                            android.util.Log.e(TAG, "Failed to delete log2.txt");
                        }
                    }

                    // If the rename fails, the message is still appended to the oversized current
                    // file.
                    if (!currentLogFile.renameTo(rotatedLogFile)) {
                        android.util.Log.e(TAG, "Failed to rename log1.txt to log2.txt");
                    }
                }
            }

            // Opened in append mode; the finally block closes the writer even when the write
            // throws, and that exception is then caught below.
            Writer out = new FileWriter(currentLogFile, true);
            try {
                out.write(message);
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error appending log message: " + e.getMessage());
        }
    }

    /**
     * Fields use local time and are zero-padded: a minute of 5 becomes 05 and 42 milliseconds
     * become 042. The line holds level name, month-day, time, process id, thread id, package name,
     * tag, a tab, the message and a newline; no year is written.
     */
    private String buildLogMessage(int level, String tag, String message) {

        Calendar cal = Calendar.getInstance();
        // Calendar months start at 0, so one is added to print January as 01.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int millis = cal.get(Calendar.MILLISECOND);

        String monthFormatted = String.format(Locale.US, "%02d", month);
        String dayFormatted = String.format(Locale.US, "%02d", day);
        String hourFormatted = String.format(Locale.US, "%02d", hour);
        String minuteFormatted = String.format(Locale.US, "%02d", minute);
        String secondFormatted = String.format(Locale.US, "%02d", second);
        String millisFormatted = String.format(Locale.US, "%03d", millis);

        String strLevel = LogLevelNames.levelName(level);
        return strLevel + " " + monthFormatted + '-' + dayFormatted + " " + hourFormatted + ':' + minuteFormatted + ':' + secondFormatted + '.' + millisFormatted + " " + Process.myPid() + " " + Process.myTid() + " " + mAppPackageName + " " + tag + "\t" + message + "\n";
    }

    private void logFile(int level, String tag, String message, Throwable e) {
        String logMessage = buildLogMessage(level, tag, message);
        if (e != null) {
            // The line already ends in a newline, so the exception message follows on its own
            // line; a null message is written as the text null, and no stack trace is written.
            logMessage = logMessage + "\n" + e.getMessage();
        }

        appendLog(logMessage);
    }

    @Override
    public void a(String tag, String message) {
        logFile(Log.ASSERT, tag, message, null);
    }

    @Override
    public void d(String tag, String message) {
        logFile(Log.DEBUG, tag, message, null);
    }

    @Override
    public void e(String tag, String message) {
        logFile(Log.ERROR, tag, message, null);
    }

    @Override
    public void i(String tag, String message) {
        logFile(Log.INFO, tag, message, null);
    }

    @Override
    public void v(String tag, String message) {
        logFile(Log.VERBOSE, tag, message, null);
    }

    @Override
    public void w(String tag, String message) {
        logFile(Log.WARN, tag, message, null);
    }

    @Override
    public void e(String tag, String message, Throwable e) {
        logFile(Log.ERROR, tag, message, e);
    }
}
