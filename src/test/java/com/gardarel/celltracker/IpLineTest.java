package com.gardarel.celltracker;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11: the local and the external address on line 9. */
@RunWith(RobolectricTestRunner.class)
public class IpLineTest {
    @Test
    public void line9ShowsLocalAndExternalAddress() throws Exception {
        // the external address is the one the stand-in server saw: this machine's loopback
        String external = InetAddress.getLoopbackAddress().getHostAddress();
        String local = "";
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                if (local.isEmpty() && !a.isLoopbackAddress() && a.getHostAddress().contains(".")) local = a.getHostAddress();
            }
        }
        Harness h = Harness.launch(true, "operator 310260 GSM LTE T-Mobile");
        assertEquals("IP " + local + " " + external, h.line(9).substring(0, h.line(9).length() - 2));
        h.destroy();
    }
}
