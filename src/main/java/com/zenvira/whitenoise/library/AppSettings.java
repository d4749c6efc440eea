/*
 * Keeps one SharedPreferences file open in a process-wide singleton and offers typed get and set
 * by key, plus a few named settings built on those accessors. Every setter opens a new editor and
 * calls apply(), so a later read in this process sees the value at once, but it may not be on disk
 * yet.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvira.library.utils.Utils;

/**
 * App settings singleton over the app's preferences file (Utils.getPrefsName), the same file the
 * settings screen edits. Writes use apply().
 */
public class AppSettings {

    /**
     * Created lazily by sharedInstance under its class lock, so concurrent first calls still build
     * one object.
     */
    private static AppSettings sInstance;

    private final SharedPreferences mPrefs;

    private AppSettings(Context context) {
        mPrefs = context.getSharedPreferences(Utils.getPrefsName(context), Context.MODE_PRIVATE);
    }

    public static synchronized AppSettings sharedInstance(Context context) {
        if (sInstance == null) {
            // Keeps the application context, so the singleton holds no Activity alive.
            sInstance = new AppSettings(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * getInstance, getSettings and get are aliases that return the same singleton.
     */
    public static AppSettings getInstance(Context context) {
        return sharedInstance(context);
    }

    public static AppSettings getSettings(Context context) {
        return sharedInstance(context);
    }

    public static AppSettings get(Context context) {
        return sharedInstance(context);
    }

    public boolean containsKey(String key) {
        return mPrefs.contains(key);
    }

    public void removeKey(String key) {
        mPrefs.edit().remove(key).apply();
    }

    public boolean getBooleanForKey(String key, boolean defaultValue) {
        return mPrefs.getBoolean(key, defaultValue);
    }

    public void setBooleanForKey(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public int getIntForKey(String key, int defaultValue) {
        return mPrefs.getInt(key, defaultValue);
    }

    public void setIntForKey(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public float getFloatForKey(String key, float defaultValue) {
        return mPrefs.getFloat(key, defaultValue);
    }

    public void setFloatForKey(String key, float value) {
        mPrefs.edit().putFloat(key, value).apply();
    }

    public String getStringForKey(String key, String defaultValue) {
        return mPrefs.getString(key, defaultValue);
    }

    public void setStringForKey(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    /** The app's build configuration number (WhiteNoiseApp stores it at start). */
    public void setConfigValue(int value) {
        // Stored under the key "config_value".
        setIntForKey("config_value", value);
    }

    // The settings screen's "disable_market_engine" and "disable_apprater" switches turn these off.
    public boolean isMarketEngineEnabled() {
        // The stored flag means "disabled", so the result is inverted; an absent key counts as
        // enabled.
        return !getBooleanForKey("disable_market_engine", false);
    }

    public boolean isAppRaterEnabled() {
        return !getBooleanForKey("disable_apprater", false);
    }

    public boolean isAutoSleepEnabled() {
        return getBooleanForKey("auto_sleep", false);
    }

    /** Seconds of inactivity before the sleep screen opens (list preference, stored as text). */
    public int getAutoSleepDelay() {
        // The list preference is stored as text, so it is parsed here. An absent key gives 300. A
        // stored value that isn't numeric makes parseInt throw NumberFormatException.
        return Integer.parseInt(getStringForKey("auto_sleep_delay", "300"));
    }
}
