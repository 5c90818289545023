package com.gardarel.celltracker;
import android.content.SharedPreferences;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.net.wifi.rtt.RangingResult;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.widget.TextView;
import com.google.android.gms.maps.model.d;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import lookup.AntennaTable;

public class CellTracker extends a.d.a.e implements com.google.android.gms.maps.e, com.google.android.gms.common.api.f.b_2, com.google.android.gms.common.api.f.c {
    /**
     * These settings are static, so they outlive a recreated activity and are shared by every
     * instance.
     */
    private static boolean allowBackground = false;
    private static boolean debugEnabled = false;
    private static boolean fusedEnabled = false;
    private static boolean allowWifiCell = false;
    private static boolean listenersStarted = false;
    private static boolean cellLogEnabled = true;
    private static boolean gpsLogEnabled = true;
    private static boolean soundEnabled = false;
    private static boolean autoRecord = true;
    private static boolean circlesEnabled = true;
    private static boolean clearUnknownTa = true;
    private static boolean debugTestEnabled = false;
    private static int baseStationCount = -1;
    private static AntennaTable antennaTable = null;
    private static double lastLatitude = 0.0;
    private static double lastLongitude = 0.0;
    public static File crashDir = null;
    public static boolean writeAccessGranted = false;
    private String crashFileName;
    private String logFileName;
    private File crashFile;
    private double towerLatitude;
    private double towerLongitude;
    int prevAreaCode;
    private boolean towerLocationKnown;
    int prevCellCode;
    long prevCellStamp;
    /**
     * The index is a GnssStatus constellation type, from 0 to 6. Higher types have no entry. Names
     * are padded to seven characters so the log columns line up.
     */
    private final String[] constellationNames = {"UNKNOWN", "GPS    ", "SBAS   ", "GLONASS", "QZSS   ", "BEIDOU ", "GALILEO"};
    private boolean centerOnFix = true;
    private com.google.android.gms.maps.c googleMap = null;
    private TextView cellLineText = null;
    private TextView cellTextView = null;
    private SharedPreferences preferences = null;
    private TelephonyManager telephonyManager = null;
    private boolean cellListenerActive = false;
    private int simMcc = -1;
    private int simMnc = -1;
    private String simOperator = "";
    private int cdmaSystemId = 0;
    private int cdmaNetworkId = 0;
    private int cdmaBaseStationId = 0;
    private int gsmLac = 0;
    private int gsmCid = 0;
    private int gsmPsc = -1;
    private int arfcnSlotK = -1;
    private int arfcnSlotL = -1;
    private int gnssUsedCount = -1;
    private int arfcnSlotN = -1;
    private int gnssSeq = 0;
    private String localIp = null;
    private ChangeReason changeReason = ChangeReason.NOREASON;
    private long lastCellTime = 0L;
    private int cellMcc = -1;
    private int cellMnc = -1;
    private long cellIdentity = 0L;
    private int lteTac = 0;
    private int bestAccuracy = Integer.MAX_VALUE;
    private int lteRsrp = -1;
    private int lteRsrq = -1;
    private int dataLatency = Integer.MAX_VALUE;
    private int lteCqi = -1;
    private int lteTimingAdvance = -1;
    private LocationManager locationManager = null;
    private boolean locationUpdatesActive = false;
    private int minGnssAccuracy = Integer.MAX_VALUE;
    private int minCellAccuracy = Integer.MAX_VALUE;
    private int minCellDist = Integer.MAX_VALUE;
    private int minFusedAccuracy = Integer.MAX_VALUE;
    private float zoomLevel = 11.0F;
    private boolean satelliteView = false;
    private boolean terrainView = false;
    private boolean largeUpdateDistance = false;
    private boolean longUpdateInterval = false;
    private boolean gnssCallbackRegistered = false;
    private FileOutputStream gpsStream = null;
    private FileOutputStream crashStream = null;
    private int gpsRowCount = 0;
    private int gpsLineCount = 0;
    private boolean gpsWriteBusy = false;
    private Method networkTypeNameMethod = null;
    private Method networkClassMethod = null;
    private Method lteSignalStrengthMethod = null;
    private Method lteRsrpMethod = null;
    private Method lteRsrqMethod = null;
    private Method lteRssnrMethod = null;
    private Method lteCqiMethod = null;
    private Method tdScdmaDbmMethod = null;
    private Method lteDbmMethod = null;
    private Method cellSignalStrengthsMethod = null;
    private Method gsmBitErrorRateMethod = null;
    private Method lciMethod = null;
    private Method lcrMethod = null;
    private Method responderLocationMethod = null;
    private Method lteRssiMethod = null;
    private Field gsmBitErrorField = null;
    private Method gsmCellBitErrorRateMethod = null;
    Class<?> cellInfoNrClass = null;
    Class<?> cellIdentityNrClass = null;
    Class<?> cellSignalStrengthNrClass = null;
    com.google.android.gms.maps.model.e cellCircle = null;
    d circleOptions = new d();
    com.google.android.gms.maps.model.f cellPathOptions = new com.google.android.gms.maps.model.f();
    private SignalStrength signalStrength = null;
    private CellLocation cellLocation = null;
    double lastLatitude2 = 0.0;
    double lastLongitude2 = 0.0;
    long lastCellId2 = -1L;
    int lastCellIndex = -1;
    int lastLookupMcc = -1;
    int lastLookupMnc = -1;
    int lastLookupTac = -1;
    long lastLookupCellId = -1L;
    boolean lookupFound = false;
    private GnssStatus.Callback gnssCallback = null;
    int androidApiLow = 21;
    int androidApiHigh = 27;
    int mmapRadioType = 4;

    /**
     * Synchronized alone would not stop the same thread from coming back in, so the busy flag
     * rejects that case. Every return path after the flag is set must clear it again, or all later
     * lines are refused as re-entry.
     */
    private synchronized boolean writeGpsLine(String line) {
        if (gpsStream == null) {
            return false;
        } else if (gpsWriteBusy) {
            Log.e("writeGpsRow", "ERROR:  RE-ENTERED!");
            return false;
        } else {
            gpsWriteBusy = true;
            if (!writeGpsString(line)) {
                closeGpsFile();
                gpsWriteBusy = false;
                return false;
            } else {
                ++gpsRowCount;
                ++gpsLineCount;
                // start a new file after this many lines
                if (gpsLineCount > 6666) {
                    closeGpsFile();
                    setupGpsFile("gps");
                }

                gpsWriteBusy = false;
                return true;
            }
        }
    }

    /**
     * Returns false unless all four identifiers are positive and the table is loaded. It sets
     * towerLatitude and towerLongitude only on a fresh hit. A repeated request keeps whatever
     * tower position was already stored.
     */
    private boolean lookupLteLatLng(int mcc, int mnc, int tac, long cellId) {
        if (mcc > 0 && mnc > 0 && tac > 0 && cellId > 0L) {
            if (baseStationCount == 0) {
                lookupFound = false;
                return false;
            }

            // A negative count means the table is not ready. This returns without touching
            // lookupFound or the cached key, unlike the zero case above.
            if (baseStationCount < 0) {
                return false;
            }
            if (antennaTable == null) {
                return false;
            }
            // The key is saved before the table is asked, so a miss is cached as well. Asking
            // again for the same cell returns the earlier answer without a new lookup, until a
            // different cell is requested.
            if (mcc != lastLookupMcc || mnc != lastLookupMnc || tac != lastLookupTac || cellId != lastLookupCellId) {
                lastLookupMcc = mcc;
                lastLookupMnc = mnc;
                lastLookupTac = tac;
                lastLookupCellId = cellId;
                Pair result = antennaTable.lookupLatLng(mcc, mnc, tac, cellId);
                double latitude = (Double) result.first;
                double longitude = (Double) result.second;
                // A zero in either coordinate counts as "not in table". A real position on the
                // equator or the prime meridian is reported as missing.
                if (latitude == 0.0 || longitude == 0.0) {
                    if (debugEnabled) {
                        Log.d("lookupLteLatLng", mcc + ":" + mnc + " " + tac + ":" + cellId + " not in table");
                    }
                    towerLocationKnown = false;
                    lookupFound = false;
                    return lookupFound;

                }
                towerLatitude = latitude;
                towerLongitude = longitude;
                if (debugEnabled) {
                    Log.d("lookupLteLatLng", mcc + ":" + mnc + " " + tac + ":" + cellId + " -> " + latitude + " " + longitude);
                }
                towerLocationKnown = true;
                lookupFound = true;
                return lookupFound;
            }

            if (debugEnabled) {
                Log.d("lookupLteLatLng", "Ignoring repeated LTE lookup request for " + mcc + ":" + mnc + " " + tac + ":" + cellId + " " + (lookupFound ? "" : "not ") + "in table");
            }
            return lookupFound;

        } else {
            return false;
        }
    }

    /**
     * Identifiers go back to 0, measured values to -1, and minimums to Integer.MAX_VALUE. Those
     * are the values the rest of the class treats as unknown. cellTextView must already be set,
     * because it is written unconditionally.
     */
    private void resetCellState() {
        gsmCid = 0;
        gsmLac = 0;
        gsmPsc = -1;
        cdmaBaseStationId = 0;
        cdmaNetworkId = 0;
        cdmaSystemId = 0;
        lteTac = 0;
        cellIdentity = 0L;
        gnssSeq = 0;
        arfcnSlotK = -1;
        arfcnSlotL = -1;
        gnssUsedCount = -1;
        arfcnSlotN = -1;
        bestAccuracy = Integer.MAX_VALUE;
        lteCqi = -1;
        lteRsrq = -1;
        lteRsrp = -1;
        dataLatency = Integer.MAX_VALUE;
        lteTimingAdvance = -1;
        String text = "LTE  " + this.getString(com.example.myandroid.R.string.noregistered);
        this.cellTextView.setText(text);
    }

    /**
     * The string is encoded with the platform default charset. After a failed write the stream
     * reference is dropped. Every later write then returns false until a new file is opened.
     */
    private boolean writeGpsString(String line) {
        if (gpsStream == null) {
            return false;
        } else {
            byte[] bytes = line.getBytes();

            try {
                gpsStream.write(bytes, 0, bytes.length);
                return true;
            } catch (IOException e) {
                Log.e("writeGpsString", "File write failed", e);
                gpsStream = null;
                return false;
            }
        }
    }

    /**
     * Minimums start at Integer.MAX_VALUE so that the first real reading is always smaller.
     */
    private void resetLocationState() {
        lastLongitude2 = 0.0;
        lastLatitude2 = 0.0;
        lastCellId2 = -1L;
        lastCellIndex = -1;
        cellLocation = null;
        signalStrength = null;
        changeReason = ChangeReason.NOREASON;
        minGnssAccuracy = Integer.MAX_VALUE;
        minCellAccuracy = Integer.MAX_VALUE;
        minCellDist = Integer.MAX_VALUE;
        minFusedAccuracy = Integer.MAX_VALUE;
        lastCellTime = 0L;
    }

    /**
     * The layout is fixed: the order and width of each write decide where every later field lands.
     * DataOutputStream writes big-endian, and writeUTF puts a 2-byte length before the bytes. The
     * stream is flushed but not closed, so the caller keeps ownership of it.
     */
    private void writeMmapData(OutputStream stream, int mcc, int mnc, int tac, long cellId, int radioType) throws IOException {
        // mmapRadioType is a field, so types 3, 5, 6 and unknown ones reuse the value from the
        // previous call. Its starting value is 4. Case 2 falls into the shared break.
        switch(radioType) {
            case 1:
                mmapRadioType = 0;
                break;
            case 2:
                mmapRadioType = 4;
            case 3:
            default:
                break;
            case 4:
                mmapRadioType = 0;
        }
        // The identity string is only logged here. Nothing from it goes into the stream.
        String id = makeIdentity(radioType, mcc, mnc, tac, cellId);
        if (id == null) {
            Log.e("writeMmapData", "ID is null");
        } else if (debugEnabled) {
            Log.d("writeMmapData", "ID is " + id);
        }
        DataOutputStream out = new DataOutputStream(stream);
        out.writeShort(androidApiLow);
        out.writeLong(0L);
        out.writeUTF("us");
        out.writeUTF("Google Pixel XL");
        out.writeUTF("1.0");
        out.writeUTF("Web");
        out.writeByte(androidApiHigh);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(mmapRadioType);
        out.writeUTF("");
        // Only the low 32 bits of cellId are written. For example, 0x100000005 is written as 5.
        out.writeInt((int)cellId);
        out.writeInt(tac);
        // A negative MNC is written as 0, so the slot never holds a negative value.
        if (mnc < 0) {
            out.writeInt(0);
        } else {
            out.writeInt(mnc);
        }

        out.writeInt(mcc);
        out.writeInt(-1);
        out.writeInt(0);
        out.flush();
        if (debugTestEnabled && debugEnabled) {
            Log.d("writeMmapData", "end of writeMmapData");
        }

    }

    /**
     * listenersStarted is static and is set even when a part could not start (no manager, no
     * permission). A later call on any instance then returns at once without retrying those parts.
     */
    private void startListeners() {
        if (!listenersStarted) {
            // phone state events to listen for; more of them from Android P on
            int events = 1360;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                events = 525648;
            }

            if (telephonyManager != null && !cellListenerActive) {
                telephonyManager.listen(phoneStateListener, events);
                cellListenerActive = true;
            }

            // Platform location updates are requested only when fused location is off: every 5 s
            // or 20 s, and after moving 20 m or 100 m.
            if (!fusedEnabled && locationManager != null && !locationUpdatesActive) {
                int interval = longUpdateInterval ? 20000 : 5000;

                float distance = largeUpdateDistance ? 100.0F : 20.0F;

                // 0 is the granted result for a permission check.
                if (checkPermission("android.permission.ACCESS_FINE_LOCATION") == 0) {
                    locationManager.requestLocationUpdates("gps", (long)interval, distance, locationListener);
                    if (allowWifiCell) {
                        locationManager.requestLocationUpdates("network", (long)interval, distance, locationListener);
                    }

                    locationUpdatesActive = true;
                } else {
                    Log.e("StartupListeners", "ACCESS_FINE_LOCATION permission not granted");
                }
            }

            // GNSS status is registered whenever GPS logging is on, independent of the fused
            // setting. The callback is built once and reused.
            if (locationManager != null && gpsLogEnabled && !gnssCallbackRegistered) {
                if (gnssCallback == null) {
                    setupGnssCallback();
                }

                locationManager.registerGnssStatusCallback(gnssCallback);
                gnssCallbackRegistered = true;
            }

            listenersStarted = true;
        }
    }

    /**
     * Keys and types must match saveState. A stored value of the wrong type throws. The exception
     * is logged, and every key after it keeps its current value. The zoom is applied to the map as
     * soon as it is read.
     */
    private void restoreState() {
        if (preferences == null) {
            preferences = getPreferences(0);
        }

        try {
            zoomLevel = preferences.getFloat("Zoom", zoomLevel);
            if (googleMap != null) {
                googleMap.e(com.google.android.gms.maps.b_2.b(zoomLevel));
            }

            satelliteView = preferences.getBoolean("Satellite", satelliteView);
            terrainView = preferences.getBoolean("Terrain", terrainView);
            centerOnFix = preferences.getBoolean("Center", centerOnFix);
            cellLogEnabled = preferences.getBoolean("CellWrite", cellLogEnabled);
            gpsLogEnabled = preferences.getBoolean("GpsWrite", gpsLogEnabled);
            circlesEnabled = preferences.getBoolean("Circles", circlesEnabled);
            fusedEnabled = preferences.getBoolean("Fused", fusedEnabled);
            allowWifiCell = preferences.getBoolean("Network", allowWifiCell);
            allowBackground = preferences.getBoolean("Background", allowBackground);
            soundEnabled = preferences.getBoolean("Sound", soundEnabled);
            // The coordinates round-trip through float. Near 37 degrees the float step is 2^-18,
            // about 3.8e-6 degrees, roughly 0.4 m.
            lastLatitude = (double)preferences.getFloat("Latitude", (float)lastLatitude);
            lastLongitude = (double)preferences.getFloat("Longitude", (float)lastLongitude);
            if (debugEnabled) {
                Log.d("restoreState", describeSettings());
            }
        } catch (Exception e) {
            Log.e("restoreState", "Exception", e);
        }

    }

    /**
     * commit() writes synchronously and blocks the caller until the write is done. Debug flags and
     * the auto-record flag are not saved.
     */
    private void saveState() {
        if (preferences == null) {
            preferences = getPreferences(0);
        }

        SharedPreferences.Editor editor = preferences.edit();
        // Without a map, the zoom last restored or set is saved unchanged.
        if (googleMap != null) {
            zoomLevel = googleMap.c().b;
        }

        editor.putFloat("Zoom", zoomLevel);
        editor.putBoolean("Satellite", satelliteView);
        editor.putBoolean("Terrain", terrainView);
        editor.putBoolean("Center", centerOnFix);
        editor.putBoolean("CellWrite", cellLogEnabled);
        editor.putBoolean("GpsWrite", gpsLogEnabled);
        editor.putBoolean("Circles", circlesEnabled);
        editor.putBoolean("Fused", fusedEnabled);
        editor.putBoolean("Network", allowWifiCell);
        editor.putBoolean("Background", allowBackground);
        editor.putBoolean("Sound", soundEnabled);
        editor.putFloat("Latitude", (float)lastLatitude);
        editor.putFloat("Longitude", (float)lastLongitude);
        editor.commit();
        if (debugEnabled) {
            Log.d("saveState", describeSettings());
        }

    }

    /**
     * Returns the first non-loopback address that contains a dot, or null if none is found or the
     * interfaces cannot be listed. localIp keeps the last non-loopback address examined, even when
     * null is returned.
     */
    private String getAndroidIp() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress()) {
                        localIp = address.getHostAddress();
                        // only IPv4 addresses contain a dot
                        if (localIp.indexOf('.') >= 0) {
                            return localIp;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("getAndroidIP", "SockedException in getting local IP", e);
        }
        return null;
    }

    /**
     * Returns null when the identifiers for that radio type are all zero. The MCC/MNC reported by
     * the cell is preferred over the SIM's, and the prefix is dropped when neither is positive.
     * For example, MCC 123, MNC 45, LAC 6 and CID 7 give "GSM: 123:45  6:7", with two spaces
     * before the area code.
     */
    private String makeCellId(int radioType) {
        String id;
        switch(radioType) {
            case 1:
                if (gsmLac != 0 || gsmCid != 0) {
                    if (cellMcc > 0 && cellMnc > 0) {
                        id = "GSM: " + cellMcc + ":" + cellMnc + "  " + gsmLac + ":" + gsmCid;
                    } else if (simMcc > 0 && simMnc > 0) {
                        id = "GSM: " + simMcc + ":" + simMnc + "  " + gsmLac + ":" + gsmCid;
                    } else {
                        id = "GSM: " + gsmLac + ":" + gsmCid;
                    }

                    return id;
                }

                if (debugEnabled) {
                    Log.e("makeID", "GSM: " + gsmLac + ":" + gsmCid);
                }

                return null;
            case 2:
                if (cdmaSystemId != 0 || cdmaNetworkId != 0 || cdmaBaseStationId != 0) {
                    id = "CDMA: " + cdmaSystemId + ":" + cdmaNetworkId + ":" + cdmaBaseStationId;
                    return id;
                }

                if (debugEnabled) {
                    Log.e("makeID", "CDMA: " + cdmaSystemId + ":" + cdmaNetworkId + ":" + cdmaBaseStationId);
                }

                return null;
            case 3:
            default:
                return null;
            case 4:
                if (lteTac == 0 && cellIdentity == 0L) {
                    if (debugEnabled) {
                        Log.e("makeID", "LTE: " + lteTac + ":" + cellIdentity);
                    }

                    return null;
                } else {
                    if (cellMcc > 0 && cellMnc > 0) {
                        id = "LTE: " + cellMcc + ":" + cellMnc + "  " + lteTac + ":" + cellIdentity;
                    } else if (simMcc > 0 && simMnc > 0) {
                        id = "LTE: " + simMcc + ":" + simMnc + "  " + lteTac + ":" + cellIdentity;
                    } else {
                        id = "LTE: " + lteTac + ":" + cellIdentity;
                    }
                    return id;
                }
            case 5:
                return "WCDMA: ?";
            case 6:
                return "TDSDCMDA: ?";
        }
    }

    /**
     * Each group has its own try, so a missing member leaves only its own handle null. Every
     * handle may stay null, and callers must check before invoking. Inside the first block, one
     * failure also skips every getter after it in that block. getDeclaredMethod sees only members
     * declared on that class. getMethod also finds inherited public ones.
     */
    private void loadReflectionMethods(boolean verbose) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                lteSignalStrengthMethod = SignalStrength.class.getDeclaredMethod("getLteSignalStrength");
                if (verbose) {
                    Log.v("getByReflection", lteSignalStrengthMethod.toString());
                }

                lteRsrpMethod = SignalStrength.class.getDeclaredMethod("getLteRsrp");
                if (verbose) {
                    Log.v("getByReflection", lteRsrpMethod.toString());
                }

                lteDbmMethod = SignalStrength.class.getDeclaredMethod("getLteDbm");
                if (verbose) {
                    Log.v("getByReflection", lteDbmMethod.toString());
                }

                lteRsrqMethod = SignalStrength.class.getDeclaredMethod("getLteRsrq");
                if (verbose) {
                    Log.v("getByReflection", lteRsrqMethod.toString());
                }

                lteRssnrMethod = SignalStrength.class.getDeclaredMethod("getLteRssnr");
                if (verbose) {
                    Log.v("getByReflection", lteRssnrMethod.toString());
                }

                lteCqiMethod = SignalStrength.class.getDeclaredMethod("getLteCqi");
            } catch (Exception e) {
                Log.e("getByReflection", "Exception SignalStrength class " + e);
            }
        }

        try {
            if (verbose && lteCqiMethod != null) {
                // The CQI getter is logged here, outside the first try. It is still logged when a
                // later lookup in that try has already thrown.
                Log.v("getByReflection", lteCqiMethod.toString());
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                tdScdmaDbmMethod = SignalStrength.class.getDeclaredMethod("getTdScdmaDbm");
                if (verbose) {
                    Log.v("getByReflection", tdScdmaDbmMethod.toString());
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cellSignalStrengthsMethod = SignalStrength.class.getDeclaredMethod("getCellSignalStrengths");
                if (verbose) {
                    Log.v("getByReflection", cellSignalStrengthsMethod.toString());
                }
            }
        } catch (Exception e) {
            Log.e("getByReflection", "Exception SignalStrength class " + e);
        }

        try {
            gsmBitErrorRateMethod = SignalStrength.class.getMethod("getGsmBitErrorRate");
            if (verbose) {
                Log.e("getByReflection", gsmBitErrorRateMethod.toString() + " ******************************************** ");
            }
        } catch (Exception e) {
            Log.e("getByReflection", "Exception SignalStrength class " + e);
        }

        try {
            lteRssiMethod = CellSignalStrengthLte.class.getMethod("getRssi");
            if (verbose) {
                Log.v("getByReflection", lteRssiMethod.toString());
            }
        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellSignalStrengthLte class " + e);
        }

        try {
            gsmBitErrorField = CellSignalStrengthGsm.class.getDeclaredField("mBitErrorRate");
            // The field is private, so it can only be read once access is forced.
            gsmBitErrorField.setAccessible(true);
            if (verbose) {
                Log.v("getByReflection", gsmBitErrorField.toString());
            }
        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellSignalStrengthGsm class " + e);
        }

        try {
            gsmCellBitErrorRateMethod = CellSignalStrengthGsm.class.getMethod("getBitErrorRate");
            if (verbose) {
                Log.e("getByReflection", gsmCellBitErrorRateMethod.toString() + " ******************************************** ");
            }
        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellSignalStrengthGsm class " + e);
        }

        try {
            networkTypeNameMethod = TelephonyManager.class.getDeclaredMethod("getNetworkTypeName", Integer.TYPE);
            if (verbose) {
                Log.v("getByReflection", networkTypeNameMethod.toString());
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                networkClassMethod = TelephonyManager.class.getDeclaredMethod("getNetworkClass", Integer.TYPE);
                if (verbose) {
                    Log.v("getByReflection", networkClassMethod.toString());
                }
            }
        } catch (Exception e) {
            Log.e("getByReflection", "Exception TelephonyManager class " + e);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                lciMethod = RangingResult.class.getDeclaredMethod("getLci");
                if (verbose) {
                    Log.v("getByReflection", lciMethod.toString());
                }

                lcrMethod = RangingResult.class.getDeclaredMethod("getLcr");
                if (verbose) {
                    Log.v("getByReflection", lcrMethod.toString());
                }
            } catch (Exception e) {
                Log.e("getByReflection", "Exception RangingResult class " + e);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                responderLocationMethod = RangingResult.class.getDeclaredMethod("getUnverifiedResponderLocation");
                if (verbose) {
                    Log.e("getByReflection", responderLocationMethod.toString() + " ******************************************** ");
                }
            } catch (Exception e) {
                Log.e("getByReflection", "Exception RangingResult class " + e);
            }

            // The second name is tried only if the first lookup left the handle null.
            if (responderLocationMethod == null) {
                try {
                    responderLocationMethod = RangingResult.class.getDeclaredMethod("getResponderLocation");
                    if (verbose) {
                        Log.e("getByReflection", responderLocationMethod.toString() + " ******************************************** ");
                    }
                } catch (Exception e) {
                    Log.e("getByReflection", "Exception RangingResult class " + e);
                }
            }
        }

        // The NR classes are looked up by name, so this code still loads on a platform where they
        // do not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                cellInfoNrClass = Class.forName("android.telephony.CellInfoNr");
                if (verbose) {
                    Log.e("getByReflection", cellInfoNrClass.toString() + " ******************************************** ");
                }
            } catch (Exception e) {
                Log.e("getByReflection", "Exception CellInfoNr class" + e);
            }
            try {
                cellIdentityNrClass = Class.forName("android.telephony.CellIdentityNr");
                if (verbose) {
                    Log.e("getByReflection", cellIdentityNrClass.toString() + " ******************************************** ");
                }
            } catch (Exception e) {
                Log.e("getByReflection", "Exception CellIdentityNr class" + e);
            }
            try {
                cellSignalStrengthNrClass = Class.forName("android.telephony.CellSignalStrengthNr");
                if (verbose) {
                    Log.e("getByReflection", cellSignalStrengthNrClass.toString() + " ******************************************** ");
                }
            } catch (Exception e) {
                Log.e("getByReflection", "Exception CellSignalStrengthNr class" + e);
            }
        }

    }

    /**
     * Returns false without touching state in four cases: no write permission, a crash file
     * already open, no directory, or the file cannot be opened. crashDir is static and made only
     * once, so a later call with another prefix still writes into the first prefix's directory.
     */
    private boolean setupCrashFile(String prefix) {
        // writeAccessGranted skips the runtime check. 0 means granted.
        if (!writeAccessGranted && checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            Log.e("setupCrashFile", "Don't have write permission (yet)");
            return false;
        } else if (crashStream != null) {
            return false;
        } else {
            crashFileName = prefix + "_" + currentFileStamp() + ".txt";
            if (debugEnabled) {
                Log.i("setupCrashFile", "Will write to " + crashFileName);
            }

            if (crashDir == null) {
                crashDir = makeSubDir(prefix);
            }

            if (crashDir == null) {
                return false;
            } else {
                crashFile = new File(crashDir, crashFileName);

                try {
                    crashStream = new FileOutputStream(crashFile);
                    return true;
                } catch (IOException e) {
                    crashStream = null;
                    Log.e("setupCrashFile", "Unable to open " + crashFileName, e);
                    return false;
                }
            }
        }
    }

    /**
     * The raw operator string is kept in simOperator. Only the normalized form is returned, and
     * the result is null when there is no telephony manager.
     */
    private String getSimOperatorKey() {
        if (telephonyManager == null) {
            return null;
        } else {
            String operator = telephonyManager.getSimOperator();
            simOperator = operator;
            return normalizeOperator(operator);
        }
    }
}
