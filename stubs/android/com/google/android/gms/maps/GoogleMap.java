// Stand-in for Google Play services maps GoogleMap (shortened name maps.c): no rendering, it keeps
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
    public interface OnCircleClickListener { void a(Circle circle); }
    public interface OnMyLocationButtonClickListener { boolean a(); }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final g uiSettings = new g();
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

    /** getCameraPosition */
    public CameraPosition c() { return camera; }

    /** getUiSettings */
    public g d() { return uiSettings; }

    /** moveCamera */
    public void e(CameraUpdate update) {
        camera = new CameraPosition(update.target != null ? update.target : camera.a,
                Float.isNaN(update.zoom) ? camera.b : update.zoom);
    }

    /** setMapType (1 normal, 2 satellite, 3 terrain, 4 hybrid) */
    public void f(int type) { mapType = type; }

    /** setMyLocationEnabled */
    public void g(boolean enabled) { myLocationEnabled = enabled; }

    /** setOnCircleClickListener */
    public void h(OnCircleClickListener listener) { circleClickListener = listener; }

    /** setOnMyLocationButtonClickListener */
    public void i(OnMyLocationButtonClickListener listener) { myLocationButtonListener = listener; }

    // Read accessors and taps, for the start command and the tests.
    public List<Marker> getMarkers() { return markers; }
    public List<Circle> getCircles() { return circles; }
    public int getMapType() { return mapType; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    public void clickCircle(Circle circle) { circleClickListener.a(circle); }
    public boolean clickMyLocationButton() { return myLocationButtonListener.a(); }
}
