package com.gardarel.celltracker;

import static org.junit.Assert.assertEquals;

import android.view.MenuItem;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/** Reads the app's cell CSV log as the user would open it, and taps its menu. */
final class CellRows {
    private CellRows() {}

    /**
     * The data rows of all cell files (headers and "//" comment lines left out), each as header column ->
     * value. Every row must have as many columns as the header above it.
     */
    static List<Map<String, String>> read() throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] header = null;
        for (String line : Harness.fileLines("cell")) {
            if (line.startsWith("id,")) {
                header = line.split(",", -1);
            } else if (!line.startsWith("//") && !line.isEmpty()) {
                String[] fields = line.split(",", -1);
                assertEquals("columns of " + line, header.length, fields.length);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < fields.length; i++) row.put(header[i], fields[i]);
                rows.add(row);
            }
        }
        return rows;
    }

    /** The reason ("source" column) of each row, in order. */
    static List<String> reasons() throws IOException {
        return read().stream().map(r -> r.get("source")).collect(Collectors.toList());
    }

    /** The last row with this reason. */
    static Map<String, String> last(String reason) throws IOException {
        Map<String, String> found = null;
        for (Map<String, String> row : read()) if (reason.equals(row.get("source"))) found = row;
        if (found == null) throw new AssertionError("no " + reason + " row in " + reasons());
        return found;
    }

    /** Statics outlive a test: files an earlier test of the class wrote would be read again. */
    static void clearFiles() {
        if (CellTracker.baseDirectory == null) return;
        for (String dir : new String[] {"cell", "gps", "crash"}) {
            File[] files = new File(CellTracker.baseDirectory, dir).listFiles();
            if (files != null) for (File f : files) f.delete();
        }
    }

    /** Opens the options menu (create, prepare) and taps the item with this title (android:onClick). */
    static MenuItem tap(CellTracker activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                ((RoboMenuItem) menu.getItem(i)).click();
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }
}
