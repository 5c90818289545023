// Stand-in for Google Play services GoogleApiAvailability: always answers 0 (SUCCESS, services
// available).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() { return INSTANCE; }

    /**
     * Always 0 here, unlike the real class, which checks the device's Play services.
     */
    public int isGooglePlayServicesAvailable(Context context) { return 0; }

    public String getErrorString(int status) { return status == 0 ? "SUCCESS" : "UNKNOWN_ERROR_CODE(" + status + ")"; }

    public boolean isUserResolvableError(int status) { return false; }

    public Dialog getErrorDialog(Activity activity, int status, int requestCode) { return null; }
}
