/*
 * Stand-in for Google Analytics v2 for Android (com.google.analytics.tracking.android), which came as a plain jar
 * and is not served by Maven. Written from this app's callers only (com.zenvira.whitenoise.lite).
 * There is no analytics service here: nothing is sent.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

/** Tracks activity starts and stops through one default tracker. */
public class EasyTracker {
    private static final EasyTracker instance = new EasyTracker();
    private static final Tracker tracker = new Tracker();

    public static EasyTracker getInstance() {
        return instance;
    }

    public static Tracker getTracker() {
        return tracker;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
