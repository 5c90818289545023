package com.gardarel.celltracker;

import static org.junit.Assert.*;

import com.example.myandroid.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cell locations (GSM, LTE reported as GSM, CDMA), their sector digit and shift, operator parsing, repeats. */
@RunWith(RobolectricTestRunner.class)
public class CellLocationTest {
    static final String FIX = "fix gps 47.6100 -122.3200 40 5 0 0";

    @Test
    public void locationsShowCellTowerAndTablePosition() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM LTE T-Mobile");
        h.play(FIX);
        h.play("lte 11001 41100802");
        assertEquals("VoLTE 310:260 11001:41100802:0 (0x2732602)", h.shown(1));
        assertEquals("LTE  47.61490 -122.33800 s 900 R L 11001:41100802", h.shown(8));
        h.play("gsm 7101 21002");
        assertEquals("GSM  310:260 7101:21002 (0x520A) NW", h.shown(1));
        assertEquals("GSM  47.61040 -122.34200 s 1200 R L 7101:21002", h.shown(7));
        h.play("cdma 3011 47.6257 -122.3156 4153 5");
        assertEquals("CDMA 4153:5:3011 (0x0BC3)", h.shown(1));
        assertEquals("BASE 47.62570 -122.31560 d 1776 N (TBL)", h.shown(6));
        assertEquals("CDMA 47.62570 -122.31560 s 2000 R L 4153:5:3011", h.shown(7));
        h.destroy();
    }

    @Test
    public void gsmSectorDigitAndShiftWithinSite() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM EDGE T-Mobile");
        String[][] cases = {
                {"74561", "(0x12341) SW"},      // 24-bit CID: low nibble, site mask 0xF
                {"74563", "(0x12343) E  R"},    // same site, sector 1 -> 3: +2 wraps to -1
                {"74561", "(0x12341) SW L"},    // 3 -> 1: -2 wraps to +1
                {"74578", "(0x12352) NW"},      // other site: no shift
                {"21003", "(0x520B) E"},        // 16-bit CID: last decimal digit, no site mask
                {"21013", "(0x5215) E"},        // same digit, other cell: no shift without a mask
                {"16777218", "(0x1000002) NW"}, // 32-bit CID: low byte
                {"16777223", "(0x1000007)"},    // digit above 3: no sector
        };
        for (String[] c : cases) {
            h.play("gsm 7101 " + c[0]);
            assertEquals(c[0], "GSM  310:260 7101:" + c[0] + " " + c[1], h.shown(1));
        }
        h.destroy();
    }

    @Test
    public void cdmaSectorDigitFollowsCarrierFlags() throws Exception {
        Harness h = Harness.launch(true, "operator 312000 CDMA 1xRTT Carrier");
        String[][] cases = {
                {"4660 2 5", "CDMA 2:5:4660 (0x1234) NW"},      // SID 2 (Verizon list): bits 8-11
                {"4916 2 5", "CDMA 2:5:4916 (0x1334) E  L"},    // same site 2 -> 3
                {"4404 2 5", "CDMA 2:5:4404 (0x1134) SW L"},    // 3 -> 1 wraps to +1
                {"4916 2 5", "CDMA 2:5:4916 (0x1334) E  R"},    // 1 -> 3 wraps to -1
                {"4660 2 6", "CDMA 2:6:4660 (0x1234) NW"},      // other network: no shift
                {"4916 4120 5", "CDMA 4120:5:4916 (0x1334) E"}, // SID 4120 (Sprint list): bits 8-11
                {"4658 271 5", "CDMA 271:5:4658 (0x1232) NW"},  // SID 271 (US Cellular list): low nibble
                {"4660 4153 5", "CDMA 4153:5:4660 (0x1234)"},   // other carrier: no sector
        };
        for (String[] c : cases) {
            String[] id = c[0].split(" ");
            h.play("cdma " + id[0] + " 47.6 -122.3 " + id[1] + " " + id[2]);
            assertEquals(c[0], c[1], h.shown(1));
        }
        h.destroy();
    }

    @Test
    public void lteSectorFromCellIdOrPci() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM LTE T-Mobile");
        h.play("lte 11001 41100802"); // location: PSC 0, so the CI's low byte 0x02 gives sector 2
        assertEquals(R.drawable.cat_blue_150, h.marker("LTE: 310:260 11001:41100802").getIconResourceId());
        String lte = "cellinfo lte reg mcc=310 mnc=260 rsrp=-95 rsrq=-10 rssi=-67 earfcn=5110 ";
        h.play(lte + "tac=11001 ci=41100801 pci=101"); // PCI 101 gives 101 % 3 + 1 = 3
        assertEquals(R.drawable.circle_cyan_270, h.marker("LTE: 310:260  11001:41100801").getIconResourceId());
        h.play(lte + "tac=11001 ci=41100801 pci=0"); // PCI 0: CI low byte 0x01 gives 1
        assertEquals(R.drawable.circle_cyan_030, h.marker("LTE: 310:260  11001:41100801").getIconResourceId());
        h.play(lte + "tac=11002 ci=41100933 pci=0"); // CI low byte 0x65: low three bits 5, no sector
        assertEquals(R.drawable.circle_cyan, h.marker("LTE: 310:260  11002:41100933").getIconResourceId());
        h.destroy();
    }

    @Test
    public void operatorParsedIntoMccAndMnc() throws Exception {
        Harness h = Harness.launch(true, "operator 3102 GSM EDGE X");
        h.play("gsm 7101 21001");
        assertEquals("GSM  310:2 7101:21001 (0x5209) SW", h.shown(1));
        h.play("operator 310 GSM EDGE X"); // no MNC
        h.play("gsm 7101 21002");
        assertEquals("GSM  7101:21002 (0x520A) NW", h.shown(1));
        assertEquals("Bad cell ID (CDMA/GSM) GSM: 310:-1 7101:21002", h.line(7));
        h.play("operator 31x260 GSM EDGE X"); // not a number
        h.play("gsm 7101 21001");
        assertEquals("Bad cell ID (CDMA/GSM) GSM: -1:-1 7101:21001", h.line(7));
        h.destroy();
    }

    @Test
    public void repeatedLocationDroppedEightTimes() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM EDGE T-Mobile");
        long before = baseRows();
        for (int i = 1; i <= 9; i++) {
            h.play("gsm 7101 21003");
            assertEquals("event " + i, 1, baseRows() - before);
        }
        h.play("gsm 7101 21003"); // the ninth repeat is processed
        assertEquals(2, baseRows() - before);
        h.destroy();
    }

    static long baseRows() throws Exception {
        return Harness.fileLines("cell").stream().filter(l -> l.matches("\\d+,Base,.*,7101,21003,.*")).count();
    }
}
