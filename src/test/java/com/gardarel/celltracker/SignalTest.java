package com.gardarel.celltracker;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Signal strengths on lines 2 and 12, and the repeat filter. */
@RunWith(RobolectricTestRunner.class)
public class SignalTest {

    @Test
    public void signalStrengthsOnLines2And12() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM LTE T-Mobile", "lte 11001 41100801");
        h.play("data CONNECTED LTE");
        h.play("signal lte rssi=-67 rsrp=-95 rsrq=-10 rssnr=12 cqi=9 ta=6");
        assertEquals("VoLTE voice connection (GSM)", h.shown(2));
        assertEquals("LTE SS  -67  RP -95 RQ -10 SN  12.0 CQ 9 (S)", h.shown(12));
        h.play("data CONNECTED EDGE");
        h.play("gsm 7101 21001");
        h.play("signal gsm rssi=-79 ber=0 ta=2");
        assertEquals("GSM  dBm -79 BER 0", h.shown(2));
        assertEquals("2G EDGE", h.shown(12));
        h.play("signal gsm ber=99");
        // ber=99 with no rssi leaves no usable value, so N/A is shown.
        assertEquals("GSM  N/A", h.shown(2));
        h.play("data CONNECTED UMTS");
        assertEquals("3G UMTS", h.shown(12));
        h.play("cdma 3011 47.6257 -122.3156 4153 5");
        h.play("signal cdma dbm=-84 ecio=-70 evdodbm=-88 evdoecio=-80 evdosnr=6");
        // ecio=-70 is in tenths of a dB, so it is shown as -7.0.
        assertEquals("CDMA dBm  -84  EcIo -7.0", h.shown(2));
        h.destroy();
    }

    @Test
    public void repeatedSignalDroppedEightTimes() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM EDGE T-Mobile", "gsm 7101 21001");
        h.play("signal gsm rssi=-79 ber=0");
        String shownLine = h.line(2); // the spinner frame turns with every reading processed
        for (int i = 1; i <= 8; i++) {
            h.play("signal gsm rssi=-79 ber=0");
            // Each of the eight repeats is dropped, so the spinner frame does not turn and the
            // line stays the same.
            assertEquals("repeat " + i, shownLine, h.line(2));
        }
        h.play("signal gsm rssi=-79 ber=0");
        assertNotEquals("ninth repeat", shownLine, h.line(2));
        shownLine = h.line(2);
        // A changed value is handled at once, whatever the repeat count.
        h.play("signal gsm rssi=-81 ber=0");
        assertEquals("GSM  dBm -81 BER 0", h.shown(2));
        h.destroy();
    }
}
