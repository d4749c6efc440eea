/*
 * Obtains a device location from the network and GPS providers and turns coordinates into an
 * address, reporting each step to one registered listener. refreshLocation registers this object
 * with each enabled provider. onLocationChanged then stores a fix accurate to 1000 metres or
 * better in mLocation, reports completion and unregisters. resolveLocation runs a Geocoder lookup
 * on a new thread, which stores mAddress and posts the result or a failure. Every listener
 * callback is posted through mUpdateHandler, so it runs on the Looper of the thread that
 * constructed the tracker.
 */
package com.zenvira.library.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.zenvira.library.Log;

import java.util.List;
import java.util.Locale;

public class LocationTracker implements LocationListener  {

    public static final String TAG = "LocationTracker";

    public interface LocationUpdateListener {
        void onRefreshStarted();
        void onRefreshCompleted(Location location);
        void onRefreshCancelled();
        void onRefreshFailed();
        void onLocationResolved(Address address);
    }

    private Context mContext = null;
    private Address mAddress = null;
    private LocationUpdateListener mListener;
    private Location mLocation = null;
    private LocationManager mLocationManager = null;

    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 500;
    private static final long MIN_TIME_BW_UPDATES = 1000;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the tracker, so
     * construction must happen on a thread that has one.
     */
    private final Handler mUpdateHandler = new Handler();

    public LocationTracker(Context context) {
        mContext = context.getApplicationContext();
        mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Event names select the callback: failed, started and cancelled match ignoring case, resolved
     * and completed match exactly, and any other name does nothing. mListener is checked again
     * inside the posted task because it may be replaced or cleared before the task runs.
     */
    private void notifyListener(final String event) {

        if (mListener == null) {
            return;
        }

        // Deliver notifications on the handler's thread.
        mUpdateHandler.post(() -> {

            if (mListener != null) {
                if (event.equalsIgnoreCase("failed")) {
                    mListener.onRefreshFailed();
                } else if (event.equals("resolved")) {
                    // mAddress and mLocation are read when the task runs, not when it was posted.
                    mListener.onLocationResolved(mAddress);
                } else if (event.equals("completed")) {
                    mListener.onRefreshCompleted(mLocation);
                } else if (event.equalsIgnoreCase("started")) {
                    mListener.onRefreshStarted();
                } else if (event.equalsIgnoreCase("cancelled")) {
                    mListener.onRefreshCancelled();
                }
            }
        });
    }

    /**
     * Unlike notifyListener("resolved"), the address is captured at call time, so a later change
     * to mAddress cannot alter what this post delivers.
     */
    private void notifyResolved(final Address address) {
        mUpdateHandler.post(() -> {
            if (mListener != null) {
                mListener.onLocationResolved(address);
            }
        });
    }

    private boolean refreshAddress(double latitude, double longitude) {

        if (trySystemRefresh(latitude, longitude)) {
            return true;
        }

        return false;
    }

    /**
     * Blocks on the Geocoder call, so it runs on resolveLocation's worker thread. It returns false
     * when no Geocoder is present or the lookup throws, and true whenever the call returns, even
     * with no match.
     */
    private boolean trySystemRefresh(double latitude, double longitude) {
        if (!Geocoder.isPresent()) {
            Log.e(TAG, "Failed to look up address for location: Geocoder is not present.");

            return false;
        }

        try {
            Log.d(TAG, "Attempting to resolve location with system Geocoder");

            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

            // At most one result is requested; an empty list gives a null address that is still
            // reported as resolved.
            Address address = addresses.size() > 0 ? addresses.get(0) : null;
            mAddress = address;
            notifyResolved(address);


            return true;
        }catch (Exception e) {
            Log.d(TAG, "Failed to look up address using system geocoder: " + e.getMessage());

            // Clearing the field keeps an address from an earlier lookup from being reported
            // later.
            mAddress = null;
            return false;
        }

    }

    public void cancelRefresh() {
        notifyListener("cancelled");
        mLocationManager.removeUpdates(LocationTracker.this);
        mLocation = null;
        mAddress = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes reported with accuracy above 1000 metres are ignored and updates keep running; for
        // example a 1500 metre network fix is skipped while a 30 metre GPS fix completes the
        // refresh.
        if (location.getAccuracy() <= 1000) {
            mLocation = location;
            notifyListener("completed");
            // The same listener is registered with both providers, so this one call stops updates
            // from each of them.
            mLocationManager.removeUpdates(LocationTracker.this);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d(TAG, "Provider Disabled: " + provider);
        // Disabling either provider cancels the whole refresh, including updates still pending
        // from the other.
        cancelRefresh();
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(TAG, "Provider Enabled: " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(TAG, "Status Changed. Provider=" + provider + " status=" + status + " extras=" + extras);
    }

    /**
     * Registers for updates from each enabled provider; with no Looper argument, updates are
     * delivered on the calling thread's Looper.
     */
    public void refreshLocation() {

        try {
            boolean hasGPS = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean hasNetwork = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!hasGPS && !hasNetwork) {
                Log.d(TAG, "Failed to refresh location, no network provider enabled.");
                // When neither provider is enabled the method returns without notifying the
                // listener.
                return;
            }

            boolean hasPendingUpdates = false;

            if (hasNetwork) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                hasPendingUpdates = true;
                Log.d(TAG, "Network requesting location updates");
            }

            if (hasGPS) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                hasPendingUpdates = true;
                Log.d(TAG, "GPS requesting location updates");
            }

            if (hasPendingUpdates) {
                notifyListener("started");
            } else {
                Log.d(TAG, "Failed to start location updates.");
                notifyListener("failed");
            }
        } catch (Exception e) {
            // This also catches a SecurityException when location permission is missing. The
            // listener is told the refresh failed.
            Log.e(TAG, "Exception refreshing location: " + e.getMessage());
            notifyListener("failed");
        }
    }

    /**
     * Posts started at once, then looks up the address off the calling thread; each call starts
     * its own thread and nothing here cancels it.
     */
    public void resolveLocation(final double lat, final double lng) {
        Log.d(TAG, "Resolving location");
        notifyListener("started");
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // A successful lookup delivers its own address from trySystemRefresh.
                if (!refreshAddress(lat, lng)) {
                    notifyListener("failed");
                }
            }
        });
        thread.start();
    }

    public void setLocationUpdateListener(LocationUpdateListener mListener) {
        this.mListener = mListener;
    }
}
