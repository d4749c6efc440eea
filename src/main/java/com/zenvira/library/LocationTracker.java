package com.zenvira.library;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.List;
import java.util.Locale;

/**
 * Runs one location refresh or one address lookup at a time and reports each result to a single
 * listener through the events defined in LocationUpdateListener.
 */
public class LocationTracker implements LocationListener {
	public static final String TAG="LocationTracker";
	
	// The minimum distance to change Updates in meters
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 500; // 500 meters
	// The minimum time between updates in milliseconds
	private static final long MIN_TIME_BW_UPDATES = 1000 * 1; // 1 second
	
	private Context					mContext      = null;
	private Address					mAddress      = null;
	private Location                mLocation     = null;
	private LocationManager			mLocationManager = null;
	private LocationUpdateListener	mListener    	 = null;
	/**
	 * A Handler built without a Looper binds to the thread that constructs the tracker, so every
	 * listener callback runs on that thread.
	 */
	private Handler					mUpdateHandler   = new Handler();
	
	public interface LocationUpdateListener {
		void onRefreshStarted();
		void onLocationResolved(Address address);
		void onRefreshCompleted(Location location);
		void onRefreshCancelled();
		void onRefreshFailed();
	}
	
	public LocationTracker(Context context) {
		// Keeps the application context so the tracker does not hold on to an activity.
		mContext   = context.getApplicationContext();
		mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
	}
	
	/**
	 * Stops location refresh in progress
	 */
	public void cancelRefresh() {
		notifyListener("cancelled");
		
		mLocationManager.removeUpdates(this);
		mLocation = null;
		mAddress  = null;
	}
	
	private void notifyListener(final String what) {
		if (mListener==null) return;
		
		// Handle in main thread
		mUpdateHandler.post(new Runnable() {
			@Override
			public void run() {
				// Checked again because the listener can be replaced or cleared between posting
				// and running.
				if (mListener==null) return;
				
				// Report to the listener if one is set
				if (what.equalsIgnoreCase("failed")) {
					mListener.onRefreshFailed();
				} else if (what.equals("resolved")) {
					// Reads mAddress when the runnable runs, not when it was posted, so a
					// cancelRefresh in between delivers null.
					mListener.onLocationResolved(mAddress);
				} else if (what.equals("completed")) {
					mListener.onRefreshCompleted(mLocation);
				} else if (what.equalsIgnoreCase("started")) {
					mListener.onRefreshStarted();
				} else if (what.equalsIgnoreCase("cancelled")) {
					mListener.onRefreshCancelled();
				}
			}
		});
	}
	
	/**
	 * Re-resolves the address of the current location
	 * 
	 * @return true if successful, false otherwise
	 */
	private boolean refreshAddress(double lattitude, double longitude, boolean attemptBackupGeocoder) {
		// First, try with android's geocoder
		if (trySystemRefresh(lattitude,longitude)) {
			return true;
		}
		
		// Gather early out if we're not trying the backup geocoder
		if (!attemptBackupGeocoder) {
			return false;
		}
		
		// Try again with back geocoder
		return tryBackupRefresh(lattitude, longitude);
	}
	
	/**
	 * Returns true even when the list is empty. In that case mAddress is null and "resolved"
	 * delivers null.
	 */
	private boolean tryBackupRefresh(double lattitude, double longitude) {
		try {
			Log.d(TAG,"Attempting to resolve location with backup Geocoder");
			
			List<Address> list = BackupGeocoder.getStringFromLocation(lattitude, longitude);
			
			// The first element in the returned list is our address
			if (list.size() > 0) {
				mAddress = list.get(0);
			} else {
				mAddress = null;
			}
		} catch (Exception e) {
			Log.e(TAG,"Failed to look up address using backup geocoder: " + e.getMessage());
			return false;
		}
		
		return true;
	}
	
	private boolean trySystemRefresh(double lattitude, double longitude) {
		// Make sure geocoder is supported
		if (!Geocoder.isPresent()) {
			// Returns false here, so refreshAddress falls through to the backup geocoder when that
			// is allowed.
			Log.e(TAG,"Failed to look up address for location: Geocoder is not present.");
			return false;
		}
		
		try {
			Log.d(TAG,"Attempting to resolve location with system Geocoder");
			
			// Resolve the address using Android's geocoding API
			Geocoder coder = new Geocoder(mContext, Locale.getDefault());
			// Blocks on a network lookup, which is why resolveLocation calls this from a worker
			// thread. At most one result is asked for.
			List<Address> list = coder.getFromLocation(lattitude, longitude, 1);
			// An empty result still counts as success, with mAddress left null.
			if (list.size()>0) {
				mAddress = list.get(0);
			} else {
				mAddress = null;
			}
		} catch (Exception e) {
			Log.d(TAG,"Failed to look up address using system geocoder: " + e.getMessage());
			mAddress = null;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Called when the Location Manager provides us with a location
	 */
	@Override
	public void onLocationChanged(Location location) {
		// When the first accurate enough location comes, we'll shut down the location manager so we don't track position
		if (location.getAccuracy() <= 1000) {
			// Accuracy is a radius in metres: a fix of 1000 m or better ends the refresh, and
			// coarser fixes are ignored while updates continue.
			mLocation = location;
			notifyListener("completed");
			mLocationManager.removeUpdates(this);
		}
	}
	
	/**
	 * Called when a location provider is turned off
	 */
	@Override
	public void onProviderDisabled(String provider) {
		Log.d(TAG,"Provider Disabled: "+provider);
		// Either provider turning off cancels the whole refresh, including updates from the other
		// provider.
		cancelRefresh();
	}
	
	/**
	 * Called when a location provider is turned on
	 */
	@Override
	public void onProviderEnabled(String provider) {
		Log.d(TAG,"Provider Enabled: "+provider);
	}
	
	/**
	 * Called when a provider's status changes; only logged
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d(TAG,"Status Changed. Provider="+provider+" status="+status+" extras="+extras );
	}
	
	/**
	 * Refresh user location by enabling the locaiton manager.
	 */
	public void refreshLocation() {
		try {
			// Figure out which providers we have available
			boolean hasGPS = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean hasNetwork = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			
			// If we have no location providers, we need to bail now
			if (!hasGPS && !hasNetwork)  {
				// Nothing is sent to the listener in this case.
				Log.d(TAG,"Failed to refresh location, no network provider enabled.");
			} else {
				// Tracks whether any provider was asked for updates
				boolean success = false;
				
				// If we have a network provider, ask for location updates
				if (hasNetwork) {
					// Both providers report to this same object, so whichever first delivers an
					// accurate enough fix completes the refresh.
					mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					Log.d(TAG,"Network requesting location updates");
					success=true;
				}
				
				// If gps is enabled, ask for location updates
				if (hasGPS) {
					mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					Log.d(TAG,"GPS requesting location updates");
					success=true;
				}
				
				// Report that we started
				if (success) {
					notifyListener("started");
				} else {
					Log.d(TAG,"Failed to start location updates.");
					notifyListener("failed");
				}
			}
		} catch (Exception e) {
			// Any exception here is logged and reported to the listener as failed.
			Log.e(TAG,"Exception refreshing location: "+e.getMessage());
			notifyListener("failed");
		}
	}
	
	/**
	 * Look up the address of a specified location
	 * @param lattitude
	 * @param longitude
	 */
	public void resolveLocation(final double lattitude, final double longitude, final boolean tryBackup) {
		Log.d(TAG,"Resolving location");
		
		// Report that we started
		notifyListener("started");
		
		// Perform on separate thread
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if (refreshAddress(lattitude,longitude,tryBackup)) {
					notifyListener("resolved");
				} else {
					notifyListener("failed");
				}
			}
		});
		// Each call starts its own thread, and all threads write the shared mAddress field.
		t.start();
	}
	
	/**
	 * Set our location update listener
	 * @param listener
	 */
	public void setLocationUpdateListener(LocationUpdateListener listener) {
		mListener = listener;
	}
	
	/**
	 * Look up the location with underlying backup geocoder enabled.
	 * @param lattitude
	 * @param longitude
	 */
	public void resolveLocation(double lattitude, double longitude) {
		// This overload always allows the backup geocoder.
		resolveLocation(lattitude,longitude,true);
	}
}
