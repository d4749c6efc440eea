/*
 * Process-wide wrapper around FirebaseRemoteConfig. The expected order is sharedInstance, then
 * init(debug) to load defaults from the "remote_config_defaults" xml resource, then
 * openRemoteConfig to fetch and activate. The typed getters return the caller's default until
 * activation has finished. They also do so for keys that have only a static default.
 * getRatingValues uses stringForKey to build the rating dialog texts, falling back to string
 * resources.
 */
package com.zenvira.library.firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.zenvira.library.Log;
import com.zenvira.library.R;
import com.zenvira.library.utils.Utils;

public class RemoteConfigHelper {

	/**
	 * Receives true only after a successful fetch and completed activation, and false when not
	 * initialized or when the fetch fails.
	 */
	public interface ConfigResultListener {
		void onConfigResult(boolean success);
	}

	public static final String TAG = "RemoteConfigHelper";

	/**
	 * The single shared instance, created lazily by sharedInstance.
	 */
	private static RemoteConfigHelper gConfigHelper = null;

	private FirebaseRemoteConfig _remoteConfig;
	private Context _appContext;
	private boolean _debug = false;
	private boolean _isFetchedValuesActive = false;
	private boolean _isInitialized = false;

	private RemoteConfigHelper(Context appContext) {
		if (appContext == null) {
			throw new IllegalArgumentException("RemoteConfigHelper cannot be created with null Context.");
		}

		// Keeps only the application context, so the shared instance does not retain an Activity
		// passed by a caller.
		_appContext = appContext.getApplicationContext();
	}

	/**
	 * Synchronized so concurrent first calls create one instance; the context only matters on the
	 * first call.
	 */
	public static synchronized RemoteConfigHelper sharedInstance(Context context) {
		if (gConfigHelper == null) {
			gConfigHelper = new RemoteConfigHelper(context);
		}
		return gConfigHelper;
	}

	public boolean boolForKey(String key, boolean def) {
		if (containsKey(key)) {
			return _remoteConfig.getBoolean(key);
		} else {
			return def;
		}
	}

	/**
	 * Returns false before values are activated, so even xml defaults are ignored until a fetch
	 * succeeds.
	 */
	public boolean containsKey(String key) {
		if (isRemoteConfigAvailable()) {
			FirebaseRemoteConfigValue value = _remoteConfig.getValue(key);
			// The static default source means the key has no configured value
			return (value != null && value.getSource() != FirebaseRemoteConfig.VALUE_SOURCE_STATIC);
		}
		return false;
	}

	public double doubleForKey(String key, double def) {
		if (containsKey(key)) {
			return _remoteConfig.getDouble(key);
		} else {
			return def;
		}
	}

	/**
	 * Returns 0 when the app ships no xml resource with that name.
	 */
	public int getDefaultIdentifier() {
		return _appContext.getResources().getIdentifier("remote_config_defaults", "xml", _appContext.getPackageName());
	}

	public Bundle getRatingValues() {
		Bundle bundle = new Bundle();
		String title;
		String message;
		String button;

		title = stringForKey("rating_neutral_title", _appContext.getString(R.string.rating_appname));
		// Replaces the placeholder in a remote or default title with the app's name.
		if (title.contains("[App Name]")) {
			title = title.replace("[App Name]", Utils.getAppName(_appContext));
		}
		message = stringForKey("rating_neutral_msg", _appContext.getString(R.string.rating_neutral_text));
		button = stringForKey("rating_neutral_button", _appContext.getString(R.string.not_now));
		bundle.putString("neutralTitle", title);
		bundle.putString("neutralText", message);
		bundle.putString("neutralAction", button);

		title = stringForKey("rating_positive_title", _appContext.getString(R.string.rating_positive_title));
		message = stringForKey("rating_positive_msg", _appContext.getString(R.string.rating_positive_text));
		button = stringForKey("rating_positive_button", _appContext.getString(R.string.rate_app));
		bundle.putString("positiveTitle", title);
		bundle.putString("positiveText", message);
		bundle.putString("positiveAction", button);

		title = stringForKey("rating_negative_title", _appContext.getString(R.string.rating_negative_title));
		message = stringForKey("rating_negative_msg", _appContext.getString(R.string.rating_negative_text));
		button = stringForKey("rating_negative_button", _appContext.getString(R.string.rating_negative_button));
		bundle.putString("negativeTitle", title);
		bundle.putString("negativeText", message);
		bundle.putString("negativeAction", button);

		return bundle;
	}

	/**
	 * Initializes remote config if needed, but does not fetch values.
	 */
	public void init(boolean debug) {
		// Later calls do nothing, so the debug flag from the first call stays in effect.
		if (_isInitialized) {
			return;
		}

		try {
			Log.d(TAG, "Initializing RemoteConfig with developer mode: " + debug);

			_debug = debug;
			_remoteConfig = FirebaseRemoteConfig.getInstance();
			int defaultValuesID = getDefaultIdentifier();
			// Zero means no defaults resource exists; init still succeeds and lookups rely on
			// fetched values only.
			if (defaultValuesID == 0) {
				Log.w(TAG, "RemoteConfig: No default values map / xml resource id provided.");
			} else {
				_remoteConfig.setDefaultsAsync(defaultValuesID);
			}

			// Set only when no exception occurred, so a failed init can be retried by calling
			// again.
			_isInitialized = true;
		} catch (Exception e) {
			Log.e(TAG, "Failed to initialize RemoteConfig: " + e.getMessage());
		}
	}

	public int intForKey(String key, int def) {
		if (containsKey(key)) {
			// The long is narrowed to int, so a value of 4294967297 comes back as 1.
			return (int) longForKey(key, def);
		} else {
			return def;
		}
	}

	public boolean isInitialized() {
		return _isInitialized && _remoteConfig != null;
	}

	public boolean isRemoteConfigAvailable() {
		return _isFetchedValuesActive && _isInitialized && _remoteConfig != null;
	}

	public long longForKey(String key, long def) {
		if (containsKey(key)) {
			return _remoteConfig.getLong(key);
		} else {
			return def;
		}
	}

	public void openRemoteConfig(ConfigResultListener listener) {
		if (!isInitialized()) {
			Log.e(TAG, "RemoteConfig has not been initialized!");
			if (listener != null) {
				listener.onConfigResult(false);
			}
			return;
		}

		// Debug mode allows a server fetch on every call; otherwise fetched values are cached for
		// 3600 seconds.
		long expireSeconds = _debug ? 0 : 3600;
		_remoteConfig.fetch(expireSeconds).addOnCompleteListener(fetchTask -> {
			if (fetchTask.isSuccessful()) {
				Log.d(TAG, "RemoteConfig fetch success!");
				// The flag is set and the listener told true once activation completes, without
				// checking the activation result.
				_remoteConfig.activate().addOnCompleteListener(activateTask -> {
					_isFetchedValuesActive = true;
					if (listener != null) { listener.onConfigResult(true); }
				});
				// Returns so the listener is not called a second time by the line below.
				return;
			} else {
				Log.e(TAG, "RemoteConfig fetch Failed!");
				// A failed fetch switches off previously active values as well, so every getter
				// falls back to its default.
				_isFetchedValuesActive = false;
			}

			if (listener != null) { listener.onConfigResult(_isFetchedValuesActive); }
		});
	}

	public String stringForKey(String key, String def) {
		if (containsKey(key)) {
			String value = _remoteConfig.getString(key);
			// An empty remote string also falls back to the default.
			return (value != null && value.length() != 0) ? value : def;
		} else {
			return def;
		}
	}

}
