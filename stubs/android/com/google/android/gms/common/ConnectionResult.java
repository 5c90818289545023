// Stand-in for Google Play services ConnectionResult: only its type is used; the stand-in client
// never fails to connect.
package com.google.android.gms.common;

public class ConnectionResult {
}
