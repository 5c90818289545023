package com.gardarel.celltracker;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.MacAddress;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.aware.PeerHandle;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;
import android.net.wifi.rtt.WifiRttManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthWcdma;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import basestations.BaseStationTable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

public class CellTracker extends a.d.a.e implements com.google.android.gms.maps.e,
		com.google.android.gms.common.api.f.b_2, com.google.android.gms.common.api.f.c {

	// Sends a HEAD request to each URL and logs the response
	public static class PingTask extends AsyncTask<String, Void, Void> {

		// Override abstract method AsyncTask.doInBackground()
		@Override
		protected Void doInBackground(String... urls) {
			// Custom tag for traffic statistics within the calling thread
			TrafficStats.setThreadStatsTag(1);
			// Each URL is tried on its own: a failure is logged and the loop moves on. The finally
			// block disconnects whether or not the request succeeded.
			for (String url : urls) {
				HttpURLConnection urlConnection = null;
				try {
					URL urlObject = new URL(url);
					urlConnection = (HttpURLConnection) urlObject.openConnection();
					// HEAD returns only the status line and headers, never a body.
					urlConnection.setRequestMethod("HEAD");
					int statusCode = urlConnection.getResponseCode();
					String status = urlConnection.getResponseMessage();
					// This is null when the response carries no redirect target.
					String location = urlConnection.getHeaderField("Location");
					if (debugEnabled) {
						Log.w("doPingBackground", url + " " +
								statusCode + " " + status + " " + location);
					}
				} catch (MalformedURLException e) {
					Log.e("doPingBackground", "MalformedURLException " + e);
				} catch (ProtocolException e) {
					Log.e("doPingBackground", "ProtocolException " + e);
				} catch (IOException e) {
					Log.e("doPingBackground", "IOException " + e);
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			}
			return null;
		}
	}

    // Loads the base station antenna table in the background
    public static class MapLoadTask extends AsyncTask<String, Void, Void> {

        // Override abstract method AsyncTask.doInBackground()
        @Override
        protected Void doInBackground(String... baseFileNames) {

            // Each file replaces the table, so after the loop only the last file's table and count
            // remain.
            for (String baseFileName : baseFileNames) {
                if (debugEnabled) Log.v("doMapLoadBackground", "baseFileName " + baseFileName + " (" + baseStationCount + ")");
                antennaTable = new BaseStationTable(baseFileName);
                antennaTable.loadFile(baseFileName);
                baseStationCount = antennaTable.getCount();
                // A count of zero or less means nothing was loaded.
                if (baseStationCount > 0) {
                    Log.v("doMapLoadBackground", "Made table of " + baseStationCount + " base station antennas");
                } else {
                    Log.v("doMapLoadBackground", "No base station table");
                }
            }
            return null;
        }
    }

    // wait in seconds between Wi-Fi scans
    private static int lastRefreshSeconds = 20;

    private static final int[] KNOWN_EARFCNS = {271, 427, 445, 1200, 1313, 1315, 1317, 1320, 1484, 1485, 4352, 5010, 6482};

    private static final String[] LOOKUP_STATUS = {"OK", "NOT FOUND", "ERROR", "SEARCHING", "TIMEOUT", "MALFORMED",
            "PROTOCOL", "EOF", "I/O EXP", "IDLE", "LTE  N/A"};

    // debug logging switch
    private static boolean debugEnabled = false;

    private static boolean crashLogEnabled = true;

    private static boolean hasWriteStorage = false;

    private static boolean soundEnabled = false;

    private static boolean verboseLogging = true;

    // Wi-Fi scans and RTT ranging are handled only when set
    private static boolean hasRttPermission = false;

    private int batteryPlugged;
    private int batteryLevel;
    private float batteryVoltage;
    private float batteryTemp;
    Menu optionsMenu;
    private String extraInfo;
    private ActionBar actionBar;
    private File logFile;
    private final String[] constellationNames = {"UNKNOWN", "GPS    ", "SBAS   ", "GLONASS", "QZSS   ", "BEIDOU ", "GALILEO"};
    private float lastBearing = -1.0F;
    private Random random = new Random();
    private TextView headerView = null;
    private TextView cellView = null;
    private TextView signalView = null;
    private TextView gpsView = null;
    private TextView locationView = null;
    private int lastSignalLevel = -1;
    private long lastUpdateTime = 0L;
    private int lastCid = -1;
    private int updateCount = 0;
    /**
     * Starts at the largest int so that any real reading is smaller.
     */
    private int minSignal = Integer.MAX_VALUE;
    private int lastLac = -1;
    private int recordCount = 0;
    private long startTime = 0L;
    private String rttLogPrefix = "";
    /**
     * Six fixed decimals, so 37.4 is formatted as "37.400000".
     */
    DecimalFormat coordFormat = new DecimalFormat("##0.000000");
    private Handler handler = null;
    private Method signalMethod = null;
    private Method getLciMethod = null;
    private Method getLcrMethod = null;
    private Method getResponderLocationMethod = null;
    com.google.android.gms.maps.model.e positionMarker = null;
    com.google.android.gms.maps.model.e baseMarker = null;
    com.google.android.gms.maps.model.c accuracyCircle = null;
    int markerCount = 0;
    private CellLocation lastCellLocation = null;
    double lastLatitude = 0.0;

    // long click toggles the action bar
    private View.OnLongClickListener actionBarToggleListener = view -> {
        if (debugEnabled) {
            Log.i("LongClickFirstListener", "actionBar.isShowing " + actionBar.isShowing());
        }
        if (actionBar.isShowing()) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
        return true;
    };

    boolean autoSave = true;

    @TargetApi(28)
    private Runnable scanRunnable = () -> startWifiScan();

    boolean scanPending = false;
    int apCount = 0;
    int rttRound = 0;
    int selectedIndex = -1;
    boolean mapReady = false;
    int lastPci = -1;

    void logWcdmaSignal(CellSignalStrengthWcdma cssw) {

	}

    public enum ExitReason {
        NOREASON(0), BASE(1), SSI(2), DATA(3), GPS(4), WIFI(5), VLOW(6), BLOW(7), FUSED(8), THIGH(9), NETWORK(10),
        MMAP(11), CELL(12), SAVE(15), EXIT(16), CELLINFO(18), RESUME(19), PAUSE(20), DESTROY(21), TOUCH(22);

        /**
         * Maps a numeric code back to its constant. Codes are not contiguous: 13, 14 and 17 are
         * unused. A duplicate code would overwrite the earlier entry.
         */
        private static final SparseArray<ExitReason> codeMap = new SparseArray<>(23);
        private int code;

        ExitReason(int code) {
            this.code = code;
        }

        static {
            // The static block runs after all constants exist, so every constant is registered.
            for (ExitReason er : EnumSet.allOf(ExitReason.class)) {
                codeMap.put(er.getCode(), er);
            }
        }

        public int getCode() {
            return code;
        }

        @Override
        public String toString() {
            switch (this) {
                case NOREASON:
                    return "NoReason?";
                case BASE:
                    return "Base";
                case SSI:
                    return "SSI";
                case WIFI:
                    return "WiFi";
                case DATA:
                    return "Data";
                case GPS:
                    return "GPS";
                case NETWORK:
                    return "Network";
                case VLOW:
                    return "Vlow";
                case BLOW:
                    return "Blow";
                case FUSED:
                    return "Fused";
                case THIGH:
                    return "Thigh";
                case MMAP:
                    return "Mmap";
                case PAUSE:
                    return "Pause";
                case EXIT:
                    return "Exit";
                case DESTROY:
                    return "Destroy";
                case CELLINFO:
                    return "CellInfo";
                case RESUME:
                    return "Resume";
                case SAVE:
                    return "Save";
                case TOUCH:
                    return "Touch";
                // Every current constant has a case, so "Error" is returned only for a constant
                // added without one.
                default:
                    return "Error";
            }
        }
    }

    private boolean isZero(int n) {
        return n == 0;
    }

    private int asuToDbm(int n) {
        if (n == Integer.MAX_VALUE) return -120;
        if (n == 99) return -120;
        // Converts ASU to dBm: asu 0 gives -113 and asu 31 gives -51. Both 99 and
        // Integer.MAX_VALUE mean no reading and map to -120.
        return 2*n - 113;
    }

    @TargetApi(28)
    private String duplexMode(int n) {
        // Code 1 is FDD and 2 is TDD. Any other value is UNKNOWN.
        if (n == 1) return "FDD";
        else if (n == 2) return "TDD";
        else {
            return "UNKNOWN";
        }
    }
    static private int baseStationCount = -1;
    static private BaseStationTable antennaTable = null;

    private static WifiRttManager wifiRttManager = null;

    @TargetApi(28)
    public class RttRangingCallback extends RangingResultCallback {

        // Wi-Fi RTT ranging (Android 9, API 28, "Pie")
        @Override
        public void onRangingFailure(int code) {
            if (lastRefreshSeconds < 100) {
                // Back off after a failed ranging: the wait grows by about a quarter plus 2 s,
                // using integer division. For example, 20 becomes 2 + 100/4 = 27, and then 27
                // becomes 2 + 135/4 = 35. Growth stops once the wait reaches 100, so the largest
                // step, from 99, gives 125.
                lastRefreshSeconds = 2 + (5 * lastRefreshSeconds / 4);
            }
            String rangingError;
            // Any code other than the two known failure codes is reported with its number.
            if (code == RangingResultCallback.STATUS_CODE_FAIL) {
                rangingError = "failure";
            } else if (code == RangingResultCallback.STATUS_CODE_FAIL_RTT_NOT_AVAILABLE) {
                rangingError = "not available";
            } else {
                rangingError = "unkown failure: " + code;
            }
            Log.e("RangingFailure", rangingError);

            String longTitle = rttLogPrefix + " RTT " + rangingError;
            locationView.setText(longTitle);
            if (autoSave) {
                writeCellString("// onRangingFailure RTT " + rangingError + " " + lastRefreshSeconds + " sec \n");
            }
        }

        @Override
        public void onRangingResults(List<RangingResult> results) {
            // An empty batch changes neither the display, the log nor the scan wait.
            if (results.size() == 0) {
                return;
            }
            List<MacAddress> scanMacs = new ArrayList<MacAddress>();
            int bestDistance = Integer.MAX_VALUE;
            RangingResult bestResult = null;
            int macAddresses = 0;
            int rangingHits = 0;
            for (RangingResult result : results) {
                StringBuilder sb = new StringBuilder(256);
                int status = result.getStatus();
                MacAddress macAddress = result.getMacAddress();
                PeerHandle peerHandle = result.getPeerHandle();
                // Results from Wi-Fi Aware peers have a PeerHandle instead of a MAC address. Only
                // MACs are collected.
                if (macAddress != null) {
                    scanMacs.add(macAddress);
                    macAddresses++;
                }
                if (macAddress != null) {
                    sb.append(macAddress);
                } else if (peerHandle != null) {
                    sb.append(peerHandle);
                }

                // Only successful measurements are logged and compete for the nearest responder.
                if (status == RangingResult.STATUS_SUCCESS) {
                    rangingHits++;
                    int rssi = result.getRssi();
                    int attempted = result.getNumAttemptedMeasurements();
                    int successful = result.getNumSuccessfulMeasurements();
                    int distanceMM = result.getDistanceMm();
                    int stdev = result.getDistanceStdDevMm();
                    long timestamp = result.getRangingTimestampMillis();
                    // convert elapsed-realtime timestamp to wall-clock time
                    long rttTimestamp = System.currentTimeMillis() - SystemClock.elapsedRealtime() + timestamp;
                    // Strict comparison, so on equal distances the first result in the list is
                    // kept.
                    if (distanceMM < bestDistance) {
                        bestDistance = distanceMM;
                        bestResult = result;
                    }
                    sb.append(" rssi ");
                    sb.append(rssi);
                    sb.append(" dis ");
                    sb.append(distanceMM);
                    sb.append(" stdev ");
                    sb.append(stdev);
                    sb.append(" trials ");
                    sb.append(successful);
                    sb.append("/");
                    sb.append(attempted);
                    sb.append(" time ");
                    sb.append(formatTimestamp(rttTimestamp));
                    Log.e("RangingResult", sb.toString());

                    if (autoSave) {
                        // The line is written with a leading "// " and a trailing newline, like
                        // the other non-record lines written here.
                        sb.insert(0, "// ");
                        sb.append('\n');
                        writeCellString(sb.toString());
                    }

                    // LCI / LCR accessors are looked up by reflection
                    if ((getLciMethod != null) && (getLcrMethod != null)) {
                        try {
                            byte[] lci = (byte[]) ((Method) getLciMethod).invoke(result);
                            if ((lci != null) && (lci.length > 0)) {
                                Log.e("RangingResult", "LCI " + lci.length + " bytes " + lci);
                            }
                            byte[] lcr = (byte[]) ((Method) getLcrMethod).invoke(result);
                            if ((lcr != null) && (lcr.length > 0)) {
                                Log.e("RangingResult", "LCR " + lcr.length + " bytes " + lcr);
                            }
                        } catch (Exception e) {
                            Log.e("RangingResult", "Exception ", e);
                        }
                    }

                    // Looked up separately from LCI/LCR, so it is tried even when those accessors
                    // are absent.
                    try {
                        if (getResponderLocationMethod != null) {
                            Object rl = getResponderLocationMethod.invoke(result);
                            if (rl != null) {
                                Log.e("RangingResult", "ResponderLocation " + rl);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("RangingResult", "Exception ResponderLocation " + e);
                    }
                }
            }

            if (macAddresses > 0) {
                // Only results that carry a MAC address are passed on. The round number given is
                // the value before the increment.
                fetchMacVendors(scanMacs, rttRound++);
            }

            // report the nearest responder
            if ((rangingHits > 0) && (bestResult != null)) {
                StringBuilder sb = new StringBuilder(256);
                MacAddress macAddress = bestResult.getMacAddress();
                PeerHandle peerHandle = bestResult.getPeerHandle();
                if (macAddress != null) {
                    sb.append(macAddress);
                } else if (peerHandle != null) {
                    sb.append(peerHandle);
                }
                int rssi = bestResult.getRssi();
                sb.append(" rssi ");
                sb.append(rssi);
                int distanceMM = bestResult.getDistanceMm();
                int stdev = bestResult.getDistanceStdDevMm();
                sb.append(" dis ");
                sb.append(distanceMM);
                sb.append(" stdev ");
                sb.append(stdev);
                showMessage(sb.toString());
            } else {
                Log.e("RangingResult", "No 802.11mc responders");
            }
        }
    }

    public class StateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts without an action are ignored.
            if (action == null)
                return;
            String shorter = shortenAction(action);
            switch (action) {

                case Intent.ACTION_BATTERY_CHANGED:
                    int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                    batteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                    if (scale > 0) {
                        // Percentage with integer division. For example, level 150 on scale 200
                        // gives 75. Without a scale, an in-range level is used as is, and anything
                        // else falls back to 50.
                        batteryLevel = level * 100 / scale;
                    } else {
                        if ((level >= 0) && (level <= 100)) {
                            batteryLevel = level;
                        } else {
                            batteryLevel = 50;
                        }
                    }
                    int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                    // The extra is in millivolts, so 3850 gives 3.85 V.
                    batteryVoltage = ((float) voltage) / 1000.0f;
                    int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                    // The extra is in tenths of a degree, so 312 gives 31.2 C.
                    batteryTemp = ((float) temperature) / 10.0f;
                    updateBatteryLine();
                    // Each of these three checks runs on its own, so one broadcast can meet more
                    // than one exit condition.
                    if (batteryLevel <= 9) {
                        stopListeners();
                        String lowText = "Battery low (" + batteryLevel + "% "
                                + batteryVoltage + " V)";
                        showToast(lowText, Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                        exitApp(lowText, ExitReason.BLOW);
                    }
                    if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                        stopListeners();
                        String overText = "Battery overheat ("
                                + batteryTemp + " C)";
                        showToast(overText, Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                        exitApp(overText, ExitReason.THIGH);
                    }
                    if (batteryTemp >= 55.0f) {
                        stopListeners();
                        String hotText = "Battery too hot ("
                                + batteryTemp + " C)";
                        showToast(hotText, Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                        exitApp(hotText, ExitReason.THIGH);
                    }
                    break;

                case Intent.ACTION_BATTERY_LOW:
                    stopListeners();
                    showToast("Battery low", Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                    exitApp("Battery low", ExitReason.VLOW);
                    break;

                case Intent.ACTION_BATTERY_OKAY:
                    showToast("Battery OKAY", Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                    startListeners();
                    break;

                case Intent.ACTION_POWER_CONNECTED:
                case Intent.ACTION_POWER_DISCONNECTED:
                    break;

                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    if (debugEnabled) Log.e("onReceive", "PROVIDERS_CHANGED_ACTION " + action);
                    break;

                case LocationManager.MODE_CHANGED_ACTION:
                    if (debugEnabled) Log.e("onReceive", "MODE_CHANGED_ACTION " + action);
                    break;

                case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                    boolean enabled = intent.getBooleanExtra("state", false);
                    Log.e("onReceive", "ACTION_AIRPLANE_MODE_CHANGED " + enabled);
                    String airplaneText = shorter + " " + (enabled ? "ON" : "OFF");
                    showToast(airplaneText, Toast.LENGTH_LONG, 1);
                    if (debugEnabled) Log.i("onReceive", airplaneText);
                    // After an airplane-mode toggle, cell state is reset before the phone is
                    // logged again and the display is redrawn.
                    resetCellState();
                    logPhoneType();
                    logPhoneInfo();
                    refreshDisplay(true);
                    if (isBatteryVisible())
                        updateBatteryLine();
                    break;

                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:

                    // Without the permission the whole handler returns here, so no next scan is
                    // scheduled from this broadcast.
                    if (!hasRttPermission) return;

                    // Results count as updated when the extra is absent.
                    boolean updated = true;
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        Object obj = extras.get(WifiManager.EXTRA_RESULTS_UPDATED);
                        if (obj != null) {
                            updated = (Boolean) obj;
                        }
                    }
                    if (debugEnabled) {
                        if (updated) {
                            Log.w("onReceive", "SCAN_RESULTS_AVAILABLE_ACTION updated");
                        } else {
                            Log.e("onReceive", "SCAN_RESULTS_AVAILABLE_ACTION not updated");
                        }
                    }

                    // shorten the wait after fresh results, lengthen it otherwise
                    if (updated) {
                        // The status line is cleared before the new scan results are analysed.
                        setStatusText("", false);
                        analyzeWifiScanResults(context, true);
                        if (lastRefreshSeconds > 10) {
                            // Fresh results shorten the wait one second at a time, but this path
                            // never takes it below 10.
                            lastRefreshSeconds--;
                        }

                    } else {
                        if (hasRttPermission) {
                            if (lastRefreshSeconds < 100) {
                                // Same backoff as on ranging failure: 20 becomes 27, then 35, and
                                // growth stops once the wait reaches 100.
                                lastRefreshSeconds = 2 + (5 * lastRefreshSeconds / 4);
                                Log.e("onReceive", "mWifiWaitSec "
                                        + lastRefreshSeconds + " (not updated)");
                            }
                        }
                        String failTitle = rttLogPrefix + " (not updated) "
                                + lastRefreshSeconds + " sec";
                        // Shows the wait that will apply to the next scan.
                        locationView.setText(failTitle);
                    }
                    // schedule the next scan
                    if (hasRttPermission) {
                        handler.removeCallbacks(scanRunnable);
                        // Delay in milliseconds is the current wait plus one second per access
                        // point. For example, 20 s and 5 APs give 25000 ms. The removeCallbacks
                        // just above keeps at most one scan pending.
                        handler.postDelayed(scanRunnable,
                                1000 * (lastRefreshSeconds + apCount));
                    }
                    break;

                // Wi-Fi RTT ranging (Android 9, API 28, "Pie")
                case "android.net.wifi.rtt.action.WIFI_RTT_STATE_CHANGED":

                    if (!hasRttPermission) return;
                    // Before API 28 the RTT manager is not used, and only the event name is shown.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        if (wifiRttManager != null) {
                            if (wifiRttManager.isAvailable()) {
                                if (debugEnabled)
                                    Log.e("onReceive", "WIFI_RTT_STATE_CHANGED available");
                                setStatusText("WIFI_RTT_STATE_CHANGED"
                                        + "available", true);
                            } else {
                                if (debugEnabled)
                                    Log.e("onReceive", "WIFI_RTT_STATE_CHANGED not available");
                                setStatusText("WIFI_RTT_STATE_CHANGED"
                                        + " not available", true);
                            }
                        }
                    } else {
                        if (debugEnabled) Log.e("onReceive", "WIFI_RTT_STATE_CHANGED");
                        setStatusText("WIFI_RTT_STATE_CHANGED", true);
                    }
                    break;

                // unknown intent
                default:
                    Log.e("onReceive", "Unknown broadcast action " + action);
                    break;
            }
        }
    }

    /**
     * A single header line ending in a newline. Its column order must match the order of the
     * fields in each record. The last field is a fixed tag.
     */
    private String csvHeader() {
        return "id,source,mUTC,connection,c_dt,MCC,MNC,LAC,"
                + "CID,PSC,SID,NID,BID,s_dt,gsmSS,gsmBER,"
                + "Cdma_Lat,Cdma_Lon,CDMA_dBm,CDMA_Ecio,EvDo_dBm,EvDo_Ecio,EvDo_Snr,"
                + "TAC,CI,PCI,lteSS,lteRsrp,lteRsrq,lteRssnr,lteCqi,n_dt,NetworkType,g_dt,"
                + "Provider,Phone_Lat,Phone_Lon,Phone_Alt,Accuracy,Speed,"
                + "Bearing,UsedSats,TrackedSats,"
                + "mmap_Lat,mmap_Lon,mmap_Accuracy,"
                + "ARFCN,BSIC,UARFCN,EARFCN,"
                + "LTE_TA,GSM_TA,"
                + "20.09.09\n";
    }

    @TargetApi(23)
    String channelWidthLabel(int n) {
        // Each label has a leading space so it can be appended directly. Unknown widths show as "
        // ?".
        switch (n) {
        case ScanResult.CHANNEL_WIDTH_20MHZ:
            return " 20";
        case ScanResult.CHANNEL_WIDTH_40MHZ:
            return " 40";
        case ScanResult.CHANNEL_WIDTH_80MHZ:
            return " 80";
        case ScanResult.CHANNEL_WIDTH_160MHZ:
            return " 160";
        case ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ:
            return " 80+80";
        default:
            return " ?";
        }
    }

    protected void onMapCleared() {
    }

}
