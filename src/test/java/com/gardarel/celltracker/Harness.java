package com.gardarel.celltracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.widget.TextView;
import com.example.myandroid.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import standin.NetworkServer;
import standin.Phone;

/**
 * The activity as Android starts it, with the phone and network stand-ins (as the start runs it).
 * Each test class runs in a JVM of its own (surefire), since the app keeps state in static fields.
 */
class Harness {
    private static NetworkServer server;

    final Application app = RuntimeEnvironment.getApplication();
    final Phone phone = new Phone(app);
    ActivityController<CellTracker> controller;
    CellTracker activity;

    /** Starts the network stand-in once for the JVM (the app's URLs name port 8399). */
    static NetworkServer server() throws IOException {
        if (server == null) server = NetworkServer.start(8399);
        return server;
    }

    /**
     * Places the sample base station table, plays the phone's state before start, then creates,
     * starts, resumes and shows the activity and answers its permission request (all granted, or
     * all denied).
     */
    static Harness launch(boolean grant, String... phoneBefore) throws Exception {
        server();
        Harness h = new Harness();
        File table = new File(Environment.getExternalStorageDirectory(), h.app.getString(R.string.BaseFileName));
        try (InputStream in = Harness.class.getResourceAsStream("/basestations.txt")) {
            Files.copy(in, table.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        for (String line : phoneBefore) h.phone.play(Phone.parse("0 " + line), null);
        h.controller = Robolectric.buildActivity(CellTracker.class).create().start().resume().visible();
        h.activity = h.controller.get();
        Phone.settle();
        ShadowActivity.PermissionsRequest request = shadowOf(h.activity).getLastRequestedPermission();
        if (request != null) {
            h.controller.pause();
            int[] results = new int[request.requestedPermissions.length];
            if (grant) shadowOf(h.app).grantPermissions(request.requestedPermissions);
            else java.util.Arrays.fill(results, -1); // PERMISSION_DENIED
            h.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            h.controller.resume();
            Phone.settle();
        }
        return h;
    }

    /** One scenario event (without its time) given to the app now. */
    void play(String event) throws Exception {
        phone.play(Phone.parse("0 " + event), activity);
        Phone.settle();
    }

    String line(int n) {
        int id = activity.getResources().getIdentifier("txt_message_" + n, "id", "com.example.myandroid");
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /** A display line without its spinner frame (and, for line 1, without the row count). */
    String shown(int n) {
        String s = line(n).replaceAll(" [|/\\\\-]$", "");
        return (n == 1 ? s.replaceAll(" \\(\\d+\\)$", "") : s).trim();
    }

    /** The newest map marker with this title, null when there is none. */
    Marker marker(String title) {
        return map().getMarkers().stream().filter(m -> title.equals(m.getTitle())).reduce((a, b) -> b).orElse(null);
    }

    GoogleMap map() {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** The lines of every file the app wrote in one of its subdirectories ("cell", "gps", "crash"). */
    static List<String> fileLines(String subDir) throws IOException {
        List<String> lines = new ArrayList<>();
        File[] files = new File(CellTracker.baseDirectory, subDir).listFiles();
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File f : files) lines.addAll(Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1));
        }
        return lines;
    }

    void destroy() throws Exception {
        controller.pause().stop().destroy();
        Phone.settle();
    }
}
