/*
 * Stand-in for the Google Play Licensing library (LVL, com.google.android.vending.licensing), which no
 * Maven repository serves. Written from this app's callers only.
 */
package com.google.android.vending.licensing;

import android.content.Context;

/** Policy that follows the licence server's answer (the callers only construct it). */
public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
