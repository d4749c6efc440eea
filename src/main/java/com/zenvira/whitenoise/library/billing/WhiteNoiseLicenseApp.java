package com.zenvira.whitenoise.library.billing;

import com.squareup.picasso.Picasso;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.billing.LicenseHelper;
import com.zenvira.library.helpers.ScreenLockHelper;
import com.zenvira.whitenoise.library.ServiceController;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseImageRequestHandler;

/**
 * Application base of the white noise apps: checks the licence on create, launch and foreground
 * (as LicenseApp does) and stops the engine when the licence is denied. The app binds to the
 * playback service while it is in the foreground.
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
    protected synchronized void onAppEnteredBackground() {
        ServiceController.sharedInstance(this).unbindFromService(!ScreenLockHelper.sharedInstance().isScreenOn(this));
        super.onAppEnteredBackground();
    }

    @Override
    protected synchronized void onAppEnteredForeground() {
        checkLicense();
        ServiceController.sharedInstance(this).bindService();
        super.onAppEnteredForeground();
    }

    @Override
    protected synchronized void onAppLaunched() {
        checkLicense();
        ServiceController.sharedInstance(this).bindService();
        super.onAppLaunched();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Scene images are loaded through Picasso from whitenoise://image URIs. Picasso keeps one
        // instance per process, so an application created again in the same process keeps it.
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).addRequestHandler(new WhiteNoiseImageRequestHandler(this)).build());
        } catch (IllegalStateException e) {
            Log.d(TAG, "Picasso instance already set.");
        }
        checkLicense();
    }
}
