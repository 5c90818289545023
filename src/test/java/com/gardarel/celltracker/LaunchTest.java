package com.gardarel.celltracker;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void gsmCellShowsOnLine1AndLogsARow() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM EDGE T-Mobile");
        h.play("gsm 7101 21001");
        assertTrue(h.line(1), h.line(1).contains("7101:21001"));
        assertTrue(h.line(7), h.line(7).contains("47.60620 -122.33210"));
        assertTrue(Harness.fileLines("cell").stream().anyMatch(l -> l.contains(",Base,") && l.contains(",7101,21001,")));
        h.destroy();
    }
}
