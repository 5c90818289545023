// Stand-in for Google Play services maps MarkerOptions.
package com.google.android.gms.maps.model;

/**
 * Has no draggable, rotation, alpha, flat or visible options, unlike the library's MarkerOptions.
 */
public class MarkerOptions {
    LatLng position;
    float anchorU = 0.5F, anchorV = 1F;
    String title, snippet;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng p) { position = p; return this; }
    public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
    public MarkerOptions title(String t) { title = t; return this; }
    public MarkerOptions snippet(String s) { snippet = s; return this; }
    public MarkerOptions icon(BitmapDescriptor i) { icon = i; return this; }

    @Override
    public String toString() {
        return "marker " + title + " " + snippet + " at " + position
                + " icon " + (icon == null ? 0 : icon.resourceId) + " anchor " + anchorU + "," + anchorV;
    }
}
