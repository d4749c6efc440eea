package com.zenvira.ads;

import com.zenvira.library.Log;

/**
 * Facebook Audience Network side of the mediation. That SDK is not part of this build, so there is
 * nothing to start.
 */
public abstract class FacebookAdHelper {
    private static final String TAG = "FacebookAdHelper";

    public static String getVersion() {
        return "none";
    }

    public static void initialize() {
        Log.d(TAG, "Audience Network is not part of this build.");
    }
}
