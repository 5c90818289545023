// Stand-in for Google Play services maps CameraUpdateFactory (shortened name maps.b_2).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class b_2 {
    /** newLatLng */
    public static CameraUpdate a(LatLng target) { return new CameraUpdate(target, Float.NaN); }

    /** zoomTo */
    public static CameraUpdate b(float zoom) { return new CameraUpdate(null, zoom); }
}
