/*
 * Stand-in for the Google Play Licensing library (LVL, com.google.android.vending.licensing), which no
 * Maven repository serves. Written from this app's callers only.
 */
package com.google.android.vending.licensing;

/** Obfuscates the values a policy keeps; the callers only pass one to a policy. */
public interface Obfuscator {
}
