/*
 * Checks touch handling: taps write Touch rows, send two pings and trigger a rescan four seconds
 * later, and a second tap within a second is ignored. Long presses on some screen lines toggle the
 * action bar or brighten the screen, which dims again 30 s later. Requests observes the pings by
 * becoming the JVM's default ProxySelector, which the HTTP client asks for every URI. Callers must
 * pair record with stop so later tests get the old selector back.
 */
package com.gardarel.celltracker;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Taps, long presses, the screen dimmer, and the pings to the two URLs. */
@RunWith(RobolectricTestRunner.class)
public class TouchTest {
    /** The app's HTTP requests, as the JDK asks the proxy selector for each (no proxy is used). */
    static class Requests extends ProxySelector {
        /**
         * The selector in force when record ran, restored by stop.
         */
        private final ProxySelector before = ProxySelector.getDefault();
        /**
         * Synchronized because select runs on the request threads while the test thread reads the
         * list.
         */
        private final List<String> paths = Collections.synchronizedList(new ArrayList<>());

        static Requests record() {
            Requests r = new Requests();
            ProxySelector.setDefault(r);
            return r;
        }

        @Override
        public List<Proxy> select(URI uri) {
            // Only the path is kept; host and query are dropped.
            paths.add(uri.getPath());
            // NO_PROXY lets the request connect directly.
            return List.of(Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) { }

        List<String> pings() {
            // A synchronizedList must be locked by hand while it is streamed, or a concurrent add
            // could break the iteration.
            synchronized (paths) {
                return paths.stream().filter(p -> p.startsWith("/ping")).collect(Collectors.toList());
            }
        }

        /** The pings once there are n of them (PingTask runs on the AsyncTask pool; 10 s at most), and no more. */
        List<String> awaitPings(int n) throws InterruptedException {
            // At most 200 polls of 50 ms each, which is the 10 s limit.
            for (int i = 0; i < 200 && pings().size() < n; i++) Thread.sleep(50);
            // The extra wait lets any surplus ping arrive, so the caller's size check also catches
            // too many.
            Thread.sleep(200);
            return pings();
        }

        void stop() { ProxySelector.setDefault(before); }
    }

    /**
     * Same substring count as MenuTest.count.
     */
    static long count(List<String> lines, String part) {
        return lines.stream().filter(l -> l.contains(part)).count();
    }

    @Test
    public void tapWritesATouchRowPingsAndRescans() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM EDGE T-Mobile");
        Requests requests = Requests.record();
        try {
            h.play("cellinfo gsm reg mcc=310 mnc=260 lac=7101 cid=21001 arfcn=131 bsic=17 rssi=-75 ber=0 ta=1");
            h.phone.advanceTo(61); // the first timed scan (60 s after the first cell info) is done
            // The number of scans so far is the baseline for the rescan check.
            long scans = count(Harness.fileLines("cell"), "(GetAllCellInfo)");
            h.play("touch 200 300");
            assertEquals(1, count(Harness.fileLines("cell"), ",Touch,"));
            assertEquals(List.of("/ping1", "/ping2"), requests.awaitPings(2));
            h.play("touch 210 310"); // within a second: ignored
            assertEquals(1, count(Harness.fileLines("cell"), ",Touch,"));
            // The ignored tap sent no ping either.
            assertEquals(2, requests.awaitPings(2).size());
            h.phone.advanceTo(64.5);
            // The tap came at 61 s, so its rescan is due at 65 s: none by 64.5, one more by 65.5.
            assertEquals(scans, count(Harness.fileLines("cell"), "(GetAllCellInfo)"));
            h.phone.advanceTo(65.5); // the rescan 4 s after the tap
            assertEquals(scans + 1, count(Harness.fileLines("cell"), "(GetAllCellInfo)"));
            h.play("touch 200 300"); // later: handled again
            assertEquals(2, count(Harness.fileLines("cell"), ",Touch,"));
            // Each handled tap sends both pings, making four.
            assertEquals(4, requests.awaitPings(4).size());
        } finally {
            requests.stop();
        }
        h.destroy();
    }

    @Test
    public void longPressesToggleTheActionBarAndBrightenTheDimmedScreen() throws Exception {
        Harness h = Harness.launch(true);
        for (int line = 1; line <= 3; line++) {
            h.play("longclick " + line);
            assertFalse(h.activity.getActionBar().isShowing());
            h.play("longclick " + line);
            assertTrue(h.activity.getActionBar().isShowing());
        }
        // The window starts at full brightness.
        assertEquals(1.0f, h.activity.getWindow().getAttributes().screenBrightness, 0);
        h.phone.advanceTo(29);
        assertEquals(1.0f, h.activity.getWindow().getAttributes().screenBrightness, 0);
        h.phone.advanceTo(31); // 30 s after the last brightening
        assertEquals(0.3f, h.activity.getWindow().getAttributes().screenBrightness, 0);
        for (int line = 4; line <= 9; line++) h.play("longclick " + line);
        h.play("longclick 2");
        assertFalse(h.activity.getActionBar().isShowing());
        assertEquals(0.3f, h.activity.getWindow().getAttributes().screenBrightness, 0);
        // Shows the bar again, which the final check relies on.
        h.play("longclick 2");
        for (int line = 10; line <= 13; line++) {
            h.play("longclick " + line);
            assertEquals(1.0f, h.activity.getWindow().getAttributes().screenBrightness, 0);
            h.phone.advanceTo(31 + 31 * (line - 9));
            assertEquals(0.3f, h.activity.getWindow().getAttributes().screenBrightness, 0);
        }
        assertTrue(h.activity.getActionBar().isShowing());
        h.destroy();
    }
}
