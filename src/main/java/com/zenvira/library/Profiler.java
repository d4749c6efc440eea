package com.zenvira.library;

/**
 * Times a named piece of work and logs how long it took. start() begins a new measurement,
 * stop() logs the time since the last start().
 */
public class Profiler {
    public static final String TAG = "Profiler";

    private String name = "";
    private long startTime = 0;

    public void start(String name) {
        this.name = name;
        startTime = System.currentTimeMillis();
    }

    public void stop() {
        long elapsed = System.currentTimeMillis() - startTime;
        Log.d(TAG, name + " took " + elapsed + " ms");
    }
}
