/*
 * Implements SettingsStore over Android SharedPreferences, using either the app's default
 * preference file or a named file opened in private mode. Typed getters catch any exception, such
 * as a type mismatch, log it and return the caller's default. Every write uses a new editor and
 * apply(), which updates memory at once and saves to disk in the background. The string-set
 * helpers read the current set, copy it, change the copy and write it back, so each helper is a
 * separate read and write.
 */
package com.zenvira.library.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PreferenceStore implements SettingsStore {

    public static final String TAG = "PreferenceStore";
    /**
     * Chosen once in the constructor and never replaced; every method reads or writes this one
     * file.
     */
    private final SharedPreferences _sharedPrefs;

    // return the default shared preference store for this app.
    public static PreferenceStore defaultStore(Context context) {
        return new PreferenceStore(context);
    }

    // return a shared preference store with the specified name.
    public static PreferenceStore withName(Context context, String name) {
        return new PreferenceStore(context, name);
    }

    // constructor for default store
    public PreferenceStore(Context context) {
        // A null context fails at construction instead of on first use.
        if (context == null) throw new IllegalArgumentException("Cannot create PreferenceStore with null context.");
        _sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // constructor for named pref store.
    public PreferenceStore(Context context, String name) {
        if (context == null) throw new IllegalArgumentException("Cannot create PreferenceStore with null context.");
        _sharedPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public void clear() {
        _sharedPrefs.edit().clear().apply();
    }

    @Override
    public boolean contains(String key) {
        // Null or empty keys return false without consulting the preferences.
        if (key == null || key.length() == 0) return false;
        return _sharedPrefs.contains(key);
    }

    /**
     * Changes made through the returned editor take effect only after the caller calls apply or
     * commit.
     */
    public SharedPreferences.Editor edit() {
        return _sharedPrefs.edit();
    }

    public Map<String,?> getAll() {
        return _sharedPrefs.getAll();
    }

    @Override
    public boolean getBool(String key, boolean defValue) {
        boolean result = defValue;
        try {
            // SharedPreferences throws ClassCastException when the key holds another type; for
            // example, a key stored as the int 5 and read here returns defValue.
            result = _sharedPrefs.getBoolean(key, defValue);
        } catch (Exception e) {
            com.zenvira.library.Log.e(TAG, "Failed to lookup boolean value: " + e.getMessage());
        }
        return result;
    }

    @Override
    public float getFloat(String key, float defValue) {
        float result = defValue;
        try {
            result = _sharedPrefs.getFloat(key, defValue);
        } catch (Exception e) {
            com.zenvira.library.Log.e(TAG, "Failed to lookup float value: " + e.getMessage());
        }
        return result;
    }

    @Override
    public int getInt(String key, int defValue) {
        int result = defValue;
        try {
            result = _sharedPrefs.getInt(key, defValue);
        } catch (Exception e) {
            com.zenvira.library.Log.e(TAG, "Failed to lookup int value: " + e.getMessage());
        }
        return result;
    }

    @Override
    public long getLong(String key, long defValue) {
        long result = defValue;

        try {
            result = _sharedPrefs.getLong(key, defValue);
        } catch (Exception e) {
            com.zenvira.library.Log.e(TAG, "Failed to lookup long value: " + e.getMessage());
        }
        return result;
    }

    @Override
    public String getString(String key, String defValue) {
        String result = defValue;

        try {
            result = _sharedPrefs.getString(key, defValue);
        } catch (Exception e) {
            com.zenvira.library.Log.e(TAG, "Failed to lookup string value: " + e.getMessage());
        }
        return result;
    }

    /**
     * Returns defValue, which may be null, when the key is absent or holds a non-set value.
     */
    public Set<String> getStringSet(String key, Set<String> defValue) {

        Set<String> result = defValue;

        try {
            result = _sharedPrefs.getStringSet(key, defValue);
        } catch (Exception e) {
            com.zenvira.library.Log.e(TAG, "Failed to read string set for key: " + key + ":" + e.getMessage());
        }

        return result;
    }

    @Override
    public void putBool(String key, boolean value) {
        _sharedPrefs.edit().putBoolean(key, value).apply();
    }

    @Override
    public void putFloat(String key, float value) {
        _sharedPrefs.edit().putFloat(key, value).apply();
    }

    public void putInStringSet(String key, String value) {

        Set<String> sSet = getStringSet(key, null);
        // The set from SharedPreferences must not be modified in place, so a copy is changed and
        // written back.
        if (sSet != null) sSet = new HashSet<String>(sSet);

        if (sSet == null) {
            sSet = new HashSet<String>();
        }

        if (!sSet.contains(value)) {
            sSet.add(value);
        }

        // Writes even when the value was already present, and creates the key with a one-element
        // set when it was absent.
        putStringSet(key, sSet);
    }

    @Override
    public void putInt(String key, int value) {
        _sharedPrefs.edit().putInt(key, value).apply();
    }

    @Override
    public void putLong(String key, long value) {
        _sharedPrefs.edit().putLong(key, value).apply();
    }

    @Override
    public void putString(String key, String value) {
        _sharedPrefs.edit().putString(key, value).apply();
    }

    public void putStringSet(String key, Set<String> value) {
        _sharedPrefs.edit().putStringSet(key, value).apply();
    }

    @Override
    public void remove(String key) {
        _sharedPrefs.edit().remove(key).apply();
    }

    /**
     * When the key is absent an empty set is written, so contains(key) is true afterwards.
     */
    public void removeFromStringSet(String key, String value) {

        Set<String> sSet = getStringSet(key, null);
        if (sSet != null) sSet = new HashSet<String>(sSet);

        if (sSet == null) {
            sSet = new HashSet<String>();
        }

        if (sSet.contains(value)) {
            sSet.remove(value);
        }

        putStringSet(key,sSet);
    }

    /**
     * An absent key or a value of another type gives null from getStringSet, and so false here.
     */
    public boolean stringSetContains(String key, String value) {
        Set<String> sSet = getStringSet(key, null);
        if(sSet == null) {
            return false;
        }
        return sSet.contains(value);
    }
}
