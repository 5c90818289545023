// Stand-in for Google Play services maps BitmapDescriptorFactory (shortened name model.b_2).
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
    /** fromResource */
    public static BitmapDescriptor a(int resourceId) { return new BitmapDescriptor(resourceId); }
}
