package com.zenvira.library.billing;

import shared.lib.billing.store.PurchaseStore;

import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.whitenoise.common.media.MediaSettings;
import com.zenvira.whitenoise.common.media.MediaStorage;
import com.zenvira.whitenoise.library.AudioPlayer;

public abstract class LicenseApp extends CoreApp {

    public static final String TAG = "LicenseApp";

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
     * Playback stops before media is marked disabled and the media and purchase stores are
     * cleared; nothing here turns it back on.
     */
    public void disableApp() {
        Log.d(TAG, "The app has been disabled.");

        AudioPlayer audioPlayer = AudioPlayer.getInstance(this);
        if (audioPlayer.isPlaying()) {
            audioPlayer.stop();
        }

        MediaSettings mediaSettings = MediaSettings.getInstance(this);
        mediaSettings.setDisabled(true);
        mediaSettings.setActive(false);
        MediaStorage.clear(this);
        PurchaseStore.clear(this);
    }

    @Override
    protected synchronized void onAppEnteredForeground() {
        // The license is checked on create, launch and foreground, so one session may run several
        // checks.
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
