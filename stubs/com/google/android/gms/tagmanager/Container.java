/*
 * Stand-in for Google Tag Manager (com.google.android.gms.tagmanager, play-services-tagmanager), which
 * Maven Central does not serve. Written from this app's callers only.
 */
package com.google.android.gms.tagmanager;

/** The values of a loaded Tag Manager container. */
public interface Container {
    boolean getBoolean(String key);

    double getDouble(String key);

    long getLong(String key);

    String getString(String key);

    boolean isDefault();
}
