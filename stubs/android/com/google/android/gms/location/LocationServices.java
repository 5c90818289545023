// Stand-in for Google Play services LocationServices: API, and FusedLocationApi served by the
// GoogleApiClient stand-in from the platform GPS provider.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
