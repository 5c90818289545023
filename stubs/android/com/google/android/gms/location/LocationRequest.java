// Stand-in for Google Play services LocationRequest: the app declares one but never builds it,
// so it passes null and the updates use the default interval.
package com.google.android.gms.location;

public class LocationRequest {
}
