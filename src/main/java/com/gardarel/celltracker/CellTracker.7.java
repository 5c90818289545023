package com.gardarel.celltracker;

import a.c.b.a_2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;
import com.example.myandroid.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.d;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import stations.BaseStationTable;

public class CellTracker extends a.d.a.e implements com.google.android.gms.maps.e,
        com.google.android.gms.common.api.f.b_2, com.google.android.gms.common.api.f.c {

    public static String baseDirectory;

    private static final String logTag  = CellTracker.class.getSimpleName();

    private static final String [] SPINNER_FRAMES = {" |", " /", " -", " \\"};

    private static final int [] ALLOWED_NETWORK_TYPES = {
            271, 427, 445, 1200, 1313, 1315, 1317, 1320, 1484, 1485, 4352, 5010, 6482
    };

    // Status texts shown on the cell line, indexed by status code 0..10
    private static final String [] CellStatusNames = {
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

    private static boolean paused            = false;
    private static boolean debugEnabled      = false;
    private static boolean baseMapEnabled    = false;
    private static boolean cellScanEnabled   = false;
    private static boolean cellLogEnabled    = true;
    private static boolean dualLogEnabled    = false;
    private static boolean cellFileEnabled   = false;
    private static boolean autoScanEnabled   = true;

    /**
     * Stays -1 until a MapLoadTask finishes a table load; after that it holds the loaded count,
     * which can be 0.
     */
    private static int baseStationCount       = -1;

    private static double lastLatitude = 0.0d;
    private static double lastLongitude= 0.0d;

    public static File dataDir             = null;
    public static File baseDirectoryFile   = null;
    public static File cellDir             = null;
    public static File gpsDir              = null;
    public static File crashDir            = null;

    private static int gpsLogCount           = 0;
    private static int cdmaCellCount         = 0;
    private static int cdmaSectorA           = 0;

    private int     activeCellCount;
    private boolean cdmaFixPending;
    private boolean cdmaFixRequested;
    private double  lteLatitude;
    private double  lteLongitude;
    private int     gsmSignalIndex;
    private boolean gsmFixPending;
    private boolean cellPending;

    private String cellFileName;
    private String crashFileName;
    private String gpsFileName;

    private File crashFile;
    private File cellFile;
    private File logFile;

    private int antennaIndex;
    private double altitudeSum;
    private double accuracySum;
    private boolean cdmaCoordsValid;
    int cellIdentity2;
    private boolean isAirplaneModeOn;
    private double  cdmaLatitude;
    int lastSignalCode;
    private double  cdmaLongitude;
    long lastCellTime1;

    private com.google.android.gms.maps.c googleMap = null;

    private TextView statusView         = null;
    private TextView locationView2      = null;
    private TextView cdmaGsmText        = null;
    private TextView cellTextView       = null;
    private TextView ipView             = null;

    private TelephonyManager telephonyManager = null;

    private int networkType              = 0;

    /**
     * -1 marks a value that is not yet known.
     */
    private int lastPci                  = -1;
    private int lastEarfcn               = -1;
    private int simMcc                   = -1;
    private int simMnc                   = -1;
    private boolean mapOverlayEnabled    = false;

    private int cdmaSystemId           = 0;
    private int cdmaNetworkId          = 0;
    private int cdmaBaseStationId      = 0;

    private int gsmLac          = 0;
    private int gsmCid          = 0;
    private int gsmPsc          = -1;

    private int gsmArfcn        = -1;
    private int lteEarfcn       = -1;
    private int gsmUarfcn       = -1;
    private int channel         = -1;
    private int nrArfcn         = 0;

    private String localIp           = null;
    private String currentIp         = null;

    private int cellMcc                = -1;
    private int lastCellId                = -1;
    private long cellIdentity          = 0L;
    private int lteTac                 = 0;
    private int gnssCount            = 0;
    private int bestAccuracy           = Integer.MAX_VALUE;
    private int sampleCount            = 0;

    private FileOutputStream cellStream  =  null;
    private FileOutputStream gpsStream   =  null;
    private FileOutputStream crashStream =  null;

    private int cellLineCount            = 0;
    private int gpsLineCount             = 0;

    private int pageCount                = 0;
    private int ipSpinnerIndex           = 0;

    /**
     * Five decimal places, for example 37.4219999 is shown as "37.42200".
     */
    DecimalFormat latFormat = new DecimalFormat("##0.00000");
    DecimalFormat lonFormat = new DecimalFormat("##0.00000");

    com.google.android.gms.maps.model.f gpsPathOptions   = new com.google.android.gms.maps.model.f();
    com.google.android.gms.maps.model.e cellAccuracyCircle  = null;
    com.google.android.gms.maps.model.c bsCircle    = null;

    d circleOptions
            = new d();
    com.google.android.gms.maps.model.c cellTrack = null;

    com.google.android.gms.maps.model.c[] cellMarkers = null;
    com.google.android.gms.maps.model.f cellPathOptions    = new com.google.android.gms.maps.model.f();

    Location lastLocation = null;

    int levelLow   = 21;
    int levelHigh  = 27;
    int levelStep  = 4;

    public static class MapLoadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            // Each file name replaces antennaTable and baseStationCount, so after several
            // parameters only the last file's table and count remain.
            for (String baseFileName : params) {
                if (debugEnabled)
                    Log.v("doMapLoadBackground", "baseFileName " + baseFileName + " (" + baseStationCount + ")");

                // Runs on the AsyncTask background thread and writes static fields that are read
                // from other methods.
                antennaTable = new BaseStationTable(baseFileName);
                antennaTable.loadTable(baseFileName);
                baseStationCount = antennaTable.getCount();

                if (baseStationCount > 0)
                    Log.v("doMapLoadBackground", "Made table of " + baseStationCount + " base station antennas");
                else
                    Log.v("doMapLoadBackground", "No base station table");
            }
            return null;
        }
    }

    // networkType here: 1 = GSM/WCDMA, 2 = CDMA, 4 = LTE; line 0 means position is known
    private void showCellLine(int line, int networkType) {
        StringBuilder builder = null;
        String pendingI = " L";
        String regI = " R";
        CharSequence text1 = null;
        if (paused)
            return;

        String hd = "Line 7";
        builder = new StringBuilder();

        if (networkType == 4) {
            builder.append("LTE  ");
            hd = "Line 8";
        } else if (networkType == 1) {
            builder.append("GSM  ");
        }
        else if (networkType == 2)
            builder.append("CDMA ");
        if (line == 0) {
            if (networkType == 4) {
                // LTE
                if ((lteLatitude == 0.0d) && (lteLongitude == 0.0d))
                    return;
                builder.append(latFormat.format(lteLatitude));
                builder.append(" ");
                builder.append(lonFormat.format(lteLongitude));
                builder.append(" s ");
                builder.append(gsmSignalIndex);
                builder.append(gsmFixPending ? regI : " N");
                builder.append(cellPending ? pendingI : " I");
            } else {
                // CDMA or GSM
                if ((cdmaLatitude == 0.0d) && (cdmaLongitude == 0.0d))
                    return;
                builder.append(latFormat.format(cdmaLatitude));
                builder.append(" ");
                builder.append(lonFormat.format(cdmaLongitude));
                builder.append(" s ");
                builder.append(activeCellCount);
                builder.append(cdmaFixPending ? regI : " N");
                builder.append(cdmaFixRequested ? pendingI : " I");
            }
        } else {
            // Status codes 0..10 index CellStatusNames. Any other code is printed in brackets, for
            // example " (12)".
            if ((networkType == 4)
                    && (line >= 0) && (line <= 10))
                builder.append(CellStatusNames[line]);
            else if ((line >= 0) && (line <= 10))
                builder.append(CellStatusNames[line]);
            else {
                builder.append(" (");
                builder.append(line);
                builder.append(")");
            }
        }

        builder.append(" ");
        if (networkType == 4) {
            builder.append(lteTac);
            builder.append(":");
            builder.append(cellIdentity);
        } else if (networkType == 1) {
            builder.append(gsmLac);
            builder.append(":");
            builder.append(gsmCid);
        } else if (networkType == 2) {
            builder.append(cdmaSystemId);
            builder.append(":");
            builder.append(cdmaNetworkId);
            builder.append(":");
            builder.append(cdmaBaseStationId);
        }

        // The mask keeps the index in 0..3 even after the counter overflows to a negative value.
        // For example, pageCount 5 gives 5 & 3 = 1, which is " /".
        builder.append(SPINNER_FRAMES[(pageCount++) & 3]);
        text1 = builder.toString();
        if (networkType == 4) {
            cellTextView.setText(text1);
            if (debugEnabled)
                Log.d(hd, text1.toString());
        }
        else {
            cdmaGsmText.setText(text1);
            if (debugEnabled)
                Log.d(hd, text1.toString());
        }
    }

    private boolean isIsolatedStorage() {

        // Defaults to true from Android Q onward. A readable system property overrides that
        // default: only "true" gives true, and any other value gives false. A reflection failure
        // keeps the SDK-based default.
        boolean bSandboxFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        try {

            @SuppressLint("PrivateApi")
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            @SuppressLint("DiscouragedPrivateApi")
            Method get = systemProperties.getDeclaredMethod("get", String.class);

            String property = (String) get.invoke(null, "sys.isolated_storage_snapshot");
            if (null != property) {
                bSandboxFlag = property.equals("true");
                String message = "sys.isolated_storage_snapshot " + property + " (bSandBoxFlag)";
                if (bSandboxFlag) {
                    Log.w(("checkIsolatedStorage"), message);
                } else {
                    Log.v(("checkIsolatedStorage"), message);
                }
            }
        } catch (Exception exc) {
            Log.e(("checkIsolatedStorage"), "Exception " + exc);
        }

        return bSandboxFlag;
    }

    private boolean isGsmNetwork(int networkType) {
        if (isZero(networkType)) {
            // Without READ_PHONE_STATE, getNetworkType would throw SecurityException, so this
            // returns false instead.
            if (checkPermission(Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED)
                return false;
            // Only runs when isZero(networkType) holds. Otherwise the method returns false without
            // querying the platform.
            switch (telephonyManager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_GPRS: // 1
                case TelephonyManager.NETWORK_TYPE_EDGE: // 2
                case TelephonyManager.NETWORK_TYPE_CDMA: // 4
                case TelephonyManager.NETWORK_TYPE_1xRTT: // 7
                case TelephonyManager.NETWORK_TYPE_IDEN: // 11
                case TelephonyManager.NETWORK_TYPE_GSM: // 16
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private void processNrCell(CellIdentityNr ident, boolean isRegistered, int bias, int networkType) {
        String mccString = null;
        String mncString = null;
        int thisMcc = 0;
        int thisMnc = 0;

        if (debugEnabled) {
            Log.i(logTag, "NR  " + networkType
                    + (isRegistered ? " (reg) " : " (not reg) ")
                    + ident
                    + " ******************************************** ");
        }
        if (autoScanEnabled)
            writeCellString("// " + logTag
                    + " NR   " + networkType
                    + (isRegistered ? " (reg) " : " (not reg) ")
                    + ident
                    + "\n");

        mccString = ident.getMccString();
        mncString = ident.getMncString();
        thisMcc = parseIntOrDefault(mccString, Integer.MAX_VALUE);
        thisMnc = parseIntOrDefault(mncString, Integer.MAX_VALUE);
        Log.w(logTag, "MCC " + thisMcc +" MNC " + thisMnc);

        cellIdentity2 = ident.getTac();
        lastCellTime1 = ident.getNci();
        lastSignalCode = ident.getPci();

        CharSequence op = ident.getOperatorAlphaLong();
        CharSequence op1 = ident.getOperatorAlphaShort();
        if ((op != null && op.length() > 0) || (op1 != null && op1.length() > 0))
            Log.e(logTag, "Operator \"" + op + "\" aka \"" + op1 + "\"");

        // For a cell that is not registered, a PCI outside the NR range 0..1007 is only logged
        // here; the later checks drop such a cell only when an identity field is -1.
        if (!isRegistered && ((lastSignalCode < 0) || (lastSignalCode > 1007))
                && debugEnabled)
            Log.w(logTag, "Bad NR PCI " + lastSignalCode + " ?");
        // Clears the channel numbers of the other radio types so that only the NR ARFCN is current
        // for the serving cell.
        if (isRegistered && bias == 0) {
            channel = -1;
            gsmUarfcn = -1;
            lteEarfcn = -1;
            gsmArfcn = -1;
            nrArfcn = ident.getNrarfcn();
        }

        // Integer.MAX_VALUE and Long.MAX_VALUE are the platform's "unavailable" values. They are
        // turned into -1 so that one sentinel can be checked below. An MCC of 0 is treated as
        // unknown as well.
        if ((thisMcc == Integer.MAX_VALUE) || (thisMcc == 0))
            thisMcc = -1;
        if (thisMnc == Integer.MAX_VALUE)
            thisMnc = -1;
        if (cellIdentity2 == Integer.MAX_VALUE)
            cellIdentity2 = -1;
        if (lastCellTime1 == Long.MAX_VALUE)
            lastCellTime1 = -1L;
        if (lastSignalCode == Integer.MAX_VALUE)
            lastSignalCode = -1;

        // A registered NR cell must have MCC, MNC, TAC, NCI and a PCI in 0..1007, or it is dropped
        // before any field is stored.
        if (isRegistered && ((thisMcc == -1) || (thisMnc == -1)
                || (lastCellTime1 == -1L) || (cellIdentity2 == -1) || ((lastSignalCode < 0) || (lastSignalCode > 1007)))) {
            if (debugEnabled)
                Log.w(logTag, "BAD NR ID MCC " + thisMcc
                        + " MNC " + thisMnc
                        + " TAC " + cellIdentity2
                        + " CI " + lastCellTime1
                        + " PCI " + lastSignalCode
                        + " NRARFCN " + nrArfcn);

            return;
        }

        // Cells that are not registered are skipped silently when any identity value other than
        // the PCI is unknown.
        if ((thisMcc == -1) || (thisMnc == -1)
                || (cellIdentity2 == -1) || (lastCellTime1 == -1L))
            return;

            if (debugEnabled)
                Log.i(logTag, "Nr  " + + networkType
                        + (isRegistered ? " (reg) " : " (not reg) ")
                        + "MCC " + thisMcc
                        + " MNC " + thisMnc
                        + " TAC " + cellIdentity2
                        + " NCI " + lastCellTime1
                        + " PCI " + lastSignalCode
                        + " NRARFCN " + nrArfcn
                );

        // Only the registered cell with bias 0 overwrites the stored identity. Here lastCellId
        // receives the MNC and gnssCount receives the PCI.
        if (isRegistered && (bias == 0)) {
            cellMcc = thisMcc;
            lastCellId = thisMnc;
            lteTac = cellIdentity2;
            cellIdentity = lastCellTime1;
            gnssCount = lastSignalCode;
            if (!cdmaCoordsValid) {
                updateCellState(1);
            }
            boolean haveLatLon = lookupLteLatLng(cellMcc, lastCellId, lteTac, cellIdentity);
            if (haveLatLon) {
                antennaIndex = findAntennaIndex(cellIdentity,gnssCount);
                String sectorId = null;
                // The base is drawn only in airplane mode. Otherwise sectorId stays null and
                // showBaseOnMap takes the clearing path.
                if (isAirplaneModeOn) {
                    sectorId = makeCellId(7);
                    if (debugEnabled)
                        Log.d(logTag, "Putting NR base on map from processCellInfos() " + sectorId + " " + antennaIndex);
                } else {
                    if (debugEnabled)
                        Log.d(logTag, "Removing NR base on map from processCellInfos() " + sectorId + " " + antennaIndex);
                }
                showBaseOnMap(isAirplaneModeOn, antennaIndex, sectorId);
            } else {
                if (debugEnabled)
                    Log.w(logTag, "Not found in NR base station table "
                            + cellMcc + ":" + lastCellId + " " + lteTac + ":" + cellIdentity + " (" + baseStationCount + ")");
            }
        }
        // This uses the stored fields, not this cell's locals. For a bias 0 cell that is not
        // registered, it passes the identity last stored from a registered cell.
        if (bias == 0) {
            requestMmapLocation(cellMcc, lastCellId, lteTac, cellIdentity, 7);
        }

    }

    private void showIpLine() {
        StringBuilder sb = new StringBuilder("IP ");
        CharSequence text1 = null;

        if (localIp != null)
            sb.append(localIp);
        if ((currentIp != null) && (currentIp.length() < 16)) {
            sb.append(" ");
            sb.append(currentIp);
            // Remove trailing newline
            int index = sb.length() - 1;
            // The newline is stripped only in this branch, and only a single trailing '\n'.
            if (sb.charAt(index) == '\n')
                sb.deleteCharAt(index);
        } else {
            sb.append(" MCC:MNC ");
            sb.append(lastPci);
            sb.append(":");
            sb.append(lastEarfcn);
            if (simMcc != lastPci || simMnc != lastCellId) {
                sb.append(" ");
                sb.append(simMcc);
                sb.append(":");
                sb.append(simMnc);
                sb.append(" (SIM)");
            }
        }

        sb.append(SPINNER_FRAMES[(ipSpinnerIndex++) & 3]);
        text1 = sb.toString();
        ipView.setText(text1);
    }

    /**
     * Checks whether the given permission has been granted to this activity.
     *
     * @param permission    name of the permission
     * @return the permission check result
     */
    private int checkPermission(String permission) {
        return a_2.a(this, permission);
    }

    private boolean isWcdmaNetwork(int networkType) {
        if(isZero(networkType)) {
            // Without READ_PHONE_STATE, getNetworkType would throw SecurityException, so this
            // returns false instead.
            if (checkPermission(Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED)
                return false;
            switch (telephonyManager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_UMTS: // 3
                case TelephonyManager.NETWORK_TYPE_HSDPA: // 8
                case TelephonyManager.NETWORK_TYPE_HSUPA: // 9
                case TelephonyManager.NETWORK_TYPE_HSPA: // 10
                case TelephonyManager.NETWORK_TYPE_HSPAP: // 15
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA: // 17
                case TelephonyManager.NETWORK_TYPE_EVDO_0: // 5
                case TelephonyManager.NETWORK_TYPE_EVDO_A: // 6
                case TelephonyManager.NETWORK_TYPE_EVDO_B: // 12
                case TelephonyManager.NETWORK_TYPE_EHRPD: // 14
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    private void processWcdmaCell(CellIdentityWcdma cell, boolean isRegistered,
                                  int sequence, int networkType) {

        int thisMcc = 0;
        int thisMnc = 0;
        String mccString = null;
        String mncString = null;

        int thisLac = 0;
        int thisCid = 0;
        int thisPsc = 0;

        if (autoScanEnabled) {
            writeCellString("// " + logTag
                    + " WCDMA " + networkType
                    + (isRegistered ? " (reg) " : " (not reg) ")
                    + cell + "\n");
        }

        // Before Android P the integer getters are used; from P onward the string getters are
        // parsed, and unparsable text becomes Integer.MAX_VALUE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            thisMcc = cell.getMcc();
            thisMnc = cell.getMnc();
        } else {
            mccString = cell.getMccString();
            mncString = cell.getMncString();
            thisMcc = parseIntOrDefault(mccString, Integer.MAX_VALUE);
            thisMnc = parseIntOrDefault(mncString, Integer.MAX_VALUE);
            Log.w(logTag, "MCC " + thisMcc +" MNC " + thisMnc);
        }
        thisCid = cell.getCid();
        thisLac = cell.getLac();
        thisPsc = cell.getPsc();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            CharSequence op = cell.getOperatorAlphaLong();
            CharSequence op1 = cell.getOperatorAlphaShort();
            if ((op != null && op.length() > 0)
                    || (op1 != null && op1.length() > 0))
                Log.w(logTag, "Operator \"" + op + "\" aka \"" + op1 + "\"");
        }

        // Only the registered cell with sequence 0 sets the channel. The other channel fields are
        // reset so that just the UARFCN stays valid.
        if (isRegistered && (sequence == 0)) {
            channel = -1;
            gsmUarfcn = -1;
            lteEarfcn = -1;
            gsmArfcn = -1;
            gsmUarfcn = cell.getUarfcn();
        }

        if ((thisMcc == Integer.MAX_VALUE) || (thisMcc == 0))
            thisMcc = -1;
        if (thisMnc == Integer.MAX_VALUE)
            thisMnc = -1;
        if (thisLac == Integer.MAX_VALUE)
            thisLac = -1;
        if (thisCid == Integer.MAX_VALUE)
            thisCid = -1;
        if (thisPsc == Integer.MAX_VALUE)
            thisPsc = -1;

        // A registered WCDMA cell needs a known LAC and CID and a PSC in 0..511, or it is dropped.
        // Other cells only need each value to differ from -1.
        if (isRegistered && ((thisCid == -1) || (thisLac == -1) || (thisPsc < 0)
                || (thisPsc > 511))) {
            if (debugEnabled)
                Log.w(logTag, "BAD WCDMA  LAC " + thisLac + " CID "
                        + thisCid + " PSC " + thisPsc);
            return;
        }

        // Cells that are not registered are skipped silently when any identity value is unknown.
        if ((thisCid == -1) || (thisLac == -1) || (thisPsc == -1))
            return;

            if (debugEnabled)
                Log.i(logTag, "WCDMA " + networkType
                        + (isRegistered ? " (reg) " : " (not reg) ")
                        + " LAC " + thisLac + " CID " + thisCid + " PSC " + thisPsc);

        if (isRegistered && (sequence == 0)) {
            cellMcc = thisMcc;
            lastCellId = thisMnc;
            gsmLac = thisLac;
            gsmCid = thisCid;
            gsmPsc = thisPsc;
            // Setting networkType to 1 and zeroing the CDMA IDs makes showCellLine print the
            // LAC:CID of this cell in place of stale CDMA values.
            this.networkType = 1; // shown as GSM on the cell line
            cdmaBaseStationId = 0;
            cdmaNetworkId = 0;
            cdmaSystemId = 0;
            updateLine1(true);
            updateCellState(1);

            // A row is written only while file output and cell logging are both on and a stream is
            // open.
            if (cellFileEnabled && cellLogEnabled && (cellStream != null))
                writeCellRow(ChangeReason.CELLINFO);
        }

        // Runs for every cell with sequence 0, registered or not, using this cell's own values,
        // which may still be -1 for the MCC or MNC.
        if (sequence == 0) {
            requestMmapLocation(thisMcc, thisMnc, thisLac, thisCid, 5);
        }
    }

    private void showBaseOnMap(boolean show, int colour, String sectorId) {
        if (show) {
            // A null sectorId is only logged; it is still passed on to the overlay.
            if (sectorId == null)
                Log.e("showLteBaseOnMap", "null ID " );
            showLOverlay(altitudeSum, accuracySum, sectorId, colour);
        } else {
            clearGsmCircle();
        }
    }

    /**
     * Returns false when no cell file is open. The stream is set to null on both success and
     * failure, so a repeat call returns false. The media scan runs only after a successful close.
     */
    private boolean closeCellFile() {
        String logName = null;
        if (cellStream == null)
            return false;
        logName = cellDir + File.separator + cellFileName;

        try {
            cellStream.close();
            if (debugEnabled)
                Log.d("closeCellFile", "Closed: " + logName + " with " + cellLineCount + " rows");
        } catch (IOException exc) {
            Log.e("closeCellFile", "Cell data file close failed", exc);
            cellStream = null;
            return false;
        }
        cellStream = null;
        scanMediaFile(cellFile);

        return true;
    }

    private boolean isLteCaNetwork(int networkType) {
        if(isZero(networkType)) {
            // Without READ_PHONE_STATE, getNetworkType would throw SecurityException, so this
            // returns false instead.
            if (checkPermission(Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED)
                return false;
            switch (telephonyManager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_LTE: // 13
                case TelephonyManager.NETWORK_TYPE_IWLAN: // 18
                case 19: // LTE carrier aggregation, no public constant
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    private void processCdmaInfo(CellInfoCdma info, int sequence, int networkType) {
        boolean isRegistered = info.isRegistered();
        CellIdentityCdma ident = info.getCellIdentity();
        CellSignalStrengthCdma css = info.getCellSignalStrength();
        // The CDMA and GSM cell handlers take networkType before sequence, unlike processWcdmaCell
        // and processNrCell. The identity is handled before the signal strength.
        processCdmaCell(ident, isRegistered, networkType, sequence);
        processCdmaSignal(css, isRegistered, networkType, sequence);
    }

    private void showLteOnMap(boolean show, int colour, String sectorId, long cellId) {
        if (debugEnabled)
            Log.v("showLteMmap",
                    (show ? "known " : "unknown")
                            + " direction: " + colour
                            + " ID: " + sectorId
                            + " CID: " + cellId);
        if (show) {
            // Zero coordinates are only logged; the overlay is still drawn at them.
            if ((lteLatitude == 0.0d) || (lteLongitude == 0.0d))
                Log.e("showLteMmap", lteLatitude + " " + lteLongitude);
            showFOverlay(lteLatitude, lteLongitude, sectorId, colour, gsmSignalIndex);
        } else {
            clearGpsTrack();
        }
    }

    /**
     * Returns false when no crash file is open. The stream is set to null on both outcomes, and
     * the file is scanned only after a successful close.
     */
    private boolean closeCrashFile() {
        String logName = null;
        if (crashStream == null)
            return false;
        logName = crashDir + File.separator + crashFileName;

        try {
            crashStream.close();
            if (debugEnabled)
                Log.d("closeCrashFile", "Closed: " + logName);
        } catch (IOException exc) {
            Log.e("closeCrashFile", "Crash data file close failed", exc);
            crashStream = null;
            return false;
        }
        crashStream = null;
        scanMediaFile(crashFile);

        return true;
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private boolean isNrNetwork(int networkType) {
        boolean isNr = false;
        if(isZero(networkType)) {
            // Without READ_PHONE_STATE, getNetworkType would throw SecurityException, so this
            // returns false instead.
            if (checkPermission(Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED)
                return false;
            isNr = telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_NR; // 20
        }
        return isNr;
    }

    private void processGsmInfo(CellInfoGsm cgsm, int sequence, int networkType) {
        boolean isRegistered = cgsm.isRegistered();
        CellIdentityGsm ignsm = cgsm.getCellIdentity();
        CellSignalStrengthGsm sgsm = cgsm.getCellSignalStrength();
        // The identity is handled before the signal strength, and networkType is passed before
        // sequence.
        processGsmCell(ignsm, isRegistered, networkType, sequence);
        processGsmSignal(sgsm, isRegistered, networkType, sequence);
    }

    private void showOverlayA(double latitude, double longitude, String snn, int colour) {
        String snn1 = null;
        LatLng latLng = null;
        com.google.android.gms.maps.model.f markerA  = null;

        // Nothing is drawn while the map overlay is disabled.
        if (!mapOverlayEnabled)
            return;

        snn1 = "(" + formatLatLon(latitude, longitude) + ")";
        latLng = new LatLng(latitude, longitude);

        // The previous marker is cleared first, so at most one such marker remains on the map.
        if (cellAccuracyCircle != null)
            clearCellCircle();

        // gpsPathOptions is a shared field, so settings from an earlier call carry over unless
        // they are set again here.
        gpsPathOptions.q(latLng);
        gpsPathOptions.b(0.5F, 0.5F);
        gpsPathOptions.s(snn);
        gpsPathOptions.r(snn1);

        // Colours 0..3 choose a drawable. Any other value falls back to the same icon as 0.
        switch (colour) {
            case 0:
                gpsPathOptions.m(com.google.android.gms.maps.model.b_2
                        .a(R.drawable.circle_red));
                break;
            case 1:
                gpsPathOptions.m(com.google.android.gms.maps.model.b_2
                        .a(R.drawable.circle_red_030));
                break;
            case 2:
                gpsPathOptions.m(com.google.android.gms.maps.model.b_2
                        .a(R.drawable.circle_red_150));
                break;
            case 3:
                gpsPathOptions.m(com.google.android.gms.maps.model.b_2
                         .a(R.drawable.circle_red_270));
                break;
            default:
                gpsPathOptions.m(com.google.android.gms.maps.model.b_2
                        .a(R.drawable.circle_red));
        }

        markerA = gpsPathOptions;

        if (markerA == null) {
            Log.e("showOverlayA", "MarkerA NULL WTF?");
            if (debugEnabled)
                writeCellString("// showOverlayAmarkerA is " + gpsPathOptions + "\n");
        } else {
            cellAccuracyCircle = googleMap.b(markerA);
        }
        if (debugEnabled)
            Log.i("showOverlayA", snn + " " + latitude + " " + longitude + " direction " + colour);
    }

    /**
     * Returns false when no GPS file is open. The stream is set to null on both outcomes, and a
     * scan runs only after a successful close.
     */
    private boolean closeGpsFile() {
        String logName = null;
        if (gpsStream == null)
            return false;
        logName = gpsDir + File.separator + gpsFileName;

        try {
            gpsStream.close();
            if (debugEnabled)
                Log.d("closeGpsFile", "Closed: " + logName + " with " + gpsLineCount + " rows");
        } catch (IOException exc) {
            Log.e("closeGpsFile", "GPS file close failed", exc);
            gpsStream = null;
            return false;
        }
        gpsStream = null;
        scanMediaFile(logFile);

        return true;
    }

    private static boolean isAirplaneModeOn(Context context) {
        // Get a reference to the ContentResolver to be able to
        // interact with the system's information.
        ContentResolver cr = context.getContentResolver();

        // A missing setting reads as 0, which counts as airplane mode off.
        return Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    private void processLteInfo(CellInfoLte cellInfoLte, int sequence, int networkType) {
        boolean registered = cellInfoLte.isRegistered();
        CellIdentityLte ident = cellInfoLte.getCellIdentity();
        CellSignalStrengthLte sigStr = cellInfoLte.getCellSignalStrength();
        // The identity is handled before the signal strength, and networkType is passed before
        // sequence.
        processLteCell(ident, registered, networkType, sequence);
        processLteSignal(sigStr, registered, networkType, sequence);
    }

}
