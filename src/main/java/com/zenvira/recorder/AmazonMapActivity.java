/*
 * Lets the user pick where a recording was made on an Amazon map and returns the chosen place to
 * the caller. The pin comes from one of three places: coordinates in the caller's "recordingData"
 * bundle, the first fix from LocationTracker, or a tap on the map. Each pin change goes to the
 * tracker for reverse geocoding. The listener then writes the resolved city, state, country and
 * coordinates into mInternalData, and onSave hands that bundle back as the activity result.
 * Lifecycle order matters: onCreate wires the tracker and gestures, onStart restores or requests a
 * location, and onStop cancels the refresh and unbinds the service.
 */
package com.zenvira.recorder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.geo.maps.GeoPoint;
import com.amazon.geo.maps.ItemizedOverlay;
import com.amazon.geo.maps.MapActivity;
import com.amazon.geo.maps.MapController;
import com.amazon.geo.maps.MapView;
import com.amazon.geo.maps.Overlay;
import com.amazon.geo.maps.OverlayItem;
import com.amazon.geo.maps.Projection;
import com.zenvira.library.GAHelper;
import com.zenvira.library.LocationTracker;
import com.zenvira.library.Log;
import com.zenvira.library.ScreenLockHelper;
import com.zenvira.whitenoisebase.R;
import com.zenvira.whitenoisebase.app.ServiceController;

import java.util.List;

/**
 * Shared state is the pin, the user's fix and the result bundle; the tracker callbacks, the tap
 * handler and onStart all update them.
 */
public class AmazonMapActivity extends MapActivity {

    public static final String TAG = "AmazonMapActivity";

    /**
     * Starting zoom, applied before any location is known.
     */
    private static final int DEFAULT_ZOOM_LEVEL = 4;
    /**
     * Coordinates are integer millionths of a degree, the unit GeoPoint takes.
     */
    private static final int DEFAULT_LAT = 54470038;
    private static final int DEFAULT_LNG = -94176844;

    /**
     * Minimum zoom used by updateCamera; it only zooms in, never out.
     */
    private static final int PIN_ZOOM_LEVEL = 15;

    private ServiceController mServiceController;
    private ScreenLockHelper mScreenLockHelper;
    private LocationTracker mTracker;
    private GestureDetector mGestureHandler;

    /**
     * Set when the user taps the map and never cleared here; it is stored as "recordingGpsDrop"
     * only when an address resolves.
     */
    private boolean mGpsDropped = false;

    private MapView mMapView;
    private MapController mController;
    private Projection mProjection;

    /**
     * Latest non-null fix from the tracker, used only for the distance to the pin.
     */
    private Location mUserLocation;
    /**
     * Current pin position; onStart, the first tracker fix and a map tap each set it before
     * updateLocation runs.
     */
    private Location mPinLocation;

    /**
     * Result bundle returned by onSave; onStart replaces it with the caller's bundle when one is
     * passed.
     */
    private Bundle mInternalData = new Bundle();

    private EngineReceiver mEngineReceiver;

    // Replaces a state name with its string resource (named after the state without whitespace), if any
    private String formatState(String input) {

        // A null or empty input returns "". Otherwise whitespace is stripped to form a resource
        // name, e.g. "New York" becomes "NewYork". If that resource is missing or empty, the
        // original input comes back unchanged.
        String tmp = input;
        if (tmp == null || tmp.length() <= 0) {
            tmp = "";
        } else {
            tmp = tmp.replaceAll("\\s", "");
            int resId = getResources().getIdentifier(tmp, "string", getPackageName());
            if (resId == 0) {
                tmp = input;
            } else {
                String name = getString(resId);
                if (name == null || name.length() <= 0) {
                    tmp = input;
                } else {
                    tmp = name;
                }
            }
        }

        return tmp;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.recorder_map_amazon);
        setTitle("Map");

        mServiceController = new ServiceController(this);

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);

        mScreenLockHelper = new ScreenLockHelper();
        // Paired with unregisterReceiver in onDestroy, so the screen receiver lives for the whole
        // activity instance.
        registerReceiver(mScreenLockHelper, screenFilter);

        Button saveButton = (Button)findViewById(R.id.NextButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onSave(view);
            }
        });

        mTracker = new LocationTracker(this);
        // The callbacks swap LocationLabel and MapIndicator visibility, so only one of the label
        // or the spinner shows at a time.
        mTracker.setLocationUpdateListener(new LocationTracker.LocationUpdateListener() {
            public void onRefreshStarted() {
                logDebug("Location refresh started.", false);

                TextView label = (TextView)findViewById(R.id.LocationLabel);
                label.setVisibility(View.INVISIBLE);

                ProgressBar indicator = (ProgressBar)findViewById(R.id.MapIndicator);
                indicator.setVisibility(View.VISIBLE);
            }
            public void onRefreshCancelled() {
                logDebug("Location refresh canceled.", false);

                TextView label = (TextView)findViewById(R.id.LocationLabel);
                label.setVisibility(View.VISIBLE);

                ProgressBar indicator = (ProgressBar)findViewById(R.id.MapIndicator);
                indicator.setVisibility(View.INVISIBLE);
            }
            public void onLocationResolved(Address address) {
                logDebug("Location resolve completed.", false);

                String locString = "";

                // With no address, every recording field is cleared and the coordinates keep
                // the pin position, which is restored in onStart.
                if (address == null) {
                    locString = getString(R.string.location_unknown);
                    mInternalData.putString("recordingCity", "");
                    mInternalData.putString("recordingState", "");
                    mInternalData.putString("recordingCountry", "");
                    mInternalData.putString("recordingLocation", "");
                    // This branch writes no "recordingGpsDrop" value, so any earlier value in the
                    // bundle is kept.
                    mInternalData.putString("recordingLat", String.valueOf(mPinLocation.getLatitude()));
                    mInternalData.putString("recordingLng", String.valueOf(mPinLocation.getLongitude()));
                } else {
                    String country = address.getCountryName();
                    String state = address.getAdminArea();
                    String city = address.getLocality();

                    if (city == null) {
                        city = "";
                    }

                    if (state == null) {
                        state = "";
                    }

                    if (country == null) {
                        country = "";
                    }

                    // The state is localized before it is joined, so the stored state and the
                    // label agree.
                    state = formatState(state);

                    // A separator goes in only when text already exists. For example, city
                    // "Austin", state "" and country "Canada" give "Austin, Canada".
                    if (city.length() > 0) {
                        locString += city;
                    }
                    if (state.length() > 0) {
                        if (locString.length() > 0) {
                            locString += ", ";
                        }
                        locString += state;
                    }
                    if (country.length() > 0) {
                        if (locString.length() > 0) {
                            locString += ", ";
                        }
                        locString += country;
                    }

                    mInternalData.putString("recordingCity", city);
                    mInternalData.putString("recordingState", state);
                    mInternalData.putString("recordingCountry", country);
                    mInternalData.putString("recordingLocation", locString);
                    // These coordinates come from the Address, not the pin, so they can differ
                    // slightly from the tapped point.
                    mInternalData.putString("recordingLat", String.valueOf(address.getLatitude()));
                    mInternalData.putString("recordingLng", String.valueOf(address.getLongitude()));
                    mInternalData.putString("recordingGpsDrop", String.valueOf(mGpsDropped));

                    // Only the label falls back here; "recordingLocation" has already been stored
                    // as an empty string.
                    if (locString.length() <= 0) {
                        locString = getString(R.string.location_unknown);
                    }
                }

                TextView label = (TextView)findViewById(R.id.LocationLabel);
                label.setVisibility(View.VISIBLE);
                label.setText(locString);

                ProgressBar indicator = (ProgressBar)findViewById(R.id.MapIndicator);
                indicator.setVisibility(View.INVISIBLE);
            }
            public void onRefreshCompleted(Location location) {
                logDebug("Location refresh completed.", false);

                // A null fix is ignored, so neither the pin nor the distance changes.
                if (location != null) {
                    mUserLocation = location;
                    // Only the first fix places the pin. Later fixes update just the distance, so
                    // a restored or tapped pin is never moved by GPS.
                    if (mPinLocation == null) {
                        mPinLocation = location;
                        // Multiplying by 1E6 and casting truncates toward zero, e.g. 40.7128
                        // becomes 40712800.
                        int lat = (int) (mPinLocation.getLatitude() * 1E6);
                        int lng = (int) (mPinLocation.getLongitude() * 1E6);
                        GeoPoint point = new GeoPoint(lat, lng);
                        updatePinLocation(point);
                        updateLocation(point);
                        updateCamera(point, true);
                    }
                    updateDistance();
                }
            }
            public void onRefreshFailed() {
                logDebug("Location refresh failed.", false);

                TextView label = (TextView)findViewById(R.id.LocationLabel);
                label.setVisibility(View.VISIBLE);
                label.setText(R.string.location_error);

                ProgressBar indicator = (ProgressBar)findViewById(R.id.MapIndicator);
                indicator.setVisibility(View.INVISIBLE);
            }
        });

        mMapView = (MapView) findViewById(R.id.MapView);
        mProjection = mMapView.getProjection();

        mController = mMapView.getController();
        mMapView.setBuiltInZoomControls(false);

        // setZoom runs after setCenter, so DEFAULT_ZOOM_LEVEL sets the starting zoom.
        mController.setCenter(new GeoPoint(DEFAULT_LAT, DEFAULT_LNG));
        mController.setZoom(DEFAULT_ZOOM_LEVEL);
        mGestureHandler = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            public boolean onSingleTapUp(MotionEvent e) {
                // Marks the pin as placed by hand rather than by the tracker.
                mGpsDropped = true;
                int x = (int) e.getX();
                int y = (int) e.getY();
                // Tap coordinates are view pixels. The current projection of the map maps them
                // to a map point.
                mProjection = mMapView.getProjection();
                // Refreshing the projection first keeps the conversion correct after the map has
                // been panned or zoomed.
                GeoPoint point = mProjection.fromPixels(x, y);

                String message = "Tapped Location: " +
                        point.getLatitudeE6() / 1E6 + ", " +
                        point.getLongitudeE6() / 1E6 + " (" + x + "," + y + ")";

                logDebug(message, false);

                // The provider label is only a tag; the coordinates come from the tap.
                mPinLocation = new Location("gps");
                mPinLocation.setLatitude(point.getLatitudeE6() / 1.0E6);
                mPinLocation.setLongitude(point.getLongitudeE6() / 1.0E6);
                
                // The pin is already stored above, so updateDistance measures from the new tapped
                // point.
                updateLocation(point);
                updatePinLocation(point);
                updateCamera(point, true);
                updateDistance();

                // Returning true reports the tap as handled.
                return true;
            }
        });
        mMapView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent me) {
                // When the detector returns true, the MapView's own handling of that event is
                // skipped.
                return mGestureHandler.onTouchEvent(me);
            }
        });
    }

    public void onStart() {
        super.onStart();

        GAHelper.onActivityStart(this);
        mScreenLockHelper.onStart(this);

        // A new receiver is made on each start and is unregistered in onStop, keeping registration
        // balanced.
        mEngineReceiver = new EngineReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvira.whitenoise.base.EXIT_APP");

        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        bm.registerReceiver(mEngineReceiver, filter);

        Intent intent = getIntent();
        // Taking the caller's bundle means saved results carry over whatever keys the caller
        // passed in.
        if (intent.hasExtra("recordingData")) {
            mInternalData = intent.getBundleExtra("recordingData");
        }

        // A stored location restores the pin without animation and skips the tracker.
        // mUserLocation then stays null, and any later tap records a distance of -1.
        if (mInternalData.containsKey("recordingLat") && mInternalData.containsKey("recordingLng")) {
            String dLat = mInternalData.getString("recordingLat");
            String dLng = mInternalData.getString("recordingLng");

            if (dLat != null && dLng != null) {
                // A non-numeric string makes Double.parseDouble throw NumberFormatException here.
                double tLat = Double.parseDouble(dLat);
                double tLng = Double.parseDouble(dLng);

                // The provider name is a label; the values come from the bundle.
                mPinLocation = new Location(LocationManager.NETWORK_PROVIDER);
                mPinLocation.setLatitude(tLat);
                mPinLocation.setLongitude(tLng);

                int lat = (int) (mPinLocation.getLatitude() * 1E6);
                int lng = (int) (mPinLocation.getLongitude() * 1E6);
                GeoPoint point = new GeoPoint(lat, lng);
                updatePinLocation(point);
                updateLocation(point);
                updateCamera(point, false);
            } else {
                mTracker.refreshLocation();
            }
        } else {
            mTracker.refreshLocation();
        }
    }

    public void onResume() {
        super.onResume();

        // Rebuilt here because onDestroy sets it to null; it is bound again on every resume.
        if (mServiceController == null) {
            mServiceController = new ServiceController(this);
        }

        mServiceController.bindService();
    }

    public void onPause() {
        super.onPause();
    }

    public void onStop() {
        super.onStop();

        GAHelper.onActivityStop(this);

        // Asks the tracker to cancel any refresh begun in onStart.
        mTracker.cancelRefresh();

        if (mServiceController != null) {
            // The current user-present and screen-on state is passed to the controller when
            // unbinding.
            mServiceController.unbindFromService(mScreenLockHelper.isUserPresent(), mScreenLockHelper.isScreenOn(this));
        }

        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        bm.unregisterReceiver(mEngineReceiver);
    }

    public void onDestroy() {
        super.onDestroy();

        mServiceController = null;

        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(mScreenLockHelper);
        mScreenLockHelper = null;
    }

    /**
     * Required by MapActivity; this screen draws no route.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Back acts like Save: it returns RESULT_OK with the current data instead of cancelling.
     */
    public void onBackPressed() {
        onSave(null);
    }

    /**
     * The view argument is unused, which lets onBackPressed pass null.
     */
    public void onSave(View view) {
        Log.d(TAG, "Saving location data.");

        Intent results = new Intent();
        results.putExtra("recordingData", mInternalData);
        setResult(Activity.RESULT_OK, results);

        finish();
    }

    private void updatePinLocation(GeoPoint point) {
        List<Overlay> overlays = mMapView.getOverlays();
        // Clearing every overlay first leaves exactly one pin on the map.
        overlays.clear();

        SoundOverlay overlay = new SoundOverlay();
        overlay.update(point);
        overlays.add(overlay);
    }

    /**
     * Animates for tracker and tap updates and jumps for a restored pin. Zoom 4 is raised to 15,
     * while zoom 17 is kept.
     */
    private void updateCamera(GeoPoint point, boolean animation) {

        if (animation) {
            mController.animateTo(point);
        } else {
            mController.setCenter(point);
        }

        if (mMapView.getZoomLevel() < PIN_ZOOM_LEVEL) {
            mController.setZoom(PIN_ZOOM_LEVEL);
        }
    }

    private void updateLocation(GeoPoint point) {
        // Converts back to degrees, e.g. 40712800 becomes 40.7128, for the tracker's geocoding
        // call.
        double lng = point.getLongitudeE6() / 1.0E6;
        double lat = point.getLatitudeE6() / 1.0E6;
        mTracker.resolveLocation(lat, lng, false);
    }

    private void updateDistance() {
        // -1 means one of the two locations is missing; otherwise the value is Location.distanceTo
        // in metres.
        double distance = -1;
        if (mUserLocation != null && mPinLocation != null) {
            distance = mUserLocation.distanceTo(mPinLocation);
        }
        mInternalData.putString("recordingGpsDistance", String.valueOf(distance));
    }

    /**
     * Every call here passes false, so messages only go to the log.
     */
    private void logDebug(String message, boolean toast) {
        Log.d(TAG, message);
        if (toast) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    public class EngineReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // On the exit broadcast, the activity finishes with result code -5 instead of
            // returning data.
            if (intent.getAction().equalsIgnoreCase("com.zenvira.whitenoise.base.EXIT_APP")) {
                // Quickly end the UI
                AmazonMapActivity.this.setResult(-5);
                finish();
            }
        }
    }

    /**
     * Draws the pin bitmap centered on mPoint. update must run before the first draw, and the
     * bitmap is decoded again on every draw.
     */
    public class SoundOverlay extends Overlay {

        private GeoPoint mPoint;

        public boolean draw(Canvas canvas, MapView view, boolean shadowPass, long whenm) {

            super.draw(canvas, view, shadowPass);
            Point screenPts = new Point();

            view.getProjection().toPixels(mPoint, screenPts);
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.pin);
            // Offsetting by half the bitmap size centers it. For example, a 48×48 pin at screen
            // point (200,300) is drawn from (176,276).
            canvas.drawBitmap(bmp, screenPts.x - bmp.getWidth() / 2, screenPts.y - bmp.getHeight() / 2, null);

            return true;
        }

        public void update(GeoPoint point) {
            mPoint = point;
        }
    }

    /**
     * An item overlay that always holds exactly one item at mPoint, drawing the given icon
     * centered on its bounds.
     */
    public class SoundItemOverlay extends ItemizedOverlay<OverlayItem> {

        private GeoPoint mPoint;

        public SoundItemOverlay(Context context, Drawable icon) {
            super(boundCenter(icon));
        }

        public void update(GeoPoint point) {
            mPoint = point;
            // populate rebuilds items through size and createItem, so it must follow the
            // assignment to pick up the new point.
            populate();
        }

        @Override
        protected OverlayItem createItem(int index) {
            // Every index returns the same single item built from mPoint.
            OverlayItem item = new OverlayItem(mPoint, "Sound Location", "Sound was recorded here");
            return item;
        }

        @Override
        public int size() {
            // A fixed count of one means createItem is only asked for index 0.
            return 1;
        }
    }
}
