package com.zenvira.library;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

/**
 * Various static methods to work with Notifications.
 * 
 *
 */
public class NotificationUtils {
	
	public static final String TAG = "NotificationUtils";
	
	/**
	 * Posting again with the same notification ID replaces the earlier notification instead of
	 * adding another one.
	 */
	public static final int REFRESH_NOTIFICATION_ID = 1;
	public static final int DOWNLOAD_NOTIFICATION_ID = 2;
	public static final int MEDIA_NOTIFICATION_ID = 3;
	public static final int FIREBASE_NOTIFICATION_ID = 4;
	
	/**
	 * The channel IDs used by the create methods must match the ones given to
	 * NotificationCompat.Builder. Otherwise the notification is posted to a channel that was never
	 * created.
	 */
	public static final String PUSH_CHANNEL = "push";
	public static final String APP_CHANNEL = "app";
	public static final String MEDIA_CHANNEL = "media";
	
	public static void createAppChannel(Context context) {
		if (context == null) {
			return;
		}
		
		// Channels exist only from Android 8 (API 26). Earlier versions have no channels, so
		// nothing is done there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the NotificationChannel
			NotificationManager mNotificationManager =
					(NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		
			if (mNotificationManager == null) {
				return;
			}
		
			CharSequence name = context.getString(R.string.app_channel_name);
			String description = context.getString(R.string.app_channel_description);
			int importance = NotificationManager.IMPORTANCE_LOW;
			// If a channel with this ID already exists, the system keeps its importance, sound and
			// lights and only updates the name and description. Changing those settings later
			// needs a new ID.
			NotificationChannel mChannel = new NotificationChannel(APP_CHANNEL, name, importance);
		
			// Configure the notification channel.
			mChannel.setDescription(description);
		
			// Set whether you want the app icon badge to show
			mChannel.setShowBadge(false);
		
			// Turn off sound by default
			mChannel.setSound(null, null);

			// VISIBILITY_PRIVATE hides the notification content on a secure lock screen.
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		
			// Submit the notification channel object to the notification manager
			mNotificationManager.createNotificationChannel(mChannel);
		}
	}
	
	public static void createMediaChannel(Context context) {
		if (context == null) {
			return;
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the NotificationChannel
			NotificationManager mNotificationManager =
					(NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		
			if (mNotificationManager == null) {
				return;
			}
		
			CharSequence name = context.getString(R.string.media_channel_name);
			String description = context.getString(R.string.media_channel_description);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel(MEDIA_CHANNEL, name, importance);
		
			// Configure the notification channel.
			mChannel.setDescription(description);
		
			// Set whether you want the app icon badge to show
			mChannel.setShowBadge(false);
		
			// Turn off lights by default
			mChannel.enableLights(false);
		
			// Turn off sound by default
			mChannel.setSound(null, null);

			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		
			// Submit the notification channel object to the notification manager
			mNotificationManager.createNotificationChannel(mChannel);
		}
	}
	
	public static void createPushChannel(Context context) {
		if (context == null) {
			return;
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the NotificationChannel
			NotificationManager mNotificationManager =
					(NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		
			if (mNotificationManager == null) {
				return;
			}
		
			CharSequence name = context.getString(R.string.push_channel_name);
			String description = context.getString(R.string.push_channel_description);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel mChannel = new NotificationChannel(PUSH_CHANNEL, name, importance);
		
			// Configure the notification channel.
			mChannel.setDescription(description);
		
			// Set whether you want the app icon badge to show
			mChannel.setShowBadge(true);
		
			// Turn on lights
			mChannel.enableLights(true);
		
			// Turn off sound by default
			mChannel.setSound(null, null);

			// Custom lights color
			mChannel.setLightColor(Color.BLUE);

			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		
			// Submit the notification channel object to the notification manager
			mNotificationManager.createNotificationChannel(mChannel);
		}
	}
	
	/**
	 * Takes the launch/start intent and checks it for a notification bundle that includes a link. This
	 * will open a link in the configured browser. Note this does not involve some Firebase specific logic.
	 * 
	 */
	public static boolean handleLinkNotification(Context context, Intent launchIntent) {
		// Check the Intent for a notification link.
		if (context == null || launchIntent == null) {
			return false;
		}

		// We have an intent we might have a bundle of data.
		Bundle bundle = launchIntent.getExtras();
		if (bundle == null) {
			return false;
		}
		
		// The link is read with an empty default and removed before the empty check. The intent is
		// left without it in every case, so a second call on the same intent returns false and the
		// link opens at most once.
		String link = bundle.getString("link", "");
		
		// Remove the link from the intent since it has already been read.
		launchIntent.removeExtra("link");

		if (link == null || link.length() == 0) {
			return false;
		}

		// We have a link, open in the browser.
		Utils.openURL(context, link, true);
		return true;
	}
	
	/**
	 * Sends a local test push notification.
	 * 
	 */
	public static void sendLinkTestNotification(Context context){
		if (context == null) {
			return;
		}

		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, PUSH_CHANNEL);
		notification.setSmallIcon(R.drawable.ic_notification);
		notification.setContentTitle(Utils.getAppName(context));
		notification.setContentText("This is a local test notification with a link payload.");
		notification.setAutoCancel(true);

		Bundle extras = new Bundle();
		extras.putString("link", "https://developer.android.com");
		extras.putString("message", "Test Payload with a link.");
		notification.addExtras(extras);

		String packageName = context.getPackageName();
		// A tap opens packageName + ".MainActivity", so the launch activity must live under
		// exactly that name. Its intent carries the same "link" extra that handleLinkNotification
		// reads.
		String className = packageName + ".MainActivity";
		ComponentName mComponentName = new ComponentName(packageName, className);

		// Create an Intent for opening a link
		Intent intentAction = new Intent();
		intentAction.setComponent(mComponentName);
		intentAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intentAction.putExtras(extras);

		// Create a Pending Intent
		PendingIntent activityPendingIntent = PendingIntent.getActivity(context, 1, intentAction, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		notification.setContentIntent(activityPendingIntent);

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			// The fixed ID 999 means each test notification replaces the previous one instead of
			// stacking.
			notificationManager.notify(999, notification.build());
		}
	}

}
