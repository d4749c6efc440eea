/*
 * Registers the app's three notification channels and carries a link from a notification to a URL:
 * sendLinkTestNotification posts a notification whose tap launches the package's MainActivity with
 * a "link" extra, and handleLinkNotification, given that activity's intent, opens the URL and
 * strips the extra. On Android 8.0 and later the push channel must be created before the test
 * notification is posted, or it will not be shown.
 */
package com.zenvira.library.utils;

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

import com.zenvira.library.R;
import com.zenvira.library.helpers.PendingIntentCompat;

public class NotificationUtils {

    public final static String TAG = "NotificationUtils";

    /**
     * Posting again with the same ID replaces the shown notification instead of adding one.
     */
    public final static int REFRESH_NOTIFICATION_ID = 1;
    public final static int DOWNLOAD_NOTIFICATION_ID = 2;
    public final static int MEDIA_NOTIFICATION_ID = 3;
    public final static int FIREBASE_NOTIFICATION_ID = 4;

    /**
     * Channel IDs are kept by the system, so changing one creates a new channel rather than
     * renaming the old one.
     */
    public static final String MEDIA_CHANNEL = "media";

    public static final String APP_CHANNEL = "app";

    public static final String PUSH_CHANNEL = "push";

    /**
     * Push channel: default importance, badge and blue light, no sound, content hidden on the lock
     * screen. Below Android 8.0 there are no channels, so nothing happens.
     */
    public static void createPushChannel(Context context) {
        if (context == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                String appName = context.getString(R.string.push_channel_name);
                String appDesc = context.getString(R.string.push_channel_description);
                NotificationChannel appChannel = new NotificationChannel(PUSH_CHANNEL, appName, NotificationManager.IMPORTANCE_DEFAULT);
                appChannel.setDescription(appDesc);
                appChannel.setShowBadge(true);
                appChannel.enableLights(true);
                appChannel.setSound(null, null);
                appChannel.setLightColor(Color.BLUE);
                appChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(appChannel);
            }
        }
    }

    /**
     * Low importance with no badge, lights or sound, so media notifications stay quiet.
     */
    public static void createMediaChannel(Context context) {

        if (context == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                String appName = context.getString(R.string.media_channel_name);
                String appDesc = context.getString(R.string.media_channel_description);
                NotificationChannel appChannel = new NotificationChannel(MEDIA_CHANNEL, appName, NotificationManager.IMPORTANCE_LOW);
                appChannel.setDescription(appDesc);
                appChannel.setShowBadge(false);
                appChannel.enableLights(false);
                appChannel.setSound(null, null);
                appChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(appChannel);
            }
        }
    }

    /**
     * Low importance, no badge or sound; unlike the other two channels it leaves the light setting
     * untouched.
     */
    public static void createAppChannel(Context context) {
        if (context == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                String appName = context.getString(R.string.app_channel_name);
                String appDesc = context.getString(R.string.app_channel_description);
                NotificationChannel appChannel = new NotificationChannel(APP_CHANNEL, appName, NotificationManager.IMPORTANCE_LOW);
                appChannel.setDescription(appDesc);
                appChannel.setShowBadge(false);
                appChannel.setSound(null, null);
                appChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(appChannel);
            }
        }
    }

    /**
     * Returns true only after opening a non-empty "link" extra. The extra is removed before the
     * check, so a later call with the same intent does not open the link again.
     */
    public static boolean handleLinkNotification(final Context context, Intent intent) {

        if (context == null || intent == null) return false;

        Bundle b = intent.getExtras();
        if (b == null) return false;

        // The "" default makes a missing key look like an empty link.
        String url = b.getString("link", "");
        intent.removeExtra("link");

        if (url != null && url.length() > 0) {
            Utils.openURL(context, url, true);
            return true;
        }

        return false;
    }

    /**
     * Posts a local notification to the push channel with a fixed test URL, so
     * handleLinkNotification can be exercised without a push service.
     */
    public static void sendLinkTestNotification(Context context) {

        if (context == null) return;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationUtils.PUSH_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(Utils.getAppName(context))
                .setContentText("This is a local test notification with a link payload.")
                .setAutoCancel(true);

        Bundle bundle = new Bundle();
        bundle.putString("link", "https://developer.android.com");
        bundle.putString("message", "Test Payload with a link.");
        builder.setExtras(bundle);

        String pkgName = context.getPackageName();
        String intentString = pkgName + ".MainActivity";
        ComponentName cn = new ComponentName(pkgName, intentString);
        Intent nextIntent = new Intent();
        nextIntent.setComponent(cn);
        // NEW_TASK is required to start an activity from outside one, and CLEAR_TASK replaces any
        // existing task so the activity starts fresh with these extras.
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        nextIntent.putExtras(bundle);

        final int REQUEST_CODE = 1;
        // With request code 1 and FLAG_UPDATE_CURRENT, a matching pending intent is reused with
        // its extras replaced by this one's.
        PendingIntent pendingIntent = PendingIntentCompat.getActivity(context, REQUEST_CODE, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // ID 999 differs from the constants above, so the test notification neither replaces
            // nor is replaced by the app's other notifications.
            notificationManager.notify(999, builder.build());
        }
    }
}
