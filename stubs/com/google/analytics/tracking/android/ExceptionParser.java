/*
 * Stand-in for Google Analytics v2 for Android (com.google.analytics.tracking.android), which came as a plain jar
 * and is not served by Maven. Written from this app's callers only (com.zenvira.whitenoise.lite).
 * There is no analytics service here: nothing is sent.
 */
package com.google.analytics.tracking.android;

/** Turns an uncaught exception into the description that is reported. */
public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
