package com.zenvira.whitenoise.lite;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
