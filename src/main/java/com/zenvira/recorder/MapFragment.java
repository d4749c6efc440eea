/*
 * Lets the user pick where a sound was recorded by placing a pin on a Google map, and writes that
 * place into the recording data bundle held by RecorderActivity. The pin starts at coordinates
 * already in the bundle or at the first device fix from LocationTracker, and it moves when the
 * user taps the map or drags the marker. Each pin move runs updateMarker, updateCamera and
 * updateDistance in that order. updateMarker asks the tracker to reverse-geocode the pin, and the
 * answer returns through onLocationResolved, which stores city, state, country and a display
 * label. The pin, the device fix and the drop flag are fields shared by these callbacks, and the
 * MapView receives the fragment lifecycle calls it needs.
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
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenvira.library.AutoResizeTextView;
import com.zenvira.library.GAHelper;
import com.zenvira.library.LocationTracker;
import com.zenvira.library.Log;
import com.zenvira.library.Utils;
import com.zenvira.whitenoisebase.R;
import com.zenvira.whitenoisebase.SoundScene;

public class MapFragment extends SherlockFragment {
    public static final String TAG="MapFragment";

    /**
     * Created in onCreate. Its listener places the first pin and reports lookup results. Any
     * refresh is cancelled in onStop.
     */
    private LocationTracker _locationTracker = null;
    /**
     * Set in onCreateView and nulled in onDestroyView. The update methods and lifecycle forwards
     * skip their work while it is null.
     */
    private MapView _mapView = null;
    /**
     * Null until it is restored from the bundle in onStart, taken from the first device fix, or
     * chosen by a tap or drag.
     */
    private LatLng _pinLocation = null;
    /**
     * Latest device fix. It is only used to measure the distance to the pin.
     */
    private Location _userLocation = null;
    /**
     * Zoom the camera jumps to when the current zoom is at or below it. For example, at zoom 5 the
     * camera goes to 12, while at zoom 15 it stays at 15 and only recenters.
     */
    private float _autoZoomLevel = 12.0f;
    private boolean _autoZoom = true;
    /**
     * False when the MapView supplies no GoogleMap. The label area is then hidden, and onStart
     * does not refresh the location when there is no scene.
     */
    private boolean _mapAvailable = true;
    /**
     * Set to true when the user taps or drags. It is stored as "recordingGpsDrop" and restored in
     * onStart.
     */
    private boolean _gpsDropped = false;

    private String formatState(String state) {
        // Replace the state with a string resource named after it, if there is one
        if (state == null || state.length() <= 0) {
            return "";
        }

        Context ctx = getActivity();
        // Strips all whitespace to form the resource name, so "New York" looks up "NewYork".
        // getIdentifier returns 0 when no such string exists, and the input is then returned
        // unchanged. A resource with empty text also keeps the input.
        String resKey = state.replaceAll("\\s", "");
        int strId =  getResources().getIdentifier(resKey, "string", ctx.getPackageName());
        if (strId != 0) {
            String str = getString(strId);
            if (str != null && str.length() > 0) {
                state = str;
            }
        }

        return state;
    }

    // Build the location tracker used while this fragment is alive.
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialises the maps library so that the camera and bitmap factories used below can be
        // called.
        MapsInitializer.initialize(getActivity());

        _locationTracker = new LocationTracker(getActivity());
        _locationTracker.setLocationUpdateListener(new LocationTracker.LocationUpdateListener() {
            @Override
            public void onRefreshCompleted(Location loc) {
                // Only the first fix sets the pin, so a restored or user-chosen pin is not
                // overwritten. The distance is recomputed on every fix.
                if (loc != null) {
                    _userLocation = loc;
                    if (_pinLocation == null) {
                        _pinLocation = new LatLng(loc.getLatitude(), loc.getLongitude());
                        updateMarker();
                        updateCamera(true);
                    }

                    updateDistance();
                }
            }

            @Override
            public void onLocationResolved(Address address) {
                String locationStr = "";

                // If the fragment has been detached when the lookup returns, nothing is stored or
                // shown.
                RecorderActivity ra = (RecorderActivity) getActivity();
                if (ra != null) {
                    Bundle bundle = ra.getRecordingData();

                    // With no address the stored fields are blanked and the coordinates set to
                    // the pin's, which still parse in onStart.
                    if (address == null) {
                        locationStr = getString(R.string.location_unknown);
                        bundle.putString("recordingCity","");
                        bundle.putString("recordingState","");
                        bundle.putString("recordingCountry","");
                        bundle.putString("recordingLocation","");
                        // _pinLocation is set here because lookups are only requested from
                        // updateMarker after a null check on the pin.
                        bundle.putString("recordingLat", String.valueOf(_pinLocation.latitude));
                        bundle.putString("recordingLng", String.valueOf(_pinLocation.longitude));
                    }
                    else {
                        final String country = address.getCountryName();
                        final String state = address.getAdminArea();
                        String city = address.getLocality();

                        city = city != null ? city : "";
                        String formattedState = state != null ? state : "";
                        final String formattedCountry = country != null ? country : "";

                        // Only the state goes through the resource substitution. City and country
                        // are stored as returned.
                        formattedState = formatState(formattedState);

                        if (city.length() > 0) {
                            locationStr += city;
                        }

                        if (formattedState.length() > 0) {
                            if (locationStr.length() > 0) {
                                locationStr += ", ";
                            }
                            locationStr += formattedState;
                        }

                        if (formattedCountry.length() > 0) {
                            if (locationStr.length() > 0) {
                                locationStr += ", ";
                            }
                            locationStr += formattedCountry;
                        }

                        // Store the city, state, and country
                        bundle.putString("recordingCity",city);
                        bundle.putString("recordingState",formattedState);
                        bundle.putString("recordingCountry",formattedCountry);
                        bundle.putString("recordingLocation",locationStr);
                        // These coordinates come from the resolved address, not from the pin.
                        bundle.putString("recordingLat", String.valueOf(address.getLatitude()));
                        bundle.putString("recordingLng", String.valueOf(address.getLongitude()));
                        bundle.putString("recordingGpsDrop", String.valueOf(_gpsDropped));
                        // This check runs after the bundle is written, so recordingLocation keeps
                        // "" while the label shows the unknown text.
                        if (locationStr.length() <= 0) {
                            locationStr = getString(R.string.location_unknown);
                        }
                    }

                    // getView is null once the view is destroyed, so the label update is skipped
                    // but the bundle is still written.
                    View actualView = getView();
                    if (actualView != null) {
                        TextView locationLabel = (TextView) actualView.findViewById(R.id.LocationLabel);
                        locationLabel.setVisibility(View.VISIBLE);
                        locationLabel.setText(locationStr);

                        final ProgressBar progLogo = (ProgressBar) actualView.findViewById(R.id.MapIndicator);
                        progLogo.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onRefreshStarted() {
                View actualView = getView();
                if (actualView != null) {
                    TextView locationLabel = (TextView) actualView.findViewById(R.id.LocationLabel);
                    locationLabel.setVisibility(View.INVISIBLE);
                    final ProgressBar progLogo = (ProgressBar) actualView.findViewById(R.id.MapIndicator);
                    progLogo.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onRefreshCancelled() {
                View actualView = getView();
                if (actualView != null) {
                    TextView locationLabel = (TextView) actualView.findViewById(R.id.LocationLabel);
                    locationLabel.setVisibility(View.VISIBLE);
                    final ProgressBar progLogo = (ProgressBar) actualView.findViewById(R.id.MapIndicator);
                    progLogo.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onRefreshFailed() {
                View actualView = getView();
                if (actualView != null) {
                    TextView locationLabel = (TextView) actualView.findViewById(R.id.LocationLabel);
                    locationLabel.setVisibility(View.VISIBLE);
                    locationLabel.setText(R.string.location_error);
                    final ProgressBar progLogo = (ProgressBar) actualView.findViewById(R.id.MapIndicator);
                    progLogo.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout linlayout = (LinearLayout) inflater.inflate(R.layout.recorder_map, container, false);

        // Auto size the tip label
        AutoResizeTextView autoTipLabel = (AutoResizeTextView)linlayout.findViewById(R.id.TipLabel);
        autoTipLabel.setMinTextSize(12.0f);

        // Wire up the map view
        _mapView = (MapView) linlayout.findViewById(R.id.MapView);
        _mapView.onCreate(savedInstanceState);

        GoogleMap googleMap = _mapView.getMap();
        _mapAvailable = googleMap != null;
        if (googleMap != null) {
            // A tap moves the pin there and marks the location as chosen by the user rather than
            // by GPS.
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    Log.d(TAG,"User tapped point: " + latLng);
                    _gpsDropped = true;
                    _pinLocation = latLng;

                    updateMarker();
                    updateCamera(true);
                    updateDistance();
                }
            });
            googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {

                }

                @Override
                public void onMarkerDrag(Marker marker) {

                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    Log.d(TAG,"Marker drag finished, updating location");
                    _gpsDropped = true;
                    _pinLocation = marker.getPosition();

                    updateMarker();
                    updateCamera(true);
                    updateDistance();
                }
            });
        }

        RelativeLayout locationContainer = (RelativeLayout)linlayout.findViewById(R.id.LabelContainer);
        TextView locationLabelView = (TextView) linlayout.findViewById(R.id.LocationLabel);
        // Without a map, the label container is hidden and the unavailable text is set. onStart
        // then only refreshes if a scene exists.
        if(_mapAvailable == false)
        {
            locationContainer.setVisibility(View.INVISIBLE);
            locationLabelView.setText(R.string.location_unavailable);
        }

        // Wire up the back button click handler
        Button backButton = (Button) linlayout.findViewById(R.id.BackButton);
        // Page navigation is left to RecorderActivity. Both buttons assume the fragment is
        // attached.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecorderActivity ra = (RecorderActivity) getActivity();
                ra.goPrevPage();
            }
        });

        // Wire up the next button click handler
        Button nextButton = (Button) linlayout.findViewById(R.id.NextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecorderActivity ra = (RecorderActivity) getActivity();
                ra.goNextPage();
            }
        });

        return linlayout;
    }

    private void updateDistance() {
        // -1 is stored when either the device fix or the pin is unknown. Otherwise the value is
        // the distance in metres given by Location.distanceTo.
        double distance = -1.0f;
        if(_userLocation != null && _pinLocation != null)
        {
            // Copies the user fix so the pin point carries the same provider; only the latitude
            // and longitude are replaced.
            Location pinLoc = new Location(_userLocation);
            pinLoc.setLatitude(_pinLocation.latitude);
            pinLoc.setLongitude(_pinLocation.longitude);

            distance = _userLocation.distanceTo(pinLoc);
        }

        // Set the distance from the pin
        RecorderActivity ra = (RecorderActivity) getActivity();
        Bundle mediaData = ra.getRecordingData();
        // Stored as a string, for example "1523.4". The analytics value truncates it to 1523, and
        // the -1 case sends -1.
        mediaData.putString("recordingGpsDistance", String.valueOf(distance));

        GAHelper.sendEvent("recorder", "gps_updated", "" + distance, (long)distance);
    }

    private void updateCamera(boolean animate)
    {
        // With no view or no pin there is nothing to centre on. onStart relies on this when
        // neither is ready yet.
        if(_mapView == null || _pinLocation == null)
            return;

        GoogleMap googleMap = _mapView.getMap();
        if(googleMap != null)
        {
            CameraUpdate update = null;
            float zoom = googleMap.getCameraPosition().zoom;
            // The target zoom is applied only while the current zoom is at or below it. A user who
            // has zoomed in further keeps that zoom and is just recentered.
            if(zoom <= _autoZoomLevel && _autoZoom == true)
            {
                update = CameraUpdateFactory.newLatLngZoom(_pinLocation, _autoZoomLevel);
                // onStart passes false to jump straight to the restored pin. Pin changes pass
                // true.
                if(animate)
                    googleMap.animateCamera(update);
                else
                    googleMap.moveCamera(update);
            }
            else
            {
                update = CameraUpdateFactory.newLatLng(_pinLocation);
                if(animate)
                    googleMap.animateCamera(update);
                else
                    googleMap.moveCamera(update);
            }
        }

    }

    private void updateMarker() {
        if(_mapView == null || _pinLocation == null)
            return;        

        GoogleMap googleMap = _mapView.getMap();
        if(googleMap != null)
        {
            // Clearing removes the previous marker and anything else on the map, so only one pin
            // is ever shown.
            googleMap.clear();

            // Draw a pin at the current pin location
            MarkerOptions marker = new MarkerOptions();
            marker.position(_pinLocation);
            marker.title("Sound Location");
            marker.draggable(true);
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin));
            googleMap.addMarker(marker);

            // We make a pin at this location so try to compute the city, state, and country for it
            _locationTracker.resolveLocation(_pinLocation.latitude, _pinLocation.longitude);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The file check is only logged and does not affect the steps below.
        String filePath = Utils.getDataDirWithFile(getActivity(), "recording.wnd");
        boolean recordingExists = Utils.fileExists(filePath);
        Log.d(TAG,"MapFragment started. Recording exists= " + recordingExists);

        boolean startRefresh = false;

        // Restore the stored pin, or refresh the location when there is none
        RecorderActivity ra = (RecorderActivity) getActivity();
        SoundScene scene = ra.getSoundScene();
        Bundle mediaData = ra.getRecordingData();

        // With a scene, the pin and drop flag come from the bundle, and a refresh runs only when
        // either coordinate is missing.
        if(scene != null) {

            _gpsDropped = false;
            String droppedValue = mediaData.getString("recordingGpsDrop");
            if (droppedValue != null && droppedValue.length() > 0) {
                // Boolean.valueOf yields true only for "true", ignoring case. Anything else gives
                // false.
                _gpsDropped = Boolean.valueOf(droppedValue);
            }

            String recordingLat = mediaData.getString("recordingLat");
            String recordingLng = mediaData.getString("recordingLng");
            if (recordingLat != null && recordingLng != null) {
                // The values were written with String.valueOf of a double, so they parse back to
                // the same coordinates.
                double lat = Double.parseDouble(recordingLat);
                double lng = Double.parseDouble(recordingLng);
                _pinLocation = new LatLng(lat, lng);
            } else {
                startRefresh = true;
            }
        }
        else if(_mapAvailable)
            startRefresh = true;

        if(startRefresh)
            _locationTracker.refreshLocation();

        // If no pin exists yet, both calls return early, and the first fix draws the pin later
        // through onRefreshCompleted.
        updateMarker();
        updateCamera(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(_mapView != null){
            // The MapView needs its host's resume and pause forwarded to keep rendering in step
            // with the fragment.
            _mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(_mapView != null) {
            _mapView.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancel any refreshes
        _locationTracker.cancelRefresh();
    }

    @Override
    public void onDestroyView() {
        // The view is destroyed before onDestroy runs, so nulling it here means the check in
        // onDestroy only acts if this step was skipped.
        if(_mapView != null) {
            _mapView.onDestroy();
            _mapView = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(_mapView != null) {
            _mapView.onDestroy();
            _mapView = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(_mapView != null) {
            // Map state goes into the same bundle that onCreateView later passes to
            // _mapView.onCreate.
            _mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if(_mapView != null) {
            // Forwarded so the MapView can release memory along with its host.
            _mapView.onLowMemory();
        }
    }
}
