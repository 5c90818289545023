// Stand-in for the Android support library's FragmentActivity (shortened name a.d.a.e): a
// platform Activity whose l() (getSupportFragmentManager) finds fragments through the platform
// FragmentManager.
package support.compat.app;

import android.app.Activity;
import android.app.Fragment;

public class BaseActivity extends Activity {
    public class SupportFragmentManager {
        /** findFragmentById */
        public Fragment c(int id) { return getFragmentManager().findFragmentById(id); }
    }

    /** getSupportFragmentManager */
    public SupportFragmentManager l() { return new SupportFragmentManager(); }
}
