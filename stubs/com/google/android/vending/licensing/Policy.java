/*
 * Stand-in for the Google Play Licensing library (LVL, com.google.android.vending.licensing), which no
 * Maven repository serves. Written from this app's callers only. The stand-in licence server always refuses.
 */
package com.google.android.vending.licensing;

/** Licence policy: the reason codes passed to LicenseCheckerCallback. */
public interface Policy {
    int LICENSED = 256;
    int NOT_LICENSED = 561;
    int RETRY = 291;
}
