/*
 * Wraps a Google Maps view that shows one pin and keeps the camera on it. Every constructor
 * requests the map asynchronously with this view as the callback. Until onMapReady stores the
 * GoogleMap, the pin and zoom settings are only recorded. onMapReady then turns off the controls,
 * places any stored pin and moves the camera, and from then on the setters act at once.
 */
package com.zenvira.core.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;

import lib.common.core.res.ResDrawable;
import lib.common.core.res.ResString;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class BeldeTorMapView extends MapView implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs. isMapReady tests it, and each map call in this class is guarded
     * by that test.
     */
    private GoogleMap googleMap;
    private LatLng pinLocation;
    private float autoZoomLevel = 12;
    private boolean autoZoomToPin = true;

    public BeldeTorMapView(Context context) {
        super(context);
        initialize(context, this);
    }

    public BeldeTorMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, this);
    }

    public BeldeTorMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, this);
    }

    @TargetApi(21)
    public BeldeTorMapView(Context context, GoogleMapOptions options) {
        super(context, options);
        initialize(context, this);
    }

    private void disableMapControls() {
        if (!isMapReady()) {
            return;
        }
        UiSettings settings = googleMap.getUiSettings();
        settings.a(false);
        settings.c(false);
        settings.b(false);
    }

    /**
     * The callback passed by every constructor is this view, so onMapReady below receives the map.
     */
    public void initialize(Context context, OnMapReadyCallback callback) {
        MapsInitializer.initialize(context);
        getMapAsync(callback);
    }

    public boolean isMapReady() {
        return (googleMap != null);
    }

    /**
     * Both setters re-run the camera move so a new level or flag takes effect at once. The move
     * does nothing until a pin exists and the map is ready.
     */
    public void setAutoZoomLevel(float autoZoomLevel) {
        this.autoZoomLevel = autoZoomLevel;
        this.moveCameraToPin(false);
    }

    public void setAutoZoomToPinLocation(boolean autoZoom) {
        this.autoZoomToPin = autoZoom;
        this.moveCameraToPin(false);
    }

    /**
     * The pin is stored even before the map is ready, so onMapReady can place it later.
     */
    public void setPinLocation(double lat, double lon) {
        pinLocation = new LatLng(lat, lon);
        if (isMapReady()) {
            googleMap.a();
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(pinLocation);
            markerOptions.a(getContext().getString(ResString.recorder_sound_location));
            markerOptions.a(true);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(ResDrawable.pin));
            googleMap.addMarker(markerOptions);
            moveCameraToPin(false);
        }
    }

    private void moveCameraToPin(boolean animate) {
        if (pinLocation == null || !isMapReady()) {
            return;
        }

        float currentZoom = googleMap.getCameraPosition().b;
        CameraUpdate cameraUpdate;
        // Auto zoom only zooms in. With a level of 12, a camera at 5 jumps to 12 on the pin, while
        // one at 15 just pans to the pin and stays at 15. With autoZoomToPin off, the camera pans
        // and keeps its zoom.
        if (currentZoom <= autoZoomLevel && autoZoomToPin) {
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(pinLocation, autoZoomLevel);
        } else {
            cameraUpdate = CameraUpdateFactory.newLatLng(pinLocation);
        }

        // The flag only chooses which of the two map calls applies the update, and each caller in
        // this class passes false.
        if (animate) {
            googleMap.a(cameraUpdate);
        } else {
            googleMap.b(cameraUpdate);
        }
    }

    // OnMapReadyCallback ////////////////////////////////////////////////////////////////

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored first because the calls below check isMapReady. A pin set earlier is re-applied
        // through setPinLocation, which adds its marker.
        this.googleMap = googleMap;

        disableMapControls();
        if (pinLocation != null) {
            setPinLocation(pinLocation.latitude, pinLocation.longitude);
        }
        moveCameraToPin(false);
    }

    @Override
    public void getMapAsync(OnMapReadyCallback callback) {
        super.getMapAsync(callback);
    }
}
