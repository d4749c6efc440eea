/*
 * Reads constants from the app's generated BuildConfig class by reflection, looking the class up
 * under the package name the context reports. Each typed getter goes through getBuildConfigObject
 * and falls back to false or zero when the field is missing, unreadable or of another boxed type.
 * Failures are logged and never thrown to the caller.
 */
package com.zenvira.library.utils;

import android.content.Context;

import com.zenvira.library.Log;

import java.lang.reflect.Field;

public class BuildUtils {

	public static final String TAG = "BuildUtils";

	public static boolean getBuildConfigBool(Context context, String fieldName) {
		boolean bool = false;
		Object obj = getBuildConfigObject(context, fieldName);
		// The instanceof test alone already rejects null; on any mismatch the default false is
		// returned.
		if ((obj != null) && ((obj instanceof Boolean))) {
			bool = ((Boolean) obj).booleanValue();
		}
		return bool;
	}

	public static double getBuildConfigDouble(Context context, String fieldName) {
		double d = 0;
		Object obj = getBuildConfigObject(context, fieldName);
		// Only an exact Double matches, so a float or int field yields 0 rather than a widened
		// value.
		if ((obj != null) && ((obj instanceof Double))) {
			d = ((Double) obj).doubleValue();
		}
		return d;
	}

	public static float getBuildConfigFloat(Context context, String fieldName) {
		float f = 0;
		Object obj = getBuildConfigObject(context, fieldName);
		if ((obj != null) && ((obj instanceof Float))) {
			f = ((Float) obj).floatValue();
		}
		return f;
	}

	public static int getBuildConfigInt(Context context, String fieldName) {
		int i = 0;
		Object obj = getBuildConfigObject(context, fieldName);
		if ((obj != null) && ((obj instanceof Integer))) {
			i = ((Integer) obj).intValue();
		}
		return i;
	}

	public static Object getBuildConfigObject(Context context, String fieldName) {
		Object obj = null;
		try {
			// BuildConfig must sit directly under the context's package name; any other location
			// makes forName throw, which is logged and gives null.
			Class buildConfigClass = Class.forName(context.getPackageName() + ".BuildConfig");
			Field field = buildConfigClass.getDeclaredField(fieldName);
			// Passing null reads a static field; an instance field throws here and the result
			// stays null.
			obj = field.get(null);
		}
		catch (Exception e) {
			Log.exception("BuildUtils", "Failed to read property with name: " + fieldName, e);
		}
		return obj;
	}

	public static String getBuildConfigString(Context context, String fieldName) {
		// A missing field comes back as the four-character text "null", not as null or an empty
		// string.
		return String.valueOf(getBuildConfigObject(context, fieldName));
	}

}
