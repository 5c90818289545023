package com.gardarel.celltracker;
import android.app.ActionBar;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;
import com.example.myandroid.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

public class CellTracker extends a.d.a.e implements
        com.google.android.gms.maps.e,
        com.google.android.gms.common.api.f.b_2, com.google.android.gms.common.api.f.c {
  
  private static final String logTag = CellTracker.class.getSimpleName();

  // Status names, indexed by status code
  private static final String[] statusNames = {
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
      "LTE  N/A",
  };

  private static boolean debugEnabled = false;
    private static boolean crashLogEnabled = true;
    private static boolean autoStartEnabled2 = true;
    private static boolean modifyPhoneStateOk = false;
    private static boolean cellLogEnabled = true;
    private static boolean gpsLogEnabled = true;
    private static boolean autoScanEnabled2 = true;
    private static boolean autoStartEnabled = false;
    private static boolean logSignal = true;
    private static boolean debugTestEnabled = false;
    private static int baseStationCount = -1;
    private static CellDatabase.BaseStationTable antennaTable = null;

  public static File cellDir = null, gpsDir = null;

  private static int nrSignalCount = 0;
  private static WifiManager wifiManager = null;

  // CDMA/GSM cell state
  private int activeCellCount;
  private double cdmaLatitude;
  private double cdmaLongitude;
  private int cdmaStatus;
  private int bearingIndex;

  // LTE cell state
  private double lteLatitude;
  private double lteLongitude;
  private int lastAccuracy;
  private int gsmSignalIndex;
  private int antennaIndex;

  // Base station position found in the local table
  private double bsLatitude;
  private double bsLongitude;
  private boolean cdmaBsValid;
  private boolean cdmaCoordsValid;
  private boolean bluetoothEnabled;

  private ActionBar actionBar;
  private TextView cdmaGsmText = null, cellTextView = null;
  private String cellFileName;
  private String gpsFileName;
  private File logFile;

  // Activity state vars
  private boolean isRecording = false;

  /**
   * Reason of the last row actually written; read by writeCellRow to drop repeated TOUCH rows.
   */
  private ExitReason changeReason = ExitReason.NOREASON;
  private int lastCellId = -1;
  private int prevCellId = -1;
    private long lastCdmaBid = 0, elapsedTime = 0;

  private int retryCount = 0;
  private int minFusedAccuracy = Integer.MAX_VALUE;
  private long fixTime = 0;

  // Cell log file stuff
    private FileOutputStream cellStream = null;
    private FileOutputStream gpsStream = null;
    private FileOutputStream crashStream = null;

    private int cellWriteCount = 0, cellLineCount=0, gpsLineCount = 0, lastCdmaSid = 0, frameIndex = 0;
    private int lastLteMnc = 0, lastLteTac = 0;
    private boolean exportEnabled = false;

  DecimalFormat coordFormat = new DecimalFormat("##0.000000");
    private Handler handler = null;
  private Method reflectedMethod = null;

  // Map objects
  com.google.android.gms.maps.model.e cellAccuracyCircle = null;
  com.google.android.gms.maps.model.e cellMarker = null;
    com.google.android.gms.maps.model.e bsMarker = null;
    com.google.android.gms.maps.model.c bsCircle = null;
    com.google.android.gms.maps.model.c cellTrack = null;
    com.google.android.gms.maps.model.f cellPathOptions = new com.google.android.gms.maps.model.f();
    com.google.android.gms.maps.model.e cellPath = null;

    com.google.android.gms.maps.model.c accuracyCircle = null;

  double lastLatitude2 = 0.0, lastLongitude2 = 0.0;
    long lastCellId2 = -1;
    int lastCellIndex = -1;

  private View.OnLongClickListener actionBarToggleListener =
      v -> {
        if (debugEnabled) Log.i("LongClickFirstListener", "actionBar.isShowing " + actionBar.isShowing());
        if (actionBar.isShowing()) {
          actionBar.hide();
        } else {
          actionBar.show();
        }
        // Consumes the long click so no regular click follows.
        return true;
      };

  StateReceiver broadcastReceiver = new StateReceiver();

  boolean stateFlag = false;

  // Arguments and result of the last CDMA table lookup
  int lastCdmaArg0 = -1;
  int lastCdmaArg1 = -1;
  int lastCdmaArg2 = -1;
  boolean cdmaCacheHit = false;

  // Arguments and result of the last GSM table lookup
  int lastAreaCode = -1;
  int lastGsmArg1 = -1;
  int lastCellCode = -1;
  int lastGsmArg3 = -1;
  boolean cellCheckDone = false;

  private void registerReceivers() {
    registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
    registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_OKAY));
    registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
    registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
    registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
    registerReceiver(broadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    registerReceiver(broadcastReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    registerReceiver(broadcastReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));

    // WifiRttManager exists only from API 28.
    if (Build.VERSION.SDK_INT >= 28) {
      registerReceiver(broadcastReceiver, new IntentFilter(WifiRttManager.ACTION_WIFI_RTT_STATE_CHANGED));
    }
    // Set once the receiver is registered for all actions above.
    isRecording = true;
    if (debugEnabled) Log.i("registerBroadCast", "registered BroadcastReceiver");
  }

    /**
     * Null, non-numeric text and values outside int range all yield defaultValue.
     */
    private int parseIntOrDefault(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private void exitActivity() {
        if (cellLogEnabled && cellStream != null) writeCellRow(ExitReason.EXIT); // save what we have
        if (debugEnabled) Log.d("doExit", "leaving activity...");
        stopListeners();
        exitApp(null, ExitReason.EXIT); // just exit
    }

    // Returns the value with the given low 16 bits that lies closest to the reference value
    private int nearestWithLow16(int reference, int low16) {
        // ~ binds before & and & before |, so this keeps the high 16 bits of reference and puts
        // low16 below them. low16 must lie in 0..65535, or its extra bits get ORed into the high
        // half. Example: reference 70000, low16 65000 gives candidate 130536 at distance 60536;
        // the other choice, 65000, is only 5000 away and is returned.
        int candidate = low16 | ~0xffff & reference;
        int distance = Math.abs(candidate - reference);
        int other;
        if (candidate < reference) {
            other = 65536 + candidate;
        } else {
            other = candidate - 65536;
        }
        // On a tie the candidate in reference's own 64K block wins.
        if (Math.abs(other - reference) >= distance) return candidate;
        return other;
    }

  private void pingUrls() {
    new PingTask().execute(getString(R.string.pingURL1), getString(R.string.pingURL2));
  }

  private void clearCellCircle() {
    if (cellAccuracyCircle != null) cellAccuracyCircle.a();
    cellAccuracyCircle = null;
  }

  private void refreshDisplay(boolean doAnimation) {
    if (debugEnabled) Log.w(logTag, "Bringing screen up to date");
    updateLine1(true);
    updateSignalLine(false);
    updateCellLine(false);
    updateGpsLine(false);
    updateGsmSignalLine(true);
    setDisplayMode(2);
    if (doAnimation) showCellLine(10, 0);
    showIpLine();
    updateBatteryLine();
    refreshInfoLines();
    updateLteSignalLine(true, false);
  }

  /**
   * The SAVE row goes in before closing. A new file is opened straight away, so logging carries on
   * after a save.
   */
  private void saveLogs() {
    if (cellLogEnabled && cellStream != null) writeCellRow(ExitReason.SAVE);
    if (cellStream != null) {
      closeCellFile();
        showToast("Saved: " + cellDir + File.separator + cellFileName + " with " + cellLineCount + " lines", 1, 7);
        setupCellFile2("cell");
      }
      if (gpsStream != null) {
          closeGpsFile();
          showToast("Saved: " + gpsDir + File.separator + gpsFileName + " with " + gpsLineCount + " lines", 1, 7);
          setupGpsFile2("gps");
      }
    }

    private void clearLteOverlays() {
        if (bsMarker != null) bsMarker.a();
        bsMarker = null;
        if (bsCircle != null) bsCircle.b();
        bsCircle = null;
    }

    private String getVersionLabel() {
        String s;
        s = "Version 20.09.09 (200909) ";
        return s + " (release)" + (debugEnabled ? " (DBG)" : "");
    }

    /**
     * Resetting the last point and indices makes the next position start a new track instead of
     * joining the old one.
     */
    private void clearCdmaTrack() {
        if (cellTrack != null) {
            cellTrack.c(null);
            cellTrack.b();

        }
        cellTrack = null;
        lastLatitude2 = lastLongitude2 = 0;
        lastCellIndex = -1;
        lastCellId2 = -1;

    }

    /**
     * Writes one cell log row tagged with the reason. Returns true if the row was written, or if
     * it is skipped as a repeated TOUCH. Synchronized so rows from the UI thread and from posted
     * map results never interleave in the file.
     */
    private synchronized boolean writeCellRow(ExitReason reason) {
        if (!cellLogEnabled) return false;
        if (cellStream == null) return false; // file not open
        // A TOUCH row right after another TOUCH row adds nothing, so it counts as already written.
        if (reason == ExitReason.TOUCH && changeReason == ExitReason.TOUCH) return true; // this has already been written
        // exportEnabled marks a write in progress; a nested call is refused rather than writing a
        // second row in the middle.
        if (exportEnabled) {
            Log.e("writeCellRow", "ERROR:  RE-ENTERED!");
            return false;
        }
        exportEnabled = true;
        String cellEntry = buildLogRecord(reason);
        if (!writeCellString(cellEntry)) { // failed - close it
            closeCellFile();
            return false;
        }
        cellWriteCount++;
        // Files are rotated by line count: once the running count passes 3333, this file is closed
        // and a fresh "cell" file is started.
        if (++cellLineCount > 3333) {
            closeCellFile();
            setupCellFile2("cell");
        }
        // Only a successful write updates the last reason, which the TOUCH check above depends on.
        changeReason = reason; // write successful
        exportEnabled = false;
        return true;
    }

    private void clearGpsTrack() {
        if (cellPath != null) cellPath.a();
        cellPath = null;
        if (accuracyCircle != null) accuracyCircle.b();
        accuracyCircle = null;
    }

    /**
     * On a write error the stream reference is dropped, so every later write returns false at
     * once.
     */
    private boolean writeCellString(String cellInfo) {
        if (cellStream == null) return false;
        byte[] cellBytes = cellInfo.getBytes();

        try {
            cellStream.write(cellBytes, 0, cellBytes.length);
            return true;
        } catch (IOException e) {
            Log.e("writeCellString", "File write failed", e);
            cellStream = null;
            return false;
        }
    }

    /**
     * Order matters: the final row is written before the files are closed, and state is saved
     * before the process ends. With a reason, the exit waits 10 s so the toast can be read;
     * without one, the process ends at once.
     */
    private void exitApp(String reason, ExitReason exitReason) {
        if (cellLogEnabled && cellStream != null) writeCellRow(exitReason); // save current position
        if (cellStream != null) closeCellFile(); // final write
        if (gpsStream != null) closeGpsFile(); // final write
        if (debugEnabled) Log.i("exitApp", "exitApp  ******************************************** ");
        saveState();
        if (reason != null) {
            showToast("Exiting: " + reason, 1, 11);
            handler.postDelayed(exitRunnable, 10000L); // exit later, after the message has been shown
        } else {
            System.runFinalization();
            // Ends the whole process, not just this activity.
            Runtime.getRuntime().exit(0);
        }
    }

    private Runnable exitRunnable = () -> {
        System.runFinalization();
        Runtime.getRuntime().exit(0);
    };

    /**
     * Looks up a CDMA base station in the local table; sid, nid and bid must all be positive. A
     * count of 0 means an empty table and a negative count means not loaded yet. The last
     * arguments and result are cached, so a miss is remembered too.
     */
    private boolean lookupCdmaLatLng(int sid, int nid, int bid) {
        if (sid <= 0 || nid <= 0 || bid <= 0) return false; // lookup not possible
        if (baseStationCount == 0) {
            cdmaCacheHit = false;
            return false; // lookup not possible
        }
        if (baseStationCount < 0 || antennaTable == null) return false; // not ready yet
        if (sid == lastCdmaArg0 && nid == lastCdmaArg1 && bid == lastCdmaArg2
                ) {
            if (debugEnabled)
                Log.d("lookupCdmaLatLng", "Ignoring repeated CDMA lookup request for " + sid + ":" + nid + ":" + bid + " " + (cdmaCacheHit ? "" : "not ") + "in table");
            return cdmaCacheHit;
        }
        // Stored before the lookup, so the repeat check above also returns a cached miss.
        lastCdmaArg0 = sid;
        lastCdmaArg1 = nid;
        lastCdmaArg2 = bid;

        Pair<Double, Double> res = antennaTable.lookup(0, sid, nid, bid);
        double lat = res.first, lon = res.second;
        // A zero latitude or longitude is taken as "not in table".
        if (lat == 0 || lon == 0) {
            cdmaCoordsValid = false;
            if (debugEnabled) Log.d("lookupCdmaLatLng", sid + ":" + nid + ":" + bid + " not in table");
            cdmaCacheHit = false;
            return false;
        }
        bsLatitude = lat;
        bsLongitude = lon;
        cdmaBsValid = true;
        cdmaCoordsValid = true;
        if (debugEnabled) Log.d("lookupCdmaLatLng", sid + ":" + nid + ":" + bid + " -> " + lat + " " + lon);
        cdmaCacheHit = true;
        return true;
    }

    private void clearGsmCircle() {
        if (cellMarker != null) cellMarker.a();
        cellMarker = null;
    }

    /**
     * The text always goes to logcat, even when no crash file is open.
     */
    private boolean writeCrashString(String cellInfo) {
        byte[] cellBytes = cellInfo.getBytes();
        Log.e("writeCrashString", cellInfo);
        if (crashStream == null) return false;
        try {
            crashStream.write(cellBytes, 0, cellBytes.length);
            return true;
        } catch (IOException e) {
            Log.e("writeCrashString", "File write failed", e);
            crashStream = null;
            return false;
        }
    }

    private String describeNetwork(NetworkInfo net, boolean active) {
        return (net == null ? "no connection" : "NetType: " + net.getTypeName() + " " + net.getSubtypeName() + "  ");
    }

    /**
     * GSM counterpart of lookupCdmaLatLng: all four ids must be positive, and the same table state
     * rules and single-entry cache apply.
     */
    private boolean lookupGsmLatLng(int lac, int sector, int cid, int psc) {
        if (lac <= 0 || sector <= 0 || cid <= 0 || psc <= 0) return false; // lookup not possible
        if (baseStationCount == 0) {
            cellCheckDone = false;
            return false; // lookup not possible
        }
        if (baseStationCount < 0 || antennaTable == null) return false; // not ready yet
        if (lac == lastAreaCode && sector == lastGsmArg1 && cid == lastCellCode && psc == lastGsmArg3
                ) {
            if (debugEnabled)
                Log.d("lookupGsmLatLng", "Ignoring repeated GSM lookup request for " + lac + ":" + sector + " " + cid + ":" + psc + " " + (cellCheckDone ? "" : "not ") + "in table");
            return cellCheckDone;
        }
        lastAreaCode = lac;
        lastGsmArg1 = sector;
        lastCellCode = cid;
        lastGsmArg3 = psc;
        Pair<Double, Double> res = antennaTable.lookup(lac, sector, cid, psc);
        double lat = res.first, lon = res.second;
        // A zero coordinate means not found; bluetoothEnabled is cleared here as the GSM hit flag.
        if (lat == 0 || lon == 0) {
            bluetoothEnabled = false;
            if (debugEnabled)
                Log.d("lookupGsmLatLng", lac + ":" + sector + " " + cid + ":" + psc + " not in table");
            cellCheckDone = false;
            return false;
        }
        bsLatitude = lat;
        bsLongitude = lon;
        bluetoothEnabled = true;
        if (debugEnabled)
            Log.d("lookupGsmLatLng", lac + ":" + sector + " " + cid + ":" + psc + " -> " + lat + " " + lon);
        cellCheckDone = true;
        return true;
    }

    private void requestMmapLocation(int mcc, int mnc, int tac, long cid, int cellType) {
        String pl = makeIdentity(cellType, mcc, mnc, tac, cid);
        if (debugEnabled)
            Log.d("requestMmapLocation", pl);
        if (cellType == 4) { // LTE
            // Non-positive ids and these fixed values are treated as unusable. The status is set
            // to 9 ("IDLE" in statusNames) and the LTE position is cleared without any request.
            if (mnc <= 0 || tac <= 0 || cid <= 0 || (tac == 65535) || (cid == 65535) ||
                    (cid == 0x0FFFFFFF) || (tac == Integer.MAX_VALUE) || (cid == Integer.MAX_VALUE)) {
                String errorMsg = getString(R.string.badcellID) + " (LTE) " + pl;
                if (debugEnabled)
                    Log.w("requestMmapLocation", errorMsg);
                lastAccuracy = 9;
                cellTextView.setText(errorMsg);
                showLteOnMap(false, antennaIndex, pl, cid);
                gsmSignalIndex = 0;
                lteLatitude = lteLongitude = 0;

                return;
            }
            // minFusedAccuracy counts repeats here, and is only bumped when all ids match. From 0
            // it allows 8 skips (0..7). The 9th identical request goes out and resets it, so an
            // unchanged cell is re-queried every 9th time. Its initial Integer.MAX_VALUE means the
            // first match is never skipped.
            if (cid == elapsedTime && tac == lastLteTac && mnc == lastLteMnc
                    && (minFusedAccuracy++ < 8)) {
                if (debugEnabled)
                    Log.d("requestMmapLocation", "Ignoring repeated LTE MMAP request " + pl + " " + lteLatitude + " " + lteLongitude);
                return;
            }
            // Remember the ids before the request, so a repeat is suppressed even while this one
            // is still in flight.
            minFusedAccuracy = 0;
            lastLteMnc = mnc;
            lastLteTac = tac;
            elapsedTime = cid;
            gsmSignalIndex = 0;
            // Clear the old position so a failed lookup never leaves the previous cell's
            // coordinates on screen.
            lteLatitude = lteLongitude = 0;

        } else {
            if (mnc <= 0 || tac <= 0 || cid <= 0 || (tac == 65535) || (cid == 65535) ||
                    (cid == 0x0FFFFFFF) || (tac == Integer.MAX_VALUE) || (cid == Integer.MAX_VALUE)) {
                String errorMsg = getString(R.string.badcellID) + " (CDMA/GSM) " + pl;
                if (debugEnabled)
                    Log.w("requestMmapLocation", errorMsg);
                cdmaStatus = 9;
                cdmaGsmText.setText(errorMsg);
                showCdmaGsmMap(false, bearingIndex, pl, cid);
                activeCellCount = 0;
                cdmaLatitude = cdmaLongitude = 0;
                return;
            }
            // Same repeat rule as the LTE branch; both branches share one counter.
            if (cid == lastCdmaBid && tac == frameIndex && mnc == lastCdmaSid
                    && (minFusedAccuracy++ < 8)) {
                if (debugEnabled)
                    Log.d("requestMmapLocation", "Ignoring repeated CDMA MMAP request " + pl + " " + cdmaLatitude + " " + cdmaLongitude);
                return;
            }
            minFusedAccuracy = 0;
            lastCdmaSid = mnc; // remember lookup args
            frameIndex = tac; // remember lookup args
            lastCdmaBid = cid;
            activeCellCount = 0;
            cdmaLatitude = cdmaLongitude = 0;

        }

        // Network I/O runs off the UI thread. The result is stored in a field and the views are
        // updated through handler, on the thread that owns them.
        Runnable runnable = () -> {
            int result;
            // Tags this thread's socket traffic for TrafficStats accounting.
            TrafficStats.setThreadStatsTag(2);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(getString(R.string.googleMmapUrl1)).openConnection();
                try {
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setDoOutput(true);
                    // Chunk length 0 selects the default chunk size, so the request body is
                    // streamed without a known length.
                    connection.setChunkedStreamingMode(0);
                    try (OutputStream out = connection.getOutputStream()) {
                        if (debugTestEnabled) logConnectionRequest(connection);
                        writeMmapData(out, mcc, mnc, tac, cid, cellType);
                        if (debugTestEnabled) logHeaders(connection);
                        if (debugTestEnabled) logResponse(connection);
                        try (InputStream in = connection.getInputStream()) {
                            if (debugTestEnabled) logResponse(connection);
                            result = readMmapData(in, cellType);
                        } catch (Exception e) {
                            result = classifyException(e);
                            Log.e("requestMmapLocation", "HTTP in " + e);
                        }
                    } catch (Exception e) {
                        result = classifyException(e);
                        Log.e("requestMmapLocation", "HTTP out " + e);
                    }
                } catch (Exception e) {
                    result = classifyException(e);
                    Log.e("requestMmapLocation", "HTTP connection " + e);
                } finally {
                    // Always released, even when writing or reading failed.
                    connection.disconnect();
                }
            } catch (Exception e) {
                result = classifyException(e);
                Log.e("requestMmapLocation", "HTTP URL", e);
            }
            if (cellType == 4) {
                lastAccuracy = result;
            } else {
                cdmaStatus = result;
            }
            handler.post(() -> {

                if (cellType == 4) {
                    showCellLine(lastAccuracy, cellType);
                    // Status 0 is "OK" in statusNames; only then is the looked-up position drawn.
                    showLteOnMap(lastAccuracy == 0, antennaIndex, pl, cid);
                } else {
                    showCellLine(cdmaStatus, cellType);
                    showCdmaGsmMap(cdmaStatus == 0, bearingIndex, pl, cid);
                }
                // The map still updates when logging is off; only the MMAP row is skipped.
                if (!cellLogEnabled || cellStream == null) return; // do not save it if the user disabled it
                writeCellRow(ExitReason.MMAP);
            });
        };
        new Thread(runnable).start();
    }
}
