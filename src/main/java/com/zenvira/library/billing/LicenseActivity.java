/*
 * Checks the shared LicenseHelper's policy state every time an activity built on this class
 * starts, and blocks it with a dialog when the state is 561. The dialog cannot be cancelled, so
 * its OK button is the only exit: it stops playback through the application's disableApp, opens
 * the licensing URL, then finishes the activity. isAppDisabled lets subclasses test the same
 * state, and isNboUser reports whether the user counts as an "nbo_user" purchaser.
 */
package com.zenvira.library.billing;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import shared.lib.core.res.R;

import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.library.AppDefs;
import com.zenvira.library.utils.Utils;

public abstract class LicenseActivity extends CoreActivity {

    public static final String TAG = "LicenseActivity";

    protected boolean isAppDisabled() {
        LicenseHelper licenseHelper = LicenseHelper.sharedInstance(this);
        // 561: license denied
        return licenseHelper.getPolicyState() == 561;
    }

    /**
     * The "service_license_debug" preference forces true; otherwise only Google builds ask the
     * purchase helper, and every other build returns false.
     */
    protected boolean isNboUser() {
        boolean debug = false;
        SharedPreferences sharedPreferences = Utils.getDefaultSharedPreferences(this);
        if (sharedPreferences != null) {
            debug = sharedPreferences.getBoolean("service_license_debug", false);
        }
        if (debug) {
            return true;
        }
        if (AppDefs.isGoogle()) {
            PurchaseHelper helper = GooglePurchaseHelper.sharedInstance(this);
            if (helper == null) {
                return false;
            }
            return helper.haveAppStorePurchased("nbo_user", true);
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        final LicenseHelper licenseHelper = LicenseHelper.sharedInstance(this);

        int responseCode = licenseHelper.getPolicyState();
        if (responseCode == 561) {
            String app_name = Utils.getAppName(this);
            // The app name is substituted into the localized body text.
            String body = String.format(getString(R.android_license_denied_body), app_name);
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.android_license)
                .setMessage(body)
                .setPositiveButton(R.ok, (dialog1, which) -> {
                    ((LicenseApp) getApplication()).disableApp();
                    licenseHelper.openLicensingUrl(this);
                    finish();
                }).setCancelable(false)
                .create();
            dialog.show();
        }
    }

}
