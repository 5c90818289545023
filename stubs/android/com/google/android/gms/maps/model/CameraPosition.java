// Stand-in for Google Play services maps CameraPosition: a is the target, b the zoom.
package com.google.android.gms.maps.model;

public class CameraPosition {
    public final LatLng a;
    public final float b;

    public CameraPosition(LatLng target, float zoom) {
        a = target;
        b = zoom;
    }

    @Override
    public String toString() { return "camera " + a + " zoom " + b; }
}
