/*
 * Application entry point for this build. It sets the WhiteNoiseEngine static Config flags, runs
 * the inherited startup, and subscribes to the "free" topic through FirebaseUtils. It then
 * registers the AdMediationController singleton in AppContext and writes startup settings. The ad
 * controller is registered here because application onCreate runs before any activity's onCreate,
 * so MainActivity can fetch it when it shows ads.
 */
package com.zenvira.whitenoise.lite;

import com.zenvira.ads.AdMediationController;
import com.zenvira.library.Log;
import com.zenvira.library.firebase.FirebaseUtils;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.WhiteNoiseService;
import com.zenvira.whitenoise.library.billing.WhiteNoiseLicenseApp;

public class WhiteNoiseApp extends WhiteNoiseLicenseApp
{
    @Override
    public void onCreate()
    {
        // Configure the white noise engine before the base application starts.
        WhiteNoiseEngine.Config.initSounds = true;
        WhiteNoiseEngine.Config.initTimers = true;
        WhiteNoiseEngine.Config.initAlarms = true;
        WhiteNoiseEngine.Config.nativeAudio = true;
        WhiteNoiseEngine.Config.enableBGAudio = true;
        WhiteNoiseEngine.Config.monoAudio = false;
        WhiteNoiseEngine.Config.enableMixExport = true;
        WhiteNoiseEngine.Config.enableMixImport = true;
        WhiteNoiseEngine.Config.enableSingleExport = true;
        WhiteNoiseEngine.Config.enableSingleImport = true;
        WhiteNoiseEngine.Config.useStats = true;
        WhiteNoiseEngine.Config.statsLevel = 2;

        super.onCreate();
        FirebaseUtils.subscribeTopic(this, "free");

        // Initialize Ad Controller
        AppContext.setAdController(AdMediationController.getInstance(this));

        // The widget flag and settings values are written after super.onCreate, once the inherited
        // startup has finished.
        AppSettings access = AppSettings.sharedInstance(this);
        WhiteNoiseService.setHasWidget(false);
        access.setConfigValue(295);
        access.setBooleanForKey("disable_market_engine", false);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        // Both lifecycle callbacks only log after delegating to the base class.
        Log.d("WhiteNoiseApp", "WhiteNoiseApp is low on memory.");
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
        Log.d("WhiteNoiseApp", "WhiteNoiseApp will be terminated.");
    }
}
