package com.gardarel.celltracker;
import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.WifiRttManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import basestation.BaseStationTable;
import com.google.android.gms.maps.model.d;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;

public class CellTracker extends a.d.a.e
        implements com.google.android.gms.maps.e, com.google.android.gms.common.api.f.b_2,
        com.google.android.gms.common.api.f.c {

    private static final String logTag = CellTracker.class.getSimpleName();

    private static int refreshInterval = 20;
    private static boolean bDebug = false; // no debug output
    private static boolean bExternalWrite = false;
    private static boolean bEnableCellLogging = true;
    private static boolean bEnableGpsLogging = true;
    private static boolean bLocationAutoStart = false;
    private static boolean bLocateMe = false;
    private static boolean bRideOn = false;
    private static boolean bAutoStart = true;

    /**
     * These are static, so they are shared across instances. onProviderDisabled resets them to 0.
     */
    private static double dNewLatitude = 0.f;
    private static double dNewLongitude = 0.f;

    private static WifiManager wifiManager = null;
    private static WifiRttManager wifiRttManager = null; // API 28 and above

    private int nEstCount;
    private String cellFileName;
    private double dStationLatitude;
    private double dStationLongitude;
    private boolean bStationLatLon;
    int nMode;
    private double dEstLatitude;
    private double dEstLongitude;
    private int nEstRange;

    private float dimBrightness = 0.3f;
    private float bigBright = 1.0f;
    private float bright = -1.0f;

    private TextView tvStatus = null;
    private TextView tvDeviceId = null;
    private TextView tvCellLatLon = null;
    private TextView tvCellStatus = null;

    private TelephonyManager mTelephonyManager = null;
    private int nCellType = 0;

    private boolean bIsLte = false;
    private int nCdmaSid = 0;
    private int nCdmaNid = 0;
    private int btBaseStationId = 0;
    /**
     * Integer.MAX_VALUE means no reading yet. The log row leaves the field empty.
     */
    private int nBestRssi = Integer.MAX_VALUE;
    private int nBestDbm2 = Integer.MAX_VALUE;

    /**
     * Values at or below these floors are written as empty fields in the log row.
     */
    private int cdmaDbm = -120;
    private int cdmaEcio = -160;

    private int gsmLac = 0;
    private int gsmCid = 0;
    private int gsmPsc = -1;
    /**
     * 99 is the unknown value for GSM signal strength and bit error rate. The log row skips it.
     */
    private int gsmSignalStrength = 99;
    private int gsmBitErrorRate = 99;

    private int evDbm = -120;
    private int evEcio = -160;
    private int evdoSnr = -1;

    private int spSlotCount = -1;
    private int spCarrierCount = -1;
    private int spActiveCount = -1;
    private int spCellCount = -1;

    private boolean gpsDisabled = false;
    private boolean bNetworkFlag = false;
    private boolean bCellFlag = false;
    private boolean cellDisabled = false;
    private boolean bWiFiFlag = false;
    private String localIp = null;

    private long lastTouchTime = 0;

    private ConnectivityManager mConnectivityManager = null; // may or may not have this
    private int nCellMcc = -1;
    private int nCellId = -1;
    private long lCellId = 0;
    private int nLTETac = 0;
    private int nGnssSatCount = 0;

    private int nLTEQDbm = Integer.MAX_VALUE;
    private int nLTERsrp = -1;
    private int nLTERsrq = -1;
    private int nLTESnr = Integer.MAX_VALUE;
    private int spQuality = -1;
    private int nLTETimingAdvance = -1;


    private int nGsmTimingAdvance = -1;
    private int nCellType2 = 0;
    private int nCellSubType = 0;

    private String locationType2 = null;
    private LocationManager locationManager = null;

    private double altitude = -1.0;
    private float accuracy = -1.0f;
    private float accuracy2 = -1.0f;
    private float altitudeM = -1.0f;
    private String providerName = "none";
    private double gLatitude = 0.0;
    private double gLongitude = 0.0;

    private long tLastGpsFix = 0L;
    private long tLastCellLocation = 0L;
    private long tLastRttScan = 0L;
    private long tLastCellScan = 0L;
    private long tGpsFix = 0L;

    private FileOutputStream fosCellKml = null;
    private FileOutputStream fosGpsKml = null;
    private int nCellFilePtr = 0;
    private int nGpsFixCount = 0;
    private int gnssSatsObserved = 0;
    private int gnssSatsUsed = 0;

    DecimalFormat latFormat = new DecimalFormat("##0.00000");
    DecimalFormat lonFormat = new DecimalFormat("##0.00000");
    DecimalFormat coordFormat = new DecimalFormat("##0.000000");
    DecimalFormat bearingFormat = new DecimalFormat("##0.000000");

    private Handler handler = null;
    private Method CDMAcellInfo = null;
    private Method getBaseBandVersion = null;
    private Method getDeviceId = null;

    com.google.android.gms.maps.model.f markerOpts2 = new com.google.android.gms.maps.model.f();
    d circleOpts2 = new d();

    int nSelectedSite = -1;
    int nSelectedCell = -1;
    int nSelectedSector = -1;
    boolean bSiteSelected = false;

    /**
     * Builds one comma-separated log row with a fixed column order. A value still at its "unknown"
     * default writes an empty field, so later columns keep their positions. The row always ends
     * with ",\n".
     */
    private String buildLogRecord(ChangeReason reason) {
        String strBuffer;

        // The deltas are milliseconds back from tLastGpsFix. For example, tLastGpsFix 10,000 and
        // tLastCellLocation 7,500 give 2500. A timestamp still at 0 gives 0 rather than a delta
        // from the epoch.
        int nDeltaLastSeen = 0;
        if (tLastCellLocation > 0) {
            nDeltaLastSeen = (int) (tLastGpsFix - tLastCellLocation);
        }

        int nDeltaRTTScan = 0;
        if (tLastRttScan > 0) {
            nDeltaRTTScan = (int) (tLastGpsFix - tLastRttScan);
        }

        int nDeltaCellScan = 0; // how many millisec since last CELL scan
        if (tLastCellScan > 0) {
            nDeltaCellScan = (int) (tLastGpsFix - tLastCellScan);
        }

        int nDeltaGpsFix = 0;
        if (tGpsFix > 0) {
            nDeltaGpsFix = (int) (tLastGpsFix - tGpsFix);
        }

        StringBuilder strBufferBuilder = new StringBuilder(300);
        strBufferBuilder.append(nCellFilePtr);
        strBufferBuilder.append(",");
        strBufferBuilder.append(reason.toString());
        strBufferBuilder.append(",");
        strBufferBuilder.append(tLastGpsFix);
        strBufferBuilder.append(",");
        strBufferBuilder.append(phoneTypeName(nCellType));
        strBufferBuilder.append(",");
        strBufferBuilder.append(nDeltaLastSeen);
        strBufferBuilder.append(",");
        if (nCellMcc > 0)
            strBufferBuilder.append(nCellMcc);
        strBufferBuilder.append(",");
        if (nCellId > 0)
            strBufferBuilder.append(nCellId);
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
        if (nCdmaSid > 0)
            strBufferBuilder.append(nCdmaSid);
        strBufferBuilder.append(",");
        if (nCdmaNid > 0)
            strBufferBuilder.append(nCdmaNid);
        strBufferBuilder.append(",");
        if (btBaseStationId > 0)
            strBufferBuilder.append(btBaseStationId);
        strBufferBuilder.append(",");
        strBufferBuilder.append(nDeltaRTTScan);
        strBufferBuilder.append(",");
        if (gsmSignalStrength != 99)
            strBufferBuilder.append(gsmSignalStrength);
        strBufferBuilder.append(",");
        if (gsmBitErrorRate != 99)
            strBufferBuilder.append(gsmBitErrorRate);
        strBufferBuilder.append(",");
        // With bStationLatLon set, these two columns hold the station coordinates instead of the
        // RSSI and dBm values. They are still written only when nBestRssi and nBestDbm2 hold real
        // readings.
        if (bStationLatLon) {
            if (nBestRssi != Integer.MAX_VALUE)
                strBufferBuilder.append(coordFormat.format(dStationLatitude));
            strBufferBuilder.append(",");
            if (nBestDbm2 != Integer.MAX_VALUE)
                strBufferBuilder.append(coordFormat.format(dStationLongitude));
        } else {
            if (nBestRssi != Integer.MAX_VALUE)
                strBufferBuilder.append(nBestRssi);
            strBufferBuilder.append(",");
            if (nBestDbm2 != Integer.MAX_VALUE)
                strBufferBuilder.append(nBestDbm2);
        }
        strBufferBuilder.append(",");// CdmaDbm
        if (cdmaDbm > -120 && cdmaDbm != Integer.MAX_VALUE)
            strBufferBuilder.append(cdmaDbm);
        strBufferBuilder.append(",");// CdmaEcio
        if (cdmaEcio > -160 && cdmaEcio != Integer.MAX_VALUE)
            strBufferBuilder.append(cdmaEcio);
        strBufferBuilder.append(",");// evDbm
        if (evDbm > -120 && evDbm != Integer.MAX_VALUE)
            strBufferBuilder.append(evDbm);
        strBufferBuilder.append(",");// evEcio
        if (evEcio > 0 && evEcio != Integer.MAX_VALUE)
            strBufferBuilder.append(evEcio);
        strBufferBuilder.append(",");// evdoSnr
        if (evdoSnr >= 0 && evdoSnr != Integer.MAX_VALUE)
            strBufferBuilder.append(evdoSnr);
        strBufferBuilder.append(",");// nLTETac
        if (nLTETac > 0 && nLTETac != Integer.MAX_VALUE)
            strBufferBuilder.append(nLTETac);
        strBufferBuilder.append(",");
        if (lCellId > 0 && lCellId != Integer.MAX_VALUE)
            strBufferBuilder.append(lCellId);
        strBufferBuilder.append(",");
        if (nGnssSatCount > 0 && nGnssSatCount != Integer.MAX_VALUE)
            strBufferBuilder.append(nGnssSatCount);// nGnssSatCount
        strBufferBuilder.append(",");
        // The LTE branch writes five fields with four commas between them.
        if (bIsLte) {
            strBufferBuilder.append(nLTEQDbm);// LTE_dBm
            strBufferBuilder.append(",");
            strBufferBuilder.append(nLTERsrp);// nLTERsrp
            strBufferBuilder.append(",");
            strBufferBuilder.append(nLTERsrq);// nLTERsrq
            strBufferBuilder.append(",");
            if (nLTESnr >= 0 && nLTESnr != Integer.MAX_VALUE)
                strBufferBuilder.append(nLTESnr);// nLTESnr
            strBufferBuilder.append(",");
            if (spQuality >= 0 && spQuality != Integer.MAX_VALUE)
                strBufferBuilder.append(spQuality);
        } else
            strBufferBuilder.append(",,,,"); // mimic above 5 fields
        strBufferBuilder.append(",");
        strBufferBuilder.append(nDeltaCellScan);
        strBufferBuilder.append(",");
        strBufferBuilder.append(decodeNetworkType(nCellType2));
        strBufferBuilder.append(",");
        strBufferBuilder.append(nDeltaGpsFix);
        strBufferBuilder.append(",");
        if (locationType2 != null) {
            strBufferBuilder.append(locationType2); // network location type
        } else {
            strBufferBuilder.append(providerName); // provider
        }
        strBufferBuilder.append(",");
        strBufferBuilder.append(coordFormat.format(dNewLatitude));
        strBufferBuilder.append(",");
        strBufferBuilder.append(bearingFormat.format(dNewLongitude));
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
        if (accuracy2 == 0) {
            strBufferBuilder.append("0");
        } else if (accuracy2 > 0) {
            strBufferBuilder.append(accuracy2);
        }
        strBufferBuilder.append(",");
        // A whole value is written without a decimal part, so 12.0 becomes "12" and 12.5 stays
        // "12.5".
        if (altitudeM >= 0) {
            if (isWholeNumber(altitudeM)) {
                strBufferBuilder.append((int) altitudeM);
            } else {
                strBufferBuilder.append(altitudeM);
            }
        }
        strBufferBuilder.append(",");
        if (gnssSatsObserved > 0) {
            strBufferBuilder.append(gnssSatsObserved);
        }
        strBufferBuilder.append(",");
        if (gnssSatsUsed > 0) {
            strBufferBuilder.append(gnssSatsUsed);
        }
        strBufferBuilder.append(",");
        // Each estimate value carries its own trailing comma, so both branches add exactly three
        // separators. An estimate with either coordinate exactly 0 counts as absent.
        if (bAutoStart) {
            if (dEstLatitude != 0.f && dEstLongitude != 0.f) {
                strBufferBuilder.append(coordFormat.format(dEstLatitude));
                strBufferBuilder.append(",");
                strBufferBuilder.append(bearingFormat.format(dEstLongitude));
                strBufferBuilder.append(",");
                strBufferBuilder.append(nEstCount);
                strBufferBuilder.append(",");
            } else {
                strBufferBuilder.append(",,,"); // no data, placeholder
            }
        } else {
            strBufferBuilder.append(",,,");
        }
        // The four count fields appear in either branch, so rows from devices with and without
        // these methods have the same width.
        if (CDMAcellInfo != null || getDeviceId != null || getBaseBandVersion != null) {
            if (spSlotCount >= 0) {
                strBufferBuilder.append(spSlotCount);
            }
            strBufferBuilder.append(",");
            if (spCarrierCount >= 0) {
                strBufferBuilder.append(spCarrierCount);
            }
            strBufferBuilder.append(",");
            if (spActiveCount >= 0) {
                strBufferBuilder.append(spActiveCount);
            }
            strBufferBuilder.append(",");
            if (spCellCount >= 0) {
                strBufferBuilder.append(spCellCount);
            }
            strBufferBuilder.append(","); // placeholder
        } else {
            strBufferBuilder.append(",,,,"); // placeholder
        }
        if (nLTETimingAdvance >= 0 && nLTETimingAdvance != Integer.MAX_VALUE) {
            strBufferBuilder.append(nLTETimingAdvance);
        }
        strBufferBuilder.append(",");
        if (nGsmTimingAdvance >= 0 && nGsmTimingAdvance != Integer.MAX_VALUE) {
            strBufferBuilder.append(nGsmTimingAdvance);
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
        if (!bExternalWrite) {
            return;
        }
        if (bEnableCellLogging) {
            if (fosCellKml == null) {
                setupCellFile2("cell");
            }
        }
        if (bEnableGpsLogging) {
            if (fosGpsKml == null) {
                setupGpsFile2("gps");
            }
        }
        if (bEnableCellLogging) {
            if (fosCellKml != null) {
                writeCellRow(ChangeReason.RESUME);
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

    private String formatLatLon(double dLatitude2, double dLongitude2) {
        String strBuffer = latFormat.format(dLatitude2) + " " + lonFormat.format(dLongitude2);
        return (strBuffer);
    }

    /**
     * Each service is fetched only once. The WiFi managers are static and shared by every
     * instance.
     */
    private void initSystemServices() {
        if (mTelephonyManager == null) {
            mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        }
        if (mConnectivityManager == null) {
            mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        }
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        if (wifiManager == null) {
            // WifiManager is taken from the application context.
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        // WifiRttManager exists only from API 28, so older devices keep it null.
        if (Build.VERSION.SDK_INT >= 28) {
            if (wifiRttManager == null) {
                wifiRttManager = (WifiRttManager) getSystemService(WifiRttManager.class);
            }
        }
    }

    /**
     * The local address is shown only when one is found. The external lookup starts in either
     * case.
     */
    private void checkIpAddress() {
        localIp = getLocalIpAddress();
        if (localIp != null) {
            if (bDebug) {
                Log.i("getIpInfo", "Local IP " + localIp);
            }
            showIpLine();
        }
        String strAddr1 = getString(com.example.myandroid.R.string.whatsMyIp1);
        String strAddr2 = getString(com.example.myandroid.R.string.whatsMyIp2);
        fetchCurrentIp(strAddr1, strAddr2);
    }

    private String formatPreciseLatLon(double dLatitude, double dLongitude) {
        String strBuffer = coordFormat.format(dLatitude) + " " + bearingFormat.format(dLongitude);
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
            handler.removeCallbacks(dimTask);
            handler.postDelayed(dimTask, 30000L);
            if (bDebug) {
                Log.w("setupScreenBright", "Screen dimmer timer set for 30 sec (" + layoutParams.screenBrightness + ")");
            }
        }
    }

    /**
     * Each file name replaces antennaTable and nMapSiteCount, so with several names only the last
     * table remains. This runs off the UI thread and writes the shared static fields.
     */
    public static class MapLoader extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... BaseFileNames) {
            for (String BaseFileName : BaseFileNames) {
                if (bDebug)
                    Log.v("doMapLoadBackground", "baseFileName " + BaseFileName + " (" + nMapSiteCount + ")");

                antennaTable = new BaseStationTable(BaseFileName);
                antennaTable.loadFile(BaseFileName);
                nMapSiteCount = antennaTable.getCount();
                if (nMapSiteCount > 0) { // means we have a table at this point.
                    Log.v("doMapLoadBackground", "Made table of " + nMapSiteCount + " base station antennas");
                } else {
                    Log.v("doMapLoadBackground", "No base station table");
                }
            }
            return null;
        }
    }

    private LocationListener locationListener2 = new LocationListener() {
        public void onLocationChanged(Location locationFix2) { // This location callback updates the GPS records
            String strProvider2 = locationFix2.getProvider();
            // Cleared on every fix so a network type from an earlier fix is never logged with this
            // one.
            locationType2 = null; // reset network type
            final Bundle bundle2 = locationFix2.getExtras();
            if (bundle2 != null) {
                int nBundleSize = bundle2.size();
                if (nBundleSize > 0) {
                    if (bDebug) {
                        Log.i("onLocationChanged", "EXTRA BUNDLE for provider " + strProvider2 + " " + bundle2 + " (size " + nBundleSize + ")");
                    }
                    final String travelState = bundle2.getString("travelState");
                    if (travelState != null) {
                        Log.i("onLocationChanged", "travelState " + travelState + " (Location Listener)");
                    }
                    int nSatsUsed = bundle2.getInt("satellites");
                    if (bDebug) {
                        Log.w("onLocationChanged", "GPS satellites used " + nSatsUsed + " (LocationListener)");
                    }

                    locationType2 = bundle2.getString("networkLocationType");
                    if (locationType2 != null) {
                        bWiFiFlag = locationType2.compareTo("wifi") == 0;
                        bNetworkFlag = locationType2.compareTo("network") == 0;
                        bCellFlag = locationType2.compareTo("cell") == 0;
                    } else {
                        bCellFlag = false;
                        bNetworkFlag = false;
                        bWiFiFlag = false;
                    }
                    if (bDebug) {
                        Log.i("onLocationChanged", "bWiFiFlag " + bWiFiFlag + " bNetworkFlag " + bNetworkFlag + " bCellFlag " + bCellFlag
                                + " (networkLocationType " + locationType2 + ") " + nSatsUsed + " satellites");
                    }
                    Location noGpsLocation = (Location) bundle2.get("noGPSLocation");
                    if (noGpsLocation != null) {
                        Log.w("onLocationChanged", "NON GPS LOCATION: " + noGpsLocation);
                    }
                } else {
                    bCellFlag = false;
                    bNetworkFlag = false;
                    bWiFiFlag = false;

                }
            } else { // NOTE: extras can be NULL
                if (bDebug) {
                    Log.w("onLocationChanged", "EXTRA BUNDLE for Provider " + strProvider2 + " is NULL");
                }
            }
            // Set before the filter below, so even an ignored update moves the reference time for
            // the row deltas.
            tLastGpsFix = System.currentTimeMillis(); // store system time (epoch millis)

            boolean bGpsFix2 = strProvider2.compareTo("gps") == 0;
            boolean bFusedFlag = strProvider2.compareTo("fused") == 0;
            if (!bGpsFix2 && !bFusedFlag) {
                // A non-GPS, non-fused fix is dropped while the previous accepted fix was GPS or
                // fused and less than 200,000 ms have passed since tGpsFix. For example, with
                // tGpsFix at 1,000,000, a network fix at 1,150,000 is dropped and one at 1,200,001
                // is accepted.
                if ((gpsDisabled || cellDisabled) && tLastGpsFix < tGpsFix + 200000L) {
                    if (bDebug) {
                        Log.v("onLocationChanged", "Ignoring non-GPS location update soon after location update");
                    }
                    return; // only after 200 seconds, allow network or cell updates again
                }
            }

            // These record which provider gave the accepted fix. A network fix clears both, so
            // further network fixes pass the filter.
            gpsDisabled = bGpsFix2;
            cellDisabled = bFusedFlag;

            handleLocation("onLocationChanged", locationFix2);
        }

        public void onProviderDisabled(String provider) {
            if (bDebug) {
                Log.i("onProviderDisabled", provider + " disabled");
            }
            // Sets the sentinel values that make the log row leave the altitude and accuracy
            // fields empty.
            providerName = "none";
            // reset location vars to defaults
            dNewLatitude = 0.f;
            dNewLongitude = 0.f;
            gLatitude = 0.f;
            gLongitude = 0.f;
            altitude = -1.f;
            accuracy = -1.f;
            accuracy2 = -1.f;
            altitudeM = -1.f;
            tGpsFix = 0L; // GPS fix ms
            nGpsFixCount = 0;
        }

        public void onProviderEnabled(String provider) {
            if (bDebug) {
                Log.i("onProviderEnabled", provider + " enabled");
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            int nKnownSatCount = -1;
            if ((extras != null) && (extras.size() > 0)) {
                nKnownSatCount = extras.getInt("satellites");
                if (bDebug) {
                    Log.w("onStatusChanged", "GPS satellites observed " + nKnownSatCount + " (GPS onStatusChanged)");
                }

                // Only a positive count is cached, so a report of zero keeps the previous value.
                if (nKnownSatCount > 0) {
                    gnssSatsObserved = nKnownSatCount; // cache last nSatCount value;
                }
            }
            if (bDebug) {
                String strBuffer = "Provider: " + provider + " status: " + describeAvailability(status);
                if (nKnownSatCount > 0) {
                    Log.w("onStatusChanged", strBuffer + " " + nKnownSatCount + " satellites " + extras);
                } else {
                    Log.v("onStatusChanged", strBuffer);
                }
            }
        }
    }; // end LocationListener2


    private GnssStatus.Callback gnssStatusCallback = null;
    Location prevLocation = null;

    /**
     * Runs pending finalizers, then ends the whole process with status 0.
     */
    private Runnable exitTask = () -> {
        System.runFinalization();
        Runtime.getRuntime().exit(0);
    };

    int androidApiLow = 21;
    int androidApiHigh = 27;
    int gpsSource = 4;

    private void logDeviceInfo() {
        if (bDebug) {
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
        float size2 = widthPx / xdPi;// width
        float sizem = heightPx / yDpi;// height
        float sizeXY = (float) Math.sqrt((size2 * size2) + (sizem * sizem));
        if (bDebug) {
            Log.i("getDeviceInfo", "Screen  " + widthPx + " x " + heightPx + " (" + xdPi + " x " + yDpi + " dpi) (" + size2 + "\" x " + sizem + "\" diag " + sizeXY + "\")");
        }
    }
}
