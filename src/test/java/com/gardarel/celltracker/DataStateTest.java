package com.gardarel.celltracker;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Data connection state: toast, a Data row, and the LTE values reset off LTE. */
@RunWith(RobolectricTestRunner.class)
public class DataStateTest {

    @Test
    public void dataStateToastAndLteValuesResetOffLte() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM LTE T-Mobile", "lte 11001 41100801",
                "cellinfo lte reg mcc=310 mnc=260 tac=11001 ci=41100801 pci=101 earfcn=5110 rssi=-67 rsrp=-95 rsrq=-10 rssnr=12 cqi=9 ta=6");
        h.play("data CONNECTED LTE");
        assertEquals("DATA connected LTE", ShadowToast.getTextOfLatestToast());
        assertEquals("LTE EARFCN 5110 TA  6 LTE", h.shown(3));
        assertTrue(h.line(11), h.line(11).startsWith("LTE 310:260 11001:41100801 (0x2732601) "));
        assertEquals("LTE SS  -67  RP -95 RQ -10 SN  12.0 CQ 9 (S)", h.shown(12));
        // Counted before the switch so the later check proves that exactly one Data row is added,
        // whatever launch already wrote.
        long dataRows = Harness.fileLines("cell").stream().filter(l -> l.matches("\\d+,Data,.*")).count();
        h.play("data CONNECTED EDGE");
        assertEquals("DATA connected EDGE", ShadowToast.getTextOfLatestToast());
        assertEquals("LTE EARFCN 5110 TA  * EDGE", h.shown(3));
        assertEquals("2G 310:260", h.shown(11));
        assertEquals("2G EDGE", h.shown(12));
        assertEquals(dataRows + 1, Harness.fileLines("cell").stream().filter(l -> l.matches("\\d+,Data,.*")).count());
        h.play("data DISCONNECTED EDGE");
        assertEquals("DATA disconnected EDGE", ShadowToast.getTextOfLatestToast());
        h.destroy();
    }
}
