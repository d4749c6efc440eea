package app.recorder;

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

import androidx.fragment.app.Fragment;

import com.dd.plist.NSDictionary;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.location.LocationTracker;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.AutoResizeTextView;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.recorder.RecorderActivity;

/**
 * Recorder page where the user places a pin for where the sound was recorded. The pin starts at
 * the first location fix (or the stored location when editing) and can be moved by tapping the
 * map or dragging the pin. The resolved place and the distance from the user are stored in the
 * recorder's metadata.
 */
public class MapFragment extends Fragment {
    public static final String TAG="MapFragment";

    private LocationTracker _locationTracker = null;
    private MapView _mapView = null;
    private GoogleMap _googleMap = null;
    private LatLng _pinLocation = null;
    private Location _userLocation = null;
    /**
     * The camera is raised to this level when it starts at or below it.
     */
    private float _autoZoomLevel = 12.0f;
    private boolean _autoZoom = true;
    private boolean _mapAvailable = true;
    /**
     * True once the user has placed the pin by tap or drag rather than from a location fix.
     */
    private boolean _gpsDropped = false;

    private String formatState(String state) {
        // Replace the state with a string resource named after it, if there is one
        if (state == null || state.length() <= 0) {
            return "";
        }

        Context ctx = getActivity();
        // Whitespace is stripped to form a resource name, so "New York" is looked up as "NewYork".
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

        // Initializing first lets CameraUpdateFactory and BitmapDescriptorFactory be used before
        // the map is shown.
        MapsInitializer.initialize(getActivity());

        _locationTracker = new LocationTracker(getActivity());
        _locationTracker.setLocationUpdateListener(new LocationTracker.LocationUpdateListener() {
            @Override
            public void onRefreshCompleted(Location loc) {
                if (loc != null) {
                    _userLocation = loc;
                    // Only the first fix places the pin; later fixes only update the distance.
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

                RecorderActivity ra = (RecorderActivity) getActivity();
                if (ra != null) {
                    NSDictionary metadata = ra.getMetadata();

                    // With no address the stored place is blanked and the pin's coordinates are kept.
                    if (address == null) {
                        locationStr = getString(R.string.location_unknown);
                        metadata.put("city", "");
                        metadata.put("state", "");
                        metadata.put("country", "");
                        metadata.put("location", "");
                        metadata.put("lat", _pinLocation.latitude);
                        metadata.put("long", _pinLocation.longitude);
                    }
                    else {
                        final String country = address.getCountryName();
                        final String state = address.getAdminArea();
                        String city = address.getLocality();

                        city = city != null ? city : "";
                        String formattedState = state != null ? state : "";
                        final String formattedCountry = country != null ? country : "";

                        formattedState = formatState(formattedState);

                        // Empty parts are skipped so no stray separators appear.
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
                        metadata.put("city", city);
                        metadata.put("state", formattedState);
                        metadata.put("country", formattedCountry);
                        metadata.put("location", locationStr);
                        metadata.put("lat", address.getLatitude());
                        metadata.put("long", address.getLongitude());
                        metadata.put("gpsDrop", _gpsDropped);
                        if (locationStr.length() <= 0) {
                            locationStr = getString(R.string.location_unknown);
                        }
                    }

                    // The lookup may finish after the view is gone; the metadata is still written.
                    View actualView = getView();
                    if (actualView != null) {
                        TextView locationLabel = actualView.findViewById(R.id.LocationLabel);
                        locationLabel.setVisibility(View.VISIBLE);
                        locationLabel.setText(locationStr);

                        final ProgressBar progLogo = actualView.findViewById(R.id.MapIndicator);
                        progLogo.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onRefreshStarted() {
                // Hide the label and show the spinner while a fix is pending.
                View actualView = getView();
                if (actualView != null) {
                    TextView locationLabel = actualView.findViewById(R.id.LocationLabel);
                    locationLabel.setVisibility(View.INVISIBLE);
                    final ProgressBar progLogo = actualView.findViewById(R.id.MapIndicator);
                    progLogo.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onRefreshCancelled() {
                View actualView = getView();
                if (actualView != null) {
                    TextView locationLabel = actualView.findViewById(R.id.LocationLabel);
                    locationLabel.setVisibility(View.VISIBLE);
                    final ProgressBar progLogo = actualView.findViewById(R.id.MapIndicator);
                    progLogo.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onRefreshFailed() {
                View actualView = getView();
                if (actualView != null) {
                    TextView locationLabel = actualView.findViewById(R.id.LocationLabel);
                    locationLabel.setVisibility(View.VISIBLE);
                    locationLabel.setText(R.string.location_error);
                    final ProgressBar progLogo = actualView.findViewById(R.id.MapIndicator);
                    progLogo.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout linlayout = (LinearLayout) inflater.inflate(R.layout.recorder_map, container, false);

        // Auto size the tip label
        AutoResizeTextView autoTipLabel = linlayout.findViewById(R.id.TipLabel);
        autoTipLabel.setMinTextSize(12.0f);

        // Wire up the map view. MapView needs the fragment's lifecycle calls forwarded to it.
        _mapView = linlayout.findViewById(R.id.MapView);
        _mapView.onCreate(savedInstanceState);

        // The map can only be created through Google Play services. Without them no listeners
        // are attached and the location label is replaced below.
        _mapAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS;
        if (_mapAvailable) {
            _mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    _googleMap = googleMap;
                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            Log.d(TAG,"User tapped point: " + latLng);
                            // A tapped pin counts as placed by hand.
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
                            // A dragged pin counts as placed by hand.
                            _gpsDropped = true;
                            _pinLocation = marker.getPosition();

                            updateMarker();
                            updateCamera(true);
                            updateDistance();
                        }
                    });

                    // A pin placed before the map was ready is drawn now.
                    updateMarker();
                    updateCamera(false);
                }
            });
        }

        RelativeLayout locationContainer = linlayout.findViewById(R.id.LabelContainer);
        TextView locationLabelView = linlayout.findViewById(R.id.LocationLabel);
        if(_mapAvailable == false)
        {
            locationContainer.setVisibility(View.INVISIBLE);
            locationLabelView.setText(R.string.location_unavailable);
        }

        // Wire up the back button click handler
        Button backButton = linlayout.findViewById(R.id.BackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecorderActivity ra = (RecorderActivity) getActivity();
                ra.goBack();
            }
        });

        // Wire up the next button click handler
        Button nextButton = linlayout.findViewById(R.id.NextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecorderActivity ra = (RecorderActivity) getActivity();
                ra.goNextPage();
            }
        });

        return linlayout;
    }

    /**
     * Called by the recorder when this page is selected. The page may have been built off screen,
     * so the camera is moved to the pin again.
     */
    public void onFragmentVisible() {
        updateCamera(false);
    }

    private void updateDistance() {
        // -1 is stored whenever either the user fix or the pin is missing.
        double distance = -1.0f;
        if(_userLocation != null && _pinLocation != null)
        {
            Location pinLoc = new Location(_userLocation);
            pinLoc.setLatitude(_pinLocation.latitude);
            pinLoc.setLongitude(_pinLocation.longitude);

            distance = _userLocation.distanceTo(pinLoc);
        }

        // Set the distance from the pin
        RecorderActivity ra = (RecorderActivity) getActivity();
        NSDictionary metadata = ra.getMetadata();
        metadata.put("gpsDistance", distance);

        TMAnalytics.logEvent("recorder", "gps_updated", (long)distance);
    }

    private void updateCamera(boolean animate)
    {
        if(_mapView == null || _pinLocation == null)
            return;

        GoogleMap googleMap = _googleMap;
        if(googleMap != null)
        {
            CameraUpdate update = null;
            float zoom = googleMap.getCameraPosition().zoom;
            // Zoom in to the auto level only when the camera is at or below it, so a user who
            // zoomed in is not pulled back out.
            if(zoom <= _autoZoomLevel && _autoZoom == true)
            {
                update = CameraUpdateFactory.newLatLngZoom(_pinLocation, _autoZoomLevel);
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

        GoogleMap googleMap = _googleMap;
        if(googleMap != null)
        {
            // Clearing first keeps exactly one pin on the map.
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

        if(_mapView != null) {
            _mapView.onStart();
        }

        String filePath = Utils.getDataDirWithFile(getActivity(), "recording.wnd");
        boolean recordingExists = Utils.fileExists(filePath);
        Log.d(TAG,"MapFragment started. Recording exists= " + recordingExists);

        boolean startRefresh = false;

        // Restore the stored pin, or refresh the location when there is none
        RecorderActivity ra = (RecorderActivity) getActivity();
        SoundScene scene = ra.getScene();
        NSDictionary metadata = ra.getMetadata();

        // When editing, the pin comes from the stored metadata and a refresh runs only when no
        // coordinates are stored. A new recording refreshes only when the map could be created.
        if(scene != null) {

            _gpsDropped = DictionaryObject.getBoolForKey(metadata, "gpsDrop", false);

            if (metadata.containsKey("lat") && metadata.containsKey("long")) {
                double lat = DictionaryObject.getDoubleForKey(metadata, "lat", 0.0);
                double lng = DictionaryObject.getDoubleForKey(metadata, "long", 0.0);
                _pinLocation = new LatLng(lat, lng);
            } else {
                startRefresh = true;
            }
        }
        else if(_mapAvailable)
            startRefresh = true;

        if(startRefresh)
            _locationTracker.refreshLocation();

        // Moved without animation so the map opens at the pin rather than sweeping to it.
        updateMarker();
        updateCamera(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(_mapView != null){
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

        if(_mapView != null) {
            _mapView.onStop();
        }

        // Cancel any refreshes
        _locationTracker.cancelRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(_mapView != null) {
            _mapView.onDestroy();
            // Nulling the view makes updateMarker and updateCamera return early if a late tracker
            // callback arrives.
            _mapView = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(_mapView != null) {
            _mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if(_mapView != null) {
            _mapView.onLowMemory();
        }
    }
}
