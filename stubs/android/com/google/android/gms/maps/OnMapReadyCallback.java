// Stand-in for Google Play services maps OnMapReadyCallback (shortened name maps.e).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    /** onMapReady */
    void d(GoogleMap map);
}
