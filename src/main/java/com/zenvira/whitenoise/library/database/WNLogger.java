/*
 * Sends log messages into the app database and writes them back out to a text file. The
 * constructor opens the shared WhiteNoiseDB if it is not open yet. Each CustomLogger level method
 * passes its matching numeric level to log, which queues the write through WhiteNoiseDBAsync.
 * exportLog reads up to entriesMax rows on a background task, writes one formatted line per row
 * under an optional size cap, and calls the listener from the task's completion callback.
 */
package com.zenvira.whitenoise.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.zenvira.library.BackgroundTask;
import com.zenvira.library.logging.CustomLogger;
import com.zenvira.library.utils.Utils;

import com.zenvira.library.logging.LogLevelNames;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WNLogger implements CustomLogger {

    public static final String TAG = "WNLogger";

    public static final int LOGGER_MAX      = 20000;
    /**
     * Level values 2 through 7 match android.util.Log's VERBOSE through ASSERT constants.
     */
    public static final int LOGGER_VERBOSE  = 2;
    public static final int LOGGER_DEBUG    = 3;
    public static final int LOGGER_INFO     = 4;
    public static final int LOGGER_WARN     = 5;
    public static final int LOGGER_ERROR    = 6;
    public static final int LOGGER_ASSERT   = 7;

    public WNLogger(Context context) {
        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        if (!db.isOpen()) {
            db.open(context);
        }
        Log.i(TAG, "Initialized database " + TAG);
    }

    /**
     * Queues the write asynchronously with a new callback each time, so the caller does not wait
     * for the database.
     */
    private static void log(int level, String module, String message) {
        WhiteNoiseDBAsync db_async = WhiteNoiseDBAsync.sharedInstance();
        WhiteNoiseDBAsync.DatabaseResultCallback callback = new WhiteNoiseDBAsync.DatabaseResultCallback();
        db_async.putLog(level, module, message, callback);
    }

    public static void exportLog(final String filepath, final int entriesMax, final int bytesMax, final ExportListener listener) {
        BackgroundTask.run(() -> {
            WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
            // If no rows come back, the task returns before creating the output file.
            List<ContentValues> log = db.getLog(entriesMax, "");
            if (log.size() == 0) {
                return;
            }
            long bytesWritten = 0;
            FileOutputStream fos = null;
            BufferedOutputStream bos = null;
            try {
                fos = new FileOutputStream(filepath);
                bos = new BufferedOutputStream(fos, 8192);
                Locale locale = Locale.US;
                // A failure on one row is logged and skips only that row. A failure opening or
                // flushing the file ends the whole export.
                for (int i = 0; i < log.size(); i++) {
                    ContentValues values = log.get(i);
                    try {
                        String levelName = LogLevelNames.nameFor(values.getAsInteger("level"));
                        String date = values.getAsString("date");

                        // Stored dates are GMT SQL strings, and here they are shown in the device
                        // zone with a numeric offset. If a date cannot be parsed, the raw stored
                        // string is written instead.
                        Date parsedDate = DBUtils.getDateFromSqlDate(date);
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", locale);
                        formatter.setTimeZone(TimeZone.getDefault());
                        if (parsedDate != null) {
                            date = formatter.format(parsedDate);
                        }

                        String module = values.getAsString("module");
                        String message = values.getAsString("message");

                        String output = String.format(locale, "%s  %s  %s  %s\n",
                            levelName,
                            date,
                            module,
                            message
                        );
                        byte[] data = output.getBytes();
                        // bytesMax is a limit in kilobytes
                        if (bytesMax > 0) {
                            // The check uses whole kilobytes after integer division, and the first
                            // line over the cap stops the export. With bytesMax 1, 1000 bytes
                            // written and a 100-byte line, 1100/1024 is 1, so the line is still
                            // written. The file can therefore reach 2047 bytes. A bytesMax of zero
                            // or less means no cap.
                            long estimate = (bytesWritten + data.length) / 1024L;
                            if (estimate > bytesMax) {
                                break;
                            }
                        }
                        bos.write(data);
                        bytesWritten += data.length;
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed to read or write value: " + ex.getMessage());
                    }
                }
                bos.flush();
            } catch (Exception ex) {
                Log.e(TAG, "Failed to export log to file: " + ex.getMessage());
            }
            // The buffered stream is closed before the file stream it wraps. Both calls also run
            // after a failed export.
            Utils.tryCloseHandle(bos);
            Utils.tryCloseHandle(fos);
        }, new BackgroundTask.Callback() {
            @Override
            public void onTaskCompleted() {
                if (listener != null) {
                    listener.onExportComplete();
                }
            }
        });
    }

    @Override
    public void a(String module, String message) {
        log(LOGGER_ASSERT, module, message);
    }

    @Override
    public void d(String module, String message) {
        log(LOGGER_DEBUG, module, message);
    }

    @Override
    public void e(String module, String message) {
        log(LOGGER_ERROR, module, message);
    }

    @Override
    public void i(String module, String message) {
        log(LOGGER_INFO, module, message);
    }

    @Override
    public void v(String module, String message) {
        log(LOGGER_VERBOSE, module, message);
    }

    @Override
    public void w(String module, String message) {
        log(LOGGER_WARN, module, message);
    }

    /**
     * A null message becomes empty, and the throwable's message is added on a new line. For
     * example, Open failed with a throwable reading denied is stored as Open failed, a newline,
     * then denied.
     */
    @Override
    public void e(String module, String message, Throwable throwable) {
        String error = (message != null) ? message : "";
        if (throwable != null) {
            error += "\n" + throwable.getMessage();
        }
        log(LOGGER_ERROR, module, error);
    }

    public interface ExportListener {
        void onExportComplete();
    }

}
