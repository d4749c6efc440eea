/*
 * Stand-in for the Google Play Licensing library (LVL, com.google.android.vending.licensing), which no
 * Maven repository serves. Written from this app's callers only.
 */
package com.google.android.vending.licensing;

/** Result of a licence check. */
public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
