/*
 * Launches without granting permissions and checks the effects of each denial. One toast per
 * missing permission appears, the map's my-location layer stays off, no listener reacts to a cell
 * change and no log folder gets a file. A second launch shows that no permission is requested
 * again.
 */
package com.gardarel.celltracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Denied permissions toast and clear their flag, so they are not asked for again. */
@RunWith(RobolectricTestRunner.class)
public class PermissionDenialTest {
    @Test
    public void denialsToastStartNothingAndAreNotAskedAgain() throws Exception {
        Harness h = Harness.launch(false, "operator 310260 GSM EDGE T-Mobile");
        // Exactly four toasts, one for each denied permission, so nothing else toasts during
        // launch.
        assertEquals(4, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("You must grant ACCESS_COARSE_LOCATION permission to get coarse location "));
        assertTrue(ShadowToast.showedToast("You must grant ACCESS_FINE_LOCATION permission to get fine location "));
        assertTrue(ShadowToast.showedToast("You should grant WRITE_EXTERNAL_STORAGE permission to write log files "));
        assertTrue(ShadowToast.showedToast("You should grant READ_EXTERNAL_STORAGE permission to read cell location files "));
        assertFalse(h.map().isMyLocationEnabled());
        h.play("gsm 7101 21001"); // no listeners
        assertFalse(h.line(1), h.line(1).contains("7101"));
        assertEquals(0, MenuTest.files("cell")); // no logs
        assertEquals(0, MenuTest.files("gps"));
        h.destroy();

        // The second launch sees the flags cleared by the first denial, so it records no
        // permission request at all.
        Harness again = Harness.launch(false);
        assertNull(shadowOf(again.activity).getLastRequestedPermission());
        again.destroy();
    }
}
