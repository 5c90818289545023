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
import java.io.PrintWriter;
import java.io.StringWriter;
import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import basestation.BaseStationTable;
import androidx.fragment.app.FragmentActivity;
import java.text.DecimalFormat;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.MODIFY_PHONE_STATE;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import android.location.Criteria;
import android.net.MacAddress;
import android.net.Network;
import android.net.TrafficStats;
import android.os.SystemClock;
import android.telephony.ServiceState;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import androidx.core.content.ContextCompat;
import android.annotation.TargetApi;
import android.media.ToneGenerator;
import android.os.BatteryManager;
import android.net.wifi.ScanResult;
import android.net.wifi.rtt.RangingRequest;
import android.app.Dialog;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.view.Menu;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.provider.Settings;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import com.example.myandroid.R;
import com.google.android.gms.maps.model.LatLng;
import java.io.IOException;
import android.graphics.Color;
import android.telephony.CellIdentity;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.DataInputStream;
import java.lang.reflect.InvocationTargetException;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import java.io.OutputStream;
import android.content.SharedPreferences;
import android.net.wifi.rtt.RangingResult;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import android.view.MotionEvent;
import android.net.Uri;
import android.os.StrictMode;
import android.view.MenuItem;
import androidx.annotation.Keep;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.SupportMapFragment;
import android.media.AudioManager;
import android.os.Environment;
import java.io.EOFException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.util.Random;
import android.content.BroadcastReceiver;
import android.net.wifi.aware.PeerHandle;
import android.net.wifi.rtt.RangingResultCallback;
import android.util.SparseArray;
import android.view.Gravity;
import java.net.MalformedURLException;
import java.util.EnumSet;

public class CellTracker extends FragmentActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * These settings are static, so they outlive a recreated activity but are lost when the
     * process ends.
     */
    private static boolean allowBackground = false;
    private static boolean paused = false;
    // debug logging switch
    private static boolean debugEnabled = false;
    private static boolean askLocationPermission = true;
    private static boolean askWriteStoragePermission = true;
    private static boolean askReadStoragePermission = true;
    /**
     * These flags are static, so they survive activity recreation within the same process and
     * reset only when the process restarts.
     */
    private static boolean fusedEnabled = false;
	private static boolean allowWifiCell = false;
    private static boolean askPhoneStatePermission = true;
    private static boolean askCallPhonePermission = true;
    private static boolean askModifyPhoneStatePermission = false;
  private static boolean listenersStarted = false;
    private static boolean fineLocationOk = false;
    private static boolean hasWriteStorage = false;
    private static boolean callPhoneGranted = false;
    private static boolean cellLogEnabled = true;
    private static boolean gpsLogEnabled = true;
    private static boolean showDetailGps = false;
    private static boolean logSatelliteSummary = false;
    private static boolean logSatelliteDetails = false;
    private static boolean keepScreenOn = false;
    private static boolean autoScanEnabled = true;
    private static boolean refreshCellLocation = true;
    private static boolean autoRecord = true;
    private static boolean soundEnabled = false;
    private static boolean circlesEnabled = true;
    private static boolean keepTimingAdvanceCircles     = true;
    private static boolean pingOnTouch = true;
    private static boolean autoFixEnabled = true;
    private static boolean cellFileEnabled = false;
    // Wi-Fi scans and RTT ranging are handled only when set
    private static boolean hasRttPermission = false;
    private static boolean logCellDumps = true;
    private static boolean debugTestEnabled = false;
    // Is RTT supported by Wi-Fi device hardware
    private static boolean hasWifiRtt = false;
    public static boolean noWritePermissionNeeded = false;
    private static boolean autoStartScan = true;
    private static boolean startOnResume = false;
    private static boolean autoMute = false;
    private static boolean dualLogEnabled    = false;
    private static boolean removeMarks = true;
    private static boolean verboseLogging = true;
    private boolean baseCellRegistered;
    private boolean baseFixRequested;
    private boolean lteCellRegistered;
    private boolean lteFixRequested;
    private boolean isGsmSignal;
    private boolean cdmaCoordsValid;
    private boolean bsLatLonAdjusted;
    private boolean cdmaBsValid;
    private boolean gsmBaseKnown;
    private boolean lteBaseKnown;
    private boolean bIsLte = false;
    private boolean wasLte = false;
    private boolean isVerizon = false;
    private boolean isSprint = false;
    private boolean isUsCellular = false;
    private boolean gpsFix = false;
    private boolean isNetworkFix = false;
    private boolean cellFlag = false;
    private boolean fusedFix = false;
    private boolean bWiFiFlag = false;
    private boolean lastFixGps = false;  // previous fix was "gps"
    private boolean lastFixFused = false;  // previous fix was "fused"
    private boolean centerOnFix = true;
	private boolean satelliteView = false;
	private boolean terrainView = false;
    private boolean mapOverlayEnabled    = false;
    private boolean isScanning = false;
  // Activity state vars
  private boolean stateReceiverRegistered = false;
	private boolean cellListenerActive = false;
	private boolean locationUpdatesActive = false;
	private boolean gnssCallbackRegistered = false;
    private boolean largeUpdateDistance = false;
    private boolean longUpdateInterval = false;
    private boolean gpsWriteBusy = false;
    private boolean cellRowWriting = false;
    boolean logWifiResults = true;
    boolean useKnownMacAddresses = false;
    final List<String> knownMacAddresses = new ArrayList<>();
    boolean lastCdmaLookupFound = false;
    boolean lastGsmLookupFound = false;
    boolean lastLteLookupFound = false;
    /**
     * Static, so the scan back-off survives a new activity instance; it only grows, never resets
     * here.
     */
    private static int lastRefreshSeconds = 20;
    private static int selectedMode = -1;
    private static int versionTapCount = 0;
    private static final int touchInterval = 1000;  // milliseconds
    /**
     * -1 means no base station table load has completed yet. MapLoadTask changes the value only
     * after loadFile returns.
     */
    private static int baseStationCount = -1;
    private static int cellReadCount = 0;
    private static int gpsReadCount = 0;
    private static int cdmaCellCount = 0;
    private static int gpsLogCount = 0;
    private static int cdmaSectorA = 0;
    private static int nrSignalCount = 0;
    private static int cdmaSignalCount = 0;
    private static int cdmaCount = 0;
  // CDMA/GSM cell state
  private int cellMmapRange;
    private int baseFixStatus;
    private int lteFixStatus;
    private int     lteMmapRange;
    private int sectorDigit;
    private int lastSectorDigit;
    private int antennaIndex;
    private int cidMask;
    private int sectorShift;
    int parsedTac;
  int parsedPci;
    long parsedCellId;
    // Battery info
    private int batteryPlugged;
    private int batteryLevel;
    private int phoneType = 0;
    private int nCellType = 0;
    /**
     * -1 marks a value that is not yet known.
     */
    private int mcc                  = -1;
    private int mnc = -1;
    private int lastMnc = -1;
    // SIM card MCC:MNC
    private int simMcc = -1;
    private int simMnc = -1;    // Operator code
    // CDMA state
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
    /**
     * The defaults lie at the -120 threshold processCdmaSignal treats as no signal.
     */
    private int cdmaDbm             = -120;
    private int cdmaEcio = -160;
    // GSM and WCDMA state
    private int gsmLac = 0;
    private int gsmCid = 0;
    private int gsmPsc = -1;
    private int lastLac = 0;
    private long lastCid = 0L;
    /**
     * 99 is the unknown value for GSM signal strength and bit error rate. The log row skips it.
     */
    private int gsmSignalStrength = 99;
    private int gsmBitErrorRate = 99;
    private int evdoDbm = -120;
    private int evdoEcio = -160;
    private int evdoSnr = -1;
    private int gsmArfcn = -1;
    private int gsmBsic = -1;
    private int wcdmaUarfcn = -1;
    private int lteEarfcn = -1;
    private int nrArfcn         = 0;
    private long lastSsiRowTime = 0L;
    private long lastTouchTime = 0;
    // LTE state
    private int cellMcc = -1;
    private int cellMnc = -1;
    private long cellIdentity = 0L;
    private int lteTac = 0;
    private int ltePci = 0;
    /**
     * Integer.MAX_VALUE marks no reading for lteSignalStrength and lteRssnr. -1 does so for the
     * other LTE fields, matching the normalisation in the extract methods.
     */
    private int lteSignalStrength = Integer.MAX_VALUE;
	private int nrSsDbm = -1;
    private int lteRsrp = -1;
    private int lteRsrq = -1;
    private int lteRssnr = Integer.MAX_VALUE;
    private int lteCqi = -1;
    private int lteTimingAdvance = -1;
    private int gsmTimingAdvance = -1;
    private int tdScdmaDbm = -1;
    private int dataNetworkType = 0;
    private int dataState = 0;
    private int nullCellInfoCount = 0;
    private int skippedFixCount = Integer.MAX_VALUE;  // count of skipped updates
    /**
     * Starting at MAX_VALUE makes the first equal location fail the count test. The else branch
     * then resets the count to 0, so the increment past MAX_VALUE has no effect.
     */
    private int repeatedLocationCount = Integer.MAX_VALUE;
    private int repeatedSignalCount = Integer.MAX_VALUE;
  private int skippedLookupCount = Integer.MAX_VALUE;
    private long lastUpdateTime = 0L;
    private long lastCellLocationTime = 0L;
    private long lastSignalTime = 0L;
    private long lastDataTime = 0L;
    private long fixTime = 0L;
    private int cellWriteCount = 0;
    private int gpsRowCount = 0;
    // Line counters and spinner positions
    private int cellLineCount = 0;
    private int gpsLineCount = 0;
    private int cellLocationSpinnerIndex = 0;
    private int signalSpinnerIndex = 0;
    private int cellLineSpinnerIndex = 0;
    private int gpsSpinnerIndex = 0;
  private int accuracySpinnerIndex = 0;
  private int baseSpinnerIndex = 0;
    private int lookupSpinnerIndex                = 0;
    private int ipSpinnerIndex           = 0;
    private int batterySpinnerIndex = 0;
    private int lteCellSpinnerIndex = 0;
    private int lteSignalSpinnerIndex = 0;
    private int usedSatelliteCount = 0;
    private int observedSatelliteCount = 0;
    private int lastUsedSatelliteCount = 0;
    private int lastSatelliteCount = 0;
    int lastStatusHash = 0;
    int lastStatusCount = 0;
    int timingAdvanceCircleIndex = 0;
    /**
     * -1 means no cell has been recorded yet.
     */
    long lastTimingAdvanceCellId = -1L;
    int lastTimingAdvance = -1;
    int apCount = 0;
    int rttResponderCount = 0;  // number of 802.11mc responders
    int rttRound = 0;
    private long lastCdmaBid = 0;
    private long lastLteCid = 0;
    private int lastCdmaSid = 0;
    private int lastCdmaNid = 0;
    private int lastLteMnc = 0;
    private int lastLteTac = 0;
  // Arguments and result of the last CDMA table lookup
  int lastCdmaLookupSid = -1;
    int lastCdmaLookupNid = -1;
    int lastCdmaLookupBid = -1;
  // Arguments and result of the last GSM table lookup
  int lastGsmLookupMcc = -1;
    int lastGsmLookupMnc = -1;
    int lastGsmLookupLac = -1;
    int lastGsmLookupCid = -1;
    int lastLookupMcc = -1;
    int lastLookupMnc = -1;
    int lastLookupTac = -1;
    long lastLookupCellId = -1L;
	// Expected header values of MMAP replies
	int mmapHeaderShort = 21;
    int mmapHeaderByte = 27;
    int mmapRadioType = 4;
    private static final String logTag = CellTracker.class.getSimpleName();
    public static String baseDirectory;
    private static BaseStationTable antennaTable = null;
    /**
     * 0.0 means no fix yet. convertCdmaLatLng relies on this when correcting out-of-range
     * coordinates.
     */
    private static double lastLatitude       = 0.0;
    private static double lastLongitude = 0.0;
  public static File dataDir = null;
    public static File baseDirectoryFile   = null;
    public static File cellDir             = null;
    public static File gpsDir              = null;
    public static File crashDir            = null;
    private String cellFileName;
    private String crashFileName;
    private String gpsFileName;
    private File crashFile;
    /**
     * The handler that was installed before crashHandler; it still ends the process.
     */
    private static Thread.UncaughtExceptionHandler systemExceptionHandler = null;
    /**
     * Writes an uncaught exception to its own crash file, then hands it on to the system handler.
     */
    private final Thread.UncaughtExceptionHandler crashHandler = (thread, throwable) -> {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        setupCrashFile("crash");
        writeCrashString("Uncaught exception in thread " + thread.getName() + " at " + formatTimestamp(System.currentTimeMillis()) + "\n" + trace + "\n");
        closeCrashFile();
        if (systemExceptionHandler != null) systemExceptionHandler.uncaughtException(thread, throwable);
    };
    private File cellFile;
    private File gpsFile;
    private double cdmaLatitude;
    private double cdmaLongitude;
  // LTE cell state
  private double lteLatitude;
    private double lteLongitude;
  // Base station position found in the local table
  private double bsLatitude;
    private double bsLongitude;
    private double towerLatitude;
    private double towerLongitude;
    private double altitude = -1.0;
    private double lastKnownLat = 0.0;
    private double lastKnownLon = 0.0;
    private double distanceMeters = 0.0;
    // used to avoid drawing the same timing advance circle twice
    double                 lastTimingAdvanceLatitude    = 0.0;
    double lastTimingAdvanceLongitude = 0;
    private float accuracy = -1.0f;
    private float fixSpeed = -1.0f;
    private float fixBearing = -1.0f;
    private float accuracy3 = -1f;
    private float dimBrightness = 0.3f;
    private float bigBright = 1.0f;
    private float bright = -1.0f;
    private float batteryVoltage;
    private float batteryTemp;
	private float zoomLevel = 11.0f;
    private String networkOperator = "";
    private String networkOperatorName = "";
    private String networkCountryIso = "";
    private String simOperator = "";
    private String localIp = null;
    private String currentIp = null;
    private String locationType = null;
    private String providerName = "none";
    private String cellHeader = "";
    private String line2Text = "";
    private String line11Text = "";
    private String line4Text = "";
  private String accuracyPart = "";
    private String rttLogPrefix = "";
  /**
   * Reason of the last row actually written; read by writeCellRow to drop repeated TOUCH rows.
   */
  private ExitReason changeReason = ExitReason.NOREASON;
  // Cell log file stuff
    private FileOutputStream cellStream = null;
    private FileOutputStream gpsStream = null;
    private FileOutputStream crashStream =  null;
    /**
     * Five decimal places, for example 37.4219999 is shown as "37.42200".
     */
    DecimalFormat latFormat = new DecimalFormat("##0.00000");
    DecimalFormat lonFormat = new DecimalFormat("##0.00000");
    DecimalFormat accFormat = new DecimalFormat("##0.000");
  DecimalFormat speedFormat = new DecimalFormat("#0.0");
    /**
     * Six decimal places. For example, 12.3456789 formats as "12.345679".
     */
    DecimalFormat coordFormat = new DecimalFormat("##0.000000");
    DecimalFormat logLonFormat = new DecimalFormat("##0.000000");
    private Method timeStampTypeMethod = null;
    private Method timeStampTypeNameMethod = null;
    private Method carrierAggregationMethod = null;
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
    private Method gsmCellBitErrorRateMethod = null;
    private Field gsmSignalField = null;
    private Field gsmBitErrorField = null;
    Class<?> cellInfoNrClass = null;
    Class<?> cellIdentityNrClass = null;
    Class<?> cellSignalStrengthNrClass = null;
    private SignalStrength lastSignalStrength = null;
    private CellLocation lastCellLocation = null;
    Location lastLocation = null;
    private Random random = new Random();
    private static WifiRttManager wifiRttManager = null;
    // To get signal strength on a wireless AP
    private static WifiManager wifiManager = null;
    private TelephonyManager telephonyManager = null;
    private ConnectivityManager connectivityManager = null; // may or may not have this
    private LocationManager locationManager = null;
    // System service handlers
    private Handler handler = null;
    private ToneGenerator toneGenerator = null;
    private GoogleMap googleMap = null;
    private GoogleApiClient apiClient  = null;
    private LocationRequest locationRequest = null;
    private SharedPreferences preferences = null;
  Menu optionsMenu;
    private ActionBar actionBar;
	StateReceiver broadcastReceiver = new StateReceiver();
    /**
     * Every callback that accepts an event stamps lastUpdateTime and writes a log row when cell
     * logging is on and cellStream is open.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {

        // Sound code for a data connection change, -1 when sound mode is off
        private int dataStateSoundCode(int state, int networkType) {
            if (!soundEnabled) {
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
                if (debugEnabled) {
                    Log.e("onCellInfoChanged", "cellInfos for " + cellInfos.size() + " cells  ******************************************** ");
                    for (CellInfo cellresult : cellInfos) {
                        Log.d("onCellInfoChanged", "" + cellresult);
                    }
                }
                processCellInfos(cellInfos, false);
            } else {

                if (debugEnabled) {
                    Log.w("onCellInfoChanged", "Null cellInfos!");
                }
                if (logCellDumps) {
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

                if (debugEnabled) {
                    Log.w("onCellLocationChanged", "Null cellLocation?");
                }

                if (logCellDumps) {
                    writeCellString("// onCellLocationChanged Null cellLocation\n");
                }
                return;
            }

            // A location equal to the last one is dropped only while the count is below 8. The
            // ninth repeat fails the test, so the else branch resets the count and the repeat is
            // processed. Repeats that are neither GSM nor CDMA are never dropped.
            if ((cellLocationRet.equals(lastCellLocation)) && (repeatedLocationCount++ < 8)) {
                if (cellLocationRet instanceof GsmCellLocation) {
                    if (debugEnabled) {
                        Log.d("onCellLocationChanged", "Ignoring repeated GSM cell location " + cellLocationRet);
                    }
                    return;
                }
                if (cellLocationRet instanceof CdmaCellLocation) {
                    if (debugEnabled) {
                        Log.d("onCellLocationChanged", "Ignoring repeated CDMA cell location " + cellLocationRet);
                    }
                    return;
                }
            } else {
                repeatedLocationCount = 0;
            }

            if (debugEnabled) {
                Log.v("onCellLocationChanged", "CellLocation:     " + cellLocationRet);
            }

            lastCellLocation = cellLocationRet;

            lastUpdateTime = System.currentTimeMillis();
            lastCellLocationTime = lastUpdateTime;

            // Coordinates go back to "unknown" before every processed location, so a GSM location
            // never keeps a previous CDMA position.
            cdmaBsLongitude = Integer.MAX_VALUE;
            cdmaBsLatitude = Integer.MAX_VALUE;
            cdmaBsValid = false;
            bsLatLonAdjusted = false;

            networkOperator = telephonyManager.getNetworkOperator();

            if (networkOperator != null) {
                parseOperator(networkOperator, false);
            }

            // cell type: 1 = GSM, 2 = CDMA, 4 = LTE
            int type;
            if (cellLocationRet instanceof GsmCellLocation) {
                GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocationRet;

                if (debugEnabled) {
                    Log.v("onCellLocationChanged", "GsmCellLocation:  " + gsmCellLocation);
                }

                if (logCellDumps) {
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
                if (((psc != -1) && (psc != Integer.MAX_VALUE)) || ((lac == lteTac) && (cid == cellIdentity))) {

                    Log.e("onCellLocationChanged", "LAC " + lac + " CID " + cid + " PSC " + psc + " (TAC " + lteTac + " CI " + cellIdentity + ") LTE?");

                    antennaIndex = decodeLteSector((long) cid, psc);
                    if (debugEnabled) {
                        Log.w("onCellLocationChanged", "PhoneType " + phoneTypeName(4) + " sectorDigit " + antennaIndex + " (CID " + cid + ")");
                    }

                    lteBaseKnown = lookupLteLatLng(mcc, mnc, lac, (long) cid);
                    type = 4;
                } else {

                    sectorDigit = guessGsmSectorDigit(cid);
                    if (debugEnabled) {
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
                        lteCellRegistered = true;
                        lteFixRequested = true;
                        requestMmapLocation(mcc, mnc, lac, cid, 4);
                    } else {
                        cdmaLongitude = 0.0;
                        cdmaLatitude = 0.0;
                        baseFixStatus = -1;
                        baseCellRegistered = true;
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
                        cellIdentity = cid;
                        ltePci = psc;
                    }
                }

            } else {

                // Any other location class resets both ID sets and networkType to 0. It returns
                // before any fix request or log row.
                if (!(cellLocationRet instanceof CdmaCellLocation)) {

                    Log.wtf("onCellLocationChanged", "Not GSM or CDMA class " + String.valueOf(cellLocationRet.getClass()));
                    Log.wtf("onCellLocationChanged", "Not an instance of CdmaCellLocation or GsmCellLocation " + cellLocationRet);

                    if (logCellDumps) {
                        writeCellString("// onCellLocationChanged " + cellLocationRet + "\n");
                    }

                    if (debugEnabled) {
                        Log.e("onCellLocationChanged", "GSM reset: " + gsmLac + ":" + gsmCid + " " + gsmPsc);
                    }
                    gsmCid = 0;
                    gsmLac = 0;
                    gsmPsc = -1;
                    if (debugEnabled) {
                        Log.e("onCellLocationChanged", "CDMA reset: " + cdmaSystemId + ":" + cdmaNetworkId + ":" + cdmaBaseStationId);
                    }
                    cdmaBaseStationId = 0;
                    cdmaNetworkId = 0;
                    cdmaSystemId = 0;
                    nCellType = 0;

                    if (debugEnabled) {
                        writeCellString("// ERROR: onCellLocationChanged " + cellLocationRet + "\n");
                    }
                    return;
                }

                CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocationRet;

                if (debugEnabled) {
                    Log.v("onCellLocationChanged", "CdmaCellLocation: " + cdmaCellLocation);
                }

                if (logCellDumps) {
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
                        ((((cdmaBsLatitude < -1296000) || (cdmaBsLatitude > 1296000)) && (cdmaBsLongitude >= -1296000) && (cdmaBsLongitude <= 1296000)) ||
                                ((Build.VERSION.SDK_INT == Build.VERSION_CODES.O) && (cdmaBsLatitude < 0) && (cdmaBsLongitude > 0)))) {
                    if (debugEnabled) {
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
                    cdmaLongitude = 0.0;
                    cdmaLatitude = 0.0;
                    baseFixStatus = -1;
                    baseCellRegistered = true;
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

                nCellType = 2;

                if ((systemId > 0) && (networkId > 0) && (baseStationId > 0)) {
                    cdmaSystemId = systemId;
                    cdmaNetworkId = networkId;
                    cdmaBaseStationId = baseStationId;
                }
                type = 2;
            }

            if ((nCellType == 2) || (nCellType == 1)) {
                updateLine1(true);
                updateBaseLine(2);
            }
            if (type == 2) {
                // A short cell name is built only for valid coordinates. Otherwise null is passed.
                String shortName = cdmaCoordsValid ? makeCellId(2) : null;
                showCdmaBaseOnMap(cdmaCoordsValid, sectorDigit, shortName);
            }

            if ((cellLogEnabled) && (cellStream != null)) {
                writeCellRow(ExitReason.BASE);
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
                if (debugEnabled) {
                    Log.i("onDataActivity", status);
                }
            } else {
                if (debugEnabled) {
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
            int soundId = soundEnabled ? dataStateSoundCode(state, networkType) : -1;
            showToast(text, Toast.LENGTH_LONG, soundId);

            if (debugEnabled) {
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

            if ((cellLogEnabled) && (cellStream != null)) {
                writeCellRow(ExitReason.DATA);
            }

            updateCellLine(true);
            updateLteCellLine();
            updateLteSignalLine(true, false);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalstrength) {
            super.onSignalStrengthsChanged(signalstrength);

            if (signalstrength == null) {
                if (debugEnabled) {
                    Log.w("onSigStrChanged", "signalStrenghts null");
                }
                return;
            }
            // The same rule as for cell locations: up to 8 consecutive equal readings are dropped,
            // and the ninth is processed. The count is reset below as soon as a reading gets
            // through.
            if ((signalstrength.equals(lastSignalStrength)) && (repeatedSignalCount++ < 8)) {
                if (debugEnabled) {
                    Log.d("onSigStrChanged", "Ignoring repeated Signal Strengths" + signalstrength);
                }
                return;
            }
            repeatedSignalCount = 0;
            lastSignalStrength = signalstrength;

            isGsmSignal = signalstrength.isGsm();

            boolean isLTE = (dataNetworkType == TelephonyManager.NETWORK_TYPE_LTE);
            if (isLTE != bIsLte) {
                if (debugEnabled) {
                    Log.e("onSigStrChanged", "bIsLte " + bIsLte + " (NetworkType)");
                }
                bIsLte = isLTE;
            }

            lastUpdateTime = System.currentTimeMillis();
            lastSignalTime = lastUpdateTime;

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
                    if (debugEnabled) {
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

                if (logCellDumps) {
                    writeCellString("// onSigStrChanged " + signalstrength + "\n");
                }

                gsmSignalStrength = signalstrength.getGsmSignalStrength();
                // 99 is the value kept for an unknown GSM strength or bit error rate, the same as
                // the field defaults.
                if ((gsmSignalStrength == Integer.MAX_VALUE) || (gsmSignalStrength < 0)) {
                    gsmSignalStrength = 99;
                }
                gsmBitErrorRate = signalstrength.getGsmBitErrorRate();
                if ((gsmBitErrorRate == Integer.MAX_VALUE) || (gsmBitErrorRate < 0)) {
                    gsmBitErrorRate = 99;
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
            if ((cellLogEnabled) && (cellStream != null) && ((changeReason != ExitReason.SSI)
                    || (lastSsiRowTime == 0L) || (lastUpdateTime > lastSsiRowTime + 8000L))) {
                writeCellRow(ExitReason.SSI);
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
    /**
     * The update time is stamped before the new location is handled.
     */
    private com.google.android.gms.location.LocationListener locationCallback = location -> {
        lastUpdateTime = System.currentTimeMillis();
        handleLocation("onNewLocationChanged", location);
    };
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) { // This location callback updates the GPS records
            String strProvider = location.getProvider();
            // Cleared on every fix so a network type from an earlier fix is never logged with this
            // one.
            locationType = null; // reset network type
            final Bundle bundle = location.getExtras();
            if (bundle != null) {
                int nBundleSize = bundle.size();
                if (nBundleSize > 0) {
                    if (debugEnabled) {
                        Log.i("onLocationChanged", "EXTRA BUNDLE for provider " + strProvider + " " + bundle + " (size " + nBundleSize + ")");
                    }
                    final String travelState = bundle.getString("travelState");
                    if (travelState != null) {
                        Log.i("onLocationChanged", "travelState " + travelState + " (Location Listener)");
                    }
                    int nSatsUsed = bundle.getInt("satellites");
                    if (debugEnabled) {
                        Log.w("onLocationChanged", "GPS satellites used " + nSatsUsed + " (LocationListener)");
                    }

                    locationType = bundle.getString("networkLocationType");
                    if (locationType != null) {
                        bWiFiFlag = locationType.compareTo("wifi") == 0;
                        isNetworkFix = locationType.compareTo(LocationManager.NETWORK_PROVIDER) == 0;
                        cellFlag = locationType.compareTo("cell") == 0;
                    } else {
                        cellFlag = false;
                        isNetworkFix = false;
                        bWiFiFlag = false;
                    }
                    if (debugEnabled) {
                        Log.i("onLocationChanged", "bWiFiFlag " + bWiFiFlag + " bNetworkFlag " + isNetworkFix + " bCellFlag " + cellFlag
                                + " (networkLocationType " + locationType + ") " + nSatsUsed + " satellites");
                    }
                    Location noGpsLocation = (Location) bundle.get("noGPSLocation");
                    if (noGpsLocation != null) {
                        Log.w("onLocationChanged", "NON GPS LOCATION: " + noGpsLocation);
                    }
                } else {
                    cellFlag = false;
                    isNetworkFix = false;
                    bWiFiFlag = false;

                }
            } else { // NOTE: extras can be NULL
                if (debugEnabled) {
                    Log.w("onLocationChanged", "EXTRA BUNDLE for Provider " + strProvider + " is NULL");
                }
            }
            // Set before the filter below, so even an ignored update moves the reference time for
            // the row deltas.
            lastUpdateTime = System.currentTimeMillis(); // store system time (epoch millis)

            boolean bGpsFlag = strProvider.compareTo(LocationManager.GPS_PROVIDER) == 0;
            boolean bFusedFlag = strProvider.compareTo(LocationManager.FUSED_PROVIDER) == 0;
            if (!bGpsFlag && !bFusedFlag) {
                // A non-GPS, non-fused fix is dropped while the previous accepted fix was GPS or
                // fused and less than 200,000 ms have passed since fixTime. For example, with
                // fixTime at 1,000,000, a network fix at 1,150,000 is dropped and one at 1,200,001
                // is accepted.
                if ((gpsFix || fusedFix) && lastUpdateTime < fixTime + 200000L) {
                    if (debugEnabled) {
                        Log.v("onLocationChanged", "Ignoring non-GPS location update soon after location update");
                    }
                    return; // only after 200 seconds, allow network or cell updates again
                }
            }

            // These record which provider gave the accepted fix. A network fix clears both, so
            // further network fixes pass the filter.
            gpsFix = bGpsFlag;
            fusedFix = bFusedFlag;

            handleLocation("onLocationChanged", location);
        }

        public void onProviderDisabled(String provider) {
            if (debugEnabled) {
                Log.i("onProviderDisabled", provider + " disabled");
            }
            // Sets the sentinel values that make the log row leave the altitude and accuracy
            // fields empty.
            providerName = "none";
            // reset location vars to defaults
            lastLatitude = 0.f;
            lastLongitude = 0.f;
            lastKnownLat = 0.f;
            lastKnownLon = 0.f;
            altitude = -1.f;
            accuracy = -1.f;
            fixSpeed = -1.f;
            fixBearing = -1.f;
            fixTime = 0L; // GPS fix ms
            gpsRowCount = 0;
        }

        public void onProviderEnabled(String provider) {
            if (debugEnabled) {
                Log.i("onProviderEnabled", provider + " enabled");
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            int nKnownSatCount = -1;
            if ((extras != null) && (extras.size() > 0)) {
                nKnownSatCount = extras.getInt("satellites");
                if (debugEnabled) {
                    Log.w("onStatusChanged", "GPS satellites observed " + nKnownSatCount + " (GPS onStatusChanged)");
                }

                // Only a positive count is cached, so a report of zero keeps the previous value.
                if (nKnownSatCount > 0) {
                    usedSatelliteCount = nKnownSatCount; // cache last nKnownSatCount value;
                }
            }
            if (debugEnabled) {
                String strBuffer = "Provider: " + provider + " status: " + describeAvailability(status);
                if (nKnownSatCount > 0) {
                    Log.w("onStatusChanged", strBuffer + " " + nKnownSatCount + " satellites " + extras);
                } else {
                    Log.v("onStatusChanged", strBuffer);
                }
            }
        }
    };
    private GnssStatus.Callback gnssStatusCallback = null;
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
  /**
   * Terminates the whole process, not just the activity, after running pending finalizers.
   */
  private Runnable exitRunnable = () -> {
    System.runFinalization();
    Runtime.getRuntime().exit(0);
  };
    /**
     * Dims the screen 30 s after the last brightening (adjustScreenBrightness posts it).
     */
    private final Runnable screenDimTask = () -> adjustScreenBrightness(0);
    /**
     * The timed scan: asks for all cell info and lets the next scheduleCellInfoCall post again.
     */
    private final Runnable getAllCellInfosTask = () -> {
        isScanning = false;
        if (telephonyManager != null && checkPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            processCellInfos(telephonyManager.getAllCellInfo(), true);
        }
    };
    /**
     * A long click on lines 10 to 13 brightens the screen again.
     */
    private final View.OnLongClickListener screenBrightListener = view -> {
        adjustScreenBrightness(1);
        return true;
    };
    /**
     * Requires API 28, and onResume runs the scan only on P or later.
     */
    @TargetApi(28)
    private Runnable scanRunnable = () -> scanWifiRtt();
    /**
     * Indexed by a counter masked with & 3, so the index stays in 0..3 even after the counter
     * overflows to negative.
     */
    private static final String[] SPINNER_FRAMES = {" |", " /", " -", " \\"};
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
    // Status texts shown on the cell line, indexed by status code 0..10
    private static final String [] statusNames = {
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
    private static final String[] DIRECTION_LABELS = {"  ", "SW", "NW", "E "};
    private static final String[] SIDE_LABELS = {"R", " ", "L"};
    private static final int[] US_CELLULAR_SIDS = {271, 427, 445, 1200, 1313, 1315, 1317, 1320, 1484, 1485, 4352,
            5010, 6482};
    /**
     * This list and the two around it are kept in ascending order for findSortedIndex.
     */
    private static final int[] VERIZON_SIDS = {2, 20, 28, 60, 80, 119, 222, 300, 428, 490, 532, 1086, 1094, 1258,
            1746, 1748, 2020, 4119, 4808};
    private static final int[] SPRINT_SIDS = {4106, 4120, 4121, 4132, 4135, 4164, 4170, 4174, 4183, 4195, 4274,
            4384, 4396, 22405, 22407, 22408, 22411, 22412, 22413, 22423, 22426, 22428, 22436, 22437, 22439, 22440,
            22441, 22442};
    // Display lines
    private TextView cellLocationView = null;
    private TextView signalView = null;
    private TextView cellLineText = null;
    private TextView gpsLineText = null;
    private TextView accuracyView = null;
  private TextView baseView = null;
  private TextView cdmaGsmText = null;
    private TextView cellTextView = null;
  private TextView ipView = null;
    private TextView batteryView = null;
    private TextView lteCellView = null;
    private TextView lteSignalView = null;
    private TextView messageView = null;
    MarkerOptions baseMarkerOptions   = new MarkerOptions();
  // Map objects
  Marker baseMarker = null;
    MarkerOptions cellMarkerOptions = new MarkerOptions();
    Marker cellMarker = null;
    MarkerOptions bsMarkerOptions = new MarkerOptions();
  Marker bsMarker = null;
  CircleOptions bsCircleOptions = new CircleOptions();
    Circle bsCircle    = null;
    // timing advance circle
    CircleOptions      circleOptions     = new CircleOptions();
    Circle timingAdvanceCircle = null;
    Circle[] timingAdvanceCircles = null;
    MarkerOptions lteMarkerOptions    = new MarkerOptions();
  Marker lteMarker = null;
    CircleOptions      accuracyCircleOptions        = new CircleOptions();
    Circle             accuracyCircle    = null;


    /**
     * Loads each named file on the AsyncTask background thread, replacing the static table and
     * count each time. With several names, the last one wins.
     */
    public static class MapLoadTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... baseFileNames) {
            for (String baseFileName : baseFileNames) {
                if (CellTracker.debugEnabled) {
                    Log.v("doMapLoadBackground", "baseFileName " + baseFileName + " (" + CellTracker.baseStationCount + ")");
                }
                CellTracker.antennaTable = new BaseStationTable(baseFileName);
                CellTracker.antennaTable.loadFile(baseFileName);
                CellTracker.baseStationCount = CellTracker.antennaTable.count();
                if (CellTracker.baseStationCount > 0) {
                    Log.v("doMapLoadBackground", "Made table of " + CellTracker.baseStationCount + " base station antennas");
                } else {
                    Log.v("doMapLoadBackground", "No base station table");
                }
            }
            return null;
        }
    }

    /**
     * Builds one comma-separated log row with a fixed column order. A value still at its "unknown"
     * default writes an empty field, so later columns keep their positions. The row always ends
     * with ",\n".
     */
    private String buildLogRecord(ExitReason reason) {
        String strBuffer;

        // The deltas are milliseconds back from lastUpdateTime. For example, lastUpdateTime 10,000 and
        // lastCellLocationTime 7,500 give 2500. A timestamp still at 0 gives 0 rather than a delta
        // from the epoch.
        int nDeltaLastSeen = 0;
        if (lastCellLocationTime > 0) {
            nDeltaLastSeen = (int) (lastUpdateTime - lastCellLocationTime);
        }

        int nDeltaSignal = 0;
        if (lastSignalTime > 0) {
            nDeltaSignal = (int) (lastUpdateTime - lastSignalTime);
        }

        int nDeltaData = 0; // how many millisec since the last data state change
        if (lastDataTime > 0) {
            nDeltaData = (int) (lastUpdateTime - lastDataTime);
        }

        int nDeltaGpsFix = 0;
        if (fixTime > 0) {
            nDeltaGpsFix = (int) (lastUpdateTime - fixTime);
        }

        StringBuilder strBufferBuilder = new StringBuilder(300);
        strBufferBuilder.append(cellWriteCount);
        strBufferBuilder.append(",");
        strBufferBuilder.append(reason.toString());
        strBufferBuilder.append(",");
        strBufferBuilder.append(lastUpdateTime);
        strBufferBuilder.append(",");
        strBufferBuilder.append(phoneTypeName(nCellType));
        strBufferBuilder.append(",");
        strBufferBuilder.append(nDeltaLastSeen);
        strBufferBuilder.append(",");
        if (cellMcc > 0)
            strBufferBuilder.append(cellMcc);
        strBufferBuilder.append(",");
        if (cellMnc > 0)
            strBufferBuilder.append(cellMnc);
        strBufferBuilder.append(",");
        if (gsmLac > 0)
            strBufferBuilder.append(gsmLac);
        strBufferBuilder.append(",");
        if (gsmCid > 0)
            strBufferBuilder.append(gsmCid);
        strBufferBuilder.append(",");
        if (gsmPsc > 0)
            strBufferBuilder.append(gsmPsc);
        strBufferBuilder.append(",");
        if (cdmaSystemId > 0)
            strBufferBuilder.append(cdmaSystemId);
        strBufferBuilder.append(",");
        if (cdmaNetworkId > 0)
            strBufferBuilder.append(cdmaNetworkId);
        strBufferBuilder.append(",");
        if (cdmaBaseStationId > 0)
            strBufferBuilder.append(cdmaBaseStationId);
        strBufferBuilder.append(",");
        strBufferBuilder.append(nDeltaSignal);
        strBufferBuilder.append(",");
        if (gsmSignalStrength != 99)
            strBufferBuilder.append(gsmSignalStrength);
        strBufferBuilder.append(",");
        if (gsmBitErrorRate != 99)
            strBufferBuilder.append(gsmBitErrorRate);
        strBufferBuilder.append(",");
        // With cdmaCoordsValid set, these two columns hold the station coordinates instead of the
        // RSSI and dBm values. They are still written only when cdmaBsLatitude and cdmaBsLongitude hold real
        // readings.
        if (cdmaCoordsValid) {
            if (cdmaBsLatitude != Integer.MAX_VALUE)
                strBufferBuilder.append(coordFormat.format(bsLatitude));
            strBufferBuilder.append(",");
            if (cdmaBsLongitude != Integer.MAX_VALUE)
                strBufferBuilder.append(coordFormat.format(bsLongitude));
        } else {
            if (cdmaBsLatitude != Integer.MAX_VALUE)
                strBufferBuilder.append(cdmaBsLatitude);
            strBufferBuilder.append(",");
            if (cdmaBsLongitude != Integer.MAX_VALUE)
                strBufferBuilder.append(cdmaBsLongitude);
        }
        strBufferBuilder.append(",");// CdmaDbm
        if (cdmaDbm > -120 && cdmaDbm != Integer.MAX_VALUE)
            strBufferBuilder.append(cdmaDbm);
        strBufferBuilder.append(",");// CdmaEcio
        if (cdmaEcio > -160 && cdmaEcio != Integer.MAX_VALUE)
            strBufferBuilder.append(cdmaEcio);
        strBufferBuilder.append(",");// evdoDbm
        if (evdoDbm > -120 && evdoDbm != Integer.MAX_VALUE)
            strBufferBuilder.append(evdoDbm);
        strBufferBuilder.append(",");// evdoEcio
        if (evdoEcio > 0 && evdoEcio != Integer.MAX_VALUE)
            strBufferBuilder.append(evdoEcio);
        strBufferBuilder.append(",");// evdoSnr
        if (evdoSnr >= 0 && evdoSnr != Integer.MAX_VALUE)
            strBufferBuilder.append(evdoSnr);
        strBufferBuilder.append(",");// lteTac
        if (lteTac > 0 && lteTac != Integer.MAX_VALUE)
            strBufferBuilder.append(lteTac);
        strBufferBuilder.append(",");
        if (cellIdentity > 0 && cellIdentity != Integer.MAX_VALUE)
            strBufferBuilder.append(cellIdentity);
        strBufferBuilder.append(",");
        if (ltePci > 0 && ltePci != Integer.MAX_VALUE)
            strBufferBuilder.append(ltePci);
        strBufferBuilder.append(",");
        // The LTE branch writes five fields with four commas between them.
        if (bIsLte) {
            strBufferBuilder.append(lteSignalStrength);// LTE_dBm
            strBufferBuilder.append(",");
            strBufferBuilder.append(lteRsrp);
            strBufferBuilder.append(",");
            strBufferBuilder.append(lteRsrq);
            strBufferBuilder.append(",");
            if (lteRssnr >= 0 && lteRssnr != Integer.MAX_VALUE)
                strBufferBuilder.append(lteRssnr);
            strBufferBuilder.append(",");
            if (lteCqi >= 0 && lteCqi != Integer.MAX_VALUE)
                strBufferBuilder.append(lteCqi);
        } else
            strBufferBuilder.append(",,,,"); // mimic above 5 fields
        strBufferBuilder.append(",");
        strBufferBuilder.append(nDeltaData);
        strBufferBuilder.append(",");
        strBufferBuilder.append(decodeNetworkType(dataNetworkType));
        strBufferBuilder.append(",");
        strBufferBuilder.append(nDeltaGpsFix);
        strBufferBuilder.append(",");
        if (locationType != null) {
            strBufferBuilder.append(locationType); // network location type
        } else {
            strBufferBuilder.append(providerName); // provider
        }
        strBufferBuilder.append(",");
        strBufferBuilder.append(coordFormat.format(lastLatitude));
        strBufferBuilder.append(",");
        strBufferBuilder.append(logLonFormat.format(lastLongitude));
        strBufferBuilder.append(",");
        // Altitude is written truncated to whole metres. The default of -1 leaves the field empty.
        if (altitude >= 0) {
            if (isWholeNumber(altitude)) {
                strBufferBuilder.append((int) altitude);
            } else {
                strBufferBuilder.append((int) altitude);
            }
        }
        strBufferBuilder.append(",");
        if (accuracy >= 0) {
            if (isWholeNumber(accuracy)) {
                strBufferBuilder.append((int) accuracy);
            } else {
                strBufferBuilder.append((int) accuracy);
            }
        }
        strBufferBuilder.append(",");
        // A zero is written as "0" rather than the float form "0.0". Negative values leave the
        // field empty.
        if (fixSpeed == 0) {
            strBufferBuilder.append("0");
        } else if (fixSpeed > 0) {
            strBufferBuilder.append(fixSpeed);
        }
        strBufferBuilder.append(",");
        // A whole value is written without a decimal part, so 12.0 becomes "12" and 12.5 stays
        // "12.5".
        if (fixBearing >= 0) {
            if (isWholeNumber(fixBearing)) {
                strBufferBuilder.append((int) fixBearing);
            } else {
                strBufferBuilder.append(fixBearing);
            }
        }
        strBufferBuilder.append(",");
        if (usedSatelliteCount > 0) {
            strBufferBuilder.append(usedSatelliteCount);
        }
        strBufferBuilder.append(",");
        if (observedSatelliteCount > 0) {
            strBufferBuilder.append(observedSatelliteCount);
        }
        strBufferBuilder.append(",");
        // Each estimate value carries its own trailing comma, so both branches add exactly three
        // separators. An estimate with either coordinate exactly 0 counts as absent.
        if (autoRecord) {
            if (cdmaLatitude != 0.f && cdmaLongitude != 0.f) {
                strBufferBuilder.append(coordFormat.format(cdmaLatitude));
                strBufferBuilder.append(",");
                strBufferBuilder.append(logLonFormat.format(cdmaLongitude));
                strBufferBuilder.append(",");
                strBufferBuilder.append(cellMmapRange);
                strBufferBuilder.append(",");
            } else {
                strBufferBuilder.append(",,,"); // no data, placeholder
            }
        } else {
            strBufferBuilder.append(",,,");
        }
        // The four count fields appear in either branch, so rows from devices with and without
        // these methods have the same width.
        if (timeStampTypeMethod != null || carrierAggregationMethod != null || timeStampTypeNameMethod != null) {
            if (gsmArfcn >= 0) {
                strBufferBuilder.append(gsmArfcn);
            }
            strBufferBuilder.append(",");
            if (gsmBsic >= 0) {
                strBufferBuilder.append(gsmBsic);
            }
            strBufferBuilder.append(",");
            if (wcdmaUarfcn >= 0) {
                strBufferBuilder.append(wcdmaUarfcn);
            }
            strBufferBuilder.append(",");
            if (lteEarfcn >= 0) {
                strBufferBuilder.append(lteEarfcn);
            }
            strBufferBuilder.append(","); // placeholder
        } else {
            strBufferBuilder.append(",,,,"); // placeholder
        }
        if (lteTimingAdvance >= 0 && lteTimingAdvance != Integer.MAX_VALUE) {
            strBufferBuilder.append(lteTimingAdvance);
        }
        strBufferBuilder.append(",");
        if (gsmTimingAdvance >= 0 && gsmTimingAdvance != Integer.MAX_VALUE) {
            strBufferBuilder.append(gsmTimingAdvance);
        }
        strBufferBuilder.append(",");
        // The row ends with a trailing comma and a single line feed.
        strBufferBuilder.append("\n"); /// Unix line feed
        strBuffer = strBufferBuilder.toString();
        return strBuffer;
    }

    /**
     * Does nothing unless external writes are enabled. Files are opened only when not already
     * open, so a repeated resume does not reopen them. The RESUME row is written only if the cell
     * file is actually open after setup.
     */
    private void resumeLoggingIfEnabled() {
        if (!hasWriteStorage) {
            return;
        }
        if (cellLogEnabled) {
            if (cellStream == null) {
                setupCellFile("cell");
            }
        }
        if (gpsLogEnabled) {
            if (gpsStream == null) {
                setupGpsFile("gps");
            }
        }
        if (cellLogEnabled) {
            if (cellStream != null) {
                writeCellRow(ExitReason.RESUME);
            }
        }
    }

    /**
     * Returns null when fine location permission is missing, and may also return null when no
     * earlier fix exists. locationManager must already be set by initSystemServices.
     */
    private Location getLastGpsLocation() {
        Location loc = null;
        if (checkPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            loc = locationManager.getLastKnownLocation("gps");
        } else {
            Log.e(logTag, "ACCESS_FINE_LOCATION permission not granted");
        }
        return loc;
    }

    private String formatLatLon(double latitude, double longitude) {
        String strBuffer = latFormat.format(latitude) + " " + lonFormat.format(longitude);
        return (strBuffer);
    }

    /**
     * Each service is fetched only once. The WiFi managers are static and shared by every
     * instance.
     */
    private void initSystemServices() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        }
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        }
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        if (wifiManager == null) {
            // WifiManager is taken from the application context.
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        // WifiRttManager exists only from API 28, so older devices keep it null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (wifiRttManager == null) {
                wifiRttManager = getSystemService(WifiRttManager.class);
            }
        }
    }

    /**
     * The local address is shown only when one is found. The external lookup starts in either
     * case.
     */
    private void checkIpAddress() {
        localIp = getAndroidIp();
        if (localIp != null) {
            if (debugEnabled) {
                Log.i("getIpInfo", "Local IP " + localIp);
            }
            showIpLine();
        }
        String ipUrl1 = getString(R.string.whatsMyIp1);
        String ipUrl2 = getString(R.string.whatsMyIp2);
        getCurrentIp(ipUrl1, ipUrl2);
    }

    private String formatPreciseLatLon(double dLatitude, double dLongitude) {
        String strBuffer = coordFormat.format(dLatitude) + " " + logLonFormat.format(dLongitude);
        return (strBuffer);
    }

    /**
     * Throttled: acts only when no touch has been recorded or more than 1000 ms have passed since
     * the last one. Fix 1 gives full brightness. Fix -1 gives -1, which lets the system brightness
     * apply. Any other value dims the screen.
     */
    private void adjustScreenBrightness(int fix) {
        long now = System.currentTimeMillis();
        if (lastTouchTime == 0 || now > lastTouchTime + 1000L) {
            Window win = getWindow();
            WindowManager.LayoutParams layoutParams = win.getAttributes();
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            if (fix == 1) {
                layoutParams.screenBrightness = bigBright;
            } else if (fix == -1) {
                layoutParams.screenBrightness = bright; // default
            } else {
                layoutParams.screenBrightness = dimBrightness;
            }
            try {
                win.setAttributes(layoutParams);
            } catch (Exception e) {
                Log.e("setupScreenBright", "setAttributes " + e);
            }
            // Restart the screen dimmer timer (30 seconds)
            handler.removeCallbacks(screenDimTask);
            handler.postDelayed(screenDimTask, 30000L);
            if (debugEnabled) {
                Log.w("setupScreenBright", "Screen dimmer timer set for 30 sec (" + layoutParams.screenBrightness + ")");
            }
        }
    }

    private void logDeviceInfo() {
        if (debugEnabled) {
            Log.i("getDeviceInfo", "API: " + Build.VERSION.SDK_INT + " Android: " + Build.VERSION.RELEASE);
            Log.i("getDeviceInfo", "Model: " + Build.MODEL + " Build: " + Build.DISPLAY);
            Log.i("getDeviceInfo", "Device: " + Build.DEVICE + " Product:" + Build.PRODUCT + " Board: " + Build.BOARD + " Brand: " + Build.BRAND);
            Log.i("getDeviceInfo", "Fingerprint: " + Build.FINGERPRINT);
            Log.i("getDeviceInfo", "Host: " + Build.HOST);
        }
        // Screen size in inches is pixels divided by dpi. For example, 1080 x 1920 at 480 dpi
        // gives 2.25 x 4.0, with a diagonal of about 4.59. It is computed on every call but logged
        // only in debug mode.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int widthPx = displayMetrics.widthPixels;
        int heightPx = displayMetrics.heightPixels;
        float xdPi = displayMetrics.xdpi;
        float yDpi = displayMetrics.ydpi; // display size and resolution (dpi)
        float sizeX = widthPx / xdPi;// width
        float sizeY = heightPx / yDpi;// height
        float sizeXY = (float) Math.sqrt((sizeX * sizeX) + (sizeY * sizeY));
        if (debugEnabled) {
            Log.i("getDeviceInfo", "Screen  " + widthPx + " x " + heightPx + " (" + xdPi + " x " + yDpi + " dpi) (" + sizeX + "\" x " + sizeY + "\" diag " + sizeXY + "\")");
        }
    }

    // Looks up the vendor of each MAC address on a worker thread, one request per second
    private void fetchMacVendors(List<MacAddress> macsToIdentify, int scanRound) {

        // The base address comes from a string resource, and each request appends "/" plus the MAC
        // address in its text form.
        final String baseUrl = getString(R.string.macVendor2);

        // Accumulate messages to display from worker thread
        List<String> messages = new ArrayList<>();

        // Runs off the UI thread because it does blocking network I/O and sleeps. Messages are
        // collected first and logged and saved only after every address has been tried.
        Runnable r = () -> {

            currentIp = null;
            // Tags this thread's socket traffic in TrafficStats so its network use can be
            // attributed.
            TrafficStats.setThreadStatsTag(4);


            if (debugEnabled)
                Log.w("getMacVendors", "" + scanRound + " " + macsToIdentify.toString());
            for (MacAddress macToIdentify : macsToIdentify) {
                String urlString = baseUrl + "/" + macToIdentify.toString();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
                    try {
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);

                        try (InputStream in = new BufferedInputStream(connection.getInputStream())) {
                            byte[] buff = new byte[128];
                            int lastCharacter = in.read(buff) - 1;

                            // Reads at most 128 bytes from a single read and drops one trailing
                            // newline. If the read returns no bytes, the index goes negative and
                            // the catch below logs it, so that address adds no message.
                            int lineLength = (buff[lastCharacter] == '\n') ? lastCharacter : lastCharacter + 1;

                            String inputMessage = new String(buff, 0, lineLength);

                            String updateText = "" + scanRound + " " + macToIdentify.toString() + " -> " + inputMessage;

                            messages.add(updateText);
                        }
                        catch (Exception e1) {
                            Log.e("getMacVendors", "HTTP read (" + urlString + ") " + e1);
                        }
                    }
                    catch (Exception e2) {
                        Log.e("getMacVendors", "HTTP connection (" + urlString + ") " + e2);
                    }
                    finally {
                        // Runs whether or not the read succeeded, so each address opens and
                        // releases exactly one connection.
                        connection.disconnect();
                    }
                }
                catch (Exception e3) {
                    Log.e("getMacVendors", "HTTP URL (" + urlString + ") " + e3);
                }
                // Wait a second before fetching the next one
                SystemClock.sleep(1000);
            }

            for (String update: messages) {
                Log.v("getMacVendors", update);
                // Only written when logWifiResults is set, and each line is prefixed with "//".
                if (logWifiResults) writeCellString("// " + update + "\n");
            }

        };
        new Thread(r).start();
    }

    private String formatTimestamp(long inTimeStamp) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe and is not
        // shared.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        return sdf.format(inTimeStamp);
    }

    private Pair<Integer, Integer> correctLocation(int packedLatLon, double bsLat, double bsLon ) {
        int correctedBsLat = 0;
        int correctedBsLon = 0;
        // The low 16 bits go with latitude and the high 16 bits with longitude. The unsigned shift
        // keeps the high half from sign-extending. For example, packed 0x00120034 gives 0x0034
        // (52) for latitude and 0x0012 (18) for longitude.
        // Returns (0, 0) when the packed value is zero or both coordinates are zero.
        if (packedLatLon != 0 && (bsLat != 0 || bsLon != 0) ) {
            int encodedBsLat = encodeCoordinate(bsLat);
            int encodedBsLon = encodeCoordinate(bsLon);
            correctedBsLat = nearestWithLow16(encodedBsLat, packedLatLon & 0xffff );
            correctedBsLon = nearestWithLow16(encodedBsLon, packedLatLon >>> 16 );

            if (debugEnabled) Log.w("sgxLocationFix", "Corrected bsLat " + correctedBsLat + "  corrected bsLon " + correctedBsLon );

        }
        return (Pair.create(correctedBsLat, correctedBsLon));
    }

    private Location getLastLocation() {
        Location lastLocation = null;
        String locatorProvider;
        double lastLatitude;
        double lastLongitude;
        long lastTimeStamp;
        boolean isEnabled = false;

        // Returns null when fine location permission is missing, the location service is
        // unavailable, no provider matches, or the provider has no last fix.
        if (checkPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setPowerRequirement(Criteria.POWER_HIGH);
            if (locationManager == null) {
                return null;

            } else {
                // Passing false lets a disabled provider be chosen, so isEnabled is checked
                // separately and only logged.
                locatorProvider = locationManager.getBestProvider(criteria, false);
                if (locatorProvider == null) {
                    Log.e("getMyLocation", "getBestProvider returned null");
                    return null;
                }
                isEnabled = locationManager.isProviderEnabled(locatorProvider);
                lastLocation = locationManager.getLastKnownLocation(locatorProvider);

            }

            if (lastLocation == null) {
                Log.e("getMyLocation", "Provider: " + locatorProvider + " " + criteria + " " + (isEnabled ? "" : "not ") + "enabled");
                return null;
            }
            lastLatitude = lastLocation.getLatitude();
            lastLongitude = lastLocation.getLongitude();
            lastTimeStamp = lastLocation.getTime();
            // Logs the provider the fix itself reports, which the enabled check then uses.
            locatorProvider = lastLocation.getProvider();
            isEnabled = locationManager.isProviderEnabled(locatorProvider);

            if (debugEnabled) {
                Log.i("getMyLocation", "Provider: " + locatorProvider + " " + criteria + " " + (isEnabled ? "" : "not ") + "enabled " + lastLatitude + " " + lastLongitude + " " + formatTimestamp(lastTimeStamp));
            }
        } else {
            Log.e("getMyLocation", "ACCESS_FINE_LOCATION permission not granted yet");
        }

        return lastLocation;
    }

    // Create a timestamp to use in file names
    private String currentFileStamp() {
        // Besides building the name, this records the current time as lastUpdateTime.
        lastUpdateTime = System.currentTimeMillis();
        return formatFileTimestamp(lastUpdateTime);
    }

    // Shows the base station overlay, or clears the circle when the position is unknown
    private void showCdmaBaseOnMap(boolean show, int direction, String label) {
        if (show) {
            // A null label is only logged; the overlay is still drawn with it.
            if (label == null) Log.e("showCdmaBaseOnMap", "null ID ");
            showOverlayA(bsLatitude, bsLongitude, label, direction);

        } else {
            clearOverlayA();
        }
    }

    // Logs the available networks when debugging
    private void logNetworkingInfo() {
        ConnectivityManager manager = connectivityManager;
        // Does nothing without a connectivity manager; the network list is read only with
        // debugging on.
        if (manager == null) return;

        if (debugEnabled) {
            Network[] allNetworks = manager.getAllNetworks();
            if (allNetworks.length == 1) {
                Log.i("getNetworkingInfo", "There is " + allNetworks.length + " network:");
            } else {
                Log.i("getNetworkingInfo", "There are " + allNetworks.length + " networks:");
            }
            for (Network network : allNetworks) {
                Log.i("getNetworkingInfo", describeNetwork(connectivityManager.getNetworkInfo(network), true));
            }
        }
    }

    private String formatFileTimestamp(long inTimeStamp) {
        // Produces file-name-friendly stamps with no spaces or colons, in the pattern
        // yyyyMMdd_HHmmss.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        return sdf.format(inTimeStamp);

    }

    private void showCdmaGsmMap(boolean havePosition, int direction, String label, long cellId) {
        if (debugEnabled)
            Log.v("showCdmaGsmMmap", "known: " + havePosition + " direction: " + direction + " ID: " + label + " CID: " + cellId);
        if (havePosition) {

            showBcOverlay(cdmaLatitude, cdmaLongitude, label, direction, cellMmapRange);
            // The warning is logged after the overlay is already drawn, so a zero coordinate still
            // reaches the map.
            if (cdmaLatitude == 0 || cdmaLongitude == 0)
                Log.e("showCdmaGsmMmap", "" + cdmaLatitude + " " + cdmaLongitude);

        } else {
            clearBcOverlay();
        }
    }

    private void requestMissingPermissions() {

        if (debugEnabled) Log.v("getPermissions", "in getPermissions()");

        int permissionsToRequest = 0;
        // Sized for the seven permissions checked below. permissionsToRequest is both the count
        // and the next free slot.
        String[] permissionsToAsk = new String[7];

        if ( askLocationPermission && (checkSelfPermission(ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ) {
            permissionsToAsk[permissionsToRequest++] = ACCESS_COARSE_LOCATION;
        }

        if ( askLocationPermission ) {
            if ( (checkSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ) {
                // fineLocationOk, hasWriteStorage and callPhoneGranted are only ever set to true
                // here, when the permission is already held. A permission that still has to be
                // requested leaves its flag unchanged.
                fineLocationOk = true;
            } else {
                permissionsToAsk[permissionsToRequest++] = ACCESS_FINE_LOCATION;
            }
        }

        if ( askWriteStoragePermission ) {
            if ( (checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) ) {
                hasWriteStorage = true;
            } else {
                permissionsToAsk[permissionsToRequest++] = WRITE_EXTERNAL_STORAGE;
            }
        }

        if ( askReadStoragePermission && (checkSelfPermission(READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ) {
            permissionsToAsk[permissionsToRequest++] = READ_EXTERNAL_STORAGE;
        }

        if ( askPhoneStatePermission && (checkSelfPermission(READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ) {
            permissionsToAsk[permissionsToRequest++] = READ_PHONE_STATE;
        }

        if ( askCallPhonePermission ) {
            if ( (checkSelfPermission(CALL_PHONE) == PackageManager.PERMISSION_GRANTED) ) {
                callPhoneGranted = true;
            } else {
                permissionsToAsk[permissionsToRequest++] = CALL_PHONE;
            }
        }

        if ( askModifyPhoneStatePermission && (checkSelfPermission(MODIFY_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ) {
            permissionsToAsk[permissionsToRequest++] = MODIFY_PHONE_STATE;
        }


        if (permissionsToRequest > 0) {

            if (debugEnabled) {
                Log.v("getPermissions", "Need to ask for " + permissionsToRequest + " permissions");
            }

            // Trims the unused trailing slots so the request holds no null entries.
            if (permissionsToRequest < 7) {
                permissionsToAsk = Arrays.copyOf(permissionsToAsk, permissionsToRequest);
            }

            if (debugEnabled) {
                for (String perm : permissionsToAsk) {
                    Log.v("getPermissions", perm);
                }
            }

            // Request code 0 identifies this batch when the result comes back.
            requestPermissions(permissionsToAsk, 0);

        }
    }

    // Display GSM  marker on map
    private void showGsmBaseOnMap(boolean show, int direction, String label) {
            if (show) {
                if (label == null) {
                    Log.e("showGsmBaseOnMap", "null ID ");
                }
                showOverlayA(bsLatitude, bsLongitude, label, direction);
            } else {
                clearOverlayA();
            }
    }

    // Get the phone information from TelephonyManager
    private void logPhoneInfo() {

        if (telephonyManager == null) return;

        String simCountryIso = telephonyManager.getSimCountryIso();
        simOperator = telephonyManager.getSimOperator();
        String simOperatorName = telephonyManager.getSimOperatorName();

        if (debugEnabled)
            Log.d("getPhoneInfo", "SimOperator: \"" + simOperator + "\" SimOperatorName: \"" + simOperatorName + "\" SimCountryCode: \"" + simCountryIso + "\"");
        if (simOperator != null) {
            // The second argument is true for the SIM operator here and false for the serving
            // network's operator in logPhoneType.
            parseOperator(simOperator, true);
        }
        if (debugEnabled) Log.d("getPhoneInfo", "SIM PhoneType: " + phoneTypeName(phoneType) + " MCC:MNC " + simMcc + ":" + simMnc);

    }

    private void showToast(CharSequence message, int length, int soundId) {
        adjustScreenBrightness(1);
        if(soundEnabled) {
            // A tone plays only with sound enabled and a positive sound id, and lasts 500.
            if (soundId > 0) playTone(soundId, 500);
        }
        Toast.makeText(CellTracker.this, message, length).show();
    }

    /** Logs the headers of the given HTTP(S) connection. */
    private void logHeaders(HttpURLConnection connection) {
        if (debugEnabled) {
            Log.d("showHeader",
                    "Content length: " + connection.getContentLength()
                            + " type: " + connection.getContentType()
                            + " date: " + connection.getDate());

            // Reads at most 32 header fields and stops at the first index with no key after the
            // status line (index 0, which has none).
            for (int i = 0; i < 32; i++) {
                String headerKey = connection.getHeaderFieldKey(i);
                if (headerKey == null) {
                    if (i == 0) continue;
                    break;
                }
                String headerString = connection.getHeaderField(i);
                // -1 is the default returned when the field is missing or does not parse as a
                // date.
                long headerDate = connection.getHeaderFieldDate(headerKey, -1);
                if (headerDate == -1) {
                    Log.d("showHeader", "Header " + i
                            + ":  key: " + headerKey
                            + " value: " + headerString);
                } else {
                    Log.d("showHeader", "Header " + i
                            + ":  key: " + headerKey
                            + " value: " + headerString
                            + "  date: " + headerDate);
                }
            }
        }
    }

    private void logPhoneType() {

        if (telephonyManager == null) return;
        phoneType = telephonyManager.getPhoneType();
        // networkType starts out equal to the voice phone type.
        nCellType = phoneType;
        if (debugEnabled) Log.w("getPhoneType", "PhoneType (voice) " + phoneTypeName(phoneType) );

        if (debugEnabled) {
            if (telephonyManager.isConcurrentVoiceAndDataSupported()) {
                Log.v("getPhoneType", "Concurrent Voice and Data supported" );
            } else {
                Log.w("getPhoneType", "Concurrent Voice and Data not supported" );
            }
            if (telephonyManager.isDataEnabled()) {
                Log.v("getPhoneType", "Data is enabled" );
            } else {
                Log.w("getPhoneType", "Data is not enabled" );
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (debugEnabled) Log.i("getPhoneType", "NetworkSpecifier " + telephonyManager.getNetworkSpecifier());
            if (debugEnabled) Log.i("getPhoneType", "SimCarrierId " + telephonyManager.getSimCarrierId());
            if (debugEnabled) Log.i("getPhoneType", "SimCarrierIdName " + telephonyManager.getSimCarrierIdName());

        }

        // Forbidden PLMNs and the service state are read only with READ_PHONE_STATE granted.
        if (checkSelfPermission(READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

            String[] forbiddenPlmns = telephonyManager.getForbiddenPlmns();
            if (forbiddenPlmns != null) {
                for (String plmn : forbiddenPlmns) {
                    Log.i("getPhoneType", "Forbidden PLMNS: " + plmn + " " + carrierNameFor(plmn));
                }
            } else {
                Log.i("getPhoneType", "No forbidden PLMNS");
            }

            ServiceState serviceState = telephonyManager.getServiceState();

            if (debugEnabled) Log.i("getPhoneType", "Service State " + serviceState);

            if (carrierAggregationMethod != null ) {
                try {
                    // Called through reflection on the service state. Any failure, including a
                    // null service state, is caught and only logged.
                    boolean carrierAggregation = (boolean) carrierAggregationMethod.invoke(serviceState);
                    if (debugEnabled) {
                        if (carrierAggregation) {
                            Log.w("getPhoneType", "Using carrier aggregation");
                        } else {
                            Log.i("getPhoneType", "Not using carrier aggregation");
                        }
                    }
                } catch (Exception e2) {
                    Log.e("getPhoneType", "Exception ", e2);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                if ( serviceState != null ) {

                    if (debugEnabled) {
                        Log.i("getPhoneType", "CDMA SystemId:NetworkId " + serviceState.getCdmaSystemId() + ":" + serviceState.getCdmaNetworkId());
                        Log.i("getPhoneType", "ChannelNumber " + serviceState.getChannelNumber());

                        for (int bandwidth : serviceState.getCellBandwidths()) {
                            // The platform reports these bandwidths in kHz.
                            Log.i("getPhoneType", "CellBandWidth " + bandwidth + " kHz");
                        }

                        Log.i("getPhoneType", "DuplexMode " + duplexMode(serviceState.getDuplexMode()));
                        Log.i("getPhoneType", "IsManualSelection " + serviceState.getIsManualSelection());
                        Log.i("getPhoneType", "OperatorAlphaLong \"" + serviceState.getOperatorAlphaLong() + "\"");
                        Log.i("getPhoneType", "OperatorAlphaShort \"" + serviceState.getOperatorAlphaShort() + "\"");

                        // This sits inside the debug block, so networkOperator and the operator parse
                        // from the network are updated only while debugging is on.
                        networkOperator = serviceState.getOperatorNumeric();
                        Log.i("getPhoneType", "OperatorNumeric " + networkOperator);
                        if (networkOperator != null) parseOperator(networkOperator, false);
                        Log.i("getPhoneType", "Roaming indicator " + serviceState.getRoaming());
                        Log.i("getPhoneType", "Voice Service State " + serviceState.getState());
                    }

                } else {
                    Log.e("getPhoneType", "Service State is null");
                }
            }

        }
    }

    private void scheduleCellInfoCall(String sourceClass, int delaySeconds) {

        if (autoScanEnabled) {

            // Returns at once while a scan is pending, so repeated calls do not stack timers.
            if (isScanning)
                return;

            handler.removeCallbacks(getAllCellInfosTask);

            // A delay of 0 picks the default: 10 s when fixSpeed is above 2, otherwise 30 s. For
            // example, fixSpeed = 5 gives 10 s, posted as 10000 ms.
            if (delaySeconds == 0) delaySeconds = (fixSpeed > 2) ? 10 : 30;
            int milliseconds = delaySeconds * 1000;
            handler.removeCallbacks(getAllCellInfosTask);
            // Removing the callback first leaves exactly one pending getAllCellInfosTask.
            handler.postDelayed(getAllCellInfosTask, milliseconds);
            if (debugEnabled)
                Log.i(sourceClass, "Posting call to GetAllCellInfos from " + sourceClass + " " + delaySeconds + " sec");

            // Set after posting; further calls return early while it stays true.
            isScanning = true;
            // With refreshCellLocation set, this also asks the platform for a fresh cell location.
            if (refreshCellLocation) CellLocation.requestLocationUpdate();
        }
    }

    /**
     * The cell part is rebuilt only when newCell is true; otherwise the cached cellHeader is
     * reused and only the count and spinner change.
     */
    private void updateLine1(boolean newCell) {
        if (paused) {
            return;
        }
        StringBuilder builder = new StringBuilder(64);
        if (newCell) {
            long cid = -1;
            switch (nCellType) {
                default:
                    builder.append("PhoneType ");
                    builder.append(phoneType);
                    break;
                case TelephonyManager.PHONE_TYPE_NONE:    // 0
                    builder.append("No voice connection - no radio?");
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:    // 1
                    if (gsmLac > 0 && gsmCid > 0) {
                        builder.append("GSM  ");
                        if (mcc > 0 && mnc > 0) {
                            builder.append(mcc).append(":").append(mnc).append(" ");
                        }
                        builder.append(gsmLac).append(":").append(gsmCid);
                        cid = gsmCid;
                        if (gsmPsc >= 0 && gsmPsc != Integer.MAX_VALUE) {
                            builder.append(":").append(gsmPsc);
                        }
                    } else if (lteTac > 0 && cellIdentity > 0) {
                        builder.append("VoLTE ");
                        if (mcc > 0 && mnc > 0) {
                            builder.append(mcc).append(":").append(mnc).append(" ");
                        }
                        builder.append(lteTac).append(":").append(cellIdentity);
                        cid = cellIdentity;
                        if (ltePci >= 0 && ltePci != Integer.MAX_VALUE) {
                            builder.append(":").append(ltePci);
                        }
                    } else {
                        builder.append("No voice connection (GSM)");
                    }
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:    // 2
                    if (cdmaSystemId > 0
                            && cdmaNetworkId > 0
                            && cdmaBaseStationId > 0) {
                        builder.append("CDMA ");
                        builder.append(cdmaSystemId).append(":")
                                .append(cdmaNetworkId).append(":")
                                .append(cdmaBaseStationId);
                        // Pads short base station IDs so the rest of the line keeps its position.
                        if (cdmaBaseStationId < 1000) {
                            builder.append(" ");
                        }
                        cid = cdmaBaseStationId;
                    } else if (lteTac > 0 && cellIdentity > 0) {
                        builder.append("VoLTE ");
                        if (mcc > 0 && mnc > 0) {
                            builder.append(mcc).append(":").append(mnc).append(" ");
                        }
                        builder.append(lteTac).append(":").append(cellIdentity);
                        cid = cellIdentity;
                        if (ltePci >= 0 && ltePci != Integer.MAX_VALUE) {
                            builder.append(":").append(ltePci);
                        }
                    } else {
                        builder.append("No voice connection (CDMA)");
                    }
                    break;
                case TelephonyManager.PHONE_TYPE_SIP:    // 3
                    builder.append("SIP  ");
                    break;
            }

            if (cid != -1) {
                String cidHex = Long.toHexString(cid).toUpperCase(Locale.US);
                // Only one zero is added: 0x1F3 becomes "0x01F3", but 0xA becomes "0x0A".
                String scid = (cidHex.length() < 4) ? "0x0" + cidHex : "0x" + cidHex;
                builder.append(" (").append(scid).append(") ");
                // sectorDigit outside 0..3 would overflow DIRECTION_LABELS, so it falls back to
                // blanks.
                if ((sectorDigit >= 0) && (sectorDigit <= 3)) {
                    builder.append(DIRECTION_LABELS[sectorDigit]);
                } else {
                    builder.append("  ");
                }
                builder.append(" ");
                // Maps -1, 0, 1 to "R", " ", "L"; any other count shows a blank instead of
                // indexing out of range.
                builder.append((sectorShift < -1) || (sectorShift > 1) ? " " : SIDE_LABELS[sectorShift + 1]);
            }
            cellHeader = builder.toString();
        } else {
            builder.append(cellHeader);
        }
        builder.append(" (").append(cellLineCount).append(")");
        // The & 3 keeps the spinner index in 0..3 even once cellLocationSpinnerIndex wraps negative.
        int frameIndex = cellLocationSpinnerIndex++ & 3;
        String frame = SPINNER_FRAMES[frameIndex];
        builder.append(frame);
        String line1 = builder.toString();
        cellLocationView.setText(line1);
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
        networkCountryIso = telephonyManager.getNetworkCountryIso();
        networkOperator = telephonyManager.getNetworkOperator();
        networkOperatorName = telephonyManager.getNetworkOperatorName();

        // Shows a toast when the operator name reads "Searching for Service".
        if (networkOperatorName.equals("Searching for Service")) {
            showToast(networkOperatorName, Toast.LENGTH_LONG, 2);
        }

        if (debugEnabled) {
            Log.d("getRegisteredInfo", "NetworkOperator: \"" + networkOperator
                    + "\" NetworkOperatorName: \"" + networkOperatorName
                    + "\" NetworkCountryCode: \"" + networkCountryIso + "\"");
        }

        if (networkOperator != null) {
            parseOperator(networkOperator, false);    // set mcc & mnc
        }

        if (debugEnabled) {
            Log.d("getRegisteredInfo", "Network PhoneType: " + phoneTypeName(phoneType) + " MCC:MNC " + mcc + ":" + mnc);
        }

        // A non-zero result means the permission is missing; the network type is then left unread
        // and the LTE fields keep their old values.
        int permissionCheck = ContextCompat.checkSelfPermission(this, READ_PHONE_STATE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            Log.e("getRegisteredInfo", "Do not have READ_PHONE_STATE permission");
            return;
        }

        dataNetworkType = telephonyManager.getNetworkType();

        if (debugEnabled) Log.d("getRegisteredInfo", "Network Data: " + decodeNetworkType(dataNetworkType));
        // Outside LTE, the LTE fields go back to their sentinels so both LTE lines fall back to
        // the generation text instead of showing stale values.
        if (dataNetworkType != TelephonyManager.NETWORK_TYPE_LTE) {
            lteSignalStrength = Integer.MAX_VALUE;
            lteCqi = -1;
            lteRsrq = -1;
            lteRsrp = -1;
            lteRssnr = Integer.MAX_VALUE;
            lteTimingAdvance = -1;

            updateLteCellLine();
            updateLteSignalLine(true, false);

        } else {
            bIsLte = true;
        }
    }

    /**
     * The check runs on a new thread; only neighbouring pairs are compared, so a equal to c still
     * logs success.
     */
    private void lambdaThreadTest(int a, int b, int c, int d) {
        Runnable logTestRunnable = () -> {
            if ((a != b) && (b != c) && (c != d)) {
                Log.w("myMethodL", "myMethodL (lambda) works correctly: a "
                        + a + " b " + b + " c " + c + " d " + d);
            } else {
                Log.e("myMethodL", "myMethodL (lambda) failed: a "
                        + a + " b " + b + " c " + c + " d " + d);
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
        int nibbleCount = 6;
        int[] nibbles = new int[nibbleCount];
        int upper = (int) (cellIdentity >>> 8);
        // The kept value is at most 999*256+255 = 255999, below 2^18, so nibbles[5] is always 0 and
        // nibbles[4] is at most 3; the result is therefore below 0x4000.
        int kept = (int) (cellIdentity - (upper / 1000 * 1000 << 8));
        int i = 0;
        while (i++ < nibbleCount) {
            nibbles[i - 1] = kept & 0xf;
            kept >>>= 4;
        }
        // The result can be 0 when the four used nibbles are all zero; the caller shows it only
        // when it is positive.
        if ((nibbles[5] == 0) && (nibbles[1] == 0)) {
            return (nibbles[4] << 12) | (nibbles[0] << 8) | (nibbles[3] << 4) | nibbles[2];
        } else {
            return -1;
        }
    }

    private boolean isBatteryLineEnabled() {
        return batteryView != null && batteryView.getVisibility() == View.VISIBLE;
    }

    private void updateBatteryLine() {
        if (paused) {
            return;
        }
        StringBuilder builder = new StringBuilder(64);
        switch (batteryPlugged) {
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

        int frameIndex = batterySpinnerIndex++ & 3;
        String frame = SPINNER_FRAMES[frameIndex];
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
            Object object = timeStampTypeMethod.invoke(cellInfo);    // :int
            // A null int result is passed on as -1.
            int value = (object != null) ? ((Integer) object).intValue() : -1;
            Object timeStampText = timeStampTypeNameMethod.invoke(cellInfo, value);  // :String
            return (String) timeStampText;

        } catch (Exception e) {
            Log.e("getTimeStampType", "Exception", e);
            return null;
        }
    }

    private void updateLteCellLine() {
        if (paused) {
            return;
        }
        StringBuilder builder = new StringBuilder(64);
        // All three must be set for the LTE form; otherwise the line shows the generation and
        // MCC:MNC, falling back to the SIM values.
        if ((lteTac > 0) && (cellIdentity > 0) && (lteSignalStrength != Integer.MAX_VALUE)) {
            builder.append("LTE ");
            builder.append(cellMcc);
            builder.append(":");
            builder.append(cellMnc);
            builder.append(" ");
            builder.append(lteTac);
            builder.append(":");
            builder.append(cellIdentity);
            builder.append(" ");
            String hexCi = "(0x" + Long.toHexString(cellIdentity).toUpperCase(Locale.US)
                    + ") ";
            builder.append(hexCi).append(ltePci);

            // Flags are recomputed from cdmaSystemId and the operator name before the Verizon test
            // below.
            updateNetworkFlags(cdmaSystemId);

            if (isVerizon) {
                int enbId = decodeLteEnbId(cellIdentity);
                if (enbId > 0) {
                    builder.append(" (");
                    builder.append(enbId);
                    builder.append(")");
                }
            }
        } else {
            builder.append(networkGeneration(dataNetworkType)).append("G ");
            if ((cellMcc > 0) && (cellMnc > 0)) {
                builder.append(cellMcc).append(":").append(cellMnc);
            } else {  // Use SIM values
                builder.append(simMcc).append(":").append(simMnc).append(" (SIM)");
            }
        }
        builder.append(SPINNER_FRAMES[lteCellSpinnerIndex++ & 3]);
        String line11 = builder.toString();
        lteCellView.setText(line11);
        if (debugEnabled) {
            line11Text = line11;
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
        if (!hasWifiRtt) {
            Log.e("getWifiRtt", "bWifiRttSupported " + hasWifiRtt);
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
                lastRefreshSeconds = 2 + lastRefreshSeconds * 5 / 4;
            }

            Log.e("getWifiRtt", "WiFi startScan failed! " + lastRefreshSeconds + " sec");
            msg = rttLogPrefix + " RTT startScan failed";
            messageView.setText(msg);

            // With the count cleared, the retry delay is just lastRefreshSeconds.
            apCount = 0;
            if (hasRttPermission) {
                // Removing first keeps at most one pending retry; a successful scan schedules
                // nothing here.
                handler.removeCallbacks(scanRunnable);
                handler.postDelayed(scanRunnable, (lastRefreshSeconds + apCount) * 1000);
            }
        }
    }

    private void updateLteSignalLine(boolean log, boolean fromCellInfo) {
        if (paused) {
            return;
        }
        StringBuilder builder = new StringBuilder(64);
        if ((lteTac > 0) && (cellIdentity > 0) && (lteSignalStrength != Integer.MAX_VALUE)) {
            builder.append("LTE SS ");
            // The spaces keep columns aligned when a value has fewer digits.
            if (lteSignalStrength > -100) {
                builder.append(" ");
            }
            builder.append(lteSignalStrength);
            if (lteRsrp > -100) {
                builder.append(" ");
            }
            builder.append(" RP ");
            builder.append(lteRsrp);
            if (lteRsrq > -10) {
                builder.append(" ");
            }
            builder.append(" RQ ");
            builder.append(lteRsrq);
            builder.append(" SN ");
            if (lteRssnr != Integer.MAX_VALUE) {
                // Padding by range: 10 and up gets one space, 0..9 two, -9..-1 one, -10 and below
                // none; 5 prints as "  5.0".
                if (lteRssnr >= 10) {
                    builder.append(" ");
                } else if (lteRssnr >= 0) {
                    builder.append("  ");
                } else if (lteRssnr > -10) {
                    builder.append(" ");
                }
                builder.append((float) (lteRssnr));
            } else {
                builder.append("    *");
            }

            builder.append(" CQ ");
            if (lteCqi >= 0 && lteCqi != Integer.MAX_VALUE) {
                builder.append(lteCqi);
            } else {
                builder.append("*");
            }

            // Marks whether the values came from cell info (C) or signal strength (S).
            if (fromCellInfo) {
                builder.append(" (C) ");   // Cell Info
            } else {
                builder.append(" (S) ");   // Signal Strength Info
            }
        } else {
            if (debugEnabled) {
                Log.d("Line 12", "NO LTE: TAC " + lteTac + " CI " + cellIdentity + " SS "
                        + lteSignalStrength + " RP " + lteRsrp + " RQ " + lteRsrq
                        + " RSSNR " + lteRssnr);
            }
            builder.append(networkGeneration(dataNetworkType));
            builder.append("G ");
            builder.append(decodeNetworkType(dataNetworkType));
        }
        builder.append(SPINNER_FRAMES[lteSignalSpinnerIndex++ & 3]);
        String line12 = builder.toString();
        lteSignalView.setText(line12);
        if (debugEnabled && log) {
            Log.d("Line 11 & 12", line11Text + " " + line12);
        }
    }

    /**
     * Same check as lambdaThreadTest, but through an anonymous Runnable; only neighbouring pairs are
     * compared.
     */
    private void runnableThreadTest(int a, int b, int c, int d) {
        Runnable logTestRunnable = new Runnable() {
            @Override
            public void run() {
                if ((a != b) && (b != c) && (c != d)) {
                    Log.w("myMethodR", "myMethodR (runnable) works correctly: a "
                            + a + " b " + b + " c " + c + " d " + d);
                } else {
                    Log.e("myMethodR", "myMethodR (runnable) failed: a "
                            + a + " b " + b + " c " + c + " d " + d);
                }
            }
        };
        new Thread(logTestRunnable).start();
    }

    // Set the current status message, optionally keeping it as prefix
    private void setStatusText(String message, boolean set_prefix) {
        messageView.setText(message);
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

    private void updateNetworkFlags(int systemId) {
        // Reset first so flags from an earlier operator do not carry over.
        isVerizon = false;
        isUsCellular = false;
        isSprint = false;

        if (networkOperatorName.contains("Verizon")) {
            isVerizon = true;
        }
        if (networkOperatorName.contains("U.S. Cellular")) {
            isUsCellular = true;
        }
        if (networkOperatorName.contains("Sprint")) {
            isSprint = true;
        }

        // The numeric lists only add a flag: at most one is checked to a match, in the order U.S.
        // Cellular, Sprint, Verizon, and a name match stays set.
        if (findSortedIndex(systemId, US_CELLULAR_SIDS, US_CELLULAR_SIDS.length) >= 0) {
            isUsCellular = true;
        } else {
            if (findSortedIndex(systemId, SPRINT_SIDS, SPRINT_SIDS.length) >= 0) {
                isSprint = true;
            } else {
                if (findSortedIndex(systemId, VERIZON_SIDS, VERIZON_SIDS.length) >= 0) {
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
        switch (nCellType) {
            default:
                builder.append("PhoneType ");
                builder.append(phoneType);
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
        int frameIndex = signalSpinnerIndex++ & 3;
        String frame = SPINNER_FRAMES[frameIndex];
        builder.append(frame);
        String line2 = builder.toString();
        signalView.setText(line2);
        if (debugEnabled) {
            // Kept for logging; only stored while debug is on.
            line2Text = line2;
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
        gpsFix = providerName.compareTo(LocationManager.GPS_PROVIDER) == 0;
        fusedFix = providerName.compareTo(LocationManager.FUSED_PROVIDER) == 0;
        isNetworkFix = providerName.compareTo(LocationManager.NETWORK_PROVIDER) == 0;
        cellFlag = providerName.compareTo("cell") == 0;
        // Set only when the provider name matches none of the four names above.
        bWiFiFlag =     !gpsFix
                        && !fusedFix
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
        fixSpeed = -1.0F;
        if (location.hasSpeed())
            fixSpeed = location.getSpeed();
        fixBearing = -1.0F;
        if (location.hasBearing())
            fixBearing = location.getBearing();  // in degrees
        if (debugEnabled) {
            Log.v(tag, providerName + " " +
                    lastLatitude + " " + lastLongitude + " acc " + accuracy +
                    " alt " + altitude +
                    " vel " + fixSpeed +
                    " bea " + fixBearing);
        }
        if (gpsFix || fusedFix) {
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
                distanceMeters = distanceMeters(
                        lastKnownLat, lastKnownLon, lastLatitude, lastLongitude);
            }
            // Skip (up to 8 times in a row) fixes that moved less than a tenth of their accuracy
            if (distanceMeters < accuracy / 10 && (skippedFixCount++ < 8)) {
                // Near-duplicate fixes are dropped only when the previous accepted fix also came
                // from "gps" or "fused". A GNSS fix that follows a network or cell fix is always
                // kept, even if it barely moved.
                if (lastFixGps || lastFixFused) {
                    if (debugEnabled) {
                        Log.w(tag, "Ignoring location update " + Math.round(distanceMeters * 100.0) / 100.0 +
                                " < " + accuracy + "/10 " + skippedFixCount +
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
            skippedFixCount = 0;
            updateGpsLine(true);

            if (accuracy >= 0 || fixSpeed >= 0 || fixBearing != -1) {
                updateAccuracyLine(true);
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
                if (isWholeNumber(fixSpeed)) {
                    toWrite.append((int)fixSpeed);
                } else {
                    toWrite.append(fixSpeed);
                }
                toWrite.append(" bearing ");
                if (isWholeNumber(fixBearing)) {
                    toWrite.append((int)fixBearing);
                } else {
                    toWrite.append(fixBearing);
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
                        bWiFiFlag ? "wifi" :
                            cellFlag ? "cell" : "UNKNOWN";
                Log.v(tag, source + " " +
                        lastLatitude + " " + lastLongitude + " acc " + this.accuracy +
                        " deltaT " + (fixTime - lastUpdateTime) + " (Location Listener)");
            }
        }
        // Remembers this fix's provider so the next call can decide whether skipping is allowed.
        lastFixGps = gpsFix;
        lastFixFused = fusedFix;
        updateLine1(false);
        if (cdmaCoordsValid)
            updateBaseLine(2);
        if (cellLogEnabled && cellStream != null) {
            // The four provider flags compare against distinct names, and fusedFix is set only
            // when none of them match. Exactly one flag is true, so the order of this chain does
            // not change the result.
            final ExitReason changeReason =
                    gpsFix ?  ExitReason.GPS  :
                        bWiFiFlag ? ExitReason.WIFI :
                            isNetworkFix ? ExitReason.NETWORK :
                                cellFlag ? ExitReason.CELL :
                                    fusedFix ? ExitReason.FUSED : ExitReason.NOREASON;
            writeCellRow(changeReason);
        }
        if (centerOnFix) {
            recenterMap(tag, this.lastLatitude, this.lastLongitude);
        }
    }

    private int guessCdmaSectorDigit(int systemId, int baseStationId) {
        int sectorDigit = 0;
        updateNetworkFlags(systemId);
        // A zero system id or base station id returns 0 and leaves cidMask as it was.
        if (systemId != 0 && baseStationId != 0) {
            if (isVerizon || isSprint) {
                // Takes the sector from bits 8-11 of the base station id, e.g. 0x1234 gives 2.
                // cidMask records which bits held it.
                sectorDigit = (baseStationId >>> 8) & 0xF;
                cidMask = 0xF00;
            } else if (isUsCellular) {
                // Takes the low nibble, e.g. 0x1234 gives 4, which becomes 0 below because only
                // 1-3 are kept.
                sectorDigit = baseStationId & 0xF;
                cidMask = 0xF;
            } else {
                cidMask = 0x0;
                sectorDigit = 0;
            }
            String info = "sectorDigit (CDMA) " + sectorDigit + " for " + baseStationId +
                " (0x" + Integer.toHexString(baseStationId).toUpperCase(Locale.US) + ") ";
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
            this.mcc = mcc;
            this.mnc = mnc;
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
        if (lteEarfcn >= 0) {
            sb.append("LTE EARFCN ").append(lteEarfcn).append(" TA ");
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
        } else if (gsmArfcn >= 0 || gsmBsic >= 0) {
            sb.append("GSM ARFCN ").append(gsmArfcn).append(" BSIC ")
                    .append(gsmBsic).append(" TA ");
            if (gsmTimingAdvance < 0 || gsmTimingAdvance == Integer.MAX_VALUE) {
                sb.append(" *");
            } else {
                if (gsmTimingAdvance < 10) {
                    sb.append(" ");
                }
                sb.append(gsmTimingAdvance);
            }
            sb.append(" ");
        } else if (wcdmaUarfcn >= 0) {
            sb.append("WCDMA UARFCN ").append(wcdmaUarfcn).append(" ");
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
        sb.append(decodeNetworkType(dataNetworkType));
        if (debugEnabled) {
            sb.append(" ").append(cdmaSectorA)
                    .append(cellReadCount).append(" ").append(nrSignalCount)
                    .append(gpsReadCount).append(" ").append(cdmaSignalCount)
                    .append(cdmaCellCount).append(" ").append(cdmaCount)
                    .append(gpsLogCount);
        }
        // Rotating spinner character shows each refresh
        sb.append(SPINNER_FRAMES[(cellLineSpinnerIndex++) & 0x03]);
        String cellInfoLine = sb.toString();
        cellLineText.setText(cellInfoLine);
        if (log) {
            if (debugEnabled) {
                Log.d("Line 2 & 3", line2Text + " " + cellInfoLine);
            }
        }
        // The header is cleared after use so it appears in at most one debug log line.
        line2Text = "";
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void analyzeWifiScanResults(Context context, boolean afterRTT) {
        // Both counters are cleared on every call, including the early exits below.
        apCount = 0;
        rttResponderCount = 0;
        WifiManager wifiMan = wifiManager;
        if (wifiMan == null) {
            setStatusText("Can't get WifiManager!", true);
        } else {
            List<ScanResult> scanResults = wifiMan.getScanResults();
            if (scanResults == null) {
                final String text = rttLogPrefix + " RTT ScanResults null";
                messageView.setText(text);
            } else {
                apCount = scanResults.size();
                Log.w("analyzeWiFiScanResults", "ScanResults " + apCount + " WiFi APs " +
                        (afterRTT ? "(after) " : "(before) "));
                if (apCount == 0) {
                    final String text = rttLogPrefix + " RTT no WiFi APs found";
                    messageView.setText(text);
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
                            rttResponderCount++;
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
                        if (logWifiResults) {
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
                    if (rttResponderCount > 0) {
                        status += rttResponderCount + " RTT ";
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
                                    if (rttResponderCount == 0 || scanResult.is80211mcResponder()) {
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
                                if (checkPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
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
        if (gpsFix) {
            sb.append(" ");
        }

        sb.append(" ").append(latFormat.format(lastLatitude))
                .append(" ").append(lonFormat.format(lastLongitude));
        // Altitude is shown only for "gps" or "fused" fixes and only when non-negative. The -1
        // marker, like any real negative altitude, is hidden.
        if ((gpsFix || fusedFix) && altitude >= 0.0) {
            sb.append(" alt ").append(Math.round(altitude));
        }
        // Masking with 0x03 keeps the index in 0-3 even after the counter wraps negative, because
        // the low two bits of a negative int are still 0-3.
        sb.append(SPINNER_FRAMES[(gpsSpinnerIndex++) & 0x03]);
        final String gpsLine = sb.toString();
        gpsLineText.setText(gpsLine);
        if (logging) {
            if (debugEnabled) {
                // The last line text is kept only while debugging is on.
                line4Text = gpsLine;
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

  /**
   * Returns a sector digit 1..3 (or the CI's low bits), or 0 when the CI or PCI is negative. PCI
   * wins whenever it is nonzero; the CI guess is only logged against it. Example: PCI 301 gives
   * 301 % 3 + 1 = 2.
   */
  private int decodeLteSector(long cellIdentity, int pci) {
    int sectorL = pci % 3 + 1;
    if (cellIdentity >= 0L && pci >= 0)
    {
      // Only the low byte of the CI is used. Low bytes 1..9 fold into 1..3 (7 gives 1). Larger
      // bytes keep their low three bits (0x0B gives 3). Byte 0 gives 0, because Java's -1 % 3 is
      // -1.
      int sectorCi = (int) (cellIdentity & 0xffL);
      if (sectorCi <= 9)
      {
        sectorCi = (sectorCi - 1) % 3 + 1;
      }
      else
      {
        sectorCi &= 7;
      }
      if (sectorL != sectorCi) {
        Log.e("guessSectorDigit_LTE", "sector from CI: " + sectorCi + " sector from PCI: " + sectorL);
      } else {
        Log.i("guessSectorDigit_LTE", "sector from CI: " + sectorCi + " sector from PCI: " + sectorL);
      }
      // A PCI of 0 is treated as not decisive, so the CI-derived digit is kept only in that case.
      if (pci != 0) {
        sectorCi = sectorL;
      }
      sectorL = sectorCi;
    }
    else
    {
      sectorL = 0;
    }
    return sectorL;
  }

  private void processCdmaCellIdentity(CellIdentityCdma cellIdentityCdma, boolean registered, int cdmaIndex, int cellIndex) {
    String bsLabel = null;
    if (logCellDumps) {
      writeCellString("// " + logTag + " CDMA " + cellIndex + (registered ? " (reg " : " (not reg) ") + cellIdentityCdma + "\n");
    }

    int systemId = cellIdentityCdma.getSystemId();
    int networkId = cellIdentityCdma.getNetworkId();
    int basestationId = cellIdentityCdma.getBasestationId();
    // The base station's position, raw: quarter arc seconds.
    this.cdmaBsLatitude = cellIdentityCdma.getLatitude();
    this.cdmaBsLongitude = cellIdentityCdma.getLongitude();
    if (systemId == Integer.MAX_VALUE) {systemId = 0;}
    if (networkId == Integer.MAX_VALUE) {networkId = 0;}
    if (basestationId == Integer.MAX_VALUE) {basestationId = 0;}
    // CellIdentityCdma reports latitude and longitude in quarter arc-seconds. So the limits are
    // 90*3600*4 = 1296000 and 180*3600*4 = 2592000. Out-of-range values become the
    // Integer.MAX_VALUE "unavailable" marker that updateBaseLine tests for.
    if (this.cdmaBsLatitude > 1296000 || this.cdmaBsLatitude < -1296000) {
      this.cdmaBsLatitude = Integer.MAX_VALUE;
    }
    if (this.cdmaBsLongitude > 2592000 || this.cdmaBsLongitude < -2592000)
    {
      this.cdmaBsLongitude = Integer.MAX_VALUE;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      CharSequence operatorAlphaLong = cellIdentityCdma.getOperatorAlphaLong();
      CharSequence operatorAlphaShort = cellIdentityCdma.getOperatorAlphaShort();
      if (((operatorAlphaLong != null) && (operatorAlphaLong.length() > 0)) || ((operatorAlphaShort != null) && (operatorAlphaShort.length() > 0))) {
        Log.w(logTag, "Operator \"" + operatorAlphaLong + "\" aka \"" + operatorAlphaShort + "\"");
      }
    }
    // A registered cell with any zero ID is only logged and stored nowhere. Unregistered cells
    // still reach the else branch, but they only change state when registered and cdmaIndex
    // is 0.
    if (registered && (basestationId == 0 || networkId == 0 || systemId == 0)) {
      if (debugEnabled) {
        Log.e(logTag, "CDMA: " + " " + systemId + ":" + networkId + ":" + basestationId);
      }
    }
    else
    {
      if (registered && cdmaIndex == 0) {
        this.cdmaBaseStationId = basestationId;
        this.cdmaNetworkId = networkId;
        this.cdmaSystemId = systemId;

        this.wcdmaUarfcn = -1;
        this.gsmBsic = -1;
        this.gsmArfcn = -1;
        this.lteEarfcn = -1;

        this.gsmCid = 0;
        this.gsmLac = 0;
        this.gsmPsc = -1;

        this.nCellType = 2;
        updateLine1(true);
        // The location request is issued only for the first entry of the cell list, not for every
        // CDMA cell reported.
        if (cellIndex == 0)
        {
          this.baseCellRegistered = registered;
          this.baseFixRequested = false;
          requestMmapLocation(this.mcc, this.cdmaSystemId, this.cdmaNetworkId, this.cdmaBaseStationId, 2);
        }

        this.cdmaCoordsValid = convertCdmaLatLng(this.cdmaBsLatitude, this.cdmaBsLongitude);
        // The table lookup can only turn the validity flag on, never off. A failed lookup keeps
        // the result of the raw coordinate conversion.
        if (lookupCdmaLatLng(systemId, networkId, basestationId)) {this.cdmaCoordsValid = true;}

        this.sectorDigit = guessCdmaSectorDigit(this.cdmaSystemId, this.cdmaBaseStationId);
        if (this.cdmaCoordsValid)
        {
          bsLabel = makeCellId(2);
          if (debugEnabled) {
            Log.d(logTag, "Putting CDMA base on map from processCellInfos() " + bsLabel + " " + this.sectorDigit);
          }
        }
        else
        {
          if (debugEnabled) {
            Log.d(logTag, "Removing CDMA base from map from processCellInfos() " + bsLabel + " " + this.sectorDigit);
          }
        }

        showCdmaBaseOnMap(this.cdmaCoordsValid, this.sectorDigit, bsLabel);
        updateBaseLine(3);

        if ((cellFileEnabled) && (cellLogEnabled) && (this.cellStream != null))
        {
          writeCellRow(CellTracker.ExitReason.CELLINFO);
        }
      }

      if (debugEnabled) {
        Log.i(logTag, "CDMA " + cellIndex + (registered ? " (reg) " : " (not reg) ") + systemId + ":" + networkId + ":" + basestationId + " " + this.bsLatitude + " " + this.bsLongitude);
      }
    }
  }

  private void updateAccuracyLine(boolean newFix) {
    StringBuilder line5 = new StringBuilder(64);
    // Returns before touching any view while paused, so the display freezes at its last values.
    if (paused) {return;}
    int accuracyInt;
    if (newFix) {
      accuracyInt = (int) this.accuracy;
      line5.append("acc ");
      // Pads to three characters for values below 1000. A -1 accuracy (no fix) also gets two
      // spaces.
      if (accuracyInt < 10) {line5.append("  ");}
      else if (accuracyInt < 100) {line5.append(" ");}
      line5.append(accuracyInt);
      if ((this.gpsFix) || (this.fusedFix))
      {
        line5.append(" vel ");
        line5.append(this.speedFormat.format(this.fixSpeed));
        int bearingInt = (int) this.fixBearing;
        line5.append(" azi ");
        if (bearingInt < 10) {line5.append("  ");}
        else if (bearingInt < 100) {line5.append(" ");}
        line5.append(bearingInt);
      }
      line5.append(" ");
      // The header is cached so calls without a new fix can redraw the line with the last fix's
      // values.
      this.accuracyPart = line5.toString();
    }
    else
    {
      line5.append(this.accuracyPart);
    }
    if ((this.observedSatelliteCount > 0) || (this.usedSatelliteCount > 0))
    {
      line5.append("Sat ");
      line5.append(this.usedSatelliteCount);
      line5.append("/");
      line5.append(this.observedSatelliteCount);
    }
    // The & 0x3 keeps the index in 0..3 even after accuracySpinnerIndex overflows to negative values.
    line5.append(SPINNER_FRAMES[this.accuracySpinnerIndex++ & 0x3]);
    String line5str = line5.toString();
    this.accuracyView.setText(line5str);
    if ((newFix) && (debugEnabled))
    {
      line5.append(" (dR " + (int) this.distanceMeters + ")");
      line5str = line5.toString();
      Log.d("Line 4 & 5", this.line4Text + " " + line5str);
    }
    this.line4Text = "";
  }

  private String carrierNameFor(String simOp) {
    String carrierName;
    // Keys are MCC and MNC concatenated. A null simOp throws NullPointerException from the string
    // switch, and unknown codes are returned with the code in parentheses.
    switch (simOp) {
      case "310120":
      case "311940":
      case "312530":
        carrierName = "Sprint";
        break;
      case "310410":
        carrierName = "AT&T";
        break;
      case "311220":
      case "311580":
        carrierName = "US Cellular";
        break;
      case "310260":
        carrierName = "T-Mobile";
        break;
      case "311710":
        carrierName = "Northeast";
        break;
      case "311480":
      case "312770":
        carrierName = "Verizon";
        break;
      case "312710":
        carrierName = "Great North Woods";
        break;
      case "313100":
        carrierName = "First Responders Network";
        break;
      default:
        carrierName = "unknown (" + simOp + ")";
    }
    return carrierName;
  }

  private boolean simOperatorChanged() {
    if (this.telephonyManager == null) {
      return false;
    }
    // Returns true only when the operator string differs from the stored one, and stores the new
    // value. Repeated calls with an unchanged SIM return false.
    String newSimOperator = this.telephonyManager.getSimOperator();
    if (newSimOperator.equals(this.simOperator)) {
      return false;
    }
    this.simOperator = newSimOperator;
    return true;
  }

  private void processGsmCellIdentity(CellIdentityGsm gsm, boolean registered, int gsmIndex, int cellIndex) {
    String bsLabel = null;

    if (logCellDumps) {
      writeCellString("// processCellIdentity Gsm GSM  " + cellIndex + (registered ? " (reg) " : " (not reg) ") + gsm + "\n");
    }
    int mcc;
    int mnc;
    // Before API 28 the int getters are used. From 28 on, the string getters are parsed with
    // Integer.MAX_VALUE as the default, so both paths share the same "unavailable" marker tested
    // below.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
    {
      mcc = gsm.getMcc();
      mnc = gsm.getMnc();
    }
    else
    {
      String mccString = gsm.getMccString();
      String mncString = gsm.getMncString();
      mcc = parseIntOrDefault(mccString, Integer.MAX_VALUE);
      mnc = parseIntOrDefault(mncString, Integer.MAX_VALUE);

      Log.w("processCellIdentity Gsm", "MCC " + mcc + " MNC " + mnc);
    }

    int gsmCid = gsm.getCid();
    int gsmLac = gsm.getLac();

    if ((mcc != Integer.MAX_VALUE) && (mnc != Integer.MAX_VALUE))
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      {
        CharSequence operatorAlphaLong = gsm.getOperatorAlphaLong();
        CharSequence operatorAlphaShort = gsm.getOperatorAlphaShort();
        if (((operatorAlphaLong != null) && (operatorAlphaLong.length() > 0)) || ((operatorAlphaShort != null) && (operatorAlphaShort.length() > 0))) {
          Log.w("processCellIdentity Gsm", "Operator \"" + operatorAlphaLong + "\" aka \"" + operatorAlphaShort + "\"");
        }
      }
      // ARFCN and BSIC are taken only from the first entry of the list, and only when
      // gsmIndex is 0.
      if ((cellIndex == 0) && (gsmIndex == 0)) {
        this.cdmaBaseStationId = 0;
        this.cdmaNetworkId = 0;
        this.cdmaSystemId = 0;
        this.wcdmaUarfcn = -1;
        this.lteEarfcn = -1;
        this.gsmBsic = -1;
        this.gsmArfcn = -1;

        this.gsmArfcn = gsm.getArfcn();
        this.gsmBsic = gsm.getBsic();
        if (debugEnabled) {
          Log.w("processCellIdentity Gsm", "(GSM) " + "ARFCN " + this.gsmArfcn + " BSIC " + this.gsmBsic + " (get method)");
        }
      }

      // Zero MCC or MNC is turned into -1 only after the validity test above. So a zero here still
      // passes that test but is stored as -1.
      if (mcc == 0) {mcc = -1;}
      if (mnc == 0) {mnc = -1;}
      if (gsmLac == Integer.MAX_VALUE) {gsmLac = -1;}
      if (gsmCid == Integer.MAX_VALUE) {gsmCid = -1;}

      // An out-of-range LAC (above 65535) or CID (65535 or more) is only logged. The cell is still
      // processed below as long as neither is -1.
      if (registered && ((gsmLac == -1) || (gsmCid == -1) || (gsmLac > 65535) || (gsmCid >= 65535)))
      {
        if (debugEnabled) {
          Log.w("processCellIdentity Gsm", "BAD GSM MCC " + mcc + " MNC " + mnc + " LAC " + gsmLac + " CID " + gsmCid);
        }
      }

      if ((gsmLac != -1) && (gsmCid != -1))
      {
        if (debugEnabled) {
          Log.i("processCellIdentity Gsm", "GSM  " + cellIndex + (registered ? " (reg) " : " (not reg) ") + "MCC " + mcc + " MNC " + mnc + " LAC " + gsmLac + " CID " + gsmCid + " ARFCN " + this.gsmArfcn + " BSIC " + this.gsmBsic);
        }

        if (registered && gsmIndex == 0)
        {
          this.cellMcc = mcc;
          this.cellMnc = mnc;

          this.gsmLac = gsmLac;
          this.gsmCid = gsmCid;
          this.gsmPsc = -1;

          this.nCellType = 1;
          boolean found = lookupGsmLatLng(mcc, mnc, gsmLac, gsmCid);
          if (found)
          {
            this.sectorDigit = guessGsmSectorDigit(this.gsmCid);
            if (this.gsmBaseKnown)
            {
              bsLabel = makeCellId(1);
              if (debugEnabled) {
                Log.d("processCellIdentity Gsm", "Putting GSM base on map from processCellInfos() " + bsLabel + " " + this.sectorDigit);
              }
            }
            else {
              if (debugEnabled) {
                Log.d("processCellIdentity Gsm", "Removing GSM base from map from processCellInfos() " + bsLabel + " " + this.sectorDigit);
              }
            }

            showGsmBaseOnMap(this.gsmBaseKnown, this.sectorDigit, bsLabel);
          }
          else if (debugEnabled) {
            Log.w("processCellIdentity Gsm", "Not found in GSM base station table " + this.cellMcc + ":" + this.cellMnc + " " + this.gsmLac + ":" + this.gsmCid + " (" + baseStationCount + ")");
          }
          updateLine1(true);
          updateBaseLine(1);

          if ((cellFileEnabled) && (cellLogEnabled) && (this.cellStream != null)) {
            writeCellRow(ExitReason.CELLINFO);
          }
        }

        // Issued for the first cell entry whether registered or not; baseCellRegistered records which
        // it was.
        if (cellIndex == 0)
        {
          this.baseCellRegistered = registered;
          this.baseFixRequested = false;
          requestMmapLocation(mcc, mnc, gsmLac, gsmCid, 1);
        }
      }
    } else {

      if (registered) {
        Log.e("processCellIdentity Gsm", "Ignoring worthless GSM ID " + gsm);
      } else if (debugEnabled) {
        Log.w("processCellIdentity Gsm", "Ignoring worthless GSM ID " + gsm);
      }
    }
  }

  private void updateBaseLine(int networkType) {
    if (paused) return;
    StringBuilder builder = new StringBuilder(64);
    switch (networkType) {
      case 1:
        // Shows mcc:mnc under the "MCC:MNC" label only when both are set and
        // networkOperator is longer than 3 characters. Otherwise the operator name is shown.
        if ((this.mcc >= 0) && (this.mnc >= 0))
        {
          if (this.networkOperator.length() > 3)
          {
            builder.append("MCC:MNC ");
            builder.append(this.mcc);
            builder.append(":");
            builder.append(this.mnc);
          }
          else {
            builder.append("NetworkOperator ");
            builder.append(this.networkOperator);
          }
        }
        else {
          builder.append("NetworkOperator ");
          builder.append(this.networkOperator);
        }
        builder.append(" ");
        builder.append(this.networkOperatorName);
        break;
      case 2:
      case 3:
        if (this.cdmaCoordsValid) {
          builder.append("BASE ");
          builder.append(this.latFormat.format(this.bsLatitude));
          builder.append(" ");
          builder.append(this.lonFormat.format(this.bsLongitude));
          // 0.0 in either last coordinate counts as "no position yet", so distance and direction
          // are left off.
          if ((lastLatitude != 0.0D) && (lastLongitude != 0.0D) && ((this.gpsFix) || (this.fusedFix)))
          {
            int distance = (int) CellTracker.this.distanceMeters(lastLatitude, lastLongitude, this.bsLatitude, this.bsLongitude);
            String direction = CellTracker.this.compassDirection(lastLatitude, lastLongitude, this.bsLatitude, this.bsLongitude);
            builder.append(" d ");
            builder.append(distance);
            builder.append(" ");
            builder.append(direction);
          }
          if (this.bsLatLonAdjusted) builder.append(" (FXD)");
          if (this.cdmaBsValid) builder.append(" (TBL)");
          // The break sits inside the if, so the invalid case falls through to the fallback text
          // below.
          break;
        }
        // No valid base coordinates: "N/A" when both raw values are 0 or unavailable, otherwise
        // the raw out-of-range values are shown as BAD.
        if (((this.cdmaBsLatitude == 0) || (this.cdmaBsLatitude == Integer.MAX_VALUE)) && ((this.cdmaBsLongitude == 0) || (this.cdmaBsLongitude == Integer.MAX_VALUE)))
        {
          builder.append("BASE ");
          builder.append("N/A");
        }
        else {
          builder.append("BAD ");
          builder.append("(LAT ");
          builder.append(this.cdmaBsLatitude);
          builder.append(" LONG ");
          builder.append(this.cdmaBsLongitude);
          builder.append(")");
        }
    }

    builder.append(SPINNER_FRAMES[(this.baseSpinnerIndex++ & 0x3)]);
    String line6 = builder.toString();
    this.baseView.setText(line6);
    if (debugEnabled)
    {
      if (networkType == 2) line6 = line6 + " (Lat/Lon Raw " + this.cdmaBsLatitude + " " + this.cdmaBsLongitude + ")";
      Log.d("Line 6", line6);
    }
  }

  private boolean checkPlayServices() {
    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
    int status = apiAvailability.isGooglePlayServicesAvailable(this.getBaseContext());
    // Any nonzero status counts as failure. The dialog, shown only when offered, uses request code
    // 9000, and the caller gets false either way.
    if (status != 0) {
      Log.w("checkGooglePlayServices", "status " + status + " (expecting 0)");
      Log.e("checkGooglePlayServices", apiAvailability.getErrorString(status));
      if (apiAvailability.isUserResolvableError(status)) {
        Dialog errorDialog = apiAvailability.getErrorDialog(this, status, 9000);
        if (errorDialog != null) errorDialog.show();
      }
      return false;
    }
    return true;
  }

  /**
   * Must run after the layout is set. findViewById returns null before that, and the update
   * methods call setText on these fields without null checks.
   */
  private void initializeTextViews() {
    if (debugEnabled) Log.d("initializetxt", "in [initializetxt()]...");
    this.cellLocationView = ((TextView) findViewById(R.id.txt_message_1));
    this.signalView = ((TextView) findViewById(R.id.txt_message_2));
    this.cellLineText = ((TextView) findViewById(R.id.txt_message_3));
    this.gpsLineText = ((TextView) findViewById(R.id.txt_message_4));
    this.accuracyView = ((TextView) findViewById(R.id.txt_message_5));
    this.baseView = ((TextView) findViewById(R.id.txt_message_6));
    this.cdmaGsmText = ((TextView) findViewById(R.id.txt_message_7));
    this.cellTextView= ((TextView) findViewById(R.id.txt_message_8));
    this.ipView = ((TextView) findViewById(R.id.txt_message_9));
    this.batteryView = ((TextView) findViewById(R.id.txt_message_10));
    this.lteCellView = ((TextView) findViewById(R.id.txt_message_11));
    this.lteSignalView = ((TextView) findViewById(R.id.txt_message_12));
    this.messageView = ((TextView) findViewById(R.id.txt_message_13));
  }

  private void processLteCellIdentity(CellIdentityLte lte, boolean registered, int lteIndex, int cellIndex) {
    if (logCellDumps) {
      writeCellString("// processCellIdentity Lte LTE   " + cellIndex + (registered ? " (reg) " : " (not reg) ") + lte + "\n");
    }
    int mcc;
    int mnc;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      mcc = lte.getMcc();
      mnc = lte.getMnc();
    }
    else {
      String mccString = lte.getMccString();
      String mncString = lte.getMncString();
      mcc = parseIntOrDefault(mccString, Integer.MAX_VALUE);
      mnc = parseIntOrDefault(mncString, Integer.MAX_VALUE);

      Log.w("processCellIdentity Lte", "MCC " + mcc + " MNC " + mnc);
    }
    this.parsedTac = lte.getTac();
    this.parsedCellId = lte.getCi();
    this.parsedPci = lte.getPci();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
    {
      CharSequence operatorAlphaLong = lte.getOperatorAlphaLong();
      CharSequence operatorAlphaShort = lte.getOperatorAlphaShort();
      if (((operatorAlphaLong != null) && (operatorAlphaLong.length() > 0)) || ((operatorAlphaShort != null) && (operatorAlphaShort.length() > 0))) {
        Log.w("processCellIdentity Lte", "Operator \"" + operatorAlphaLong + "\" aka \"" + operatorAlphaShort + "\"");
      }
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
    {
      int bandwidth = lte.getBandwidth();
      if (bandwidth != Integer.MAX_VALUE) {
        Log.e("processCellIdentity Lte", "Bandwidth " + bandwidth + " kHz");
      }
    }
    // getBands exists only from API 30; bandwidth (kHz, or Integer.MAX_VALUE when unknown) exists
    // from API 28.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
    {
      int[] bands = lte.getBands();
      for (int band : bands) {
        Log.e("processCellIdentity Lte", "Band " + band);
      }
    }
    // EARFCN is recorded only from the registered serving cell; neighbour cells leave lteEarfcn
    // unchanged.
    if ((registered) && (lteIndex == 0)) {
      this.wcdmaUarfcn = -1;
      this.gsmBsic = -1;
      this.gsmArfcn = -1;

      this.lteEarfcn = lte.getEarfcn();
    }
    if (mcc == Integer.MAX_VALUE) {mcc = -1;}
    if (mcc == 0) { mcc = -1; }
    if (mnc == Integer.MAX_VALUE) {mnc = -1;}
    if (this.parsedTac == Integer.MAX_VALUE) {this.parsedTac = -1;}
    if (this.parsedCellId == Integer.MAX_VALUE) {this.parsedCellId = -1L;}
    if (this.parsedPci == Integer.MAX_VALUE) {this.parsedPci = -1;}
    // 0..503 is the valid LTE PCI range. A zero MCC is treated as unavailable like
    // Integer.MAX_VALUE, while a zero MNC is kept.
    if ((registered) && ((mcc == -1) || (mnc == -1) || (this.parsedTac == -1) || (this.parsedCellId == -1L) || (this.parsedPci < 0) || (this.parsedPci > 503)))
    {
      if (CellTracker.this.debugEnabled) {
        Log.w("processCellIdentity Lte", "BAD LTE ID MCC " + mcc + " MNC " + mnc + " TAC " + this.parsedTac + " CI " + this.parsedCellId + " PCI " + this.parsedPci + " EARFCN " + this.lteEarfcn);
      }
    }
    else
    {
      // Unregistered cells skip the PCI range test, so an out-of-range PCI from a neighbour cell
      // still reaches the location request.
      if ((mcc != -1) && (mnc != -1) && (this.parsedTac != -1) && (this.parsedCellId != -1L))
      {
        if (CellTracker.this.debugEnabled) {
          Log.i("processCellIdentity Lte", "LTE  " + cellIndex + (registered ? " (reg) " : " (not reg) ") + "MCC " + mcc + " MNC " + mnc + " TAC " + this.parsedTac + " CI " + this.parsedCellId + " PCI " + this.parsedPci + " EARFCN " + this.lteEarfcn);
        }
        if ((registered) && (lteIndex == 0)) {
          this.cellMcc = mcc;
          this.cellMnc = mnc;

          this.lteTac = this.parsedTac;
          this.cellIdentity = this.parsedCellId;
          this.ltePci = this.parsedPci;

          // Skipped when CDMA base coordinates are valid, so the LTE operator line does not
          // overwrite the CDMA base line.
          if (!this.cdmaCoordsValid) {
            updateBaseLine(1);
          }
          boolean bsFound = lookupLteLatLng(this.cellMcc, this.cellMnc, this.lteTac, this.cellIdentity);
          if (bsFound)
          {
            // ltePci holds the PCI at this point, having been copied from parsedPci above.
            this.antennaIndex = decodeLteSector(this.cellIdentity, this.ltePci);
            String bsLabel = null;
            if (this.lteBaseKnown)
            {
              bsLabel = makeCellId(4);
              if (debugEnabled) Log.d("processCellIdentity Lte", "Putting LTE base on map from processCellInfos() " + bsLabel + " " + this.antennaIndex);
            }
            else {
              if (debugEnabled) Log.d("processCellIdentity Lte", "Removing LTE base on map from processCellInfos() " + bsLabel + " " + this.antennaIndex);
            }
            showLteBaseOnMap(this.lteBaseKnown, this.antennaIndex, bsLabel);
          }
          else if (debugEnabled) {
            Log.w("processCellIdentity Lte", "Not found in LTE base station table " + this.cellMcc + ":" + this.cellMnc + " " + this.lteTac + ":" + this.cellIdentity + " (" + baseStationCount + ")");
          }
        }

        // Unlike the GSM and CDMA paths, this requests a location for every entry with
        // lteIndex 0, not only the first one in the list.
        if (lteIndex == 0)
        {
          this.lteCellRegistered = registered;
          this.lteFixRequested = false;
          requestMmapLocation(mcc, mnc, this.parsedTac, this.parsedCellId, 4);
        }
      }
    }
  }

    // networkType here: 1 = GSM/WCDMA, 2 = CDMA, 4 = LTE; status 0 means position is known
    private void showCellLine(int status, int networkType) {
        StringBuilder builder = null;
        String pendingI = " L";
        String regI = " R";
        CharSequence text = null;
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
        if (status == 0) {
            if (networkType == 4) {
                // LTE
                if ((lteLatitude == 0.0d) && (lteLongitude == 0.0d))
                    return;
                builder.append(latFormat.format(lteLatitude));
                builder.append(" ");
                builder.append(lonFormat.format(lteLongitude));
                builder.append(" s ");
                builder.append(lteMmapRange);
                builder.append(lteCellRegistered ? regI : " N");
                builder.append(lteFixRequested ? pendingI : " I");
            } else {
                // CDMA or GSM
                if ((cdmaLatitude == 0.0d) && (cdmaLongitude == 0.0d))
                    return;
                builder.append(latFormat.format(cdmaLatitude));
                builder.append(" ");
                builder.append(lonFormat.format(cdmaLongitude));
                builder.append(" s ");
                builder.append(cellMmapRange);
                builder.append(baseCellRegistered ? regI : " N");
                builder.append(baseFixRequested ? pendingI : " I");
            }
        } else {
            // Status codes 0..10 index CellStatusNames. Any other code is printed in brackets, for
            // example " (12)".
            if ((networkType == 4)
                    && (status >= 0) && (status <= 10))
                builder.append(statusNames[status]);
            else if ((status >= 0) && (status <= 10))
                builder.append(statusNames[status]);
            else {
                builder.append(" (");
                builder.append(status);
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
        // For example, lookupSpinnerIndex 5 gives 5 & 3 = 1, which is " /".
        builder.append(SPINNER_FRAMES[(lookupSpinnerIndex++) & 3]);
        text = builder.toString();
        if (networkType == 4) {
            cellTextView.setText(text);
            if (debugEnabled)
                Log.d(hd, text.toString());
        }
        else {
            cdmaGsmText.setText(text);
            if (debugEnabled)
                Log.d(hd, text.toString());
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

    private boolean is2gNetwork(int networkType) {
        // A known type is tested as is; 0 (unknown) asks the platform, which needs READ_PHONE_STATE.
        if (!isZero(networkType) || checkPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            switch (isZero(networkType) ? telephonyManager.getNetworkType() : networkType) {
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
    private void processNrCell(CellIdentityNr ident, boolean isRegistered, int nrIndex, int cellIndex) {
        String mccString = null;
        String mncString = null;
        int thisMcc = 0;
        int thisMnc = 0;

        if (debugEnabled) {
            Log.i(logTag, "NR  " + cellIndex
                    + (isRegistered ? " (reg) " : " (not reg) ")
                    + ident
                    + " ******************************************** ");
        }
        if (logCellDumps)
            writeCellString("// " + logTag
                    + " NR   " + cellIndex
                    + (isRegistered ? " (reg) " : " (not reg) ")
                    + ident
                    + "\n");

        mccString = ident.getMccString();
        mncString = ident.getMncString();
        thisMcc = parseIntOrDefault(mccString, Integer.MAX_VALUE);
        thisMnc = parseIntOrDefault(mncString, Integer.MAX_VALUE);
        Log.w(logTag, "MCC " + thisMcc +" MNC " + thisMnc);

        parsedTac = ident.getTac();
        parsedCellId = ident.getNci();
        parsedPci = ident.getPci();

        CharSequence operatorLong = ident.getOperatorAlphaLong();
        CharSequence operatorShort = ident.getOperatorAlphaShort();
        if ((operatorLong != null && operatorLong.length() > 0) || (operatorShort != null && operatorShort.length() > 0))
            Log.e(logTag, "Operator \"" + operatorLong + "\" aka \"" + operatorShort + "\"");

        // For a cell that is not registered, a PCI outside the NR range 0..1007 is only logged
        // here; the later checks drop such a cell only when an identity field is -1.
        if (!isRegistered && ((parsedPci < 0) || (parsedPci > 1007))
                && debugEnabled)
            Log.w(logTag, "Bad NR PCI " + parsedPci + " ?");
        // Clears the channel numbers of the other radio types so that only the NR ARFCN is current
        // for the serving cell.
        if (isRegistered && nrIndex == 0) {
            lteEarfcn = -1;
            wcdmaUarfcn = -1;
            gsmBsic = -1;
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
        if (parsedTac == Integer.MAX_VALUE)
            parsedTac = -1;
        if (parsedCellId == Long.MAX_VALUE)
            parsedCellId = -1L;
        if (parsedPci == Integer.MAX_VALUE)
            parsedPci = -1;

        // A registered NR cell must have MCC, MNC, TAC, NCI and a PCI in 0..1007, or it is dropped
        // before any field is stored.
        if (isRegistered && ((thisMcc == -1) || (thisMnc == -1)
                || (parsedCellId == -1L) || (parsedTac == -1) || ((parsedPci < 0) || (parsedPci > 1007)))) {
            if (debugEnabled)
                Log.w(logTag, "BAD NR ID MCC " + thisMcc
                        + " MNC " + thisMnc
                        + " TAC " + parsedTac
                        + " CI " + parsedCellId
                        + " PCI " + parsedPci
                        + " NRARFCN " + nrArfcn);

            return;
        }

        // Cells that are not registered are skipped silently when any identity value other than
        // the PCI is unknown.
        if ((thisMcc == -1) || (thisMnc == -1)
                || (parsedTac == -1) || (parsedCellId == -1L))
            return;

            if (debugEnabled)
                Log.i(logTag, "Nr  " + + cellIndex
                        + (isRegistered ? " (reg) " : " (not reg) ")
                        + "MCC " + thisMcc
                        + " MNC " + thisMnc
                        + " TAC " + parsedTac
                        + " NCI " + parsedCellId
                        + " PCI " + parsedPci
                        + " NRARFCN " + nrArfcn
                );

        // Only the registered cell with nrIndex 0 overwrites the stored identity. Here cellMnc
        // receives the MNC and ltePci receives the PCI.
        if (isRegistered && (nrIndex == 0)) {
            cellMcc = thisMcc;
            cellMnc = thisMnc;
            lteTac = parsedTac;
            cellIdentity = parsedCellId;
            ltePci = parsedPci;
            if (!cdmaCoordsValid) {
                updateBaseLine(1);
            }
            boolean haveLatLon = lookupLteLatLng(cellMcc, cellMnc, lteTac, cellIdentity);
            if (haveLatLon) {
                antennaIndex = decodeLteSector(cellIdentity,ltePci);
                String sectorId = null;
                // The base is drawn only in airplane mode. Otherwise sectorId stays null and
                // showBaseOnMap takes the clearing path.
                if (lteBaseKnown) {
                    sectorId = makeCellId(7);
                    if (debugEnabled)
                        Log.d(logTag, "Putting NR base on map from processCellInfos() " + sectorId + " " + antennaIndex);
                } else {
                    if (debugEnabled)
                        Log.d(logTag, "Removing NR base on map from processCellInfos() " + sectorId + " " + antennaIndex);
                }
                showLteBaseOnMap(lteBaseKnown, antennaIndex, sectorId);
            } else {
                if (debugEnabled)
                    Log.w(logTag, "Not found in NR base station table "
                            + cellMcc + ":" + cellMnc + " " + lteTac + ":" + cellIdentity + " (" + baseStationCount + ")");
            }
        }
        // This uses the stored fields, not this cell's locals. For a nrIndex 0 cell that is not
        // registered, it passes the identity last stored from a registered cell.
        if (nrIndex == 0) {
            requestMmapLocation(cellMcc, cellMnc, lteTac, cellIdentity, 7);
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
            sb.append(mcc);
            sb.append(":");
            sb.append(mnc);
            if (simMcc != mcc || simMnc != mnc) {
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
        return ContextCompat.checkSelfPermission(this, permission);
    }

    private boolean is3gNetwork(int networkType) {
        // A known type is tested as is; 0 (unknown) asks the platform, which needs READ_PHONE_STATE.
        if (!isZero(networkType) || checkPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            switch (isZero(networkType) ? telephonyManager.getNetworkType() : networkType) {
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
                                  int wcdmaIndex, int cellIndex) {

        int thisMcc = 0;
        int thisMnc = 0;
        String mccString = null;
        String mncString = null;

        int thisLac = 0;
        int thisCid = 0;
        int thisPsc = 0;

        if (logCellDumps) {
            writeCellString("// " + logTag
                    + " WCDMA " + cellIndex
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

        // Only the registered cell with wcdmaIndex 0 sets the channel. The other channel fields are
        // reset so that just the UARFCN stays valid.
        if (isRegistered && (wcdmaIndex == 0)) {
            lteEarfcn = -1;
            wcdmaUarfcn = -1;
            gsmBsic = -1;
            gsmArfcn = -1;
            wcdmaUarfcn = cell.getUarfcn();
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
                Log.i(logTag, "WCDMA " + cellIndex
                        + (isRegistered ? " (reg) " : " (not reg) ")
                        + " LAC " + thisLac + " CID " + thisCid + " PSC " + thisPsc);

        if (isRegistered && (wcdmaIndex == 0)) {
            cellMcc = thisMcc;
            cellMnc = thisMnc;
            gsmLac = thisLac;
            gsmCid = thisCid;
            gsmPsc = thisPsc;
            // Setting networkType to 1 and zeroing the CDMA IDs makes showCellLine print the
            // LAC:CID of this cell in place of stale CDMA values.
            this.nCellType = 1; // shown as GSM on the cell line
            cdmaBaseStationId = 0;
            cdmaNetworkId = 0;
            cdmaSystemId = 0;
            updateLine1(true);
            updateBaseLine(1);

            // A row is written only while file output and cell logging are both on and a stream is
            // open.
            if (cellFileEnabled && cellLogEnabled && (cellStream != null))
                writeCellRow(ExitReason.CELLINFO);
        }

        // Runs for every cell with wcdmaIndex 0, registered or not, using this cell's own values,
        // which may still be -1 for the MCC or MNC.
        if (wcdmaIndex == 0) {
            requestMmapLocation(thisMcc, thisMnc, thisLac, thisCid, 5);
        }
    }

    private void showLteBaseOnMap(boolean show, int direction, String sectorId) {
        if (show) {
            // A null sectorId is only logged; it is still passed on to the overlay.
            if (sectorId == null)
                Log.e("showLteBaseOnMap", "null ID " );
            showLOverlay(towerLatitude, towerLongitude, sectorId, direction);
        } else {
            clearLOverlay();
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

    private boolean is4gNetwork(int networkType) {
        // A known type is tested as is; 0 (unknown) asks the platform, which needs READ_PHONE_STATE.
        if (!isZero(networkType) || checkPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            switch (isZero(networkType) ? telephonyManager.getNetworkType() : networkType) {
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

    private void processCdmaInfo(CellInfoCdma info, int cellIndex, int cdmaIndex) {
        boolean isRegistered = info.isRegistered();
        CellIdentityCdma ident = info.getCellIdentity();
        CellSignalStrengthCdma css = info.getCellSignalStrength();
        // The identity is handled before the signal strength.
        processCdmaCellIdentity(ident, isRegistered, cdmaIndex, cellIndex);
        processCdmaSignal(css, isRegistered, cdmaIndex, cellIndex);
    }

    private void showLteOnMap(boolean show, int direction, String sectorId, long cellId) {
        if (debugEnabled)
            Log.v("showLteMmap",
                    (show ? "known " : "unknown")
                            + " direction: " + direction
                            + " ID: " + sectorId
                            + " CID: " + cellId);
        if (show) {
            // Zero coordinates are only logged; the overlay is still drawn at them.
            if ((lteLatitude == 0.0d) || (lteLongitude == 0.0d))
                Log.e("showLteMmap", lteLatitude + " " + lteLongitude);
            showFOverlay(lteLatitude, lteLongitude, sectorId, direction, lteMmapRange);
        } else {
            clearFOverlay();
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

    /**
     * Keeps the handler installed before crashHandler, once per process, so a recreated activity
     * does not chain to an earlier crashHandler.
     */
    private void initExitHandler() {
        if (systemExceptionHandler == null) {
            systemExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private boolean isNrNetwork(int networkType) {
        boolean isNr = false;
        // A known type is tested as is; 0 (unknown) asks the platform, which needs READ_PHONE_STATE.
        if (!isZero(networkType) || checkPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            isNr = (isZero(networkType) ? telephonyManager.getNetworkType() : networkType) == TelephonyManager.NETWORK_TYPE_NR; // 20
        }
        return isNr;
    }

    private void processGsmInfo(CellInfoGsm cgsm, int cellIndex, int gsmIndex) {
        boolean isRegistered = cgsm.isRegistered();
        CellIdentityGsm ignsm = cgsm.getCellIdentity();
        CellSignalStrengthGsm sgsm = cgsm.getCellSignalStrength();
        // The identity is handled before the signal strength.
        processGsmCellIdentity(ignsm, isRegistered, gsmIndex, cellIndex);
        processGsmSignal(sgsm, isRegistered, gsmIndex, cellIndex);
    }

    private void showOverlayA(double latitude, double longitude, String title, int direction) {
        String snippet = null;
        LatLng latLng = null;

        // Nothing is drawn while the map overlay is disabled.
        if (!mapOverlayEnabled)
            return;

        snippet = "(" + formatLatLon(latitude, longitude) + ")";
        latLng = new LatLng(latitude, longitude);

        // The previous marker is cleared first, so at most one such marker remains on the map.
        if (baseMarker != null)
            clearOverlayA();

        // baseMarkerOptions is a shared field, so settings from an earlier call carry over unless
        // they are set again here.
        baseMarkerOptions.position(latLng);
        baseMarkerOptions.anchor(0.5F, 0.5F);
        baseMarkerOptions.title(title);
        baseMarkerOptions.snippet(snippet);

        // Colours 0..3 choose a drawable. Any other value falls back to the same icon as 0.
        switch (direction) {
            case 0:
                baseMarkerOptions.icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.circle_red));
                break;
            case 1:
                baseMarkerOptions.icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.circle_red_030));
                break;
            case 2:
                baseMarkerOptions.icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.circle_red_150));
                break;
            case 3:
                baseMarkerOptions.icon(BitmapDescriptorFactory
                         .fromResource(R.drawable.circle_red_270));
                break;
            default:
                baseMarkerOptions.icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.circle_red));
        }

        if (baseMarkerOptions == null) {
            Log.e("showOverlayA", "MarkerA NULL WTF?");
            if (debugEnabled)
                writeCellString("// showOverlayAmarkerA is " + baseMarkerOptions + "\n");
        } else {
            baseMarker = googleMap.addMarker(baseMarkerOptions);
        }
        if (debugEnabled)
            Log.i("showOverlayA", title + " " + latitude + " " + longitude + " direction " + direction);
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
        scanMediaFile(gpsFile);

        return true;
    }

    private static boolean isAirplaneModeOn(Context context) {
        // Get a reference to the ContentResolver to be able to
        // interact with the system's information.
        ContentResolver cr = context.getContentResolver();

        // A missing setting reads as 0, which counts as airplane mode off.
        return Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    private void processLteInfo(CellInfoLte cellInfoLte, int cellIndex, int lteIndex) {
        boolean registered = cellInfoLte.isRegistered();
        CellIdentityLte ident = cellInfoLte.getCellIdentity();
        CellSignalStrengthLte sigStr = cellInfoLte.getCellSignalStrength();
        // The identity is handled before the signal strength.
        processLteCellIdentity(ident, registered, lteIndex, cellIndex);
        processLteSignal(sigStr, registered, lteIndex, cellIndex);
    }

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
            clearBcOverlay();


        // A negative accuracy is drawn as a 1 m circle.
        if (accuracy < 0) {
            Log.e("showOverlayBC", "Negative accuracy " + accuracy);
            accuracy = 1;
        }

        bsMarkerOptions.position(markBC);
        bsMarkerOptions.anchor(0.5F, 0.5F);
        bsMarkerOptions.title(title);
        bsMarkerOptions.snippet(snippet);

        // Directions 1 to 3 select the 030, 150 and 270 icons. Any other value uses the plain
        // icon.
        switch (direction) {
            case 1:
                bsMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_red_030));
                break;
            case 2:
                bsMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_red_150));
                break;
            case 3:
                bsMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_red_270));
                break;
            default:
                bsMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_red));
                break;
        }

        if (bsMarkerOptions == null) {
            Log.e("showOverlayBC", "MarkerB NULL WTF?");
            if (debugEnabled)
                writeCellString("// showOverlayBCmarkerB is " + bsMarkerOptions + "\n");
        } else
            bsMarker = googleMap.addMarker(bsMarkerOptions);

        if (debugEnabled)
            Log.i("showOverlayBC", title + " " + latitude + " " + longitude +
                    " direction " + direction + " accuracy " + accuracy);

        // Alpha 40 of 255 keeps the circle mostly transparent.
        int fillColor  = Color.argb(40, 200,  80,  40);

        bsCircleOptions.center(markBC);
        bsCircleOptions.radius(accuracy);
        bsCircleOptions.strokeColor(0);
        bsCircleOptions.fillColor(fillColor);
        bsCircleOptions.clickable(true);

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
        final int unitsPerDegree = 60 * 60 * 4;
        final int latitudeMax =   90 * unitsPerDegree;
        final int longitudeMax = 180 * unitsPerDegree;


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
    private void showTimingAdvanceCircle(double latitude, double longitude, int timingAdvance, String title,
                                         long cellIdentity, int networkType) {

        LatLng markD = new LatLng(latitude, longitude);

        if (debugEnabled) {
            Log.w("showOverlayD", "TA " + timingAdvance + " title " + title);
        }

        // When accuracy exceeds 100, no circle is drawn. The early return also leaves the
        // last-drawn state unchanged.
        if (accuracy > 100) {
            if (debugEnabled)
                Log.e("showOverlayD", "Circle not drawn due to low accuracy " + accuracy);

            return;
        }


        // A negative timing advance is clamped to 0, which draws the half-step circle.
        if (timingAdvance < 0) {
            Log.e("showOverlayD", "Negative TimingAdvance " + timingAdvance);
            timingAdvance = 0;
        }


        // Skips a redraw when the timing advance and cell id match the previous circle and the
        // position moved less than 50 m.
        if ((timingAdvance == lastTimingAdvance) && (cellIdentity == lastTimingAdvanceCellId)) {
            distanceMeters = distanceMeters(lastTimingAdvanceLatitude, lastTimingAdvanceLongitude, latitude, longitude);

            if (distanceMeters < 50) { // meters
                Log.e("showOverlayD", "Circle not drawn since same as before TA " +
                        timingAdvance + " CID " + cellIdentity);

                return;
            }
        }


        // Without the ring buffer, only the single previous circle is kept, and it is removed
        // before the new one is added.
        if (!keepTimingAdvanceCircles)
            if (timingAdvanceCircle != null)
                clearTimingAdvanceCircle();


        // metres per timing advance step
        float timingAdvanceRadius = 149.853F;

        int fillColor;

        switch (networkType) {
            case 1:
                fillColor  = Color.argb(128, 250,  0,  250);
                timingAdvanceRadius = 554.0F;
                break;

            case 4:
                fillColor = seededRandomColor(cellIdentity >> 8, 128);
                break;

            case 5:
            case 6:
                fillColor = seededRandomColor(cellIdentity / 3L, 128);
                timingAdvanceRadius = 117.0F;
                break;

            default :
                fillColor  = 0x80808080;  // half-transparent grey
                break;
        }

        // TA 0 gives half a step, e.g. 149.853 / 2 ≈ 74.9 m. TA 3 gives 3 * 149.853 ≈ 449.6 m.
        float radiusMeters;
        if (timingAdvance == 0)
            radiusMeters = timingAdvanceRadius / 2F;
        else
            radiusMeters = timingAdvanceRadius * timingAdvance;

        circleOptions.center(markD);
        circleOptions.radius(radiusMeters);
        circleOptions.strokeColor(fillColor);
        circleOptions.clickable(true);
        // The value passed to p falls as the radius grows. For example, a 449.6 m circle gets
        // 99550.4 and a 74.9 m circle gets 99925.1.
        circleOptions.zIndex(100000 - radiusMeters);

        timingAdvanceCircle = googleMap.addCircle(circleOptions);
        if (timingAdvanceCircle != null) {

            String radius = "TA " + timingAdvance + ": " + (int) radiusMeters + " m";
            timingAdvanceCircle.setTag(title + "\n" + radius + "\n" +
                    formatTimestamp(lastUpdateTime));
        } else
            Log.e("showOverlayD", "markD is null!");

        // keep the last 256 circles, removing the oldest one
        if ((keepTimingAdvanceCircles) && (timingAdvanceCircles != null) && (timingAdvanceCircles[timingAdvanceCircleIndex] != null)) {
            timingAdvanceCircles[timingAdvanceCircleIndex].setTag(null);
            timingAdvanceCircles[timingAdvanceCircleIndex].remove();
        }

        // The write index wraps at 256, so timingAdvanceCircles must have at least 256 entries whenever it
        // is non-null.
        if ((keepTimingAdvanceCircles) && (timingAdvanceCircles != null)) {
            timingAdvanceCircles[timingAdvanceCircleIndex] = timingAdvanceCircle;
            timingAdvanceCircleIndex++;
            if (timingAdvanceCircleIndex >= 256)
                timingAdvanceCircleIndex = 0;
        }

        // Updated only after a circle is drawn, so skipped calls do not move the duplicate check's
        // reference point.
        lastTimingAdvanceLatitude   = latitude;
        lastTimingAdvanceLongitude  = longitude;
        lastTimingAdvanceCellId     = cellIdentity;
        lastTimingAdvance   = timingAdvance;

    }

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
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            builder.addApi(LocationServices.API);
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

        if (lteMarker != null || accuracyCircle != null)
            clearFOverlay();


        if (accuracy < 0) {
            Log.e("showOverlayEF", "Negative accuracy " + accuracy);
            accuracy = 1;
        }

        lteMarkerOptions.position(markF);
        lteMarkerOptions.anchor(0.5F, 0.5F);
        lteMarkerOptions.title(title);
        lteMarkerOptions.snippet(info);

        switch (direction) {
            case 1: lteMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_blue_030)); break;
            case 2: lteMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_blue_150)); break;
            case 3: lteMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_blue_270)); break;
            default: lteMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_blue)) ; break;
        }

        if (lteMarkerOptions == null) {
            Log.e("showOverlayEF", "MarkerE NULL WTF?");
            if (debugEnabled)
                writeCellString("// showOverlayEFmarkerE is " + lteMarkerOptions + "\n");
        } else
            lteMarker = googleMap.addMarker(lteMarkerOptions);

        if (debugEnabled)
            Log.i("showOverlayEF", title + " " + latitude + " " + longitude +
                    " direction " + direction + " accuracy " + accuracy);

        int fillColor  = Color.argb(40,   40,  40, 250);

        accuracyCircleOptions.center(markF);
        accuracyCircleOptions.radius(accuracy);
        accuracyCircleOptions.strokeColor(0);
        accuracyCircleOptions.fillColor(fillColor);
        accuracyCircleOptions.clickable(true);

        accuracyCircle = googleMap.addCircle(accuracyCircleOptions);
        if (accuracyCircle != null)
            accuracyCircle.setTag(title + "\n" + info);
    }

    /**
     * Handles one batch of cell infos. A null or empty list returns before lastUpdateTime or any cell
     * state changes. When getAllInfo is set, the state is reset before the batch is read.
     */
    private void processCellInfos(List<CellInfo> cellInfos, boolean getAllInfo) {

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


        lastUpdateTime = System.currentTimeMillis();

        if (debugEnabled) {
            Log.i(tag, "cellInfos for " + numCells + " cells " +
                    ((getAllInfo) ? allInfoString : infoString) + ":");
        }

        if (logCellDumps)
            writeCellString ("// " + tag + " cellInfos for " + numCells + " cells " +
                    ((!getAllInfo) ? infoString : allInfoString) + ":" + "\n");

        lastSignalStrength = null;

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

            if (timeStampTypeMethod != null && timeStampTypeNameMethod != null)
                getTimeStampType(cellInfo);

            lastCellLocationTime = lastSignalTime = lastUpdateTime;

            // getCellConnectionStatus exists from API 28. Integer.MAX_VALUE means no status is
            // reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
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
                nCellType     = 0;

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

            lastTimingAdvanceLongitude = 0.0;
            lastTimingAdvanceLatitude = 0.0;
            lastTimingAdvanceCellId = -1;
            lastTimingAdvance = -1;
        }
    }

    /**
     * Marker only, with no circle. Any previous marker from this method is removed first.
     */
    private void showLOverlay(double latitude, double longitude, String title, int direction) {

        if (!mapOverlayEnabled)
            return;

        String info = "(" + formatLatLon(latitude, longitude) + ")";

        LatLng markL = new LatLng(latitude, longitude);

        if (cellMarker != null)
            clearLOverlay();

        cellMarkerOptions.position(markL);
        cellMarkerOptions.anchor(0.5F, 0.5F);
        cellMarkerOptions.title(title);
        cellMarkerOptions.snippet(info);

        switch (direction) {
            case 1: cellMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle_cyan_030)); break;
            case 2: cellMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle_cyan_150)); break;
            case 3: cellMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle_cyan_270)); break;
            default: cellMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle_cyan)); break;
        }

        if (cellMarkerOptions == null) {
            Log.e("showOverlayL", "MarkerL NULL WTF?");
            if (debugEnabled)
                writeCellString("// showOverlayLmarkerL is " + cellMarkerOptions + "\n");
        } else
            cellMarker = googleMap.addMarker(cellMarkerOptions);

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

        if (logCellDumps)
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
                    // these values are negative. With nrArfcn starting at 0, this needs nrArfcn to
                    // be set negative first.
                    if (gsmArfcn < 0 && wcdmaUarfcn < 0 && lteEarfcn < 0 && nrArfcn < 0)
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

    // units of a quarter arc second to degrees
    private double decodeCoordinate(int value) {
        return value / 14400.0;
    }

	private void processGsmSignal(CellSignalStrengthGsm gsmSignal, boolean isRegistered
			, int gsmIndex, int cellIndex) {
		if (debugEnabled) {
			Log.i(logTag, "GSM  " + cellIndex + (isRegistered ? " (reg) " : " (not reg) ") + gsmSignal);
		}
		if (logCellDumps) {
			writeCellString("// " + logTag + " GSM  " + cellIndex + (isRegistered ? " (reg) " : " (not reg) ") + gsmSignal + "\n");
		}
		if (isRegistered && gsmIndex == 0) {
			String cellId = makeCellId(1);
			// Integer.MAX_VALUE or a negative TA is handled as unknown. A TA of 0 is accepted but
			// draws no circle.
			gsmTimingAdvance = gsmSignal.getTimingAdvance();
			if (gsmTimingAdvance >= 0 && gsmTimingAdvance != Integer.MAX_VALUE) {
				if (gsmTimingAdvance > 0) {
					if (circlesEnabled) {
						showTimingAdvance(true, gsmTimingAdvance, cellId, gsmCid, 1);
					}
					if (debugEnabled) {
						Log.w(logTag, "GSM TimingAdvance " + gsmTimingAdvance);
					}
					if (logCellDumps) {
						writeCellString("// " + logTag + " GSM TA " + gsmTimingAdvance + "\n");
					}
					if (debugEnabled) {
						showToast("GSM TA " + gsmTimingAdvance, Toast.LENGTH_LONG, -1);
					}
				}
			} else {
				// Receives the raw unknown value before it is reset to -1.
				showTimingAdvance(false, gsmTimingAdvance, cellId, gsmCid, 1);
				gsmTimingAdvance = -1;
			}
		}
		gsmSignalStrength = gsmSignal.getAsuLevel();
		extractGsmSignal(gsmSignal);
		if (gsmSignalStrength == Integer.MAX_VALUE || gsmSignalStrength < 0) {
			gsmSignalStrength = 99;
		}
		if (gsmBitErrorRate == Integer.MAX_VALUE || gsmBitErrorRate < 0) {
			gsmBitErrorRate = 99;
		}
		// Only the first cell of gsmIndex 0 may update the display, whether or not it is registered.
		if (cellIndex != 0 || gsmIndex != 0) {
			return;
		} else if (! (gsmSignalStrength != 99 || gsmBitErrorRate != 99 && gsmBitErrorRate != 0)) {
			return;
		}
		updateLine1(true);
		updateSignalLine(true);
		if (cellFileEnabled && cellLogEnabled && cellStream != null) {
			writeCellRow(ExitReason.CELLINFO);
		}
	}

	private void logResponse(HttpURLConnection con) {
		try {
			// getResponseCode connects if needed and may throw an IOException, which is logged and
			// not rethrown.
			int responseCode = con.getResponseCode();
			String responseMessage = con.getResponseMessage();
			if (debugEnabled) {
				Log.d("ShowResponse", "Response code: " + responseCode + " message: " + responseMessage);
			}
		} catch (Exception exc) {
			Log.e("ShowResponse", "Exception", exc);
		}
	}

	private void processLteSignal(CellSignalStrengthLte lteSignal, boolean isRegistered, int lteIndex, int cellIndex) {
		if (debugEnabled) {
			Log.i("processCellSignalStrength", "LTE  " + cellIndex + (isRegistered ? " (reg) " : " (not reg) ") + lteSignal);
		}
		if (logCellDumps) {
			writeCellString("// processCellSignalStrength LTE  " + cellIndex + (isRegistered ? " (reg) " : " (not reg) ") + lteSignal + "\n");
		}
		int ltedBm = lteSignal.getDbm();
		if (ltedBm == Integer.MAX_VALUE) {
			ltedBm = -1;
		}
		// Before Android R the RSSI is read by reflection. If the call fails or no method was
		// found, lteSignalStrength keeps its previous value.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
			try {
				if (lteRssiMethod != null) {
					lteSignalStrength = (Integer) lteRssiMethod.invoke(lteSignal);
				}
			} catch (Exception e) {
				Log.e("processCellSignalStrength", "getRssi failed " + lteSignal, e);
			}
		} else {
			lteSignalStrength = lteSignal.getRssi();
		}
		extractLteSignal(lteSignal);
		if (lteCqi != -1) {
			Log.e("processCellSignalStrength", "CQI: " + lteCqi + "!");
		}
		if (isRegistered && lteIndex == 0) {
			String cellId = makeCellId(4);
			lteTimingAdvance = lteSignal.getTimingAdvance();
			if (debugEnabled) {
				if (lteTimingAdvance != Integer.MAX_VALUE) {
					Log.w("processCellSignalStrength", "TA " + lteTimingAdvance + " " + cellId + " ******************************************** ");
				} else {
					Log.d("processCellSignalStrength", "TA " + lteTimingAdvance + " " + cellId);
				}
			}
			// The unavailable value is logged first and only then mapped to -1, so the map and
			// line updates below see -1.
			if (lteTimingAdvance == Integer.MAX_VALUE) {
				lteTimingAdvance = -1;
			}
			if (lteTimingAdvance >= 0) {
				if (circlesEnabled) {
					showTimingAdvance(true, lteTimingAdvance, cellId, cellIdentity, 4);
				}
			} else {
				showTimingAdvance(false, lteTimingAdvance, cellId, cellIdentity, 4);
			}
			// The cell line is refreshed only when lteEarfcn is nonzero and the TA is known.
			if (lteEarfcn == 0 || lteTimingAdvance < 0) {
				// nothing to show
			} else {
				updateCellLine(true);
				updateLteSignalLine(false, false);
			}
		}
		if (lteRsrp != ltedBm) {
			Log.w("processCellSignalStrength", "RSRP " + lteRsrp + " Dbm " + ltedBm);
		}
		if (isRegistered && (lteSignalStrength == Integer.MAX_VALUE || lteRsrp == -1 || lteRsrq == -1)) {
			if (debugEnabled) {
				Log.w("processCellSignalStrength", "BAD LTE " + cellIndex + " (reg)  SS " + lteSignalStrength
						+ " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR " + lteRssnr + " TA " + lteTimingAdvance);
			}
		} else {
			if (debugEnabled) {
				Log.i("processCellSignalStrength", "LTE " + " " + cellIndex + (isRegistered ? " (reg) " : " (not reg) ") + "SS " + lteSignalStrength
						+ " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR " + lteRssnr + " TA " + lteTimingAdvance);
			}
		}
		if (isRegistered && lteIndex == 0) {
			// A row is written only once an RSSI, a positive parsedTac and a nonzero
			// parsedCellId are all present.
			if (lteSignalStrength != Integer.MAX_VALUE && parsedTac > 0 && parsedCellId > 0L) {
				updateLteCellLine();
				updateLteSignalLine(true, true);
				if (cellFileEnabled && cellLogEnabled && cellStream != null) {
					writeCellRow(ExitReason.CELLINFO);
				}
			}
		}
	}

	private void showTimingAdvance(boolean taValid, int ta, String cellId, long cellIdentity, int networkType) {
		if (debugEnabled) {
			Log.w("showTimingAdvanceOnMap", "TA " + ta + " " + cellId + " " + (taValid ? "known" : "unknown"));
		}
		if (taValid) {
			showTimingAdvanceCircle(lastLatitude, lastLongitude, ta, cellId, cellIdentity, networkType);
		} else if (! keepTimingAdvanceCircles) {
			clearTimingAdvanceCircle();
		}
	}

	private String describeAvailability(int availability) {
		switch (availability) {
			case 0:
				return "Out of service";
			case 1:
				return "Temporarily unavailable";
			case 2:
				return "Available";
			default:
				return "Unknown " + availability;
		}
	}

	private String describeDataState(int state) {
		switch (state) {
			case TelephonyManager.DATA_DISCONNECTED:
				return "disconnected";
			case TelephonyManager.DATA_CONNECTING:
				return "connecting";
			case TelephonyManager.DATA_CONNECTED:
				return "connected";
			case TelephonyManager.DATA_SUSPENDED:
				return "suspended";
			default:
				return "unknown  (" + state + ")";
		}
	}

	@TargetApi(29)
	private void processNrSignal(CellSignalStrengthNr nrSignal, boolean isRegistered, int nrIndex, int cellIndex) {
		if (debugEnabled) {
			Log.i(logTag, "NR  " + cellIndex + (isRegistered ? " (reg) " : " (not reg) ") + nrSignal);
		}
		if (logCellDumps) {
			writeCellString("// " + logTag + " NR  " + cellIndex + (isRegistered ? " (reg) " : " (not reg) ") + nrSignal + "\n");
		}
		// From here nrSsDbm holds the NR dBm value and is tested against -1 below as a signal
		// level.
		nrSsDbm = nrSignal.getDbm(); // Seems like it's really SS received signal strength
		lteRsrp = nrSignal.getSsRsrp();
		lteRsrq = nrSignal.getSsRsrq();
		lteRssnr = nrSignal.getSsSinr();
		Log.e(logTag, "SS " + nrSsDbm + " SsRsrp " + lteRsrp + " SsRsrq " + lteRsrq + " SsSinr " + lteRssnr);
		int nrDbm = nrSignal.getDbm();
		if (nrDbm == Integer.MAX_VALUE) {
			nrDbm = -1;
		}
		// These CSI values overwrite the SS values read just above, so the checks, logs and
		// display below always use CSI RSRP, RSRQ and SINR. The SS figures survive only in the log
		// line.
		lteRsrp = nrSignal.getCsiRsrp();
		lteRsrq = nrSignal.getCsiRsrq();
		lteRssnr = nrSignal.getCsiSinr();
		Log.e(logTag, "dBm " + nrDbm + " CsiRsrp " + lteRsrp + " CsiRsrq " + lteRsrq + " CsiSinr " + lteRssnr);
		if (isRegistered && (nrSsDbm == -1 || lteRsrp == -1 || lteRsrq == -1)) {
			if (debugEnabled) {
				Log.w(logTag, "BAD NR " + cellIndex + " (reg)  SS " + nrSsDbm
						+ " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR " + lteRssnr);
			}
		} else {
			if (debugEnabled) {
				Log.i(logTag, "NR  " + cellIndex + (isRegistered ? " (reg) " : " (not reg) ") + "SS " + nrSsDbm
						+ " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR " + lteRssnr);
			}
		}
		if (isRegistered && nrIndex == 0) {
			makeCellId(7);
			// lteSignalStrength is not set on this NR path, so this test depends on the last LTE
			// reading.
			if (lteSignalStrength != Integer.MAX_VALUE && parsedTac > 0 && parsedCellId > 0L) {
				updateCellLine(true);
				updateLteCellLine();
				updateLteSignalLine(true, true);
				if (cellFileEnabled && cellLogEnabled && cellStream != null) {
					writeCellRow(ExitReason.CELLINFO);
				}
			}
		}
	}

	@TargetApi(28)
	private String describeNrServing(int state) {
		switch (state) {
			case 0:
				return "none";
			case 1:
				return "primary serving";
			case 2:
				return "secondary serving";
			case Integer.MAX_VALUE:
				return "unknown";
			default:
				return "unknown  (" + state + ")";
		}
	}

	private void processWcdmaSignal(CellSignalStrengthWcdma wcdmaSignal, boolean isRegistered, int wcdmaIndex, int cellIndex) {
		if (debugEnabled) {
			Log.i(logTag, "WCDMA " + cellIndex + (isRegistered ? " (reg) " : " (not reg) ") + wcdmaSignal);
		}
		if (logCellDumps) {
			writeCellString("// " + logTag + " WCDMA " + cellIndex + (isRegistered ? " (reg) " : " (not reg) ") + wcdmaSignal + "\n");
		}
		gsmSignalStrength = wcdmaSignal.getAsuLevel();
		logWcdmaSignal(wcdmaSignal);
		// Integer.MAX_VALUE and negative values collapse to 99 so the tests below see a single
		// unknown value.
		if (gsmSignalStrength == Integer.MAX_VALUE || gsmSignalStrength < 0) {
			gsmSignalStrength = 99;
		}
		if (gsmBitErrorRate == Integer.MAX_VALUE || gsmBitErrorRate < 0) {
			gsmBitErrorRate = 99;
		}
		// Unlike the GSM path, this gate checks registration, not cellIndex, and passes false to
		// updateSignalLine.
		if (! isRegistered || wcdmaIndex != 0) {
			return;
		} else if (gsmSignalStrength == 99 && (gsmBitErrorRate == 99 || gsmBitErrorRate == 0)) {
			return;
		}
		updateLine1(true);
		updateSignalLine(false);
		if (cellFileEnabled && cellLogEnabled && cellStream != null) {
			writeCellRow(ExitReason.CELLINFO);
		}
	}

	private void startInteractions() {
		// Listeners start only with fine location granted. The flags stop a second registration
		// when this runs again.
		if (fineLocationOk && ! listenersStarted) {
			startListeners();
			listenersStarted = true;
		} else {
			Log.i("startupInteractions", "Listeners already set up");
		}
		if (! stateReceiverRegistered) {
			registerReceivers();
			stateReceiverRegistered = true;
		} else {
			Log.i("startupInteractions", "BroadcastReceiver already set up");
		}
	}

	private double timingAdvanceToDistance(int ta) {
		// Integer arithmetic runs first and truncates: ta 10 gives 6250 / 9 = 694, then 694 / 1e6
		// = 0.000694, not 0.00069444. Only the last division is done in double.
		return ta * 625 / 9 / 1e6;
	}

	private String describeSettings() {
		String msg = "";
		if (googleMap != null) {
			// Reading the settings copies the live zoom back into zoomLevel.
			zoomLevel = googleMap.getCameraPosition().zoom;
		}
		msg += " Zoom: " + zoomLevel;
		msg += " Satellite: " + satelliteView;
		msg += " Terrain: " + terrainView;
		msg += " Center: " + centerOnFix;
		msg += " CellWrite: " + cellLogEnabled;
		msg += " GpsWrite: " + gpsLogEnabled;
		msg += " Circles: " + circlesEnabled;
		msg += " Fused: " + fusedEnabled;
		msg += " Network: " + allowWifiCell;
		msg += " Background: " + allowBackground;
		msg += " Sound: " + soundEnabled;
		msg += " Latitude: " + lastLatitude;
		msg += " Longitude: " + lastLongitude;
		return msg;
	}

	private int networkGeneration(int netType) {
		if (networkClassMethod != null) {
			try {
				Object networkClass = networkClassMethod.invoke(telephonyManager, netType);
				int classNumber = -1;
				if (networkClass != null) {
					classNumber = (Integer) networkClass;
				}
				// A null result becomes -1 and is returned as 0 without reaching the fallback
				// below. Only a class of 0 or an exception falls through. Class 3 returns 4.
				if (classNumber != 0) {
					return classNumber + 1;
				}
			} catch (SecurityException exc) {
				Log.e("decodeNetworkClass", "SecurityException", exc);
			} catch (InvocationTargetException exc) {
				Log.e("decodeNetworkClass", "InvocationTargetException", exc);
			} catch (IllegalAccessException exc) {
				Log.e("decodeNetworkClass", "IllegalAccessException", exc);
			} catch (IllegalArgumentException exc) {
				Log.e("decodeNetworkClass", "IllegalArgumentException", exc);
			} catch (Exception exc) {
				Log.e("decodeNetworkClass", "Exception", exc);
			}
		}
		// Checked from newest to oldest generation, so a type matching more than one test gets the
		// highest number.
		if (isNrNetwork(netType)) {
			return 5;
		} else if (is4gNetwork(netType)) {
			return 4;
		} else if (is3gNetwork(netType)) {
			return 3;
		} else if (is2gNetwork(netType)) {
			return 2;
		}
		return 0;
	}

	private int readMmapData(InputStream stream, int objType) throws IOException {
		int code = -1;
		DataInputStream dataStream = new DataInputStream(stream);
		// Reads are big-endian. The header check only logs a mismatch and parsing goes on, so a
		// wrong header still yields whatever the following ints decode to. A short stream throws
		// EOFException to the caller.
		short headerShort = dataStream.readShort();
		byte headerByte = dataStream.readByte();
		if (headerShort != mmapHeaderShort || headerByte != mmapHeaderByte) {
			Log.e("readMmapData", "MMAP n1r n2r " + headerShort + " " + headerByte + " versus " + mmapHeaderShort + " " + mmapHeaderByte);
		}
		code = dataStream.readInt();
		// The position fields are present only when the code is 0. Coordinates arrive scaled by
		// 1e6, so latE6 47123456 becomes 47.123456 degrees.
		if (code == 0) {
			int latE6 = dataStream.readInt();
			int lngE6 = dataStream.readInt();
			int rangeM = dataStream.readInt();
			int reqV = dataStream.readInt();
			String reqId = dataStream.readUTF();
			if (reqId.length() > 0) {
				Log.e("readMmapData", "MMAP " + headerShort + " " + headerByte + " " + latE6 + " " + lngE6 + " " + rangeM + " " + reqId);
			}
			if (reqV != 75 && debugEnabled) {
				Log.e("readMmapData", "MMAP " + latE6 / 1e6 + ", " + lngE6 / 1e6 + " " + rangeM + " m " + reqV);
			}
			// objType 4 fills the LTE fields and every other value fills the CDMA fields. On an
			// error code the same set is reset to zero, and 0,0 counts as no position in
			// recenterMap.
			if (objType == 4) {
				lteLatitude = latE6 / 1e6;
				lteLongitude = lngE6 / 1e6;
				lteMmapRange = rangeM;
			} else {
				cdmaLatitude = latE6 / 1e6;
				cdmaLongitude = lngE6 / 1e6;
				cellMmapRange = rangeM;
			}
		} else {
			Log.e("readMmapData", "Bad MMAP return error code: " + code);
			if (objType == 4) {
				lteMmapRange = 0;
				lteLongitude = lteLatitude = 0;
			} else {
				cellMmapRange = 0;
				cdmaLongitude = cdmaLatitude = 0;
			}
		}
		if (debugTestEnabled && debugEnabled) {
			Log.d("readMmapData", "end of readMmapData");
		}
		return code;
	}

	private void stopInteractions() {
		if (listenersStarted) {
			// stopListeners must run while listenersStarted is still true, because it returns at
			// once when the flag is false.
			stopListeners();
			listenersStarted = false;
		} else {
			Log.i("stopInteractions", "Listeners already inactive");
		}
		if (stateReceiverRegistered) {
			// stateReceiverRegistered guards this call; unregistering a receiver that is not registered throws
			// IllegalArgumentException.
			unregisterReceiver(broadcastReceiver);
			stateReceiverRegistered = false;
			if (debugEnabled) {
				Log.i("stopInteractions", "unregistered BroadCastReceiver");
			}
		} else {
			Log.e("stopInteractions", "BroadcastReceiver already inactive");
		}
		// handler must be set by this point or this throws NullPointerException.
		handler.removeCallbacks(getAllCellInfosTask);
		isScanning = false;
	}

	private String decodeNetworkType(int netType) {
		if (networkTypeNameMethod != null) {
			try {
				String description = (String) networkTypeNameMethod.invoke(telephonyManager, netType);
				// "CDMA - " is 7 characters and "EvDo rev. " is 10. "EvDo rev. A" becomes "EvDo
				// A". A null description is returned as null, not "unknown".
				if (description != null && description.startsWith("CDMA - ")) {
					description = description.substring(7);
				}
				if (description != null && description.startsWith("EvDo rev. ")) {
					description = "EvDo " + description.substring(10);
				}
				return description;
			} catch (SecurityException exc) {
				Log.e("decodeNetworkType", "SecurityException", exc);
			} catch (InvocationTargetException exc) {
				Log.e("decodeNetworkType", "InvocationTargetException", exc);
			} catch (IllegalAccessException exc) {
				Log.e("decodeNetworkType", "IllegalAccessException", exc);
			} catch (IllegalArgumentException exc) {
				Log.e("decodeNetworkType", "IllegalArgumentException", exc);
			} catch (Exception exc) {
				Log.e("decodeNetworkType", "Exception", exc);
			}
		}
		return "unknown";
	}

	private void recenterMap(String label, double latitude, double longitude) {
		// 0,0 is taken as no fix and ignored. Any other point needs googleMap to be non-null.
		if (latitude == 0 && longitude == 0) {
			return;
		}
		LatLng recenterPoint = new LatLng(latitude, longitude);
		if (debugEnabled) {
			Log.v(label, "recenterPoint LatLng " + recenterPoint);
		}
		googleMap.moveCamera(CameraUpdateFactory.newLatLng(recenterPoint));
	}

	private void stopListeners() {
		if (! listenersStarted) {
			return;
		}
		if (telephonyManager != null && cellListenerActive) {
			// A mask of 0 means LISTEN_NONE, which removes the listener.
			telephonyManager.listen(phoneStateListener, 0);
			cellListenerActive = false;
		}
		if (! fusedEnabled && locationManager != null && locationUpdatesActive) {
			// If the permission is missing, locationUpdatesActive stays true, so a later call tries the removal
			// again.
			if (checkPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				locationManager.removeUpdates(locationListener);
				locationUpdatesActive = false;
			} else {
				Log.e("stopListeners", "ACCESS_FINE_LOCATION permission not granted");
			}
		}
		// The GNSS callback is unregistered only while gpsLogEnabled is set.
		if (locationManager != null && gpsLogEnabled && gnssCallbackRegistered) {
			locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
			gnssCallbackRegistered=false;
		}
		listenersStarted = false;
	}

	private String phoneTypeName(int signalType) {
		switch (signalType) {
			case TelephonyManager.PHONE_TYPE_NONE:
				return "NONE";
			case TelephonyManager.PHONE_TYPE_GSM:
				return "GSM";
			case TelephonyManager.PHONE_TYPE_CDMA:
				return "CDMA";
			case TelephonyManager.PHONE_TYPE_SIP:
				return "SIP";
			case 5:
				return "WCDMA";
			case 4:
				return "LTE";
			case 6:
				return "TDSCDMA";
			default:
				return "Unknown " + signalType;
		}
	}

	private void restoreInstanceState(Bundle savedInstanceState) {
		try {
			zoomLevel = savedInstanceState.getFloat("Zoom", zoomLevel);
			if (googleMap != null) {
				googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
			}
			satelliteView = savedInstanceState.getBoolean("Satellite", satelliteView);
			terrainView = savedInstanceState.getBoolean("Terrain", terrainView);
			centerOnFix = savedInstanceState.getBoolean("Center", centerOnFix);
			cellLogEnabled = savedInstanceState.getBoolean("CellWrite", cellLogEnabled);
			gpsLogEnabled = savedInstanceState.getBoolean("GpsWrite", gpsLogEnabled);
			circlesEnabled = savedInstanceState.getBoolean("Circles", circlesEnabled);
			fusedEnabled = savedInstanceState.getBoolean("Fused", fusedEnabled);
			allowWifiCell = savedInstanceState.getBoolean("Network", allowWifiCell);
			allowBackground = savedInstanceState.getBoolean("Background", allowBackground);
			soundEnabled = savedInstanceState.getBoolean("Sound", soundEnabled);
			// Latitude and longitude are restored as floats, which keeps about 7 significant
			// digits. Keys must match those used when saving.
			lastLatitude = savedInstanceState.getFloat("Latitude", (float) lastLatitude);
			lastLongitude = savedInstanceState.getFloat("Longitude", (float) lastLongitude);
			if (debugEnabled) {
				Log.w("recoverInstanceState", describeSettings());
			}
		} catch (Exception exc) {
			Log.e("recoverInstanceState", "Exception", exc);
		}
	}

	// Runs both checks with the same values in forward and reverse order
	private void runSelfTests() {
		lambdaThreadTest(1, 2, 3, 4);
		lambdaThreadTest(4, 3, 2, 1);
		runnableThreadTest(1, 2, 3, 4);
		runnableThreadTest(4, 3, 2, 1);
	}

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
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      registerReceiver(broadcastReceiver, new IntentFilter(WifiRttManager.ACTION_WIFI_RTT_STATE_CHANGED));
    }
    // Set once the receiver is registered for all actions above.
    stateReceiverRegistered = true;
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

  private void clearOverlayA() {
    if (baseMarker != null) baseMarker.remove();
    baseMarker = null;
  }

  private void refreshDisplay(boolean doAnimation) {
    if (debugEnabled) Log.w(logTag, "Bringing screen up to date");
    updateLine1(true);
    updateSignalLine(false);
    updateCellLine(false);
    updateGpsLine(false);
    updateAccuracyLine(true);
    updateBaseLine(2);
    if (doAnimation) showCellLine(10, 0);
    showIpLine();
    updateBatteryLine();
    updateLteCellLine();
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
        showToast("Saved: " + cellDir + File.separator + cellFileName + " with " + cellLineCount + " lines", Toast.LENGTH_LONG, 7);
        setupCellFile("cell");
      }
      if (gpsStream != null) {
          closeGpsFile();
          showToast("Saved: " + gpsDir + File.separator + gpsFileName + " with " + gpsLineCount + " lines", Toast.LENGTH_LONG, 7);
          setupGpsFile("gps");
      }
    }

    private void clearBcOverlay() {
        if (bsMarker != null) bsMarker.remove();
        bsMarker = null;
        if (bsCircle != null) bsCircle.remove();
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
    private void clearTimingAdvanceCircle() {
        if (timingAdvanceCircle != null) {
            timingAdvanceCircle.setTag(null);
            timingAdvanceCircle.remove();

        }
        timingAdvanceCircle = null;
        lastTimingAdvanceLatitude = lastTimingAdvanceLongitude = 0;
        lastTimingAdvance = -1;
        lastTimingAdvanceCellId = -1;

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
        // cellRowWriting marks a write in progress; a nested call is refused rather than writing a
        // second row in the middle.
        if (cellRowWriting) {
            Log.e("writeCellRow", "ERROR:  RE-ENTERED!");
            return false;
        }
        cellRowWriting = true;
        String cellEntry = buildLogRecord(reason);
        if (!writeCellString(cellEntry)) { // failed - close it
            closeCellFile();
            cellRowWriting = false;
            return false;
        }
        cellWriteCount++;
        // Files are rotated by line count: once the running count passes 3333, this file is closed
        // and a fresh "cell" file is started.
        if (++cellLineCount > 3333) {
            closeCellFile();
            setupCellFile("cell");
        }
        // Only a successful write updates the last reason, which the TOUCH check above depends on.
        changeReason = reason; // write successful
        cellRowWriting = false;
        return true;
    }

    private void clearFOverlay() {
        if (lteMarker != null) lteMarker.remove();
        lteMarker = null;
        if (accuracyCircle != null) accuracyCircle.remove();
        accuracyCircle = null;
    }

    /**
     * On a write error the file is closed, so every later write returns false at once.
     */
    private boolean writeCellString(String cellInfo) {
        if (cellStream == null) return false;
        byte[] cellBytes = cellInfo.getBytes();

        try {
            cellStream.write(cellBytes, 0, cellBytes.length);
            return true;
        } catch (IOException e) {
            Log.e("writeCellString", "File write failed", e);
            closeCellFile();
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
            showToast("Exiting: " + reason, Toast.LENGTH_LONG, 11);
            handler.postDelayed(exitRunnable, 10000L); // exit later, after the message has been shown
        } else {
            System.runFinalization();
            // Ends the whole process, not just this activity.
            Runtime.getRuntime().exit(0);
        }
    }

    /**
     * Looks up a CDMA base station in the local table; sid, nid and bid must all be positive. A
     * count of 0 means an empty table and a negative count means not loaded yet. The last
     * arguments and result are cached, so a miss is remembered too.
     */
    private boolean lookupCdmaLatLng(int sid, int nid, int bid) {
        if (sid <= 0 || nid <= 0 || bid <= 0) return false; // lookup not possible
        if (baseStationCount == 0) {
            lastCdmaLookupFound = false;
            return false; // lookup not possible
        }
        if (baseStationCount < 0 || antennaTable == null) return false; // not ready yet
        if (sid == lastCdmaLookupSid && nid == lastCdmaLookupNid && bid == lastCdmaLookupBid
                && !lastCdmaLookupFound) {
            if (debugEnabled)
                Log.d("lookupCdmaLatLng", "Ignoring repeated CDMA lookup request for " + sid + ":" + nid + ":" + bid + " " + (lastCdmaLookupFound ? "" : "not ") + "in table");
            return lastCdmaLookupFound;
        }
        // Stored before the lookup, so the repeat check above also returns a cached miss.
        lastCdmaLookupSid = sid;
        lastCdmaLookupNid = nid;
        lastCdmaLookupBid = bid;

        Pair<Double, Double> res = antennaTable.lookup(0, sid, nid, bid);
        double lat = res.first, lon = res.second;
        // A zero latitude or longitude is taken as "not in table".
        if (lat == 0 || lon == 0) {
            cdmaBsValid = false;
            if (debugEnabled) Log.d("lookupCdmaLatLng", sid + ":" + nid + ":" + bid + " not in table");
            lastCdmaLookupFound = false;
            return false;
        }
        bsLatitude = lat;
        bsLongitude = lon;
        cdmaBsValid = true;
        cdmaCoordsValid = true;
        if (debugEnabled) Log.d("lookupCdmaLatLng", sid + ":" + nid + ":" + bid + " -> " + lat + " " + lon);
        lastCdmaLookupFound = true;
        return true;
    }

    private void clearLOverlay() {
        if (cellMarker != null) cellMarker.remove();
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
    private boolean lookupGsmLatLng(int mcc, int mnc, int lac, int cid) {
        if (mcc <= 0 || mnc <= 0 || lac <= 0 || cid <= 0) return false; // lookup not possible
        if (baseStationCount == 0) {
            lastGsmLookupFound = false;
            return false; // lookup not possible
        }
        if (baseStationCount < 0 || antennaTable == null) return false; // not ready yet
        if (mcc == lastGsmLookupMcc && mnc == lastGsmLookupMnc && lac == lastGsmLookupLac && cid == lastGsmLookupCid
                ) {
            if (debugEnabled)
                Log.d("lookupGsmLatLng", "Ignoring repeated GSM lookup request for " + mcc + ":" + mnc + " " + lac + ":" + cid + " " + (lastGsmLookupFound ? "" : "not ") + "in table");
            return lastGsmLookupFound;
        }
        lastGsmLookupMcc = mcc;
        lastGsmLookupMnc = mnc;
        lastGsmLookupLac = lac;
        lastGsmLookupCid = cid;
        Pair<Double, Double> res = antennaTable.lookup(mcc, mnc, lac, cid);
        double lat = res.first, lon = res.second;
        // A zero coordinate means not found; gsmBaseKnown is cleared here as the GSM hit flag.
        if (lat == 0 || lon == 0) {
            gsmBaseKnown = false;
            if (debugEnabled)
                Log.d("lookupGsmLatLng", mcc + ":" + mnc + " " + lac + ":" + cid + " not in table");
            lastGsmLookupFound = false;
            return false;
        }
        bsLatitude = lat;
        bsLongitude = lon;
        gsmBaseKnown = true;
        if (debugEnabled)
            Log.d("lookupGsmLatLng", mcc + ":" + mnc + " " + lac + ":" + cid + " -> " + lat + " " + lon);
        lastGsmLookupFound = true;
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
                lteFixStatus = 9;
                cellTextView.setText(errorMsg);
                showLteOnMap(false, antennaIndex, pl, cid);
                lteMmapRange = 0;
                lteLatitude = lteLongitude = 0;

                return;
            }
            // skippedLookupCount counts repeats here, and is only bumped when all ids match. From 0
            // it allows 8 skips (0..7). The 9th identical request goes out and resets it, so an
            // unchanged cell is re-queried every 9th time. Its initial Integer.MAX_VALUE means the
            // first match is never skipped.
            if (cid == lastLteCid && tac == lastLteTac && mnc == lastLteMnc
                    && (skippedLookupCount++ < 8)) {
                if (debugEnabled)
                    Log.d("requestMmapLocation", "Ignoring repeated LTE MMAP request " + pl + " " + lteLatitude + " " + lteLongitude);
                return;
            }
            // Remember the ids before the request, so a repeat is suppressed even while this one
            // is still in flight.
            skippedLookupCount = 0;
            lastLteMnc = mnc;
            lastLteTac = tac;
            lastLteCid = cid;
            lteMmapRange = 0;
            // Clear the old position so a failed lookup never leaves the previous cell's
            // coordinates on screen.
            lteLatitude = lteLongitude = 0;

        } else {
            if (mnc <= 0 || tac <= 0 || cid <= 0 || (tac == 65535) || (cid == 65535) ||
                    (cid == 0x0FFFFFFF) || (tac == Integer.MAX_VALUE) || (cid == Integer.MAX_VALUE)) {
                String errorMsg = getString(R.string.badcellID) + " (CDMA/GSM) " + pl;
                if (debugEnabled)
                    Log.w("requestMmapLocation", errorMsg);
                baseFixStatus = 9;
                cdmaGsmText.setText(errorMsg);
                showCdmaGsmMap(false, sectorDigit, pl, cid);
                cellMmapRange = 0;
                cdmaLatitude = cdmaLongitude = 0;
                return;
            }
            // Same repeat rule as the LTE branch; both branches share one counter.
            if (cid == lastCdmaBid && tac == lastCdmaNid && mnc == lastCdmaSid
                    && (skippedLookupCount++ < 8)) {
                if (debugEnabled)
                    Log.d("requestMmapLocation", "Ignoring repeated CDMA MMAP request " + pl + " " + cdmaLatitude + " " + cdmaLongitude);
                return;
            }
            skippedLookupCount = 0;
            lastCdmaSid = mnc; // remember lookup args
            lastCdmaNid = tac; // remember lookup args
            lastCdmaBid = cid;
            cellMmapRange = 0;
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
                lteFixStatus = result;
            } else {
                baseFixStatus = result;
            }
            handler.post(() -> {

                if (cellType == 4) {
                    showCellLine(lteFixStatus, cellType);
                    // Status 0 is "OK" in statusNames; only then is the looked-up position drawn.
                    showLteOnMap(lteFixStatus == 0, antennaIndex, pl, cid);
                } else {
                    showCellLine(baseFixStatus, cellType);
                    showCdmaGsmMap(baseFixStatus == 0, sectorDigit, pl, cid);
                }
                // The map still updates when logging is off; only the MMAP row is skipped.
                if (!cellLogEnabled || cellStream == null) return; // do not save it if the user disabled it
                writeCellRow(ExitReason.MMAP);
            });
        };
        new Thread(runnable).start();
    }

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
                lastLteLookupFound = false;
                return false;
            }

            // A negative count means the table is not ready. This returns without touching
            // lastLteLookupFound or the cached key, unlike the zero case above.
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
                    lteBaseKnown = false;
                    lastLteLookupFound = false;
                    return lastLteLookupFound;

                }
                towerLatitude = latitude;
                towerLongitude = longitude;
                if (debugEnabled) {
                    Log.d("lookupLteLatLng", mcc + ":" + mnc + " " + tac + ":" + cellId + " -> " + latitude + " " + longitude);
                }
                lteBaseKnown = true;
                lastLteLookupFound = true;
                return lastLteLookupFound;
            }

            if (debugEnabled) {
                Log.d("lookupLteLatLng", "Ignoring repeated LTE lookup request for " + mcc + ":" + mnc + " " + tac + ":" + cellId + " " + (lastLteLookupFound ? "" : "not ") + "in table");
            }
            return lastLteLookupFound;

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
        nrArfcn = 0;
        gsmArfcn = -1;
        gsmBsic = -1;
        wcdmaUarfcn = -1;
        lteEarfcn = -1;
        lteSignalStrength = Integer.MAX_VALUE;
        lteCqi = -1;
        lteRsrq = -1;
        lteRsrp = -1;
        lteRssnr = Integer.MAX_VALUE;
        lteTimingAdvance = -1;
        String text = "LTE  " + this.getString(R.string.noregistered);
        this.cellTextView.setText(text);
    }

    /**
     * The string is encoded with the platform default charset. After a failed write the file is
     * closed. Every later write then returns false until a new file is opened.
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
                closeGpsFile();
                return false;
            }
        }
    }

    /**
     * Minimums start at Integer.MAX_VALUE so that the first real reading is always smaller.
     */
    private void resetLocationState() {
        lastTimingAdvanceLongitude = 0.0;
        lastTimingAdvanceLatitude = 0.0;
        lastTimingAdvanceCellId = -1L;
        lastTimingAdvance = -1;
        lastCellLocation = null;
        lastSignalStrength = null;
        changeReason = ExitReason.NOREASON;
        skippedFixCount = Integer.MAX_VALUE;
        repeatedLocationCount = Integer.MAX_VALUE;
        repeatedSignalCount = Integer.MAX_VALUE;
        skippedLookupCount = Integer.MAX_VALUE;
        lastSsiRowTime = 0L;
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
        out.writeShort(mmapHeaderShort);
        out.writeLong(0L);
        out.writeUTF("us");
        out.writeUTF("Google Pixel XL");
        out.writeUTF("1.0");
        out.writeUTF("Web");
        out.writeByte(mmapHeaderByte);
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
                if (checkPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, distance, locationListener);
                    if (allowWifiCell) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, distance, locationListener);
                    }

                    locationUpdatesActive = true;
                } else {
                    Log.e("StartupListeners", "ACCESS_FINE_LOCATION permission not granted");
                }
            }

            // GNSS status is registered whenever GPS logging is on, independent of the fused
            // setting. The callback is built once and reused.
            if (locationManager != null && gpsLogEnabled && !gnssCallbackRegistered) {
                if (gnssStatusCallback == null) {
                    setupGnssStatusCallback();
                }

                locationManager.registerGnssStatusCallback(gnssStatusCallback);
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
                googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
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
            zoomLevel = googleMap.getCameraPosition().zoom;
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
        // noWritePermissionNeeded skips the runtime check.
        if (!noWritePermissionNeeded && checkSelfPermission(WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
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

    // MCC and MNC digits only, "" for no operator
    private String normalizeOperator(String operator) {
        return operator == null ? "" : operator.replaceAll("[^0-9]", "");
    }

    /**
     * Builds the callback and stores it in cb. GnssStatus.Callback exists only from API 24, hence
     * the annotation.
     */
    @TargetApi(24)
    private void setupGnssStatusCallback()
    {
        gnssStatusCallback = new GnssStatus.Callback()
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
                lastUpdateTime = System.currentTimeMillis();
                Location location = getLastGpsLocation();
                message = "GNSS FX ";
                if (location != null)
                {
                    message = message + formatTimestamp(location.getTime()) + " ";
                    message = message + formatPreciseLatLon(location.getLatitude(), location.getLongitude()) + " ";
                }
                // Dividing by 1000.0 avoids integer division: 2350 ms prints as 2.35 sec.
                message = message + "TimetoFirstFix " + ttffMillis / 1000.0 + " sec ";
                message = message + formatTimestamp(lastUpdateTime) + " (system time)";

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
                lastUpdateTime = System.currentTimeMillis();
                Location location = getLastGpsLocation();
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
                                + formatPreciseLatLon(location.getLatitude(), location.getLongitude()) + " ";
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
                    updateAccuracyLine(false);
                    lastSatelliteCount = observedSatelliteCount;
                    lastUsedSatelliteCount = usedSatelliteCount;
                }

                lastLocation = location;
            }

            @Override
            public void onStarted()
            {
                lastUpdateTime = System.currentTimeMillis();

                if (debugEnabled && debugTestEnabled)
                    showToast("GNSS STARTED", Toast.LENGTH_LONG, -1);

                // The counts are cleared so that no counts from before the start remain on screen.
                usedSatelliteCount = 0;
                observedSatelliteCount = 0;

                message = "GNSS SL " + formatTimestamp(lastUpdateTime) + " (system time) STARTED";

                if (debugEnabled)
                    Log.w("onGnssStatusChanged", message + " " + callbackTag);

                if (gpsLogEnabled && gpsStream != null)
                    writeGpsLine(message + "\n");

                lastLocation = null;
            }

            @Override
            public void onStopped()
            {
                lastUpdateTime = System.currentTimeMillis();

                if (debugEnabled && debugTestEnabled)
                    showToast("GNSS STOPPED", Toast.LENGTH_LONG, -1);

                usedSatelliteCount = 0;
                observedSatelliteCount = 0;

                message = "GNSS SL " + formatTimestamp(lastUpdateTime) + " (system time) STOPPED";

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
                        // The connection attempt and the read each give up after 10 s, and the
                        // next address is tried.
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);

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
                        handler.post(() -> showIpLine());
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
        if (!noWritePermissionNeeded && checkSelfPermission(WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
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
        gpsFileName = prefix + "_" + currentFileStamp() + ".txt";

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
        // messageView may not be up yet, so the update is skipped.
        if (messageView == null)
            return;

        Runnable statusRunnable = () -> setStatusText(message, false);

        handler.post(statusRunnable);
    }

    /**
     * Listeners are stopped before they are started again, so the restart always begins from a
     * stopped state.
     */
    @Override
    public void onConnectionSuspended(int nCause)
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
    public void onMapReady(GoogleMap map)
    {
        this.googleMap = map;

        if (checkPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            googleMap.setMyLocationEnabled(true);
        }
        else
        {
            Log.e("onMapReady", "ACCESS_FINE_LOCATION permission not granted yet");
        }

        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.b(false);
        uiSettings.e(false);
        uiSettings.f(false);
        uiSettings.a(false);
        uiSettings.c(true);
        uiSettings.d(true);
        uiSettings.g(true);
        uiSettings.h(true);
        int mapType = mapTypeFor(satelliteView, terrainView);
        googleMap.setMapType(mapType);

        googleMap.setOnMyLocationButtonClickListener(this::onMyLocationButtonClick);

        googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));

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
            // lastLatitude and lastLongitude, which stay 0.0, 0.0 until onConnected has stored a
            // location.
            if (provider.compareTo(LocationManager.GPS_PROVIDER) == 0)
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

        googleMap.setOnCircleClickListener
            (
                circle ->
                showToast((String) circle.getTag(), Toast.LENGTH_LONG, -1)
            );  // -1 = no change, for the circle's text
    }

    /**
     * lastTouchTime holds the time of the previous touch of any kind, not the previous handled one.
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
        if (lastTouchTime == 0 || eventTime > lastTouchTime + touchInterval)
        {
            if (debugEnabled)
                Log.v("dispatchTouchEvent", "touch at x " + x + " y " + y + " t " + eventTime);

            if (cellLogEnabled)
                if (cellStream != null)
                    writeCellRow(ExitReason.TOUCH);

            if (pingOnTouch)
                pingUrls();

            if (autoFixEnabled)
                resetLocationState();

            scheduleCellInfoCall("dispatchTouchEvent", 4);
        }

        lastTouchTime = eventTime;

        // The event always reaches super, so the throttling above never blocks normal touch
        // handling.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Reads the last known location and starts updates only when the fine location permission is
     * granted. The location is stored in the static fields used by the map fallback.
     */
    @Override
    public void onConnected(Bundle bundle)
    {
        if (debugEnabled)
            Log.v("onConnected (gApi)", "GoogleApiClient onConnected " + bundle);

        // This local shadows the lastLocation field, so the field is not changed here.
        Location lastLocation;

        if (checkPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);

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

    protected void startLocationUpdates() {
        if (debugEnabled) {
            Log.v(logTag, "start FusedLocation updates");
        }

        // 0 is PackageManager.PERMISSION_GRANTED. Without that permission no updates are
        // requested, only an error is logged.
        if (checkPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(this.apiClient, this.locationRequest, this.locationCallback);
        } else {
            Log.e(logTag, "ACCESS_FINE_LOCATION permission not granted");
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (debugEnabled) {
            Log.e(logTag, "GoogleApiClient connection failed " + connectionResult);
        }

        // On connection failure the listeners are stopped before being restarted, so no duplicate
        // registrations remain.
        this.stopListeners();
        this.startListeners();
        this.showToast("GoogleApiClient connection failed " + connectionResult, Toast.LENGTH_LONG, -1);
    }

    public void clearTimingAdvanceCircles() {
        if (!keepTimingAdvanceCircles || timingAdvanceCircles == null) {
            timingAdvanceCircle.remove();
        } else {
            // The bound of 256 must equal the array size allocated in onCreate.
            for (int i = 0; i < 256; ++i) {
                if (timingAdvanceCircles[i] != null) {
                    timingAdvanceCircles[i].setTag(null);
                    timingAdvanceCircles[i].remove();
                    timingAdvanceCircles[i] = null;
                }
            }
        }

        // These resets also run when the array path was skipped. The next fix then starts a fresh
        // track with no previous cell or position.
        timingAdvanceCircleIndex = 0;
        timingAdvanceCircle = null;
        lastTimingAdvanceLatitude = lastTimingAdvanceLongitude = 0.0D;
        lastTimingAdvanceCellId = -1L;
        lastTimingAdvance = -1;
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
             debugTestEnabled = false;
             askPhoneStatePermission = false;
             askCallPhonePermission = false;
        }

        super.onCreate(savedInstanceState);

        if (null != savedInstanceState) {
            restoreInstanceState(savedInstanceState);
        }

        this.setContentView(R.layout.main);
        this.initializeTextViews();
        SupportMapFragment mapFragment = (SupportMapFragment) this.getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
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
                    this.showToast(message, Toast.LENGTH_LONG, -1);
                } else if (!apiKey.equals(apiKeyDebug) && debugEnabled) {
                    String message = "Wrong API Key!  (not DBG key when  DBG " + debugEnabled + ")";
                    Log.e("onCreate", message);
                    this.showToast(message, Toast.LENGTH_LONG, -1);
                }
            }
        } catch (Exception e) {
            Log.e("onCreate", "Could not find metadata");
        }

        this.mapOverlayEnabled = this.checkPlayServices();
        if (!this.mapOverlayEnabled) {
            Log.e("onCreate", "Google Play Services missing?");
            this.showToast("Please Install Google Play Services (needed to show maps)", Toast.LENGTH_LONG, -1);
        }

        // The marker array is allocated only when none exists. Its 256 slots must match the loop
        // bound in clearTimingAdvanceCircles.
        if (keepTimingAdvanceCircles && this.timingAdvanceCircles == null) {
            this.timingAdvanceCircles = new Circle[256];
            for (int i = 0; i < 256; ++i) {
                this.timingAdvanceCircles[i] = null;
            }

            this.timingAdvanceCircleIndex = 0;
        }

        // WifiRttManager requires API level 28. Older devices leave hasWifiRtt false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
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

        this.gpsLineText.setText(R.string.Godot);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            noWritePermissionNeeded = this.isIsolatedStorage();
        } else {
            noWritePermissionNeeded = false;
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
        this.showToast("Changing location services may require restart " + ((allowWifiCell) ? "(WiFi and Cell Location enabled)" : "(GPS only)"), Toast.LENGTH_LONG, -1);
        this.stopListeners();
        this.startListeners();
    }

    @Keep

    public void onMenuCell(MenuItem item) {
        item.setChecked(cellLogEnabled = (item.isChecked()) ? false : true);
        if (cellLogEnabled) {
            // A new file is opened only when none is open, so a second stream is never created.
            if (cellStream == null) setupCellFile("cell");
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
        item.setChecked(debugTestEnabled = (!item.isChecked()) ? true : false);
        this.runSelfTests();
        // The RTT scan needs API 28 and the RTT permission in addition to the debug flag.
        if (debugTestEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && hasRttPermission) {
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
        item.setChecked(!(fusedEnabled = item.isChecked()));
        this.showToast("Changing location services may require restart " + ((fusedEnabled) ? "(Fused)" : "(GPS)"), Toast.LENGTH_LONG, -1);
        this.stopListeners();
        this.startListeners();
    }

    @Keep

    public void onMenuGps(MenuItem item) {
        item.setChecked(gpsLogEnabled = (item.isChecked()) ? false : true);
        if (gpsLogEnabled) {
            if (gpsStream == null) {
                setupGpsFile("gps");
            }
        } else if (gpsStream != null) {
            closeGpsFile();
        }
    }

    @Keep

    public void onMenuSatellite(MenuItem item) {
        item.setChecked(satelliteView = (item.isChecked()) ? false : true);
        googleMap.setMapType(mapTypeFor(satelliteView, terrainView));
    }

    @Keep

    public void onMenuSave(MenuItem item) {
        if (debugEnabled) Log.w("onMenuSave", "" + item);
        saveLogs();
    }

    @Keep

    public void onMenuTerrain(MenuItem item) {
        item.setChecked(terrainView = (item.isChecked()) ? false : true);
        googleMap.setMapType(mapTypeFor(satelliteView, terrainView));
    }

    @Keep

    public void onMenuTimingAdvance(MenuItem item) {
        item.setChecked(circlesEnabled = (item.isChecked()) ? false : true);
        // Markers are cleared on both enable and disable.
        clearTimingAdvanceCircles();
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
        if (versionTapCount++ >= 3) {
            debugEnabled = (debugEnabled) ? false : true;
            this.invalidateOptionsMenu();
            optionsMenu.findItem(R.id.menuDebug).setVisible(debugEnabled);
        }

        getCurrentIp(this.getString(R.string.whatsMyIp1), this.getString(R.string.whatsMyIp2));
        this.showToast(this.getVersionLabel(), Toast.LENGTH_LONG, -1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && hasRttPermission) {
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

            this.showToast("CellTracker will continue to run in the background", Toast.LENGTH_LONG, -1);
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        // called each time that the menu opens
        if (debugEnabled) {
            Log.i("onPrepareOptionsMenu", "in [onPrepareOptionsMenu()]...");
        }

        menu.findItem(R.id.menuSatellite).setChecked(satelliteView);
        menu.findItem(R.id.menuTerrain).setChecked(terrainView);
        menu.findItem(R.id.menuCenter).setChecked(centerOnFix);
        menu.findItem(R.id.menuCell).setChecked(cellLogEnabled);
        menu.findItem(R.id.menuGps).setChecked(gpsLogEnabled);
        menu.findItem(R.id.menuTimingAdvance).setChecked(circlesEnabled);

        // The Force GPS checkbox shows the inverse of fusedEnabled.
        menu.findItem(R.id.menuForceGPS).setChecked(!fusedEnabled);
        menu.findItem(R.id.menuAllowWiFiCell).setChecked(allowWifiCell);
        menu.findItem(R.id.menuAllowBackground).setChecked(allowBackground);
        // Airplane mode is read from the system each time the menu opens, not from a stored flag.
        menu.findItem(R.id.menuAirplane).setChecked(isAirplaneModeOn(this));

        menu.findItem(R.id.menuDebug).setChecked(debugTestEnabled);
        menu.findItem(R.id.menuDebug).setVisible( debugEnabled);

        super.onPrepareOptionsMenu(menu);

        return true;
    }

    /**
     * Only request code 0 is handled here, and any other is passed to super. permissions and
     * grantResults are read pairwise by index, and permissions not listed in the switch are
     * ignored. A denial only clears a flag and shows a long toast; nothing is requested again
     * here.
     */
    @Override
    public void onRequestPermissionsResult(int thisRequestCode, String[] permissions, int[] grantResults) {
        if (thisRequestCode != 0) {
            Log.e("onRequestPermitResult", "Unexpected requestCode " + thisRequestCode);
            super.onRequestPermissionsResult(thisRequestCode, permissions, grantResults);
            return;
        }

        int len = grantResults.length;
        if (debugEnabled) {
            Log.w("onRequestPermitResult", "requestCode=" + thisRequestCode + " for " + len + " permissions");
        }
        for (int ix = 0; ix < len; ix += 1) {
            switch (permissions[ix]) {
                case Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                    if (grantResults[ix] == PackageManager.PERMISSION_GRANTED) {
                        if (debugEnabled) {
                            Log.w("onRequestPermitResult", "WRITE_EXTERNAL_STORAGE permission granted (" + ix+")");
                        }
                        hasWriteStorage = true;
                        // Granting write access resumes logging at once. onResume does the same
                        // only when hasWriteStorage is already true.
                        resumeLoggingIfEnabled();
                    } else {
                        askWriteStoragePermission = false;
                        Log.e("onRequestPermitResult", "You should grant WRITE_EXTERNAL_STORAGE permission to write log files ");
                        showToast("You should grant WRITE_EXTERNAL_STORAGE permission to write log files ", Toast.LENGTH_LONG, -1);
                    }
                }
                case Manifest.permission.READ_EXTERNAL_STORAGE -> {
                    if (grantResults[ix] == PackageManager.PERMISSION_GRANTED) {
                        if (debugEnabled) {
                            Log.w("onRequestPermitResult", "READ_EXTERNAL_STORAGE permission granted (" + ix + ")");
                        }
                        if (baseStationCount == -1) {
                            String baseFileName = getString(R.string.BaseFileName);
                            new MapLoadTask().execute(baseFileName);
                        }
                    } else {
                        askReadStoragePermission = false;
                        Log.e("onRequestPermitResult", "You should grant READ_EXTERNAL_STORAGE permission to read cell location files ");
                        showToast("You should grant READ_EXTERNAL_STORAGE permission to read cell location files ", Toast.LENGTH_LONG, -1);
                    }
                }
                case Manifest.permission.ACCESS_COARSE_LOCATION -> {
                    if (grantResults[ix] == PackageManager.PERMISSION_GRANTED) {
                        if (debugEnabled) {
                            Log.w("onRequestPermitResult", "ACCESS_COARSE_LOCATION Permission granted (" + ix+")");
                        }
                    } else {
                        askLocationPermission = false;
                        Log.e("onRequestPermitResult", "You must grant ACCESS_COARSE_LOCATION permission to get coarse location " + grantResults[ix]);
                        showToast("You must grant ACCESS_COARSE_LOCATION permission to get coarse location ", Toast.LENGTH_LONG, -1);
                    }
                }
                case Manifest.permission.ACCESS_FINE_LOCATION -> {
                    if (grantResults[ix] == PackageManager.PERMISSION_GRANTED) {
                        if (debugEnabled) {
                            Log.w("onRequestPermitResult", "ACCESS_FINE_LOCATION Permission granted (" + ix + ")");
                        }
                        fineLocationOk = true;
                        initSystemServices();
                        if (fusedEnabled) {
                            initGoogleApiClient();
                            onMapCleared();
                            onConnected(null);
                        }
                        // The permission is checked again through checkPermission before
                        // setMyLocationEnabled(true) is called on the map; a map not ready yet gets
                        // it in onMapReady.
                        final int permissionGranted = checkPermission(ACCESS_FINE_LOCATION);
                        if (permissionGranted == PackageManager.PERMISSION_GRANTED && googleMap != null) {
                            googleMap.setMyLocationEnabled(true);
                        }
                    } else {
                        askLocationPermission = false;
                        Log.e("onRequestPermitResult", "You must grant ACCESS_FINE_LOCATION permission to get fine location ");
                        showToast("You must grant ACCESS_FINE_LOCATION permission to get fine location ", Toast.LENGTH_LONG, -1);
                    }
                }
                case Manifest.permission.READ_PHONE_STATE -> {
                    if (grantResults[ix] == PackageManager.PERMISSION_GRANTED) {
                        if (debugEnabled) {
                            Log.w("onRequestPermitResult", "READ_PHONE_STATE permission granted (" + ix+")");
                        }
                    } else {
                        askPhoneStatePermission = false;
                        Log.e("onRequestPermitResult", "You should grant READ_PHONE_STATE permission to read phone state ");
                        showToast("You should grant READ_PHONE_STATE permission to read phone state ", Toast.LENGTH_LONG, -1);
                    }
                }
                case Manifest.permission.CALL_PHONE -> {
                    if (grantResults[ix] == PackageManager.PERMISSION_GRANTED) {
                        if (debugEnabled) {
                            Log.w("onRequestPermitResult", "CALL_PHONE permission granted (" + ix+")");
                        }
                        callPhoneGranted = true;
                    } else {
                        askCallPhonePermission = false;
                        Log.e("onRequestPermitResult", "You should grant CALL_PHONE permission to call phone ");
                        showToast("You should grant CALL_PHONE permission to call phone ", Toast.LENGTH_LONG, -1);
                    }
                }
                case Manifest.permission.MODIFY_PHONE_STATE -> {
                    if (grantResults[ix] == PackageManager.PERMISSION_GRANTED) {
                        if (debugEnabled) {
                            Log.w("onRequestPermitResult", "MODIFY_PHONE_STATE permission granted (" + ix+")");
                        }
                    } else {
                        askModifyPhoneStatePermission = false;
                        Log.e("onRequestPermitResult", "You should grant MODIFY_PHONE_STATE permission to modify phone state ");
                        showToast("You should grant MODIFY_PHONE_STATE permission to modify phone state ", Toast.LENGTH_LONG, -1);
                    }
                }
            }
        }
    }

    @Override
    public void onRestart() {
        if (debugEnabled) {
            Log.w("onRestart", "in [onRestart()]...");
        }
        super.onRestart();
    }

    @Override
    public void onRestoreInstanceState (Bundle savedInstanceState) {
        if (debugEnabled) {
            Log.w("onRestoreInstanceState", "in [onRestoreInstanceState()]..." + savedInstanceState);
        }
        super.onRestoreInstanceState(savedInstanceState);

        restoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        if (debugEnabled) {
            Log.d("onResume", "in [onResume()]...");
        }

        super.onResume();
        // A redraw happens only when returning from a pause with background operation allowed.
        // paused is cleared right after in either case.
        if (allowBackground && paused) {
            paused = false;
            refreshDisplay(false);
        }
        paused = false;

        restoreState();

        // Created once and kept. Volume 100 is the top of ToneGenerator's 0 to 100 range.
        if (soundEnabled && toneGenerator == null) {
             toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
        }
        if (hasWriteStorage) {
            resumeLoggingIfEnabled();
        }

        adjustScreenBrightness(1);
        startInteractions();
        if (baseStationCount == -1) {
            String baseFileName = getString(R.string.BaseFileName);
            new MapLoadTask().execute(baseFileName);
        }

        logPhoneType();
        if (isBatteryLineEnabled()) {
            updateBatteryLine();
        }
        logPhoneInfo();
        logNetworkingInfo();
        getRegisteredInfo();
        checkIpAddress();

        resetLocationState();

        // Wi-Fi RTT needs API 28 (P), matching the TargetApi on scanRunnable, and it also needs
        // hasRttPermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && hasRttPermission) {
            scanWifiRtt();
        }

        scheduleCellInfoCall("onResume", 3);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (googleMap != null) {
            // Takes the live zoom from the map when there is one; otherwise the last stored
            // zoomLevel is saved.
            zoomLevel = googleMap.getCameraPosition().zoom;
        }
        bundle.putFloat("Zoom", zoomLevel);
        bundle.putBoolean("Satellite", satelliteView);
        bundle.putBoolean("Terrain", terrainView);
        bundle.putBoolean("Center", centerOnFix);
        bundle.putBoolean("CellWrite", cellLogEnabled);
        bundle.putBoolean("GpsWrite", gpsLogEnabled);
        bundle.putBoolean("Circles", circlesEnabled);
        bundle.putBoolean("Fused", fusedEnabled);
        bundle.putBoolean("Network", allowWifiCell);
        bundle.putBoolean("Background", allowBackground);
        bundle.putBoolean("Sound", soundEnabled);
        // Stored as float, which keeps about 7 significant digits. At longitudes between 64 and
        // 128 degrees the step is 2^-17, about 0.0000076 degrees or under 1 m at the equator.
        bundle.putFloat("Latitude", (float) lastLatitude);
        bundle.putFloat("Longitude", (float) lastLongitude);
        if (debugEnabled) {
            Log.w("onSaveInstanceState", describeSettings());
        }
    }

    @Override
    public void onStart() {
        if (debugEnabled) {
            Log.d("onStart", "in [onStart()]...");
        }

        // connect() is called only when fused is enabled, a client exists and isConnected() is
        // false. onStop mirrors this, calling disconnect() only when isConnected() is true.
        if (fusedEnabled && apiClient != null && !apiClient.isConnected()) {
            apiClient.connect();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (debugEnabled) {
            Log.i("onStop", "in [onStop()]...");
        }
        if (fusedEnabled && apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
        super.onStop();
    }

    public float distanceMeters(double lati, double longi, double offLate,
                               double offLong) {
        final float[] results = new float[1];
        // Arguments are in degrees. The distance in metres is written into results[0], and a
        // one-element array is enough because bearings go only into longer arrays.
        Location.distanceBetween(lati, longi, offLate, offLong, results);
        final float meters = results[0];
        return meters;
    }

    /**
     * Reads GSM values through reflection, and a null handle is skipped. Failures are logged and
     * swallowed, leaving the fields at their earlier values.
     */
    void extractGsmSignal(CellSignalStrengthGsm gsm) {
        try {
            if (gsmCellBitErrorRateMethod != null) {
                // The result of gsmCellBitErrorRateMethod is stored in gsmBitErrorRate. If gsmBitErrorField is
                // also set, the read below overwrites it. The cast unboxes the returned object, so
                // a null or non-Integer result throws and is caught.
                gsmBitErrorRate = (int) gsmCellBitErrorRateMethod.invoke(gsm);
            }
        } catch (Exception ex) {
            Log.e("extractSigStrGsm", "Exception GsmBitErrroRate " + ex);
        }

        // This block runs even when the one above threw.
        try {
            if (gsmSignalField != null) {
                gsmSignalStrength = (int) gsmSignalField.get(gsm);
            }
            if (gsmBitErrorField != null) {
                gsmBitErrorRate = (int) gsmBitErrorField.get(gsm);
            }
        } catch (Exception ex) {
            Log.e("extractSigStrGsm", "Fields GSM " + gsm, ex);
        }
    }

    void extractLteSignal(CellSignalStrengthLte lte) {
        boolean payloadObviouslyBad = false;
        lteTimingAdvance = lte.getTimingAdvance();
        int lteRssi;
        lteRsrp = lte.getRsrp();
        lteRsrq = lte.getRsrq();
        int lteRssnr = lte.getRssnr();
        lteCqi = lte.getCqi();
        if (lteCqi != Integer.MAX_VALUE) {
            Log.e("extractSigStrLte", "CQI " + lteCqi + " ******************************************** ");
        }
        // getRssi on CellSignalStrengthLte exists only from API 30. Older releases go through the
        // reflected lteRssiMethod. If that is null or fails, lteSignalStrength keeps whatever it held
        // before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            lteRssi = lte.getRssi();
            lteSignalStrength = lteRssi;
        } else if (lteRssiMethod != null) {
            try {
                lteRssi = (int) lteRssiMethod.invoke(lte);
                lteSignalStrength = lteRssi;
            } catch (Exception ex) {
                Log.e("extractSigStrLte", "getRssi failed");
            }
        }

        if (lteSignalStrength != Integer.MAX_VALUE) {
            if (debugEnabled) {
                // These plausibility bounds affect only the debug log. RSSI in lteSignalStrength must
                // lie in -140 to 0, RSRP in -140 to -44 and RSRQ in -20 to -3. No value is changed
                // or rejected.
                payloadObviouslyBad = lteSignalStrength < -140 || lteSignalStrength > 0;
                payloadObviouslyBad = payloadObviouslyBad || lteRsrp < -140 || lteRsrp > -44;
                payloadObviouslyBad = payloadObviouslyBad || lteRsrq < -20 || lteRsrq > -3;
                String message = "SignalStrength " + lteSignalStrength + " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR " + lteRssnr + " CQI " + lteCqi + " TA " + lteTimingAdvance;
                if (payloadObviouslyBad) {
                    Log.e("extractSigStrLte", message + " (bad data)");
                } else {
                    // At this point lteRssnr still holds the RSSNR from an earlier call,
                    // because the new reading is copied into it only further down. The bounds are
                    // CQI 0 to 15, RSSNR -20 to 30 and timing advance 0 to 1282. A value outside
                    // any of them only raises the log level to warning.
                    if (lteCqi < 0 || lteCqi > 15 || this.lteRssnr < -20 || this.lteRssnr > 30 || lteTimingAdvance < 0 || lteTimingAdvance > 1282) {
                        Log.w("extractSigStrLte", message);
                    } else {
                        Log.i("extractSigStrLte", message);
                    }
                }

            }
        }

        // An unavailable RSSNR leaves lteRssnr at its previous value rather than resetting it.
        if (lteRssnr != Integer.MAX_VALUE) {
            this.lteRssnr = lteRssnr;
        }
        // A reading of 0 is treated as unavailable
        if (lteSignalStrength == Integer.MAX_VALUE || lteSignalStrength == 0) {
            lteSignalStrength = Integer.MAX_VALUE;
        }
        // From here on, -1 marks an unavailable RSRP, RSRQ or CQI. An unavailable RSSI stays
        // Integer.MAX_VALUE in lteSignalStrength. Integer.MAX_VALUE is Android's CellInfo.UNAVAILABLE.
        if (lteRsrp == Integer.MAX_VALUE) {
            lteRsrp = -1;
        }
        if (lteRsrq == Integer.MAX_VALUE) {
            lteRsrq = -1;
        }
        if (lteCqi == Integer.MAX_VALUE) {
            lteCqi = -1;
        }
    }

    /**
     * Returns the storage directory, or null when no external root is available or the path is not
     * a directory. dataDir is static and picked once. With noWritePermissionNeeded the app-specific
     * external directory is used as is; otherwise it is the shared external root plus
     * "CellTracker". A later change of noWritePermissionNeeded still rebuilds baseDirectory but not
     * dataDir.
     */
    public File makeAppDir() {
        String dirPath;
        if (dataDir == null) {
            if (noWritePermissionNeeded) {
                // getExternalFilesDir can return null when shared storage is not mounted, and the
                // check below handles that.
                dataDir = getExternalFilesDir(null);
            } else {
                dataDir = Environment.getExternalStorageDirectory();
            }
        }
        if (dataDir == null) {
            Log.e("makeAppDir", "Failed to get external storage directory");
            return null;
        } else {
            if (debugEnabled) {
                Log.v("makeAppDir", "ExternalStorage " + dataDir);
            }
        }
        dirPath = dataDir.getAbsolutePath();
        if (debugEnabled) {
            Log.v("makeAppDir", "dirPath " + dirPath);
        }
        if (noWritePermissionNeeded) {
            baseDirectory = dirPath;
        } else {
            baseDirectory = dirPath + File.separator + "CellTracker";
        }
        if (debugEnabled) {
            Log.v("makeAppDir", "dirName " + baseDirectory);
        }

        File dir = new File(baseDirectory);
        if (!dir.exists()) {
            // A failed mkdirs is only logged; the isDirectory test below then returns null.
            if (dir.mkdirs()) {
                if (debugEnabled) {
                    Log.i("makeAppDir", "Made new directory " + baseDirectory);
                }
            } else {
                Log.e("makeAppDir", "Failed to make directory " + baseDirectory);
            }
        } else {
            if (debugEnabled) {
                Log.v("makeAppDir", "OK, directory " + baseDirectory + " exists");
            }
        }
        if (!dir.isDirectory()) {
            Log.e("makeAppDir", baseDirectory + " is not a directory?");
            return null;
        }
        return dir;
    }

    /**
     * Applies the same normalisation as extractLteSignal, but every value comes from reflected
     * methods on SignalStrength. A null handle leaves its field unchanged.
     */
    void extractSignalStrength(SignalStrength sStrength) {
        boolean payloadObviouslyBad = false;
        if (sStrength == null) {
            return;
        }
        // 300 serves as the no-reading marker, both as the start value and when lteRssnrMethod is
        // null.
        int lteRssnr = 300;
        try {
            if (lteSignalStrengthMethod != null) {
                lteSignalStrength = (int) lteSignalStrengthMethod.invoke(sStrength);
            }
            if (lteRsrpMethod != null) {
                lteRsrp = (int) lteRsrpMethod.invoke(sStrength);
            }
            if (lteRsrqMethod != null) {
                lteRsrq = (int) lteRsrqMethod.invoke(sStrength);
            }
            if (lteRssnrMethod != null) {
                lteRssnr = (int) lteRssnrMethod.invoke(sStrength);
            } else {
                lteRssnr = 300;
            }
            if (lteCqiMethod != null) {
                lteCqi = (int) lteCqiMethod.invoke(sStrength);
            }
            if (lteDbmMethod != null) {
                int lteDbm = (int) lteDbmMethod.invoke(sStrength);
            }
            if (tdScdmaDbmMethod != null) {
                tdScdmaDbm = (int) tdScdmaDbmMethod.invoke(sStrength);
                if (tdScdmaDbm != Integer.MAX_VALUE && debugEnabled) {
                    Log.w("extractSigStrLteSS", "TD-SCDMA Dbm " + tdScdmaDbm + "!");
                }
            }

            // This is reached only when no call above threw. After an exception, fields set before
            // the failing call keep their new values, and the rest, including lteTimingAdvance,
            // keep their old ones.
            lteTimingAdvance = -1;
        } catch (Exception ex) {
            Log.e("extractSigStrLteSS", "SignalStrength " + sStrength);
            Log.e("extractSigStrLteSS", "Exception " + sStrength, ex);
        }

        // 300 means no RSSNR reading; keep an earlier value if there is one
        if (lteRssnr == 300) {
            if (this.lteRssnr == Integer.MAX_VALUE) {
                this.lteRssnr = lteRssnr;
            }
        } else {
            this.lteRssnr = lteRssnr;
        }

        // The bounds test runs regardless of debugEnabled, but its result is used only in the
        // debug log below.
        if (lteSignalStrength != Integer.MAX_VALUE) {
            payloadObviouslyBad = lteSignalStrength < -140 || lteSignalStrength > 0;
            payloadObviouslyBad = payloadObviouslyBad || lteRsrp < -140 || lteRsrp > -44;
            payloadObviouslyBad = payloadObviouslyBad || lteRsrq < -20 || lteRsrq > -3;
        }

        if (debugEnabled) {
            if (lteSignalStrengthMethod == null || lteRsrpMethod == null || lteRsrqMethod == null || lteRssnrMethod == null || lteCqiMethod == null){
                Log.w("extractSigStrLteSS", "missing getLte methods in SignalStrength");
            }
            // Logs only when all three core readings are present.
            if (lteSignalStrength != Integer.MAX_VALUE && lteRsrp != Integer.MAX_VALUE && lteRsrq != Integer.MAX_VALUE) {
                String message = "SignalStrength " + lteSignalStrength + " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR " + this.lteRssnr + " CQI " + lteCqi + " (TA " + lteTimingAdvance +")";
                if (payloadObviouslyBad) {
                    Log.e("extractSigStrLteSS", message);
                } else {
                    if (lteCqi < 0 || lteCqi > 15 || this.lteRssnr < -20 || this.lteRssnr > 30) {
                        Log.w("extractSigStrLteSS", message);
                    } else {
                        Log.i("extractSigStrLteSS", message);
                    }
                }
            }
        }

        // A reading of 0 is treated as unavailable
        if (lteSignalStrength == Integer.MAX_VALUE || lteSignalStrength == 0) {
            lteSignalStrength = Integer.MAX_VALUE;
        }
        if (lteRsrp == Integer.MAX_VALUE) {
            lteRsrp = -1;
        }
        if (lteRsrq == Integer.MAX_VALUE) {
            lteRsrq = -1;
        }
        if (lteCqi == Integer.MAX_VALUE) {
            lteCqi = -1;
        }
    }

    public void scanMediaFile(File contentFile) {
        Uri contentUri = Uri.fromFile(contentFile);
        if (debugEnabled) {
            Log.i("makeFileDiscoverable", "contentUri " + contentUri);
        }
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(contentUri);
        sendBroadcast(intent);
    }

    /**
     * Opens a new CSV file in cellDir and writes the header. Returns false without change when
     * write permission is missing (not checked with noWritePermissionNeeded), when a file is already
     * open, or when the directory cannot be made. Only one cell file can be open at a time, so the
     * current one must be closed first.
     */
    public boolean setupCellFile(String label) {
        if (!noWritePermissionNeeded && checkSelfPermission(WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.e("setupCellFile", "Don't have write permission (yet)");
            return false;
        }
        if (cellStream != null) {
            return false;
        }
        if (debugEnabled) {
            Log.d("setupCellFile", "in [setupCellFile()]...");
        }
        cellFileName = label + "_" + currentFileStamp() + ".csv";
        // cellDir is static and made from the first label only. Later calls with another label
        // still write into that directory.
        if (cellDir == null) {
            cellDir = makeSubDir(label);
        }
        if (cellDir == null) {
            return false;
        }
        cellFile = new File(cellDir, cellFileName);
        try {
            // FileOutputStream truncates an existing file of the same name.
            cellStream = new FileOutputStream(cellFile);
            if (debugEnabled) {
                Log.d("setupCellFile", "Opened: " + cellDir + File.separator + cellFileName);
            }

        } catch (IOException ex) {
            cellStream = null;
            Log.e("setupCellFile", "Unable to open " + label, ex);
            return false;
        }

        cellLineCount = 0;
        // The header is written only when cellLogEnabled is set. A failed header write closes the
        // file and reports failure.
        if (cellLogEnabled) {
            if (cellStream != null) {
                String csvHeader = csvHeader();
                if (!writeCellString(csvHeader)) {
                    closeCellFile();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds a display key, e.g. makeIdentity(4, 234, 15, 100, 7) gives "LTE: 234:15 100:7".
     * Returns null when mnc, tac and cellId are all 0, whatever mcc is. An unlisted networkType
     * yields the string "error", not null.
     */
    String makeIdentity(int networkType, int mcc, int mnc, int tac, long pci) {
        String identity;
        if (mnc == 0 && tac == 0 && pci == 0) {
            if (debugEnabled) {
                Log.e("makeIdentity", mnc + ":" + tac + ":" + pci);
            }
            return null;
        }
        switch (networkType) {
            case 1 -> {
                identity = "GSM: " + mcc + ":" + mnc + " " + tac + ":" + pci;
            }
            case 4 -> {
                identity = "LTE: " + mcc + ":" + mnc + " " + tac + ":" + pci;
            }
            // The CDMA form omits mcc.
            case 2 -> {
                identity = "CDMA: " + mnc + ":" + tac + ":" + pci;
            }
            case 7 -> {
                identity ="NR: " + mcc + ":" + mnc + " " + tac + ":" + pci;
            }
            default -> {
                identity = "error";
            }
        }
        return identity;
    }

    int classifyException(Exception ex) {
        if (ex instanceof SocketTimeoutException) {
            return 4;
        }
        if (ex instanceof ProtocolException) {
            return 6;
        }
        if (ex instanceof EOFException) {
            return 7;
        }
        // SocketTimeoutException, ProtocolException and EOFException all extend IOException, so
        // they must be tested above this line. If they were moved below it, each would return 8.
        // Anything outside IOException, including a null argument, falls through to 2.
        if (ex instanceof IOException) {
            return 8;
        }
        return 2;
    }

    // Random 24-bit colour from the seed, with alpha in the top byte
    int seededRandomColor(long seed, int alpha) {
        // Reseeding makes the result depend only on the seed. The same seed always yields the
        // same colour, and the shared generator's earlier sequence is discarded.
        random.setSeed(seed);
        int r = random.nextInt(0x1000000);
        // alpha fills the top byte and r fills the low 24 bits, 0 to 0xFFFFFF. For example, alpha 3
        // with r 0x00ABCD gives 0x0300ABCD. Bits of alpha above the lowest eight are shifted out,
        // and an alpha of 128 or more makes the result negative.
        return (alpha << 24) | r;
    }

    /**
     * Maps the two flags to 1 to 4: neither gives 1, terrain only gives 3, satellite only gives 4,
     * and both give 2. Never returns 0.
     */
    private int mapTypeFor(boolean satellite, boolean terrain) {
        int mapType = 0;
        if (satellite) {
            if (terrain) {
                mapType = 2;
            } else {
                mapType = 4;
            }
        } else {
            if (terrain) {
                mapType = 3;
            } else {
                mapType = 1;
            }
        }
        return mapType;
    }

    private boolean isWholeNumber(double frac) {
        // Java's % on doubles keeps the dividend's sign. 2.5 gives 0.5, -2.5 gives -0.5, and -3.0
        // gives -0.0, which equals 0.0, so negative whole numbers pass. NaN and infinities give
        // NaN and return false.
        double remainder = frac % 1;
        return remainder == 0.0;
    }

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
                case CELL:
                    return "Cell";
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
            messageView.setText(longTitle);
            if (logWifiResults) {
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

                    if (logWifiResults) {
                        // The line is written with a leading "// " and a trailing newline, like
                        // the other non-record lines written here.
                        sb.insert(0, "// ");
                        sb.append('\n');
                        writeCellString(sb.toString());
                    }

                    // LCI / LCR accessors are looked up by reflection
                    if ((lciMethod != null) && (lcrMethod != null)) {
                        try {
                            byte[] lci = (byte[]) lciMethod.invoke(result);
                            if ((lci != null) && (lci.length > 0)) {
                                Log.e("RangingResult", "LCI " + lci.length + " bytes " + lci);
                            }
                            byte[] lcr = (byte[]) lcrMethod.invoke(result);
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
                        if (responderLocationMethod != null) {
                            Object rl = responderLocationMethod.invoke(result);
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
                    if (isBatteryLineEnabled())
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
                        messageView.setText(failTitle);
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
