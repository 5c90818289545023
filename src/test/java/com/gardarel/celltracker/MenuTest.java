/*
 * Exercises the options menu by playing scripted "menu" commands through Harness, then checking
 * the map type, the cell and GPS log files, toasts, started activities and broadcasts, and each
 * item's check mark. The item helper rebuilds the menu each time, so a check mark always reflects
 * the activity's state after the last command. The count and files helpers read back what the logs
 * wrote under CellTracker.baseDirectory. Each test launches its own Harness and ends with destroy.
 * The Center and Timing Advance part borrows TouchTest.Requests to see pings.
 */
package com.gardarel.celltracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import com.example.myandroid.R;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** The options menu items (Exit, Version and Debug have classes of their own). */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /** The item as the menu shows it when opened (created and prepared by the activity). */
    static MenuItem item(Harness h, int id) {
        // A new RoboMenu on every call, so a check mark reflects the activity's current settings
        // rather than a menu kept from before a toggle; creating comes before preparing so the
        // items exist when their checks are set.
        RoboMenu menu = new RoboMenu(h.activity);
        h.activity.onCreateOptionsMenu(menu);
        h.activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    /**
     * Substring match: the surrounding commas in parts such as ",Touch," tie the match to a whole
     * CSV column.
     */
    static long count(List<String> lines, String part) {
        return lines.stream().filter(l -> l.contains(part)).count();
    }

    static int files(String subDir) {
        // listFiles gives null when the folder does not exist, for example when no log was ever
        // opened, and that counts as 0 files.
        File[] files = new File(CellTracker.baseDirectory, subDir).listFiles();
        return files == null ? 0 : files.length;
    }

    /**
     * Satellite and Terrain combine into one map type. Neither gives 1 (normal), Satellite alone 4
     * (hybrid), Terrain alone 3 and both 2 (satellite), so each toggle below moves one step
     * through that table.
     */
    @Test
    public void satelliteAndTerrainSetTheMapType() throws Exception {
        Harness h = Harness.launch(true);
        assertEquals(1, h.map().getMapType()); // normal
        h.play("menu menuSatellite");
        assertTrue(item(h, R.id.menuSatellite).isChecked());
        assertEquals(4, h.map().getMapType()); // hybrid
        h.play("menu menuTerrain");
        assertEquals(2, h.map().getMapType()); // both: satellite
        h.play("menu menuSatellite");
        assertFalse(item(h, R.id.menuSatellite).isChecked());
        assertEquals(3, h.map().getMapType()); // terrain
        h.play("menu menuTerrain");
        assertEquals(1, h.map().getMapType());
        h.destroy();
    }

    @Test
    public void cellGpsAndSaveStopRestartAndRotateTheLogs() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM EDGE T-Mobile");
        assertTrue(item(h, R.id.menuCell).isChecked());
        assertTrue(item(h, R.id.menuGps).isChecked());
        h.play("menu menuCell");
        h.play("menu menuGps");
        assertFalse(item(h, R.id.menuCell).isChecked());
        assertFalse(item(h, R.id.menuGps).isChecked());
        // With both logs off, the tap and the fix must leave no rows.
        h.play("touch 100 100");
        h.play("fix gps 47.6205 -122.3493 10 5 0 0");
        assertEquals(0, count(Harness.fileLines("cell"), ",Touch,"));
        assertEquals(0, count(Harness.fileLines("gps"), "GNSS LL"));
        // Turning a log off keeps its file and opens no new one.
        assertEquals(1, files("cell"));

        h.phone.advanceTo(6); // a new file gets a new name (to the second); the next fix is 5 s later
        h.play("menu menuCell");
        h.play("menu menuGps");
        // Turning them back on opens fresh files, so each folder now holds two.
        assertEquals(2, files("cell"));
        assertEquals(2, files("gps"));
        h.play("fix gps 47.6215 -122.3483 10 5 0 0");
        assertEquals(1, count(Harness.fileLines("gps"), "GNSS LL"));
        // One fix is written to both logs: a GNSS line in the GPS file and a GPS row in the cell
        // file.
        assertEquals(1, count(Harness.fileLines("cell"), ",GPS,"));

        h.phone.advanceTo(8);
        h.play("menu menuSave");
        File[] cellFiles = new File(CellTracker.baseDirectory, "cell").listFiles();
        // The files are sorted by path. Index 1 is the file that was open when Save ran, and index
        // 2 is the one Save opened after it. That gives three files per folder.
        java.util.Arrays.sort(cellFiles);
        List<String> saved = java.nio.file.Files.readAllLines(cellFiles[1].toPath());
        assertTrue(saved.get(saved.size() - 1), saved.get(saved.size() - 1).contains(",Save,"));
        assertTrue(ShadowToast.showedToast("Saved: " + cellFiles[1] + " with 2 lines"));
        assertEquals(3, files("cell"));
        assertEquals(3, files("gps"));
        h.destroy();
    }

    @Test
    public void wifiCellAndBackgroundRestartTheListeners() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM EDGE T-Mobile", "provider network on");
        // The WiFi and Cell item starts off, so this network fix is not logged.
        h.play("fix network 47.7000 -122.2000 0 30 0 0");
        assertEquals(0, count(Harness.fileLines("cell"), ",Network,"));
        h.play("menu menuAllowWiFiCell");
        assertEquals("Changing location services may require restart (WiFi and Cell Location enabled)",
                ShadowToast.getTextOfLatestToast());
        assertTrue(item(h, R.id.menuAllowWiFiCell).isChecked());
        h.phone.advanceTo(6);
        h.play("fix network 47.7000 -122.2000 0 30 0 0");
        assertEquals(1, count(Harness.fileLines("cell"), ",Network,"));
        // A logged network fix also recentres the camera while Center is on.
        assertEquals(47.7, h.map().getCameraPosition().target.latitude, 1e-9);
        h.play("menu menuAllowWiFiCell");
        assertEquals("Changing location services may require restart (GPS only)", ShadowToast.getTextOfLatestToast());
        h.phone.advanceTo(12);
        // After the item is turned off, a network fix at a new position is dropped, so the count
        // stays at 1.
        h.play("fix network 47.7100 -122.2100 0 30 0 0");
        assertEquals(1, count(Harness.fileLines("cell"), ",Network,"));

        // Background: the listeners keep logging while the activity is paused
        h.play("menu menuAllowBackground");
        assertTrue(item(h, R.id.menuAllowBackground).isChecked());
        h.controller.pause();
        assertEquals("CellTracker will continue to run in the background", ShadowToast.getTextOfLatestToast());
        h.play("gsm 7101 21001");
        // While paused with Background on, the listener still writes the Base row for the new
        // cell.
        assertTrue(count(Harness.fileLines("cell"), ",Base,") > 0 && count(Harness.fileLines("cell"), ",7101,21001,") > 0);
        h.controller.resume();
        h.play("menu menuAllowBackground");
        assertFalse(item(h, R.id.menuAllowBackground).isChecked());
        h.controller.pause();
        h.play("gsm 7102 21310");
        // With Background off, pausing stops the listeners, so this cell never reaches the log.
        assertEquals(0, count(Harness.fileLines("cell"), ",7102,21310,"));
        h.controller.resume();
        h.destroy();
    }

    @Test
    public void centerTimingAdvanceAirplaneFlushAndUscItems() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM EDGE T-Mobile");
        TouchTest.Requests requests = TouchTest.Requests.record();
        try {
            // Center: off, fixes leave the camera; on again, it goes to the last fix
            assertTrue(item(h, R.id.menuCenter).isChecked());
            h.play("fix gps 47.6205 -122.3493 10 5 0 0");
            assertEquals(47.6205, h.map().getCameraPosition().target.latitude, 1e-9);
            h.play("menu menuCenter");
            assertFalse(item(h, R.id.menuCenter).isChecked());
            h.phone.advanceTo(6);
            h.play("fix gps 47.6100 -122.3400 10 5 0 0");
            // With Center off, the camera stays at the first fix.
            assertEquals(47.6205, h.map().getCameraPosition().target.latitude, 1e-9);
            h.play("menu menuCenter");
            assertTrue(item(h, R.id.menuCenter).isChecked());
            // Turning Center back on jumps to the latest fix at once, without waiting for a new
            // one.
            assertEquals(47.6100, h.map().getCameraPosition().target.latitude, 1e-9);

            // Timing Advance: off clears the timing-advance circles, on again pings the two URLs
            h.play("cellinfo gsm reg mcc=310 mnc=260 lac=7101 cid=21001 arfcn=131 bsic=17 rssi=-75 ber=0 ta=1");
            // The ta=1 reading added timing-advance circles. This count is the baseline that
            // turning the item off must shrink.
            int circles = h.map().getCircles().size();
            assertTrue(item(h, R.id.menuTimingAdvance).isChecked());
            h.play("menu menuTimingAdvance");
            assertFalse(item(h, R.id.menuTimingAdvance).isChecked());
            assertTrue(circles + " -> " + h.map().getCircles(), h.map().getCircles().size() < circles);
            assertTrue(requests.pings().isEmpty());
            h.play("menu menuTimingAdvance");
            assertTrue(item(h, R.id.menuTimingAdvance).isChecked());
            assertEquals(List.of("/ping1", "/ping2"), requests.awaitPings(2));
        } finally {
            // Requests replaces the JVM-wide proxy selector, so it is restored even when an
            // assertion fails.
            requests.stop();
        }

        // Airplane: opens the system setting; the check mirrors the system
        while (shadowOf(h.activity).getNextStartedActivity() != null) { }
        assertFalse(item(h, R.id.menuAirplane).isChecked());
        h.play("airplane on");
        // The check follows the system's airplane state, not clicks on the item.
        assertTrue(item(h, R.id.menuAirplane).isChecked());
        h.play("menu menuAirplane");
        assertEquals("android.settings.AIRPLANE_MODE_SETTINGS", shadowOf(h.activity).getNextStartedActivity().getAction());

        // Flush hides the action bar
        assertTrue(h.activity.getActionBar().isShowing());
        h.play("menu menuFlush");
        assertFalse(h.activity.getActionBar().isShowing());

        // USC1 and USC2 need CALL_PHONE, which is asked for only in debug mode: nothing is dialled or sent
        int broadcasts = shadowOf(h.app).getBroadcastIntents().size();
        h.play("menu menuUSC1");
        h.play("menu menuUSC2");
        assertNull(shadowOf(h.activity).getNextStartedActivity());
        for (Intent sent : shadowOf(h.app).getBroadcastIntents().subList(broadcasts, shadowOf(h.app).getBroadcastIntents().size()))
            assertNotEquals("android.provider.Telephony.SECRET_CODE", sent.getAction());
        h.destroy();
    }
}
