package com.gardarel.celltracker;

import static org.junit.Assert.*;

import com.google.android.gms.maps.model.Circle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The map once ready: UI settings, map type, my-location button, circle taps. */
@RunWith(RobolectricTestRunner.class)
public class MapReadyTest {
    @Test
    public void readyMapIsSetUpAndAnswersItsButtonAndCircleTaps() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM EDGE T-Mobile");
        assertEquals("UiSettings a..h [false, false, true, true, false, false, true, true]", h.map().getUiSettings().toString());
        assertEquals(1, h.map().getMapType());
        assertEquals(11.0f, h.map().getCameraPosition().zoom, 0); // the zoom

        // my-location button: without a last location it only logs; with one it toasts it and recentres
        int toasts = ShadowToast.shownToastCount();
        assertTrue(h.map().clickMyLocationButton());
        assertEquals(toasts, ShadowToast.shownToastCount());
        h.play("menu menuCenter"); // so the fix itself does not recentre
        h.play("fix gps 47.6205 -122.3493 10 5 0 0");
        assertTrue(h.map().clickMyLocationButton());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("(47.62050 -122.34930)\n"));
        assertEquals(47.6205, h.map().getCameraPosition().target.latitude, 1e-9);
        assertEquals(-122.3493, h.map().getCameraPosition().target.longitude, 1e-9);

        // a tapped circle shows its tag
        h.play("gsm 7101 21001");
        Circle tower = h.map().getCircles().stream().filter(c -> c.getTag() != null).findFirst().get();
        h.map().clickCircle(tower);
        assertEquals("GSM: 310:260 7101:21001\n(47.60620 -122.33210)", ShadowToast.getTextOfLatestToast());

        // a new map (the activity recreated) gets the chosen map type
        h.play("menu menuSatellite");
        h.controller.recreate();
        h.activity = h.controller.get();
        h.play("idle");
        assertEquals(4, h.map().getMapType());
        assertTrue(h.map().isMyLocationEnabled());
        h.destroy();
    }
}
