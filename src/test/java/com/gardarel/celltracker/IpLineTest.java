package com.gardarel.celltracker;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/** The local and the external address on line 9. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the second test stops the stand-in server
public class IpLineTest {
    @Test
    public void line9ShowsLocalAndExternalAddress() throws Exception {
        // the external address is the one the stand-in server saw: this machine's loopback
        String external = InetAddress.getLoopbackAddress().getHostAddress();
        Harness h = Harness.launch(true, "operator 310260 GSM LTE T-Mobile");
        assertEquals("IP " + localAddress() + " " + external, h.shown(9));
        h.destroy();
    }

    @Test
    public void line9ShowsTheNetworkOperatorWithoutAnExternalAddress() throws Exception {
        Harness.server().stop();
        Harness h = Harness.launch(true, "operator 310260 GSM LTE T-Mobile"); // the SIM's operator too
        assertEquals("IP " + localAddress() + " MCC:MNC 310:260", h.shown(9));
        h.destroy();
    }

    private static String localAddress() throws Exception {
        String local = "";
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                if (local.isEmpty() && !a.isLoopbackAddress() && a.getHostAddress().contains(".")) local = a.getHostAddress();
            }
        }
        return local;
    }
}
