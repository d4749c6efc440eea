/*
 * Keeps one shared object that ties Cast device discovery, a cast button and the remote display
 * service together. init must run first: it builds the route selector and media router, without
 * which startDiscovery returns early and registerCastButton leaves the button untouched. A
 * notification intent must be registered before a route is selected; otherwise startRemoteDisplay
 * only logs an error. Selecting a route stores the device, starts CastRemoteService and listens
 * for local "REFRESH_VIEWS" broadcasts. onServiceCreated and each broadcast then push the engine's
 * current scene to the service. Unselecting the route, or a session that ends or fails, stops the
 * service and clears the device.
 */
package com.zenvira.whitenoise.library.helpers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.common.api.Status;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.PendingIntentCompat;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.audio.cast.CastRemoteService;
import com.zenvira.whitenoise.library.database.model.SoundScene;

/**
 * Receives media-route events from MediaRouter and session events from the remote display service,
 * both handled on this one object.
 */
public class GoogleCastHelper extends MediaRouter.Callback implements CastRemoteDisplayLocalService.Callbacks {
    public static final String TAG = "GoogleCastHelper";

    /**
     * Single instance, created on first sharedInstance call.
     */
    private static GoogleCastHelper mCastHelper;

    /**
     * The application context, so the singleton keeps no reference to an activity.
     */
    private Context mAppContext;
    private String mAppId = "";
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter mMediaRouter;
    private CastDevice mSelectedDevice;
    private MediaRouteButton mCastButton;
    private EngineReceiver mEngineReceiver;
    /**
     * Set in onServiceCreated and cleared in stopRemoteDisplay; null means broadcasts have no
     * service to update.
     */
    private CastRemoteService mRemoteService;
    private Intent mNotificationIntent;

    private GoogleCastHelper(Context context) {
        mAppContext = context.getApplicationContext();
    }

    /**
     * Shows the button only while a non-default Cast route exists.
     */
    private void refreshMediaButton() {
        if (mCastButton != null) {
            int visibility = isRouteAvailable() ? View.VISIBLE : View.GONE;
            mCastButton.setVisibility(visibility);
        }
    }

    /**
     * Returns early if already registered, so selecting a route again adds no second receiver.
     */
    private void registerEngineReceiver() {
        if (mEngineReceiver != null) {
            return;
        }
        mEngineReceiver = new EngineReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("REFRESH_VIEWS");
        LocalBroadcastManager.getInstance(mAppContext).registerReceiver(mEngineReceiver, filter);
    }

    /**
     * Synchronized so concurrent first calls cannot build two instances; only the first caller's
     * context is used.
     */
    public static synchronized GoogleCastHelper sharedInstance(Context context) {
        if (mCastHelper == null) {
            mCastHelper = new GoogleCastHelper(context);
        }
        return mCastHelper;
    }

    /**
     * Stops listening for broadcasts, then stops the service; stopRemoteDisplay already clears the
     * device.
     */
    private void shutdown() {
        unregisterEngineReceiver();
        stopRemoteDisplay();
        mSelectedDevice = null;
    }

    private void startRemoteDisplay() {
        if (mNotificationIntent != null) {
            mNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Uses request code 1 and wraps the stored intent, which this method first sets to
            // CLEAR_TOP and SINGLE_TOP.
            PendingIntent notificationPendingIntent = PendingIntentCompat.getActivity(mAppContext, 1, mNotificationIntent, 0);

            // Setup notification intent
            CastRemoteDisplayLocalService.NotificationSettings settings =
                    new CastRemoteDisplayLocalService.NotificationSettings.Builder().setNotificationPendingIntent(notificationPendingIntent).build();

            // Passes this as the service callbacks, so onServiceCreated and the session events
            // below arrive here.
            CastRemoteDisplayLocalService.startService(mAppContext,
                    CastRemoteService.class, mAppId, mSelectedDevice,
                    settings,
                    this);
        } else {
            // Notification Intent needs to be supplied so that notification can be shown.
            Log.e(TAG, "Failed to start remote display: Need to register a notification intent using registerNotificationIntent method.");
        }
    }

    private void stopRemoteDisplay() {
        CastRemoteDisplayLocalService.stopService();
        mRemoteService = null;
        mSelectedDevice = null;
    }

    private void unregisterEngineReceiver() {
        if (mEngineReceiver != null) {
            LocalBroadcastManager.getInstance(mAppContext).unregisterReceiver(mEngineReceiver);
            mEngineReceiver = null;
        }
    }

    /**
     * Builds the selector for the Cast category of the given application id and gets the media
     * router; discovery, the button and the availability check all depend on these.
     */
    public void init(String applicationId) {
        mAppId = applicationId;

        // Get our cast category
        String category = CastMediaControlIntent.categoryForCast(applicationId);

        // Build our media selector now
        mMediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(category).build();

        // Now load our media router
        mMediaRouter = MediaRouter.getInstance(mAppContext);

        Log.d(TAG, "Registered for chrome cast category: " + category);
    }

    /**
     * True only after a route is selected and the service has also been created.
     */
    public boolean isConnectedOrConnectingCast() {
        return (mSelectedDevice != null) && (mRemoteService != null);
    }

    public boolean isRouteAvailable() {
        if ((mMediaRouter != null) && (mMediaRouteSelector != null)) {
            // The default route is ignored, so only Cast routes make the button visible.
            return mMediaRouter.isRouteAvailable(mMediaRouteSelector, MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE);
        }
        return false;
    }

    public void onRemoteDisplayMuteStateChanged(boolean isMuted) {
        Log.d(TAG, "Remote Display Session Muted: " + isMuted);
    }

    @Override
    public void onRemoteDisplaySessionEnded(CastRemoteDisplayLocalService service) {
        Log.d(TAG, "Remote Display Session ended.");
        // The broadcast receiver stays registered until the route is unselected, but it does
        // nothing while mRemoteService is null.
        stopRemoteDisplay();
    }

    @Override
    public void onRemoteDisplaySessionError(Status status) {
        Log.d(TAG, "Remote Display Session Error: " + status);
        stopRemoteDisplay();
    }

    @Override
    public void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService service) {
        Log.d(TAG, "Remote Display Session Started");
    }

    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRouteAdded(router, route);
        Log.d(TAG, "Route added.");
        refreshMediaButton();
    }

    @Override
    public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRouteChanged(router, route);
        refreshMediaButton();
    }

    @Override
    public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRoutePresentationDisplayChanged(router, route);
        Log.d(TAG, "Media session presentation display changed.");
    }

    @Override
    public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRouteRemoved(router, route);
        Log.d(TAG, "Route removed.");
        refreshMediaButton();
    }

    @Override
    public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
        // Reads the Cast device from the route's extras; startRemoteDisplay passes it to the
        // service.
        mSelectedDevice = CastDevice.getFromBundle(route.getExtras());
        Log.d(TAG, "MediaSession selected audio route with id: " + route.getId());

        startRemoteDisplay();
        registerEngineReceiver();
    }

    @Override
    public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
        shutdown();
    }

    @Override
    public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRouteVolumeChanged(router, route);
        Log.d(TAG, "Route volume changed: " + route.getVolume());
    }

    @Override
    public void onServiceCreated(CastRemoteDisplayLocalService service) {
        Log.d(TAG, "Remote Service Created");
        // This cast holds because startRemoteDisplay starts the service with
        // CastRemoteService.class.
        mRemoteService = (CastRemoteService) service;

        // Pushes the engine's current scene right away so the display has content;
        // updateSceneIfNeeded redraws only when the scene differs.
        SoundScene scene = WhiteNoiseEngine.sharedInstance(mAppContext).getPlayItem().scene();
        mRemoteService.updateSceneIfNeeded(scene);
    }

    /**
     * If init has not run, the selector is null and the button is stored but not set up.
     */
    public void registerCastButton(MediaRouteButton castButton) {
        mCastButton = castButton;

        // Setup button if nessassary
        if ((mCastButton != null) && (mMediaRouteSelector != null)) {
            mCastButton.setRouteSelector(mMediaRouteSelector);
            refreshMediaButton();
        }
    }

    public void registerNotificationIntent(Intent intent) {
        mNotificationIntent = intent;
    }

    /**
     * Requests active discovery for the Cast selector; stopDiscovery removes this callback again.
     */
    public void startDiscovery() {
        if (mMediaRouter == null) {
            return;
        }
        Log.d(TAG, "Starting cast discovery");
        mMediaRouter.addCallback(mMediaRouteSelector, this, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    public void stopDiscovery() {
        if (mMediaRouter == null) {
            return;
        }
        Log.d(TAG, "Stopping cast discovery.");
        mMediaRouter.removeCallback(this);
    }

    private class EngineReceiver extends BroadcastReceiver {
        public static final String TAG = "EngineReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // The action is matched ignoring case; anything else is ignored.
            if (action.equalsIgnoreCase("REFRESH_VIEWS")) {
                CastRemoteService service = GoogleCastHelper.this.mRemoteService;
                if (service != null) {
                    SoundScene scene = WhiteNoiseEngine.sharedInstance(context).getPlayItem().scene();
                    service.updateSceneIfNeeded(scene);
                }
            }
        }
    }
}
