/*
 * Holds app-wide settings as mutable static fields that start empty or null until assigned, plus
 * store checks that compare STORE_NAME ignoring case.
 */
package com.zenvira.whitenoisebase.app;

public class AppDefs {
	public static final String TAG = "AppDefs";
	
	public static String WEB_INFO_URL = "";

	public static String STORE_NAME = "";
	public static String MARKET_URL = "";
	public static String SHARE_URL = "";
	public static String FACEBOOK_ID = "";
	public static String APP_ICON_URL = "";
	public static String UPGRADE_URL = "";
	
	// Help page strings
	public static String[] HELP_TEXT;
	public static String[] HELP_IMAGES;
	
	public static boolean isAmazon() {
		// Before STORE_NAME is assigned, it matches none of the three store names, so all three
		// checks return false.
		return STORE_NAME.equalsIgnoreCase("amazon");
	}
	
	public static boolean isGoogle() {
		return STORE_NAME.equalsIgnoreCase("google");
	}
	
	public static boolean isNook() {
		return STORE_NAME.equalsIgnoreCase("nook");
	}
}
