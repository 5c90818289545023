// Stand-in for the Android support library's ContextCompat (shortened name a.c.b.a_2):
// a(context, permission) is checkSelfPermission.
package a.c.b;

import android.content.Context;

public class a_2 {
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
