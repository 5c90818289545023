/*
 * Runs the app with no base station table file and checks that lookups still work. The activity is
 * launched step by step: create, answer the permission request while paused, then resume. After
 * that, a GSM cell gets no table marker but keeps its tower lookup position in h.line(7). A CDMA
 * base shows the phone's own coordinates with no TBL tag, or N/A when those are zero.
 */
package com.gardarel.celltracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import com.example.myandroid.R;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import standin.Phone;

/** Without a base station table file the table is empty; the tower lookup still works. */
@RunWith(RobolectricTestRunner.class)
public class BaseStationTableMissingTest {
    @Test
    public void missingTableFileGivesEmptyTable() throws Exception {
        // Harness.launch places the sample table, so this test starts the activity the same way without it.
        Harness.server();
        // The harness is built directly rather than launched, so the sample table is never placed;
        // the check below proves the file is absent before the activity can read it.
        Harness h = new Harness();
        assertFalse(new File(Environment.getExternalStorageDirectory(), h.app.getString(R.string.BaseFileName)).exists());
        // The operator event is played with no activity yet, so the activity starts with MCC 310
        // and MNC 260 already known.
        h.phone.play(Phone.parse("0 operator 310260 GSM EDGE T-Mobile"), null);
        h.controller = Robolectric.buildActivity(CellTracker.class).create().start().resume().visible();
        h.activity = h.controller.get();
        Phone.settle();
        // Granting while paused and then resuming means the resume runs with the permissions held.
        ShadowActivity.PermissionsRequest request = shadowOf(h.activity).getLastRequestedPermission();
        h.controller.pause();
        shadowOf(h.app).grantPermissions(request.requestedPermissions);
        // A fresh int array is all zeros, and 0 is PERMISSION_GRANTED, so every requested
        // permission reads as granted.
        h.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        h.controller.resume();
        Phone.settle();

        h.play("fix gps 47.6100 -122.3200 40 5 0 0");
        h.play("cellinfo gsm reg mcc=310 mnc=260 lac=7101 cid=21001 arfcn=131 bsic=17 rssi=-75 ber=0");
        // Only table markers have two spaces in their title, so with no table none may exist.
        assertTrue(h.map().getMarkers().stream().noneMatch(m -> "GSM: 310:260  7101:21001".equals(m.getTitle())));
        assertTrue(h.line(7), h.line(7).startsWith("GSM  47.60620 -122.33210 s 1500 R I 7101:21001"));
        h.play("cdma 3011 47.6257 -122.3156 4153 5");
        // The phone's 47.6257 comes back as 47.62569 after its own unit conversion; no TBL tag
        // means the table played no part.
        assertTrue(h.line(6), h.line(6).startsWith("BASE 47.62569 -122.31562 d 1775 N "));
        assertFalse(h.line(6), h.line(6).contains("TBL"));
        // Zero coordinates and no table entry leave no position to show.
        h.play("cdma 3021 0 0 4153 5");
        assertTrue(h.line(6), h.line(6).startsWith("BASE N/A"));
        h.destroy();
    }
}
