package com.gardarel.celltracker;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthNr;
import android.telephony.SignalStrength;
import android.util.Log;
import android.util.Pair;
import android.widget.TextView;
import com.example.myandroid.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import support.compat.app.BaseActivity;

public class CellTracker extends BaseActivity implements OnMapReadyCallback, GoogleApiClient.b_2, GoogleApiClient.c {

    public static String baseDirectory;

    private static final String logTag = CellTracker.class.getSimpleName();

    private static boolean debugEnabled       = false;
    private static boolean cellLogEnabled     = true;
    private static boolean firstFixPending    = false;

    private String gpsFileName;

    private static boolean soundEnabled       = false;
    private static boolean clearUnknownTa     = true;

    private static boolean cellFileEnabled    = false;
    private static boolean autoScanEnabled    = true;

    private double bsLatitude;
    private double bsLongitude;

    private boolean cdmaCoordsValid;
    private boolean bsLatLonAdjusted;
    private boolean cdmaBsValid;


    /**
     * Each file name replaces antennaTable and baseStationCount, so with several names only the
     * last table is kept.
     */
    public static class MapLoadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... baseFileName) {

            String tag = "doMapLoadBackground";

            for (String s : baseFileName) {
                if (debugEnabled)
                    Log.v(tag, "baseFileName " + s + " (" + baseStationCount + ")");

                antennaTable = new StationData.BaseStationTable(s);

                antennaTable.readFile(s);
                baseStationCount = antennaTable.getAntennaCount();

                if (baseStationCount > 0)
                    Log.v(tag, "Made table of " + baseStationCount + " base station antennas");
                else
                    Log.v(tag, "No base station table");
            }
            return null;
        }
    }


    public static File                          baseDirectoryFile   = null;
    public static File                          cellDir             = null;
    public static File                          gpsDir              = null;
    public static File                          crashDir            = null;


    public static boolean hasBackgroundLocation = false;
    private static int cellReadCount = 0;
    private static int gpsReadCount  = 0;
    private static int cdmaCellCount = 0;
    private static int nrSignalCount = 0;
    private static int cdmaSignalCount = 0;
    private static int cdmaCount = 0;


    private boolean mapOverlayEnabled = false;
    private GoogleMap googleMap = null;
    private ActionBar actionBar;

    private int     networkType             = 0;
    private int     lastRegisteredIndex     = -1;

    /**
     * 0.0 means no fix yet. convertCdmaLatLng relies on this when correcting out-of-range
     * coordinates.
     */
    private static double lastLatitude       = 0.0;
    private static double lastLongitude      = 0.0;

    private int cdmaSystemId        = 0;
    private int cdmaNetworkId       = 0;
    private int cdmaBaseStationId   = 0;

    /**
     * The defaults lie at the -120 threshold processCdmaSignal treats as no signal.
     */
    private int cdmaDbm             = -120;
    private int cdmaEcio            = -160;

    private int gsmLac              = 0;
    private int gsmCid              = 0;
    private int gsmPsc              = -1;

    private int evdoDbm             = -120;
    private int evdoEcio            = -160;
    private int evdoSnr             = -1;

    private int arfcnSlotK          = -1;
    private int gnssUsedCount       = -1;
    private int arfcnSlotN          = -1;
    private int gnssSeq             = 0;

    private int cellMcc             = -1;

    private long cellIdentity       = 0L;



    private int   retryCount       = 0;
    private float accuracy         = -1;
    private double towerDistance   = 0;
    private long  lastFixTime      = 0;
    private long  lastCellLocationTime = 0;
    private long  lastRttScanTime   = 0;
    private long  lastCellScanTime  = 0;


    private TextView locationView2  = null;
    private TextView cdmaGsmText    = null;
    private TextView cellTextView   = null;

    private FileOutputStream       cellStream = null;

    private GoogleApiClient apiClient  = null;

    private Method reflectedMethod = null;
    private Method cellInfoMethod  = null;

    MarkerOptions      cellMarkerOptions = new MarkerOptions();
    Marker             cellMarker        = null;

    MarkerOptions      accuracyOptions   = new MarkerOptions();
    Marker             bsMarker          = null;

    CircleOptions      bsCircleOptions   = new CircleOptions();
    Circle             bsCircle          = null;

    // timing advance circle
    CircleOptions      circleOptions     = new CircleOptions();
    Circle             cellTrack         = null;
    Circle             cellMarkers[]     = null;

    MarkerOptions      cellPathOptions   = new MarkerOptions();
    Marker             cellPath          = null;

    CircleOptions      cellLatLng        = new CircleOptions();
    Circle             accuracyCircle    = null;

    int         cellMarkerCount          = 0;

    private SignalStrength signalStrength   = null;

    // used to avoid drawing the same timing advance circle twice
    double                 lastLatitude2    = 0.0;
    double                 lastLongitude2   = 0.0;
    long                   lastCellId2      = -1;
    int                    lastCellIndex    = -1;

    @TargetApi(28)
    private Runnable rttScanRunnable = () -> scanWifiRtt();

    int                    lastLac3         = -1;


    /**
     * Shows a single marker with an accuracy circle. Any previous marker and circle from this
     * method are removed first.
     */
    private void showBcOverlay(double latitude, double longitude,
                              String title, int direction, int accuracy) {

        if (!mapOverlayEnabled)
            return;

        String snippet = "(" + formatLatLon(latitude, longitude) + ")";

        LatLng markBC = new LatLng(latitude, longitude);

        if (bsMarker != null || bsCircle != null)
            clearLteOverlays();


        // A negative accuracy is drawn as a 1 m circle.
        if (accuracy < 0) {
            Log.e("showOverlayBC", "Negative accuracy " + accuracy);
            accuracy = 1;
        }

        accuracyOptions.position(markBC);
        accuracyOptions.b(0.5F, 0.5F);
        accuracyOptions.s(title);
        accuracyOptions.r(snippet);

        // Directions 1 to 3 select the 030, 150 and 270 icons. Any other value uses the plain
        // icon.
        switch (direction) {
            case 1:
                accuracyOptions.icon(BitmapDescriptorFactory.a(R.drawable.cat_red_030));
                break;
            case 2:
                accuracyOptions.icon(BitmapDescriptorFactory.a(R.drawable.cat_red_150));
                break;
            case 3:
                accuracyOptions.icon(BitmapDescriptorFactory.a(R.drawable.cat_red_270));
                break;
            default:
                accuracyOptions.icon(BitmapDescriptorFactory.a(R.drawable.cat_red));
                break;
        }

        MarkerOptions o = accuracyOptions;
        if (o == null) {
            Log.e("showOverlayBC", "MarkerB NULL WTF?");
            if (debugEnabled)
                writeCellString("// showOverlayBCmarkerB is " + accuracyOptions + "\n");
        } else
            bsMarker = googleMap.addMarker(o);

        if (debugEnabled)
            Log.i("showOverlayBC", title + " " + latitude + " " + longitude +
                    " direction " + direction + " accuracy " + accuracy);

        // Alpha 40 of 255 keeps the circle mostly transparent.
        int fillColor  = Color.argb(40, 200,  80,  40);

        bsCircleOptions.center(markBC);
        bsCircleOptions.n(accuracy);
        bsCircleOptions.o(0);
        bsCircleOptions.d(fillColor);
        bsCircleOptions.c(true);

        bsCircle = googleMap.addCircle(bsCircleOptions);
        if (bsCircle != null)
            bsCircle.setTag(title + "\n" + snippet);
    }


    /**
     * Converts CDMA base station coordinates in quarter arc seconds to degrees in
     * bsLatitude/bsLongitude. Returns false when no usable position exists, and the fields then
     * stay cleared.
     */
    private boolean convertCdmaLatLng(int Latitude, int Longitude) {

        // All result fields are cleared first, so every false return leaves no position from an
        // earlier call behind.
        cdmaCoordsValid  = false;
        cdmaBsValid      = false;
        bsLatLonAdjusted = false;
        bsLongitude      =  0;
        bsLatitude       =  0;

        // Both values at Integer.MAX_VALUE mean the position is unavailable.
        if ((Latitude == Integer.MAX_VALUE) && (Longitude == Integer.MAX_VALUE)) {
            return false;
        }

        if ((Latitude == 0) && (Longitude == 0)) {
            return false;
        }


        // coordinates come in units of a quarter arc second
        final int latitude14 = 60 * 60 * 4;
        final int latitudeMax =   90 * latitude14;
        final int longitudeMax = 180 * latitude14;


        // An out-of-range value can only be corrected against a previous fix. A zero lastLatitude
        // or lastLongitude is taken as no fix, so the call returns false.
        if ((Latitude  < -latitudeMax) || (Latitude  > latitudeMax) ||
                (Longitude < -longitudeMax) || (Longitude > longitudeMax)) {

            if ((Latitude == 0) || (Latitude == Integer.MAX_VALUE))
                return false;

            if (lastLatitude == 0.0)
                return false;
            if (lastLongitude == 0.0)
                return false;

            // Only the raw latitude and the last fix are passed in. The corrected pair replaces
            // both coordinates, and bsLatLonAdjusted marks the result as derived.
            Pair<Integer, Integer> pair = correctLocation(Latitude, lastLatitude, lastLongitude);
            int correctedLat = pair.first;
            int correctedLon = pair.second;

            bsLatitude       = decodeCoordinate(correctedLat);
            bsLongitude      = decodeCoordinate(correctedLon);

            cdmaCoordsValid  = true;
            bsLatLonAdjusted = true;

            if (debugEnabled)
                Log.w("convertCdmaLatLng", "bsLat/bsLon Adjusted " +
                        correctedLat + " " +  correctedLon + " => " + bsLatitude + " " + bsLongitude);

            return true;

        } else {
            bsLatitude  = decodeCoordinate(Latitude);
            bsLongitude = decodeCoordinate(Longitude);

            cdmaCoordsValid = true;
            return true;
        }
    }


    /**
     * Requires API 29 (Q) for CellInfoNr. The identity and signal are cast to their NR types.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private void processCellInfoNr(CellInfoNr cellInfo,
                                   int cellIndex, int nrIndex) {

        boolean registered = cellInfo.isRegistered();

        CellIdentity cellIdentity = cellInfo.getCellIdentity();

        processNrCell((CellIdentityNr) cellIdentity,    registered, nrIndex, cellIndex);
        processNrSignal((CellSignalStrengthNr) cellInfo.getCellSignalStrength(),
                registered, nrIndex, cellIndex);
    }


    // draws a circle whose radius follows the timing advance
    private void showTimingAdvanceCircle(double latitude, double longitude, int cellIndex, String title,
                                         long cellIdentity, int networkType) {

        LatLng markD = new LatLng(latitude, longitude);

        if (debugEnabled) {
            Log.w("showOverlayD", "TA " + cellIndex + " title " + title);
        }

        // When accuracy exceeds 100, no circle is drawn. The early return also leaves the
        // last-drawn state unchanged.
        if (accuracy > 100) {
            if (debugEnabled)
                Log.e("showOverlayD", "Circle not drawn due to low accuracy " + accuracy);

            return;
        }


        // A negative timing advance is clamped to 0, which draws the half-step circle.
        if (cellIndex < 0) {
            Log.e("showOverlayD", "Negative TimingAdvance " + cellIndex);
            cellIndex = 0;
        }


        // Skips a redraw when the timing advance and cell id match the previous circle and the
        // position moved less than 50 m.
        if ((cellIndex == lastCellIndex) && (cellIdentity == lastCellId2)) {
            towerDistance = distanceMeters(lastLatitude2, lastLongitude2, latitude, longitude);

            if (towerDistance < 50) { // meters
                Log.e("showOverlayD", "Circle not drawn since same as before TA " +
                        cellIndex + " CID " + cellIdentity);

                return;
            }
        }


        // Without the ring buffer, only the single previous circle is kept, and it is removed
        // before the new one is added.
        if (!clearUnknownTa)
            if (cellTrack != null)
                clearCdmaTrack();


        // metres per timing advance step
        float timingAdvanceRadius = 149.853F;

        int fillColor;

        switch (networkType) {
            case 1:
                fillColor  = Color.argb(128, 250,  0,  250);
                timingAdvanceRadius = 554.0F;
                break;

            case 4:
                fillColor = seededRandomId(this.cellIdentity >> 8, 128);
                break;

            case 5:
            case 6:
                fillColor = seededRandomId(cellIdentity / 3L, 128);
                timingAdvanceRadius = 117.0F;
                break;

            default :
                fillColor  = 0x80808080;  // half-transparent grey
                break;
        }

        // TA 0 gives half a step, e.g. 149.853 / 2 ≈ 74.9 m. TA 3 gives 3 * 149.853 ≈ 449.6 m.
        float radiusMeters;
        if (cellIndex == 0)
            radiusMeters = timingAdvanceRadius / 2F;
        else
            radiusMeters = timingAdvanceRadius * cellIndex;

        circleOptions.center(markD);
        circleOptions.n(radiusMeters);
        circleOptions.o(fillColor);
        circleOptions.c(true);
        // The value passed to p falls as the radius grows. For example, a 449.6 m circle gets
        // 99550.4 and a 74.9 m circle gets 99925.1.
        circleOptions.p(100000 - radiusMeters);

        cellTrack = googleMap.addCircle(circleOptions);
        if (cellTrack != null) {

            String radius = "TA " + cellIndex + ": " + (int) radiusMeters + " m";
            cellTrack.setTag(title + "\n" + radius + "\n" +
                    formatTimestamp(lastFixTime));
        } else
            Log.e("showOverlayD", "markD is null!");

        // keep the last 256 circles, removing the oldest one
        if ((clearUnknownTa) && (cellMarkers != null) && (cellMarkers[cellMarkerCount] != null)) {
            cellMarkers[cellMarkerCount].setTag(null);
            cellMarkers[cellMarkerCount].b();
        }

        // The write index wraps at 256, so cellMarkers must have at least 256 entries whenever it
        // is non-null.
        if ((clearUnknownTa) && (cellMarkers != null)) {
            cellMarkers[cellMarkerCount] = cellTrack;
            cellMarkerCount++;
            if (cellMarkerCount >= 256)
                cellMarkerCount = 0;
        }

        // Updated only after a circle is drawn, so skipped calls do not move the duplicate check's
        // reference point.
        lastLatitude2   = latitude;
        lastLongitude2  = longitude;
        lastCellId2     = cellIdentity;
        lastCellIndex   = cellIndex;

    }  // showTimingAdvanceCircle



    /**
     * Builds the client only once. The activity passes itself to b and c, matching the two
     * GoogleApiClient interfaces it implements.
     */
    private void initGoogleApiClient() {

        if (apiClient == null) {

            if (debugEnabled)
                Log.v(logTag, "Create GoogleApiClient");

            GoogleApiClient.Builder builder;
            builder = new GoogleApiClient.Builder(this);
            builder.b(this);
            builder.c(this);
            builder.a(com.google.android.gms.location.d.c);
            apiClient = builder.build();
        }
    }


    private void processCellInfoWcdma(CellInfoWcdma cellInfo,
                                      int cellIndex, int wcdmaIndex) {

        boolean registered = cellInfo.isRegistered();

        CellIdentityWcdma cellIdentity = cellInfo.getCellIdentity();

        processWcdmaCell(cellIdentity, registered, wcdmaIndex, cellIndex);

        processWcdmaSignal(cellInfo.getCellSignalStrength(),
                registered, wcdmaIndex, cellIndex);
    }


    /**
     * Same as showBcOverlay with blue icons. Any previous marker and circle from this method are
     * removed first, so only one pair is shown.
     */
    private void showFOverlay(double latitude, double longitude,
                              String title, int direction, int accuracy) {

        if (!mapOverlayEnabled)
            return;

        String info = "(" + formatLatLon(latitude, longitude) + ")";

        LatLng markF = new LatLng(latitude, longitude);

        if (cellPath != null || accuracyCircle != null)
            clearGpsTrack();


        if (accuracy < 0) {
            Log.e("showOverlayEF", "Negative accuracy " + accuracy);
            accuracy = 1;
        }

        cellPathOptions.position(markF);
        cellPathOptions.b(0.5F, 0.5F);
        cellPathOptions.s(title);
        cellPathOptions.r(info);

        switch (direction) {
            case 1: cellPathOptions.icon(BitmapDescriptorFactory.a(R.drawable.cat_blue_030)); break;
            case 2: cellPathOptions.icon(BitmapDescriptorFactory.a(R.drawable.cat_blue_150)); break;
            case 3: cellPathOptions.icon(BitmapDescriptorFactory.a(R.drawable.cat_blue_270)); break;
            default: cellPathOptions.icon(BitmapDescriptorFactory.a(R.drawable.cat_blue)) ; break;
        }

        MarkerOptions o = cellPathOptions;
        if (o == null) {
            Log.e("showOverlayEF", "MarkerE NULL WTF?");
            if (debugEnabled)
                writeCellString("// showOverlayEFmarkerE is " + cellPathOptions + "\n");
        } else
            cellPath = googleMap.addMarker(o);

        if (debugEnabled)
            Log.i("showOverlayEF", title + " " + latitude + " " + longitude +
                    " direction " + direction + " accuracy " + accuracy);

        int fillColor  = Color.argb(40,   40,  40, 250);

        cellLatLng.center(markF);
        cellLatLng.n(accuracy);
        cellLatLng.o(0);
        cellLatLng.d(fillColor);
        cellLatLng.c(true);

        accuracyCircle = googleMap.addCircle(cellLatLng);
        if (accuracyCircle != null)
            accuracyCircle.setTag(title + "\n" + info);
    }



    /**
     * Handles one batch of cell infos. A null or empty list returns before lastFixTime or any cell
     * state changes. When getAllInfo is set, the state is reset before the batch is read.
     */
    private void processCellInfos2(List<CellInfo> cellInfos, boolean getAllInfo) {

        String tag = "processCellInfos";
        String allInfoString = " (GetAllCellInfo)";
        String infoString = " (onCellInfoChanged)";

        if (cellInfos == null) {
            if (debugEnabled)
                Log.e(tag, "cellInfos is null (no connection?)");
            return;
        }


        int numCells = cellInfos.size();

        if (numCells == 0) {
            if (debugEnabled)
                Log.e(tag, "cellInfos has zero elements (no connection?)");
            return;
        }


        lastFixTime = System.currentTimeMillis();

        if (debugEnabled) {
            Log.i(tag, "cellInfos for " + numCells + " cells " +
                    ((getAllInfo) ? allInfoString : infoString) + ":");
        }

        if (autoScanEnabled)
            writeCellString ("// " + tag + " cellInfos for " + numCells + " cells " +
                    ((!getAllInfo) ? infoString : allInfoString) + ":" + "\n");

        signalStrength = null;

        if (getAllInfo)
            resetCellState();

        // Each per-type index counts only registered cells, so index 0 is the first registered
        // cell of that type. An unregistered cell gets the index the next registered one will
        // take.
        int cdmaIndex = 0;
        int gsmIndex  = 0;
        int wcdmaIndex = 0;
        int lteIndex  = 0;
        int nrIndex   = 0;

        int registeredCells = 0;
        // Counts every non-null entry, including unknown types, so it is a position in the list
        // and not a per-type index.
        int numCellInfo = 0;


        for (CellInfo cellInfo : cellInfos) {

            if (cellInfo == null) {
                continue;
            }

            boolean registered = cellInfo.isRegistered();
            if (registered)
                registeredCells++;

            cellInfo.getTimeStamp();

            if (reflectedMethod != null && cellInfoMethod != null)
                getTimeStampType(cellInfo);

            lastCellLocationTime = lastRttScanTime = lastFixTime;

            // getCellConnectionStatus exists from API 28. Integer.MAX_VALUE means no status is
            // reported.
            if (Build.VERSION.SDK_INT >= 28) {
                int status = cellInfo.getCellConnectionStatus();

                if (status != Integer.MAX_VALUE) {
                    Log.e(tag, "ConnectionStatus " + numCellInfo + " " + describeNrServing(status));
                }
            }

            if ((cellInfo instanceof CellInfoCdma)) {
                processCdmaInfo((CellInfoCdma) cellInfo, numCellInfo, cdmaIndex);
                if (registered) cdmaIndex++;

            } else if (cellInfo instanceof CellInfoLte) {
                processLteInfo((CellInfoLte) cellInfo, numCellInfo, lteIndex);
                if (registered) lteIndex++;

            } else if (cellInfo instanceof CellInfoGsm) {
                processGsmInfo((CellInfoGsm) cellInfo, numCellInfo, gsmIndex);
                if (registered) gsmIndex++;

            } else if (cellInfo instanceof CellInfoWcdma) {
                processCellInfoWcdma((CellInfoWcdma) cellInfo, numCellInfo, wcdmaIndex);
                if (registered) wcdmaIndex++;

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr) {
                Log.e(tag, "CellInfoNr " + cellInfo + " ******************************************** ");
                processCellInfoNr((CellInfoNr) cellInfo, numCellInfo, nrIndex);
                if (registered) nrIndex++;

            } else {

                // An unrecognised cell type clears the network type and the GSM and CDMA
                // identifiers, so stale values are not shown for it.
                networkType     = 0;

                Log.wtf(tag, "CellInfo is class " + cellInfo.getClass());
                Log.wtf(tag, "CellInfo " + numCellInfo +
                        ((registered) ? " (reg) " : " (not reg) ") + cellInfo);

                gsmCid  = gsmLac  = 0;
                gsmPsc  = -1;
                cdmaBaseStationId = cdmaNetworkId = cdmaSystemId = 0;

                if (debugEnabled)
                    writeCellString("// ERROR: " + tag +
                            " " + cellInfo + "\n");

            } // if
            numCellInfo++;

        } // for

        // Without the per-cell file, one row is written per batch here. With it, rows are written
        // per signal update in processCdmaSignal.
        if (!cellFileEnabled)
            if (cellLogEnabled)
                if (cellStream != null)
                    writeCellRow(ExitReason.CELLINFO);

        if (debugEnabled) {
            if (registeredCells == 0) {
                Log.w("processCellInfos", "NO registered cells");
            }

            if (registeredCells > 2)
                Log.w("processCellInfos", "More than two registered cells " + registeredCells + " ?");
            else
            if (registeredCells > 1)
                Log.i("processCellInfos", "Two registered cells");
        }


        // The placeholder is written only when the view is empty, so text from an earlier batch is
        // not overwritten.
        if (cdmaIndex == 0 && gsmIndex == 0 && cdmaGsmText.getText().length() == 0) {
            String txt = "CDMA/GSM " +getString(R.string.noregistered);
            cdmaGsmText.setText(txt);
        }

        // With no registered LTE cell, the duplicate check state is reset, so the next timing
        // advance circle is drawn even if it matches the last one.
        if (lteIndex == 0) {
            if (cellTextView.getText().length() == 0) {
                String txt = "LTE  " + getString(R.string.noregistered);
                cellTextView.setText(txt);
           }

            lastLongitude2 = 0.0;
            lastLatitude2 = 0.0;
            lastCellId2 = -1;
            lastCellIndex = -1;
        }
    } // processCellInfos2


    /**
     * Marker only, with no circle. Any previous marker from this method is removed first.
     */
    private void showLOverlay(double latitude, double longitude, String title, int direction) {

        if (!mapOverlayEnabled)
            return;

        String info = "(" + formatLatLon(latitude, longitude) + ")";

        LatLng markL = new LatLng(latitude, longitude);

        if (cellMarker != null)
            clearGsmCircle();

        cellMarkerOptions.position(markL);
        cellMarkerOptions.b(0.5F, 0.5F);
        cellMarkerOptions.s(title);
        cellMarkerOptions.r(info);

        switch (direction) {
            case 1: cellMarkerOptions.icon(BitmapDescriptorFactory.a(R.drawable.circle_cyan_030)); break;
            case 2: cellMarkerOptions.icon(BitmapDescriptorFactory.a(R.drawable.circle_cyan_150)); break;
            case 3: cellMarkerOptions.icon(BitmapDescriptorFactory.a(R.drawable.circle_cyan_270)); break;
            default: cellMarkerOptions.icon(BitmapDescriptorFactory.a(R.drawable.circle_cyan)); break;
        }

        MarkerOptions o = cellMarkerOptions;
        if (o == null) {
            Log.e("showOverlayL", "MarkerL NULL WTF?");
            if (debugEnabled)
                writeCellString("// showOverlayLmarkerL is " + cellMarkerOptions + "\n");
        } else
            cellMarker = googleMap.addMarker(o);

        if (debugEnabled) {
            Log.i("showOverlayL", title + " " + latitude + " " + longitude + " direction " + direction);
        }
    }


    /**
     * Only the first registered CDMA cell updates the display and writes rows. The signal values
     * are stored for every cell passed in.
     */
    private void processCdmaSignal(CellSignalStrengthCdma cellSignal,
                                   boolean registered, int cdmaIndex, int cellIndex) {

        if (debugEnabled)
            Log.i(logTag, "CDMA " + cellIndex +
                    ((registered) ? " (reg) " : " (not reg) ")+ cellSignal);

        if (autoScanEnabled)
            writeCellString("// " + logTag + " " +
                    "CDMA " + cellIndex +
                    ((!registered) ? " (not reg) " : " (reg) ") +
                    cellSignal + "\n");

        cdmaDbm = cellSignal.getCdmaDbm();
        cdmaEcio = cellSignal.getCdmaEcio();
        evdoDbm = cellSignal.getEvdoDbm();
        evdoEcio = cellSignal.getEvdoEcio();
        evdoSnr  = cellSignal.getEvdoSnr();

        if (registered)
            if (cdmaIndex == 0) {

                // A reading of -120 dBm or lower, or Integer.MAX_VALUE, counts as no signal. The
                // field defaults of -120 fall into this range.
                if (!(cdmaDbm <= -120) && !(cdmaDbm == Integer.MAX_VALUE)) {
                    updateLine1(true);
                    updateSignalLine(false);
                    if (cellFileEnabled)
                        if (cellLogEnabled)
                            if (cellStream != null)
                                writeCellRow(ExitReason.CELLINFO);
                } else {
                    if (debugEnabled)
                        Log.w(logTag, "No useful CDMA SIGNAL info cdmaDBm=" + cdmaDbm + " cdmaEcio=" + cdmaEcio);
                }

                if (!(evdoDbm <= -120) && !(evdoDbm == Integer.MAX_VALUE)) {
                    updateCellLine(true);
                    if (cellFileEnabled)
                        if (cellLogEnabled)
                            if (cellStream != null)
                                writeCellRow(ExitReason.CELLINFO);
                } else {
                    // When EV-DO has no signal, the cell line is refreshed only if all four of
                    // these values are negative. With gnssSeq starting at 0, this needs gnssSeq to
                    // be set negative first.
                    if (arfcnSlotK < 0 && gnssUsedCount < 0 && arfcnSlotN < 0 && gnssSeq < 0)
                        updateCellLine(true);
                }
            }
    }


    /**
     * The method and URL are read even when debug logging is off.
     */
    private void logConnectionRequest(HttpURLConnection http) {
        String method   = http.getRequestMethod();
        URL url         = http.getURL();
        if (debugEnabled)
            Log.d("showRequest", "Got output stream - request: " + method + " URL: " + url);
    }

    // degrees to units of a quarter arc second
    private int encodeCoordinate(double value) {
        return (int) Math.round(value * 14400.0);
    }
}
