/*
 * Declares the contract for an ad backend: setup with a config Bundle, banner creation, standard
 * and fullscreen ads, and config reloads. Optional features default to ads disabled and do-nothing
 * actions, and NONE means no provider has been chosen yet.
 */
package com.zenvira.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public interface AdController {

    enum MediationProvider {
        NONE,
        MAX,
        ADMOB
    }

    void init(Context context, Bundle config);
    void showAd();
    void showFullscreenAd();
    boolean isFullscreenAdReady();
    void prepareActivity(Activity activity);
    void reloadConfig();
    BannerAdView createBanner(Context context, String bannerName);
    default boolean isAdsEnabled() { return false; }
    default void showPrivacyOptions(Activity activity) { }
    default void showMediationDebugger() { }
}
