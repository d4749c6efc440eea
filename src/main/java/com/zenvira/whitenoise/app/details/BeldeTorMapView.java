/*
 * A map view that shows one draggable pin and keeps the camera on it. The constructor starts
 * asynchronous map loading with the view itself as the callback. Until onMapReady stores the
 * GoogleMap, pin and zoom setters only record their values. onMapReady then applies the UI
 * settings, replays any stored pin and moves the camera. updateCamera zooms in to autoZoomLevel
 * when the current zoom is at or below it and auto-zoom is on; otherwise it only pans to the pin.
 */
package com.zenvira.whitenoise.app.details;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenvira.whitenoise.lite.R;

public class BeldeTorMapView extends MapView implements OnMapReadyCallback {

    // Members
    private GoogleMap map;
    /**
     * Zoom used by updateCamera when auto-zooming; it defaults to 12.
     */
    private float autoZoomLevel = 12;
    /**
     * Null until setPinLocation is first called; it is kept so the pin can be applied once the map
     * is ready.
     */
    private LatLng pinPosition;
    private boolean autoZoomToPinLocation = true;

    public BeldeTorMapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Registers this view as the callback, so onMapReady receives and stores the map.
        initMap(context, BeldeTorMapView.this);
    }

    private void applyUiSettings() {
        // Before onMapReady there is no map to configure, so this does nothing.
        if (!this.isMapReady()) {
            return;
        }

        UiSettings ui = map.getUiSettings();
        ui.setCompassEnabled(false);
        ui.setMyLocationButtonEnabled(false);
        ui.setMapToolbarEnabled(false);
    }

    private void updateCamera(boolean animated) {
        // Without a pin or a ready map there is nowhere to move the camera.
        if (pinPosition == null || !this.isMapReady()) {
            return;
        }

        CameraPosition camera = map.getCameraPosition();
        // With autoZoomLevel 12, a current zoom of 5 jumps to the pin at zoom 12, while a zoom of
        // 15 is kept and only the center changes. If autoZoomToPinLocation is false, the camera
        // only pans.
        if (camera.zoom <= autoZoomLevel && autoZoomToPinLocation) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(pinPosition, autoZoomLevel);
            if (animated) {
                map.animateCamera(update);
            } else {
                map.moveCamera(update);
            }
        } else {
            CameraUpdate update = CameraUpdateFactory.newLatLng(pinPosition);
            if (animated) {
                map.animateCamera(update);
            } else {
                map.moveCamera(update);
            }
        }
    }

    public void initMap(Context context, OnMapReadyCallback callback) {
        MapsInitializer.initialize(context);
        this.getMapAsync(callback);
    }

    public boolean isMapReady() {
        return map != null;
    }

    public void setPinLocation(double lat, double lng) {
        // The position is stored before the readiness check, so onMapReady can replay it later.
        pinPosition = new LatLng(lat, lng);

        if (!this.isMapReady()) {
            return;
        }

        // Clearing removes every existing marker, so at most one pin is shown at a time.
        map.clear();
        MarkerOptions options = new MarkerOptions();
        options.position(pinPosition);
        options.title(getContext().getString(R.string.label_sound_location));
        options.draggable(true);
        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin));
        map.addMarker(options);
        updateCamera(false);
    }

    @Override
    public void getMapAsync(final OnMapReadyCallback callback) {
        super.getMapAsync(callback);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        applyUiSettings();
        // Replays a pin set before the map was ready, which adds the marker and moves the camera.
        if (pinPosition != null) {
            setPinLocation(pinPosition.latitude, pinPosition.longitude);
        }
        updateCamera(false);
    }

    /**
     * If the map is ready and a pin is set, the new level takes effect at once; otherwise it is
     * applied on the next camera update.
     */
    public void setAutoZoomLevel(float zoomLevel) {
        this.autoZoomLevel = zoomLevel;
        updateCamera(false);
    }

    public void setAutoZoomToPinLocation(boolean autoZoom) {
        this.autoZoomToPinLocation = autoZoom;
        updateCamera(false);
    }
}
