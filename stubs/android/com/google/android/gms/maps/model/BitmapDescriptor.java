// Stand-in for Google Play services maps BitmapDescriptor: remembers the drawable resource id.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) { this.resourceId = resourceId; }
}
