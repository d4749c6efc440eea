/*
 * Lets the user pick where a recording was made on an Amazon map, and writes that place into the
 * hosting RecorderActivity's recording data bundle. On start, the pin comes from saved lat/lng
 * strings or, failing those, from a LocationTracker GPS refresh. After that, map taps and marker
 * drags move it. Each pin move redraws the single marker, recenters the camera, stores the
 * distance from the last GPS fix, and asks the tracker to resolve the pin's address. The tracker
 * listener fills city, state, country and the label text. The fragment forwards its own lifecycle
 * callbacks to the MapView.
 */
package com.zenvira.recorder;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.amazon.geo.mapsv2.AmazonMap;
import com.amazon.geo.mapsv2.CameraUpdate;
import com.amazon.geo.mapsv2.CameraUpdateFactory;
import com.amazon.geo.mapsv2.MapView;
import com.amazon.geo.mapsv2.MapsInitializer;
import com.amazon.geo.mapsv2.model.BitmapDescriptorFactory;
import com.amazon.geo.mapsv2.model.LatLng;
import com.amazon.geo.mapsv2.model.Marker;
import com.amazon.geo.mapsv2.model.MarkerOptions;
import com.zenvira.library.AutoResizeTextView;
import com.zenvira.library.GAHelper;
import com.zenvira.library.LocationTracker;
import com.zenvira.library.Log;
import com.zenvira.library.Utils;
import com.zenvira.whitenoisebase.R;
import com.zenvira.whitenoisebase.SoundScene;

public class AmazonMapFragment extends SherlockFragment {

	public static final String TAG = "AmazonMapFragment";
	
	private LocationTracker _locationTracker = null;
	private MapView _mapView = null;
	/**
	 * The chosen sound location. It stays null until it is restored from recording data, set by
	 * the first GPS fix, or placed by the user.
	 */
	private LatLng _pinLocation = null;
	/**
	 * Latest GPS fix, used only as the origin point for the pin distance.
	 */
	private Location _userLocation = null;
	/**
	 * Zoom level the camera jumps to when the map is zoomed out further than this; see
	 * updateCamera.
	 */
	private float _autoZoomLevel = 12.0f;
	private boolean _autoZoom = true;
	/**
	 * False when the MapView yields no map. The label container is then hidden, and onStart skips
	 * the GPS refresh when there is no scene.
	 */
	private boolean _mapAvailable = true;
	/**
	 * Becomes true when the user taps the map or finishes dragging the marker. onStart restores it
	 * from recordingGpsDrop.
	 */
	private boolean _gpsDropped = false;
	
	public AmazonMapFragment() {
		super();
	}
	
	/**
	 * Maps an address admin-area name to a string resource named after the area with all
	 * whitespace removed, e.g. "New York" looks up a string named NewYork. getIdentifier returns 0
	 * when no such resource exists; in that case, or when the resource is empty, the raw name is
	 * returned. Null or empty input gives "".
	 */
	private String formatState(String state) {
		String fStr = "";
		if (state != null && state.length() > 0) {
			Context ctx = getActivity();
			String stripStr = state.replaceAll("\\s","");
			int id = getResources().getIdentifier(stripStr, "string", ctx.getPackageName());
			if (id != 0) {
				String result = getString(id);
				if (result != null && result.length() > 0) {
					fStr = result;
				} else {
					fStr = state;
				}
			} else {
				fStr = state;
			}
		}		
		return fStr;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Initialize the map service
		MapsInitializer.initialize(getActivity());
				
		// Create tracker
		_locationTracker = new LocationTracker(getActivity());
		// These tracker callbacks drive the location label, the progress spinner and the recording
		// data. Every UI change is skipped when the fragment has no view.
		_locationTracker.setLocationUpdateListener(new LocationTracker.LocationUpdateListener() {

			@Override
			public void onRefreshCompleted(Location location) {
				if (location != null) {
					_userLocation = location;
					// Only the first fix places the pin, so later fixes never move a pin the user
					// placed or one restored in onStart. The distance is still updated on every
					// fix.
					if (_pinLocation == null) {
						_pinLocation = new LatLng(location.getLatitude(), location.getLongitude());
						updateMarker();
						updateCamera(true);
					}
					
					updateDistance();
				}
			}

			@Override
			public void onLocationResolved(Address address) {
				String finalLocation = "";

				// The callback can arrive after the fragment has detached, when getActivity
				// returns null.
				RecorderActivity ra = (RecorderActivity) getActivity();
				if (ra == null)
					return;
				
				Bundle extra = ra.getRecordingData();
				// With no address, empty place fields and the pin coordinates are stored so older
				// values are not left behind. recordingGpsDrop is only written when an address
				// exists.
				if (address == null) {
					finalLocation = getString(R.string.location_unknown);
					
					// Save values
					String city = "";
					String state = "";
					String country = "";
					extra.putString("recordingCity", city);
					extra.putString("recordingState", state);
					extra.putString("recordingCountry", country);
					extra.putString("recordingLocation", "");
					extra.putString("recordingLat", String.valueOf(_pinLocation.latitude));
					extra.putString("recordingLng", String.valueOf(_pinLocation.longitude));
				} else {
					String country = address.getCountryName();
					String state = address.getAdminArea();
					String city = address.getLocality();
					
					if (city == null)
						city = "";
					if (state == null)
						state = "";
					if (country == null)
						country = "";
					
					// The state is localized before it is both stored and shown.
					state = formatState(state);
										
					// Joins the non-empty parts with ", ". For example, an empty city, state
					// "Ohio" and country "USA" give "Ohio, USA".
					if (city.length() > 0) {
						finalLocation += city;
					}
					
					if (state.length() > 0) {
						if (finalLocation.length() > 0)
							finalLocation += ", ";
						finalLocation += state;
					}
					
					if (country.length() > 0) {
						if (finalLocation.length() > 0)
							finalLocation += ", ";
						finalLocation += country;
					}
					
					// Save values
					extra.putString("recordingCity", city);
					extra.putString("recordingState", state);
					extra.putString("recordingCountry", country);
					extra.putString("recordingLocation", finalLocation);
					// These coordinates come from the address rather than directly from the pin;
					// onStart later parses them back into the pin.
					extra.putString("recordingLat", String.valueOf(address.getLatitude()));
					extra.putString("recordingLng", String.valueOf(address.getLongitude()));
					extra.putString("recordingGpsDrop", String.valueOf(_gpsDropped));
					
					// The stored recordingLocation stays empty here; only the visible label falls
					// back to the unknown text.
					if (finalLocation.length() <= 0) {
						finalLocation = getString(R.string.location_unknown);
					}
				}
				
				View v = getView();
				if (v != null) {
					TextView tv = (TextView) v.findViewById(R.id.LocationLabel);
					tv.setVisibility(View.VISIBLE);
					tv.setText(finalLocation);
					ProgressBar pb = (ProgressBar) v.findViewById(R.id.MapIndicator);
					pb.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onRefreshStarted() {
				View v = getView();
				if (v != null) {				
					TextView tv = (TextView) v.findViewById(R.id.LocationLabel);
					tv.setVisibility(View.INVISIBLE);
					ProgressBar pb = (ProgressBar) v.findViewById(R.id.MapIndicator);
					pb.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onRefreshCancelled() {
				View v = getView();
				if (v != null) {				
					TextView tv = (TextView) v.findViewById(R.id.LocationLabel);
					tv.setVisibility(View.VISIBLE);
					ProgressBar pb = (ProgressBar) v.findViewById(R.id.MapIndicator);
					pb.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onRefreshFailed() {
				View v = getView();
				if (v != null) {				
					TextView tv = (TextView) v.findViewById(R.id.LocationLabel);
					tv.setVisibility(View.VISIBLE);
					tv.setText(R.string.location_error);
					ProgressBar pb = (ProgressBar) v.findViewById(R.id.MapIndicator);
					pb.setVisibility(View.INVISIBLE);
				}
			}});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Inflates the layout and wires up the map and buttons. _mapView.onCreate has to receive
	    // the saved state before getMap is called on it.
	    LinearLayout v = (LinearLayout) inflater.inflate(R.layout.recorder_map_amazon_fragment, container, false);
	    
	    // Get tip label, set minimum text size
	    AutoResizeTextView tipLabel = (AutoResizeTextView) v.findViewById(R.id.TipLabel);
	    tipLabel.setMinTextSize(12.0f);
	    
	    _mapView = (MapView) v.findViewById(R.id.MapView);
	    _mapView.onCreate(savedInstanceState);
	    
	    // Pull out instance of map from initialized map view
	    AmazonMap map = _mapView.getMap();
	    // Decided once per view creation; onStart reads this flag later.
	    _mapAvailable = (map != null);
	    
	    // A tap and a finished drag both mark the pin as user-placed and run the same sequence:
	    // redraw the marker, animate the camera, update the distance.
	    if (map != null) {
		    // Move the pin on taps and marker drags
		    map.setOnMapClickListener(new AmazonMap.OnMapClickListener() {

				@Override
				public void onMapClick(LatLng point) {
					Log.d(TAG, "User tapped point: " + point);
					_gpsDropped = true;
					_pinLocation = point;
					updateMarker();
					updateCamera(true);
					updateDistance();					
				}});
		    
		    map.setOnMarkerDragListener(new AmazonMap.OnMarkerDragListener() {

				// Only the end of a drag moves the pin; positions during the drag are ignored.
				@Override
				public void onMarkerDrag(Marker marker) {		
				}

				@Override
				public void onMarkerDragEnd(Marker marker) {
					Log.d(TAG, "Marker drag finished, updating location");
					_gpsDropped = true;
					_pinLocation = marker.getPosition();
					updateMarker();
					updateCamera(true);
					updateDistance();
				}

				@Override
				public void onMarkerDragStart(Marker marker) {		
				}});
	    }
	    
	    // Show currently selected location
	    RelativeLayout labelLayout = (RelativeLayout) v.findViewById(R.id.LabelContainer);
		TextView locationLabel = (TextView) v.findViewById(R.id.LocationLabel);
	    // Without a map, the label container is hidden and the label gets the unavailable text.
	    if (!_mapAvailable) {
	    	labelLayout.setVisibility(View.INVISIBLE);
	    	locationLabel.setText(R.string.location_unavailable);
	    }
	    
	    // Set up controls
	    
	    // Back button
	    Button backButton = (Button) v.findViewById(R.id.BackButton);
	    // Back and Next only delegate paging to the hosting RecorderActivity.
	    backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				RecorderActivity ra = (RecorderActivity) getActivity();
				ra.goPrevPage();
			}});

	    // Next button
	    Button nextButton = (Button) v.findViewById(R.id.NextButton);
	    nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				RecorderActivity ra = (RecorderActivity) getActivity();
				ra.goNextPage();
			}});

		return v;
    }
	
	/**
	 * Stores the straight-line distance in metres from the last GPS fix to the pin, as a string
	 * under recordingGpsDistance, and sends it as an analytics event. The pin coordinates are
	 * written into a copy of the fix so distanceTo compares positions only. When either location
	 * is missing, the value is -1.0. The event value is the distance truncated to a long, e.g.
	 * 1234.7 m gives 1234.
	 */
	private void updateDistance() {
		double dist = -1.0f;
		if (_userLocation != null && _pinLocation != null) {
			Location gpsLoc = new Location(_userLocation);
			gpsLoc.setLatitude(_pinLocation.latitude);
			gpsLoc.setLongitude(_pinLocation.longitude);
			dist = _userLocation.distanceTo(gpsLoc);
		}

		RecorderActivity ra = (RecorderActivity) getActivity();
		Bundle extra = ra.getRecordingData();
		extra.putString("recordingGpsDistance", "" + dist);
		
		GAHelper.sendEvent("recorder", "gps_updated", "" + dist, (long)dist);
	}
	
    /**
     * Centers the camera on the pin and zooms in only when needed. If the current zoom is above
     * _autoZoomLevel (already closer) or auto-zoom is off, the camera pans and keeps its zoom;
     * otherwise it also sets zoom 12. For example, at zoom 15 it just pans, and at zoom 5 it moves
     * in to zoom 12. The animate flag chooses a smooth move or an instant jump. Nothing happens
     * without a map view, a map and a pin.
     */
    private void updateCamera(boolean animate) {
    	if (_mapView != null && _pinLocation != null) {
    	    // Pull out instance of map from initialized map view
    	    AmazonMap map = _mapView.getMap();
    	    if (map != null) {
    	    	float curZoom = map.getCameraPosition().zoom;
    	    	if (curZoom > _autoZoomLevel || !_autoZoom) {
    	    		// Fly to marker position
    	    		CameraUpdate cam = CameraUpdateFactory.newLatLng(_pinLocation);
        	    	if (animate)
        	    		map.animateCamera(cam);
        	    	else
        	    		map.moveCamera(cam);    			
    	    	} else {
        	    	CameraUpdate cam = CameraUpdateFactory.newLatLngZoom(_pinLocation, _autoZoomLevel);
        	    	if (animate)
        	    		map.animateCamera(cam);
        	    	else
        	    		map.moveCamera(cam);
    	    	}
    	    }
    	}
    }
    
    /**
     * Redraws the pin as a draggable marker, so drags reach the listener set in onCreateView. Then
     * it asks the tracker to resolve the pin's address for the label and the stored place fields.
     */
    private void updateMarker() {
    	if (_mapView != null && _pinLocation != null) {
    	    // Pull out instance of map from initialized map view
    	    AmazonMap map = _mapView.getMap();
    	    if (map != null) {
    	    	// Clearing the map first drops the previous pin, so only one marker remains.
    	    	map.clear();
    	    	MarkerOptions opts = new MarkerOptions();
    	    	opts.position(_pinLocation);
    	    	opts.title("Sound Location");
    	    	opts.draggable(true);
    	    	opts.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin));
    	    	map.addMarker(opts);
    	    	
    	    	// Update address field
    	    	_locationTracker.resolveLocation(_pinLocation.latitude, _pinLocation.longitude);
    	    }
    	}    	
    }
    
	/**
	 * Restores the pin state from the activity's recording data each time the fragment starts,
	 * then draws the pin with an instant camera move.
	 */
	@Override
	public void onStart() {
		super.onStart();
				
		// The file check only feeds the log line below.
		String filename = Utils.getDataDirWithFile(getActivity(), "recording.wnd");
		boolean exists = Utils.fileExists(filename);
		Log.d(TAG, "MapFragment started. Recording exists= " + exists);
		
		RecorderActivity ra = (RecorderActivity) getActivity();
		SoundScene scene = ra.getSoundScene();
		Bundle extra = ra.getRecordingData();
		// With a scene, a saved pin takes priority, and only a missing lat or lng triggers a GPS
		// refresh. Without a scene, GPS is refreshed only when the map exists.
		if (scene != null) {
			_gpsDropped = false;
			String gpsDrop = extra.getString("recordingGpsDrop");
			// Boolean.valueOf treats any string other than "true" (ignoring case) as false.
			if (gpsDrop != null && gpsDrop.length() > 0) {
				_gpsDropped = Boolean.valueOf(gpsDrop);
			}
			
			String latString = extra.getString("recordingLat");
			String lngString = extra.getString("recordingLng");
			if (latString != null && lngString != null) {
				// Fetch lat and lang from scene
				double lat = Double.parseDouble(latString);
				double lng = Double.parseDouble(lngString);
				_pinLocation = new LatLng(lat, lng);
			} else {
				// Determine user's current location
				_locationTracker.refreshLocation();
			}
		} else if (_mapAvailable) {
			// Determine user's current location
			_locationTracker.refreshLocation();
		}

		// Runs even right after a refresh has started. With no pin yet, both calls do nothing, and
		// the first fix draws the pin later.
		updateMarker();
		updateCamera(false);
	}

	@Override
	public void onResume() {
		// The MapView needs each host lifecycle event forwarded to it.
		super.onResume();
		if (_mapView != null) {
			_mapView.onResume();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (_mapView != null) {
			_mapView.onPause();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Cancels any pending GPS refresh while the fragment is stopped.
		_locationTracker.cancelRefresh();
	}
	
	@Override
	public void onDestroyView() {
		// Setting the field to null after onDestroy keeps onDestroy below from destroying the view
		// a second time, and makes the update helpers skip it.
		if (_mapView != null) {
			_mapView.onDestroy();
			_mapView = null;
		}
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (_mapView != null) {
			_mapView.onDestroy();
			_mapView = null;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (_mapView != null) {
			_mapView.onSaveInstanceState(bundle);
		}
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (_mapView != null) {
			_mapView.onLowMemory();
		}		
	}
}
