/*
 * Handles the package-scoped alarm broadcast by decoding the Event from the intent and handing it
 * to the engine's EventScheduler. When the engine is not yet initialized, onReceive keeps the
 * broadcast open with goAsync. A main-looper Handler then retries once per second, holding the
 * context, intent and PendingResult in fields until a retry succeeds and finishes the broadcast.
 */
package com.zenvira.whitenoise.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zenvira.library.Log;

public class EventReceiver extends BroadcastReceiver {

    private static final String EVENT_FIRED = "ALARM_EVENT_FIRED";

    public static final String TAG = "EventReceiver";

    private Context _retryContext;
    private Intent _retryIntent;
    private PendingResult _retryResult;
    private Handler _retryHandler;
    private Runnable _retryRunnable;

    /**
     * Removes any pending retry, so at most one retry runnable is queued at a time.
     */
    private void cancelRetry() {
        if (_retryHandler != null) {
            _retryHandler.removeCallbacks(_retryRunnable);
            _retryHandler = null;
            _retryRunnable = null;
        }
    }

    /**
     * The action is prefixed with the package name, so only broadcasts that name this app's own
     * action are processed.
     */
    public static String getIntentActionName(Context ctx) {
        return ctx.getPackageName() + "." + EVENT_FIRED;
    }

    /**
     * Returns false only when the engine is uninitialized, which is what triggers a retry. Any
     * exception while decoding or scheduling is logged and still counts as handled, so it is not
     * retried.
     */
    private boolean processEventIntent(Context context, Intent intent) {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        if (!engine.isInitialized()) {
            Log.i(TAG, "Engine is not initialized: Scheduling retry for event intent.");
            return false;
        }

        Log.i(TAG, "Processing Event Intent.");

        try {
            EventScheduler scheduler = engine.getEventScheduler();
            Event event = Event.fromIntentExtras(intent);
            if (event != null) {
                Log.d(TAG, "AlarmManager event triggered with data: " + intent.getData() + " event: " + event.getDescription());
                scheduler.activateEvent(event);
            } else {
                Log.d(TAG, "AlarmManager event triggered, but couldn't resolve the event from extras. (Known N issue see: https://code.google.com/p/android/issues/detail?id=213283)");
                scheduler.updateEvents();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to retrieve event from extras: " + e.getMessage());
        }
        return true;
    }

    /**
     * Re-posts itself every 1000 ms until processing succeeds, with no limit on attempts. On
     * success it clears the stored state and finishes the PendingResult obtained in onReceive.
     */
    private void scheduleRetry() {
        cancelRetry();
        _retryHandler = new Handler(Looper.getMainLooper());
        _retryRunnable = () -> {
            if (!processEventIntent(_retryContext, _retryIntent)) {
                scheduleRetry();
            } else {
                cancelRetry();
                _retryIntent = null;
                _retryContext = null;
                _retryResult.finish();
            }
        };
        _retryHandler.postDelayed(_retryRunnable, 1000);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            return;
        }

        if (action.equals(getIntentActionName(context))) {
            // The context and intent go into fields because the retry runs after onReceive has
            // returned; the broadcast stays open until it succeeds, so the process is kept.
            if (!processEventIntent(context, intent)) {
                _retryResult = goAsync();
                _retryContext = context;
                _retryIntent = intent;
                scheduleRetry();
            }
        }
    }
}
