package com.gardarel.celltracker;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.MODIFY_PHONE_STATE;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.ActionBar;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.model.d;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CellTracker extends a.d.a.e implements
        com.google.android.gms.maps.e, com.google.android.gms.common.api.f.b_2, com.google.android.gms.common.api.f.c {

    private static boolean debugEnabled = false;
    private static boolean coarseLocationOk = true;
    private static boolean crashLogEnabled = true;
    private static boolean logNullCellInfos = true;
    private static boolean keepScreenOn2 = true;
    private static boolean autoStartEnabled2 = true;
    private static boolean modifyPhoneStateOk = false;
    private static boolean fineLocationOk = false;
    private static boolean hasWriteStorage = false;
    private static boolean callPhoneGranted = false;
    private static boolean autoScanEnabled2 = true;
    private static boolean logRtt = true;
    private static boolean soundEnabled = false;
    private static boolean autoRecord = true;
    private static boolean circlesEnabled = true;
    private static boolean logSignal = true;
    private static boolean autoFixEnabled = true;
    private static boolean debugTestEnabled = false;

    private TextView statusView = null;
    private TextView cellIdText = null;
    private TextView locationView2 = null;

    private boolean isScanning = false;
    private TelephonyManager telephonyManager = null;
    private int phoneType = 0;
    private int networkType = 0;
    private String networkName = "";
    private String simOperator = "";
    /**
     * Both codes stay -1 until an operator string has been parsed.
     */
    private int simMcc = -1;    // Country code
    private int simMnc = -1;    // Operator code

    private String currentIp = null;

    private ConnectivityManager connectivityManager = null;
    private int lastCellId = -1;

    /**
     * -1 means no base station table has been loaded yet.
     */
    private static int baseStationCount = -1;
    private static int nrSignalCount = 0;

    private int activeCellCount;
    private double antennaLatitude;
    private double antennaLongitude;
    private double cdmaLatitude;
    private double cdmaLongitude;

    /**
     * Starts at Integer.MAX_VALUE so any first accuracy reading is smaller.
     */
    private int bestAccuracy = Integer.MAX_VALUE;
    private int lteRsrq = -1;
    private int retryCount = 0;

    private float accuracy2 = -1;
    private long lastFixTime = 0;
    private long fixTime = 0;

    private String gpsFileName;
    private File logFile;
    private int gpsLineCount = 0;
    /**
     * Six decimal places. For example, 12.3456789 formats as "12.345679".
     */
    DecimalFormat coordFormat = new DecimalFormat("##0.000000");

    private Handler handler = null;
    private Method reflectedMethod = null;
    private Method carrierAggregationMethod = null;
    d circleOptions = new d();
    com.google.android.gms.maps.model.e circleOverlay = null;

    private ActionBar actionBar;
    private SignalStrength signalStrength = null;

    double lastLongitude2 = 0;


    private static final String[] statusNames = {"OK", "NOT FOUND", "ERROR", "SEARCHING", "TIMEOUT", "MALFORMED", "PROTOCOL", "EOF", "I/O EXP", "IDLE", "LTE  N/A"};

    // Toggles the action bar on a long click
    private View.OnLongClickListener actionBarToggleListener = v -> {
        if (debugEnabled) Log.i("LongClickFirstListener", "actionBar.isShowing " + actionBar.isShowing() );
        if (actionBar.isShowing()) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
        // Returning true consumes the long click.
        return true;
    };

    boolean autoSave = true;
    int lastAreaCode = -1;
    int lastGsmArg1 = -1;
    int lastCellCode = -1;
    int lastGsmArg3 = -1;

    boolean cellCheckDone = false;

    int lastLac2 = -1;

    /**
     * Static, so it holds no reference to the activity. It writes the shared antenna table and
     * count.
     */
    public static class MapLoadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... baseFileNames) {

            for(String baseFileName: baseFileNames) {
                if (debugEnabled)
                    Log.v("doMapLoadBackground", "baseFileName " + baseFileName + " (" + baseStationCount + ")");
                // Each name replaces the table, so after several names only the last one's table
                // and count remain.
                antennaTable = new Antennas.BaseStationTable(baseFileName);
                antennaTable.load(baseFileName);
                baseStationCount = antennaTable.size();

                if (baseStationCount > 0) {
                    Log.v("doMapLoadBackground", "Made table of " + baseStationCount + " base station antennas");
                } else {
                    Log.v("doMapLoadBackground", "No base station table");
                }
            }
            return null;

        }
    }

    // Looks up the vendor of each MAC address on a worker thread, one request per second
    private void fetchMacVendors(List<MacAddress> macsToIdentify, int inMessage) {

        // The base address comes from a string resource, and each request appends "/" plus the MAC
        // address in its text form.
        final String baseUrl = getString(com.example.myandroid.R.string.macVendor2);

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
                Log.w("getMacVendors", "" + inMessage + " " + macsToIdentify.toString());
            for (MacAddress macToIdentify : macsToIdentify) {
                String urlString = baseUrl + "/" + macToIdentify.toString();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
                    try {
                        connection.setConnectTimeout(10000);

                        try (InputStream in = new BufferedInputStream(connection.getInputStream())) {
                            byte[] buff = new byte[128];
                            int lastCharacter = in.read(buff) - 1;

                            // Reads at most 128 bytes from a single read and drops one trailing
                            // newline. If the read returns no bytes, the index goes negative and
                            // the catch below logs it, so that address adds no message.
                            int lineLength = (buff[lastCharacter] == '\n') ? lastCharacter : lastCharacter + 1;

                            String inputMessage = new String(buff, 0, lineLength);

                            String updateText = "" + inMessage + " " + macToIdentify.toString() + " -> " + inputMessage;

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
                // Only written when autoSave is set, and each line is prefixed with "//".
                if (autoSave) writeCellString("// " + update + "\n");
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

    // Corrects the encoded latitude and longitude with the low and high 16 bits of the packed value

    private Pair<Integer, Integer> correctLocation(int packedLacTac, double bsLat, double bsLon ) {
        int correctedBsLat = 0;
        int correctedBsLon = 0;
        // The low 16 bits go with latitude and the high 16 bits with longitude. The unsigned shift
        // keeps the high half from sign-extending. For example, packed 0x00120034 gives 0x0034
        // (52) for latitude and 0x0012 (18) for longitude.
        int rawLacTac = packedLacTac;
        // Returns (0, 0) when the packed value is zero or both coordinates are zero.
        if (rawLacTac != 0 && (bsLat != 0 || bsLon != 0) ) {
            int encodedBsLat = encodeCoordinate(bsLat);
            int encodedBsLon = encodeCoordinate(bsLon);
            correctedBsLat = unwrapCellId(encodedBsLat, rawLacTac & 0xffff );
            correctedBsLon = unwrapCellId(encodedBsLon, rawLacTac >>> 16 );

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
        // Besides building the name, this records the current time as lastFixTime.
        lastFixTime = System.currentTimeMillis();
        return formatFileTimestamp(lastFixTime);
    }

    // Shows the base station overlay, or clears the circle when the position is unknown
    private void showCdmaBaseOnMap(boolean logCall, int accuracy, String provider) {
        if (logCall) {
            // A null label is only logged; the overlay is still drawn with it.
            if (provider == null) Log.e("showCdmaBaseOnMap", "null ID ");
            showOverlayA(antennaLatitude, antennaLongitude, provider, accuracy);

        } else {
            clearCellCircle();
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
                Log.i("getNetworkingInfo", networkInfoString(connectivityManager.getNetworkInfo(network), true));
            }
        }
    }

    private String formatFileTimestamp(long inTimeStamp) {
        // Produces file-name-friendly stamps with no spaces or colons, in the pattern
        // yyyyMMdd_HHmmss.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        return sdf.format(inTimeStamp);

    }

    private void showCdmaGsmMap(boolean havePosition, int inAccuracy, String imsiLabel, long inTimeStamp) {
        if (debugEnabled)
            Log.v("showCdmaGsmMmap", "known: " + havePosition + " direction: " + inAccuracy + " ID: " + imsiLabel + " CID: " + inTimeStamp);
        if (havePosition) {

            showBcOverlay(cdmaLatitude, cdmaLongitude, imsiLabel, inAccuracy, activeCellCount);
            // The warning is logged after the overlay is already drawn, so a zero coordinate still
            // reaches the map.
            if (cdmaLatitude == 0 || cdmaLongitude == 0)
                Log.e("showCdmaGsmMmap", "" + cdmaLatitude + " " + cdmaLongitude);

        } else {
            clearLteOverlays();
        }
    }

    private void requestMissingPermissions() {

        if (debugEnabled) Log.v("getPermissions", "in getPermissions()");

        int permissionsToRequest = 0;
        // Sized for the seven permissions checked below. permissionsToRequest is both the count
        // and the next free slot.
        String[] permissionsToAsk = new String[7];

        if ( coarseLocationOk && (checkSelfPermission(ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ) {
            permissionsToAsk[permissionsToRequest++] = ACCESS_COARSE_LOCATION;
        }

        if ( coarseLocationOk ) {
            if ( (checkSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ) {
                // fineLocationOk, hasWriteStorage and callPhoneGranted are only ever set to true
                // here, when the permission is already held. A permission that still has to be
                // requested leaves its flag unchanged.
                fineLocationOk = true;
            } else {
                permissionsToAsk[permissionsToRequest++] = ACCESS_FINE_LOCATION;
            }
        }

        if ( crashLogEnabled ) {
            if ( (checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) ) {
                hasWriteStorage = true;
            } else {
                permissionsToAsk[permissionsToRequest++] = WRITE_EXTERNAL_STORAGE;
            }
        }

        if ( logNullCellInfos && (checkSelfPermission(READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ) {
            permissionsToAsk[permissionsToRequest++] = READ_EXTERNAL_STORAGE;
        }

        if ( keepScreenOn2 && (checkSelfPermission(READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ) {
            permissionsToAsk[permissionsToRequest++] = READ_PHONE_STATE;
        }

        if ( autoStartEnabled2 ) {
            if ( (checkSelfPermission(CALL_PHONE) == PackageManager.PERMISSION_GRANTED) ) {
                callPhoneGranted = true;
            } else {
                permissionsToAsk[permissionsToRequest++] = CALL_PHONE;
            }
        }

        if ( modifyPhoneStateOk && (checkSelfPermission(MODIFY_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ) {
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
    private void showGsmBaseOnMap(boolean logCall, int inAccuracy, String imsiLabel) {
            if (logCall) {
                if (imsiLabel == null) {
                    Log.e("showGsmBaseOnMap", "null ID ");
                }
                showOverlayA(antennaLatitude, antennaLongitude, imsiLabel, inAccuracy);
            } else {
                clearCellCircle();
            }
    }

    // Get the phone information from TelephonyManager
    private void logPhoneInfo() {

        if (telephonyManager == null) return;

        String networkCountry = telephonyManager.getSimCountryIso();
        simOperator = telephonyManager.getSimOperator();
        String simOperatorName = telephonyManager.getSimOperatorName();

        if (debugEnabled)
            Log.d("getPhoneInfo", "SimOperator: \"" + simOperator + "\" SimOperatorName: \"" + simOperatorName + "\" SimCountryCode: \"" + networkCountry + "\"");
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

            // Reads at most 32 header fields and stops at the first index with no key.
            for (int i = 0; i < 32; i++) {
                String headerKey = connection.getHeaderFieldKey(i);
                if (headerKey == null) {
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
        networkType = phoneType;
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
                    Log.i("getPhoneType", "Forbidden PLMNS: " + plmn + " " + describePlmn(plmn));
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

                        // This sits inside the debug block, so networkName and the operator parse
                        // from the network are updated only while debugging is on.
                        networkName = serviceState.getOperatorNumeric();
                        Log.i("getPhoneType", "OperatorNumeric " + networkName);
                        if (networkName != null) parseOperator(networkName, false);
                        Log.i("getPhoneType", "Roaming indicator " + serviceState.getRoaming());
                        Log.i("getPhoneType", "Voice Service State " + serviceState.getState());
                    }

                } else {
                    Log.e("getPhoneType", "Service State is null");
                }
            }

        }
    }

    private void scheduleCellInfoCall(String sourceClass, int inMessage) {

        if (autoScanEnabled2) {

            // Returns at once while a scan is pending, so repeated calls do not stack timers.
            if (isScanning)
                return;

            handler.removeCallbacks(getAllCellInfosTask);

            // A delay of 0 picks the default: 10 s when accuracy2 is above 2, otherwise 30 s. For
            // example, accuracy2 = 5 gives 10 s, posted as 10000 ms.
            if (inMessage == 0) inMessage = (accuracy2 > 2) ? 10 : 30;
            int milliseconds = inMessage * 1000;
            handler.removeCallbacks(getAllCellInfosTask);
            // Removing the callback first leaves exactly one pending getAllCellInfosTask.
            handler.postDelayed(getAllCellInfosTask, milliseconds);
            if (debugEnabled)
                Log.i(sourceClass, "Posting call to GetAllCellInfos from " + sourceClass + " " + inMessage + " sec");

            // Set after posting; further calls return early while it stays true.
            isScanning = true;
            // With logRtt set, this also asks the platform for a fresh cell location.
            if (logRtt) CellLocation.requestLocationUpdate();
        }
    }

}
