/*
 * Reads static fields of the app's generated BuildConfig class by reflection, finding the class as
 * the context's package name plus ".BuildConfig". Each typed getter goes through
 * getBuildConfigObject, which logs and returns null on any failure, such as a missing class or
 * field.
 */
package com.zenvira.library;

import android.content.Context;

import java.lang.reflect.Field;

public class BuildUtils {

    public static final String TAG = "BuildUtils";

    public static Object getBuildConfigObject(Context context, String name) {
        try {
            Class c = Class.forName(context.getPackageName() + ".BuildConfig");
            Field f = c.getDeclaredField(name);
            Object obj = f.get(null);
            return obj;
        } catch (Exception ex) {
            Log.logException(TAG, "Failed to read property with name: " + name, ex);
        }
        return null;
    }

    public static String getBuildConfigString(Context context, String name) {
        Object obj = getBuildConfigObject(context, name);
        // String.valueOf turns a null result into the text "null" rather than returning null.
        return String.valueOf(obj);
    }

    public static float getBuildConfigFloat(Context context, String name) {
        Object obj = getBuildConfigObject(context, name);
        float result = 0.0f;
        // The typed getters return 0 or false when the field is absent or boxed as another type;
        // for example, an Integer field read with getBuildConfigFloat yields 0.0f.
        if(obj != null && obj instanceof Float) {
            result = (Float)obj;
        }
        return result;
    }

    public static boolean getBuildConfigBool(Context context, String name) {
        Object obj = getBuildConfigObject(context, name);
        boolean result = false;
        if(obj != null && obj instanceof Boolean) {
            result = (Boolean)obj;
        }
        return result;
    }

    public static double getBuildConfigDouble(Context context, String name) {
        Object obj = getBuildConfigObject(context, name);
        double result = 0;
        if(obj != null && obj instanceof Double) {
            result = (Double)obj;
        }
        return result;
    }

    public static int getBuildConfigInt(Context context, String name) {
        Object obj = getBuildConfigObject(context, name);
        int result = 0;
        if(obj != null && obj instanceof Integer) {
            result = (Integer)obj;
        }
        return result;
    }

}
