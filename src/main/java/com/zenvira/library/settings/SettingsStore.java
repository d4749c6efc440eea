/*
 * Typed storage over string keys. Each getter takes a fallback value, each putter takes a value of
 * the matching type, and contains, remove and clear take only a key or nothing.
 */
package com.zenvira.library.settings;

/**
 * Key-value settings storage.
 */
public interface SettingsStore {

    void clear();

    boolean contains(String key);

    boolean getBool(String key, boolean defValue);

    float getFloat(String key, float defValue);

    int getInt(String key, int defValue);

    long getLong(String key, long defValue);

    String getString(String key, String defValue);

    void putBool(String key, boolean value);

    void putFloat(String key, float value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putString(String key, String value);

    void remove(String key);
}
