package com.zenvira.ads;

import android.app.Activity;

import com.applovin.sdk.AppLovinPrivacySettings;

/**
 * Passes the user's consent answer on to the ad networks that read it from the app (AppLovin MAX;
 * AdMob reads the consent platform itself).
 */
public abstract class AdConsentSettings {

    public static void setConsentObtained(Activity activity, boolean obtained) {
        AppLovinPrivacySettings.setHasUserConsent(obtained, activity);
    }
}
