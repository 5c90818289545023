package com.gardarel.celltracker;
import android.app.ActionBar;
import android.location.GnssStatus;
import android.location.Location;
import android.net.wifi.rtt.WifiRttManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;

public class CellTracker extends a.d.a.e implements com.google.android.gms.maps.e,
        com.google.android.gms.common.api.f.b,
        com.google.android.gms.common.api.f.c {

    private static boolean DEBUG = false;
    private static boolean autoStartScan = true;
    private static boolean startOnResume = false;
    private static boolean autoMute = false;
    private static boolean cellLogging = true;
    private static boolean soundMode = false;
    private static boolean autoFixEnabled = true;
    private static boolean autoScanEnabled = true;
    private static boolean logCellEvents = true;

    /**
     * Stays -1 until MapLoadTask stores a table count.
     */
    private static int baseStationCount = -1;
    private static int cellInfoCount = 0;
    private static int cdmaSignalCount = 0;
    private static int gsmSignalCount = 0;
    private static int lteSignalCount = 0;
    private static int nrSignalCount = 0;
    private static int wcdmaSignalCount = 0;

    private static WifiRttManager wifiRttManager = null;

    private int baseFixStatus;
    private boolean baseFixPending;
    private boolean baseFixRequested;
    private double lteLatitude;
    private double lteLongitude;
    private int lteFixStatus;
    private boolean lteFixPending;
    private boolean lteFixRequested;
    private boolean isGsmSignal;
    private String statusMessage;
    private ActionBar actionBar;
    private int cidMask;
    private int sectorDigit;
    private int lastSectorDigit;
    private File logFile;
    private int lteSectorDigit;
    private boolean cdmaCoordsValid;
    private boolean cameraMoved;
    private boolean bsLatLonAdjusted;
    private boolean gsmBaseKnown;
    private boolean lteBaseKnown;
    private double baseLatitude;
    private double baseLongitude;
    private int sectorShift;
    private TextView statusView = null;
    private TextView cellIdText = null;
    private TextView locationView2 = null;
    private TextView cellTextView = null;
    private TelephonyManager telephonyManager = null;
    private int networkType = 0;
    private String networkName = "";
    private int mcc = -1;
    private int mnc = -1;
    private int lastMnc = -1;
    private boolean bIsLte = false;
    private boolean wasLte = false;
    private int cdmaSystemId = 0;
    private int cdmaNetworkId = 0;
    private int cdmaBaseStationId = 0;
    private int lastSystemId = 0;
    private int lastNetworkId = 0;
    private int lastBaseStationId = 0;
    /**
     * MAX_VALUE marks "no base station coordinates", and each new cell location resets both fields
     * to it.
     */
    private int cdmaBsLatitude = Integer.MAX_VALUE;
    private int cdmaBsLongitude = Integer.MAX_VALUE;
    private int cdmaDbm = -120;
    private int cdmaEcio = -160;
    private int gsmLac = 0;
    private int gsmCid = 0;
    private int gsmPsc = -1;
    private int lastLac = 0;
    private long lastCid = 0L;
    private int gsmSignalStrength = 99;
    private int gsmBer = 99;
    private int evdoDbm = -120;
    private int evdoEcio = -160;
    private int evdoSnr = -1;
    private RowReason lastRowReason = RowReason.NOREASON;
    private long lastSsiRowTime = 0L;
    private long lteCi = 0L;
    private int lteTac = 0;
    private int ltePci = 0;
    private int lteSignalStrength = Integer.MAX_VALUE;
    private int lteRsrp = -1;
    private int lteRsrq = -1;
    private int lteRssnr = Integer.MAX_VALUE;
    private int lteCqi = -1;
    private int lteTimingAdvance = -1;
    private int dataNetworkType = 0;
    private int dataState = 0;
    private int nullCellInfoCount = 0;
    /**
     * Starting at MAX_VALUE makes the first equal location fail the count test. The else branch
     * then resets the count to 0, so the increment past MAX_VALUE has no effect.
     */
    private int repeatedLocationCount = Integer.MAX_VALUE;
    private int repeatedSignalCount = Integer.MAX_VALUE;
    private long lastUpdateTime = 0L;
    private long lastCellLocationTime = 0L;
    private long lastSignalTime = 0L;
    private long lastDataTime = 0L;
    private FileOutputStream cellStream = null;
    private int logRowCount = 0;
    private Method cellSignalStrengthsMethod = null;
    com.google.android.gms.maps.model.e baseMarker = null;
    private SignalStrength lastSignalStrength = null;
    private CellLocation lastCellLocation = null;
    int cellListIndex = -1;
    /**
     * The update time is stamped before the new location is handled.
     */
    private com.google.android.gms.location.c locationListener = location -> {
        lastUpdateTime = System.currentTimeMillis();
        handleNewLocation("onNewLocationChanged", location);
    };
    int markerIndex = -1;
    private GnssStatus.Callback gnssStatusCallback = null;
    Location lastLocation = null;

    /**
     * Loads base station tables off the UI thread and stores the result in the static fields
     * antennaTable and baseStationCount.
     */
    public static class MapLoadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... baseFileNames) {
            for (String baseFileName : baseFileNames) {
                if (DEBUG) {
                    Log.v("doMapLoadBackground", "baseFileName " + baseFileName + " (" + baseStationCount + ")");
                }
                // Each file name replaces antennaTable. After the loop, only the last file's table
                // and count remain.
                antennaTable = new AntennaTables.BaseStationTable(baseFileName);
                antennaTable.load(baseFileName);
                baseStationCount = antennaTable.count();
                if (baseStationCount > 0) {
                    Log.v("doMapLoadBackground", "Made table of " + baseStationCount + " base station antennas");
                } else {
                    Log.v("doMapLoadBackground", "No base station table");
                }
            }
            return null;
        }
    }

    /**
     * Every callback that accepts an event stamps lastUpdateTime and writes a log row when cell
     * logging is on and cellStream is open.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {

        // Sound code for a data connection change, -1 when sound mode is off
        private int getNetworkTypeCode(int state, int networkType) {
            if (!soundMode) {
                return -1;
            }
            if (state == TelephonyManager.DATA_CONNECTED) {
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        return 6;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return 3;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return 91;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return 90;
                    default:
                        return 0;
                }
            }
            if (state == TelephonyManager.DATA_DISCONNECTED) {
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        return 4;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return 1;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return 86;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return 94;
                    default:
                        return 0;
                }
            }
            return 0;
        }

        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfos) {
            if ((cellInfos != null) && (cellInfos.size() != 0)) {
                nullCellInfoCount = 0;
                if (DEBUG) {
                    Log.e("onCellInfoChanged", "cellInfos for " + cellInfos.size() + " cells  ******************************************** ");
                    for (CellInfo cellresult : cellInfos) {
                        Log.d("onCellInfoChanged", "" + cellresult);
                    }
                }
                processCellInfos2(cellInfos, false);
            } else {

                if (DEBUG) {
                    Log.w("onCellInfoChanged", "Null cellInfos!");
                }
                if (logCellEvents) {
                    writeCellString("// onCellInfoChanged Null cellInfos!\n");
                }
                resetCellState();
                // The display is refreshed only for the first empty list in a run. Any non-empty
                // list sets the count back to 0.
                if (nullCellInfoCount++ == 0) {
                    refreshDisplay(true);
                }
            }
            // The next cell info call is scheduled with a delay of 60 after cell info, 5 after a
            // cell location, and 0 after a signal change while on LTE.
            scheduleCellInfoCall("onCellInfoChanged", 60);
        }

        @Override
        public void onCellLocationChanged(CellLocation cellLocationRet) {
            super.onCellLocationChanged(cellLocationRet);

            if (cellLocationRet == null) {

                if (DEBUG) {
                    Log.w("onCellLocationChanged", "Null cellLocation?");
                }

                if (logCellEvents) {
                    writeCellString("// onCellLocationChanged Null cellLocation\n");
                }
                return;
            }

            // A location equal to the last one is dropped only while the count is below 8. The
            // ninth repeat fails the test, so the else branch resets the count and the repeat is
            // processed. Repeats that are neither GSM nor CDMA are never dropped.
            if ((cellLocationRet.equals(lastCellLocation)) && (repeatedLocationCount++ < 8)) {
                if (cellLocationRet instanceof GsmCellLocation) {
                    if (DEBUG) {
                        Log.d("onCellLocationChanged", "Ignoring repeated GSM cell location " + (GsmCellLocation) cellLocationRet);
                    }
                    return;
                }
                if (cellLocationRet instanceof CdmaCellLocation) {
                    if (DEBUG) {
                        Log.d("onCellLocationChanged", "Ignoring repeated CDMA cell location " + (CdmaCellLocation) cellLocationRet);
                    }
                    return;
                }
            } else {
                repeatedLocationCount = 0;
            }

            if (DEBUG) {
                Log.v("onCellLocationChanged", "CellLocation:     " + cellLocationRet);
            }

            lastCellLocation = cellLocationRet;

            lastUpdateTime = System.currentTimeMillis();
            lastCellLocationTime = lastUpdateTime;

            // Coordinates go back to "unknown" before every processed location, so a GSM location
            // never keeps a previous CDMA position.
            cdmaBsLongitude = Integer.MAX_VALUE;
            cdmaBsLatitude = Integer.MAX_VALUE;
            cameraMoved = false;
            bsLatLonAdjusted = false;

            networkName = telephonyManager.getNetworkOperator();

            if (networkName != null) {
                parseOperator(networkName, false);
            }

            // cell type: 1 = GSM, 2 = CDMA, 4 = LTE
            int type;
            if (cellLocationRet instanceof GsmCellLocation) {
                GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocationRet;

                if (DEBUG) {
                    Log.v("onCellLocationChanged", "GsmCellLocation:  " + gsmCellLocation);
                }

                if (logCellEvents) {
                    writeCellString("// (GSM) onCellLocationChanged " + gsmCellLocation + "\n");
                }

                int cid = gsmCellLocation.getCid();
                if (cid == Integer.MAX_VALUE) {
                    // MAX_VALUE means the value is unavailable. It is mapped to -1 so the single
                    // test below rejects both LAC and CID.
                    cid = -1;       // UNKNOWN_CID
                }
                int lac = gsmCellLocation.getLac();
                if (lac == Integer.MAX_VALUE) {
                    lac = -1;
                }
                int psc = gsmCellLocation.getPsc();

                if ((lac == -1) || (cid == -1)) {
                    Log.e("onCellLocationChanged", "Ignoring worthless GSM cell ID " + gsmCellLocation);
                    return;
                }

                // A valid PSC, or a LAC/CID pair equal to the stored LTE TAC/CI, makes this GSM
                // location count as LTE (type 4). The LTE fields and lookup are used instead of
                // the GSM ones.
                if (((psc != -1) && (psc != Integer.MAX_VALUE)) || ((lac == lteTac) && (cid == lteCi))) {

                    Log.e("onCellLocationChanged", "LAC " + lac + " CID " + cid + " PSC " + psc + " (TAC " + lteTac + " CI " + lteCi + ") LTE?");

                    lteSectorDigit = guessSectorDigit((long) cid, psc);
                    if (DEBUG) {
                        Log.w("onCellLocationChanged", "PhoneType " + phoneTypeName(4) + " sectorDigit " + lteSectorDigit + " (CID " + cid + ")");
                    }

                    lteBaseKnown = lookupLteLatLng(mcc, mnc, lac, (long) cid);
                    type = 4;
                } else {

                    sectorDigit = guessGsmSectorDigit(cid);
                    if (DEBUG) {
                        Log.w("onCellLocationChanged", "PhoneType " + phoneTypeName(1) + " sectorDigit " + sectorDigit + " (CID " + cid + ")");
                    }

                    gsmBaseKnown = lookupGsmLatLng(mcc, mnc, lac, cid);

                    // A GSM or LTE location clears the CDMA IDs. The CDMA branch clears the GSM
                    // IDs in the same way, so only one set is non-zero.
                    cdmaBaseStationId = 0;
                    cdmaNetworkId = 0;
                    cdmaSystemId = 0;

                    if (psc == Integer.MAX_VALUE) {
                        psc = -1;
                    }

                    // sector shift relative to the previous cell of the same site
                    if ((lac == lastLac) && (sectorDigit > 0)) {
                        long cidLong = cid;
                        if (cidLong != lastCid) {
                            // The sector shift is computed only when the two CIDs differ only in
                            // bits set in cidMask, that is, the same site. It is wrapped into
                            // -1..1 over three sectors. Example: sector 3 then sector 1 gives 1 -
                            // 3 = -2, plus 3 = 1. Sector 1 then sector 3 gives 2, minus 3 = -1.
                            if (((cidLong ^ lastCid) & (~cidMask)) == 0L) {
                                sectorShift = sectorDigit - lastSectorDigit;
                                if (sectorShift < -1) {
                                    sectorShift = sectorShift + 3;
                                } else if (sectorShift > 1) {
                                    sectorShift = sectorShift - 3;
                                }
                            } else {
                                sectorShift = 0;
                            }
                        }
                    } else {
                        sectorShift = 0;
                    }

                    type = 1;
                }

                // A fix is requested only for positive LAC and CID. The stored coordinates are
                // zeroed and the status is set to -1 first, so nothing from the previous cell is
                // shown while the request is pending.
                if ((lac > 0) && (cid > 0)) {
                    if (type == 4) {
                        lteLongitude = 0.0;
                        lteLatitude = 0.0;
                        lteFixStatus = -1;
                        lteFixPending = true;
                        lteFixRequested = true;
                        requestMmapLocation(mcc, mnc, lac, cid, 4);
                    } else {
                        baseLongitude = 0.0;
                        baseLatitude = 0.0;
                        baseFixStatus = -1;
                        baseFixPending = true;
                        baseFixRequested = true;
                        requestMmapLocation(mcc, mnc, lac, cid, 1);
                    }
                }

                // Registration info is fetched only when the MNC or LAC changes. The last values
                // are updated afterwards so the next location compares against this one.
                if ((mnc != lastMnc) || (lac != lastLac)) {
                    getRegisteredInfo();
                    lastMnc = mnc;
                    lastLac = lac;
                }

                lastCid = cid;
                lastSectorDigit = sectorDigit;

                // The cell IDs are stored only when positive. LTE locations fill the TAC/CI/PCI
                // fields, and the PSC is stored as ltePci.
                if ((lac > 0) && (cid > 0)) {
                    if (type == 1) {
                        gsmLac = lac;
                        gsmCid = cid;
                        gsmPsc = psc;
                    } else if (type == 4) {
                        lteTac = lac;
                        lteCi = cid;
                        ltePci = psc;
                    }
                }

            } else {

                // Any other location class resets both ID sets and networkType to 0. It returns
                // before any fix request or log row.
                if (!(cellLocationRet instanceof CdmaCellLocation)) {

                    Log.wtf("onCellLocationChanged", "Not GSM or CDMA class " + String.valueOf(cellLocationRet.getClass()));
                    Log.wtf("onCellLocationChanged", "Not an instance of CdmaCellLocation or GsmCellLocation " + cellLocationRet);

                    if (logCellEvents) {
                        writeCellString("// onCellLocationChanged " + cellLocationRet + "\n");
                    }

                    if (DEBUG) {
                        Log.e("onCellLocationChanged", "GSM reset: " + gsmLac + ":" + gsmCid + " " + gsmPsc);
                    }
                    gsmCid = 0;
                    gsmLac = 0;
                    gsmPsc = -1;
                    if (DEBUG) {
                        Log.e("onCellLocationChanged", "CDMA reset: " + cdmaSystemId + ":" + cdmaNetworkId + ":" + cdmaBaseStationId);
                    }
                    cdmaBaseStationId = 0;
                    cdmaNetworkId = 0;
                    cdmaSystemId = 0;
                    networkType = 0;

                    if (DEBUG) {
                        writeCellString("// ERROR: onCellLocationChanged " + cellLocationRet + "\n");
                    }
                    return;
                }

                CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocationRet;

                if (DEBUG) {
                    Log.v("onCellLocationChanged", "CdmaCellLocation: " + cdmaCellLocation);
                }

                if (logCellEvents) {
                    writeCellString("// (CDMA) onCellLocationChanged " + cdmaCellLocation + "\n");
                }

                int baseStationId = cdmaCellLocation.getBaseStationId();
                int networkId = cdmaCellLocation.getNetworkId();
                int systemId = cdmaCellLocation.getSystemId();

                // base station coordinates in units of 0.25 seconds
                cdmaBsLatitude = cdmaCellLocation.getBaseStationLatitude();
                cdmaBsLongitude = cdmaCellLocation.getBaseStationLongitude();

                // All three IDs at -1 carry no information. The raw coordinates read above remain
                // in the fields.
                if ((systemId == -1) && (networkId == -1) && (baseStationId == -1)) {

                    Log.e("onCellLocationChanged", "Ignoring worthless CDMA cell ID " + cdmaCellLocation);
                    cdmaCoordsValid = false;
                    return;
                }

                // some devices report latitude and longitude the wrong way round
                if ((cdmaBsLatitude != Integer.MAX_VALUE) && (cdmaBsLongitude != Integer.MAX_VALUE) &&
                        ((((cdmaBsLatitude < -1296000) || (cdmaBsLatitude > 1296000)) && (cdmaBsLongitude >= -129600) && (cdmaBsLongitude <= 129600)) ||
                                ((Build.VERSION.SDK_INT == Build.VERSION_CODES.O) && (cdmaBsLatitude < 0) && (cdmaBsLongitude > 0)))) {
                    if (DEBUG) {
                        Log.e("onCellLocationChanged", "Swapped latitude " + cdmaBsLatitude + " and longitude " + cdmaBsLongitude);
                    }

                    int temp = cdmaBsLongitude;
                    cdmaBsLongitude = cdmaBsLatitude;
                    cdmaBsLatitude = temp;
                }

                // A 0,0 pair is treated as no coordinates.
                if ((cdmaBsLatitude == 0) && (cdmaBsLongitude == 0)) {
                    cdmaCoordsValid = false;
                } else {
                    cdmaCoordsValid = (cdmaBsLatitude >= -1296000) && (cdmaBsLatitude <= 1296000) &&    // Latitude is from -90 to 90.
                            (cdmaBsLongitude >= -2592000) && (cdmaBsLongitude <= 2592000);     // Longitude is from -180 to 180
                }

                cdmaCoordsValid = convertCdmaLatLng(cdmaBsLatitude, cdmaBsLongitude);
                // A successful lookup by system, network and base station ID marks the coordinates
                // valid, whatever the conversion returned.
                if (lookupCdmaLatLng(systemId, networkId, baseStationId)) {
                    cdmaCoordsValid = true;
                }

                gsmCid = 0;
                gsmLac = 0;
                gsmPsc = -1;

                sectorDigit = guessCdmaSectorDigit(systemId, baseStationId);

                // sector shift relative to the previous base station of the same site
                if ((systemId == lastSystemId) && (networkId == lastNetworkId) && (sectorDigit > 0)) {
                    if (baseStationId != lastBaseStationId) {
                        // Same-site test and wrap as in the GSM branch, using base station IDs. A
                        // different system or network ID always gives a shift of 0.
                        if (((lastBaseStationId ^ baseStationId) & (~cidMask)) == 0) {
                            sectorShift = sectorDigit - lastSectorDigit;
                            if (sectorShift < -1) {
                                sectorShift = sectorShift + 3;
                            } else if (sectorShift > 1) {
                                sectorShift = sectorShift - 3;
                            }
                        } else {
                            sectorShift = 0;
                        }
                    }
                } else {
                    sectorShift = 0;
                }

                // A fix is requested only when all three CDMA IDs are positive. The IDs are passed
                // in place of MNC, LAC and CID, with type 2.
                if ((systemId > 0) && (networkId > 0) && (baseStationId > 0)) {
                    baseLongitude = 0.0;
                    baseLatitude = 0.0;
                    baseFixStatus = -1;
                    baseFixPending = true;
                    baseFixRequested = true;
                    requestMmapLocation(mcc, systemId, networkId, baseStationId, 2);
                }

                if ((systemId != lastSystemId) || (networkId != lastNetworkId)) {
                    getRegisteredInfo();
                    lastSystemId = systemId;
                    lastNetworkId = networkId;
                }

                lastBaseStationId = baseStationId;
                lastSectorDigit = sectorDigit;

                networkType = 2;

                if ((systemId > 0) && (networkId > 0) && (baseStationId > 0)) {
                    cdmaSystemId = systemId;
                    cdmaNetworkId = networkId;
                    cdmaBaseStationId = baseStationId;
                }
                type = 2;
            }

            if ((networkType == 2) || (networkType == 1)) {
                updateLine1(true);
                updateCellOverlay(2);
            }
            if (type == 2) {
                // A short cell name is built only for valid coordinates. Otherwise null is passed.
                String shortName = cdmaCoordsValid ? makeCellId(2) : null;
                showCdmaBaseOnMap(cdmaCoordsValid, sectorDigit, shortName);
            }

            if ((cellLogging) && (cellStream != null)) {
                writeCellRow(RowReason.BASE);
            }

            scheduleCellInfoCall("onCellLocationChanged", 5);
        }

        @Override
        public void onDataActivity(int direction) {
            String status;

            switch (direction) {
                case TelephonyManager.DATA_ACTIVITY_NONE:
                    status = "DATA_ACTIVITY_NONE";
                    break;
                case TelephonyManager.DATA_ACTIVITY_IN:
                    status = "DATA_ACTIVITY_IN";
                    break;
                case TelephonyManager.DATA_ACTIVITY_OUT:
                    status = "DATA_ACTIVITY_OUT";
                    break;
                case TelephonyManager.DATA_ACTIVITY_INOUT:
                    status = "DATA_ACTIVITY_INOUT";
                    break;
                // Unknown directions are ignored without logging.
                default:
                    return;
            }
            status += " " + dataState;
            if (dataState == 2) {
                if (DEBUG) {
                    Log.i("onDataActivity", status);
                }
            } else {
                if (DEBUG) {
                    Log.i("onDataActivity", status);
                }
            }
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            super.onDataConnectionStateChanged(state, networkType);

            lastUpdateTime = System.currentTimeMillis();
            lastDataTime = lastUpdateTime;

            dataNetworkType = networkType;
            dataState = state;

            String text = "DATA " + describeDataState(state) + " " + decodeNetworkType(networkType);
            int notification = soundMode ? getNetworkTypeCode(state, networkType) : -1;
            showToast(text, 1, notification);

            if (DEBUG) {
                Log.i("onDataConnectionState", text);
            }

            // Any data network other than LTE clears the LTE metrics to their "unknown" values, so
            // stale LTE readings are not shown or logged. bIsLte is set only here and cleared in
            // onSignalStrengthsChanged.
            if (dataNetworkType != TelephonyManager.NETWORK_TYPE_LTE) {
                lteSignalStrength = Integer.MAX_VALUE;
                lteCqi = -1;
                lteRsrq = -1;
                lteRsrp = -1;
                lteRssnr = Integer.MAX_VALUE;
                lteTimingAdvance = -1;
            } else {
                bIsLte = true;
            }

            if ((cellLogging) && (cellStream != null)) {
                writeCellRow(RowReason.DATA);
            }

            updateCellLine(true);
            updateLteCellLine();
            updateLteSignalLine(true, false);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalstrength) {
            super.onSignalStrengthsChanged(signalstrength);

            if (signalstrength == null) {
                if (DEBUG) {
                    Log.w("onSigStrChanged", "signalStrenghts null");
                }
                return;
            }
            // The same rule as for cell locations: up to 8 consecutive equal readings are dropped,
            // and the ninth is processed. The count is reset below as soon as a reading gets
            // through.
            if ((signalstrength.equals(lastSignalStrength)) && (repeatedSignalCount++ < 8)) {
                if (DEBUG) {
                    Log.d("onSigStrChanged", "Ignoring repeated Signal Strengths" + signalstrength);
                }
                return;
            }
            repeatedSignalCount = 0;
            lastSignalStrength = signalstrength;

            isGsmSignal = signalstrength.isGsm();

            boolean isLTE = (dataNetworkType == TelephonyManager.NETWORK_TYPE_LTE);
            if (isLTE != bIsLte) {
                if (DEBUG) {
                    Log.e("onSigStrChanged", "bIsLte " + bIsLte + " (NetworkType)");
                }
                bIsLte = isLTE;
            }

            List<CellSignalStrength> signalStrengthList = null;

            // The per-technology list is used only on P and later, and only when the method was
            // found. A null method or a failed call leaves the list null, which selects the older
            // getters below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    if (cellSignalStrengthsMethod != null)
                        signalStrengthList = (List<CellSignalStrength>) cellSignalStrengthsMethod.invoke(signalstrength);
                } catch (Exception e) {
                    Log.e("onSigStrChanged", "getCellSignalStrengths failed");
                }
            }
            if (signalStrengthList != null) {
                for (CellSignalStrength cellSignalStrength : signalStrengthList) {
                    if (DEBUG) {
                        Log.e("onSigStrChanged", "SignalStrength " + cellSignalStrength.toString());
                    }
                    if (cellSignalStrength instanceof CellSignalStrengthGsm) {
                        CellSignalStrengthGsm cellSignalStrengthGsm = (CellSignalStrengthGsm) cellSignalStrength;
                        processGsmSignal(cellSignalStrengthGsm, false, 0, 0);
                    } else if (cellSignalStrength instanceof CellSignalStrengthCdma) {
                        CellSignalStrengthCdma cellSignalStrengthCdma = (CellSignalStrengthCdma) cellSignalStrength;
                        processCdmaSignal(cellSignalStrengthCdma, false, 0, 0);
                    } else if (cellSignalStrength instanceof CellSignalStrengthLte) {
                        CellSignalStrengthLte cellSignalStrengthLte = (CellSignalStrengthLte) cellSignalStrength;
                        processLteSignal(cellSignalStrengthLte, false, 0, 0);
                    } else if (cellSignalStrength instanceof CellSignalStrengthWcdma) {
                        CellSignalStrengthWcdma cellSignalStrengthWcdma = (CellSignalStrengthWcdma) cellSignalStrength;
                        processWcdmaSignal(cellSignalStrengthWcdma, false, 0, 0);
                    } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (cellSignalStrength instanceof CellSignalStrengthNr)) {
                        CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr) cellSignalStrength;
                        processNrSignal(cellSignalStrengthNr, false, 0, 0);
                    } else {
                        Log.e("onSigStrChanged", "Unkown SignalStrength " + cellSignalStrength);
                    }
                }
            } else {

                if (logCellEvents) {
                    writeCellString("// onSigStrChanged " + signalstrength + "\n");
                }

                // Update times and the event log line are written only on this fallback path, not
                // when the per-technology list is used.
                lastUpdateTime = System.currentTimeMillis();
                lastSignalTime = lastUpdateTime;

                gsmSignalStrength = signalstrength.getGsmSignalStrength();
                // 99 is the value kept for an unknown GSM strength or bit error rate, the same as
                // the field defaults.
                if ((gsmSignalStrength == Integer.MAX_VALUE) || (gsmSignalStrength < 0)) {
                    gsmSignalStrength = 99;
                }
                gsmBer = signalstrength.getGsmBitErrorRate();
                if ((gsmBer == Integer.MAX_VALUE) || (gsmBer < 0)) {
                    gsmBer = 99;
                }
                cdmaDbm = signalstrength.getCdmaDbm();
                cdmaEcio = signalstrength.getCdmaEcio();
                evdoDbm = signalstrength.getEvdoDbm();
                evdoSnr = signalstrength.getEvdoSnr();
                if (evdoSnr == Integer.MAX_VALUE) {
                    evdoSnr = -1;
                }
                evdoEcio = signalstrength.getEvdoEcio();

                extractSignalStrength(signalstrength);
            }

            updateLine1(false);
            updateSignalLine(false);
            updateCellLine(true);
            // The LTE lines are refreshed while on LTE, and once more on the first reading after
            // leaving it. wasLte is updated only after this check.
            if (bIsLte) {
                updateLteCellLine();
                updateLteSignalLine(false, false);
            } else if (wasLte) {
                updateLteCellLine();
                updateLteSignalLine(false, false);
            }

            // write an SSI row at most every 8 seconds while SSI rows follow each other
            if ((cellLogging) && (cellStream != null) && ((lastRowReason != RowReason.SSI)
                    || (lastSsiRowTime == 0L) || (lastUpdateTime > lastSsiRowTime + 8000L))) {
                writeCellRow(RowReason.SSI);
                // The time is recorded only when an SSI row is written. Example: a row at 10000 ms
                // holds back the next SSI row until lastUpdateTime exceeds 18000, unless a row
                // with another reason was written in between.
                lastSsiRowTime = lastUpdateTime;
            }

            wasLte = bIsLte;
            if (bIsLte) {
                // On LTE, cell info is requested again with no delay after every accepted signal
                // reading.
                scheduleCellInfoCall("onSigStrChanged", 0);
            } else {
                scheduleCellInfoCall("onSigStrChanged", 60);
            }
        }

        @Override
        public void onUserMobileDataStateChanged(boolean enabled) {
            if (enabled) {
                Log.e("onMobileDataStateChange", "mobile data state enabled");
            } else {
                Log.w("onMobileDataStateChange", "mobile data state disabled");
            }
        }
    };

}
