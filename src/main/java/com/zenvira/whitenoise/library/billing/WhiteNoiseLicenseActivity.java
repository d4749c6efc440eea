package com.zenvira.whitenoise.library.billing;

import com.zenvira.library.billing.LicenseHelper;
import com.zenvira.whitenoise.library.CoreActivity;

/**
 * Common license activity
 * to be used as a base class
 * for licensed activities
 *
 * This class is not meant to be used as is.
 *
 */
public abstract class WhiteNoiseLicenseActivity extends CoreActivity {

    @SuppressWarnings("unused")
    public static final String TAG = "WhiteNoiseLicenseActivity";

    /**
     * Checks to see whether or not this app
     * is disabled from the lvl policy checker
     *
     * @return true if disabled
     */
    protected boolean isAppDisabled() {
        // The app counts as disabled only for this one policy state value; every other state,
        // including unknown ones, leaves it enabled.
        LicenseHelper helper = LicenseHelper.sharedInstance(this);
        int result = helper.getPolicyState();
        // Policy state that disables the app
        if (result == 561) {
            return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        LicenseHelper helper = LicenseHelper.sharedInstance(this);
        int state = helper.getPolicyState();
        // Same state value that isAppDisabled tests. The app is marked disabled first, then the
        // licensing page opens and this activity closes.
        if (state == 561) {
            WhiteNoiseLicenseApp app = (WhiteNoiseLicenseApp)getApplication();
            app.disableApp();

            helper.openLicensingUrl(this);
            finish();
        }
    }
}
