package com.gardarel.celltracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Granted permissions start what they unlock. */
@RunWith(RobolectricTestRunner.class)
public class PermissionGrantTest {
    @Test
    public void grantsStartLoggingListenersAndTheMyLocationLayer() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM EDGE T-Mobile");
        ShadowActivity.PermissionsRequest asked = shadowOf(h.activity).getLastRequestedPermission();
        // READ_PHONE_STATE and CALL_PHONE are asked for only in debug mode
        assertEquals(List.of("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"),
                List.of(asked.requestedPermissions));
        // WRITE_EXTERNAL_STORAGE opened the cell log at once (Resume row), then onResume wrote its own
        List<String> cell = Harness.fileLines("cell");
        assertTrue(cell.get(0), cell.get(0).startsWith("id,source,mUTC,"));
        assertTrue(String.join("\n", cell), cell.get(1).startsWith("0,Resume,") && cell.get(2).startsWith("1,Resume,"));
        assertEquals(1, MenuTest.files("gps")); // and the GPS log
        // ACCESS_FINE_LOCATION: the map (ready before the answer) shows my location; listeners run
        assertTrue(h.map().isMyLocationEnabled());
        h.play("gsm 7101 21001");
        assertTrue(h.line(1), h.line(1).contains("7101:21001"));
        h.destroy();
    }

    @Test
    public void fineLocationGrantedBeforeTheMapArrivesTurnsOnMyLocationWhenItDoes() throws Exception {
        Harness h = new Harness();
        shadowOf(Looper.getMainLooper()).pause(); // the map is handed over on the main looper
        h.activity = Robolectric.buildActivity(CellTracker.class).create().get();
        String[] fine = {"android.permission.ACCESS_FINE_LOCATION"};
        shadowOf(h.app).grantPermissions(fine);
        h.activity.onRequestPermissionsResult(0, fine, new int[] {0});
        assertFalse(h.map().isMyLocationEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(h.map().isMyLocationEnabled());
    }
}
