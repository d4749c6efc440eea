/*
 * Reads market data from another app's content provider and turns cursor rows into Gson objects.
 * Each public method builds a content URI under one authority and then queries or deletes through
 * the app's ContentResolver. It catches any exception, logs it, and returns an empty helper, null
 * or 0. Cursor rows pass through readColumns: for profile and login data they merge into one
 * object, and for downloads each row becomes its own object.
 */
package com.zenvira.whitenoise.common.market;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * WhiteNoise Market API
 */
public class MarketDataReader {

	/**
	 * The authority of the market provider.
	 */
	private static final String AUTHORITY = "com.zenvira.whitenoise.market.provider";
	public static final String TAG = "MarketDataReader";

	private static Uri getContentUri(String path) {
		return Uri.parse(String.format("content://%s/%s", AUTHORITY, path));
	}

	/**
	 * Read the profile data
	 * @return helper wrapping the profile data
	 */
	public static MarketDataHelper getProfileData() {

		try {
			Uri uri = getContentUri("data/profile");
			ContentResolver contentResolver = CoreApp.getApp().getContentResolver();
			// Null projection and selection ask for every column of every row. The query may
			// return null, which makeDictionary passes on as null and withData turns into an empty
			// helper.
			Cursor cursor = contentResolver.query(uri, null, null, null, null);

			try {
				return MarketDataHelper.withData(makeDictionary(cursor));
			} finally {
				// Closing in finally releases the cursor even when building the dictionary throws.
				Utils.tryCloseHandle(cursor);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Failed to read profile data: " + ex.getMessage());
		}
		// Reached only after an exception, so a caller never receives null from this method.
		return MarketDataHelper.withData(null);
	}

	/**
	 * Read the login data
	 * @return helper wrapping the login data
	 */
	public static MarketDataHelper getLoginData() {

		try {
			Uri uri = getContentUri("data/login");
			ContentResolver contentResolver = CoreApp.getApp().getContentResolver();
			Cursor cursor = contentResolver.query(uri, null, null, null, null);

			try {
				return MarketDataHelper.withData(makeDictionary(cursor));
			} finally {
				Utils.tryCloseHandle(cursor);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Failed to read login data: " + ex.getMessage());
		}
		return MarketDataHelper.withData(null);
	}

	/**
	 * Read the list of downloads
	 * @return list of dictionary objects
	 */
	public static List<JsonObject> getDownloads() {

		try {
			Context context = CoreApp.getApp();

			Uri uri = getContentUri("downloads");
			ContentResolver contentResolver = context.getContentResolver();
			Cursor cursor = contentResolver.query(uri, null, null, null, null);

			try {
				return makeFileList(cursor);
			} finally {
				Utils.tryCloseHandle(cursor);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Failed to read market downloads: " + ex.getMessage());
		}
		// Unlike the profile and login readers, failure here gives null, while a query with no
		// rows gives an empty list.
		return null;
	}

	public static int deleteDownload(String path) {

		try {
			Context context = CoreApp.getApp();

			Uri content = getContentUri("delete");
			// appendPath encodes the given path as a single segment, so slashes in it do not
			// create extra segments.
			Uri uri = content.buildUpon().appendPath(path).build();
			ContentResolver resolver = context.getContentResolver();
			// Returns the number of rows the provider reports as deleted; 0 also comes back on any
			// exception.
			return resolver.delete(uri, null, null);

		} catch (Exception ex) {
			Log.e(TAG, "Failed to delete market download: " + ex.getMessage());
		}
		return 0;
	}

	private static JsonObject makeDictionary(Cursor cursor) {
		if (cursor == null) {
			return null;
		}

		JsonObject dict = new JsonObject();
		// All rows merge into one object, so a column repeated in a later row overwrites the
		// earlier value.
		while (cursor.moveToNext()) {
			readColumns(cursor, dict);
		}

		return dict;
	}

	private static List<JsonObject> makeFileList(Cursor cursor) {
		if (cursor == null) {
			return null;
		}

		List<JsonObject> arr = new ArrayList<>();

		while (cursor.moveToNext()) {

			JsonObject dict = new JsonObject();
			readColumns(cursor, dict);
			arr.add(dict);
		}

		return arr;
	}

	private static void readColumns(Cursor cursor, JsonObject output) {
		if (cursor == null || output == null) {
			return;
		}

		int columns = cursor.getColumnCount();
		for (int i = 0; i < columns; i++) {
			String name = cursor.getColumnName(i);
			int type = cursor.getType(i);
			switch (type) {
				case Cursor.FIELD_TYPE_INTEGER:
					// Integers are stored as long, which keeps 64-bit values intact.
					output.add(name, new JsonPrimitive(cursor.getLong(i)));
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					// The value is read as a double, so a stored double keeps its precision.
					output.add(name, new JsonPrimitive(cursor.getDouble(i)));
					break;
				case Cursor.FIELD_TYPE_STRING:
					output.add(name, new JsonPrimitive(cursor.getString(i)));
					break;
				// Null and blob columns land here and are left out of the output, so such keys
				// read as missing later.
				default:
					Log.w(TAG, "Unknown type in provider result: " + type);
					break;
			}
		}
	}
}
