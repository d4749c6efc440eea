package com.zenvira.whitenoise.library;

import android.content.Context;

/**
 * JNI declarations of the native library's utility functions (libwhitenoise). Every method is
 * static; the names and signatures must match the native side.
 */
public class UtilsJNI {

    public static native void setGlobalCachePath(String path, long freeSpace);
    public static native void setNativeContext(Context context);
}
