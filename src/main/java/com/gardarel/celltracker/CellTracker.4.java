package com.gardarel.celltracker;

import a.c.b.a_2;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.util.Locale;

public class CellTracker extends a.d.a.e
        implements com.google.android.gms.maps.e, com.google.android.gms.common.api.f.b_2,
        com.google.android.gms.common.api.f.c {

    /**
     * Indexed by a counter masked with & 3, so the index stays in 0..3 even after the counter
     * overflows to negative.
     */
    private static final String[] SPINNER_FRAMES = {" |", " /", " -", " \\"};
    /**
     * Static, so the scan back-off survives a new activity instance; it only grows, never resets
     * here.
     */
    private static int lastRefreshSeconds = 20;
    private static final int[] ALLOWED_NETWORK_TYPES = {271, 427, 445, 1200, 1313, 1315, 1317, 1320, 1484, 1485, 4352,
            5010, 6482};
    /**
     * This list and the two around it are kept in ascending order for findSortedIndex.
     */
    private static final int[] CELL_ID_FILTER_B = {2, 20, 28, 60, 80, 119, 222, 300, 428, 490, 532, 1086, 1094, 1258,
            1746, 1748, 2020, 4119, 4808};
    private static final int[] CELL_ID_FILTER_C = {4106, 4120, 4121, 4132, 4135, 4164, 4170, 4174, 4183, 4195, 4274,
            4384, 4396, 22405, 22407, 22408, 22411, 22412, 22413, 22423, 22426, 22428, 22436, 22437, 22439, 22440,
            22441, 22442};
    private static final String[] DIRECTION_LABELS = {"  ", "SW", "NW", "E "};
    private static final String[] SIDE_LABELS = {"R", " ", "L"};

    private static boolean paused = false;
    private static boolean debugEnabled = false;
    private static boolean soundEnabled = false;
    private static boolean autoScanEnabled = true;
    private static boolean verboseEnabled = false;
    private static boolean hasRttPermission = false;
    private static boolean logSignal = true;
    private static boolean traceEnabled = false;
    private static int selectedMode = -1;

    // To get signal strength on a wireless AP
    private static WifiManager wifiManager = null;

    // Is RTT supported by Wi-Fi device hardware
    private static boolean bWifiRttSupported = false;

    // Battery info
    private int batteryPlugIndex;
    private int batteryLevel;
    private float batteryVoltage;
    private float batteryTemp;

    private String gpsFileName;
    private ActionBar actionBar;
    private int bearingIndex;
    long lastEventTime;

    private final String[] constellationNames = {"UNKNOWN", "GPS    ", "SBAS   ", "GLONASS", "QZSS   ", "BEIDOU ", "GALILEO"};
    private float accuracy3 = -1f;

    // Display lines
    private TextView statusView = null;
    private TextView rsrqText = null;
    private TextView cellIdText = null;
    private TextView batteryView = null;
    private TextView accText = null;
    private TextView lteSignalView = null;
    private TextView locationView = null;

    private TelephonyManager telephonyManager = null;
    private int telephonyPhoneType = 0;
    private int networkType = 0;
    private String carrierName = "";
    private String networkName = "";
    private String cellInfoText = "";

    private int lastPci = -1;
    private int lastEarfcn = -1;

    // SIM card MCC:MNC
    private int simMcc = -1;
    private int simMnc = -1;

    private boolean isVerizon = false;
    private boolean isSprint = false;
    private boolean isUsCellular = false;
    private boolean bIsLte = false;

    // CDMA state
    private int cdmaSystemId = 0;
    private int cdmaNetworkId = 0;
    private int cdmaBaseStationId = 0;
    private int cdmaScanCount = 0;
    private int cdmaDbm = -120;
    private int cdmaEcio = -160;

    // GSM and WCDMA state
    private int gsmLac = 0;
    private int gsmCid = 0;
    private int gsmPsc = -1;
    private int gsmSignalStrength = 99;
    private int gsmBitErrorRate = 99;

    // LTE state
    private int cellMcc = -1;
    private int lastCellId = -1;
    private long cellIdentity = 0;
    private int lteTac = 0;
    private int gnssCount = 0;
    /**
     * Integer.MAX_VALUE means no LTE reading; the LTE display lines test for it before showing LTE
     * values.
     */
    private int bestAccuracy = Integer.MAX_VALUE;
    private int lteRsrp = -1;
    private int lteRsrq = -1;
    private int dataLatency = Integer.MAX_VALUE;
    private int lteCqi = -1;
    private int lteTimingAdvance = -1;
    private int cellTypeCode = 0;
    private int cellInfoCount = 0;

    // Line counters and spinner positions
    private int cellLineCount = 0;
    private int gsmWrites = 0;
    private int lteWrites = 0;
    private int batterySpinnerIndex = 0;
    private int fileIndex = 0;
    private int lteSignalSpinnerIndex = 0;

    private String cellHeader = "";
    private String gpsHeader = "";
    private String lteText = "";
    private String rttLogPrefix = "";

    // System service handlers
    private Handler handler = null;
    private ToneGenerator toneGenerator = null;
    private Method reflectedMethod = null;  // CellInfo.getTimestampType()
    private Method cellInfoMethod = null;   // CellInfo.timeStampTypeToString(int)

    com.google.android.gms.maps.model.e mapOverlay = null;
    com.google.android.gms.maps.model.f mapOverlayOptions = new com.google.android.gms.maps.model.f();
    int markerCount = 0;
    long lastMarkerTime = -1L;
    int lastMarkerIndex = -1;
    @TargetApi(28)
    private Runnable scanRunnable = () -> scanWifiRtt();
    int baseStationCount = 0;
    int rttResultCount = -1;
    int rttIndex = -1;
    long rttStartTime = -1L;

    /**
     * The cell part is rebuilt only when newCell is true; otherwise the cached cellHeader is
     * reused and only the count and spinner change.
     */
    private void updateLine1(boolean newCell) {
        if (paused) {
            return;
        }
        StringBuilder builder1 = new StringBuilder(64);
        if (newCell) {
            long cid = -1;
            switch (networkType) {
                default:
                    builder1.append("PhoneType ");
                    builder1.append(telephonyPhoneType);
                    break;
                case TelephonyManager.PHONE_TYPE_NONE:    // 0
                    builder1.append("No voice connection - no radio?");
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:    // 1
                    if (gsmLac > 0 && gsmCid > 0) {
                        builder1.append("GSM  ");
                        if (lastPci > 0 && lastEarfcn > 0) {
                            builder1.append(lastPci).append(":").append(lastEarfcn).append(" ");
                        }
                        builder1.append(gsmLac).append(":").append(gsmCid);
                        cid = gsmCid;
                        if (gsmPsc >= 0 && gsmPsc != Integer.MAX_VALUE) {
                            builder1.append(":").append(gsmPsc);
                        }
                    } else if (lteTac > 0 && cellIdentity > 0) {
                        builder1.append("VoLTE ");
                        if (lastPci > 0 && lastEarfcn > 0) {
                            builder1.append(lastPci).append(":").append(lastEarfcn).append(" ");
                        }
                        builder1.append(lteTac).append(":").append(cellIdentity);
                        cid = cellIdentity;
                        if (gnssCount >= 0 && gnssCount != Integer.MAX_VALUE) {
                            builder1.append(":").append(gnssCount);
                        }
                    } else {
                        builder1.append("No voice connection (GSM)");
                    }
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:    // 2
                    if (cdmaSystemId > 0
                            && cdmaNetworkId > 0
                            && cdmaBaseStationId > 0) {
                        builder1.append("CDMA ");
                        builder1.append(cdmaSystemId).append(":")
                                .append(cdmaNetworkId).append(":")
                                .append(cdmaBaseStationId);
                        // Pads short base station IDs so the rest of the line keeps its position.
                        if (cdmaBaseStationId < 1000) {
                            builder1.append(" ");
                        }
                        cid = cdmaBaseStationId;
                    } else if (lteTac > 0 && cellIdentity > 0) {
                        builder1.append("VoLTE ");
                        if (lastPci > 0 && lastEarfcn > 0) {
                            builder1.append(lastPci).append(":").append(lastEarfcn).append(" ");
                        }
                        builder1.append(lteTac).append(":").append(cellIdentity);
                        cid = cellIdentity;
                        if (gnssCount >= 0 && gnssCount != Integer.MAX_VALUE) {
                            builder1.append(":").append(gnssCount);
                        }
                    } else {
                        builder1.append("No voice connection (CDMA)");
                    }
                    break;
                case TelephonyManager.PHONE_TYPE_SIP:    // 3
                    builder1.append("SIP  ");
                    break;
            }

            if (cid != -1) {
                String hex123 = Long.toHexString(cid).toUpperCase(Locale.US);
                // Only one zero is added: 0x1F3 becomes "0x01F3", but 0xA becomes "0x0A".
                String scid = (hex123.length() < 4) ? "0x0" + hex123 : "0x" + hex123;
                builder1.append(" (").append(scid).append(") ");
                // bearingIndex outside 0..3 would overflow DIRECTION_LABELS, so it falls back to
                // blanks.
                if ((bearingIndex >= 0) && (bearingIndex <= 3)) {
                    builder1.append(DIRECTION_LABELS[bearingIndex]);
                } else {
                    builder1.append("  ");
                }
                builder1.append(" ");
                // Maps -1, 0, 1 to "R", " ", "L"; any other count shows a blank instead of
                // indexing out of range.
                builder1.append((cdmaScanCount < -1) || (cdmaScanCount > 1) ? " " : SIDE_LABELS[cdmaScanCount + 1]);
            }
            cellHeader = builder1.toString();
        } else {
            builder1.append(cellHeader);
        }
        builder1.append(" (").append(cellLineCount).append(")");
        // The & 3 keeps the spinner index in 0..3 even once gsmWrites wraps negative.
        int flipFlop4Mod4 = gsmWrites++ & 3;
        String frame = SPINNER_FRAMES[flipFlop4Mod4];
        builder1.append(frame);
        String line1 = builder1.toString();
        statusView.setText(line1);
        if (newCell) {
            if (debugEnabled) {
                Log.d("Line 1", line1);
            }
        }
    }

    /**
     * Reads the registered network operator and the data network type.
     */
    private void getRegisteredInfo() {
        carrierName = telephonyManager.getNetworkCountryIso();
        networkName = telephonyManager.getNetworkOperator();
        cellInfoText = telephonyManager.getNetworkOperatorName();

        // Shows a toast when the operator name reads "Searching for Service".
        if (cellInfoText.equals("Searching for Service")) {
            showToast(cellInfoText, 1, 2);
        }

        if (debugEnabled) {
            Log.d("getRegisteredInfo", "NetworkOperator: \"" + networkName
                    + "\" NetworkOperatorName: \"" + cellInfoText
                    + "\" NetworkCountryCode: \"" + carrierName + "\"");
        }

        if (networkName != null) {
            parseOperator(networkName, false);    // set mcc & mnc
        }

        if (debugEnabled) {
            Log.d("getRegisteredInfo", "Network PhoneType: " + phoneTypeName(telephonyPhoneType) + " MCC:MNC " + lastPci + ":" + lastEarfcn);
        }

        // A non-zero result means the permission is missing; the network type is then left unread
        // and the LTE fields keep their old values.
        int permissionCheck = a_2.a(this, "android.permission.READ_PHONE_STATE");
        if (permissionCheck != 0) {
            Log.e("getRegisteredInfo", "Do not have READ_PHONE_STATE permission");
            return;
        }

        cellTypeCode = telephonyManager.getNetworkType();

        if (debugEnabled) Log.d("getRegisteredInfo", "Network Data: " + decodeNetworkType(cellTypeCode));
        // Outside LTE, the LTE fields go back to their sentinels so both LTE lines fall back to
        // the generation text instead of showing stale values.
        if (cellTypeCode != TelephonyManager.NETWORK_TYPE_LTE) {
            bestAccuracy = Integer.MAX_VALUE;
            lteCqi = -1;
            lteRsrq = -1;
            lteRsrp = -1;
            dataLatency = Integer.MAX_VALUE;
            lteTimingAdvance = -1;

            updateCellLine();
            updateLteSignalLine(true, false);

        } else {
            bIsLte = true;
        }
    }

    /**
     * The check runs on a new thread; only neighbouring pairs are compared, so a equal to c still
     * logs success.
     */
    private void myMethodL(int sati, int av, int as, int ata) {
        Runnable logTestRunnable = () -> {
            if ((sati != av) && (av != as) && (as != ata)) {
                Log.w("myMethodL", "myMethodL (lambda) works correctly: a "
                        + sati + " b " + av + " c " + as + " d " + ata);
            } else {
                Log.e("myMethodL", "myMethodL (lambda) failed: a "
                        + sati + " b " + av + " c " + as + " d " + ata);
            }
        };
        new Thread(logTestRunnable).start();
    }

    /**
     * Worked example: cellIdentity 270853 gives 1058 above the low byte; 1058 mod 1000 is 58
     * (0x3A), so the kept value is 0x3A05, nibbles 5,0,A,3,0,0, and the result is 0x53A = 1338.
     */
    private int decodeLteEnbId(long cellIdentity) {
        // Keeps the low 8 bits plus the upper part modulo 1000, splits that into six nibbles
        // and, if nibbles 1 and 5 are zero, reorders the other four into a new value
        int l = 6;
        int[] dm = new int[l];
        int hi16 = (int) (cellIdentity >>> 8);
        // The kept value is at most 999*256+255 = 255999, below 2^18, so dm[5] is always 0 and
        // dm[4] is at most 3; the result is therefore below 0x4000.
        int lo12 = (int) (cellIdentity - (hi16 / 1000 * 1000 << 8));
        int i = 0;
        while (i++ < l) {
            dm[i - 1] = lo12 & 0xf;
            lo12 >>>= 4;
        }
        // The result can be 0 when the four used nibbles are all zero; the caller shows it only
        // when it is positive.
        if ((dm[5] == 0) && (dm[1] == 0)) {
            int lo16 = (dm[4] << 12) | (dm[0] << 8) | (dm[3] << 4) | dm[2];
            return lo16;
        } else {
            return -1;
        }
    }

    private void updateBatteryLine() {
        if (paused) {
            return;
        }
        StringBuilder builder = new StringBuilder(64);
        switch (batteryPlugIndex) {
            case BatteryManager.BATTERY_PLUGGED_AC:             // 1
                builder.append("PWR ");
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:            // 2
                builder.append("USB ");
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:       // 4
                builder.append("WiF ");
                break;
            default:
                builder.append("??? ");
                break;
            case 0:
                builder.append("BAT ");
        }
        builder.append(batteryLevel);
        builder.append("% ");
        builder.append(batteryVoltage);
        builder.append(" V ");
        if (isWholeNumber(batteryTemp)) {
            builder.append((int) batteryTemp);
        } else {
            builder.append(batteryTemp);
        }
        builder.append(" C ");
        if (telephonyManager != null) {
            String simNo = getSimOperatorKey();
            builder.append(" (SIM: ").append(simNo).append(")");
        }

        int flipFlop4Mod4 = batterySpinnerIndex++ & 3;
        String frame = SPINNER_FRAMES[flipFlop4Mod4];
        builder.append(frame);
        String line10 = builder.toString();
        batteryView.setText(line10);
        if (debugEnabled) {
            Log.d("Line 10", line10);
        }
    }

    /**
     * Both reflected methods must be set first; a null method throws NullPointerException, which
     * the catch turns into a null result like any other failure.
     */
    private String getTimeStampType(CellInfo cellInfo) {
        try {
            Object object = reflectedMethod.invoke(cellInfo);    // :int
            // A null int result is passed on as -1.
            int value = (object != null) ? ((Integer) object).intValue() : -1;
            Object timeStampText = cellInfoMethod.invoke(cellInfo, value);  // :String
            return (String) timeStampText;

        } catch (Exception e) {
            Log.e("getTimeStampType", "Exception", e);
            return null;
        }
    }

    private void updateCellLine() {
        if (paused) {
            return;
        }
        StringBuilder builder2 = new StringBuilder(64);
        // All three must be set for the LTE form; otherwise the line shows the generation and
        // MCC:MNC, falling back to the SIM values.
        if ((lteTac > 0) && (cellIdentity > 0) && (bestAccuracy != Integer.MAX_VALUE)) {
            builder2.append("LTE ");
            builder2.append(cellMcc);
            builder2.append(":");
            builder2.append(lastCellId);
            builder2.append(" ");
            builder2.append(lteTac);
            builder2.append(":");
            builder2.append(cellIdentity);
            builder2.append(" ");
            String hexCi = "(0x" + Long.toHexString(cellIdentity).toUpperCase(Locale.US)
                    + ") ";
            builder2.append(hexCi).append(gnssCount);

            // Flags are recomputed from cdmaSystemId and the operator name before the Verizon test
            // below.
            updateNetworkFlags(cdmaSystemId);

            if (isVerizon) {
                int how = decodeLteEnbId(cellIdentity);
                if (how > 0) {
                    builder2.append(" (");
                    builder2.append(how);
                    builder2.append(")");
                }
            }
        } else {
            builder2.append(networkGeneration(cellTypeCode)).append("G ");
            if ((cellMcc > 0) && (lastCellId > 0)) {
                builder2.append(cellMcc).append(":").append(lastCellId);
            } else {  // Use SIM values
                builder2.append(simMcc).append(":").append(simMnc).append(" (SIM)");
            }
        }
        builder2.append(SPINNER_FRAMES[fileIndex++ & 3]);
        String line2 = builder2.toString();
        accText.setText(line2);
        if (debugEnabled) {
            lteText = line2;
        }
    }

    // Scan the nearby WiFi networks
    @TargetApi(23)
    private void scanWifiRtt() {
        // The guards run in order: permission, API level 28, RTT hardware, then WifiManager.
        if (!hasRttPermission) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Log.e("getWifiRtt", "Build.VERSION.SDK_INT " + Build.VERSION.SDK_INT);
            return;
        }
        if (!bWifiRttSupported) {
            Log.e("getWifiRtt", "bWifiRttSupported " + bWifiRttSupported);
            return;
        }
        if (wifiManager == null) {
            setStatusText("Can't get WifiManager!", true);
            return;
        }

        if (wifiManager.isWifiEnabled()) {
            Log.v("getWifiRtt", "WiFi enabled");
        } else {
            Log.e("getWifiRtt", "WiFi not enabled");
            wifiManager.setWifiEnabled(true);
        }

        String msg = "Scanning for WiFi APs... ";
        if (wifiManager.startScan()) {
            setStatusText(msg, true);
        } else {
            // Back off before the next attempt
            if (lastRefreshSeconds < 100) {
                // Starting from 20 the wait grows 27, 35, 45, 58, 74, 94, 119 seconds and then
                // stops growing, since only values below 100 are raised.
                lastRefreshSeconds = 2 + (int) (lastRefreshSeconds * 5 / 4);
            }

            Log.e("getWifiRtt", "WiFi startScan failed! " + lastRefreshSeconds + " sec");
            String start2 = "RTT startScan failed";

            msg = rttLogPrefix + " " + start2;
            locationView.setText(msg);

            // With the count cleared, the retry delay is just lastRefreshSeconds.
            baseStationCount = 0;
            if (hasRttPermission) {
                // Removing first keeps at most one pending retry; a successful scan schedules
                // nothing here.
                handler.removeCallbacks(scanRunnable);
                handler.postDelayed(scanRunnable, (lastRefreshSeconds + baseStationCount) * 1000);
            }
        }
    }

    private void updateLteSignalLine(boolean sound, boolean isLte) {
        if (paused) {
            return;
        }
        StringBuilder builder3 = new StringBuilder(64);
        if ((lteTac > 0) && (cellIdentity > 0) && (bestAccuracy != Integer.MAX_VALUE)) {
            builder3.append("LTE SS ");
            // The spaces keep columns aligned when a value has fewer digits.
            if (bestAccuracy > -100) {
                builder3.append(" ");
            }
            builder3.append(bestAccuracy);
            if (lteRsrp > -100) {
                builder3.append(" ");
            }
            builder3.append(" RP ");
            builder3.append(lteRsrp);
            if (lteRsrq > -10) {
                builder3.append(" ");
            }
            builder3.append(" RQ ");
            builder3.append(lteRsrq);
            builder3.append(" SN ");
            if (dataLatency != Integer.MAX_VALUE) {
                // Padding by range: 10 and up gets one space, 0..9 two, -9..-1 one, -10 and below
                // none; 5 prints as "  5.0".
                if (dataLatency >= 10) {
                    builder3.append(" ");
                } else if (dataLatency >= 0) {
                    builder3.append("  ");
                } else if (dataLatency > -10) {
                    builder3.append(" ");
                }
                builder3.append((float) (dataLatency));
            } else {
                builder3.append("    *");
            }

            builder3.append(" CQ ");
            if (lteCqi >= 0 && lteCqi != Integer.MAX_VALUE) {
                builder3.append(lteCqi);
            } else {
                builder3.append("*");
            }

            // Marks whether the values came from cell info (C) or signal strength (S).
            if (isLte) {
                builder3.append(" (C) ");   // Cell Info
            } else {
                builder3.append(" (S) ");   // Signal Strength Info
            }
        } else {
            if (debugEnabled) {
                Log.d("Line 12", "NO LTE: TAC " + lteTac + " CI " + cellIdentity + " SS "
                        + bestAccuracy + " RP " + lteRsrp + " RQ " + lteRsrq
                        + " RSSNR " + dataLatency);
            }
            builder3.append(networkGeneration(cellTypeCode));
            builder3.append("G ");
            builder3.append(decodeNetworkType(cellTypeCode));
        }
        builder3.append(SPINNER_FRAMES[lteSignalSpinnerIndex++ & 3]);
        String line3 = builder3.toString();
        lteSignalView.setText(line3);
        if (debugEnabled && sound) {
            Log.d("Line 11 & 12", lteText + " " + line3);
        }
    }

    /**
     * Same check as myMethodL, but through an anonymous Runnable; only neighbouring pairs are
     * compared.
     */
    private void logRunnableTest(int sati, int av, int as, int ata) {
        Runnable r1 = new Runnable() {
            @Override
            public void run() {
                if ((sati != av) && (av != as) && (as != ata)) {
                    Log.w("myMethodR", "myMethodR (runnable) works correctly: a "
                            + sati + " b " + av + " c " + as + " d " + ata);
                } else {
                    Log.e("myMethodR", "myMethodR (runnable) failed: a "
                            + sati + " b " + av + " c " + as + " d " + ata);
                }
            }
        };
        new Thread(r1).start();
    }

    // Set the current status message, optionally keeping it as prefix
    private void setStatusText(String message, boolean set_prefix) {
        locationView.setText(message);
        if (set_prefix) {
            rttLogPrefix = message;
        } else {
            rttLogPrefix = "";
        }
    }

    /**
     * Returns the part after the last dot: "a.b.BOOT" gives "BOOT"; text with no dot, or ending in
     * a dot, comes back unchanged, and null gives "null".
     */
    private String shortenAction(String action) {
        if (action == null) {
            return "null";
        }
        int sLen = action.length();
        int last = action.lastIndexOf('.');
        if (last >= 0) {
            last++;  // Skip over '.'
            if (last < sLen) {
                try {
                    return action.substring(last);
                } catch (StringIndexOutOfBoundsException e) {
                    Log.e("actionString", "StringIndexOutOfBounds", e);
                    return action;
                }
            }
        }
        return action;
    }

    private void updateNetworkFlags(int mcc) {
        // Reset first so flags from an earlier operator do not carry over.
        isVerizon = false;
        isUsCellular = false;
        isSprint = false;

        if (cellInfoText.contains("Verizon")) {
            isVerizon = true;
        }
        if (cellInfoText.contains("U.S. Cellular")) {
            isUsCellular = true;
        }
        if (cellInfoText.contains("Sprint")) {
            isSprint = true;
        }

        // The numeric lists only add a flag: at most one is checked to a match, in the order U.S.
        // Cellular, Sprint, Verizon, and a name match stays set.
        int len2 = ALLOWED_NETWORK_TYPES.length;
        int index2 = findSortedIndex(mcc, ALLOWED_NETWORK_TYPES, len2);
        if (index2 >= 0) {
            isUsCellular = true;
        } else {
            int len3 = CELL_ID_FILTER_C.length;
            int index3 = findSortedIndex(mcc, CELL_ID_FILTER_C, len3);
            if (index3 >= 0) {
                isSprint = true;
            } else {
                int len4 = CELL_ID_FILTER_B.length;
                int index4 = findSortedIndex(mcc, CELL_ID_FILTER_B, len4);
                if (index4 >= 0) {
                    isVerizon = true;
                }
            }
        }
    }

    /**
     * Silent when sound is off or no ToneGenerator exists.
     */
    private void playTone(int tone_select, int ms) {
        if (soundEnabled) {
            if (toneGenerator != null) {
                toneGenerator.startTone(tone_select, ms);
            }
        }
    }

    private void updateSignalLine(boolean isLte) {
        if (paused) {
            return;
        }
        StringBuilder builder = new StringBuilder(64);
        switch (networkType) {
            default:
                builder.append("PhoneType ");
                builder.append(telephonyPhoneType);
                break;
            case TelephonyManager.PHONE_TYPE_NONE:
                builder.append("No voice connection - no radio?");
                break;
            case TelephonyManager.PHONE_TYPE_GSM:

                if ((gsmLac > 0 && gsmCid > 0) || isLte) {
                    builder.append("GSM  ");
                    // 99 is the unknown value for strength and BER; with strength unknown and BER
                    // 99 or 0 the line shows N/A instead of a converted dBm.
                    if ((gsmSignalStrength == 99) && ((gsmBitErrorRate == 99) || (gsmBitErrorRate == 0))) {
                        builder.append("N/A");
                    } else {
                        int realUnits = asuToDbm(gsmSignalStrength);  // Convert to dBm
                        builder.append("dBm ").append(realUnits);
                        builder.append(" BER ").append(gsmBitErrorRate);
                    }
                } else if (lteTac > 0 && cellIdentity > 0) {
                    builder.append("VoLTE voice connection (GSM)");
                }
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:    // 2
                if (cdmaSystemId > 0 && cdmaNetworkId > 0 && cdmaBaseStationId > 0) {
                    builder.append("CDMA ");
                    // Integer.MAX_VALUE in either field means unavailable, so both must be valid
                    // to print.
                    if ((cdmaDbm != Integer.MAX_VALUE) && (cdmaEcio != Integer.MAX_VALUE)) {
                        builder.append("dBm ");
                        if (cdmaDbm > -100) {
                            builder.append(" ");
                        }
                        builder.append(cdmaDbm);
                        if (cdmaEcio > -100) {
                            builder.append(" ");
                        }
                        builder.append(" EcIo ");
                        // EcIo is held in tenths of a dB: -160 prints as -16.0.
                        builder.append(((double) cdmaEcio) / 10);
                    } else {
                        builder.append("N/A");
                    }
                } else if (lteTac > 0 && cellIdentity > 0) {
                    builder.append("VoLTE voice connection (CDMA)");
                }
                break;
            case TelephonyManager.PHONE_TYPE_SIP:    // 3
                builder.append("SIP  ");
                break;
        }
        int flipFlop4Mod4 = lteWrites++ & 3;
        String frame = SPINNER_FRAMES[flipFlop4Mod4];
        builder.append(frame);
        String line4 = builder.toString();
        rsrqText.setText(line4);
        if (debugEnabled) {
            // Kept for logging; only stored while debug is on.
            gpsHeader = line4;
        }
    }
}
