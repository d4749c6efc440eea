/*
 * Creates PendingIntents for activities, broadcasts and services, and always ORs a mutability flag
 * into the caller's flags. The four-argument overloads pass mutable as false, so they always
 * produce immutable intents. The five-argument overloads let the caller ask for mutability, which
 * setMutable grants only on API 31 or later.
 */
package com.zenvira.library.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class PendingIntentCompat {
    /**
     * Passes mutable as false, so the result carries FLAG_IMMUTABLE on every SDK.
     */
    public static PendingIntent getActivities(Context context, int requestCode, Intent[] intents, int flags) {
        return PendingIntentCompat.getActivities(context, requestCode, intents, flags, false);
    }

    public static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntentCompat.getActivity(context, requestCode, intent, flags, false);
    }

    public static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntentCompat.getBroadcast(context, requestCode, intent, flags, false);
    }

    public static PendingIntent getForegroundService(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntentCompat.getForegroundService(context, requestCode, intent, flags, false);
    }

    public static PendingIntent getService(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntentCompat.getService(context, requestCode, intent, flags, false);
    }

    // Adds FLAG_MUTABLE when requested on API 31+, otherwise FLAG_IMMUTABLE
    private static int setMutable(int flags, boolean mutable) {
        // Example: FLAG_UPDATE_CURRENT with mutable true becomes FLAG_UPDATE_CURRENT |
        // FLAG_MUTABLE on API 31, but FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE on API 30. Bits the
        // caller already set are never cleared, because the result only ORs bits in.
        return flags | (mutable && Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent getActivities(Context context, int requestCode, Intent[] intents, int flags, boolean mutable) {
        // The flags are worked out once and applied to the whole Intent array under a single
        // requestCode.
        return PendingIntent.getActivities(context, requestCode, intents, PendingIntentCompat.setMutable(flags, mutable));
    }

    public static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags, boolean mutable) {
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntentCompat.setMutable(flags, mutable));
    }

    public static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags, boolean mutable) {
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntentCompat.setMutable(flags, mutable));
    }

    public static PendingIntent getForegroundService(Context context, int requestCode, Intent intent, int flags, boolean mutable) {
        return PendingIntent.getForegroundService(context, requestCode, intent, PendingIntentCompat.setMutable(flags, mutable));
    }

    public static PendingIntent getService(Context context, int requestCode, Intent intent, int flags, boolean mutable) {
        return PendingIntent.getService(context, requestCode, intent, PendingIntentCompat.setMutable(flags, mutable));
    }
}
