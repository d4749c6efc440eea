/*
 * Stand-in for Google User Messaging Platform (com.google.android.ump), which Maven Central does not
 * serve. Written from this app's callers only. There is no consent service here: consent is reported
 * as unknown until an update has run and as not required after it, and no form is ever shown.
 */
package com.google.android.ump;

/** Parameters of a consent information update. */
public class ConsentRequestParameters {
    private final ConsentDebugSettings debugSettings;

    private ConsentRequestParameters(ConsentDebugSettings debugSettings) {
        this.debugSettings = debugSettings;
    }

    public ConsentDebugSettings getConsentDebugSettings() {
        return debugSettings;
    }

    public static class Builder {
        private ConsentDebugSettings debugSettings;

        public Builder setConsentDebugSettings(ConsentDebugSettings debugSettings) {
            this.debugSettings = debugSettings;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(debugSettings);
        }
    }
}
