package com.zenvira.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdSize;
import com.zenvira.library.Log;

/**
 * AdMob side of the mediation: start-up, readiness and the banner size.
 */
public abstract class AdmobUtils {
    private static final String TAG = "AdmobUtils";
    private static boolean ready = false;

    /** The Mobile Ads SDK is not part of this build (see stubs/), so it has no version. */
    public static String getVersion() {
        return "none";
    }

    /**
     * Runs the consent flow first when autoConsent is set and an Activity is given, then marks
     * AdMob ready and runs whenReady on the main thread.
     */
    public static void initialize(Context context, String appId, boolean autoConsent, final Runnable whenReady) {
        Log.d(TAG, "Initializing AdMob with id: " + appId + " autoConsent: " + autoConsent);
        if (autoConsent && context instanceof Activity) {
            ConsentUtils.prepareActivity((Activity) context);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            ready = true;
            if (whenReady != null) {
                whenReady.run();
            }
        });
    }

    public static boolean isAdmobReady() {
        return ready;
    }

    /** There is no AdMob fullscreen ad in this app, so nothing is shown. */
    public static void showAd(Activity activity) {
        Log.d(TAG, "No AdMob fullscreen ad to show.");
    }

    public static AdSize getAdSize(Context context) {
        return AdSize.BANNER;
    }
}
