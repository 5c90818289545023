// Stand-in for the AndroidX fragment library's FragmentManager: finds fragments through the
// platform FragmentManager of its activity.
package androidx.fragment.app;

import android.app.Fragment;

public class FragmentManager {
    private final android.app.FragmentManager fragments;

    FragmentManager(android.app.FragmentManager fragments) { this.fragments = fragments; }

    public Fragment findFragmentById(int id) { return fragments.findFragmentById(id); }
}
