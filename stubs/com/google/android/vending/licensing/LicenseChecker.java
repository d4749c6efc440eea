/*
 * Stand-in for the Google Play Licensing library (LVL, com.google.android.vending.licensing), which no
 * Maven repository serves. Written from this app's callers only.
 * There is no licence server here: every check is refused (dontAllow with Policy.NOT_LICENSED).
 */
package com.google.android.vending.licensing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Runs licence checks for one app. */
public class LicenseChecker {
    private final Context context;
    private final Policy policy;
    private final String publicKey;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
        this.publicKey = encodedPublicKey;
    }

    /** Always refuses: no licence server answers, so no licence is ever granted. */
    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    /** Opens the app's store page, where a licence can be obtained. */
    public void followLastLicensingUrl(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        activity.startActivity(intent);
    }

    /** Nothing is bound, so nothing is released. */
    public synchronized void onDestroy() {
    }
}
