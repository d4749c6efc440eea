/*
 * Keeps one static Google Analytics tracker and forwards screen views, events, social actions and
 * timings to it. init creates the tracker from an XML configuration resource. Until it does, every
 * other method does nothing, so hits sent before init are dropped.
 */
package com.zenvira.library;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

public class GAHelper {

    public static final String TAG = "GAHelper";

    private static Tracker mTracker = null;

    public static void init(Context context, int resId) {
        // A non-positive id is only logged, and creation is still attempted below.
        if (resId <= 0) {
            Log.d(TAG, "Failed to initialize tracker. invalid resource id of " + resId);
        }

        // Only the first call creates the tracker. Later calls keep it even if they pass a
        // different resource id.
        if (mTracker == null) {
            Log.d(TAG, "Initializing Analytics Tracker");
            mTracker = GoogleAnalytics.getInstance(context).newTracker(resId);
        }
    }

    public static void onActivityStart(Activity activity) {
        // Reported through the GoogleAnalytics singleton, but done only once a tracker exists.
        if (mTracker != null) {
            GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
        }
    }

    public static void onActivityStop(Activity activity) {
        if (mTracker != null) {
            GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
        }
    }

    public static void sendView(String screenName) {
        if (mTracker != null) {
            // The screen name stays set on the tracker, so later events and timings are attributed
            // to this screen as well.
            mTracker.setScreenName(screenName);
            Map<String, String> params = new HitBuilders.AppViewBuilder().build();
            mTracker.send(params);
        }
    }

    public static void sendEvent(String category, String action, String label) {
        // Sends the event with a value of 0.
        sendEvent(category, action, label, 0);
    }

    public static void sendEvent(String category, String action, String label, long value) {
        if (mTracker != null) {
            Map<String, String> params = new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build();
            mTracker.send(params);
        }
    }

    public static void sendSocial(String network, String action, String target) {
        if (mTracker != null) {
            Map<String, String> params = new HitBuilders.SocialBuilder().setNetwork(network).setAction(action).setTarget(target).build();
            mTracker.send(params);
        }
    }

    public static void sendTiming(String category, String name, long value, String label) {
        if (mTracker != null) {
            // The name argument becomes the timing label, and the label argument becomes the
            // timing variable.
            Map<String, String> params = new HitBuilders.TimingBuilder().setCategory(category).setValue(value).setLabel(name).setVariable(label).build();
            mTracker.send(params);
        }
    }

    public static void sendTimingMetric(String metricName, float metricValue, String category, String name, long value) {
        if (mTracker != null) {
            // The metric name goes into custom dimension index 1 and its value into custom metric
            // index 1.
            Map<String, String> params = new HitBuilders.TimingBuilder().setCategory(category).setValue(value).setLabel(name).setVariable("").setCustomDimension(1, metricName).setCustomMetric(1, metricValue).build();
            mTracker.send(params);
        }
    }

}
