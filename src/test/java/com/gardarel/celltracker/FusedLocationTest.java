package com.gardarel.celltracker;

import static org.junit.Assert.*;

import com.example.myandroid.R;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Force GPS off, then fused location through the Play services API client. */
@RunWith(RobolectricTestRunner.class)
public class FusedLocationTest {
    @Test
    public void forceGpsOffRunsFusedLocationThroughTheApiClientFromTheNextStart() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM EDGE T-Mobile");
        assertTrue(MenuTest.item(h, R.id.menuForceGPS).isChecked());
        h.play("menu menuForceGPS");
        assertEquals("Changing location services may require restart (Fused)", ShadowToast.getTextOfLatestToast());
        assertFalse(MenuTest.item(h, R.id.menuForceGPS).isChecked());
        h.destroy();

        // the next start connects the client, which reads the last location and starts updates
        Harness fused = Harness.launch(true, "fix gps 47.6205 -122.3493 10 5 0 0");
        assertFalse(MenuTest.item(fused, R.id.menuForceGPS).isChecked());
        fused.play("touch 100 100");
        List<String> cell = Harness.fileLines("cell");
        String touch = cell.get(cell.size() - 1);
        // The Touch row carries the fix given before launch, showing the last location was read on
        // connect.
        assertTrue(touch, touch.contains(",Touch,") && touch.contains(",47.620500,-122.349300,"));
        fused.play("fix fused 47.6300 -122.3600 20 8 3 90");
        assertTrue(fused.line(4), fused.line(4).startsWith("FUSED 47.63000 -122.36000 alt 20"));
        assertTrue(Harness.fileLines("cell").stream().anyMatch(l -> l.contains(",Fused,") && l.contains(",47.630000,-122.360000,")));
        // Fused fixes go to the gps file under the same GNSS LL prefix and field layout as GPS
        // fixes.
        assertTrue(Harness.fileLines("gps").stream().anyMatch(l -> l.startsWith("GNSS LL ") && l.contains(" 47.630000 -122.360000 altitude 20 accuracy 8 velocity 3 bearing 90")));

        fused.play("menu menuForceGPS");
        assertEquals("Changing location services may require restart (GPS)", ShadowToast.getTextOfLatestToast());
        assertTrue(MenuTest.item(fused, R.id.menuForceGPS).isChecked());
        fused.destroy();
    }
}
