package com.zenvira.whitenoise.library.billing;

import com.squareup.picasso.Picasso;
import com.zenvira.library.Log;
import com.zenvira.library.billing.LicenseApp;
import com.zenvira.library.helpers.ScreenLockHelper;
import com.zenvira.whitenoise.library.ServiceController;
import com.zenvira.whitenoise.library.WhiteNoiseImageRequestHandler;

/**
 * Application base of the white noise apps: LicenseApp checks the licence on create, launch and
 * foreground and stops the engine when the licence is denied. The app binds to the playback
 * service while it is in the foreground.
 */
public abstract class WhiteNoiseLicenseApp extends LicenseApp {

    public static final String TAG = "WhiteNoiseLicenseApp";

    @Override
    protected synchronized void onAppEnteredBackground() {
        ServiceController.sharedInstance(this).unbindFromService(!ScreenLockHelper.sharedInstance().isScreenOn(this));
        super.onAppEnteredBackground();
    }

    @Override
    protected synchronized void onAppEnteredForeground() {
        ServiceController.sharedInstance(this).bindService();
        super.onAppEnteredForeground();
    }

    @Override
    protected synchronized void onAppLaunched() {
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
    }
}
