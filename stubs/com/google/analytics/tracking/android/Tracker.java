/*
 * Stand-in for Google Analytics v2 for Android (com.google.analytics.tracking.android), which came as a plain jar
 * and is not served by Maven. Written from this app's callers only (com.zenvira.whitenoise.lite).
 * There is no analytics service here: nothing is sent.
 */
package com.google.analytics.tracking.android;

/** Sends hits to one analytics property. */
public class Tracker {
    private ExceptionParser exceptionParser;

    public void sendEvent(String category, String action, String label, Long value) {
    }

    public void setExceptionParser(ExceptionParser parser) {
        exceptionParser = parser;
    }
}
