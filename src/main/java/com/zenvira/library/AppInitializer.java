/*
 * Queues named start-up tasks and runs them in the order they were added on BackgroundTask's
 * single background executor, then calls a listener on the main thread. A singleton holds the task
 * list: addTask fills it and initApp drains it, removing each task after it runs. A later initApp
 * call therefore runs only tasks added since the last one. With an empty list the listener is
 * called at once on the calling thread.
 */
package com.zenvira.library;

import java.util.ArrayList;
import java.util.Iterator;

public class AppInitializer {
    public static final String TAG = "AppInitializer";

    private static AppInitializer _initializer = null;

    public static class InitTask {
        private String _name;
        private Runnable _task;

        public InitTask(String name, Runnable task) {
            this._name = name;
            this._task = task;
        }

        public String name() { return this._name; }
        public Runnable task() { return this._task; }
    }

    public interface InitCompleteListener {
        void onAppInitialized();
    }

    private final ArrayList<InitTask> _tasks = new ArrayList<>();
    private AppInitializer() { }

    public static synchronized AppInitializer sharedInstance() {
        if (_initializer == null) {
            _initializer = new AppInitializer();
        }
        return _initializer;
    }

    public void addTask(final InitTask task) {
        // Don't allow nulls, or duplicates
        if (task == null || _tasks.contains(task)) {
            return;
        }

        this._tasks.add(task);
    }

    public void initApp(final InitCompleteListener listener) {
        if (_tasks.size() == 0) {
            if (listener != null) {
                listener.onAppInitialized();
            }
            return;
        }

        Log.d(TAG, "Executing " + _tasks.size() + " init task(s).");

        Runnable task = new Runnable() {
            @Override
            public void run() {
                final Profiler profiler = new Profiler();
                profiler.start(TAG);

                // Run each task and remove it once it has been handled.
                Iterator<InitTask> it = _tasks.iterator();
                while (it.hasNext()) {
                    final InitTask task = it.next();

                    // A task with a null Runnable is skipped but still removed.
                    if (task.task() != null) {
                        Log.d(TAG, "Executing init task: " + task.name());
                        // If a task throws, BackgroundTask catches the RuntimeException and calls
                        // onTaskFailed, which this callback does not override, so the listener is
                        // not called and the failing task and those after it stay in the list.
                        task.task().run();
                    }
                    it.remove();
                }

                profiler.stop();
            }
        };

        // When finished, notify the listener on the main thread.
        BackgroundTask.run(task, new BackgroundTask.Callback() {
            @Override
            public void onTaskCompleted() {
                if (listener != null) {
                    listener.onAppInitialized();
                }
            }
        });
    }
}
