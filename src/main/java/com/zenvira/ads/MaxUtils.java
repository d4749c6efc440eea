package com.zenvira.ads;

import android.content.Context;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.zenvira.library.Log;

/**
 * AppLovin MAX side of the mediation: SDK start-up, readiness and the banner format.
 */
public abstract class MaxUtils {
    private static final String TAG = "MaxUtils";
    private static boolean ready = false;

    public static String getVersion() {
        return AppLovinSdk.VERSION;
    }

    /**
     * Starts the AppLovin SDK (its key comes from the manifest). showGdprDialog turns the SDK's own
     * terms and privacy flow on or off; whenReady runs once the SDK is initialized.
     */
    public static void initialize(Context context, boolean showGdprDialog, final Runnable whenReady) {
        AppLovinSdk sdk = AppLovinSdk.getInstance(context);
        sdk.getSettings().getTermsAndPrivacyPolicyFlowSettings().setEnabled(showGdprDialog);
        sdk.initializeSdk(configuration -> {
            Log.d(TAG, "AppLovin SDK initialized.");
            ready = true;
            if (whenReady != null) {
                whenReady.run();
            }
        });
    }

    public static boolean isMaxReady() {
        return ready;
    }

    /** There is no MAX fullscreen ad in this app, so nothing is shown. */
    public static void showAd() {
        Log.d(TAG, "No MAX fullscreen ad to show.");
    }

    /** Leaderboards on tablets, banners elsewhere. */
    public static MaxAdFormat getAdaptiveFormat(Context context) {
        return AppLovinSdkUtils.isTablet(context) ? MaxAdFormat.LEADER : MaxAdFormat.BANNER;
    }

    public static AppLovinSdkUtils.Size getBannerSize(Context context) {
        return getAdaptiveFormat(context).getSize();
    }
}
