/*
 * Stand-in for Google User Messaging Platform (com.google.android.ump), which Maven Central does not
 * serve. Written from this app's callers only. There is no consent service here: consent is reported
 * as unknown until an update has run and as not required after it, and no form is ever shown.
 */
package com.google.android.ump;

/** Error of a consent request or form. */
public class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
