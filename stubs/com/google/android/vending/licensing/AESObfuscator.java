/*
 * Stand-in for the Google Play Licensing library (LVL, com.google.android.vending.licensing), which no
 * Maven repository serves. Written from this app's callers only.
 */
package com.google.android.vending.licensing;

/** Obfuscator keyed by a salt, the package name and the device id (the callers only construct it). */
public class AESObfuscator implements Obfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
