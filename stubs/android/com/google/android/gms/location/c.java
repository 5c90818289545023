// Stand-in for Google Play services fused LocationListener (shortened name location.c).
package com.google.android.gms.location;

import android.location.Location;

public interface c {
    void onLocationChanged(Location location);
}
