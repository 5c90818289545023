/*
 * Plays GPS, network and cell-provider fixes and checks the display lines, the map camera, the
 * cell log rows and the gps file. Each test starts from cleared files. The phone clock is advanced
 * between fixes because whether a fix is kept depends on the time since earlier ones. The Allow
 * WiFi/Cell setting is static, so the second test turns it off again before ending.
 */
package com.gardarel.celltracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;
import standin.Phone;

/** What a GPS, network or cell fix does (fused: FusedFixTest). */
@RunWith(RobolectricTestRunner.class)
public class LocationFixTest {
    /**
     * Formats a wall-clock millisecond time as year-month-day hours:minutes:seconds.milliseconds
     * in the default locale and zone, the form the gps file's lines use. GnssStatusTest uses it
     * too.
     */
    static String stamp(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(millis);
    }

    @Before
    public void clearFiles() {
        CellRows.clearFiles();
    }

    @Test
    public void gpsFixShowsLines4And5RecentresMapAndLogs() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM LTE T-Mobile");
        // Captured before the fix because its gps line records the clock at the moment the fix
        // arrives.
        String first = stamp(ShadowSystem.currentTimeMillis());
        h.play("fix gps 47.620000 -122.348000 45 7 12.5 129");
        assertTrue(h.line(4), h.line(4).startsWith("GPS  47.62000 -122.34800 alt 45 "));
        assertTrue(h.line(5), h.line(5).startsWith("acc   7 vel 12.5 azi 129 "));
        assertEquals(47.62, h.map().getCameraPosition().target.latitude, 1e-9);
        assertEquals(-122.348, h.map().getCameraPosition().target.longitude, 1e-9);
        Map<String, String> row = CellRows.last("GPS");
        assertEquals(Arrays.asList("gps", "47.620000", "-122.348000", "45", "7", "12.5", "129"),
                Arrays.asList(row.get("Provider"), row.get("Phone_Lat"), row.get("Phone_Lon"), row.get("Phone_Alt"),
                        row.get("Accuracy"), row.get("Speed"), row.get("Bearing")));

        // whole values without decimals, others with three (altitude, accuracy) or as they are
        h.phone.advanceTo(10);
        String second = stamp(ShadowSystem.currentTimeMillis());
        h.play("fix gps 47.618929 -122.346071 44.5 16.25 12.5 129.5");
        assertTrue(h.line(5), h.line(5).startsWith("acc  16 vel 12.5 azi 129 "));

        // a fix worse than 100 m changes nothing
        h.phone.advanceTo(20);
        h.play("fix gps 47.610000 -122.330000 40 150 10 90");
        assertTrue(h.line(4), h.line(4).startsWith("GPS  47.61893 -122.34607 alt 45 "));
        assertEquals(47.618929, h.map().getCameraPosition().target.latitude, 1e-9);

        assertEquals(Arrays.asList(
                "GNSS LL " + first + " 47.620000 -122.348000 altitude 45 accuracy 7 velocity 12.5 bearing 129",
                "GNSS LL " + second + " 47.618929 -122.346071 altitude 44.500 accuracy 16.250 velocity 12.5 bearing 129.5"),
                Harness.fileLines("gps"));
        // Two GPS rows, because the rejected fix adds none.
        assertEquals(2, CellRows.reasons().stream().filter("GPS"::equals).count());
        h.destroy();
    }

    @Test
    public void networkAndCellFixesNeedAllowWifiCellAndAreHeldBackAfterGps() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM LTE T-Mobile");
        // Allow WiFi/Cell is still off, so the network provider is not listened to and this fix
        // leaves no row.
        h.play("fix network 47.600000 -122.320000 0 30 0 0");
        assertFalse(CellRows.reasons().contains("Network")); // not listened to yet

        // Turning the setting on registers the network listener, so the next network fix is logged
        // and moves the map.
        CellRows.tap(h.activity, "Allow WiFi/Cell");
        h.phone.advanceTo(6);
        h.play("fix network 47.610000 -122.330000 0 30 0 0");
        Map<String, String> row = CellRows.last("Network");
        assertEquals(Arrays.asList("network", "47.610000", "-122.330000", "30"),
                Arrays.asList(row.get("Provider"), row.get("Phone_Lat"), row.get("Phone_Lon"), row.get("Accuracy")));
        assertEquals(47.61, h.map().getCameraPosition().target.latitude, 1e-9);

        // after a GPS fix, network fixes are dropped for 200 s
        h.phone.advanceTo(12);
        h.play("fix gps 47.620000 -122.348000 45 7 12.5 129");
        // The GPS fix came at 12 s, so a network fix at 200 s falls 188 s later, inside the 200 s
        // hold. The Network count stays 1 and the map stays on the GPS position.
        h.phone.advanceTo(200);
        h.play("fix network 47.600000 -122.320000 0 30 0 0");
        assertEquals(1, CellRows.reasons().stream().filter("Network"::equals).count());
        assertEquals(47.62, h.map().getCameraPosition().target.latitude, 1e-9);

        // a fix from the cell provider (through the network provider) is logged as Cell
        h.phone.advanceTo(215);
        // Delivered through the network provider but named cell, and the app logs it under that
        // name as a Cell row.
        Location cell = new Location("cell");
        cell.setLatitude(47.59);
        cell.setLongitude(-122.31);
        cell.setAccuracy(1500);
        cell.setTime(ShadowSystem.currentTimeMillis());
        // Wall time and elapsed realtime both come from the shadowed clocks, so the fix carries
        // the same current times as the phone's played fixes.
        cell.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(h.app.getSystemService(LocationManager.class)).simulateLocation(LocationManager.NETWORK_PROVIDER, cell);
        Phone.settle();
        row = CellRows.last("Cell");
        assertEquals(Arrays.asList("cell", "47.590000", "-122.310000"),
                Arrays.asList(row.get("Provider"), row.get("Phone_Lat"), row.get("Phone_Lon")));
        assertEquals(47.59, h.map().getCameraPosition().target.latitude, 1e-9);
        // The simulated cell fix also produced no Error row.
        assertFalse(CellRows.reasons().contains("Error"));

        CellRows.tap(h.activity, "Allow WiFi/Cell"); // off again: the setting is static
        h.destroy();
    }
}
