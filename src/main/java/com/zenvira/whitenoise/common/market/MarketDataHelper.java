/*
 * Wraps a JSON object of login or profile data and answers questions about it: which login
 * provider was used, which per-user flags are set, numeric stats, and whether a named app's stored
 * version code reaches a threshold. Instances come from withData, which copies the input. Queries
 * read through getString, getUserFlag or the stats lookup, which fall back to empty or zero
 * defaults for missing keys. The static provider checks take a raw string, and the instance
 * versions pass them the stored loginType value.
 */
package com.zenvira.whitenoise.common.market;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.GsonHelper;

import java.util.Map;

public class MarketDataHelper {
	public static final String TAG        = "MarketDataHelper";
	public static final int    VERSION = 3;

	/**
	 * Lowest market versionCode for which isMarketUploadEnabled can return true: a stored 19
	 * passes and 18 does not.
	 */
	public static final int MARKET_UPLOAD_VERSION_CODE = 19;
	public static final String MARKET_UPLOAD_VERSION = "5.0";

	public static final String KEY_DISPLAY_NAME   = "displayName";
	public static final String LOGIN_TYPE_EMAIL    = "email";
	public static final String LOGIN_TYPE_FACEBOOK = "facebook";
	public static final String LOGIN_TYPE_GOOGLE   = "google";
	public static final String LOGIN_TYPE_GUEST    = "guest";
	public static final String LOGIN_TYPE_NONE    = "none";
	public static final String KEY_LOGIN_TYPE      = "loginType";
	public static final String KEY_EXPIRATION      = "exp";
	public static final String KEY_VERSION_SUFFIX = ".version";
	public static final String KEY_VERSION_CODE_SUFFIX = ".versionCode";
	public static final String KEY_USER_ID       = "userId";
	public static final String KEY_AVATAR_URL    = "avatarUrl";
	public static final String KEY_TOKEN         = "token";
	public static final String KEY_IS_SUBSCRIBER = "isSubscriber";
	public static final String KEY_IS_MODERATOR  = "isModerator";
	public static final String KEY_IS_ADMIN      = "isAdmin";
	public static final String KEY_USER_WEBSITE = "userWebsite";
	public static final String KEY_USER_DESCRIPTION = "userDescription";
	public static final String KEY_UPLOAD_MIX = "uploadMix";
	public static final String KEY_UPLOAD_SOUND = "uploadSound";

	/**
	 * Holds a private copy of the data given to withData, or an empty object, so it is never null
	 * and lookups need no null check.
	 */
	private final JsonObject _loginData;

	/**
	 * A null argument gives an empty helper rather than null, so callers can query the result
	 * straight away.
	 */
	public static MarketDataHelper withData(JsonObject keyedData) {
		if (keyedData == null) {
			return new MarketDataHelper();
		} else {
			return new MarketDataHelper(keyedData);
		}
	}

	private MarketDataHelper() {
		_loginData = new JsonObject();
	}

	private MarketDataHelper(JsonObject keyedData) {
		if (keyedData != null) {
			// Deep copy so that later edits to the caller's object do not change what this helper
			// reports.
			_loginData = keyedData.deepCopy();
		} else {
			_loginData = new JsonObject();
		}
	}

	/**
	 * Returns the internal object itself, not a copy, so changes made through it alter later query
	 * results.
	 */
	public JsonObject getDictionary() {
		return _loginData;
	}

	public boolean isAppAtLeastVersion(String name, int version) {

		// The key is the package name plus ".versionCode", for example
		// "com.zenvira.whitenoise.market.versionCode". A missing key reads as "" and so gives
		// false.
		String strValue = getString(name + KEY_VERSION_CODE_SUFFIX);

		// A non-numeric value makes parseInt throw NumberFormatException, which is not caught
		// here. For example, a stored "19" checked against version 19 gives true, and against 20
		// gives false.
		if (strValue != null && strValue.length() >0) {
			int value = Integer.parseInt(strValue);
			return value >= version;
		}

		return false;
	}

	public boolean isMarketAtLeastVersion(int version) {
		return isAppAtLeastVersion("com.zenvira.whitenoise.market", version);
	}

	public boolean isMarketUploadEnabled() {
		// Needs at least one of the admin, mix-upload or sound-upload flags, and the market app at
		// versionCode 19 or above. A flag alone gives false when the market version key is
		// missing.
		return (isAdmin() || isUploadMixEnabled() || isUploadSoundEnabled()) && isMarketAtLeastVersion(MARKET_UPLOAD_VERSION_CODE);
	}

	private static boolean isProviderValid(String provider) {
		return provider != null && provider.length() > 0;
	}

	public static boolean isProviderEmail(String provider) {
		// Matching ignores case, so "Email" or "EMAIL" also count; the same holds for the other
		// provider checks.
		return isProviderValid(provider) && LOGIN_TYPE_EMAIL.equalsIgnoreCase(provider);
	}

	public static boolean isProviderFacebook(String provider) {
		return isProviderValid(provider) && LOGIN_TYPE_FACEBOOK.equalsIgnoreCase(provider);
	}

	public static boolean isProviderGoogle(String provider) {
		return isProviderValid(provider) && LOGIN_TYPE_GOOGLE.equalsIgnoreCase(provider);
	}

	public static boolean isProviderGuest(String provider) {
		return isProviderValid(provider) && LOGIN_TYPE_GUEST.equalsIgnoreCase(provider);
	}

	public static boolean isProviderNone(String provider) {
		// an empty or missing provider counts as none
		return !isProviderValid(provider) || LOGIN_TYPE_NONE.equalsIgnoreCase(provider);
	}

	public boolean isAdmin() {
		return getUserFlag(MarketDataHelper.KEY_IS_ADMIN) >= 1;
	}

	public boolean isUploadMixEnabled() {
		return getUserFlag(MarketDataHelper.KEY_UPLOAD_MIX) >= 1;
	}

	public boolean isUploadSoundEnabled() {
		return getUserFlag(MarketDataHelper.KEY_UPLOAD_SOUND) >= 1;
	}

	public String getString(String key) {
		return GsonHelper.getStringForKey(_loginData, key, "");
	}

	public long getUserStat(String name) {

		// Stats live in a nested "stats" object, and a stat not found there reads as 0.
		JsonObject stats = GsonHelper.getJsonObjectForKey(_loginData, "stats");
		return GsonHelper.getLongForKey(stats, name, 0L);
	}

	public int getUserFlag(String key) {

		// An absent key gives 0 without consulting the bool or int readers.
		if (!GsonHelper.containsKey(_loginData, key)) {
			return 0;
		}

		// A value read as true becomes 1; otherwise the int reader's value is returned, defaulting
		// to 0. A stored flag of 2 therefore still passes the >= 1 checks above.
		boolean isTrueOrFalse = GsonHelper.getBoolForKey(_loginData, key, false);
		if (isTrueOrFalse) {
			return 1;
		}

		return GsonHelper.getIntForKey(_loginData, key, 0);
	}

	public boolean isProviderEmail() {
		return isProviderEmail(getString(KEY_LOGIN_TYPE));
	}

	public boolean isProviderFacebook() {
		return isProviderFacebook(getString(KEY_LOGIN_TYPE));
	}

	public boolean isProviderGoogle() {
		return isProviderGoogle(getString(KEY_LOGIN_TYPE));
	}

	public boolean isProviderGuest() {
		return isProviderGuest(getString(KEY_LOGIN_TYPE));
	}

	public boolean isProviderNone() {
		return isProviderNone(getString(KEY_LOGIN_TYPE));
	}

	public String getProvider() {
		return getString(KEY_LOGIN_TYPE);
	}

	public void logValues() {
		Log.d(TAG, "===== Begin Profile Data ======");
		for (Map.Entry<String, JsonElement> entry : _loginData.entrySet()) {
			// toString gives the JSON form, so string values appear in quotes.
			Log.d(TAG, String.format("%s=%s", entry.getKey(), entry.getValue().toString()));
		}
		Log.d(TAG, "===== End Profile Data ======");
	}

	private void logVersion(String pkgName) {
		String version = getString(pkgName);

		if (version != null && version.length() != 0) {
			Log.d(TAG, pkgName + " version installed " + version);
		} else {
			Log.d(TAG, pkgName + " is not installed");
		}
	}

}
