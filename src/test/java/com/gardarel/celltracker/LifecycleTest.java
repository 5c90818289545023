/*
 * Walks the activity through pause, stop, restart, destroy and back. It checks which listeners are
 * registered and which reasons the cell log records. Launch itself leaves two Resume rows, so
 * every expected sequence begins Resume, Resume.
 */
package com.gardarel.celltracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.telephony.TelephonyManager;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import standin.Phone;

/** Pause, resume, restart, destroy and back. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /**
     * Runs before each test so that rows from the other tests in this class do not appear in
     * reasons().
     */
    @Before
    public void clearFiles() {
        CellRows.clearFiles();
    }

    @Test
    public void pauseStopsListeningUntilRestartAndDestroyStopsEverything() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM LTE T-Mobile");
        ShadowLocationManager location = shadowOf(h.app.getSystemService(LocationManager.class));
        assertFalse(location.getLocationUpdateListeners().isEmpty());

        // Without Allow Background, stopping removes every location listener. The fix and cell
        // events played next therefore reach nothing: the gps file stays empty and only Pause is
        // added.
        h.controller.pause().stop();
        Phone.settle();
        assertTrue(location.getLocationUpdateListeners().isEmpty());
        h.phone.advanceTo(6);
        h.play("fix gps 47.620000 -122.348000 45 7 12.5 129");
        h.play("gsm 7101 21001");
        assertTrue(Harness.fileLines("gps").isEmpty());
        assertEquals(Arrays.asList("Resume", "Resume", "Pause"), CellRows.reasons());

        // Restart and resume register the listeners again. The fix played next is shown and
        // becomes the first line in the gps file.
        h.controller.restart().resume();
        Phone.settle();
        h.phone.advanceTo(12);
        h.play("fix gps 47.610000 -122.330000 45 7 12.5 129");
        assertTrue(h.line(4), h.line(4).startsWith("GPS  47.61000 -122.33000"));
        assertEquals(1, Harness.fileLines("gps").size());

        // Destroy adds the closing Pause and Destroy rows at the end of the expected sequence.
        h.destroy();
        // listening again, the phone reports its cell at once (Base, then the tower lookup: Mmap)
        assertEquals(Arrays.asList("Resume", "Resume", "Pause", "Resume", "Base", "Mmap", "GPS", "Pause", "Destroy"),
                CellRows.reasons());
    }

    @Test
    public void withBackgroundAllowedPauseKeepsListeningUntilDestroy() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM LTE T-Mobile");
        ShadowLocationManager location = shadowOf(h.app.getSystemService(LocationManager.class));
        ShadowTelephonyManager telephony = shadowOf(h.app.getSystemService(TelephonyManager.class));
        // Turns Allow Background on, which the toast and the behaviour below depend on when
        // stopping.
        CellRows.tap(h.activity, "Allow Background");
        h.controller.pause().stop();
        assertTrue(ShadowToast.showedToast("CellTracker will continue to run in the background"));
        String line4 = h.line(4);
        h.phone.advanceTo(6);
        h.play("fix gps 47.620000 -122.348000 45 7 12.5 129");
        // In the background the fix is logged to the gps file, but the display line keeps its old
        // text until the activity is back in front.
        assertEquals(line4, h.line(4));
        assertEquals(1, Harness.fileLines("gps").size());
        h.controller.restart().resume(); // back in front: the screen is brought up to date
        assertTrue(h.line(4), h.line(4).startsWith("GPS  47.62000 -122.34800"));
        h.destroy();
        // Destroy removes the location listeners even with background allowed, and it clears every
        // telephony event flag.
        assertTrue(location.getLocationUpdateListeners().isEmpty());
        assertEquals(0, telephony.getEventFlags());

        Harness next = Harness.launch(true);
        CellRows.tap(next.activity, "Allow Background"); // off again: the setting is static
        next.destroy();
    }

    @Test
    public void backFinishesTheActivity() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM LTE T-Mobile");
        h.activity.onBackPressed();
        // Back finishes the activity. The reasons then show a single Pause before Destroy, as in a
        // plain destroy.
        assertTrue(h.activity.isFinishing());
        h.destroy();
        assertEquals(Arrays.asList("Resume", "Resume", "Pause", "Destroy"), CellRows.reasons());
    }
}
