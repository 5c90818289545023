// Stand-in for Google Play services maps UiSettings. Which setting each letter is cannot be told
// from the app, so the eight flags are just kept by letter.
package com.google.android.gms.maps;

import java.util.Arrays;

public class UiSettings {
    private final boolean[] flags = new boolean[8];

    public void a(boolean on) { flags[0] = on; }
    public void b(boolean on) { flags[1] = on; }
    public void c(boolean on) { flags[2] = on; }
    public void d(boolean on) { flags[3] = on; }
    public void e(boolean on) { flags[4] = on; }
    public void f(boolean on) { flags[5] = on; }
    public void g(boolean on) { flags[6] = on; }
    public void h(boolean on) { flags[7] = on; }

    @Override
    public String toString() { return "UiSettings a..h " + Arrays.toString(flags); }
}
