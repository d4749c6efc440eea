/*
 * Passes intents from a LocalBroadcastManager to one listener, filtered either by the caller's
 * IntentFilter or by a default set of engine actions. Instances are made through newReceiver, then
 * registered with startListening and removed with stopListening, using contexts that reach the
 * same manager. onReceive drops broadcasts that have a null context or no action before calling
 * the listener.
 */
package com.zenvira.whitenoise.library.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenvira.library.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Forwards engine broadcasts to a single listener. Registration and removal go through
 * LocalBroadcastManager for the supplied context.
 */
public class EngineBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = "EngineBroadcastReceiver";

    public static interface EngineBroadcastListener {
        public void onReceiveEngineBroadcast(Context context, Intent intent);
    }

    private final EngineBroadcastListener mListener;
    /**
     * Set once in the constructor; when the caller passes null it falls back to the default
     * filter, so registration always has a filter.
     */
    private IntentFilter mFilters;

    protected EngineBroadcastReceiver(EngineBroadcastListener listener, IntentFilter filters) {
        mListener = listener;
        mFilters = filters;
        if (mFilters == null) {
            mFilters = getDefaultFilters();
        }
    }

    /**
     * Builds a new filter on each call, so a caller can add actions without affecting other
     * receivers.
     */
    public static IntentFilter getDefaultFilters() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("INIT_COMPLETE");
        filter.addAction("INIT_UPDATE");

        filter.addAction("REFRESH_VIEWS");
        filter.addAction("SCENE_ADDED");
        filter.addAction("SCENE_REMOVED");
        filter.addAction("EVENT_SCHEDULER_UPDATE");

        filter.addAction("BEGIN_AUDIO_INTERRUPTION");
        filter.addAction("END_AUDIO_INTERRUPTION");

        filter.addAction("CATEGORY_CHANGE");

        filter.addAction("ERROR_AUDIO_FAIL");
        filter.addAction("ERROR_AUDIO_SUPPRESSED");
        filter.addAction("ERROR_MISSING_SOUNDS");

        filter.addAction("EXIT_APP");

        filter.addAction("ALARM_START");
        filter.addAction("ALARM_STOP");

        filter.addAction("com.zenvira.library.PURCHASES_UPDATED");
        return filter;
    }

    /**
     * Passing null as the filter picks getDefaultFilters() in the constructor.
     */
    public static EngineBroadcastReceiver newReceiver(EngineBroadcastListener listener) {
        return newReceiver(listener, null);
    }

    public static EngineBroadcastReceiver newReceiver(EngineBroadcastListener listener, IntentFilter filter) {
        return new EngineBroadcastReceiver(listener, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            Log.w(TAG, "Ignoring broadcast sent from null context");
            return;
        }

        if (intent.getAction() == null) {
            return;
        }

        if (mListener != null) {
            mListener.onReceiveEngineBroadcast(context, intent);
        }
    }

    public void startListening(Context context) {
        if (context == null) {
            Log.w(TAG, "Failed to start listening due to null context");
            return;
        }

        // Registration uses the filter chosen at construction; changing the filter needs a new
        // receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, mFilters);
    }

    /**
     * Must use a context that reaches the same LocalBroadcastManager as startListening. A null context
     * leaves the receiver registered.
     */
    public void stopListening(Context context) {
        if (context == null) {
            Log.w(TAG, "Failed to stop listening due to null context");
            return;
        }

        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
