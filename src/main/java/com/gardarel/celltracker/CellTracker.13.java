package com.gardarel.celltracker;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.example.myandroid.R;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.d;
import java.io.File;
import java.io.FileOutputStream;


public class CellTracker extends a.d.a.e
        implements com.google.android.gms.maps.e,
        com.google.android.gms.common.api.f.b_2, com.google.android.gms.common.api.f.c {

    /**
     * Index matches the GnssStatus constellation constants 0..6. Any larger constellation type
     * would be out of range. Names are padded to seven characters so log columns line up.
     */
    private final String[] constellationNames = {
            "UNKNOWN", "GPS    ", "SBAS   ",
            "GLONASS", "QZSS   ", "BEIDOU ",
            "GALILEO"};
    private boolean centerOnFix = true;
    private static int mapLoadCount = 0;
    /**
     * These flags are static, so they survive activity recreation within the same process and
     * reset only when the process restarts.
     */
    private static boolean fusedEnabled = false;
    private static boolean allowWifiCell = false;
    private static boolean keepScreenOn2 = true;
    private static boolean autoStartEnabled2 = true;
    private com.google.android.gms.maps.c googleMap = null;
    private TextView statusView = null;
    private TextView cellLineText = null;
    private TextView cellIdText = null;
    private static final String logTag = CellTracker.class.getSimpleName();
    private SharedPreferences preferences = null;
    private boolean mapOverlayEnabled = false;
    /**
     * Starts at the maximum so the first reported accuracy always counts as better.
     */
    private int bestAccuracy = Integer.MAX_VALUE;
    private static boolean circlesEnabled = true;
    private boolean satelliteView = false;
    private boolean terrainView = false;
    private long fixTime = 0L;
    private static final String[] SPINNER_FRAMES = new String[]{" |", " /", " -", " \\"};
    private FileOutputStream cellStream = null;
    private FileOutputStream gpsStream = null;
    private static boolean debugMenu = false;
    private Handler handler = null;
    private com.google.android.gms.common.api.f apiClient = null;
    private LocationRequest locationRequest = null;
    d bsCircleOptions = new d();
    com.google.android.gms.maps.model.c bsCircle = null;
    d circleOptions = new d();
    com.google.android.gms.maps.model.c cellTrack = null;
    com.google.android.gms.maps.model.c[] cellMarkers = null;
    com.google.android.gms.maps.model.f cellPathOptions = new com.google.android.gms.maps.model.f();
    d cellLatLng = new d();
    com.google.android.gms.maps.model.c accuracyCircle = null;
    int cellMarkerCount = 0;
    double lastLatitude2 = 0.0D;
    double lastLongitude2 = 0.0D;
    /**
     * -1 means no cell has been recorded yet.
     */
    long lastCellId2 = -1L;
    int lastCellIndex = -1;
    private static int lastRefreshSeconds = 20;
    /**
     * Returning true consumes the long click, so no ordinary click follows it.
     */
    private View.OnLongClickListener actionBarToggleListener = view -> {
        if (debugEnabled) {
            Log.i("LongClickFirstListener", "actionBar.isShowing " + this.actionBar.isShowing());
        }

        if (this.actionBar.isShowing()) {
            this.actionBar.hide();
        } else {
            this.actionBar.show();
        }

        return true;
    };
    private static boolean allowBackground = false;
    private static boolean paused = false;
    private static boolean debugEnabled = false;
    StateReceiver broadcastReceiver = new StateReceiver();
    boolean autoSave = true;
    private static boolean fineLocationOk = false;
    private static boolean callPhoneGranted = false;

    private static boolean cellLogEnabled = true;
    private static boolean gpsLogEnabled = true;
    private static boolean clearUnknownTa = true;
    private static boolean logSignal = true;
    private static boolean hasRttPermission = false;
    private static double lastLatitude = 0.0D;
    private static double lastLongitude = 0.0D;
    public static File baseDirectoryFile = null;


    private static WifiRttManager wifiRttManager = null;
    private static boolean hasWifiRtt = false;
    Menu optionsMenu;

    int lastCellId = -1;
    int lastGsmArg3 = -1;
    int lastCdmaArg0 = -1;
    long lastTimingAdvance = -1L;
    boolean cellInfoFlag = false;
    int lastSignalCode;
    public static boolean hasBackgroundLocation = false;
    private ActionBar actionBar;

    private com.google.android.gms.location.c locationListener2 = (location) -> {
        // The fix time is recorded before handling, so handleLocation sees the current time.
        this.lastFixTime = System.currentTimeMillis();
        this.handleLocation("onNewLocationChanged", location);
    };

    // terminates the process
    private Runnable exitTask = () -> {
        System.runFinalization();
        Runtime.getRuntime().exit(0);
    };

    protected void startLocationUpdates() {
        if (debugEnabled) {
            Log.v(logTag, "start FusedLocation updates");
        }

        // 0 is PackageManager.PERMISSION_GRANTED. Without that permission no updates are
        // requested, only an error is logged.
        if (permissionStatus("android.permission.ACCESS_FINE_LOCATION") == 0) {
            com.google.android.gms.location.d.d_3.a(this.apiClient, this.locationRequest, this.locationListener2);
        } else {
            Log.e(logTag, "ACCESS_FINE_LOCATION permission not granted");
        }

    }

    @Override
    public void h(b.a.a.a.b.a_2 connectionResult) {
        if (debugEnabled) {
            Log.e(logTag, "GoogleApiClient connection failed " + connectionResult);
        }

        // On connection failure the listeners are stopped before being restarted, so no duplicate
        // registrations remain.
        this.stopListeners();
        this.startListeners();
        this.showToast("GoogleApiClient connection failed " + connectionResult, 1, -1);
    }

    public void clearCellMarkers() {
        if (!clearUnknownTa || cellMarkers == null) {
            cellTrack.b();
        } else {
            // The bound of 256 must equal the array size allocated in onCreate.
            for (int i = 0; i < 256; ++i) {
                if (cellMarkers[i] != null) {
                    cellMarkers[i].c(null);
                    cellMarkers[i].b();
                    cellMarkers[i] = null;
                }
            }
        }

        // These resets also run when the array path was skipped. The next fix then starts a fresh
        // track with no previous cell or position.
        cellMarkerCount = 0;
        cellTrack = null;
        lastLatitude2 = lastLongitude2 = 0.0D;
        lastCellId2 = -1L;
        lastCellIndex = -1;
    }

    public String compassDirection(double startlatitude, double startlongitude, double destlatitude, double destlongitude) {
        String[] directions = {"N", "NE", "E", "SE", "S", "SW", "W", "NW", "N"};
        float[] results = new float[2];
        Location.distanceBetween(startlatitude, startlongitude, destlatitude, destlongitude, results);
        float bearing = results[1];
        // distanceBetween reports the initial bearing in the range -180..180, so negative values
        // are shifted into 0..360 before indexing.
        if (bearing < 0.0F) {
            bearing += 360.0F;
        }

        // Index is (bearing + 22.5) / 45 truncated, so each sector is centred on its heading. For
        // example, 100 degrees gives 122.5 / 45 = 2.72, index 2, "E". 350 degrees gives 372.5 / 45
        // = 8.27, index 8, which is why "N" appears a second time at the end.
        int directionIndex = (int) (((double) bearing + 22.5D) / 45.0D);
        return directions[directionIndex];
    }

    @Override
    public void onBackPressed() {
        if (debugEnabled) Log.w("onBackPressed", "in [onBackPressed()]...");

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (debugEnabled) Log.i("onCreate", "in [onCreate()]... " + savedInstanceState + " ******************************************** ");
        if (debugEnabled) Log.i("onCreate", "Build.VERSION.SDK_INT " + Build.VERSION.SDK_INT);

         // This must run before the rest of onCreate. In non-debug builds it forces these static
         // flags off, even if an earlier instance in this process turned them on.
         if (!debugEnabled) {
             debugMenu = false;
             keepScreenOn2 = false;
             autoStartEnabled2 = false;
        }

        super.onCreate(savedInstanceState);

        if (null != savedInstanceState) {
            restoreInstanceState(savedInstanceState);
        }

        this.setContentView(R.layout.main);
        SupportMapFragment mapFragment = (SupportMapFragment) this.l().c(R.id.map);
        if (mapFragment != null) {
            mapFragment.i1(this);
        } else {
            Log.e("onCreate", "mapFragment is null");
        }

        preferences = this.getPreferences(0);
        handler = new Handler();
        if (debugEnabled) Log.d("onCreate", "PackageName " + this.getPackageName());
        paused = false;

        // penaltyLog only logs StrictMode violations and never kills the process.
        StrictMode.setVmPolicy((new StrictMode.VmPolicy.Builder()).detectAll().penaltyLog().build());
        this.requestMissingPermissions();
        this.initExitHandler();
        this.initSystemServices();
        this.logDeviceInfo();
        this.actionBar = this.getActionBar();
        if (this.actionBar != null) {
            // 8 is DISPLAY_SHOW_TITLE. All other display options are cleared.
            this.actionBar.setDisplayOptions(8);
        }

        // long clicks on the top lines toggle the action bar
        (this.findViewById(R.id.txt_message_1)).setOnLongClickListener(actionBarToggleListener);
        (this.findViewById(R.id.txt_message_2)).setOnLongClickListener(actionBarToggleListener);
        (this.findViewById(R.id.txt_message_3)).setOnLongClickListener(actionBarToggleListener);
        (this.findViewById(R.id.txt_message_10)).setOnLongClickListener(screenBrightListener);
        (this.findViewById(R.id.txt_message_11)).setOnLongClickListener(screenBrightListener);
        (this.findViewById(R.id.txt_message_12)).setOnLongClickListener(screenBrightListener);
        (this.findViewById(R.id.txt_message_13)).setOnLongClickListener(screenBrightListener);
        final Window window = this.getWindow();
        // keep the screen on
        window.addFlags(128);
        adjustScreenBrightness(1);
        window.getDecorView();
        if (fusedEnabled) {
            initGoogleApiClient();
            onMapCleared();
        }

        // This handler is process-wide and covers every thread, not only the UI thread.
        Thread.setDefaultUncaughtExceptionHandler(this.crashHandler);
        this.loadReflectionMethods(false);

        try {
            // Flag 128 is GET_META_DATA. Without it metaData is null, and the resulting exception
            // lands in the catch below as "Could not find metadata".
            String apiKey = this.getPackageManager().getApplicationInfo(this.getPackageName(), 128).metaData.getString("com.google.android.geo.API_KEY");
            String apiKeyDebug = this.getString(R.string.apiKeyDebug);
            if (debugEnabled) Log.d("onCreate", "Metadata key " + (apiKey != null ? "present" : "null") + " DBG " + debugEnabled);
            if (apiKey != null) {
                // the debug key must only be used in debug mode and vice versa
                if (apiKey.equals(apiKeyDebug) && !debugEnabled) {
                    String message = "Wrong API Key! (DBG key when DBG " + debugEnabled + ")";
                    Log.e("onCreate", message);
                    this.showToast(message, 1, -1);
                } else if (!apiKey.equals(apiKeyDebug) && debugEnabled) {
                    String message = "Wrong API Key!  (not DBG key when  DBG " + debugEnabled + ")";
                    Log.e("onCreate", message);
                    this.showToast(message, 1, -1);
                }
            }
        } catch (Exception e) {
            Log.e("onCreate", "Could not find metadata");
        }

        this.mapOverlayEnabled = this.checkPlayServices();
        if (!this.mapOverlayEnabled) {
            Log.e("onCreate", "Google Play Services missing?");
            this.showToast("Please Install Google Play Services (needed to show maps)", 1, -1);
        }

        // The marker array is allocated only when none exists. Its 256 slots must match the loop
        // bound in clearCellMarkers.
        if (clearUnknownTa && this.cellMarkers == null) {
            this.cellMarkers = new com.google.android.gms.maps.model.c[256];
            for (int i = 0; i < 256; ++i) {
                this.cellMarkers[i] = null;
            }

            this.cellMarkerCount = 0;
        }

        // WifiRttManager requires API level 28. Older devices leave hasWifiRtt false.
        if (Build.VERSION.SDK_INT >= 28) {
            hasWifiRtt = this.getPackageManager().hasSystemFeature("android.hardware.wifi.rtt");
            if (hasWifiRtt) {
                if (debugEnabled) {
                    Log.i("onCreate", "Device DOES support WIFI RTT");
                }

                if (hasRttPermission) {
                    this.setStatusText("Device DOES support WIFI RTT", true);
                }
            } else {
                if (debugEnabled) {
                    Log.e("onCreate", "Device does NOT support WIFI RTT");
                }

                if (hasRttPermission) {
                    this.setStatusText("Device does NOT support WIFI RTT", true);
                }
            }
        }

        this.cellIdText.setText(R.string.Godot);
        if (Build.VERSION.SDK_INT >= 29) {
            hasBackgroundLocation = this.isIsolatedStorage();
        } else {
            hasBackgroundLocation = false;
        }

        // The directory is resolved once per process because the field is static.
        if (baseDirectoryFile == null) {
            baseDirectoryFile = this.makeAppDir();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (debugEnabled) Log.i("onCreateOptionsMenu", "in [onCreateOptionsMenu()]...");

        // The menu is kept because onMenuVersion changes the debug item visibility through it.
        this.optionsMenu = menu;
        getMenuInflater().inflate(R.menu.mainmenu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        if (debugEnabled) Log.d("onDestroy", "in [onDestroy()]...");

        // The DESTROY row is written before the cell file is closed, because writing needs the
        // open stream.
        if (cellLogEnabled && cellStream != null) writeCellRow(ExitReason.DESTROY);
        if (cellStream != null) {
            closeCellFile();
        }

        if (gpsStream != null) {
            closeGpsFile();
        }

        // Listeners are stopped and state is saved before super.onDestroy.
        this.stopListeners();
        saveState();

        if (debugEnabled) Log.i("onDestroy", "onDestroy  ******************************************** ");
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Log.e("onLowMemory", "in [onLowMemory()]...");
        super.onLowMemory();
    }

    @Keep

    public void onMenuAirplane(MenuItem item) {
        Intent intent = new Intent("android.settings.AIRPLANE_MODE_SETTINGS");
        this.startActivity(intent);
    }

    @Keep

    public void onMenuAllowBackground(MenuItem item) {
        // isChecked still holds the old state here, so the flag and the checkbox both flip to its
        // opposite.
        item.setChecked(allowBackground = (item.isChecked()) ? false : true);
        this.stopListeners();
        this.startListeners();
    }

    @Keep

    public void onMenuAllowWiFiCell(MenuItem item) {
        item.setChecked(allowWifiCell = (item.isChecked()) ? false : true);
        this.showToast("Changing location services may require restart " + ((allowWifiCell) ? "(WiFi and Cell Location enabled)" : "(GPS only)"), 1, -1);
        this.stopListeners();
        this.startListeners();
    }

    @Keep

    public void onMenuCell(MenuItem item) {
        item.setChecked(cellLogEnabled = (item.isChecked()) ? false : true);
        if (cellLogEnabled) {
            // A new file is opened only when none is open, so a second stream is never created.
            if (cellStream == null) setupCellFile2("cell");
        } else if (cellStream != null) {
            closeCellFile();
        }
    }

    @Keep

    public void onMenuCenter(MenuItem item) {
        item.setChecked(centerOnFix = (!item.isChecked()) ? true : false);

        // Recentering uses the static last-fix coordinates, which stay 0.0 until a fix sets them.
        if (centerOnFix) {
            recenterMap("onMenuCenter", lastLatitude, lastLongitude);
        }

        item.setChecked(centerOnFix);
    }

    @Keep

    public void onMenuDebug(MenuItem item) {
        item.setChecked(debugMenu = (!item.isChecked()) ? true : false);
        this.runTests();
        // The RTT scan needs API 28 and the RTT permission in addition to the debug flag.
        if (debugMenu) {
            if (Build.VERSION.SDK_INT >= 28 && hasRttPermission) {
                this.scanWifiRtt();
            }

        }
    }


    @Keep

    public void onMenuExit(MenuItem item) {
        if (debugEnabled) Log.w("onMenuExit", "" + item);
        exitActivity();
    }

    @Keep

    public void onMenuFlush(MenuItem item) { // hide action bar
        if (debugEnabled) Log.w("onMenuFlush", "" + item);
        actionBar.hide();
    }

    @Keep

    public void onMenuForceGPS(MenuItem item) {
        item.setChecked(fusedEnabled = (item.isChecked()) ? false : true);
        this.showToast("Changing location services may require restart " + ((fusedEnabled) ? "(Fused)" : "(GPS)"), 1, -1);
        this.stopListeners();
        this.startListeners();
    }

    @Keep

    public void onMenuGps(MenuItem item) {
        item.setChecked(gpsLogEnabled = (item.isChecked()) ? false : true);
        if (gpsLogEnabled) {
            if (gpsStream == null) {
                setupGpsFile2("gps");
            }
        } else if (gpsStream != null) {
            closeGpsFile();
        }
    }

    @Keep

    public void onMenuSatellite(MenuItem item) {
        item.setChecked(satelliteView = (item.isChecked()) ? false : true);
        googleMap.f(modeCode(satelliteView, terrainView));
    }


    @Keep

    public void onMenuSave(MenuItem item) {
        if (debugEnabled) Log.w("onMenuSave", "" + item);
        saveLogs();
    }

    @Keep

    public void onMenuTerrain(MenuItem item) {
        item.setChecked(terrainView = (item.isChecked()) ? false : true);
        googleMap.f(modeCode(satelliteView, terrainView));
    }

    @Keep

    public void onMenuTimingAdvance(MenuItem item) {
        item.setChecked(circlesEnabled = (item.isChecked()) ? false : true);
        // Markers are cleared on both enable and disable.
        clearCellMarkers();
        if (circlesEnabled == true) {
            pingUrls();
        }
    }

    @Keep

    public void onMenuUSC1(MenuItem item) {
        if (callPhoneGranted) {
            String ussd = "*#*#" + "344636" + "#*#*";
            // Uri.encode is needed because a raw '#' in the tel: URI would be taken as the start
            // of a fragment and cut off the code. ACTION_DIAL only opens the dialer and places no
            // call.
            Uri uri = Uri.parse("tel:" + Uri.encode(ussd));
            Intent intent;
            intent = new Intent("android.intent.action.DIAL");
            intent.setData(uri);
            Log.e("USC1", "USC 1 " + uri);
            startActivity(intent);
        }
    }

    @Keep


    public void onMenuUSC2(MenuItem item) {
        if (callPhoneGranted) {
            String ussd = "344636";
            String action = "android.provider.Telephony.SECRET_CODE";
            Uri uri = Uri.parse("android_secret_code://" + ussd);
            Intent intent;
            intent = new Intent(action);
            intent.setData(uri);
            Log.e("USC2", "USC 2 " + action);
            // A SecurityException from the broadcast is caught and logged so the menu action
            // cannot crash the activity.
            try {
                this.sendBroadcast(intent);
                Log.e("USC2", "did not get exception " + uri);
            } catch (SecurityException e) {
                Log.e("USC2", "SecurityException " + e);
            }
        }
    }

    @Keep

    public void onMenuVersion(MenuItem item) {
        if (debugEnabled) {
            Log.w("onMenuVersion", "" + item);
        }

        // repeated taps on the version entry toggle debug mode
        if (mapLoadCount++ >= 3) {
            debugEnabled = (debugEnabled) ? false : true;
            this.invalidateOptionsMenu();
            optionsMenu.findItem(R.id.menuDebug).setVisible(debugEnabled);
        }

        fetchCurrentIp(this.getString(R.string.whatsMyIp1), this.getString(R.string.whatsMyIp2));
        this.showToast(this.getVersionLabel(), 1, -1);
        if (Build.VERSION.SDK_INT >= 28 && hasRttPermission) {
            // The refresh interval is reset to 20 seconds before each scan started from here.
            lastRefreshSeconds = 20;
            this.scanWifiRtt();
        }
    }

    @Override
    public void onPause() {
        if (debugEnabled) Log.d("onPause", "in [onPause()]...");
        // The PAUSE row is written before any listeners are stopped.
        if (cellLogEnabled && cellStream != null) {
            writeCellRow(ExitReason.PAUSE);
        }

        // With background allowed, listeners and the receiver stay active after pause. Only the
        // screen dim callback is removed in both cases.
        if (allowBackground) {
            if (debugEnabled) {
                Log.i("onPause", "Not stopping listeners or unregistering broadcastReceiver");
            }

            this.showToast("CellTracker will continue to run in the background", 1, -1);
        } else {
            this.stopInteractions();
        }

        this.handler.removeCallbacks(this.screenDimTask);
        saveState();
        // paused is static and is set back to false in onCreate.
        paused = true;
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu2) {
        // called each time that the menu opens
        if (debugEnabled) {
            Log.i("onPrepareOptionsMenu", "in [onPrepareOptionsMenu()]...");
        }

        menu2.findItem(R.id.menuSatellite).setChecked(satelliteView);
        menu2.findItem(R.id.menuTerrain).setChecked(terrainView);
        menu2.findItem(R.id.menuCenter).setChecked(centerOnFix);
        menu2.findItem(R.id.menuCell).setChecked(cellLogEnabled);
        menu2.findItem(R.id.menuGps).setChecked(gpsLogEnabled);
        menu2.findItem(R.id.menuTimingAdvance).setChecked(circlesEnabled);

        // The Force GPS checkbox shows the inverse of fusedEnabled.
        menu2.findItem(R.id.menuForceGPS).setChecked(!fusedEnabled);
        menu2.findItem(R.id.menuAllowWiFiCell).setChecked(allowWifiCell);
        menu2.findItem(R.id.menuAllowBackground).setChecked(allowBackground);
        // Airplane mode is read from the system each time the menu opens, not from a stored flag.
        menu2.findItem(R.id.menuAirplane).setChecked(isAirplaneModeOn(this));

        menu2.findItem(R.id.menuDebug).setChecked(debugMenu);
        menu2.findItem(R.id.menuDebug).setVisible( debugEnabled);

        super.onPrepareOptionsMenu(menu2);

        return true;
    }
}
