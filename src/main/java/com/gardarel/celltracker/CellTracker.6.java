package com.gardarel.celltracker;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Dialog;
import android.location.GnssStatus;
import android.location.Location;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.widget.TextView;
import com.google.android.gms.maps.model.d;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;

public class CellTracker extends a.d.a.e implements com.google.android.gms.maps.e,
    com.google.android.gms.common.api.f.b_2, com.google.android.gms.common.api.f.c {

  private static final String logTag = CellTracker.class.getSimpleName();

  /**
   * Four frames, indexed with & 0x3 so each redraw advances the spinner one step.
   */
  private static final String[] SPINNER_FRAMES = {" |", " /", " -", " \\"};
  private static boolean paused = false;
  private static boolean debugEnabled = false;
  private static boolean autoStartEnabled2 = true;
  private static boolean modifyPhoneStateOk = false;
  private static boolean cellScanEnabled = false;
  private static boolean cellLogEnabled = true;
  private static boolean cellFileEnabled = false;
  private static boolean autoScanEnabled = true;
  private static int baseStationCount = -1;
  private static double lastLatitude = 0.0D;
  private static double lastLongitude = 0.0D;
  public static File dataDir = null;
  private boolean cdmaFixPending;
  private boolean cdmaFixRequested;
  private boolean gsmFixPending;
  private boolean cellPending;
  Menu optionsMenu;
  private String gpsFileName;
  private ActionBar actionBar;
  private int bearingIndex;
  private int antennaIndex;
  private double bsLatitude;
  private double bsLongitude;
  private boolean cdmaCoordsValid;
  private boolean bsLatLonAdjusted;
  private boolean cdmaBsValid;
  private boolean bluetoothEnabled;
  int cellIdentity2;
  private boolean airplaneMode;
  int lastSignalCode;
  long lastCellTime2;
  private TextView statusView = null;
  private TextView rsrqText = null;
  private TextView cellLineText = null;
  private TextView cellIdText = null;
  private TextView locationView2 = null;
  private TextView bandText = null;
  private TextView cdmaGsmText = null;
  private TextView cellTextView = null;
  private TextView ipView = null;
  private TextView batteryView = null;
  private TextView accText = null;
  private TextView lteSignalView = null;
  private TextView locationView = null;
  private TelephonyManager telephonyManager = null;
  private int networkType = 0;
  private String networkName = "";
  private String cellInfoText = "";
  private int lastPci = -1;
  private int lastEarfcn = -1;
  private String simOperator = "";
  private int cdmaSystemId = 0;
  private int cdmaNetworkId = 0;
  private int cdmaBaseStationId = 0;
  private int bestRssi = Integer.MAX_VALUE;
  private int bestAccuracy2 = Integer.MAX_VALUE;
  private int gsmLac = 0;
  private int gsmCid = 0;
  private int gsmPsc = -1;
  private int arfcnSlotK = -1;
  private int arfcnSlotL = -1;
  private int gnssUsedCount = -1;
  private int arfcnSlotN = -1;
  private boolean gpsDisabled = false;
  private boolean cellDisabled = false;
  private int cellMcc = -1;
  private int lastCellId = -1;
  private long cellIdentity = 0L;
  private int lteTac = 0;
  private int gnssCount = 0;
  private int bestAccuracy = Integer.MAX_VALUE;
  private int lteRsrq = -1;
  private int retryCount = 0;
  private float accuracy = -1.0F;
  private float accuracy2 = -1.0F;
  private float altitudeM = -1.0F;
  private double distanceMeters = 0.0D;
  private FileOutputStream cellStream = null;
  private int lineCount = 0;
  private int rowCount = 0;
  private int cellRecordCount = 0;
  private int gpsRecordCount = 0;
  private String lastLine1Text = "";
  private String rttHeader = "";
  /**
   * Five decimals is about one metre of latitude.
   */
  DecimalFormat latFormat = new DecimalFormat("##0.00000");
  DecimalFormat lonFormat = new DecimalFormat("##0.00000");
  DecimalFormat speedFormat = new DecimalFormat("#0.0");
  com.google.android.gms.maps.model.e bsMarker = null;
  d bsCircleOptions = new d();
  com.google.android.gms.maps.model.e cellPath = null;
  int lastCellIndex = -1;
  boolean autoSave = true;
  @TargetApi(28)
  private Runnable scanRunnable = this::scanWifiRtt;
  private GnssStatus.Callback gnssCallback = null;
  Location lastLocation = null;
  /**
   * Terminates the whole process, not just the activity, after running pending finalizers.
   */
  private Runnable exitRunnable = () -> {
    System.runFinalization();
    Runtime.getRuntime().exit(0);
  };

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

  private void processCdmaCellIdentity(CellIdentityCdma cellIdentityCdma, boolean registered, int signalStrength, int cellInfoCount) {
    String bsLabel = null;
    if (autoScanEnabled) {
      writeCellString("// " + logTag + " CDMA " + cellInfoCount + (registered ? " (reg " : " (not reg) ") + cellIdentityCdma + "\n");
    }

    int systemId = cellIdentityCdma.getSystemId();
    int networkId = cellIdentityCdma.getNetworkId();
    int basestationId = cellIdentityCdma.getBasestationId();
    // bestRssi and bestAccuracy2 hold the raw CDMA latitude and longitude here, not a signal or
    // accuracy value.
    this.bestRssi = cellIdentityCdma.getLatitude();
    this.bestAccuracy2 = cellIdentityCdma.getLongitude();
    if (systemId == Integer.MAX_VALUE) {systemId = 0;}
    if (networkId == Integer.MAX_VALUE) {networkId = 0;}
    if (basestationId == Integer.MAX_VALUE) {basestationId = 0;}
    // CellIdentityCdma reports latitude and longitude in quarter arc-seconds. So the limits are
    // 90*3600*4 = 1296000 and 180*3600*4 = 2592000. Out-of-range values become the
    // Integer.MAX_VALUE "unavailable" marker that updateBaseLine tests for.
    if (this.bestRssi > 1296000 || this.bestRssi < -1296000) {
      this.bestRssi = Integer.MAX_VALUE;
    }
    if (this.bestAccuracy2 > 2592000 || this.bestAccuracy2 < -2592000)
    {
      this.bestAccuracy2 = Integer.MAX_VALUE;
    }
    if (Build.VERSION.SDK_INT >= 28) {
      CharSequence operatorAlphaLong = cellIdentityCdma.getOperatorAlphaLong();
      CharSequence operatorAlphaShort = cellIdentityCdma.getOperatorAlphaShort();
      if (((operatorAlphaLong != null) && (operatorAlphaLong.length() > 0)) || ((operatorAlphaShort != null) && (operatorAlphaShort.length() > 0))) {
        Log.w(logTag, "Operator \"" + operatorAlphaLong + "\" aka \"" + operatorAlphaShort + "\"");
      }
    }
    // A registered cell with any zero ID is only logged and stored nowhere. Unregistered cells
    // still reach the else branch, but they only change state when registered and signalStrength
    // is 0.
    if (registered && (basestationId == 0 || networkId == 0 || systemId == 0)) {
      if (debugEnabled) {
        Log.e(logTag, "CDMA: " + " " + systemId + ":" + networkId + ":" + basestationId);
      }
    }
    else
    {
      if (registered && signalStrength == 0) {
        this.cdmaBaseStationId = basestationId;
        this.cdmaNetworkId = networkId;
        this.cdmaSystemId = systemId;

        this.gnssUsedCount = -1;
        this.arfcnSlotL = -1;
        this.arfcnSlotK = -1;

        this.gsmCid = 0;
        this.gsmLac = 0;
        this.gsmPsc = -1;

        this.networkType = 2;
        updateLine1(true);
        // The location request is issued only for the first entry of the cell list, not for every
        // CDMA cell reported.
        if (cellInfoCount == 0)
        {
          this.cdmaFixPending = registered;
          this.cdmaFixRequested = false;
          requestMmapLocation(this.lastPci, this.cdmaSystemId, this.cdmaNetworkId, this.cdmaBaseStationId, 2);
        }

        this.cdmaCoordsValid = convertCdmaLatLng(this.bestRssi, this.bestAccuracy2);
        // The table lookup can only turn the validity flag on, never off. A failed lookup keeps
        // the result of the raw coordinate conversion.
        if (lookupCdmaLatLng(systemId, networkId, basestationId)) {this.cdmaCoordsValid = true;}

        this.bearingIndex = guessCdmaSectorDigit(this.cdmaSystemId, this.cdmaBaseStationId);
        if (this.cdmaCoordsValid)
        {
          bsLabel = makeCellId(2);
          if (debugEnabled) {
            Log.d(logTag, "Putting CDMA base on map from processCellInfos() " + bsLabel + " " + this.bearingIndex);
          }
        }
        else
        {
          if (debugEnabled) {
            Log.d(logTag, "Removing CDMA base from map from processCellInfos() " + bsLabel + " " + this.bearingIndex);
          }
        }

        showCdmaBaseOnMap(this.cdmaCoordsValid, this.bearingIndex, bsLabel);
        updateBaseLine(3);

        if ((cellFileEnabled) && (cellLogEnabled) && (this.cellStream != null))
        {
          writeCellRow(CellTracker.ChangeReason.CELLINFO);
        }
      }

      if (debugEnabled) {
        Log.i(logTag, "CDMA " + cellInfoCount + (registered ? " (reg) " : " (not reg) ") + systemId + ":" + networkId + ":" + basestationId + " " + this.bsLatitude + " " + this.bsLongitude);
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
      if ((this.gpsDisabled) || (this.cellDisabled))
      {
        line5.append(" vel ");
        line5.append(this.speedFormat.format(this.accuracy2));
        int altitudeInt = (int) this.altitudeM;
        line5.append(" azi ");
        if (altitudeInt < 10) {line5.append("  ");}
        else if (altitudeInt < 100) {line5.append(" ");}
        line5.append(altitudeInt);
      }
      line5.append(" ");
      // The header is cached so calls without a new fix can redraw the line with the last fix's
      // values.
      this.rttHeader = line5.toString();
    }
    else
    {
      line5.append(this.rttHeader);
    }
    if ((this.gpsRecordCount > 0) || (this.cellRecordCount > 0))
    {
      line5.append("Sat ");
      line5.append(this.cellRecordCount);
      line5.append("/");
      line5.append(this.gpsRecordCount);
    }
    // The & 0x3 keeps the index in 0..3 even after rowCount overflows to negative values.
    line5.append(SPINNER_FRAMES[this.rowCount++ & 0x3]);
    String line5str = line5.toString();
    this.locationView2.setText(line5str);
    if ((newFix) && (debugEnabled))
    {
      line5.append(" (dR " + (int) this.distanceMeters + ")");
      line5str = line5.toString();
      Log.d("Line 4 & 5", this.lastLine1Text + " " + line5str);
    }
    this.lastLine1Text = "";
  }

  private String carrierNameFor(String simOp) {
    String str;
    // Keys are MCC and MNC concatenated. A null simOp throws NullPointerException from the string
    // switch, and unknown codes are returned with the code in parentheses.
    switch (simOp) {
      case "310120":
      case "311940":
      case "312530":
        str = "Sprint";
        break;
      case "310410":
        str = "AT&T";
        break;
      case "311220":
      case "311580":
        str = "US Cellular";
        break;
      case "310260":
        str = "T-Mobile";
        break;
      case "311710":
        str = "Northeast";
        break;
      case "311480":
      case "312770":
        str = "Verizon";
        break;
      case "312710":
        str = "Great North Woods";
        break;
      case "313100":
        str = "First Responders Network";
        break;
      default:
        str = "unknown (" + simOp + ")";
    }
    return str;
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

  private void processGsmCellIdentity(CellIdentityGsm gsm, boolean registered, int signalStrength, int cellInfoCount) {
    String bsLabel = null;

    if (autoScanEnabled) {
      writeCellString("// processCellIdentity Gsm GSM  " + cellInfoCount + (registered ? " (reg) " : " (not reg) ") + gsm + "\n");
    }
    int mcc;
    int mnc;
    // Before API 28 the int getters are used. From 28 on, the string getters are parsed with
    // Integer.MAX_VALUE as the default, so both paths share the same "unavailable" marker tested
    // below.
    if (Build.VERSION.SDK_INT < 28)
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
      if (Build.VERSION.SDK_INT >= 28)
      {
        CharSequence operatorAlphaLong = gsm.getOperatorAlphaLong();
        CharSequence operatorAlphaShort = gsm.getOperatorAlphaShort();
        if (((operatorAlphaLong != null) && (operatorAlphaLong.length() > 0)) || ((operatorAlphaShort != null) && (operatorAlphaShort.length() > 0))) {
          Log.w("processCellIdentity Gsm", "Operator \"" + operatorAlphaLong + "\" aka \"" + operatorAlphaShort + "\"");
        }
      }
      // ARFCN and BSIC are taken only from the first entry of the list, and only when
      // signalStrength is 0.
      if ((cellInfoCount == 0) && (signalStrength == 0)) {
        this.cdmaBaseStationId = 0;
        this.cdmaNetworkId = 0;
        this.cdmaSystemId = 0;
        this.gnssUsedCount = -1;
        this.arfcnSlotL = -1;
        this.arfcnSlotK = -1;

        this.arfcnSlotK = gsm.getArfcn();
        this.arfcnSlotL = gsm.getBsic();
        if (debugEnabled) {
          Log.w("processCellIdentity Gsm", "(GSM) " + "ARFCN " + this.arfcnSlotK + " BSIC " + this.arfcnSlotL + " (get method)");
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
          Log.i("processCellIdentity Gsm", "GSM  " + cellInfoCount + (registered ? " (reg) " : " (not reg) ") + "MCC " + mcc + " MNC " + mnc + " LAC " + gsmLac + " CID " + gsmCid + " ARFCN " + this.arfcnSlotK + " BSIC " + this.arfcnSlotL);
        }

        if (registered && signalStrength == 0)
        {
          this.cellMcc = mcc;
          this.lastCellId = mnc;

          this.gsmLac = gsmLac;
          this.gsmCid = gsmCid;
          this.gsmPsc = -1;

          this.networkType = 1;
          boolean found = lookupGsmLatLng(mcc, mnc, gsmLac, gsmCid);
          if (found)
          {
            this.bearingIndex = guessGsmSectorDigit(this.gsmCid);
            if (this.bluetoothEnabled)
            {
              bsLabel = makeCellId(1);
              if (debugEnabled) {
                Log.d("processCellIdentity Gsm", "Putting GSM base on map from processCellInfos() " + bsLabel + " " + this.bearingIndex);
              }
            }
            else {
              if (debugEnabled) {
                Log.d("processCellIdentity Gsm", "Removing GSM base from map from processCellInfos() " + bsLabel + " " + this.bearingIndex);
              }
            }

            showGsmBaseOnMap(this.bluetoothEnabled, this.bearingIndex, bsLabel);
          }
          else if (debugEnabled) {
            Log.w("processCellIdentity Gsm", "Not found in GSM base station table " + this.cellMcc + ":" + this.lastCellId + " " + this.gsmLac + ":" + this.gsmCid + " (" + baseStationCount + ")");
          }
          updateLine1(true);
          updateBaseLine(1);

          if ((cellFileEnabled) && (cellLogEnabled) && (this.cellStream != null)) {
            writeCellRow(ChangeReason.CELLINFO);
          }
        }

        // Issued for the first cell entry whether registered or not; cdmaFixPending records which
        // it was.
        if (cellInfoCount == 0)
        {
          this.cdmaFixPending = registered;
          this.cdmaFixRequested = false;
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
        // Shows lastPci:lastEarfcn under the "MCC:MNC" label only when both are set and
        // networkName is longer than 3 characters. Otherwise the operator name is shown.
        if ((this.lastPci >= 0) && (this.lastEarfcn >= 0))
        {
          if (this.networkName.length() > 3)
          {
            builder.append("MCC:MNC ");
            builder.append(this.lastPci);
            builder.append(":");
            builder.append(this.lastEarfcn);
          }
          else {
            builder.append("NetworkOperator ");
            builder.append(this.networkName);
          }
        }
        else {
          builder.append("NetworkOperator ");
          builder.append(this.networkName);
        }
        builder.append(" ");
        builder.append(this.cellInfoText);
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
          if ((lastLatitude != 0.0D) && (lastLongitude != 0.0D) && ((this.gpsDisabled) || (this.cellDisabled)))
          {
            int distance = (int) CellTracker.this.distanceBetween(lastLatitude, lastLongitude, this.bsLatitude, this.bsLongitude);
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
        if (((this.bestRssi == 0) || (this.bestRssi == Integer.MAX_VALUE)) && ((this.bestAccuracy2 == 0) || (this.bestAccuracy2 == Integer.MAX_VALUE)))
        {
          builder.append("BASE ");
          builder.append("N/A");
        }
        else {
          builder.append("BAD ");
          builder.append("(LAT ");
          builder.append(this.bestRssi);
          builder.append(" LONG ");
          builder.append(this.bestAccuracy2);
          builder.append(")");
        }
    }

    builder.append(SPINNER_FRAMES[(this.lineCount++ & 0x3)]);
    String line6 = builder.toString();
    this.bandText.setText(line6);
    if (debugEnabled)
    {
      if (networkType == 2) line6 = line6 + " (Lat/Lon Raw " + this.bestRssi + " " + this.bestAccuracy2 + ")";
      Log.d("Line 6", line6);
    }
  }

  private boolean checkPlayServices() {
    b.a.a.a.b.d apiAvailability = b.a.a.a.b.d.q();
    int status = apiAvailability.h(this.getBaseContext());
    // Any nonzero status counts as failure. The dialog, shown only when offered, uses request code
    // 9000, and the caller gets false either way.
    if (status != 0) {
      Log.w("checkGooglePlayServices", "status " + status + " (expecting 0)");
      Log.e("checkGooglePlayServices", apiAvailability.f(status));
      if (apiAvailability.l(status)) {
        Dialog errorDialog = apiAvailability.n(this, status, 9000);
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
    this.statusView = ((TextView) findViewById(com.example.myandroid.R.id.txt_message_1));
    this.rsrqText = ((TextView) findViewById(com.example.myandroid.R.id.txt_message_2));
    this.cellLineText = ((TextView) findViewById(com.example.myandroid.R.id.txt_message_3));
    this.cellIdText = ((TextView) findViewById(com.example.myandroid.R.id.txt_message_4));
    this.locationView2 = ((TextView) findViewById(com.example.myandroid.R.id.txt_message_5));
    this.bandText = ((TextView) findViewById(com.example.myandroid.R.id.txt_message_6));
    this.cdmaGsmText = ((TextView) findViewById(com.example.myandroid.R.id.txt_message_7));
    this.cellTextView= ((TextView) findViewById(com.example.myandroid.R.id.txt_message_8));
    this.ipView = ((TextView) findViewById(com.example.myandroid.R.id.txt_message_9));
    this.batteryView = ((TextView) findViewById(com.example.myandroid.R.id.txt_message_10));
    this.accText = ((TextView) findViewById(com.example.myandroid.R.id.txt_message_11));
    this.lteSignalView = ((TextView) findViewById(com.example.myandroid.R.id.txt_message_12));
    this.locationView = ((TextView) findViewById(com.example.myandroid.R.id.txt_message_13));
  }

  private void processLteCellIdentity(CellIdentityLte lte, boolean registered, int signalStrength, int cellInfoCount) {
    if (autoScanEnabled) {
      writeCellString("// processCellIdentity Lte LTE   " + cellInfoCount + (registered ? " (reg) " : " (not reg) ") + lte + "\n");
    }
    int mcc;
    int mnc;
    if (Build.VERSION.SDK_INT < 28) {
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
    this.cellIdentity2 = lte.getTac();
    this.lastCellTime2 = lte.getCi();
    this.lastSignalCode = lte.getPci();

    if (Build.VERSION.SDK_INT >= 28)
    {
      CharSequence operatorAlphaLong = lte.getOperatorAlphaLong();
      CharSequence operatorAlphaShort = lte.getOperatorAlphaShort();
      if (((operatorAlphaLong != null) && (operatorAlphaLong.length() > 0)) || ((operatorAlphaShort != null) && (operatorAlphaShort.length() > 0))) {
        Log.w("processCellIdentity Lte", "Operator \"" + operatorAlphaLong + "\" aka \"" + operatorAlphaShort + "\"");
      }
    }

    if (Build.VERSION.SDK_INT >= 28)
    {
      int bandwidth = lte.getBandwidth();
      if (bandwidth != Integer.MAX_VALUE) {
        Log.e("processCellIdentity Lte", "Bandwidth " + bandwidth + " kHz");
      }
    }
    // getBands exists only from API 30; bandwidth (kHz, or Integer.MAX_VALUE when unknown) exists
    // from API 28.
    if (Build.VERSION.SDK_INT >= 30)
    {
      int[] bands = lte.getBands();
      for (int band : bands) {
        Log.e("processCellIdentity Lte", "Band " + band);
      }
    }
    // EARFCN is recorded only from the registered serving cell; neighbour cells leave arfcnSlotN
    // unchanged.
    if ((registered) && (signalStrength == 0)) {
      this.gnssUsedCount = -1;
      this.arfcnSlotL = -1;
      this.arfcnSlotK = -1;

      this.arfcnSlotN = lte.getEarfcn();
    }
    if (mcc == Integer.MAX_VALUE) {mcc = -1;}
    if (mcc == 0) { mcc = -1; }
    if (mnc == Integer.MAX_VALUE) {mnc = -1;}
    if (this.cellIdentity2 == Integer.MAX_VALUE) {this.cellIdentity2 = -1;}
    if (this.lastCellTime2 == 2147483647L) {this.lastCellTime2 = -1L;}
    if (this.lastSignalCode == Integer.MAX_VALUE) {this.lastSignalCode = -1;}
    // 0..503 is the valid LTE PCI range. A zero MCC is treated as unavailable like
    // Integer.MAX_VALUE, while a zero MNC is kept.
    if ((registered) && ((mcc == -1) || (mnc == -1) || (this.cellIdentity2 == -1) || (this.lastCellTime2 == -1L) || (this.lastSignalCode < 0) || (this.lastSignalCode > 503)))
    {
      if (CellTracker.this.debugEnabled) {
        Log.w("processCellIdentity Lte", "BAD LTE ID MCC " + mcc + " MNC " + mnc + " TAC " + this.cellIdentity2 + " CI " + this.lastCellTime2 + " PCI " + this.lastSignalCode + " EARFCN " + this.arfcnSlotN);
      }
    }
    else
    {
      // Unregistered cells skip the PCI range test, so an out-of-range PCI from a neighbour cell
      // still reaches the location request.
      if ((mcc != -1) && (mnc != -1) && (this.cellIdentity2 != -1) && (this.lastCellTime2 != -1L))
      {
        if (CellTracker.this.debugEnabled) {
          Log.i("processCellIdentity Lte", "LTE  " + cellInfoCount + (registered ? " (reg) " : " (not reg) ") + "MCC " + mcc + " MNC " + mnc + " TAC " + this.cellIdentity2 + " CI " + this.lastCellTime2 + " PCI " + this.lastSignalCode + " EARFCN " + this.arfcnSlotN);
        }
        if ((registered) && (signalStrength == 0)) {
          this.cellMcc = mcc;
          this.lastCellId = mnc;

          this.lteTac = this.cellIdentity2;
          this.cellIdentity = this.lastCellTime2;
          this.gnssCount = this.lastSignalCode;

          // Skipped when CDMA base coordinates are valid, so the LTE operator line does not
          // overwrite the CDMA base line.
          if (!this.cdmaCoordsValid) {
            updateBaseLine(1);
          }
          boolean bsFound = lookupLteLatLng(this.cellMcc, this.lastCellId, this.lteTac, this.cellIdentity);
          if (bsFound)
          {
            // gnssCount holds the PCI at this point, having been copied from lastSignalCode above.
            this.antennaIndex = decodeLteSector(this.cellIdentity, this.gnssCount);
            String bsLabel = null;
            if (this.airplaneMode)
            {
              bsLabel = makeCellId(4);
              if (debugEnabled) Log.d("processCellIdentity Lte", "Putting LTE base on map from processCellInfos() " + bsLabel + " " + this.antennaIndex);
            }
            else {
              if (debugEnabled) Log.d("processCellIdentity Lte", "Removing LTE base on map from processCellInfos() " + bsLabel + " " + this.antennaIndex);
            }
            showBaseOnMap(this.airplaneMode, this.antennaIndex, bsLabel);
          }
          else if (debugEnabled) {
            Log.w("processCellIdentity Lte", "Not found in LTE base station table " + this.cellMcc + ":" + this.lastCellId + " " + this.lteTac + ":" + this.cellIdentity + " (" + baseStationCount + ")");
          }
        }

        // Unlike the GSM and CDMA paths, this requests a location for every entry with
        // signalStrength 0, not only the first one in the list.
        if (signalStrength == 0)
        {
          this.gsmFixPending = registered;
          this.cellPending = false;
          requestMmapLocation(mcc, mnc, this.cellIdentity2, this.lastCellTime2, 4);
        }
      }
    }
  }
}
