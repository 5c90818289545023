// Stand-in for Google Play services maps CameraPosition: its target and zoom.
package com.google.android.gms.maps.model;

public class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() { return "camera " + target + " zoom " + zoom; }
}
