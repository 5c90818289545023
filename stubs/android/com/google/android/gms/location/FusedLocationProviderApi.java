// Stand-in for Google Play services FusedLocationProviderApi, served by the GoogleApiClient
// stand-in from the platform GPS provider.
package com.google.android.gms.location;

import android.location.Location;
import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    /** A null request means one update a second. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        client.requestLocationUpdates(1000L, listener);
    }

    public Location getLastLocation(GoogleApiClient client) { return client.getLastLocation(); }
}
