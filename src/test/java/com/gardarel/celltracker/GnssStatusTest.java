package com.gardarel.celltracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowLocationManager;
import standin.Phone;

/** Satellites on line 5 and GNSS lines in the GPS file. */
@RunWith(RobolectricTestRunner.class)
public class GnssStatusTest {
    @Test
    public void satellitesShowOnLine5AndGnssEventsGoToTheGpsFile() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM LTE T-Mobile");
        ShadowLocationManager gnss = shadowOf(h.app.getSystemService(LocationManager.class));
        String started = LocationFixTest.stamp(ShadowSystem.currentTimeMillis());
        gnss.simulateGnssStatusStarted();
        h.play("gnss GPS:5:38.5:u GPS:12:41.0:u GPS:25:33.0:u GPS:29:24.5 GLONASS:65:30.5:u GALILEO:11:36.0:u BEIDOU:23:21.0");
        assertTrue(h.line(5), h.line(5).contains(" Sat 5/7")); // before any fix

        h.phone.advanceTo(3);
        String fixed = LocationFixTest.stamp(ShadowSystem.currentTimeMillis());
        h.play("fix gps 47.620000 -122.348000 45 7 12.5 129");
        assertTrue(h.line(5), h.line(5).startsWith("acc   7 vel 12.5 azi 129 Sat 5/7"));
        h.phone.advanceTo(4);
        String now = LocationFixTest.stamp(ShadowSystem.currentTimeMillis());
        // A time to first fix of 2350 ms is written as 2.35 sec on the FX line, together with the
        // last fix's time and position.
        gnss.simulateGnssStatusFirstFix(2350);
        Phone.settle();

        // no satellite used: three such reports are held back, the fourth is shown
        String noneUsed = "gnss GPS:5:39.0 GPS:12:40.5 GPS:25:35.0 GPS:29:30.5";
        // The first three reports keep the earlier used count of 5 while the visible count already
        // drops to 4. Only the fourth report shows 0 used.
        for (int report = 1; report <= 3; report++) {
            h.play(noneUsed);
            assertTrue(h.line(5), h.line(5).startsWith("acc   7 vel 12.5 azi 129 Sat 5/4"));
        }
        h.play(noneUsed);
        assertTrue(h.line(5), h.line(5).startsWith("acc   7 vel 12.5 azi 129 Sat 0/4"));

        // Taken before the stop event so that it matches the time on the STOPPED line.
        String stopped = LocationFixTest.stamp(ShadowSystem.currentTimeMillis());
        gnss.simulateGnssStatusStopped();
        Phone.settle();
        List<String> gps = Harness.fileLines("gps");
        assertEquals("GNSS SL " + started + " (system time) STARTED", gps.get(0));
        assertTrue(gps.get(1), gps.get(1).startsWith("GNSS LL " + fixed + " 47.620000 -122.348000 "));
        assertEquals("GNSS FX " + fixed + " 47.620000 -122.348000 TimetoFirstFix 2.35 sec " + now + " (system time)", gps.get(2));
        assertEquals("GNSS SL " + stopped + " (system time) STOPPED", gps.get(3));
        assertEquals(4, gps.size());
        h.destroy();
    }
}
