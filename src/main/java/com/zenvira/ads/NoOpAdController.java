/*
 * Implements the ad contract with nothing behind it: a lazily created singleton whose methods do
 * nothing, report that no fullscreen ad is ready, and keep the interface defaults that report ads
 * as disabled.
 */
package com.zenvira.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class NoOpAdController implements AdController {
    private static NoOpAdController instance;

    public static synchronized AdController getInstance() {
        if (instance == null) {
            instance = new NoOpAdController();
        }
        return instance;
    }

    @Override
    public void init(Context context, Bundle config) {
    }

    @Override
    public void showAd() {
    }

    @Override
    public void showFullscreenAd() {
    }
    @Override
    public boolean isFullscreenAdReady() {
        return false;
    }

    @Override
    public void prepareActivity(Activity activity) {
    }

    @Override
    public void reloadConfig() {
    }

    @Override
    public BannerAdView createBanner(Context context, String bannerName) {
        // Returns null instead of a view, so callers must check before adding a banner to a
        // layout.
        return null;
    }
}
