/*
 * Plays cell info batches and checks what the app derives from them: the shown rows, table and
 * tower markers, the timing-advance circle and CellInfo rows in the cell log. A batch joins
 * several cells with " | ", and only the cell marked reg fills the shown rows. The last test
 * counts CellInfo rows while the main looper clock moves, to show when the timed scan runs after
 * each kind of callback.
 */
package com.gardarel.celltracker;

import static org.junit.Assert.*;

import com.google.android.gms.maps.model.Circle;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Cell info batches from onCellInfoChanged and the timed scan. */
@RunWith(RobolectricTestRunner.class)
public class CellInfoTest {
    static final String FIX = "fix gps 47.6100 -122.3200 40 5 0 0";
    static final String LTE = "cellinfo lte reg mcc=310 mnc=260 tac=11001 ci=41100801 pci=101 earfcn=5110 rssi=-67 rsrp=-95 rsrq=-10 rssnr=12 cqi=9 ta=6";
    static final String GSM = "cellinfo gsm reg mcc=310 mnc=260 lac=7101 cid=21001 arfcn=131 bsic=17 rssi=-75 ber=0 ta=1";

    /** The newest timing-advance circle (its tag has "TA n: r m"). */
    static Circle taCircle(Harness h) {
        // The filter keeps circles whose tag has a TA line, and reduce keeps the last in list
        // order; null when there is none.
        return h.map().getCircles().stream().filter(c -> String.valueOf(c.getTag()).contains("\nTA ")).reduce((a, b) -> b).orElse(null);
    }

    @Test
    public void lteBatchFillsLinesMarkersAndCircle() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM LTE T-Mobile");
        h.play(FIX);
        h.play("data CONNECTED LTE");
        h.play(LTE);
        // The CI in shown(11) is printed in hex as well: 41100801 = 0x2732601.
        assertEquals("LTE EARFCN 5110 TA  6 LTE", h.shown(3));
        assertEquals("LTE  47.62050 -122.34930 s 800 R I 11001:41100801", h.shown(8));
        assertEquals("LTE 310:260 11001:41100801 (0x2732601) 101", h.shown(11));
        assertEquals("LTE SS  -67  RP -95 RQ -10 SN  12.0 CQ 9 (C)", h.shown(12));
        // Both markers exist for one cell: the table's title has two spaces after the MCC:MNC pair
        // and the tower lookup's has one.
        assertNotNull(h.marker("LTE: 310:260  11001:41100801")); // table
        assertNotNull(h.marker("LTE: 310:260 11001:41100801"));  // tower lookup
        // 6 steps × 149.853 m = 899.118 m, centred on the fix latitude 47.61 rather than on the
        // tower.
        Circle ta = taCircle(h); // drawn around the phone: 6 steps of 149.853 m
        assertEquals(47.61, ta.getCenter().latitude, 1e-9);
        assertEquals(899.1, ta.getRadius(), 0.1);
        assertTrue(String.valueOf(ta.getTag()), String.valueOf(ta.getTag()).startsWith("LTE: 310:260  11001:41100801\nTA 6: 899 m\n"));
        h.destroy();
    }

    @Test
    public void gsmCdmaWcdmaAndNrBatchesAfterLte() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM LTE T-Mobile");
        h.play(FIX);
        h.play(LTE);
        h.play("data CONNECTED EDGE");
        // The second GSM cell is not marked reg, so only 21001 (0x5209) fills the rows.
        h.play(GSM + " | gsm mcc=310 mnc=260 lac=7101 cid=21002 arfcn=128 bsic=21 rssi=-93");
        assertEquals("GSM  310:260 7101:21001 (0x5209) SW", h.shown(1));
        assertEquals("GSM  dBm -75 BER 0", h.shown(2));
        assertEquals("GSM  47.60620 -122.33210 s 1500 R I 7101:21001", h.shown(7));
        assertNotNull(h.marker("GSM: 310:260  7101:21001"));
        // TA 1 at 554 m a step gives a 554 m radius.
        assertEquals(554, taCircle(h).getRadius(), 0.1); // GSM: 554 m a step
        h.play("signal gsm rssi=-75 ber=0 ta=1");
        // The signal event redraws shown(3) from the GSM cell alone, so the EARFCN of the earlier
        // LTE cell must be gone.
        assertEquals("GSM ARFCN 131 BSIC 17 TA  1 EDGE", h.shown(3)); // no LTE EARFCN left over

        h.play("data CONNECTED 1xRTT");
        h.play("cellinfo cdma reg sid=4153 nid=5 bid=3011 lat=47.6257 lon=-122.3156 dbm=-84 ecio=-70 evdodbm=-88 evdoecio=-80 evdosnr=6");
        // The BID is shown as four hex digits: 3011 = 0x0BC3.
        assertEquals("CDMA 4153:5:3011 (0x0BC3)", h.shown(1));
        // Ec/Io arrives in tenths of a dB, so ecio=-70 shows as -7.0.
        assertEquals("CDMA dBm  -84  EcIo -7.0", h.shown(2));
        assertEquals("EvDo dBm  -88 EcIo -80 SNR  6 1xRTT", h.shown(3));
        assertEquals("CDMA 47.62570 -122.31560 s 2000 R I 4153:5:3011", h.shown(7));
        assertNotNull(h.marker("CDMA: 4153:5:3011"));

        h.play("cellinfo wcdma reg mcc=310 mnc=260 lac=7101 cid=21002 psc=33 uarfcn=4385 rssi=-80 ber=0 rscp=-90 ecno=-8");
        assertEquals("GSM  310:260 7101:21002:33 (0x520A)", h.shown(1));
        // Columns are found by name in the header of the first cell file, so the checks hold if
        // the column order changes.
        List<String> header = Arrays.asList(Harness.fileLines("cell").get(0).split(","));
        String[] row = lastRow("CellInfo");
        assertEquals("21002", row[header.indexOf("CID")]);
        assertEquals("33", row[header.indexOf("PSC")]);
        h.play("data CONNECTED UMTS");
        assertEquals("WCDMA UARFCN 4385 UMTS", h.shown(3));

        // 5G NSA: the LTE anchor and the NR cell in one batch
        h.play(LTE + " | nr reg mcc=310 mnc=260 tac=11001 nci=123456789 pci=501 nrarfcn=126400 ssrsrp=-102 ssrsrq=-12 sssinr=8 csirsrp=-100 csirsrq=-11 csisinr=9");
        // In the NSA batch the NR cell takes shown(11): 123456789 = 0x75BCD15 with PCI 501.
        // shown(12) takes its CSI values (-100, -11, 9), not the SS ones.
        assertEquals("LTE 310:260 11001:123456789 (0x75BCD15) 501", h.shown(11));
        assertTrue(h.line(12), h.line(12).contains(" RP -100 RQ -11 SN   9.0 "));
        h.destroy();
    }

    @Test
    public void timedScanReadsAllCellInfoAfterItsDelay() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM EDGE T-Mobile");
        h.play(GSM);
        // 61 s lets the scan posted at registration run first, so the count taken next is a clean
        // starting point.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS); // the scan posted when the listener was registered
        long rows = cellInfoRows();
        // onCellInfoChanged writes its row at once and moves the scan to 60 s out, so 59 s adds
        // nothing and 2 s more adds the scan's row.
        h.play(GSM); // onCellInfoChanged: one row, and the next scan in 60 s
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertEquals(rows + 1, cellInfoRows());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(rows + 2, cellInfoRows());
        // A location change brings the scan forward to 5 s: no row at 4 s, one by 6 s.
        h.play("gsm 7101 21002"); // onCellLocationChanged: the next scan in 5 s
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(rows + 2, cellInfoRows());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(rows + 3, cellInfoRows());
        h.destroy();
    }

    static long cellInfoRows() throws Exception {
        // A CellInfo row is a numeric id followed by the reason.
        return Harness.fileLines("cell").stream().filter(l -> l.matches("\\d+,CellInfo,.*")).count();
    }

    static String[] lastRow(String reason) throws Exception {
        // The -1 limit keeps trailing empty fields, so indexes match the header columns.
        return Harness.fileLines("cell").stream().filter(l -> l.matches("\\d+," + reason + ",.*"))
                .reduce((a, b) -> b).orElseThrow().split(",", -1);
    }
}
