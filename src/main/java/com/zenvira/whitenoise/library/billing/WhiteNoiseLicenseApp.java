package com.zenvira.whitenoise.library.billing;

import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.billing.LicenseHelper;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

/**
 * Application base of the white noise apps: checks the licence on create, launch and foreground
 * (as LicenseApp does) and stops the engine when the licence is denied.
 */
public abstract class WhiteNoiseLicenseApp extends CoreApp {

    public static final String TAG = "WhiteNoiseLicenseApp";

    private void checkLicense() {
        LicenseHelper licenseHelper = LicenseHelper.sharedInstance(this);
        licenseHelper.setDebug(false);
        // Only a 561 result disables the app; any other code leaves the current state as it is.
        licenseHelper.checkAccess(responseCode -> {
            // 561: license denied
            if (responseCode == 561) {
                disableApp();
            }
        });
    }

    /**
     * Stops playback; nothing here turns it back on.
     */
    public void disableApp() {
        Log.d(TAG, "The app has been disabled.");

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        if (engine.isPlaying()) {
            engine.stopSound();
        }
    }

    @Override
    protected synchronized void onAppEnteredForeground() {
        checkLicense();
        super.onAppEnteredForeground();
    }

    @Override
    protected synchronized void onAppLaunched() {
        checkLicense();
        super.onAppLaunched();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        checkLicense();
    }
}
