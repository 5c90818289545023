/*
 * Launches with permissions granted and a battery state played beforehand. It then checks the
 * permission request, the thirteen display lines, the map and its zoom, the IP and battery lines,
 * the base station table load and the first two lines of the cell log.
 */
package com.gardarel.celltracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import com.example.myandroid.R;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The screen, the permission request and the base station table at launch. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsLinesAndMapAsksPermissionsAndLoadsTable() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM LTE T-Mobile", "battery 78 none 3.92 29.5");

        ShadowActivity.PermissionsRequest asked = shadowOf(h.activity).getLastRequestedPermission();
        assertEquals(0, asked.requestCode);
        // Compared as a list, so both the set and the order of the four requested permissions are
        // fixed, under request code 0.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(asked.requestedPermissions));

        for (int n = 1; n <= 13; n++) assertNotNull("line " + n, h.line(n));
        View map = h.activity.findViewById(R.id.map);
        assertEquals(View.VISIBLE, map.getVisibility());
        assertNotNull(h.map());
        // A zoom of 11 shows that the app's own camera setting reached the map.
        assertEquals(11.0f, h.map().getCameraPosition().zoom, 0f); // the map is ready: the app's zoom is applied

        assertTrue(h.line(9), h.line(9).startsWith("IP "));
        assertTrue(h.line(10), h.line(10).startsWith("BAT 78% 3.92 V 29.5 C  (SIM: 310260)"));

        // the sample table has 7 antennas
        assertTrue(ShadowLog.getLogsForTag("doMapLoadBackground").stream()
                .anyMatch(l -> l.msg.equals("Made table of 7 base station antennas")));

        // granted storage opens the cell log with its header and a Resume row
        List<String> cell = Harness.fileLines("cell");
        assertTrue(cell.get(0), cell.get(0).startsWith("id,source,mUTC,connection,"));
        // Row ids start at 0, and the first row is Resume, written once the granted storage lets
        // the log open.
        assertTrue(cell.get(1), cell.get(1).startsWith("0,Resume,"));
        h.destroy();
    }
}
