/*
 * Plays battery, power-connection and airplane-mode events and checks the status text in
 * h.line(10). It also checks that a low charge, a hot battery or the system low-battery broadcast
 * each end the app. Each exit case must show a toast and an exit toast and write its reason as the
 * last log row. Every exit case launches a fresh activity on cleared files, so the last row read
 * always belongs to that case.
 */
package com.gardarel.celltracker;

import static org.junit.Assert.*;

import android.content.Intent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import standin.Phone;

/**
 * Battery, power and airplane broadcasts on line 10; exits on low battery or heat. An exit posts
 * Runtime.exit 10 s later: these tests never run the clock after one.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryTest {
    /**
     * Runs before each test so CellRows.reasons sees only rows this test wrote.
     */
    @Before
    public void clearFiles() {
        CellRows.clearFiles();
    }

    @Test
    public void batteryPowerAndAirplaneShowOnLine10() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM LTE T-Mobile", "battery 78 none 3.92 29.5");
        assertTrue(h.line(10), h.line(10).startsWith("BAT 78% 3.92 V 29.5 C  (SIM: 310260)"));
        h.play("power connected");
        // The prefix follows the plug type: ac gives PWR, usb gives USB, wireless gives WiF and
        // none gives BAT. The voltage is printed without trailing zeros, so 4.10 shows as 4.1.
        h.play("battery 79 ac 4.10 31");
        assertTrue(h.line(10), h.line(10).startsWith("PWR 79% 4.1 V 31 C  (SIM: 310260)"));
        h.play("battery 79 usb 4.05 30.5");
        assertTrue(h.line(10), h.line(10).startsWith("USB 79% 4.05 V 30.5 C "));
        h.play("battery 80 wireless 4.05 30.5");
        assertTrue(h.line(10), h.line(10).startsWith("WiF 80% 4.05 V 30.5 C "));
        h.play("power disconnected");
        h.play("battery 80 none 3.95 30");
        assertTrue(h.line(10), h.line(10).startsWith("BAT 80% 3.95 V 30 C "));

        String before = h.line(10);
        h.play("airplane on");
        assertTrue(ShadowToast.showedToast("AIRPLANE_MODE ON"));
        // Airplane mode redraws the row even though the battery values are unchanged, so the text
        // differs after the shared BAT prefix.
        assertNotEquals(before, h.line(10)); // redrawn
        assertTrue(h.line(10), h.line(10).startsWith("BAT 80% 3.95 V 30 C "));
        h.play("airplane off");
        assertTrue(ShadowToast.showedToast("AIRPLANE_MODE OFF"));
        h.destroy();
    }

    @Test
    public void lowBatteryAndHeatEndTheAppWithTheirReason() throws Exception {
        // Each case holds the battery event to play (null means send the system broadcast
        // instead), the expected toast text, and the reason code of the last row.
        String[][] cases = {
                {"battery 9 none 3.51 29", "Battery low (9% 3.51 V)", "Blow"},
                {"battery 60 none 3.85 55", "Battery too hot (55.0 C)", "Thigh"},
                {null, "Battery low", "Vlow"}, // ACTION_BATTERY_LOW
        };
        for (String[] c : cases) {
            // Cleared per case, otherwise the last reason read could come from the previous
            // launch.
            CellRows.clearFiles();
            Harness h = Harness.launch(true, "operator 310260 GSM LTE T-Mobile", "battery 50 none 3.8 30");
            if (c[0] != null) {
                h.play(c[0]);
            } else {
                // The broadcast goes through the app, and Phone.settle then runs the queued work
                // so the receiver has acted before the checks.
                h.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
                Phone.settle();
            }
            assertTrue(c[1], ShadowToast.showedToast(c[1]));
            assertTrue(c[1], ShadowToast.showedToast("Exiting: " + c[1]));
            assertEquals(c[2], CellRows.reasons().get(CellRows.reasons().size() - 1));
            // the log is closed and the listeners stopped: a new cell changes nothing
            h.play("gsm 7101 21001");
            assertEquals(c[2], CellRows.reasons().get(CellRows.reasons().size() - 1));
            assertFalse(h.line(1), h.line(1).contains("7101:21001"));
            h.destroy();
        }
    }
}
