package com.gardarel.celltracker;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.WifiRttManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;
import basestation.BaseStationTable;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.d;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;

public class CellTracker extends a.d.a.e
		implements com.google.android.gms.maps.e, com.google.android.gms.common.api.f.b_2,
		com.google.android.gms.common.api.f.c {
	private static final String logTag = CellTracker.class.getSimpleName();

	/**
	 * Static so that the static MapLoadTask can read them. They outlive any single activity
	 * instance.
	 */
	private static boolean allowBackground = false;
	private static boolean debugEnabled = false;
	private static boolean fusedEnabled = false;
	private static boolean allowWifiCell = false;
	private static boolean cellScanEnabled = false;
	private static boolean fineLocationOk = false;
	private static boolean cellLogEnabled = true;
	private static boolean gpsLogEnabled = true;
	private static boolean soundEnabled = false;
	private static boolean circlesEnabled = true;
	private static boolean clearUnknownTa = true;
	private static boolean logSignal = true;
	private static boolean cellFileEnabled = false;
	private static boolean hasRttPermission = false;

	private static boolean autoScanEnabled = true;
	private static boolean debugTestEnabled = false;

	private static double lastLatitude = 0;
	private static double lastLongitude = 0;
	
	private static int gpsLogCount = 0;
	private static int cdmaSectorA = 0;
	private static int nrSignalCount = 0;
	private static int cdmaSignalCount = 0;
	private static int cdmaCount = 0;
	private static WifiManager wifiManager = null;
	private static WifiRttManager wifiRttManager = null;
	private static boolean hasWifiRtt = false;

    private float accuracy3 = -1;
	private ActionBar actionBar;
	private boolean centerOnFix = true;
	private com.google.android.gms.maps.c googleMap = null;
	private TextView statusView = null;
	private TextView cellLineText = null;
	private TextView locationView2 = null;
	private boolean isScanning = false;
	private boolean isRecording = false;
	private TelephonyManager telephonyManager = null;
	private boolean cellListenerActive = false;
	private int gsmCid = 0;
	private int gsmSignalStrength = 99;
	private int gsmBitErrorRate = 99;
	private int arfcnSlotN = -1;
	private int lastCellId = -1;
	private long cellIdentity = 0;
	private int bestAccuracy = Integer.MAX_VALUE;
	private int lastNetType = -1;
	private int lteRsrp = -1;
	private int lteRsrq = -1;
	private int dataLatency = Integer.MAX_VALUE;
	private int lteCqi = -1;
	private int lteTimingAdvance = -1;
	private int gsmTimingAdvance = -1;
	private int retryCount = 0;
	private LocationManager locationManager = null;
	private boolean gpsFixed = false;
	private float zoomLevel = 11.0f;
	private boolean satelliteView = false;
	private boolean terrainView = false;
	private boolean gnssCallbackRegistered = false;
	private FileOutputStream cellStream = null;
	private Handler handler = null;
	private Method getLteRsrqMethod = null;
	private Method getLteCidMethod = null;
	private Method lteRssiMethod = null;
	d circleOptions = new d();
	private double lteLatitude;
	private double lteLongitude;
	private double cdmaLongitude;
	private double cdmaLatitude;
	private int activeCellCount;
	private int gsmSignalIndex;
	double lastLatitude2 = 0;
	int cellIdentity2;
	long lastCellId2 = -1;
	int lastCellIndex = -1;
	StateReceiver broadcastReceiver = new StateReceiver();
	int apCount = 0;
	int gpsCount = 0;
	int rttRound = 0;
	long lastCellTime2;
	private GnssStatus.Callback gnssCallback = null;

	// Expected header values of MMAP replies
	int androidApiLow = 21;
	int androidApiHigh = 27;
    int gpsSource = 4;

	public static class MapLoadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... baseFile) {
            // Each file builds a new table that replaces the last, so after several names only the
            // last file's table remains. The count logged before loading is the previous one.
            for (String baseFileName : baseFile) {
                if (debugEnabled) {
                    Log.v("doMapLoadBackground", "baseFileName " + baseFileName + " (" + baseStationCount + ")");
                }
                antennaTable = new BaseStationTable(baseFileName);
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

	private void processGsmSignal(CellSignalStrengthGsm gsmSignal, boolean isRegistered
			, int track, int idx) {
		if (debugEnabled) {
			Log.i(logTag, "GSM  " + idx + (isRegistered ? " (reg) " : " (not reg) ") + gsmSignal);
		}
		if (autoScanEnabled) {
			writeCellString("// " + logTag + " GSM  " + idx + (isRegistered ? " (reg) " : " (not reg) ") + gsmSignal + "\n");
		}
		if (isRegistered && track == 0) {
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
					if (autoScanEnabled) {
						writeCellString("// " + logTag + " GSM TA " + gsmTimingAdvance + "\n");
					}
					if (debugEnabled) {
						showToast("GSM TA " + gsmTimingAdvance, 1, -1);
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
		// Only the first cell of track 0 may update the display, whether or not it is registered.
		if (idx != 0 || track != 0) {
			return;
		} else if (! (gsmSignalStrength != 99 || gsmBitErrorRate != 99 && gsmBitErrorRate != 0)) {
			return;
		}
		updateLine1(true);
		updateSignalLine(true);
		if (cellFileEnabled && cellLogEnabled && cellStream != null) {
			writeCellRow(ChangeReason.CELLINFO);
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

	private void processLteSignal(CellSignalStrengthLte lteSignal, boolean isRegistered, int track, int idx) {
		if (debugEnabled) {
			Log.i("processCellSignalStrength", "LTE  " + idx + (isRegistered ? " (reg) " : " (not reg) ") + lteSignal);
		}
		if (autoScanEnabled) {
			writeCellString("// processCellSignalStrength LTE  " + idx + (isRegistered ? " (reg) " : " (not reg) ") + lteSignal + "\n");
		}
		int ltedBm = lteSignal.getDbm();
		if (ltedBm == Integer.MAX_VALUE) {
			ltedBm = -1;
		}
		// Before Android R the RSSI is read by reflection. If the call fails or no method was
		// found, bestAccuracy keeps its previous value.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
			try {
				if (lteRssiMethod != null) {
					bestAccuracy = (Integer) lteRssiMethod.invoke(lteSignal);
				}
			} catch (Exception e) {
				Log.e("processCellSignalStrength", "getRssi failed " + lteSignal, e);
			}
		} else {
			bestAccuracy = lteSignal.getRssi();
		}
		extractLteSignal(lteSignal);
		if (lteCqi != -1) {
			Log.e("processCellSignalStrength", "CQI: " + lteCqi + "!");
		}
		if (isRegistered && track == 0) {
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
			// The cell line is refreshed only when arfcnSlotN is nonzero and the TA is known.
			if (arfcnSlotN == 0 || lteTimingAdvance < 0) {
				// nothing to show
			} else {
				updateCellLine(true);
				updateLteSignalLine(false, false);
			}
		}
		if (lteRsrp != ltedBm) {
			Log.w("processCellSignalStrength", "RSRP " + lteRsrp + " Dbm " + ltedBm);
		}
		if (isRegistered && (bestAccuracy == Integer.MAX_VALUE || lteRsrp == -1 || lteRsrq == -1)) {
			if (debugEnabled) {
				Log.w("processCellSignalStrength", "BAD LTE " + idx + " (reg)  SS " + bestAccuracy
						+ " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR " + dataLatency + " TA " + lteTimingAdvance);
			}
		} else {
			if (debugEnabled) {
				Log.i("processCellSignalStrength", "LTE " + " " + idx + (isRegistered ? " (reg) " : " (not reg) ") + "SS " + bestAccuracy
						+ " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR " + dataLatency + " TA " + lteTimingAdvance);
			}
		}
		if (isRegistered && track == 0) {
			// A row is written only once an RSSI, a positive cellIdentity2 and a nonzero
			// lastCellTime2 are all present.
			if (bestAccuracy != Integer.MAX_VALUE && cellIdentity2 > 0 && lastCellTime2 > 0L) {
				refreshCellLine();
				updateLteSignalLine(true, true);
				if (cellFileEnabled && cellLogEnabled && cellStream != null) {
					writeCellRow(ChangeReason.CELLINFO);
				}
			}
		}
	}

	private void showTimingAdvance(boolean taValid, int ta, String cellId, long cellIdentity, int track) {
		if (debugEnabled) {
			Log.w("showTimingAdvanceOnMap", "TA " + ta + " " + cellId + " " + (taValid ? "known" : "unknown"));
		}
		if (taValid) {
			showTimingAdvanceCircle(lastLatitude, lastLongitude, ta, cellId, cellIdentity, track);
		} else if (! clearUnknownTa) {
			clearCdmaTrack();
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
	private void processNrSignal(CellSignalStrengthNr nrSignal, boolean isRegistered, int track, int idx) {
		if (debugEnabled) {
			Log.i(logTag, "NR  " + idx + (isRegistered ? " (reg) " : " (not reg) ") + nrSignal);
		}
		if (autoScanEnabled) {
			writeCellString("// " + logTag + " NR  " + idx + (isRegistered ? " (reg) " : " (not reg) ") + nrSignal + "\n");
		}
		// From here lastNetType holds the NR dBm value and is tested against -1 below as a signal
		// level.
		lastNetType = nrSignal.getDbm(); // Seems like it's really SS received signal strength
		lteRsrp = nrSignal.getSsRsrp();
		lteRsrq = nrSignal.getSsRsrq();
		dataLatency = nrSignal.getSsSinr();
		Log.e(logTag, "SS " + lastNetType + " SsRsrp " + lteRsrp + " SsRsrq " + lteRsrq + " SsSinr " + dataLatency);
		int nrDbm = nrSignal.getDbm();
		if (nrDbm == Integer.MAX_VALUE) {
			nrDbm = -1;
		}
		// These CSI values overwrite the SS values read just above, so the checks, logs and
		// display below always use CSI RSRP, RSRQ and SINR. The SS figures survive only in the log
		// line.
		lteRsrp = nrSignal.getCsiRsrp();
		lteRsrq = nrSignal.getCsiRsrq();
		dataLatency = nrSignal.getCsiSinr();
		Log.e(logTag, "dBm " + nrDbm + " CsiRsrp " + lteRsrp + " CsiRsrq " + lteRsrq + " CsiSinr " + dataLatency);
		if (isRegistered && (lastNetType == -1 || lteRsrp == -1 || lteRsrq == -1)) {
			if (debugEnabled) {
				Log.w(logTag, "BAD NR " + idx + " (reg)  SS " + lastNetType
						+ " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR " + dataLatency);
			}
		} else {
			if (debugEnabled) {
				Log.i(logTag, "NR  " + idx + (isRegistered ? " (reg) " : " (not reg) ") + "SS " + lastNetType
						+ " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR " + dataLatency);
			}
		}
		if (isRegistered && track == 0) {
			makeCellId(7);
			// bestAccuracy is not set on this NR path, so this test depends on the last LTE
			// reading.
			if (bestAccuracy != Integer.MAX_VALUE && cellIdentity2 > 0 && lastCellTime2 > 0L) {
				updateCellLine(true);
				refreshCellLine();
				updateLteSignalLine(true, true);
				if (cellFileEnabled && cellLogEnabled && cellStream != null) {
					writeCellRow(ChangeReason.CELLINFO);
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

	private void processWcdmaSignal(CellSignalStrengthWcdma wcdmaSignal, boolean isRegistered, int track, int idx) {
		if (debugEnabled) {
			Log.i(logTag, "WCDMA " + idx + (isRegistered ? " (reg) " : " (not reg) ") + wcdmaSignal);
		}
		if (autoScanEnabled) {
			writeCellString("// " + logTag + " WCDMA " + idx + (isRegistered ? " (reg) " : " (not reg) ") + wcdmaSignal + "\n");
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
		// Unlike the GSM path, this gate checks registration, not idx, and passes false to
		// updateSignalLine.
		if (! isRegistered || track != 0) {
			return;
		} else if (gsmSignalStrength == 99 && (gsmBitErrorRate == 99 || gsmBitErrorRate == 0)) {
			return;
		}
		updateLine1(true);
		updateSignalLine(false);
		if (cellFileEnabled && cellLogEnabled && cellStream != null) {
			writeCellRow(ChangeReason.CELLINFO);
		}
	}

	private void startInteractions() {
		// Listeners start only with fine location granted. The flags stop a second registration
		// when this runs again.
		if (fineLocationOk && ! cellScanEnabled) {
			startListeners();
			cellScanEnabled = true;
		} else {
			Log.i("startupInteractions", "Listeners already set up");
		}
		if (! isRecording) {
			registerReceivers();
			isRecording = true;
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
			zoomLevel = googleMap.c().b;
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
		if (getLteCidMethod != null) {
			try {
				Object networkClass = getLteCidMethod.invoke(telephonyManager, netType);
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
		} else if (isLteCaNetwork(netType)) {
			return 4;
		} else if (isWcdmaNetwork(netType)) {
			return 3;
		} else if (isGsmNetwork(netType)) {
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
		short n1r = dataStream.readShort();
		byte n2r = dataStream.readByte();
		if (n1r != androidApiLow || n2r != androidApiHigh) {
			Log.e("readMmapData", "MMAP n1r n2r " + n1r + " " + n2r + " versus " + androidApiLow + " " + androidApiHigh);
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
				Log.e("readMmapData", "MMAP " + n1r + " " + n2r + " " + latE6 + " " + lngE6 + " " + rangeM + " " + reqId);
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
				gsmSignalIndex = rangeM;
			} else {
				cdmaLatitude = latE6 / 1e6;
				cdmaLongitude = lngE6 / 1e6;
				activeCellCount = rangeM;
			}
		} else {
			Log.e("readMmapData", "Bad MMAP return error code: " + code);
			if (objType == 4) {
				gsmSignalIndex = 0;
				lteLongitude = lteLatitude = 0;
			} else {
				activeCellCount = 0;
				cdmaLongitude = cdmaLatitude = 0;
			}
		}
		if (debugTestEnabled && debugEnabled) {
			Log.d("readMmapData", "end of readMmapData");
		}
		return code;
	}

	private void stopInteractions() {
		if (cellScanEnabled) {
			// stopListeners must run while cellScanEnabled is still true, because it returns at
			// once when the flag is false.
			stopListeners();
			cellScanEnabled = false;
		} else {
			Log.i("stopInteractions", "Listeners already inactive");
		}
		if (isRecording) {
			// isRecording guards this call; unregistering a receiver that is not registered throws
			// IllegalArgumentException.
			unregisterReceiver(broadcastReceiver);
			isRecording = false;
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
		if (getLteRsrqMethod != null) {
			try {
				String description = (String) getLteRsrqMethod.invoke(telephonyManager, netType);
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
		googleMap.e(com.google.android.gms.maps.b_2.a(recenterPoint));
	}

	private void stopListeners() {
		if (! cellScanEnabled) {
			return;
		}
		if (telephonyManager != null && cellListenerActive) {
			// A mask of 0 means LISTEN_NONE, which removes the listener.
			telephonyManager.listen(phoneStateListener, 0);
			cellListenerActive = false;
		}
		if (! fusedEnabled && locationManager != null && gpsFixed) {
			// If the permission is missing, gpsFixed stays true, so a later call tries the removal
			// again.
			if (checkPermission("android.permission.ACCESS_FINE_LOCATION") == 0) {
				locationManager.removeUpdates(locationListener);
				gpsFixed = false;
			} else {
				Log.e("stopListeners", "ACCESS_FINE_LOCATION permission not granted");
			}
		}
		// The GNSS callback is unregistered only while gpsLogEnabled is set.
		if (locationManager != null && gpsLogEnabled && gnssCallbackRegistered) {
			locationManager.unregisterGnssStatusCallback(gnssCallback);
			gnssCallbackRegistered=false;
		}
		cellScanEnabled = false;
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
				googleMap.e(com.google.android.gms.maps.b_2.b(zoomLevel));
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
		testPackQuad(1, 2, 3, 4);
		testPackQuad(4, 3, 2, 1);
		testUnpackQuad(1, 2, 3, 4);
		testUnpackQuad(4, 3, 2, 1);
	}

}
