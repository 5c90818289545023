// Stand-in for Google Play services maps Marker: a copy of its options.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Unlike the library's Marker, it has no setters, tag or info window.
 */
public class Marker {
    private final GoogleMap map;
    private final MarkerOptions options = new MarkerOptions();

    public Marker(GoogleMap map, MarkerOptions o) {
        this.map = map;
        options.position(o.position).anchor(o.anchorU, o.anchorV).title(o.title).snippet(o.snippet).icon(o.icon);
    }

    public void remove() { map.getMarkers().remove(this); }

    // Read accessors for printing.
    public LatLng getPosition() { return options.position; }
    public String getTitle() { return options.title; }
    public String getSnippet() { return options.snippet; }
    public int getIconResourceId() { return options.icon == null ? 0 : options.icon.resourceId; }

    @Override
    public String toString() { return options.toString(); }
}
