/*
 * Checks that settings survive two paths. The first is a full stop and a fresh launch: values go
 * to the activity preferences on pause and come back on resume. The second is recreation from a
 * saved instance-state Bundle: the map's type and zoom are restored at create, before the
 * preferences are read. The checked helper reads one menu item's check mark through the same
 * create-then-prepare steps as MenuTest.item.
 */
package com.gardarel.celltracker;

import static org.junit.Assert.*;

import android.os.Bundle;
import com.example.myandroid.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import standin.Phone;

/** Settings kept in the preferences across runs and in the instance state across recreation. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static boolean checked(CellTracker activity, int id) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    @Test
    public void settingsSavedOnPauseAreRestoredOnResume() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM LTE T-Mobile");
        CellRows.tap(h.activity, "Satellite");
        CellRows.tap(h.activity, "Center"); // off
        h.map().moveCamera(CameraUpdateFactory.zoomTo(15f)); // the user zooms in
        assertEquals(4, h.map().getMapType());
        h.controller.pause();
        // getPreferences(0) opens the activity's private preferences, where pause has already
        // stored the Satellite flag.
        assertTrue(h.activity.getPreferences(0).getBoolean("Satellite", false)); // kept on pause
        h.controller.stop().destroy();

        // A new activity and map, so map type 4 and zoom 15 can only come from what was saved on
        // pause.
        Harness again = Harness.launch(true); // a new activity, a new map
        assertEquals(4, again.map().getMapType());
        assertEquals(15f, again.map().getCameraPosition().zoom, 0f);
        assertTrue(checked(again.activity, R.id.menuSatellite));
        assertFalse(checked(again.activity, R.id.menuCenter));
        double lat = again.map().getCameraPosition().target.latitude;
        again.play("fix gps 47.620000 -122.348000 45 7 12.5 129");
        assertTrue(again.line(4), again.line(4).startsWith("GPS  47.62000"));
        assertEquals(lat, again.map().getCameraPosition().target.latitude, 0); // not recentred
        again.destroy();
    }

    @Test
    public void instanceStateCarriesSettingsIntoTheRecreatedActivity() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM LTE T-Mobile");
        CellRows.tap(h.activity, "Terrain");
        h.map().moveCamera(CameraUpdateFactory.zoomTo(14f));
        Bundle state = new Bundle();
        h.controller.pause().stop().saveInstanceState(state).destroy();
        Phone.settle();

        // before it resumes (and reads the preferences) the new activity has its map from the saved state
        ActivityController<CellTracker> recreated = Robolectric.buildActivity(CellTracker.class).create(state);
        Phone.settle();
        GoogleMap map = ((SupportMapFragment) recreated.get().getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals(3, map.getMapType());
        assertEquals(14f, map.getCameraPosition().zoom, 0f);
        // The same Bundle is passed to postCreate to complete the normal lifecycle before the menu
        // is checked.
        recreated.start().postCreate(state).resume().visible();
        Phone.settle();
        assertTrue(checked(recreated.get(), R.id.menuTerrain));
        recreated.pause().stop().destroy();
    }
}
