/*
 * Holds app-wide store target and link settings as public statics; TARGET selects one of the three
 * TARGET_ constants, and the string fields start empty and can be reassigned at run time.
 */
package com.zenvira.library;

public class AppDefs {
    public static final int TARGET_GOOGLE = 0;
    public static final int TARGET_AMAZON = 1;
    public static final int TARGET_NOOK = 2;
    public static final String TAG = "AppDefs";

    public static int TARGET = 0;

    public static String SHARE_URL = "";
    public static String WEB_INFO_URL = "";
    public static String FACEBOOK_ID = "";
    public static String STORE_NAME = "";
    public static String MARKET_URL = "";
    public static String APP_VERSION = "";
    public static String APP_ICON_URL = "";
    public static String APP_NAME = "";
    public static String UPGRADE_URL = "";

    public static boolean isAmazon() {
        return TARGET == TARGET_AMAZON;
    }
    public static boolean isNook() {
        return TARGET == TARGET_NOOK;
    }
    /**
     * Returns true whatever TARGET holds.
     */
    public static boolean isGoogle() {
        return true;
    }
}
