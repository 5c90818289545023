// Stand-in for Google Play services maps CircleOptions (shortened name model.d).
package com.google.android.gms.maps.model;

public class CircleOptions {
    LatLng center;
    double radius;
    int strokeColor = 0xFF000000, fillColor;
    boolean clickable;
    float zIndex;

    public CircleOptions center(LatLng c) { center = c; return this; }
    /** radius in metres */
    public CircleOptions n(double r) { radius = r; return this; }
    /** strokeColor */
    public CircleOptions o(int color) { strokeColor = color; return this; }
    /** fillColor */
    public CircleOptions d(int color) { fillColor = color; return this; }
    /** clickable */
    public CircleOptions c(boolean on) { clickable = on; return this; }
    /** zIndex */
    public CircleOptions p(float z) { zIndex = z; return this; }

    @Override
    public String toString() {
        return "circle at " + center + " radius " + radius + " stroke " + Integer.toHexString(strokeColor)
                + " fill " + Integer.toHexString(fillColor) + " z " + zIndex + (clickable ? " clickable" : "");
    }
}
