/*
 * Stand-in for Google User Messaging Platform (com.google.android.ump), which Maven Central does not
 * serve. Written from this app's callers only. There is no consent service here: consent is reported
 * as unknown until an update has run and as not required after it, and no form is ever shown.
 */
package com.google.android.ump;

import android.content.Context;

/** Debug settings of a consent request (a forced geography). */
public class ConsentDebugSettings {
    private final int debugGeography;

    private ConsentDebugSettings(int debugGeography) {
        this.debugGeography = debugGeography;
    }

    public int getDebugGeography() {
        return debugGeography;
    }

    /** Geographies a debug request can pretend to come from. */
    public @interface DebugGeography {
        int DEBUG_GEOGRAPHY_DISABLED = 0;
        int DEBUG_GEOGRAPHY_EEA = 1;
    }

    public static class Builder {
        private int debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

        public Builder(Context context) {
        }

        public Builder setDebugGeography(int debugGeography) {
            this.debugGeography = debugGeography;
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(debugGeography);
        }
    }
}
