/*
 * Shares small string settings across a fixed list of related apps through each app's content
 * provider, while the local pair reads and writes this app's preference store under the name the
 * provider uses. Reads ask the listed packages in order and stop at the first non-empty answer,
 * and writes go to every installed one. Failures are logged and become "" or a skipped write.
 */
package com.zenvira.library.global;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.Utils;

/** Static utility for reading and writing string values to the shared global data content provider */
public class GlobalData {
    public static final String TAG = "GlobalData";
    public static final String KEY_TMGUID = "TMSOFTGUID";

    /**
     * Order is lookup priority for getString, and uninstalled packages are skipped.
     */
    private static final String[] APPS = {
            "com.zenvira.whitenoise.lite",
            "com.zenvira.whitenoise.full",
            "com.zenvira.whitenoise.pro",
            "com.zenvira.whitenoise.baby",
            "com.zenvira.whitenoise.market",
            "com.zenvira.whitenoise.genereator.noise",
            "com.zenvira.whitenoise.generator.tone",
            "com.zenvira.whitenoise.generator.beats"
    };

    private static Uri getContentUri(String pkg, String path) {
        return Uri.parse(String.format("content://%s/%s", pkg + GlobalDataProvider.AUTHORITY, path));
    }

    public static String getLocalString(String key) {
        // A null or empty key returns "" without touching storage, and a missing key also gives
        // "", so an empty stored value looks the same as an absent one.
        if(key == null || key.length() == 0)
            return "";

        PreferenceStore dataStore = PreferenceStore.withName(CoreApp.getApp(), GlobalDataProvider.PREFS_NAME);
        return dataStore.getString(key, "");
    }

    public static String getString(String key) {
        for(String app : APPS) {
            String value = tryGetString(app, key);
            // An empty string counts as no value, so a package holding "" is passed over and the
            // next one is asked.
            if (!value.isEmpty())
                return value;
        }
        return "";
    }

    public static void setLocalString(String key, String value) {
        if(key == null || key.length() == 0)
            return;

        PreferenceStore dataStore = PreferenceStore.withName(CoreApp.getApp(), GlobalDataProvider.PREFS_NAME);
        dataStore.putString(key, value);
    }

    public static void setString(String key, String value) {
        for(String app : APPS) {
            // Each package is written on its own, so a failure in one is logged inside
            // trySetString and the loop goes on.
            trySetString(app, key, value);
        }
    }

    private static String tryGetString(String pkg, String key) {
        try {
            Context context = CoreApp.getApp();
            if(!Utils.isInstalled(context, pkg))
                return "";

            final ContentResolver resolver = context.getContentResolver();
            final Uri uri = getContentUri(pkg, "settings/" + key);
            Cursor cursor = resolver.query(uri, null, null, null, null);
            // A null cursor or an empty result falls through to the final "".
            if(cursor != null && cursor.moveToFirst()) {
                String value = cursor.getString(cursor.getColumnIndex("value"));
                if(value == null)
                    value = "";
                Utils.tryCloseHandle(cursor);
                return value;
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to read global setting: " + e.getMessage());
        }

        return "";
    }

    private static void trySetString(String pkg, String key, String value) {
        try {
            Context context = CoreApp.getApp();
            if(!Utils.isInstalled(context, pkg))
                return;

            final ContentResolver resolver = context.getContentResolver();
            final Uri uri = getContentUri(pkg, "settings/" + key);
            final ContentValues values = new ContentValues();
            // The provider saves each entry under its ContentValues key, so this key decides where
            // the value lands, not the one in the URI path.
            values.put(key, value);
            resolver.insert(uri, values);

        } catch (Exception e) {
            Log.e(TAG, "Failed to write global setting: " + e.getMessage());
        }
    }
}
