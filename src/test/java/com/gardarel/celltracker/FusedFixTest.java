package com.gardarel.celltracker;

import static org.junit.Assert.*;

import android.content.Context;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Fused fixes (a class of its own: the fused setting is static). */
@RunWith(RobolectricTestRunner.class)
public class FusedFixTest {
    @Test
    public void fusedFixShowsAndLogsAndNearDuplicatesAreDroppedUpToEightTimes() throws Exception {
        // Force GPS off (fused) kept from an earlier run; Activity.getPreferences names the file after the class
        RuntimeEnvironment.getApplication().getSharedPreferences(CellTracker.class.getName(), Context.MODE_PRIVATE)
                .edit().putBoolean("Fused", true).commit();
        Harness h = Harness.launch(true, "operator 310260 GSM LTE T-Mobile");
        String fix = "fix fused 47.620000 -122.348000 45 7 12.5 129";
        h.play(fix);
        assertTrue(h.line(4), h.line(4).startsWith("FUSED 47.62000 -122.34800 alt 45 "));
        assertTrue(h.line(5), h.line(5).startsWith("acc   7 vel 12.5 azi 129 "));
        assertEquals(47.62, h.map().getCameraPosition().target.latitude, 1e-9);
        Map<String, String> row = CellRows.last("Fused");
        assertEquals("fused", row.get("Provider"));
        assertEquals(1, Harness.fileLines("gps").size());

        // the same place again: dropped eight times, the ninth is kept
        for (int repeat = 1; repeat <= 9; repeat++) {
            h.phone.advanceTo(2 * repeat);
            h.play(fix);
            assertEquals("repeat " + repeat, repeat < 9 ? 1 : 2, Harness.fileLines("gps").size());
        }
        assertEquals(2, CellRows.reasons().stream().filter("Fused"::equals).count());
        h.destroy();
    }
}
