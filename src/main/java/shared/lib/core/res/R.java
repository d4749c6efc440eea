package shared.lib.core.res;

/** String ids used by com.zenvira.library.billing.LicenseActivity (R.string fields). */
public final class R {
    public static final int android_license = com.zenvira.library.R.string.android_license;
    public static final int android_license_denied_body = com.zenvira.library.R.string.android_license_denied_body;
    public static final int ok = com.zenvira.library.R.string.ok;
}
