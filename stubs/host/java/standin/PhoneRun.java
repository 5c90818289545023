/*
 * The start's Robolectric-hosted part (run by standin.Start through JUnitCore; not a test). It puts
 * the sample base station table in external storage, starts CellTracker as Android does (create,
 * start, resume, visible), answers its permission request as a user would (the dialog pauses the
 * activity; granted but for those a "deny" event names; result; resume), then plays the scenario
 * (system property celltracker.scenario) through standin.Phone. What the user does to the app itself
 * (deny, home, return, rotate, restart) it plays here, on the activity's controller. After each event
 * it prints the 13 display lines ('*' marks a changed line), new toasts and, when changed or the
 * activity is new, what the map holds. At the end it saves a screenshot of the window
 * (celltracker.screenshot), lets the user leave the app (pause, stop, destroy) and lists the files
 * the app wrote with their first lines.
 */
package standin;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import com.example.myandroid.R;
import com.gardarel.celltracker.CellTracker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.*;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// The app and the phone instrumented: their System.currentTimeMillis() is the simulated clock.
@Config(sdk = 35, qualifiers = "w400dp-h800dp-port-hdpi", instrumentedPackages = {"com.gardarel.celltracker", "standin"})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneRun {
    private static final int[] LINES = {R.id.txt_message_1, R.id.txt_message_2, R.id.txt_message_3,
            R.id.txt_message_4, R.id.txt_message_5, R.id.txt_message_6, R.id.txt_message_7, R.id.txt_message_8,
            R.id.txt_message_9, R.id.txt_message_10, R.id.txt_message_11, R.id.txt_message_12, R.id.txt_message_13};

    private final String[] shownLines = new String[LINES.length];
    private final Set<String> denied = new HashSet<>();
    private ActivityController<CellTracker> controller;
    private CellTracker activity;
    private boolean away; // gone to the home screen (paused, stopped)
    private int toastsShown;
    private String cameraShown = "", overlaysShown = "";

    @Test
    public void run() throws Exception {
        Path scenario = Paths.get(System.getProperty("celltracker.scenario", "stubs/host/data/scenario.txt"));
        String screenshot = System.getProperty("celltracker.screenshot", "target/celltracker-screen.png");
        List<Phone.Event> events = Phone.read(scenario);
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli()); // the simulated clock starts now

        File table = new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getString(R.string.BaseFileName));
        try (InputStream in = PhoneRun.class.getResourceAsStream("/basestations.txt")) {
            Files.copy(Objects.requireNonNull(in, "basestations.txt not on the class path"), table.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }

        // Events at time 0 are the phone as the user finds it; the rest play on the running app.
        Phone phone = new Phone(RuntimeEnvironment.getApplication());
        int next = 0;
        for (; next < events.size() && events.get(next).seconds <= 0; next++) {
            if (!playOnApp(events.get(next))) phone.play(events.get(next), null);
            System.out.println("before start: " + events.get(next).text);
        }

        launch("started (create, start, resume, visible)");
        for (Phone.Event event : events.subList(next, events.size())) {
            phone.advanceTo(event.seconds);
            if (!playOnApp(event)) phone.play(event, activity);
            settle();
            if (!event.kind.equals("restart")) show("t=" + event.text); // a restart shows its new activity itself
        }

        saveScreenshot(screenshot);
        if (!away) controller.pause().stop();
        controller.destroy();
        settle();
        listFiles(Environment.getExternalStorageDirectory(), activity.getExternalFilesDir(null));
    }

    /** Creates, starts, resumes and shows a new activity, and answers its permission request. */
    private void launch(String what) throws Exception {
        controller = Robolectric.buildActivity(CellTracker.class);
        activity = controller.create().start().resume().visible().get();
        away = false;
        cameraShown = overlaysShown = "";
        settle();
        show(what);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return;
        controller.pause(); // the permission dialog covers the activity
        List<String> granted = new ArrayList<>(), refused = new ArrayList<>();
        int[] results = new int[request.requestedPermissions.length]; // PERMISSION_GRANTED (0) ...
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            if (denied.contains(permission)) {
                results[i] = PackageManager.PERMISSION_DENIED;
                refused.add(permission);
            } else {
                granted.add(permission);
            }
        }
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(granted.toArray(new String[0]));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        controller.resume();
        settle();
        show(("granted " + (granted.isEmpty() ? "none" : String.join(" ", granted))
                + (refused.isEmpty() ? "" : ", denied " + String.join(" ", refused))).replace("android.permission.", ""));
    }

    /** Plays what the user does to the app itself; false for an event of the phone's. */
    private boolean playOnApp(Phone.Event event) throws Exception {
        switch (event.kind) {
            case "deny":
                for (String permission : event.args) denied.add("android.permission." + permission.toUpperCase(Locale.ROOT));
                return true;
            case "home":
                controller.pause().stop();
                away = true;
                return true;
            case "return":
                controller.restart().resume();
                away = false;
                return true;
            case "rotate": {
                // the new orientation recreates the activity (its manifest handles no configuration change)
                boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                RuntimeEnvironment.setQualifiers(landscape ? "+port" : "+land");
                controller.configurationChange();
                activity = controller.get();
                cameraShown = overlaysShown = "";
                return true;
            }
            case "restart":
                activity.onBackPressed();
                if (!away) controller.pause().stop();
                controller.destroy();
                settle();
                launch("t=" + event.text + " (back, destroy; a new activity: create, start, resume, visible)");
                return true;
            default:
                return false;
        }
    }

    private void settle() throws InterruptedException {
        Phone.settle();
    }

    private void show(String what) {
        System.out.printf("%n== %s%n", what);
        for (int i = 0; i < LINES.length; i++) {
            TextView view = activity.findViewById(LINES[i]);
            String text = view == null ? "(no view)" : String.valueOf(view.getText());
            System.out.printf(" %s%2d %s%n", text.equals(shownLines[i]) ? " " : "*", i + 1, text);
            shownLines[i] = text;
        }
        List<Toast> toasts = shadowOf((Application) RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("  toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text"));
        }
        GoogleMap map = Phone.map(activity);
        String camera = "  map type " + map.getMapType() + ", " + map.getCameraPosition() + "\n";
        StringBuilder overlays = new StringBuilder();
        for (Marker m : map.getMarkers())
            overlays.append("    marker \"").append(m.getTitle()).append("\" ").append(m.getSnippet())
                    .append(" at ").append(m.getPosition()).append('\n');
        for (Circle c : map.getCircles())
            overlays.append("    circle at ").append(c.getCenter()).append(" radius ").append(Math.round(c.getRadius()))
                    .append(" m \"").append(String.valueOf(c.getTag()).replace('\n', ' ')).append("\"\n");
        if (!camera.equals(cameraShown)) System.out.print(camera);
        if (!overlays.toString().equals(overlaysShown)) System.out.print("  map holds:\n" + overlays);
        cameraShown = camera;
        overlaysShown = overlays.toString();
    }

    private void saveScreenshot(String path) throws Exception {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File(path).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.printf("%nScreenshot (%dx%d): %s%n", bitmap.getWidth(), bitmap.getHeight(), file);
    }

    private static void listFiles(File... roots) throws Exception {
        Set<Path> files = new TreeSet<>();
        for (File root : roots) {
            if (root == null || !root.exists()) continue;
            try (Stream<Path> walk = Files.walk(root.toPath())) {
                files.addAll(walk.filter(Files::isRegularFile).collect(Collectors.toList()));
            }
        }
        System.out.println("\nFiles in the app's directories:");
        for (Path file : files) {
            List<String> lines = Files.readAllLines(file, StandardCharsets.ISO_8859_1);
            System.out.printf("  %s  (%d bytes, %d lines)%n", file, Files.size(file), lines.size());
            for (int i = 0; i < lines.size(); i++) {
                if (i < 3 || i >= lines.size() - 3) System.out.println("    | " + lines.get(i));
                else if (i == 3) System.out.println("    | ...");
            }
        }
    }
}
