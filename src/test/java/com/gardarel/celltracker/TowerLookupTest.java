package com.gardarel.celltracker;

import static org.junit.Assert.*;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.NetworkServer;

/** The tower lookup over the network (stand-in server, stubs/host/data/towers.txt). */
@RunWith(RobolectricTestRunner.class)
public class TowerLookupTest {

    static List<String[]> mmapRows(String cell) throws Exception {
        // The pattern requires a numeric id, the source Mmap and the two cell fields as adjacent
        // columns. A split limit of -1 keeps empty trailing columns, so indexes still line up with
        // the header.
        return Harness.fileLines("cell").stream().filter(l -> l.matches("\\d+,Mmap,.*," + cell + ",.*"))
                .map(l -> l.split(",", -1)).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void towerPositionOnLinesMapAndMmapRow() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM LTE T-Mobile");
        h.play("gsm 7101 21001");
        assertEquals("GSM  47.60620 -122.33210 s 1500 R L 7101:21001", h.shown(7));
        Marker m = h.map().getMarkers().stream().filter(x -> "GSM: 310:260 7101:21001".equals(x.getTitle())).findFirst().get();
        assertEquals(47.6062, m.getPosition().latitude, 1e-9);
        assertEquals(-122.3321, m.getPosition().longitude, 1e-9);
        Circle range = h.map().getCircles().stream().filter(c -> String.valueOf(c.getTag()).startsWith("GSM: 310:260 7101:21001")).findFirst().get();
        assertEquals(1500, range.getRadius(), 0.01);
        // Columns are found by header name, so a reordered header does not break the checks.
        List<String> header = Arrays.asList(Harness.fileLines("cell").get(0).split(","));
        String[] row = mmapRows("7101,21001").get(0);
        assertEquals("47.606200", row[header.indexOf("mmap_Lat")]);
        assertEquals("-122.332100", row[header.indexOf("mmap_Lon")]);
        assertEquals("1500", row[header.indexOf("mmap_Accuracy")]);

        h.play("lte 11001 41100802");
        assertEquals("LTE  47.61490 -122.33800 s 900 R L 11001:41100802", h.shown(8));
        assertTrue(h.map().getMarkers().stream().anyMatch(x -> "LTE: 310:260 11001:41100802".equals(x.getTitle())));
        h.play("cdma 3011 47.6257 -122.3156 4153 5");
        // For the input 3011, lat, lon, 4153, 5, the line shows the last two numbers, then the
        // first: 4153:5:3011.
        assertEquals("CDMA 47.62570 -122.31560 s 2000 R L 4153:5:3011", h.shown(7));
        h.destroy();
    }

    @Test
    public void lookupFailuresShownByStatus() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM LTE T-Mobile");
        h.play("gsm 7101 29999");
        assertEquals("GSM  NOT FOUND 7101:29999", h.shown(7));
        h.play("lte 11001 41199999");
        assertEquals("LTE  NOT FOUND 11001:41199999", h.shown(8));
        Harness.server().stop();
        try {
            h.play("gsm 7101 21002");
            // With the server stopped, the request fails with an I/O error and no marker is added.
            assertEquals("GSM  I/O EXP 7101:21002", h.shown(7));
            assertTrue(h.map().getMarkers().stream().noneMatch(x -> "GSM: 310:260 7101:21002".equals(x.getTitle())));
        } finally {
            // The server is restarted on port 8399 even if an assertion fails.
            NetworkServer.start(8399);
        }
        h.destroy();
    }

    @Test
    public void repeatedLookupOfOneCellSkippedEightTimes() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM EDGE T-Mobile");
        String batch = "cellinfo gsm reg mcc=310 mnc=260 lac=7101 cid=21002 arfcn=128 bsic=21 rssi=-79 ber=0";
        for (int i = 1; i <= 9; i++) {
            h.play(batch);
            // The first batch sends a lookup, and the next eight repeats are skipped, so there is
            // still one row.
            assertEquals("batch " + i, 1, mmapRows("7101,21002").size());
        }
        h.play(batch); // the ninth repeat is sent again
        assertEquals(2, mmapRows("7101,21002").size());
        h.destroy();
    }
}
