// Stand-in for Google Play services maps MarkerOptions (shortened name model.f).
package com.google.android.gms.maps.model;

public class MarkerOptions {
    LatLng position;
    float anchorU = 0.5F, anchorV = 1F;
    String title, snippet;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng p) { position = p; return this; }
    /** anchor */
    public MarkerOptions b(float u, float v) { anchorU = u; anchorV = v; return this; }
    /** title */
    public MarkerOptions s(String t) { title = t; return this; }
    /** snippet */
    public MarkerOptions r(String s) { snippet = s; return this; }
    public MarkerOptions icon(BitmapDescriptor i) { icon = i; return this; }

    @Override
    public String toString() {
        return "marker " + title + " " + snippet + " at " + position
                + " icon " + (icon == null ? 0 : icon.resourceId) + " anchor " + anchorU + "," + anchorV;
    }
}
