package com.gardarel.celltracker;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.SignalStrength;
import android.util.Log;
import android.view.Menu;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.model.d;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.util.Random;
import stations.BaseStationTable;

public class CellTracker extends a.d.a.e implements com.google.android.gms.maps.e,
        com.google.android.gms.common.api.f.b_2, com.google.android.gms.common.api.f.c  {
    public static String baseDirectory;

    private static int presetCount = 20;

    /**
     * These settings are static, so they outlive a recreated activity but are lost when the
     * process ends.
     */
    private static boolean allowBackground = false;
    private static boolean paused = false;
    private static boolean debugEnabled = false;
    private static boolean coarseLocationOk = true;
    private static boolean crashLogEnabled = true;
    private static boolean logNullCellInfos = true;
    private static boolean fusedEnabled = false;
    private static boolean allowWifiCell = false;
    private static boolean keepScreenOn2 = true;
    private static boolean autoStartEnabled2 = true;
    private static boolean modifyPhoneStateOk = false;
    private static boolean hasWriteStorage = false;
    private static boolean callPhoneGranted = false;
    private static boolean cellLogEnabled = true;
    private static boolean gpsLogEnabled = true;
    private static boolean autoRecord = true;
    private static boolean showTrail = true;
    private static boolean soundEnabled = false;
    private static boolean showLegend = true;
    private static boolean circlesEnabled = true;
    private static boolean showAccuracy = true;
    private static boolean showStatus = true;
    private static boolean showToasts = true;
    private static boolean hasRttPermission = false;
    /**
     * -1 means no base station table load has completed yet. MapLoadTask changes the value only
     * after loadFile returns.
     */
    private static int baseStationCount = -1;

    private static double lastLatitude = 0.0;
    private static double lastLongitude = 0.0;

    private static boolean restartRequested = false;

    Menu optionsMenu;
    private String cellFileName;
    private String extraText;
    private ActionBar actionBar;
    private File cellFile;

    private boolean centerOnFix = true;
    private com.google.android.gms.maps.c googleMap = null;

    private TextView statusView = null;
    private TextView locationView2 = null;
    int lastStatusHash = 0;
    int lastStatusCount = 0;

    /**
     * 99 is Android's value for an unknown GSM signal strength and bit error rate.
     */
    private int gsmSignalStrength = 99;
    private int gsmBitErrorRate = 99;
    private int signalLevel = -1;
    /**
     * Integer.MAX_VALUE marks no reading for bestAccuracy and dataLatency. -1 does so for the
     * other LTE fields, matching the normalisation in the extract methods.
     */
    private int bestAccuracy = Integer.MAX_VALUE;
    private int lteRsrp = -1;
    private int lteRsrq = -1;
    private int dataLatency = Integer.MAX_VALUE;
    private int lteCqi = -1;
    private int lteTimingAdvance = -1;
    private int lastRsrqCode = -1;

    private float zoomLevel = 11.0f;
    private boolean satelliteView = false;
    private boolean terrainView = false;

    private FileOutputStream cellStream = null;
    private int cellLineCount = 0;

    private ToneGenerator toneGenerator = null;

    private com.google.android.gms.common.api.f apiClient = null;

    private Method getLtePciMethod = null;
    private Method lteRsrpMethod = null;
    private Method lteRsrqMethod = null;
    private Method lteRssnrMethod = null;
    private Method lteCqiMethod = null;
    private Method getEarfcnMethod = null;
    private Method getBandMethod = null;
    private Method getMccMethod = null;
    private Method lteRssiMethod = null;
    private Field gsmSignalField = null;
    private Field gsmBitErrorField = null;

    d cellMarkerOptions = new d();
    com.google.android.gms.maps.model.c cellMarker = null;
    d fixMarkerOptions = new d();
    com.google.android.gms.maps.model.c fixMarker = null;
    int markerIndex = -1;

    /**
     * Requires API 28, and onResume runs the scan only on P or later.
     */
    @TargetApi(28)
    private Runnable rttScanRunnable = () -> scanWifiRtt();

    // Records the time of each new location before handling it
    private com.google.android.gms.location.c locationCallback = location -> {
        lastLocationTime = System.currentTimeMillis();
        handleLocation("onNewLocationChanged", location);
    };

    boolean cdmaCacheHit = false;

    int lastCellCode = -1;
    boolean cellCodeChanged = false;

    int lastLac2 = -1;
    int lastLteTac2 = -1;
    long lastCellTime = -1L;
    boolean cellTimeSet = false;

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
                CellTracker.baseStationTable = new BaseStationTable(baseFileName);
                CellTracker.baseStationTable.loadFile(baseFileName);
                CellTracker.baseStationCount = CellTracker.baseStationTable.count();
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
                        crashLogEnabled = false;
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
                            String baseFileName = getString(com.example.myandroid.R.string.BaseFileName);
                            new MapLoadTask().execute(baseFileName);
                        }
                    } else {
                        logNullCellInfos = false;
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
                        coarseLocationOk = false;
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
                            e(null);
                        }
                        // The permission is checked again through permissionStatus before g(true)
                        // is called on the map.
                        final int permissionGranted = permissionStatus("android.permission.ACCESS_FINE_LOCATION");
                        if (permissionGranted == PackageManager.PERMISSION_GRANTED) {
                            googleMap.g(true);
                        }
                    } else {
                        coarseLocationOk = false;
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
                        keepScreenOn2 = false;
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
                        autoStartEnabled2 = false;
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
                        modifyPhoneStateOk = false;
                        Log.e("onRequestPermitResult", "You should grant MODIFY_PHONE_STATE permission to modify phone state ");
                        showToast("You should grant MODIFY_PHONE_STATE permission to modify phone state ", Toast.LENGTH_LONG, -1);
                    }
                }
            }
        }
    }

    private static boolean fineLocationOk = false;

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
            String baseFileName = getString(com.example.myandroid.R.string.BaseFileName);
            new MapLoadTask().execute(baseFileName);
        }

        logPhoneType();
        if (isBatteryLineEnabled()) {
            updateBatteryLine();
        }
        logPhoneInfo();
        logNetworkInfo();
        getRegisteredInfo();
        checkIpAddress();

        resetLocationState();

        // Wi-Fi RTT needs API 28 (P), matching the TargetApi on rttScanRunnable, and it also needs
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
            zoomLevel = googleMap.c().b;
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

        // d() is called only when fused is enabled, a client exists and j() is false. onStop
        // mirrors this, calling e() only when j() is true.
        if (fusedEnabled && apiClient != null && !apiClient.j()) {
            apiClient.d();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (debugEnabled) {
            Log.i("onStop", "in [onStop()]...");
        }
        if (fusedEnabled && apiClient != null && apiClient.j()) {
            apiClient.e();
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
            if (getMccMethod != null) {
                // The result of getMccMethod is stored in gsmBitErrorRate. If gsmBitErrorField is
                // also set, the read below overwrites it. The cast unboxes the returned object, so
                // a null or non-Integer result throws and is caught.
                gsmBitErrorRate = (int) getMccMethod.invoke(gsm);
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
        // reflected lteRssiMethod. If that is null or fails, bestAccuracy keeps whatever it held
        // before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            lteRssi = lte.getRssi();
            bestAccuracy = lteRssi;
        } else if (lteRssiMethod != null) {
            try {
                lteRssi = (int) lteRssiMethod.invoke(lte);
                bestAccuracy = lteRssi;
            } catch (Exception ex) {
                Log.e("extractSigStrLte", "getRssi failed");
            }
        }

        if (bestAccuracy != Integer.MAX_VALUE) {
            if (debugEnabled) {
                // These plausibility bounds affect only the debug log. RSSI in bestAccuracy must
                // lie in -140 to 0, RSRP in -140 to -44 and RSRQ in -20 to -3. No value is changed
                // or rejected.
                payloadObviouslyBad = bestAccuracy < -140 || bestAccuracy > 0;
                payloadObviouslyBad = payloadObviouslyBad || lteRsrp < -140 || lteRsrp > -44;
                payloadObviouslyBad = payloadObviouslyBad || lteRsrq < -20 || lteRsrq > -3;
                String message = "SignalStrength " + bestAccuracy + " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR " + lteRssnr + " CQI " + lteCqi + " TA " + lteTimingAdvance;
                if (payloadObviouslyBad) {
                    Log.e("extractSigStrLte", message + " (bad data)");
                } else {
                    // At this point dataLatency still holds the RSSNR from an earlier call,
                    // because the new reading is copied into it only further down. The bounds are
                    // CQI 0 to 15, RSSNR -20 to 30 and timing advance 0 to 1282. A value outside
                    // any of them only raises the log level to warning.
                    if (lteCqi < 0 || lteCqi > 15 || dataLatency < -20 || dataLatency > 30 || lteTimingAdvance < 0 || lteTimingAdvance > 1282) {
                        Log.w("extractSigStrLte", message);
                    } else {
                        Log.i("extractSigStrLte", message);
                    }
                }

            }
        }

        // An unavailable RSSNR leaves dataLatency at its previous value rather than resetting it.
        if (lteRssnr != Integer.MAX_VALUE) {
            dataLatency = lteRssnr;
        }
        // A reading of 0 is treated as unavailable
        if (bestAccuracy == Integer.MAX_VALUE || bestAccuracy == 0) {
            bestAccuracy = Integer.MAX_VALUE;
        }
        // From here on, -1 marks an unavailable RSRP, RSRQ or CQI. An unavailable RSSI stays
        // Integer.MAX_VALUE in bestAccuracy. Integer.MAX_VALUE is Android's CellInfo.UNAVAILABLE.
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

    public static File dataDir = null;
    public static File cellDir = null;
    public static boolean hasBackgroundLocation = false;

    /**
     * Returns the storage directory, or null when no external root is available or the path is not
     * a directory. dataDir is static and picked once. With hasBackgroundLocation the app-specific
     * external directory is used as is; otherwise it is the shared external root plus
     * "CellTracker". A later change of hasBackgroundLocation still rebuilds baseDirectory but not
     * dataDir.
     */
    public File makeAppDir() {
        String dirPath;
        if (dataDir == null) {
            if (hasBackgroundLocation) {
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
        if (hasBackgroundLocation) {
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
            if (getLtePciMethod != null) {
                bestAccuracy = (int) getLtePciMethod.invoke(sStrength);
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
            if (getBandMethod != null) {
                int band = (int) getBandMethod.invoke(sStrength);
            }
            if (getEarfcnMethod != null) {
                lastRsrqCode = (int) getEarfcnMethod.invoke(sStrength);
                if (lastRsrqCode != Integer.MAX_VALUE && debugEnabled) {
                    Log.w("extractSigStrLteSS", "TD-SCDMA Dbm " + lastRsrqCode + "!");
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
            if (dataLatency == Integer.MAX_VALUE) {
                dataLatency = lteRssnr;
            }
        } else {
            dataLatency = lteRssnr;
        }

        // The bounds test runs regardless of debugEnabled, but its result is used only in the
        // debug log below.
        if (bestAccuracy != Integer.MAX_VALUE) {
            payloadObviouslyBad = bestAccuracy < -140 || bestAccuracy > 0;
            payloadObviouslyBad = payloadObviouslyBad || lteRsrp < -140 || lteRsrp > -44;
            payloadObviouslyBad = payloadObviouslyBad || lteRsrq < -20 || lteRsrq > -3;
        }

        if (debugEnabled) {
            if (getLtePciMethod == null || lteRsrpMethod == null || lteRsrqMethod == null || lteRssnrMethod == null || lteCqiMethod == null){
                Log.w("extractSigStrLteSS", "missing getLte methods in SignalStrength");
            }
            // Logs only when all three core readings are present.
            if (bestAccuracy != Integer.MAX_VALUE && lteRsrp != Integer.MAX_VALUE && lteRsrq != Integer.MAX_VALUE) {
                String message = "SignalStrength " + bestAccuracy + " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR " + dataLatency + " CQI " + lteCqi + " (TA " + lteTimingAdvance +")";
                if (payloadObviouslyBad) {
                    Log.e("extractSigStrLteSS", message);
                } else {
                    if (lteCqi < 0 || lteCqi > 15 || dataLatency < -20 || dataLatency > 30) {
                        Log.w("extractSigStrLteSS", message);
                    } else {
                        Log.i("extractSigStrLteSS", message);
                    }
                }
            }
        }

        // A reading of 0 is treated as unavailable
        if (bestAccuracy == Integer.MAX_VALUE || bestAccuracy == 0) {
            bestAccuracy = Integer.MAX_VALUE;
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
     * write permission is missing (not checked with hasBackgroundLocation), when a file is already
     * open, or when the directory cannot be made. Only one cell file can be open at a time, so the
     * current one must be closed first.
     */
    public boolean setupCellFile2(String label) {
        if (!hasBackgroundLocation && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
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
     * Returns null when mnc, tac and pci are all 0, whatever mcc is. An unlisted networkType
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


    private Random random = new Random();

    // Random 24-bit value seeded by the time, with the code in the top byte
    int seededRandomId(long previousTimeMs, int code) {
        // Reseeding from the time makes the result depend only on previousTimeMs. The same time
        // always yields the same id, and the shared generator's earlier sequence is discarded.
        random.setSeed(previousTimeMs);
        int r = random.nextInt(0x1000000);
        // code fills the top byte and r fills the low 24 bits, 0 to 0xFFFFFF. For example, code 3
        // with r 0x00ABCD gives 0x0300ABCD. Bits of code above the lowest eight are shifted out,
        // and a code of 128 or more makes the result negative.
        int pci = (code << 24) | r;
        return pci;
    }

    /**
     * Maps the two flags to 1 to 4: neither gives 1, friendly only gives 3, attached only gives 4,
     * and both give 2. Never returns 0.
     */
    private int modeCode(boolean attached, boolean isFriendly) {
        int mode = 0;
        if (attached) {
            if (isFriendly) {
                mode = 2;
            } else {
                mode = 4;
            }
        } else {
            if (isFriendly) {
                mode = 3;
            } else {
                mode = 1;
            }
        }
        return mode;
    }

    private boolean isWholeNumber(double frac) {
        // Java's % on doubles keeps the dividend's sign. 2.5 gives 0.5, -2.5 gives -0.5, and -3.0
        // gives -0.0, which equals 0.0, so negative whole numbers pass. NaN and infinities give
        // NaN and return false.
        double remainder = frac % 1;
        return remainder == 0.0;
    }

}
