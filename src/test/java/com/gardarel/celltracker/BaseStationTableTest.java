package com.gardarel.celltracker;

import static org.junit.Assert.*;

import com.google.android.gms.maps.model.Marker;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The base station table (stubs/host/data/basestations.txt) and CDMA base coordinates on line 6. */
@RunWith(RobolectricTestRunner.class)
public class BaseStationTableTest {
    static final String FIX = "fix gps 47.6100 -122.3200 40 5 0 0";

    @Test
    public void tableLookupsForGsmLteAndCdma() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM LTE T-Mobile");
        h.play(FIX);
        h.play("cellinfo gsm reg mcc=310 mnc=260 lac=7101 cid=21001 arfcn=131 bsic=17 rssi=-75 ber=0");
        Marker gsm = h.marker("GSM: 310:260  7101:21001"); // table markers have two spaces
        assertEquals(47.6062, gsm.getPosition().latitude, 1e-9);
        assertEquals(-122.3321, gsm.getPosition().longitude, 1e-9);
        h.play("cellinfo lte reg mcc=310 mnc=260 tac=11001 ci=41100801 pci=101 earfcn=5110 rssi=-67 rsrp=-95 rsrq=-10");
        Marker lte = h.marker("LTE: 310:260  11001:41100801");
        assertEquals(47.6205, lte.getPosition().latitude, 1e-9);
        assertEquals(-122.3493, lte.getPosition().longitude, 1e-9);
        h.play("cdma 3011 0 0 4153 5"); // no coordinates from the phone: all from the table
        assertEquals("BASE 47.62570 -122.31560 d 1776 N (TBL)", h.shown(6));
        // not in the table
        h.play("cellinfo gsm reg mcc=310 mnc=260 lac=7101 cid=29999 arfcn=136 bsic=9 rssi=-83 ber=1");
        assertNull(h.marker("GSM: 310:260  7101:29999"));
        h.play("cdma 3099 0 0 4153 5");
        assertEquals("BASE N/A", h.shown(6));
        h.destroy();
    }

    @Test
    public void cdmaCoordinatesDecodedSwappedAndCorrected() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 CDMA 1xRTT Carrier");
        h.play(FIX);
        // 3099 and 3098 are not in the table: line 6 shows the phone's coordinates (quarter arc seconds)
        h.play("cdma 3099 47.6257 -122.3156 4153 5");
        assertEquals("BASE 47.62569 -122.31562 d 1775 N", h.shown(6));
        h.play("cdma 3098 -122.3156 47.6257 4153 5"); // latitude and longitude the wrong way round
        assertEquals("BASE 47.62569 -122.31562 d 1775 N", h.shown(6));
        // latitude field holding the low 16 bits of each coordinate: completed from the last fix
        h.play("cdma 3097 36988.9945833333 -122.3156 4153 5");
        assertEquals("BASE 47.62569 -122.31562 d 1775 N (FXD)", h.shown(6));
        h.destroy();
    }

    @Test
    public void repeatedLookupAnsweredLikeTheFirst() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 CDMA 1xRTT Carrier");
        h.play(FIX);
        String signal = " dbm=-84 ecio=-70 evdodbm=-88 evdoecio=-80 evdosnr=6";
        h.play("cdma 3011 0 0 4153 5");
        assertEquals("BASE 47.62570 -122.31560 d 1776 N (TBL)", h.shown(6));
        h.play("cellinfo cdma reg sid=4153 nid=5 bid=3011" + signal); // same cell again: a hit
        assertEquals("BASE 47.62570 -122.31560 d 1776 N (TBL)", h.shown(6));
        h.play("cellinfo cdma reg sid=4153 nid=5 bid=3099" + signal); // a miss, then the same miss again
        assertEquals("BASE N/A", h.shown(6));
        h.play("cellinfo cdma reg sid=4153 nid=5 bid=3099 lat=47.6257 lon=-122.3156" + signal);
        assertEquals("BASE 47.62569 -122.31562 d 1775 N", h.shown(6));
        h.destroy();
    }
}
