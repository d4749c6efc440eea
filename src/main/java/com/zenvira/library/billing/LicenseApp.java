/*
 * Runs the license check in onCreate, on launch and each time the app returns to the foreground.
 * When the result is 561 it stops any sound that is playing through disableApp, which
 * LicenseActivity's dialog also calls.
 */
package com.zenvira.library.billing;

import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

public abstract class LicenseApp extends CoreApp {

    public static final String TAG = "LicenseApp";

    private void checkLicense() {
        LicenseHelper licenseHelper = LicenseHelper.sharedInstance(this);
        licenseHelper.setDebug(false);
        // The result comes back through a callback, and any code other than 561 leaves playback as
        // it is.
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
        // The check runs before the superclass hook, inside a method synchronized on the app
        // instance.
        checkLicense();
        super.onAppEnteredForeground();
    }

    @Override
    protected synchronized void onAppLaunched() {
        checkLicense();
        super.onAppLaunched();
    }

    @Override
    public void onCreate () {
        super.onCreate();
        checkLicense();
    }
}
