/*
 * Wraps the User Messaging Platform consent API for the app's activities. The usual flow is
 * requestConsentUpdate, which refreshes the consent information, then loadAndShowConsentForm,
 * which shows the form only when consent is required and maps the final status to an integer
 * result code; prepareActivity chains the two. The form path and the privacy options path both
 * copy whether the status is OBTAINED into AdConsentSettings. The "service_consent_debug"
 * preference forces an EEA debug geography on update requests and forces the privacy options entry
 * point to show. Each public method catches exceptions, logs them and falls back to a fixed answer
 * or callback.
 */
package com.zenvira.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.zenvira.library.Log;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.Utils;

import java.util.Locale;

/**
 * Helpers around the Google User Messaging Platform consent flow.
 */
public abstract class ConsentUtils {

    /** Simple callback that returns the result code of the Consent Form flow. */
    public interface ConsentFormCallback {
        /**
         * @param resultCode 1 (obtained), 3 (not required), 0 (required), -1 (error), -2 (unknown status)
         */
        void onResult(int resultCode);
    }

    /**
     * Called exactly once per requestConsentUpdate, whether the update succeeded, failed in the
     * listener or threw; it carries no result, so callers read the status afterwards.
     */
    public interface ConsentUpdateCallback {
        void onComplete();
    }

    /**
     * Asks UMP whether ads may be requested under the stored consent; if the query throws, the
     * answer is true, so ad loading is not blocked by a failing consent lookup.
     */
    public static boolean canRequestAds(Context context) {
        try {
            ConsentInformation consentInfo = UserMessagingPlatform.getConsentInformation(context);
            return consentInfo.canRequestAds();
        } catch (Exception e) {
            Log.exception("ConsentUtils", "Failed to query if ads can be requested:", e);
        }

        return true;
    }

    /**
     * When the debug preference is true, adds debug settings that report the device as in the EEA.
     * If reading preferences or building those settings throws, the exception is logged and plain
     * parameters without debug settings are returned.
     */
    private static ConsentRequestParameters buildRequestParams(Context context) {
        ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder();

        try {
            PreferenceStore prefs = PreferenceStore.withName(context, Utils.getPrefsName(context));
            boolean debugEnabled = prefs.getBool("service_consent_debug", false);
            if (debugEnabled) {
                // Consent debugging always makes the device appear in the EEA.
                ConsentDebugSettings debugSettings = new ConsentDebugSettings
                        .Builder(context)
                        .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                        .build();

                builder = builder.setConsentDebugSettings(debugSettings);
            }
        } catch (Exception e) {
            Log.e("ConsentUtils", "Consent: Failed to build consent request params:", e);
        }

        return builder.build();
    }

    // ------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------

    /**
     * Whether an app should show an entry point to allow users to review their privacy options.
     *
     * @param context current context
     * @return true if privacy options entry point should be displayed
     */
    public static boolean isPrivacyOptionsRequired(Context context) {
        try {
            PreferenceStore prefs = PreferenceStore.withName(context, Utils.getPrefsName(context));
            boolean configEnabled = prefs.getBool("service_consent_debug", false);
            boolean privacyRequired = UserMessagingPlatform
                    .getConsentInformation(context)
                    .getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;

            // Either the debug preference or a REQUIRED status from UMP shows the entry point; for
            // example, debug on with status NOT_REQUIRED still returns true.
            return configEnabled || privacyRequired;
        } catch (Exception e) {
            Log.exception("ConsentUtils", "Failed to query if privacy options is required:", e);
        }

        // Any exception hides the entry point.
        return false;
    }

    public static void requestConsentUpdate(Activity activity, final ConsentUpdateCallback callback) {
        Log.d("ConsentUtils", "Consent: Requesting consent info update.");

        try {
            ConsentInformation consentInfo = UserMessagingPlatform.getConsentInformation(activity);
            // The debug geography is applied here, so it affects only consent updates, not the
            // form calls below.
            ConsentRequestParameters params = buildRequestParams(activity);

            // Both the success listener and the failure listener log and then call onComplete, so
            // the caller continues the same way after either outcome; the form error is only
            // logged.
            consentInfo.requestConsentInfoUpdate(activity, params,
                    () -> {
                        Log.i("ConsentUtils", "Consent: Consent info update completed successfully.");
                        if (callback != null) {
                            callback.onComplete();
                        }
                    },
                    (formError) -> {
                        Log.e("ConsentUtils", String.format("Consent: Failed to get consent info update: %s: %s", formError.getErrorCode(), formError.getMessage()));
                        if (callback != null) {
                            callback.onComplete();
                        }
                    });

        } catch (Exception e) {
            // A synchronous failure also completes the callback, keeping the one-call rule for
            // callers such as prepareActivity.
            Log.exception("ConsentUtils", "Consent: Failed to refresh consent: ", e);
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    /**
     * Display blocking consent form if needed and report a result.
     *
     * @param activity      host activity
     * @param callback      optional result callback
     */
    public static void loadAndShowConsentForm(final Activity activity, final ConsentFormCallback callback) {
        try {
            // UMP shows the form only when the stored status requires it; otherwise the listener
            // runs with a null error and the current status is reported.
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    activity,
                    formError -> {
                        if (formError != null) {
                            Log.e("ConsentUtils", String.format(
                                    java.util.Locale.US,
                                    "Consent: Form dismissed with error: %d: %s",
                                    formError.getErrorCode(), formError.getMessage()));
                            // On a form error the stored consent flag is left unchanged and only
                            // -1 is reported.
                            if (callback != null) callback.onResult(-1); // error
                            return;
                        }

                        ConsentInformation info = UserMessagingPlatform.getConsentInformation(activity);
                        // The status is read after the form closes, so it reflects the choice made
                        // in the form.
                        int status = info.getConsentStatus();

                        String statusString;
                        switch (status) {
                            case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                                statusString = "NOT_REQUIRED";
                                break;
                            case ConsentInformation.ConsentStatus.REQUIRED:
                                statusString = "REQUIRED";
                                break;
                            case ConsentInformation.ConsentStatus.OBTAINED:
                                statusString = "OBTAINED";
                                break;
                            default:
                                statusString = "UNKNOWN";
                                break;
                        }

                        Log.i("ConsentUtils", "Consent: Consent form completed with status: " + statusString + " (" + status + ")");
                        // Only OBTAINED stores true; NOT_REQUIRED and REQUIRED both store false.
                        AdConsentSettings.setConsentObtained(activity, status == ConsentInformation.ConsentStatus.OBTAINED);

                        if (callback != null) {
                            int resultCode;
                            // Maps status to result code: OBTAINED gives 1, NOT_REQUIRED gives 3,
                            // REQUIRED gives 0, and any other value gives -2. For example, a
                            // status of OBTAINED stores true above and then reports 1.
                            switch (status) {
                                case ConsentInformation.ConsentStatus.OBTAINED:
                                    resultCode = 1;
                                    break;
                                case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                                    resultCode = 3;
                                    break;
                                case ConsentInformation.ConsentStatus.REQUIRED:
                                    resultCode = 0;
                                    break;
                                default:
                                    resultCode = -2;
                                    break; // unknown status
                            }
                            callback.onResult(resultCode);
                        }
                    });

        } catch (Exception e) {
            // Exceptions thrown before the listener runs report -1, the same code as a form error.
            Log.exception("ConsentUtils", "Failed to show consent dialog: ", e);
            if (callback != null) callback.onResult(-1);
        }
    }

    /**
     * Refreshes the consent information, then shows the consent form if one is required (the
     * debug/gdpr command).
     */
    public static void prepareActivity(final Activity activity) {
        // The form check runs only after the update callback, whichever way the update ended, so
        // it sees the refreshed status; no callback is passed, so the result is only logged and
        // stored.
        requestConsentUpdate(activity, () -> loadAndShowConsentForm(activity, null));
    }

    /**
     * The only full-screen content here is the consent form: it is shown when consent is required.
     */
    public static void showFullscreenAd(Activity activity, ConsentFormCallback callback) {
        // Shows the consent form under an ad-style name; the callback receives the same result
        // codes as loadAndShowConsentForm.
        loadAndShowConsentForm(activity, callback);
    }

    /**
     * Ready when the consent form has something to ask, that is when consent is required.
     */
    public static boolean isFullscreenAdReady(Context context) {
        try {
            // True only for REQUIRED, the one status for which loadAndShowConsentForm shows a
            // form; an exception gives false.
            return UserMessagingPlatform.getConsentInformation(context).getConsentStatus()
                    == ConsentInformation.ConsentStatus.REQUIRED;
        } catch (Exception e) {
            Log.exception("ConsentUtils", "Failed to query the consent status:", e);
        }
        return false;
    }

    /**
     * Display the privacy options form from an Activity.
     */
    public static void showPrivacyOptions(Activity activity) {
        try {
            UserMessagingPlatform.showPrivacyOptionsForm(
                    activity,
                    formError -> {
                        // An error leaves the stored consent flag as it was.
                        if (formError != null) {
                            Log.e("ConsentUtils", "Consent: Error showing privacy options: " + formError.getMessage());
                            return;
                        }

                        ConsentInformation info = UserMessagingPlatform.getConsentInformation(activity);
                        int status = info.getConsentStatus();
                        // After the form closes, the stored flag is rewritten from the current
                        // status, so any status other than OBTAINED stores false.
                        AdConsentSettings.setConsentObtained(activity, status == ConsentInformation.ConsentStatus.OBTAINED);
                    });
        } catch (Exception e) {
            Log.exception("ConsentUtils", "Failed to show privacy options:", e);
        }
    }
}
