/*
 * Wraps the Play licensing library's LicenseChecker in a lazily created process-wide singleton
 * that runs a license check on demand and remembers the last policy result. Callers supply the
 * public key and salt through the static set method, enable the helper, and then call checkAccess.
 * The first call builds a ServerManagedPolicy and a LicenseChecker. Each result callback records
 * the reason code, notifies the caller and tears the checker down, so the next check rebuilds it.
 * openLicensingUrl sends the user through the checker's last licensing URL or, failing that, to
 * the store page for the package.
 */
package com.zenvira.library.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenvira.library.Log;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class LicenseHelper {
    public static final String TAG = "LicenseHelper";
    /**
     * Starting value of _policyState before any checker exists. init turns it into POLICY_PENDING,
     * and the checkAccess callbacks overwrite it with the reason code they receive.
     */
    public static final int POLICY_UNINITIALIZED = -1;
    public static final int POLICY_PENDING = 291;
    public static final int POLICY_ALLOWED = 256;
    public static final int POLICY_DENIED = 561;
    /**
     * Created by sharedInstance. The static key and salt are read only in init, so set must run
     * before the first check for its values to be used.
     */
    private static LicenseHelper _licenseHelper;
    private static String BASE64_PUBLIC_KEY = "";
    private static byte[] SALT;
    private final Context _context;
    private LicenseChecker _licenseChecker;
    /**
     * Marks a checker that has finished one check. isInitialized then treats it as absent, so the
     * next checkAccess builds a fresh one.
     */
    private boolean _destroyed = false;
    private int _policyState = POLICY_UNINITIALIZED;
    /**
     * checkAccess does nothing until setEnabled(true) is called. _debug only adds log lines and a
     * toast.
     */
    private boolean _debug = false;
    private boolean _enabled = false;

    private LicenseHelper(Context ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        // Keeps the application context, so the singleton does not hold on to an Activity passed
        // by its first caller.
        _context = ctx.getApplicationContext();
    }

    /**
     * Static, so the values apply to whichever instance initializes next. A checker that is
     * already built keeps the key and salt it was created with.
     */
    public static void set(String encodedKey, byte[] saltBytes) {
        BASE64_PUBLIC_KEY = encodedKey;
        SALT = saltBytes;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. Later calls ignore ctx
     * and return the existing helper.
     */
    public static synchronized LicenseHelper sharedInstance(Context ctx) {
        if (_licenseHelper == null) {
            _licenseHelper = new LicenseHelper(ctx);
        }
        return _licenseHelper;
    }

    /**
     * Releases the checker after one check but leaves the field set, so openLicensingUrl can still
     * call followLastLicensingUrl on it.
     */
    private void destroy() {
        if (_licenseChecker != null) {
            _licenseChecker.onDestroy();
            _destroyed = true;
        }
    }

    /**
     * Builds the policy from the salt, the package name and the device id, then builds the checker
     * with the static key. Returns false without touching the checker when setup is missing. On
     * any exception it returns false and nulls the checker, so checkAccess gives up for this call
     * and retries init on the next one.
     */
    private boolean init() {
        try {
            if (BASE64_PUBLIC_KEY == null || BASE64_PUBLIC_KEY.isEmpty() ||
                    SALT == null || SALT.length == 0) {
                Log.e(TAG, "LicenseHelper has not been setup correctly. Please verify setup!");
                return false;
            }
            final String deviceId = Utils.getDeviceId(_context);
            ServerManagedPolicy policy = new ServerManagedPolicy(_context, new AESObfuscator(
                    SALT, _context.getPackageName(), deviceId));
            _licenseChecker = new LicenseChecker(_context, policy, BASE64_PUBLIC_KEY);
            if (_policyState == POLICY_UNINITIALIZED) {
                //If we have not done a check yet then assume we are pending
                _policyState = POLICY_PENDING;
            }
            // Clears the flag left by an earlier destroy, so isInitialized reports the new checker
            // as usable.
            _destroyed = false;
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize LicenseChecker: " + e.getMessage());
            _licenseChecker = null;
            return false;
        }
        return true;
    }

    private boolean isInitialized() {
        return _licenseChecker != null && !_destroyed;
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    public void setDebug(boolean enabled) {
        _debug = enabled;
    }

    /**
     * Runs one asynchronous license check. When init fails, cb is never called. cb fires only from
     * allow or dontAllow, not from applicationError, and all three callbacks end by destroying the
     * checker.
     */
    public void checkAccess(final PolicyUpdatedCallback cb) {
        if (!_enabled) {
            return;
        }
        if (!isInitialized()) {
            if (_debug) {
                Log.d(TAG, "CheckAccess: Initializing with permission: " +
                        PermissionUtils.hasPermission(_context, "com.android.vending.CHECK_LICENSE"));
            }
            if (!init()) {
                Log.e(TAG, "CheckAccess failed: Failed to initialize.");
                return;
            }
        }
        if (_debug) {
            Log.d(TAG, "CheckAccess: Requesting policy update.");
        }
        //We request the most recent policy state by making a call
        _licenseChecker.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                if (_debug) {
                    Log.d(TAG, "CheckAccess: Policy updated with state: " + reason);
                }
                // Stores the library's raw reason code, which getPolicyState returns for callers
                // to compare with the POLICY_ constants.
                _policyState = reason;
                // Should allow user access.
                if (cb != null) {
                    cb.onPolicyUpdated(_policyState);
                }
                LicenseHelper.this.destroy();
            }

            @Override
            public void dontAllow(int reason) {

                if (_debug) {
                    Log.d(TAG, "Policy updated with state: " + reason);
                }
                _policyState = reason;

                if (cb != null) {
                    cb.onPolicyUpdated(_policyState);
                }
                LicenseHelper.this.destroy();
            }

            @Override
            public void applicationError(int errorCode) {
                Log.e(TAG, "Licensing application error: " + errorCode);
                if (_debug) {
                    Utils.showLongToast(_context, "Licensing application error: " + errorCode);
                }
                // An error leaves _policyState unchanged; for example, it stays POLICY_PENDING
                // after a first check that fails this way.
                LicenseHelper.this.destroy();
            }
        });
    }

    public int getPolicyState() {
        return _policyState;
    }

    /**
     * Following the last licensing URL needs both a checker and an Activity. Without either, or if
     * that call throws, the store page is opened instead.
     */
    public void openLicensingUrl(Activity context) {
        if (_licenseChecker == null || context == null) {
            openLicensingUrlCompat();
            return;
        }
        try {
            Log.d(TAG, "Attempting to open resolution url with checker method.");
            _licenseChecker.followLastLicensingUrl(context);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open license url via checker method: " + e.getMessage());
            openLicensingUrlCompat();
        }
    }

    /**
     * Targets the store app by package and adds FLAG_ACTIVITY_NEW_TASK because the intent starts
     * from the application context. Failures, such as the store app being absent, are only logged.
     */
    private void openLicensingUrlCompat() {
        try {
            final String url = "https://play.google.com/store/apps/details?id=" + _context.getPackageName();
            Log.d(TAG, "Attempting to open resolution url with compat method: " + url);
            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.setPackage("com.android.vending");
            _context.startActivity(in);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open license url via compat method: " + e.getMessage());
        }
    }

    public interface PolicyUpdatedCallback {
        void onPolicyUpdated(int policyState);
    }
}
