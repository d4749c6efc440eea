/*
 * Stand-in for Google User Messaging Platform (com.google.android.ump), which Maven Central does not
 * serve. Written from this app's callers only. There is no consent service here: consent is reported
 * as unknown until an update has run and as not required after it, and no form is ever shown.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

/** Entry point: the consent information and the consent forms. */
public final class UserMessagingPlatform {
    private static Info info;

    private UserMessagingPlatform() {
    }

    public interface OnConsentFormDismissedListener {
        /** formError is null when the form flow ended without an error. */
        void onConsentFormDismissed(FormError formError);
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (info == null) {
            info = new Info();
        }
        return info;
    }

    /** Consent is never required here, so no form is shown and the flow ends without an error. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }

    /** Privacy options are never required here, so there is no form to show. */
    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(new FormError(3, "Privacy options form is not required."));
    }

    private static class Info implements ConsentInformation {
        private boolean updated;

        @Override
        public synchronized void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                                          OnConsentInfoUpdateSuccessListener onSuccess,
                                                          OnConsentInfoUpdateFailureListener onFailure) {
            updated = true;
            onSuccess.onConsentInfoUpdateSuccess();
        }

        @Override
        public synchronized int getConsentStatus() {
            return updated ? ConsentStatus.NOT_REQUIRED : ConsentStatus.UNKNOWN;
        }

        @Override
        public synchronized PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return updated ? PrivacyOptionsRequirementStatus.NOT_REQUIRED : PrivacyOptionsRequirementStatus.UNKNOWN;
        }

        @Override
        public synchronized boolean canRequestAds() {
            return getConsentStatus() == ConsentStatus.NOT_REQUIRED;
        }
    }
}
