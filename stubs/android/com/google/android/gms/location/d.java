// Stand-in for Google Play services LocationServices (shortened name location.d): c is its API,
// d_3 its FusedLocationApi, served by the GoogleApiClient stand-in from the platform GPS provider.
package com.google.android.gms.location;

import android.location.Location;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class d {
    public static final Api c = new Api();

    public static class d_3 {
        /** requestLocationUpdates; a null request means one update a second. */
        public static void a(GoogleApiClient client, LocationRequest request, c listener) {
            client.requestLocationUpdates(1000L, listener);
        }

        /** getLastLocation */
        public static Location b(GoogleApiClient client) { return client.getLastLocation(); }
    }
}
