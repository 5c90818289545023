// Stand-in for Google Play services common Api (the type of LocationServices.API, location.d.c).
package com.google.android.gms.common.api;

public class Api {
}
