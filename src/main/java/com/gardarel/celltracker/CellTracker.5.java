package com.gardarel.celltracker;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.net.MacAddress;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.WifiRttManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import com.google.android.gms.maps.model.d;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public class CellTracker extends a.d.a.e implements com.google.android.gms.maps.e,
        com.google.android.gms.common.api.f.b_2, com.google.android.gms.common.api.f.c {

    /**
     * Four frames, so callers index them with a two-bit mask.
     */
    private static final String[] SPINNER_FRAMES = new String[] { " |", " /", " -", " \\" };
    private static int lastRefreshSeconds = 20;
    private static boolean paused = false;
    private static boolean debugEnabled = false;
    private static boolean cellLogEnabled = true;
    private static boolean gpsLogEnabled = true;
    private static boolean keepScreenOn = false;
    private static boolean soundEnabled = false;
    private static boolean hasRttPermission = false;
    private static int baseStationCount = -1;
    private static double lastLatitude = 0.0;
    private static double lastLongitude = 0.0;
    private static int cellReadCount = 0;
    private static int gpsReadCount = 0;
    private static int cdmaCellCount = 0;
    private static int gpsLogCount = 0;
    private static int cdmaSectorA = 0;
    private static int nrSignalCount = 0;
    private static int cdmaSignalCount = 0;
    private static int cdmaCount = 0;
    static private WifiManager wifiManager = null;
    static private WifiRttManager wifiRttManager = null;

    /**
     * Indexed by GnssStatus constellation type 0-6. The names are padded to seven characters so
     * logged columns line up.
     */
    private final String[] constellationNames = {"UNKNOWN", "GPS    ", "SBAS   ", "GLONASS", "QZSS   ", "BEIDOU ", "GALILEO" };
    private boolean centerOnFix = true;
    private ActionBar actionBar;
    private TextView statusView = null;
    private TextView cellLineText = null;
    private TextView locationView2 = null;
    private TextView cellIdText = null;
    private TextView locationView = null;
    private File logFile;
    private boolean fixQualityEnabled;
    private int lastPci = -1;  // network MCC
    private int lastEarfcn = -1;  // network MNC
    private int simMcc = -1;
    private int simMnc = -1;
    private boolean isVerizon = false;
    private boolean isSprint = false;
    private boolean isUsCellular = false;
    private int cidMask;
    private int evdoDbm = -120;
    private int evdoEcio = -160;
    private int evdoSnr = -1;
    private int arfcnSlotK = -1;  // GSM ARFCN
    private int arfcnSlotL = -1;  // GSM BSIC
    private int gnssUsedCount = -1;  // WCDMA UARFCN
    private int arfcnSlotN =-1;  // LTE EARFCN
    private boolean gpsDisabled = false;  // provider is "gps"
    private boolean isNetworkFix = false;
    private boolean cellFlag = false;
    private boolean cellDisabled = false;  // provider is none of the known ones
    private boolean isWifiFix = false;  // provider is "fused"
    private boolean mapDisabled = false;  // previous fix was "gps"
    private boolean logDisabled = false;  // previous fix was "fused"
    private int lastCellId = -1;
    private long cellIdentity = 0;
    private int bestAccuracy = 2147483647;
    private int lteRsrq = -1;
    private int lteTimingAdvance = -1;
    private int gsmTimingAdvance = -1;
    private int cellTypeCode = 0;
    private int retryCount = 0;
    private String locationType = null;
    private double altitude = -1.0;
    private float accuracy = -1.0F;
    private float accuracy2 = -1.0F;  // speed
    private float altitudeM = -1.0F;  // bearing
    private String providerName = "none";
    private double lastKnownLat = 0.0;
    private double lastKnownLon = 0.0;
    private double distanceMeters = 0.0;
    private int minGnssAccuracy = 2147483647;  // count of skipped updates
    private long lastFixTime = 0;
    private long fixTime = 0;
    private FileOutputStream cellStream = null;
    private FileOutputStream gpsStream = null;
    private int cdmaWrites = 0;
    private int line1SpinnerIndex = 0;
    private String gpsHeader = "";
    private String lastLine1Text = "";
    private String rttLogPrefix = "";
    DecimalFormat latFormat = new DecimalFormat("##0.00000");
    DecimalFormat lonFormat = new DecimalFormat("##0.00000");
    DecimalFormat accFormat = new DecimalFormat("##0.000");
    DecimalFormat coordFormat = new DecimalFormat("##0.000000");
    private Method reflectedMethod = null;
    com.google.android.gms.maps.model.f cellMarkerOptions = new com.google.android.gms.maps.model.f();
    com.google.android.gms.maps.model.e cellMarker = null;
    com.google.android.gms.maps.model.f accuracyOptions = new com.google.android.gms.maps.model.f();
    d circleOptions = new d();
    private CellLocation cellLocation = null;
    int lastCellIndex = -1;
    /**
     * Long press toggles the action bar. Returning true consumes the press so no click follows it.
     */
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
    @TargetApi(Build.VERSION_CODES.P)
    private Runnable scheduledRunnable = () -> runScheduledTask();
    boolean useKnownMacAddresses = false;
    int apCount = 0;
    int gpsCount = 0;  // number of 802.11mc responders
    int rttRound = 0;
    private GnssStatus.Callback gnssStatusCallback = null;
    Location lastLocation = null;

    /**
     * Loads base station tables on a background thread. Each file name replaces the previous
     * table, so only the last one remains and baseStationCount reflects it.
     */
    public static class MapLoadTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            for (String baseFileName: params) {
                if (debugEnabled) {
                    Log.v("doMapLoadBackground", "baseFileName " + baseFileName +
                            " (" + baseStationCount + ")");
                }
                antennaTable = new BaseStations.BaseStationTable(baseFileName);
                antennaTable.load(baseFileName);
                baseStationCount=antennaTable.getAntennaCount();
                // A count of zero or less is reported as no table.
                if (baseStationCount > 0) {
                    Log.v("doMapLoadBackground", "Made table of " + baseStationCount +
                            " base station antennas");
                } else {
                    Log.v("doMapLoadBackground", "No base station table");
                }
            }
            return null;
        }
    }

    /**
     * Updates the shared position from a fix. GNSS and fused fixes pass accuracy and movement
     * filters before they update the display and GNSS log. Other providers only update the fields
     * and the debug log. Null input is ignored.
     */
    private void handleLocation(final String tag, Location location) {
        if(location == null) {
            return;
        }
        providerName = location.getProvider();
        locationType = null;
        gpsDisabled = providerName.compareTo("gps") == 0;
        isWifiFix = providerName.compareTo("fused") == 0;
        isNetworkFix = providerName.compareTo("network") == 0;
        cellFlag = providerName.compareTo("cell") == 0;
        // Set only when the provider name matches none of the four names above.
        cellDisabled =     !gpsDisabled
                        && !isWifiFix
                        && !isNetworkFix
                        && !cellFlag;
        lastLatitude  = location.getLatitude();
        lastLongitude = location.getLongitude();
        fixTime = location.getTime();
        altitude = -1.0;
        if (location.hasAltitude())
            altitude = location.getAltitude();
        accuracy = -1.0F;
        if (location.hasAccuracy())
            accuracy = location.getAccuracy();
        accuracy2 = -1.0F;
        if (location.hasSpeed())
            accuracy2 = location.getSpeed();
        altitudeM = -1.0F;
        if (location.hasBearing())
            altitudeM = location.getBearing();  // in degrees
        if (debugEnabled) {
            Log.v(tag, providerName + " " +
                    lastLatitude + " " + lastLongitude + " acc " + accuracy +
                    " alt " + altitude +
                    " vel " + accuracy2 +
                    " bea " + altitudeM);
        }
        if (gpsDisabled || isWifiFix) {
            // Fixes with no accuracy or worse than 100 m return here, before the provider flags
            // are saved below. The next fix is then compared against the last fix that got past
            // this check.
            if ((this.accuracy < 0 || this.accuracy > 100)) {
                Log.w(tag, "Ignoring location update (low or unknown accuracy) " +
                        this.accuracy + " m");
                return;
            } else if (lastLatitude == lastKnownLat &&
                       lastLongitude == lastKnownLon) {
                distanceMeters = 0;
            } else {
                distanceMeters = distanceBetween(
                        lastKnownLat, lastKnownLon, lastLatitude, lastLongitude);
            }
            // Skip (up to 8 times in a row) fixes that moved less than a tenth of their accuracy
            if (distanceMeters < accuracy / 10 && (minGnssAccuracy++ < 8)) {
                // Near-duplicate fixes are dropped only when the previous accepted fix also came
                // from "gps" or "fused". A GNSS fix that follows a network or cell fix is always
                // kept, even if it barely moved.
                if (mapDisabled || logDisabled) {
                    if (debugEnabled) {
                        Log.w(tag, "Ignoring location update " + Math.round(distanceMeters * 100.0) / 100.0 +
                                " < " + accuracy + "/10 " + minGnssAccuracy +
                                " (" + Math.round((lastLatitude - lastKnownLat) * 1.0e7) +
                                ", " + Math.round((lastLongitude - lastKnownLon) * 1.0e7) +
                                ") * 1E-7 degrees");
                    }
                    return;
                }
            }

            // The reference point moves only on accepted fixes, so slow drift adds up until it
            // passes accuracy/10. With accuracy 20 m, the fix is kept once it is 2 m or more from
            // the last kept point.
            lastKnownLat = lastLatitude;
            lastKnownLon = lastLongitude;
            // Resetting the counter after every kept fix lets at most 8 near-duplicates in a row
            // be skipped before the next one is forced through.
            minGnssAccuracy = 0;
            updateGpsLine(true);

            if (accuracy >= 0 || accuracy2 >= 0 || altitudeM != -1) {
                updateSpeedLine(true);
            }
            if (gpsLogEnabled && gpsStream != null) {
                StringBuilder toWrite = new StringBuilder(128);
                toWrite.append("GNSS LL ")
                    .append(formatTimestamp(fixTime)).append(" ");
                toWrite.append(formatPreciseLatLon(lastLatitude, lastLongitude));
                toWrite.append(" altitude ");
                if (isWholeNumber(altitude)) {
                    toWrite.append((int)altitude);
                } else {
                    toWrite.append(accFormat.format(altitude));
                }
                toWrite.append(" accuracy ");
                if (isWholeNumber(accuracy)) {
                    toWrite.append((int)accuracy);
                } else {
                    toWrite.append(accFormat.format(accuracy));
                }
                toWrite.append(" velocity ");
                if (isWholeNumber(accuracy2)) {
                    toWrite.append((int)accuracy2);
                } else {
                    toWrite.append(accuracy2);
                }
                toWrite.append(" bearing ");
                if (isWholeNumber(altitudeM)) {
                    toWrite.append((int)altitudeM);
                } else {
                    toWrite.append(altitudeM);
                }
                toWrite.append("\n");
                writeGpsLine(toWrite.toString());
                // lastLocation changes only when a GNSS log line is written, not on every accepted
                // fix.
                lastLocation = location;
            }
        } else {
            if (debugEnabled) {
                String source = isNetworkFix ? "network" :
                        cellDisabled ? "wifi" :
                            cellFlag ? "cell" : "UNKNOWN";
                Log.v(tag, source + " " +
                        lastLatitude + " " + lastLongitude + " acc " + this.accuracy +
                        " deltaT " + (fixTime - lastFixTime) + " (Location Listener)");
            }
        }
        // Remembers this fix's provider so the next call can decide whether skipping is allowed.
        mapDisabled = gpsDisabled;
        logDisabled = isWifiFix;
        updateLine1(false);
        if (fixQualityEnabled)
            setFixQuality(2);
        if (cellLogEnabled && cellStream != null) {
            // The four provider flags compare against distinct names, and cellDisabled is set only
            // when none of them match. Exactly one flag is true, so the order of this chain does
            // not change the result.
            final ChangeReason changeReason =
                    gpsDisabled ?  ChangeReason.GPS  :
                        cellDisabled ? ChangeReason.WIFI :
                            isNetworkFix ? ChangeReason.NETWORK :
                                cellFlag ? ChangeReason.CELL :
                                    isWifiFix ? ChangeReason.FUSED : ChangeReason.NOREASON;
            writeCellRow(changeReason);
        }
        if (centerOnFix) {
            recenterMap(tag, this.lastLatitude, this.lastLongitude);
        }
    }
    private int guessCdmaSectorDigit(int baseStationId, int networkId) {
        int sectorDigit = 0;
        updateNetworkFlags(baseStationId);
        // A zero base station id or network id returns 0 and leaves cidMask as it was.
        if (baseStationId != 0 && networkId != 0) {
            if (isVerizon || isSprint) {
                // Takes the sector from bits 8-11 of the network id, e.g. 0x1234 gives 2. cidMask
                // records which bits held it.
                sectorDigit = (networkId >>> 8) & 0xF;
                cidMask = 0xF00;
            } else if (isUsCellular) {
                // Takes the low nibble, e.g. 0x1234 gives 4, which becomes 0 below because only
                // 1-3 are kept.
                sectorDigit = networkId & 0xF;
                cidMask = 0xF;
            } else {
                cidMask = 0x0;
                sectorDigit = 0;
            }
            String info = "sectorDigit (CDMA) " + sectorDigit + " for " + networkId +
                " (0x" + Integer.toHexString(networkId).toUpperCase(Locale.US) + ") ";
            if (isVerizon) {
                info += " (verizon)";
            }
            if (isSprint) {
                info += " (SPRINT)";
            }
            if (isUsCellular) {
                info += " (US Cellular)";
            }
            if (debugEnabled) {
                if (sectorDigit >= 1 && sectorDigit <= 3) {
                    Log.i("guessSectorDigit_CDMA", info);
                } else {
                    Log.w("guessSectorDigit_CDMA", info);
                }
            }
            // Logging above shows the raw digit. Only 1-3 are returned, and anything larger
            // becomes 0.
            if (sectorDigit > 3)
                sectorDigit = 0;  // invalid digit
        }
        return sectorDigit;
    }
    private int guessGsmSectorDigit(int cid) {
        int sectorDigit = 0;
        if (cid != 0) {
            // Negative ids give 0 and clear the mask. A cid of 0 skips this block and leaves
            // cidMask unchanged.
            if (cid < 0) {
                cidMask=0x0;
                sectorDigit = 0;
            } else if (cid < 65535) {
                cidMask=0x0;
                // Ids up to 16 bits use the last decimal digit, e.g. 12342 gives 2.
                sectorDigit = (cid % 10) % 15;
            } else if (cid < 16777215) {
                // Ids up to 24 bits use the low hex nibble, e.g. 0x123453 gives 3. The value 65535
                // itself lands here.
                cidMask=0xF;
                sectorDigit =  cid & 0xF;
            } else {
                // Larger ids use the low byte, e.g. 0x01000002 gives 2. A byte above 3 is turned
                // into 0 below.
                cidMask=0xFF;
                sectorDigit =  cid & 0xFF;
            }
            String info = "sectorDigit (GSM) " + sectorDigit + " for " + cid + " " +
                    "(0x" + Integer.toHexString(cid).toUpperCase(Locale.US) + ") ";
            if (debugEnabled) {
                if (sectorDigit >= 1 && sectorDigit <= 3) {
                    Log.i("guessSectorDigit_GSM", info);
                } else {
                    Log.w("guessSectorDigit_GSM", info);
                }
            }
            if (sectorDigit > 3)
                sectorDigit = 0;  // invalid digit
        }
        return sectorDigit;
    }
    private boolean parseOperator(String netOper, boolean isSim) {
        int mcc = -1;
        int mnc = -1;
        if (netOper == null) {
            return false;
        }
        int netOperLen = netOper.length();
        if (netOperLen == 0) {
            if (debugEnabled)
                Log.e("parseOperator", "operator \"" + netOper + "\" string " + netOperLen + " length");
            return false;
        }
        try {
            // The first three characters are the MCC and the rest is the MNC, e.g. "12345" gives
            // MCC 123 and MNC 45.
            if (netOperLen >= 3)
                mcc = Integer.parseInt(netOper.substring(0, 3));
            if (netOperLen >= 4)
                mnc = Integer.parseInt(netOper.substring(3));
        } catch (NumberFormatException e) {
            Log.e("parseOperator", "NumberFormatException", e);
            // A parse failure forces a false return, but any part parsed before it is still stored
            // below. For example, "123ab" stores MCC 123 with MNC -1.
            netOperLen = 0;
        } catch (StringIndexOutOfBoundsException e) {
            Log.e("parseOperator", "SubString", e);
            netOperLen = 0;
        }
        if (debugEnabled) {
            if (mcc == 0 || mnc == 0) {
                Log.w("parseOperator", "MCC " + mcc + " MNC " + mnc + " (" + netOper + ") " +
                        (isSim ? "SIM" : "NET"));
            } else {
                Log.v("parseOperator", "MCC " + mcc + " MNC " + mnc + " (" + netOper + ") " +
                        (isSim ? "SIM" : "NET"));
            }
        }
        // Values are stored even when the result is false. A three-character string stores its MCC
        // with MNC -1, while null or empty input returns earlier and keeps the old values.
        if (isSim) {
            simMcc = mcc;
            simMnc = mnc;
        } else {
            lastPci = mcc;
            lastEarfcn = mnc;
        }
        // Valid only when an MNC follows the three MCC digits
        return netOperLen >= 4;
    }

    private void updateCellLine(boolean log) {
        // While paused, the view text and the spinner position are left unchanged.
        if (paused) {
            return;
        }
        StringBuilder sb = new StringBuilder(64);
        // Only one radio technology is shown. The first populated field in the order LTE, GSM,
        // WCDMA, EvDo wins.
        if (arfcnSlotN >= 0) {
            sb.append("LTE EARFCN ").append(arfcnSlotN).append(" TA ");
            // Negative values and Integer.MAX_VALUE, the platform's "unavailable" marker, are
            // shown as "*".
            if (lteTimingAdvance < 0 || lteTimingAdvance == Integer.MAX_VALUE) {
                sb.append(" *");
            } else {
                // Single-digit values get a leading space so the column width stays steady.
                if (lteTimingAdvance < 10) {
                    sb.append(" ");
                }
                sb.append(lteTimingAdvance);
            }
            sb.append(" ");
        } else if (arfcnSlotK >= 0 || arfcnSlotL >= 0) {
            sb.append("GSM ARFCN ").append(arfcnSlotK).append(" BSIC ")
                    .append(arfcnSlotL).append(" TA ");
            if (gsmTimingAdvance < 0 || gsmTimingAdvance == Integer.MAX_VALUE) {
                sb.append(" *");
            } else {
                if (gsmTimingAdvance < 10) {
                    sb.append(" ");
                }
                sb.append(gsmTimingAdvance);
            }
            sb.append(" ");
        } else if (gnssUsedCount >= 0) {
            sb.append("WCDMA UARFCN ").append(gnssUsedCount).append(" ");
        } else if (evdoDbm > -120 && evdoDbm != Integer.MAX_VALUE) {
            sb.append("EvDo dBm ");
            // Pads two-digit readings so they line up with three-digit ones such as -105.
            if (evdoDbm > -100) {
                sb.append(" ");
            }
            sb.append(evdoDbm);
            if (evdoEcio != -1) {
                sb.append(" EcIo ").append(evdoEcio);
            }
            sb.append(" SNR ");
            // Non-negative SNR gets a space where a minus sign would otherwise be, keeping the
            // width constant.
            if (evdoSnr >= 0) {
                sb.append(" ");
            }
            sb.append(evdoSnr);
            sb.append(" ");
        } else {
            sb.append("EVDo N/A --- ");
        }
        sb.append(decodeNetworkType(cellTypeCode));
        if (debugEnabled) {
            sb.append(" ").append(cdmaSectorA)
                    .append(cellReadCount).append(" ").append(nrSignalCount)
                    .append(gpsReadCount).append(" ").append(cdmaSignalCount)
                    .append(cdmaCellCount).append(" ").append(cdmaCount)
                    .append(gpsLogCount);
        }
        // Rotating spinner character shows each refresh
        sb.append(SPINNER_FRAMES[(cdmaWrites++) & 0x03]);
        String cellInfoLine = sb.toString();
        cellLineText.setText(cellInfoLine);
        if (log) {
            if (debugEnabled) {
                Log.d("Line 2 & 3", gpsHeader + " " + cellInfoLine);
            }
        }
        // The header is cleared after use so it appears in at most one debug log line.
        gpsHeader = "";
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void analyzeWifiScanResults(Context context, boolean afterRTT) {
        // Both counters are cleared on every call, including the early exits below.
        apCount = 0;
        gpsCount = 0;
        WifiManager wifiMan = wifiManager;
        if (wifiMan == null) {
            setStatusText("Can't get WifiManager!", true);
        } else {
            List<ScanResult> scanResults = wifiMan.getScanResults();
            if (scanResults == null) {
                final String text = rttLogPrefix + " RTT ScanResults null";
                locationView.setText(text);
            } else {
                apCount = scanResults.size();
                Log.w("analyzeWiFiScanResults", "ScanResults " + apCount + " WiFi APs " +
                        (afterRTT ? "(after) " : "(before) "));
                if (apCount == 0) {
                    final String text = rttLogPrefix + " RTT no WiFi APs found";
                    locationView.setText(text);
                } else {
                    // Starting at -140 dBm, below any reported level, so the first AP scanned
                    // becomes the initial best.
                    int topRSSI = -140;
                    ScanResult topRSSIScanResult = null;
                    int topRTT = -140;
                    ScanResult topRTTScanResult = null;
                    for (ScanResult scanResult: scanResults) {
                        StringBuilder sb = new StringBuilder(256);
                        if (scanResult.is80211mcResponder()) {
                            gpsCount++;
                            if (scanResult.level > topRTT) {
                                topRTT = scanResult.level;
                                topRTTScanResult = scanResult;
                            }
                        }
                        if (scanResult.level > topRSSI) {
                            topRSSI = scanResult.level;
                            topRSSIScanResult = scanResult;
                        }
                        // scan timestamp is microseconds since boot; convert to wall-clock milliseconds
                        long timeStamp = System.currentTimeMillis() -
                                SystemClock.elapsedRealtime() + scanResult.timestamp / 1000;
                        sb.append(rttRound).append(" time: ")
                                .append(formatTimestamp(timeStamp))
                                .append(" level: ").append(scanResult.level)
                                .append(" freq: ").append(scanResult.frequency)
                                .append(channelWidthLabel(scanResult.channelWidth))
                                .append(" MHz ")
                                .append(" BSSID: ")
                                .append(scanResult.BSSID)
                                .append(" SSID: \"")
                                .append(scanResult.SSID).append("\"");
                        CharSequence operatorName = scanResult.operatorFriendlyName;
                        if (operatorName.length() > 0) {
                            sb.append(" operator ").append(operatorName);
                        }
                        CharSequence venue = scanResult.venueName;
                        if (venue.length() > 0) {
                            sb.append(" venue ").append(venue);
                        }
                        if (scanResult.is80211mcResponder()) {
                            sb.append(" 802.11mc !!! ");
                        }
                        if (scanResult.isPasspointNetwork()) {
                            sb.append(" passpoint !!! ");
                        }
                        sb.append(" capabilities: ").append(scanResult.capabilities);
                        if (scanResult.centerFreq0 > 0) {
                            sb.append(" centerFreq0 ").append(scanResult.centerFreq0);
                        }
                        if (scanResult.centerFreq1 > 0) {
                            sb.append(" centerFreq1 ").append(scanResult.centerFreq1);
                        }
                        sb.append(" sampling: ").append(lastRefreshSeconds).append(" sec");
                        if (scanResult.is80211mcResponder()) {
                            Log.e("analyzeWiFiScanResults", rttRound + " " + scanResult);
                        } else {
                            Log.v("analyzeWiFiScanResults", rttRound + " " + scanResult);
                        }
                        if (autoSave) {
                            final String scanResultString = "// " + sb.toString() + "\n";
                            writeCellString(scanResultString);
                        }
                        sb.setLength(0);
                        try {
                            Log.e("analyzeWiFiScanResults", sb.toString());
                        } catch (Exception e) {
                            Log.e("analyzeWiFiScanResults", "ScanResult exception " + scanResult, e);
                        }
                    }
                    // The status shows the strongest 802.11mc responder if there is one, otherwise
                    // the strongest AP overall.
                    String status = apCount + " AP ";
                    if (gpsCount > 0) {
                        status += gpsCount + " RTT ";
                    }
                    if (topRTTScanResult != null) {
                        status += "rtt " + topRTTScanResult.level + " " +
                                topRTTScanResult.BSSID + " " + topRTTScanResult.SSID;
                    } else if (topRSSIScanResult != null) {
                        status += "max " + topRSSIScanResult.level + " " +
                                topRSSIScanResult.BSSID + " " + topRSSIScanResult.SSID;
                    }
                    setStatusText(status, false);
                    // The scan summary is already shown, so lacking RTT permission only skips
                    // ranging.
                    if (!hasRttPermission) {
                        return;
                    }
                    WifiRttManager wifiRttMan = wifiRttManager;
                    if (wifiRttMan == null) {
                        setStatusText("Can't get WifiRttManager!", true);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        boolean isAvailable = wifiRttMan.isAvailable();
                        if (debugEnabled) {
                            if (isAvailable) {
                                Log.w("analyzeWiFiScanResults", "WifiRtt available");
                            } else {
                                Log.e("analyzeWiFiScanResults", "WifiRtt not  available");
                            }
                        }
                        if (!isAvailable) {
                            setStatusText("WifiRttManager is not available!", true);
                        } else {
                            // A single ranging request may hold at most this many peers.
                            int maxPeers = RangingRequest.getMaxPeers();
                            RangingRequest.Builder wifiRttRangingRequestBuilder = new RangingRequest.Builder();
                            int rangedCount = 0;
                            // The fixed MAC list replaces the scan results entirely. Entries that
                            // fail to parse are logged and do not count toward maxPeers.
                            if (useKnownMacAddresses) {
                                Log.e("analyzeWiFiScanResults", "Will ignore the above list of ranging results");
                                for (String nameMac: knownMacAddresses) {
                                    try {
                                        MacAddress ma = MacAddress.fromString(nameMac);
                                        wifiRttRangingRequestBuilder.addWifiAwarePeer(ma);
                                        Log.w("analyzeWiFiScanResults", rangedCount + " adding " + ma);
                                        rangedCount++;
                                        if (rangedCount >= maxPeers) {
                                            break;
                                        }
                                    } catch (Exception e) {
                                        Log.e("analyzeWiFiScanResults", "Can't convert " + nameMac, e);
                                    }
                                }
                            } else if (apCount > maxPeers) {
                                rangedCount = 0;
                                for (ScanResult scanResult: scanResults) {
                                    // prefer 802.11mc responders when there are any
                                    if (gpsCount == 0 || scanResult.is80211mcResponder()) {
                                        wifiRttRangingRequestBuilder.addAccessPoint(scanResult);
                                        rangedCount++;
                                    }
                                    if (rangedCount >= maxPeers) {
                                        break;
                                    }
                                }
                            } else {
                                if (apCount > 0) {
                                    wifiRttRangingRequestBuilder.addAccessPoints(scanResults);
                                    rangedCount = apCount;
                                }
                            }
                            if (rangedCount > 0) {
                                // Ranging needs fine-location permission. Without it no request is
                                // sent, and nothing is shown.
                                if (checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    RttRangingCallback callback = new RttRangingCallback();
                                    RangingRequest wifiRttRangingRequest = wifiRttRangingRequestBuilder.build();
                                    // Results arrive through RttRangingCallback on the serial
                                    // executor, not on this thread.
                                    wifiRttMan.startRanging(wifiRttRangingRequest,
                                            AsyncTask.SERIAL_EXECUTOR,
                                            callback);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    private void updateGpsLine(boolean logging) {
        if (paused)
            return;
        StringBuilder sb = new StringBuilder(64);

        // handleLocation clears locationType on every fix, so the provider name is shown unless
        // locationType is set again afterwards.
        if (locationType != null) {
            sb.append(locationType.toUpperCase(Locale.US));
        } else {
            sb.append(providerName.toUpperCase(Locale.US));
        }
        if (gpsDisabled) {
            sb.append(" ");
        }

        sb.append(" ").append(latFormat.format(lastLatitude))
                .append(" ").append(lonFormat.format(lastLongitude));
        // Altitude is shown only for "gps" or "fused" fixes and only when non-negative. The -1
        // marker, like any real negative altitude, is hidden.
        if ((gpsDisabled || isWifiFix) && altitude >= 0.0) {
            sb.append(" alt ").append(Math.round(altitude));
        }
        // Masking with 0x03 keeps the index in 0-3 even after the counter wraps negative, because
        // the low two bits of a negative int are still 0-3.
        sb.append(SPINNER_FRAMES[(line1SpinnerIndex++) & 0x03]);
        final String gpsLine = sb.toString();
        locationView2.setText(gpsLine);
        if (logging) {
            if (debugEnabled) {
                // The last line text is kept only while debugging is on.
                lastLine1Text = gpsLine;
            }
        }
    }
    /**
     * Binary search over the first end elements, which must be sorted ascending. It returns the
     * index of a match, or -1 when none is found, the array is null or end is 0.
     */
    private int findSortedIndex(int needle, int haystack[], int end) {
        if (haystack == null || end == 0) {
            return -1;
        }
        int start = 0;
        // From here, end is an inclusive last index.
        end -= 1;
        while (start <= end) {
            int middle = (start + end) / 2;
            if (needle > haystack[middle]) {
                start = middle + 1;
            } else if (needle < haystack[middle]) {
                end = middle - 1;
            } else {
                return middle;
            }
        }
        return -1;
    }
}
