/*
 * Serves this app's preference store, under the same name GlobalData uses, to other apps through
 * URIs of the form <package>.global.provider/settings/<key>. A query returns one row with "key"
 * and "value" columns, and an insert writes each supplied key and value into the store. URIs that
 * do not match yield null, and removal, update and type lookup return 0 or null.
 */
package com.zenvira.library.global;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvira.library.settings.PreferenceStore;

public class GlobalDataProvider extends ContentProvider {
    public static final String TAG = "GlobalDataProvider";
    public static final String AUTHORITY = ".global.provider";
    public static final String PREFS_NAME = "com.zenvira.global";

    /**
     * Every pattern maps to code 1, so query and insert treat all registered package authorities
     * alike, and any other authority or path gives NO_MATCH.
     */
    private static final UriMatcher _uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        _uriMatcher.addURI("com.zenvira.whitenoise.pro" + AUTHORITY, "settings/*", 1);
        _uriMatcher.addURI("com.zenvira.whitenoise.full" + AUTHORITY, "settings/*", 1);
        _uriMatcher.addURI("com.zenvira.whitenoise.lite" + AUTHORITY, "settings/*", 1);
        _uriMatcher.addURI("com.zenvira.whitenoise.baby" + AUTHORITY, "settings/*", 1);
        _uriMatcher.addURI("com.zenvira.whitenoise.market" + AUTHORITY, "settings/*", 1);
    }

    private PreferenceStore _dataStore;

    @Override
    public boolean onCreate() {
        if(_dataStore == null) {
            // The store is created once here and then read by query and insert, which rely on
            // onCreate having run first.
            _dataStore = PreferenceStore.withName(getContext(), PREFS_NAME);
        }
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {

        switch (_uriMatcher.match(uri)) {
            case 1:
                // For settings/volume the last segment is "volume", and a key with no stored value
                // gives a row whose value is "".
                final String key = uri.getLastPathSegment();
                if(key != null && key.length() != 0) {
                    final String value = _dataStore.getString(key, "");
                    final String[] cursorColumns = {"key", "value"};
                    final String[] cursorValues = {key, value};

                    MatrixCursor matrixCursor = new MatrixCursor(cursorColumns);
                    matrixCursor.addRow(cursorValues);
                    return matrixCursor;
                }
                break;
        }

        // Reached for unmatched URIs and for an empty key, and GlobalData treats the resulting
        // null cursor as an empty value.
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {

        switch (_uriMatcher.match(uri)) {
            case 1:
                if(values == null)
                    return null;

                // The key segment of the URI is not used here; every entry in values is stored
                // under its own key, and getAsString turns non-string values into their text form.
                for(String key : values.keySet()) {
                    final String value = values.getAsString(key);
                    _dataStore.putString(key, value);
                }

                // Returning the request URI signals success, and a null return means the URI did
                // not match or no values were given.
                return uri;
        }

        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
