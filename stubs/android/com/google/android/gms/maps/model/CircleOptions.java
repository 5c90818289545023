// Stand-in for Google Play services maps CircleOptions.
package com.google.android.gms.maps.model;

/**
 * Keeps no stroke width or visibility, which the library's CircleOptions has (defaults 10 and
 * true).
 */
public class CircleOptions {
    LatLng center;
    double radius;
    int strokeColor = 0xFF000000, fillColor;
    boolean clickable;
    float zIndex;

    public CircleOptions center(LatLng c) { center = c; return this; }
    /** in metres */
    public CircleOptions radius(double r) { radius = r; return this; }
    public CircleOptions strokeColor(int color) { strokeColor = color; return this; }
    public CircleOptions fillColor(int color) { fillColor = color; return this; }
    public CircleOptions clickable(boolean on) { clickable = on; return this; }
    public CircleOptions zIndex(float z) { zIndex = z; return this; }

    @Override
    public String toString() {
        return "circle at " + center + " radius " + radius + " stroke " + Integer.toHexString(strokeColor)
                + " fill " + Integer.toHexString(fillColor) + " z " + zIndex + (clickable ? " clickable" : "");
    }
}
