// Stand-in for Google Play services maps GoogleMap: no rendering, it keeps
// the markers and circles it is given, the camera, the map type and the UI settings.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnCircleClickListener { void onCircleClick(Circle circle); }
    public interface OnMyLocationButtonClickListener { boolean onMyLocationButtonClick(); }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2F);
    private int mapType = 1;
    private boolean myLocationEnabled;
    private OnCircleClickListener circleClickListener;
    private OnMyLocationButtonClickListener myLocationButtonListener;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        return circle;
    }

    public CameraPosition getCameraPosition() { return camera; }

    public UiSettings getUiSettings() { return uiSettings; }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target != null ? update.target : camera.target,
                Float.isNaN(update.zoom) ? camera.zoom : update.zoom);
    }

    /** 1 normal, 2 satellite, 3 terrain, 4 hybrid */
    public void setMapType(int type) { mapType = type; }

    /**
     * Only stores the flag; the real map throws SecurityException without location permission,
     * which this stub never checks.
     */
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public void setOnCircleClickListener(OnCircleClickListener listener) { circleClickListener = listener; }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) { myLocationButtonListener = listener; }

    // Read accessors and taps, for the start command and the tests.
    public List<Marker> getMarkers() { return markers; }
    public List<Circle> getCircles() { return circles; }
    public int getMapType() { return mapType; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    public void clickCircle(Circle circle) { circleClickListener.onCircleClick(circle); }
    /**
     * Returns the listener's answer and leaves the camera alone, whereas the real map, on false,
     * centres the camera on the user's location.
     */
    public boolean clickMyLocationButton() { return myLocationButtonListener.onMyLocationButtonClick(); }
}
