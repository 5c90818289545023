// Stand-in for Google Play services maps Circle : a copy of its options and a
// tag.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Unlike the library's Circle, it has no setters; only the tag changes after creation.
 */
public class Circle {
    private final GoogleMap map;
    private final CircleOptions options = new CircleOptions();
    private Object tag;

    public Circle(GoogleMap map, CircleOptions o) {
        this.map = map;
        options.center(o.center).radius(o.radius).strokeColor(o.strokeColor).fillColor(o.fillColor)
                .clickable(o.clickable).zIndex(o.zIndex);
    }

    public Object getTag() { return tag; }

    public void remove() { map.getCircles().remove(this); }

    public void setTag(Object t) { tag = t; }

    // Read accessors for printing.
    public LatLng getCenter() { return options.center; }
    public double getRadius() { return options.radius; }
    public int getStrokeColor() { return options.strokeColor; }
    public int getFillColor() { return options.fillColor; }

    @Override
    public String toString() { return options + " tag " + tag; }
}
