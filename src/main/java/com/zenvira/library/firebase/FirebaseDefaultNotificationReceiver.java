/*
 * Turns incoming Firebase Cloud Messaging messages into a system notification that opens the app's
 * launcher activity. onMessageReceived acts only on messages that carry a notification payload. It
 * copies that payload's title, body and sound, plus every data pair, into a Bundle.
 * sendNotification then attaches the Bundle to the launcher intent, wraps it in a PendingIntent
 * and posts on the "push" channel. onNewToken only logs the new token.
 */
package com.zenvira.library.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenvira.library.Log;
import com.zenvira.library.R;
import com.zenvira.library.helpers.PendingIntentCompat;
import com.zenvira.library.utils.Utils;

import java.util.Map;

public class FirebaseDefaultNotificationReceiver extends FirebaseMessagingService {

	public static final String TAG = "FirebaseDefaultNotificationReceiver";

	/**
	 * A missing or empty title or message posts nothing, so the caller need not check the payload
	 * first.
	 */
	private void sendNotification(String title, String message, Bundle extras) {
		if (title == null || title.length() == 0 || message == null || message.length() == 0) {
			return;
		}
		// Stays null when no launcher intent is found; the notification is still posted but does
		// nothing when tapped.
		PendingIntent pendingIntent = null;
		Intent intent = Utils.getLauncherIntent(this);
		if (intent != null) {
			if (extras != null) {
				intent.putExtras(extras);
			}
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new
			// message replaces the extras of the previous one.
			pendingIntent = PendingIntentCompat.getActivity(this, 0 /*request code*/, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "push")
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			// The fixed ID means each new push replaces the one already shown instead of stacking.
			notificationManager.notify(4 /*ID of notification*/, builder.build());
		}
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "Received message from: " + remoteMessage.getFrom());
		Map<String, String> data = remoteMessage.getData();
		RemoteMessage.Notification notification = remoteMessage.getNotification();

		// Data-only messages have no notification payload and are dropped here.
		if (data != null && notification != null) {
			Bundle bundle = new Bundle();
			bundle.putString("title", notification.getTitle());
			bundle.putString("body", notification.getBody());
			bundle.putString("sound", notification.getSound());
			// Data pairs go in after the payload fields, so a data key named "title", "body" or
			// "sound" overwrites that entry in the Bundle.
			for (String key : data.keySet()) {
				bundle.putString(key, data.get(key));
			}

			notification = remoteMessage.getNotification();
			// The shown text comes from the notification payload, not from the Bundle, so data
			// keys only affect the launched activity's extras.
			sendNotification(notification.getTitle(), notification.getBody(), bundle);
		}

	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		Log.d(TAG, "Refreshed token: " + token);
	}

}
