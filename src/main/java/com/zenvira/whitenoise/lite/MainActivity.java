/*
 * Home screen activity for this build. After the inherited home setup runs, it fills a Bundle with
 * banner and interstitial ids, an AdMob placement map and banner fallback settings, and hands it
 * to the ad controller that the application object stores in AppContext. It also intercepts a
 * debug/gdpr command carried in an intent's data URI and passes any other intent to the base
 * class.
 */
package com.zenvira.whitenoise.lite;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.app.home.HomeActivityBase;

public class MainActivity extends HomeActivityBase {

    /**
     * Returns the wider-screen MAX banner id when Utils.isScreenWidthAtLeast reports at least 720
     * for this activity, and the standard one otherwise.
     */
    private String getBannerId()
    {
        boolean largeDevice = Utils.isScreenWidthAtLeast(this, 720f);
        if (largeDevice)
        {
            return "MAX_BANNER_ID_LARGE";
        }
        else
        {
            return "MAX_BANNER_ID";
        }
    }

    private String getInterstitialId()
    {
        return "MAX_INTERSTITIAL_ID";
    }

    private void showAds()
    {
        Bundle bundle = new Bundle();

        final String bannerId = getBannerId();
        String interstitialId = getInterstitialId();

        // These are per-screen AdMob banner ids, nested under admob_banner_map and kept apart from
        // the single admob_banner_id.
        Bundle admobBanners = new Bundle();
        admobBanners.putString("main", "ADMOB_BANNER_ID_MAIN");
        admobBanners.putString("catalog", "ADMOB_BANNER_ID_CATALOG");

        bundle.putString("banner_type", "adaptive");
        bundle.putString("max_banner_id", bannerId);
        bundle.putString("max_interstitial_id", interstitialId);
        bundle.putString("admob_banner_id", "ADMOB_BANNER_ID");
        bundle.putBundle("admob_banner_map", admobBanners);
        bundle.putString("app_banner_upgrade_url", Utils.getAppUpgradeUrl(this));
        bundle.putInt("app_banner_default_resource_id",  com.zenvira.whitenoise.library.R.drawable.ad_foreground);
        bundle.putBoolean("app_auto_consent", true);

        AppContext.getAdController().init(this, bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the activity is fully set up before the ad controller is
        // initialized with it.
        showAds();
    }

    @Override
    protected boolean handleDebugIntent(Intent intent)
    {
        if (intent == null) return false;

        Uri cmd = intent.getData();

        if (cmd == null) return false;

        String[] parts = Utils.parseCommand(cmd);

        String function = parts[0];
        String action = parts[1];

        if (function.equalsIgnoreCase("debug") && action.equalsIgnoreCase("gdpr"))
        {
            Log.d("MainActivity", "Preparing consent dialog for debug/gdpr command.");
            AppContext.getAdController().prepareActivity(this);
            // Clearing the data makes a later call with this same intent stop at the null check
            // instead of rerunning the command.
            intent.setData(null);
            return true;
        }

        return super.handleDebugIntent(intent);
    }
}
