// Stand-in for Google Play services GoogleApiAvailability (shortened name b.a.a.a.b.d): always
// answers 0 (SUCCESS, services available).
package b.a.a.a.b;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class d {
    private static final d INSTANCE = new d();

    /** getInstance */
    public static d q() { return INSTANCE; }

    /** isGooglePlayServicesAvailable */
    public int h(Context context) { return 0; }

    /** getErrorString */
    public String f(int status) { return status == 0 ? "SUCCESS" : "UNKNOWN_ERROR_CODE(" + status + ")"; }

    /** isUserResolvableError */
    public boolean l(int status) { return false; }

    /** getErrorDialog */
    public Dialog n(Activity activity, int status, int requestCode) { return null; }
}
