// Stand-in for Google Play services common Api (the type of LocationServices.API).
package com.google.android.gms.common.api;

public class Api {
}
