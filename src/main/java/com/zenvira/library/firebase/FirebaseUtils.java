/*
 * Static helpers that switch on Firebase Messaging and Analytics, set up Crashlytics, and manage
 * topic subscriptions. Topic state is mirrored in the default PreferenceStore under the string set
 * "topics". subscribeTopic and unsubscribeTopic update that set, and isSubscribedTopic reads only
 * it, not Firebase. A topic subscribed by any other route reads as unsubscribed here.
 * Initialization errors are caught and logged.
 */
package com.zenvira.library.firebase;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zenvira.library.Log;
import com.zenvira.library.logging.FirebaseLogger;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.NotificationUtils;

public class FirebaseUtils {

	public static final String TAG = "FirebaseUtils";

	/**
	 * Initializes Firebase (Messaging/Analytics)
	 *
	 * @param debugMode developer mode enabled (for testing)
	 */
	public static void init(Context context, boolean debugMode, boolean addNotificationChannels) {
		// Defaults to subscribing the standard topics.
		init(context, debugMode, addNotificationChannels, true);
	}

	public static void init(Context context, boolean debugMode, boolean addNotificationChannels, boolean subscribeChannels) {
		// Any exception ends the remaining steps and is only logged, so channels may exist while
		// no topic was subscribed.
		try {
			Log.d(TAG, "Initializing firebase with debug: " + debugMode);
			FirebaseMessaging messaging = FirebaseMessaging.getInstance();
			messaging.setAutoInitEnabled(true);

			FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
			analytics.setAnalyticsCollectionEnabled(true);

			// Channels are created before subscribing so pushes on those topics have a channel to
			// post on.
			if (addNotificationChannels) {
				NotificationUtils.createAppChannel(context);
				NotificationUtils.createPushChannel(context);
				NotificationUtils.createMediaChannel(context);
			}

			// "all" and "android" are always subscribed here; "dev" is added only in debug mode.
			if (subscribeChannels) {
				subscribeTopic(context, "all");
				subscribeTopic(context, "android");

				if (debugMode) {
					subscribeTopic(context, "dev");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to initialize Firebase: " + e.getMessage());
		}
	}

	/**
	 * Initializes Crashlytics Logger
	 */
	public static void initCrashlytics() {
		try {
			Log.d(TAG, "Initializing crashlytics.");
			FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
			crashlytics.setCrashlyticsCollectionEnabled(true);
			// Registers a FirebaseLogger with Log after collection is enabled.
			Log.addLogger(new FirebaseLogger());
		} catch (Exception e) {
			Log.e(TAG, "Failed to initialize Crashlytics: " + e.getMessage());
		}
	}

	/**
	 * Always throws and nothing here catches it, so the exception reaches whatever crash handling
	 * the app has installed.
	 */
	public static void forceCrash() {
		Log.d(TAG, "Forcing RuntimeException...");
		throw new RuntimeException("Test Crash");
	}

	/**
	 * Returns true if a topic is subscribed to with firebase
	 *
	 * @param context the android context
	 * @param topic   the topic to check
	 */
	public static boolean isSubscribedTopic(Context context, String topic) {
		// A null context reports "not subscribed" instead of failing.
		if (context == null) {
			return false;
		}

		PreferenceStore store = PreferenceStore.defaultStore(context);
		return store.stringSetContains("topics", topic);
	}

	/**
	 * Subscribes to a firebase topic
	 *
	 * @param context the android context
	 * @param topic   the topic to (optionally) subscribe to
	 */
	public static void subscribeTopic(Context context, final String topic) {
		try {
			// A null context or a null or empty topic is silently ignored.
			if (context != null && topic != null && topic.length() != 0) {
				FirebaseMessaging messaging = FirebaseMessaging.getInstance();
				// The returned task is not awaited, so the topic is recorded as subscribed as soon
				// as the request is issued.
				messaging.subscribeToTopic(topic);
				Log.d(TAG, "Firebase subscribed to topic: " + topic);
				PreferenceStore store = PreferenceStore.defaultStore(context);
				store.putInStringSet("topics", topic);
			}
		} catch (Exception e) {
			Log.e(TAG, "Firebase failed to subscribe to topic: " + topic);
		}
	}

	/**
	 * Unsubscribes from a firebase topic
	 *
	 * @param context the android context
	 * @param topic   the topic to (optionally) unsubscribe from
	 */
	public static void unsubscribeTopic(Context context, final String topic) {
		try {
			if (context != null && topic != null && topic.length() != 0) {
				FirebaseMessaging messaging = FirebaseMessaging.getInstance();
				messaging.unsubscribeFromTopic(topic);
				Log.d(TAG, "Firebase unsubscribed from Topic: " + topic);
				PreferenceStore store = PreferenceStore.defaultStore(context);
				// Removing a topic that is not in the set leaves the stored set unchanged.
				store.removeFromStringSet("topics", topic);
			}
		} catch (Exception e) {
			Log.e(TAG, "Firebase failed to unsubscribe from topic: " + topic);
		}
	}

}
