/*
 * Handles the app's alarm broadcast by taking the event uid from the intent data path and querying
 * the timer with that uid asynchronously. The timer is rebuilt as an Event, with the intent extras
 * able to override its fire date, and handed to the engine's scheduler for activation. Any failure
 * to resolve or activate the event falls back to asking the scheduler to refresh all events. When
 * the engine is not yet initialized, onReceive calls goAsync and saves the context, intent and
 * pending result in fields. A main-looper handler then retries each second until processing goes
 * through, and finally finishes the broadcast.
 */
package com.zenvira.whitenoise.library.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.shared.WNTimerData;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class EventReceiver extends BroadcastReceiver {

    private static final String EVENT_FIRED = "ALARM_EVENT_FIRED";
    public static final String TAG = "EventReceiver";

    private Handler _retryHandler;
    private Runnable _retryRunnable;
    private Context _retryContext;
    private Intent _retryIntent;
    private PendingResult _retryResult;

    /**
     * The action is prefixed with the package name, and onReceive ignores any broadcast whose
     * action differs from it.
     */
    public static String getIntentActionName(Context context) {
        return context.getPackageName() + "." + EVENT_FIRED;
    }

    /**
     * Removes a pending retry and drops the handler and runnable; the saved context, intent and
     * result are left for the caller to clear.
     */
    private void cancelRetry() {
        if (_retryHandler != null) {
            _retryHandler.removeCallbacks(_retryRunnable);
            _retryHandler = null;
            _retryRunnable = null;
        }
    }

    /**
     * Cancels any earlier runnable first so at most one retry is pending. A failed attempt
     * schedules the next one 1000 ms later. On success, the saved state is cleared and the async
     * result taken in onReceive is finished.
     */
    private void scheduleRetry() {
        cancelRetry();

        // Retry handler delays processing in case the engine isn't initialized yet
        _retryHandler = new Handler(Looper.getMainLooper());
        _retryRunnable = () -> {
            boolean success = processEventIntent(_retryContext, _retryIntent);
            if (!success) {
                scheduleRetry();
                return;
            }

            cancelRetry();
            _retryIntent = null;
            _retryContext = null;
            _retryResult.finish();
        };

        _retryHandler.postDelayed(_retryRunnable, 1000L);
    }

    /**
     * Logs either the given message or a generic one, then has the scheduler update its events,
     * since this broadcast could not be matched to a timer.
     */
    private void updateSchedulerFallback(Context ctx, String errorMessage) {
        if (ctx == null) return;

        if (errorMessage == null || errorMessage.length() == 0) {
            Log.w(TAG, "AlarmManager event triggered, but couldn't resolve the event from the intent.");
        } else {
            Log.w(TAG, errorMessage);
        }

        // Manually update the scheduler when the event can't be resolved, so that it refreshes the timer events.
        WhiteNoiseEngine.sharedInstance(ctx).getEventScheduler().updateEvents();
    }

    /**
     * Returns false only when the engine is not initialized. Failures
     * handled through the fallback return true, so they are not retried.
     */
    private boolean processEventIntent(Context ctx, Intent intent) {
        final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(ctx);
        if (!engine.isInitialized()) {
            Log.i(TAG, "Engine is not initialized: Scheduling retry for event intent.");
            return false;
        }

        // The event uid is resolved from the path of the intent data.
        Log.i(TAG, "Processing Event from intent: " + intent.getData());
        try {
            Uri uri = intent.getData();
            if (uri == null) { updateSchedulerFallback(ctx, null); return true; }

            List<String> pathSegments = uri.getPathSegments();
            // The uid is the second path segment, read only when there are at least three
            // segments; e.g. path /a/123/b gives [a, 123, b] and uid "123". Fewer segments give an
            // empty uid and the fallback.
            String uid = pathSegments.size() > 2 ? pathSegments.get(1) : "";
            if (uid.length() == 0) {
                updateSchedulerFallback(ctx, "Failed to resolve event uid from intent data: " + uri);
                return true;
            }

            // The query is asynchronous: this method returns true before the callback runs, so
            // outcomes inside the callback never cause a retry.
            WhiteNoiseDBAsync.sharedInstance().getTimers(uid, new WhiteNoiseDBAsync.DatabaseResultsCallback<WNTimerData>() {
                @Override
                public void onCompleted(List<WNTimerData> result) {
                    WNTimerData timer = null;
                    if (result.size() > 0) timer = result.get(0);

                    if (timer == null) {
                        updateSchedulerFallback(ctx, "Failed to query event from uid: " + uid);
                        return;
                    }

                    // Load timer as event from result
                    Event event = new Event(timer.exportEvent(), intent.getExtras());

                    // Only play if it is within 5 minutes of its scheduled prefire time.
                    long timeLeft = event.getTimeLeftToPreFire();
                    Log.d(TAG, "Event time to prefire: " + timeLeft);
                    // Seconds are truncated to whole minutes, so 359 seconds before prefire gives
                    // 5 and proceeds, while 360 gives 6 and is dropped. Negative values, where
                    // prefire has already passed, always proceed.
                    long minuteDiff = TimeUnit.SECONDS.toMinutes(timeLeft);
                    if (minuteDiff > 5) {
                        Log.d(TAG, String.format(Locale.US, "AlarmManager ignoring event that is over 5 minutes late (%d seconds)", timeLeft));
                        return;
                    }

                    // Ensure that the event was recreated with the same uid
                    if (uid.equals(event.getUid())) {
                        Log.d(TAG, "AlarmManager activating event with data: " + intent.getData() + " event: " + event.getDescription());
                        boolean activated = engine.getEventScheduler().activateEvent(event);
                        if (!activated) {
                            updateSchedulerFallback(ctx, "Event failed manual activation.");
                            return;
                        }
                    } else {
                        updateSchedulerFallback(ctx, "Failed to recreate event from timer data: " + timer.getData());
                        return;
                    }

                }
            });
        } catch (Exception e) {
            updateSchedulerFallback(ctx, "Failed to resolve event from Intent: " + e.getMessage());
            return true;
        }

        return true;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(getIntentActionName(ctx))) {
                boolean success = processEventIntent(ctx, intent);
                // False means the engine was not ready. goAsync keeps the broadcast alive after
                // onReceive returns, and the saved fields feed the retry runnable.
                if (!success) {
                    // We are going to schedule a retry; the broadcast stays open until it succeeds,
                    // so the process is kept while it waits.
                    _retryResult = goAsync();
                    _retryContext = ctx;
                    _retryIntent = intent;
                    scheduleRetry();
                }
            }
        }
    }
}
