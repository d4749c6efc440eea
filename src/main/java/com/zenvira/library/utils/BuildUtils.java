package com.zenvira.library.utils;

import android.content.Context;

import com.zenvira.library.Log;

import java.lang.reflect.Field;

public class BuildUtils {

	public static final String TAG = "BuildUtils";

	/**
	 * Returns false when the field is missing or is not a Boolean; other types are never
	 * converted.
	 */
	public static boolean getBuildConfigBool(Context paramContext, String paramName) {
		boolean bool = false;
		Object obj = getBuildConfigObject(paramContext, paramName);
		if ((obj != null) && ((obj instanceof Boolean))) {
			bool = ((Boolean) obj).booleanValue();
		}
		return bool;
	}

	public static double getBuildConfigDouble(Context paramContext, String paramName) {
		double d = 0;
		Object obj = getBuildConfigObject(paramContext, paramName);
		if ((obj != null) && ((obj instanceof Double))) {
			d = ((Double) obj).doubleValue();
		}
		return d;
	}

	/**
	 * Only a field declared float matches. A double field, such as an unsuffixed decimal literal,
	 * yields 0.
	 */
	public static float getBuildConfigFloat(Context paramContext, String paramName) {
		float f = 0;
		Object obj = getBuildConfigObject(paramContext, paramName);
		if ((obj != null) && ((obj instanceof Float))) {
			f = ((Float) obj).floatValue();
		}
		return f;
	}

	public static int getBuildConfigInt(Context paramContext, String paramName) {
		int i = 0;
		Object obj = getBuildConfigObject(paramContext, paramName);
		if ((obj != null) && ((obj instanceof Integer))) {
			i = ((Integer) obj).intValue();
		}
		return i;
	}

	/**
	 * Reads a static field of <package name>.BuildConfig by reflection. Any failure (no class, no
	 * field, no access) is logged and gives null.
	 */
	public static Object getBuildConfigObject(Context paramContext, String paramName) {
		Object obj = null;
		try {
			Class localClass = Class.forName(paramContext.getPackageName() + ".BuildConfig");
			Field localField = localClass.getDeclaredField(paramName);
			obj = localField.get(null);
		}
		catch (Exception localException) {
			Log.exception("BuildUtils", "Failed to read property with name: " + paramName, localException);
		}
		return obj;
	}

	/**
	 * A missing field gives the text "null", not a Java null.
	 */
	public static String getBuildConfigString(Context paramContext, String paramName) {
		return String.valueOf(getBuildConfigObject(paramContext, paramName));
	}

}
