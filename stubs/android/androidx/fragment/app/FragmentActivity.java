// Stand-in for the AndroidX fragment library's FragmentActivity: a platform Activity whose
// getSupportFragmentManager() finds fragments through the platform FragmentManager.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    public FragmentManager getSupportFragmentManager() { return new FragmentManager(getFragmentManager()); }
}
