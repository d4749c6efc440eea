package com.zenvira.library;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks one at a time on a shared single-thread executor. Callbacks are delivered on the main
 * thread.
 */
public class BackgroundTask {
    public static final String TAG = "BackgroundTask";

    private static ExecutorService _executor = null;

    public static class Callback {
        public void onTaskStarting() { }
        public void onTaskFailed(String reason) { }
        public void onTaskCompleted() { }
    }

    /**
     * Only ever called from a main-thread post, so the lazy executor creation never runs on two
     * threads at once.
     */
    private static void execute(final Runnable task, final Handler mainHandler, final Callback callback) {
        // Create single thread executor if its null.
        if (_executor == null) {
            _executor = Executors.newSingleThreadExecutor();
        }

        // Begin executing this task in the background.
        final Thread thread = new Thread(() -> {
            // Run task.
            try {
                task.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "Task failed: " + e.getMessage());
                if (callback != null) {
                    mainHandler.post(() -> callback.onTaskFailed(e.getMessage()));
                }
                return;
            }
            // Notify Completed
            notifyCompleted(mainHandler, callback);
        });

        // Begin thread execution.
        _executor.execute(thread);
    }

    private static void notifyCompleted(final Handler mainHandler, Callback callback) {
        if (callback == null) {
            return;
        }

        // Notify callback on the main thread.
        mainHandler.post(() -> callback.onTaskCompleted());
    }

    public static void run(final Runnable task) {
        run(task, null);
    }

    /**
     * A null task is logged and dropped without any callback. Even when called on the main thread,
     * onTaskStarting comes on a later loop pass, not synchronously.
     */
    public static void run(final Runnable task, final Callback callback) {

        // Don't allow invalid tasks.
        if (task == null) {
            Log.e(TAG, "Ignoring invalid task.");
            return;
        }

        // Get a handler that can be used to post to the main thread
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Notify start on the main thread, then hand the task to the background executor.
        mainHandler.post(() -> {
            // Notify starting
            if (callback != null) {
                callback.onTaskStarting();
            }

            // Begin execution of task.
            execute(task, mainHandler, callback);
        });
    }
}
