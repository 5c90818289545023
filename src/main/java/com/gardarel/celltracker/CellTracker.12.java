package com.gardarel.celltracker;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.location.GnssStatus;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.model.d;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

/**
 * Many of the fields below are static, so they are shared by every instance of this class and keep
 * their values when a new instance is created.
 */
public class CellTracker extends a.d.a.e
        implements
        com.google.android.gms.maps.e,
        com.google.android.gms.common.api.f.b_2,
        com.google.android.gms.common.api.f.c
{
    public static String baseDirectory;

    private static final String logTag = CellTracker.class.getSimpleName();

    @SuppressWarnings("unused")
    private static final String[] statusNames =
            {
                "OK",
                "NOT FOUND",
                "ERROR",
                "SEARCHING",
                "TIMEOUT",
                "MALFORMED",
                "PROTOCOL",
                "EOF",
                "I/O EXP",
                "IDLE",
                "LTE  N/A"
            };

    private static boolean showDebugAlerts = false;
    private static boolean debugEnabled = false;
    private static boolean removeMarks = true;
    private static boolean cellLogEnabled = true;
    private static boolean gpsLogEnabled = true;
    private static boolean showDetailGps = false;
    private static boolean logSatelliteSummary = false;
    private static boolean logSatelliteDetails = false;
    private static boolean keepScreenOn = false;
    private static boolean crashLogEnabled = true;
    private static boolean autoRecord = true;
    private static boolean logSignal = true;
    private static boolean autoFixEnabled = true;
    private static boolean soundEnabled = false;

    private static AntennaData.BaseStationTable antennaTable = null;
    private static double lastLatitude  = 0.0;
    private static double lastLongitude = 0.0;

    public static File baseDirectoryFile = null;
    public static File gpsDir = null;

    public static boolean noWritePermissionNeeded = false;

    private static int rowCount = 0;

    private static WifiRttManager wifiRttManager = null;

    private String gpsFileName;

    private ActionBar actionBar;

    private File gpsFile;

    /**
     * Indexed by the GnssStatus constellation type. Callers clamp the type to 0..6, so any other
     * value prints as "UNKNOWN". The names are padded to seven characters so the log columns line
     * up.
     */
    private final String[] constellationNames =
        {
            "UNKNOWN",
            "GPS    ",
            "SBAS   ",
            "GLONASS",
            "QZSS   ",
            "BEIDOU ",
            "GALILEO"
        };

    private com.google.android.gms.maps.c googleMap = null;

    private TextView statusView = null;
    private TextView cellLineText = null;
    private TextView gpsLineText = null;
    private TextView locationView2 = null;
    private TextView locationView = null;
    private String currentIp = null;

    private long lastGpsTime = 0L;
    private ConnectivityManager connectivityManager = null;

    private int cellMcc = -1;
    private int lastCellId = -1;

    private int bestAccuracy = Integer.MAX_VALUE;
    private int retryCount = 0;

    private float zoomLevel = 11.0F;

    private boolean satelliteView = false;
    private boolean terrainView = false;

    private long lastFixTime = 0L;
    private long fixTime = 0L;

    private FileOutputStream cellStream = null;

    private FileOutputStream gpsStream = null;

    private int gpsLineCount = 0;

    private int usedSatelliteCount = 0;
    private int observedSatelliteCount = 0;
    private int lastUsedSatelliteCount = 0;
    private int lastSatelliteCount = 0;

    DecimalFormat df = new DecimalFormat("##0.000000");

    private Handler handler = null;

    private com.google.android.gms.common.api.f apiClient = null;

    private Method reflectedMethod = null;

    d circleOptions = new d();

    int lastCellIndex = -1;

    /**
     * Returning true consumes the long click, so no other click handling follows it.
     */
    private View.OnLongClickListener actionBarToggleListener =
        (View view) ->
        {
            if (debugEnabled)
                Log.i("LongClickFirstListener", "actionBar.isShowing " + actionBar.isShowing());

            if (actionBar.isShowing())
                actionBar.hide();
            else
                actionBar.show();

            return true;
        };

    /**
     * Also used as the minimum gap between handled touches in dispatchTouchEvent.
     */
    private static final int toastDelay = 1000;  // milliseconds

    int locationPingCount = 0;

    int lastCdmaArg0 = -1;
    int lastCdmaArg2 = -1;
    int lastGsmArg1 = -1;

    boolean useRequestLocationUpdates = false;

    private GnssStatus.Callback cb = null;
    Location lastLocation = null;

    /**
     * Builds the callback and stores it in cb. GnssStatus.Callback exists only from API 24, hence
     * the annotation.
     */
    @TargetApi(24)
    private void setupGnssStatusCallback()
    {
        cb = new GnssStatus.Callback()
        {
            String message;
            String callbackTag = "(Callback)";
            String logSuffix = "";
            int zeroUsedCount = 0;

            // True when both fixes lie within 10 seconds and about 1e-6 degrees of each other
            private boolean isSameLocation(Location current, Location previous)
            {
                if (current != null && previous != null)
                {
                    // The window is ten seconds either side. 1e-6 degrees of latitude is roughly
                    // 0.11 m. A null on either side counts as a different location.
                    long window = 10000;
                    if (previous.getTime() <= current.getTime() + window
                            && previous.getTime() >= current.getTime() - window
                            && !(previous.getLatitude() > current.getLatitude() + 1e-06)
                            && !(previous.getLatitude() < current.getLatitude() - 1e-06)
                            && !(previous.getLongitude() > current.getLongitude() + 1e-06)
                            && !(previous.getLongitude() < current.getLongitude() - 1e-06))
                        return true;
                }
                return false;
            }

            @Override
            public void onFirstFix(int ttffMillis)
            {
                // This is set on every callback, so it marks the last GNSS activity, not only
                // fixes.
                lastFixTime = System.currentTimeMillis();
                Location location = getGpsLocation();
                message = "GNSS FX ";
                if (location != null)
                {
                    message = message + formatTimestamp(location.getTime()) + " ";
                    message = message + formatLatLonForLog(location.getLatitude(), location.getLongitude()) + " ";
                }
                // Dividing by 1000.0 avoids integer division: 2350 ms prints as 2.35 sec.
                message = message + "TimetoFirstFix " + ttffMillis / 1000.0 + " sec ";
                message = message + formatTimestamp(lastFixTime) + " (system time)";

                if (debugEnabled)
                    Log.v("onGnssStatusChanged", message + " " + callbackTag);

                if (gpsLogEnabled && gpsStream != null)
                    writeGpsLine(message + "\n");

                // Kept so that the next satellite summary can be compared against this fix.
                lastLocation = location;
            }

            @Override
            @TargetApi(24)
            public void onSatelliteStatusChanged(GnssStatus status)
            {
                lastFixTime = System.currentTimeMillis();
                Location location = getGpsLocation();
                int satelliteCount = status.getSatelliteCount();

                if (debugEnabled && showDetailGps)
                    Log.w("onSatelliteStatusChange", satelliteCount + " GPS/GNSS Satellites (onSatelliteStatusChanged)");

                int usedCount = 0;
                int almanacCount = 0;
                int ephemerisCount = 0;
                for (int i = 0; i < satelliteCount; i++)
                {
                    float azimuthDegrees = status.getAzimuthDegrees(i);
                    float elevationDegrees = status.getElevationDegrees(i);
                    if (status.hasCarrierFrequencyHz(i))
                        status.getCarrierFrequencyHz(i);
                    float cn0DbHz = status.getCn0DbHz(i);
                    int constellationType = status.getConstellationType(i);
                    if (constellationType < 0 || constellationType > 6)
                        constellationType = 0;
                    int svid = status.getSvid(i);
                    boolean hasAlmanacData = status.hasAlmanacData(i);
                    boolean hasEphemerisData = status.hasEphemerisData(i);
                    boolean usedInFix = status.usedInFix(i);

                    if (hasAlmanacData)
                        almanacCount++;
                    if (hasEphemerisData)
                        ephemerisCount++;
                    if (usedInFix)
                        usedCount++;

                    if (debugEnabled && showDetailGps)
                        Log.w("onSatelliteStatusChange",
                                i + " " + constellationNames[constellationType]
                                + "  Svid " + svid
                                + (hasAlmanacData ? " A=Y " : " A=N ")
                                + (hasEphemerisData ? " E=Y " : " E=N ")
                                + (usedInFix ? " U=Y " : " U=N ")
                                + " azi " + (int) azimuthDegrees
                                + " ele " + (int) elevationDegrees
                                + " cn0 " + cn0DbHz + " db-Hz");
                }

                // The observed count is taken over at once, while the used count goes through the
                // zero filter below.
                observedSatelliteCount = satelliteCount;

                if (debugEnabled && (usedCount > 0 || zeroUsedCount > 2))
                    Log.w("onSatelliteStatusChange",
                            "GPS/GNSS satellites " + usedCount + "/" + observedSatelliteCount
                            + "  used/observed (onSatelliteStatusChanged)");

                // A zero used count is only taken over after it was reported more than twice in a row
                if (usedCount <= 0 && zeroUsedCount <= 2)
                {
                    // Three zero reports in a row are swallowed and the fourth is taken over. For
                    // reports 5, 0, 0, 0, 0 the used count stays 5 until the last one. Any nonzero
                    // report resets the streak.
                    zeroUsedCount++;
                }
                else
                {
                    // onStarted and onStopped do not reset zeroUsedCount, so a streak can carry
                    // across a restart.
                    usedSatelliteCount = usedCount;
                    zeroUsedCount = 0;
                }

                // The summary is written only when the position moved or time passed. Since
                // onStarted and onStopped clear lastLocation, the first summary after either is
                // always written.
                if (logSatelliteSummary && gpsStream != null && !isSameLocation(location, lastLocation))
                {
                    String line = "GNSS SC ";
                    if (location != null)
                        line = "GNSS SC " + formatTimestamp(location.getTime()) + " "
                                + formatLatLonForLog(location.getLatitude(), location.getLongitude()) + " ";
                    line = line + "Of " + satelliteCount + " satellites, ";
                    line = line + almanacCount + " almanac, " + ephemerisCount + " ephemeris, " + usedCount + " used ";

                    if (gpsLogEnabled && gpsStream != null)
                        writeGpsLine(line + "\n");
                }

                // Unlike the summary, these lines are written on every callback, moved or not.
                if (logSatelliteDetails && gpsStream != null)
                {
                    for (int i = 0; i < satelliteCount; i++)
                    {
                        StringBuilder builder = new StringBuilder(128);
                        float azimuthDegrees = status.getAzimuthDegrees(i);
                        float elevationDegrees = status.getElevationDegrees(i);
                        float cn0DbHz = status.getCn0DbHz(i);
                        int constellationType = status.getConstellationType(i);
                        if (constellationType < 0 || constellationType > 6)
                            constellationType = 0;
                        int svid = status.getSvid(i);
                        boolean hasAlmanacData = status.hasAlmanacData(i);
                        boolean hasEphemerisData = status.hasEphemerisData(i);
                        boolean usedInFix = status.usedInFix(i);

                        builder.append("GNSS PR ");
                        builder.append(constellationNames[constellationType]);
                        builder.append(" ");
                        // Pads a one-digit svid so it takes two columns. Only the integer parts
                        // below are padded, so the float decimals can still differ in width.
                        if (svid < 10)
                            builder.append(" ");
                        builder.append(svid);
                        builder.append(hasAlmanacData ? " A=Y " : " A=N ");
                        builder.append(hasEphemerisData ? " E=Y " : " E=N ");
                        builder.append(usedInFix ? " U=Y " : " U=N ");
                        builder.append(" Cn0DbHz ");
                        if (cn0DbHz < 10.0)
                            builder.append(" ");
                        builder.append(cn0DbHz);
                        builder.append(" azi ");
                        // An azimuth of 7.5 becomes "  7.5", lining up with values up to 359.
                        if (azimuthDegrees < 100.0F)
                            builder.append(" ");
                        if (azimuthDegrees < 10.0F)
                            builder.append(" ");
                        builder.append(azimuthDegrees);
                        builder.append(" ele ");
                        if (elevationDegrees < 10.0F)
                            builder.append(" ");
                        String line = builder.append(elevationDegrees).toString();

                        Log.v("onSatelliteStatusChange", line + " " + logSuffix);

                        if (gpsLogEnabled && gpsStream != null)
                            writeGpsLine(line + "\n");
                    }
                }

                // The status line is redrawn only when a count changes, and the new counts are
                // remembered only after that redraw.
                if (observedSatelliteCount != lastSatelliteCount || usedSatelliteCount != lastUsedSatelliteCount)
                {
                    updateGpsLine(false);
                    lastSatelliteCount = observedSatelliteCount;
                    lastUsedSatelliteCount = usedSatelliteCount;
                }

                lastLocation = location;
            }

            @Override
            public void onStarted()
            {
                lastFixTime = System.currentTimeMillis();

                if (debugEnabled && showDebugAlerts)
                    showToast("GNSS STARTED", Toast.LENGTH_LONG, -1);

                // The counts are cleared so that no counts from before the start remain on screen.
                usedSatelliteCount = 0;
                observedSatelliteCount = 0;

                message = "GNSS SL " + formatTimestamp(lastFixTime) + " (system time) STARTED";

                if (debugEnabled)
                    Log.w("onGnssStatusChanged", message + " " + callbackTag);

                if (gpsLogEnabled && gpsStream != null)
                    writeGpsLine(message + "\n");

                lastLocation = null;
            }

            @Override
            public void onStopped()
            {
                lastFixTime = System.currentTimeMillis();

                if (debugEnabled && showDebugAlerts)
                    showToast("GNSS STOPPED", Toast.LENGTH_LONG, -1);

                usedSatelliteCount = 0;
                observedSatelliteCount = 0;

                message = "GNSS SL " + formatTimestamp(lastFixTime) + " (system time) STOPPED";

                if (debugEnabled)
                    Log.w("onGnssStatusChanged", message + " " + callbackTag);

                if (gpsLogEnabled && gpsStream != null)
                    writeGpsLine(message + "\n");

                lastLocation = null;
            }
        };
    }

    /**
     * The network requests run on their own thread. The result is posted to handler, so handler
     * must be set before this is called.
     */
    private void getCurrentIp(String primaryUrl, String fallbackUrl)
    {
        // Each address is tried in turn on a background thread until one of them answers
        Runnable runnable = () ->
        {
            // Cleared first. When both addresses fail it stays null and nothing is posted.
            currentIp = null;
            // Tags this thread's socket traffic so it can be told apart in network statistics.
            TrafficStats.setThreadStatsTag(3);

            for (int attempt = 0; attempt < 2; attempt++)
            {
                String urlString = (attempt == 0) ? primaryUrl : fallbackUrl;

                try
                {
                    HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
                    try
                    {
                        // The connection attempt gives up after 10 s, and the next address is
                        // tried.
                        connection.setConnectTimeout(10000);

                        try (InputStream stream = new BufferedInputStream(connection.getInputStream()))
                        {
                            // Only a single read of at most 32 bytes is taken. Anything beyond it
                            // is ignored.
                            byte[] buffer = new byte[32];
                            int read = stream.read(buffer);
                            // Drop a trailing newline
                            if (buffer[read - 1] == 10)
                                read = read - 1;
                            currentIp = new String(buffer, 0, read);

                            if (debugEnabled)
                                Log.v("getCurrentIP", "returns (" + urlString + ") " + currentIp + " (" + read + " bytes)");
                        }
                        catch (Exception e)
                        {
                            Log.e("getCurrentIP", "HTTP read (" + urlString + ") " + e);
                            // Goes on to the next address. The finally block below still
                            // disconnects first.
                            continue;
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("getCurrentIP", "HTTP connection (" + urlString + ") " + e);
                        continue;
                    }
                    finally
                    {
                        connection.disconnect();
                    }

                    // Success posts the display update and ends the thread, so the fallback is
                    // never asked.
                    if (currentIp != null)
                    {
                        handler.post(() -> showCurrentIp());
                        return;
                    }
                }
                catch (Exception e)
                {
                    // Failures from building the URL or opening the connection land here, and the
                    // loop goes on.
                    Log.e("getCurrentIP", "HTTP URL (" + urlString + ") " + e);
                }
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Returns true only when a new file stream was opened. It returns false when write permission
     * is missing, a stream is already open, no directory can be made, or opening fails.
     */
    private boolean setupGpsFile(String prefix)
    {
        if (!noWritePermissionNeeded && checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            Log.e("setupGpsFile", "Don't have write permission (yet)");
            return false;
        }

        // An open stream is never replaced.
        if (gpsStream != null)
            return false;

        if (debugEnabled)
            Log.d("setupGpsFile", "in [setupGpsFile()]...");

        // With prefix "GPS" the name is "GPS_" plus the file timestamp plus ".txt".
        gpsFileName = prefix + "_" + getFileTimestamp() + ".txt";

        // gpsDir is static, so the directory is looked up once and reused for later files.
        if (gpsDir == null)
            gpsDir = makeSubDir(prefix);

        if (gpsDir == null)
            return false;

        gpsFile = new File(gpsDir, gpsFileName);

        try
        {
            gpsStream = new FileOutputStream(gpsFile);
            if (debugEnabled)
                Log.d("setupGpsFile", "Opened: " + gpsDir + File.separator + gpsFileName);
        }
        catch (IOException e)
        {
            gpsStream = null;
            Log.e("setupGpsFile", "Unable to open " + gpsFileName, e);
            return false;
        }

        // The line counter restarts with each new file.
        gpsLineCount = 0;
        return true;
    }

    /**
     * Returns null when baseDirectoryFile is unset or the path exists but is not a directory. The
     * path is built from baseDirectory, so both fields must be set together.
     */
    public File makeSubDir(String subDirName)
    {
        if (baseDirectoryFile == null)
            return null;

        String path = baseDirectory + File.separator + subDirName;
        File subDir = new File(path);

        if (!subDir.exists())
        {
            if (subDir.mkdirs())
                Log.i("makeSubDir", "Made new sub directory " + path);
            else
                Log.e("makeSubDir", "Failed to make sub directory " + path);
        }

        // A failed mkdirs is not fatal by itself, because this check decides the result.
        if (!subDir.isDirectory())
        {
            Log.e("makeSubDir", path + " is not a directory");
            return null;
        }

        return subDir;
    }

    /**
     * Shows the last location as a toast and recenters the map on it. Without a location it only
     * logs.
     */
    public boolean onMyLocationButtonClick()
    {
        Location location = getLastLocation();
        if (location != null)
        {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            long gpsTime = location.getTime();
            String coordText = "(" + formatLatLon(latitude, longitude) + ")";
            String message = coordText + "\n" + formatTimestamp(gpsTime);
            showToast(message, Toast.LENGTH_LONG, 0);
            if (debugEnabled)
                Log.w("myLocationButton", message);

            recenterMap("myLocationButton", latitude, longitude);
        }
        else
        {
            Log.e("myLocationButton", "Location is null");
        }

        return true;  // NOT applying the default behavior
    }

    /**
     * Can be called from any thread, since the text is set on handler's thread.
     */
    public void showMessage(String message)
    {
        // locationView may not be up yet, so the update is skipped.
        if (locationView == null)
            return;

        Runnable toastRunnable = () -> setStatusText(message, false);

        handler.post(toastRunnable);
    }

    /**
     * Listeners are stopped before they are started again, so the restart always begins from a
     * stopped state.
     */
    @Override
    public void a(int nCause)
    {
        if (debugEnabled)
            Log.e(logTag, "GoogleApiClient connection suspended " + nCause);

        stopListeners();

        startListeners();

        showToast("GoogleApiClient connection suspended " + nCause, Toast.LENGTH_LONG, -1);  // -1 = no change
    }

    /**
     * Keeps the map and sets it up. The location layer is enabled only when the fine location
     * permission is already granted.
     */
    @Override
    public void d(com.google.android.gms.maps.c map)
    {
        this.googleMap = map;

        if (checkPermission("android.permission.ACCESS_FINE_LOCATION") == 0)
        {
            googleMap.g(true);
        }
        else
        {
            Log.e("onMapReady", "ACCESS_FINE_LOCATION permission not granted yet");
        }

        com.google.android.gms.maps.g uiSettings = googleMap.d();
        uiSettings.b(false);
        uiSettings.e(false);
        uiSettings.f(false);
        uiSettings.a(false);
        uiSettings.c(true);
        uiSettings.d(true);
        uiSettings.g(true);
        uiSettings.h(true);
        int mapType = modeCode(satelliteView, terrainView);
        googleMap.f(mapType);

        googleMap.i(this::onMyLocationButtonClick);

        googleMap.e(com.google.android.gms.maps.b_2.b(zoomLevel));

        Location location = getLastLocation();

        if (location != null)
        {
            long lastTime = location.getTime();

            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            String provider = location.getProvider();

            if (debugEnabled)
            {
                String initialLocation = "location from " + provider + ": " + latitude + " " + longitude + " " + formatTimestamp(lastTime);
                Log.i("onMapReady", initialLocation);
            }
            // Only GPS fixes recenter on the fix itself. Any other provider falls back to
            // lastLatitude and lastLongitude, which stay 0.0, 0.0 until e(Bundle) has stored a
            // location.
            if (provider.compareTo("gps") == 0)
            {
                recenterMap("onMapReady", latitude, longitude);
            }
            else
            {
                Log.e("onMapReady", "Provider (" + provider + ") is not GPS, using old location: " + lastLatitude + " " + lastLongitude);
                recenterMap("onMapReady", lastLatitude, lastLongitude);
            }
        }
        else
        {
            Log.e("onMapReady", "Location returned is null, using old location: " + lastLatitude + " " + lastLongitude);
            recenterMap("onMapReady", lastLatitude, lastLongitude);
        }

        googleMap.h
            (
                marker ->
                showToast((String) marker.a(), Toast.LENGTH_LONG, -1)
            );  // -1 = no change, for marker text
    }

    /**
     * lastGpsTime holds the time of the previous touch of any kind, not the previous handled one.
     * Touches at 0, 1500 and 2000 ms run the block at 0 and 1500 but not at 2000. A drag that
     * sends events less than a second apart keeps pushing the window forward and never runs it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();
        long eventTime = event.getEventTime();

        // Filter out touches occurring less than a second apart.
        if (lastGpsTime == 0 || eventTime > lastGpsTime + toastDelay)
        {
            if (debugEnabled)
                Log.v("dispatchTouchEvent", "touch at x " + x + " y " + y + " t " + eventTime);

            if (cellLogEnabled)
                if (cellStream != null)
                    writeCellRow(ExitReason.TOUCH);

            if (logSignal)
                pingUrls();

            if (autoFixEnabled)
                resetLocationState();

            scheduleCellInfoCall("dispatchTouchEvent", 4);
        }

        lastGpsTime = eventTime;

        // The event always reaches super, so the throttling above never blocks normal touch
        // handling.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Reads the last known location and starts updates only when the fine location permission is
     * granted. The location is stored in the static fields used by the map fallback.
     */
    @Override
    public void e(Bundle bundle)
    {
        if (debugEnabled)
            Log.v("onConnected (gApi)", "GoogleApiClient onConnected " + bundle);

        // This local shadows the lastLocation field, so the field is not changed here.
        Location lastLocation;

        if (checkPermission("android.permission.ACCESS_FINE_LOCATION") == 0)
        {
            lastLocation = com.google.android.gms.location.d.d_3.b(apiClient);

            startLocationUpdates();
        }
        else
        {
            String message = "ACCESS_FINE_LOCATION permission not granted";
            Log.e("onConnected (gApi)", message);

            lastLocation = null;
        }

        if (lastLocation != null)
        {
            lastLatitude = lastLocation.getLatitude();
            lastLongitude = lastLocation.getLongitude();
            long utcTimeMilliseconds = lastLocation.getTime();

            if (debugEnabled)
            {
                String locationLine = " Lat " + lastLatitude + " Lng " + lastLongitude;
                locationLine += " " + formatTimestamp(utcTimeMilliseconds);
                Log.w("onConnected (gApi)", "LastLocation:" + locationLine);
            }
        }
        else
        {
            Log.e("onConnected (gApi)", "LastLocation is null");
        }
    }
}
