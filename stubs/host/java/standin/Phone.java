/*
 * Stand-in for the phone itself (radio, GPS, battery, touch screen), run inside Robolectric's
 * sandbox: it reads a scenario, a plain text file of timed events, and gives each event to the app
 * through Robolectric's shadows (telephony manager, location manager, broadcasts) the way the phone
 * would. Between events the clock runs, so the app's own timers fire.
 *
 * Scenario format: one event a line, "<seconds> <kind> <args...>"; blank lines and text from '#'
 * on are ignored. <seconds> is the simulated time since the start of the run (in order); events at
 * 0 are the phone as the user finds it, before the app starts (standin.PhoneRun). Kinds:
 *   operator <mccmnc> <GSM|CDMA> <network type> <name...>   network and SIM operator, names, phone
 *            type and network type (a TelephonyManager NETWORK_TYPE_ name: LTE, NR, UMTS, EDGE, 1xRTT)
 *   gsm <lac> <cid> [psc]                 serving cell location (onCellLocationChanged)
 *   lte <tac> <ci>                        LTE serving cell, reported as the platform does: GSM with psc 0
 *   cdma <bid> <lat> <lon> <sid> <nid>    CDMA cell location; base station lat/lon in degrees (the app
 *                                         gets them in quarter arc seconds, degrees * 14400)
 *   cellinfo <cell> [| <cell> ...]        cell info list (onCellInfoChanged; getAllCellInfo from then on)
 *   signal <cell> [| <cell> ...]          signal strengths (onSignalStrengthsChanged), signal keys only
 *       <cell> = <cdma|gsm|wcdma|lte|nr> [reg] key=value ...   (reg: a registered, serving cell)
 *         cdma:  sid nid bid lat lon (degrees)     dbm ecio evdodbm evdoecio evdosnr
 *         gsm:   mcc mnc lac cid arfcn bsic        rssi ber ta
 *         wcdma: mcc mnc lac cid psc uarfcn        rssi ber rscp ecno
 *         lte:   mcc mnc tac ci pci earfcn         rssi rsrp rsrq rssnr cqi ta
 *         nr:    mcc mnc tac nci pci nrarfcn       ssrsrp ssrsrq sssinr csirsrp csirsrq csisinr
 *   data <CONNECTED|DISCONNECTED|CONNECTING|SUSPENDED> <network type>   (onDataConnectionStateChanged)
 *   fix <gps|network|fused> <lat> <lon> <alt m> <accuracy m> <speed m/s> <bearing deg>   location fix
 *            to that provider's listeners (fused goes through the GPS provider, which the Play services
 *            API client stand-in forwards)
 *   gnss <constellation>:<svid>:<cn0 dB-Hz>[:u] ...   satellite status (u: used in fix; GPS, SBAS,
 *            GLONASS, QZSS, BEIDOU, GALILEO)
 *   battery <level %> <none|ac|usb|wireless> <volts> <celsius>   sticky ACTION_BATTERY_CHANGED
 *   power <connected|disconnected>        ACTION_POWER_CONNECTED / _DISCONNECTED
 *   airplane <on|off>                     airplane mode setting and ACTION_AIRPLANE_MODE_CHANGED
 *   provider <gps|network> <on|off>       location provider switched (PROVIDERS_CHANGED)
 *   touch <x> <y>                         a tap (down, up) dispatched to the activity
 *   menu <item>                           the user opens the options menu (built and prepared by the
 *            activity) and taps a shown item, named as in res/menu/mainmenu.xml: its id (menuSatellite,
 *            menuTerrain, menuCenter, menuCell, menuGps, menuTimingAdvance, menuForceGPS,
 *            menuAllowWiFiCell, menuAllowBackground, menuAirplane, menuDebug) or, for an item without
 *            one, its title string (menuExit, menuFlush, menuSave, menuUSC1, menuUSC2, menuVersion);
 *            the tap runs the item's android:onClick handler. A hidden item cannot be tapped (error).
 *   longclick <line 1-13>                 a long press on that display line (txt_message_<line>)
 *   back                                  the back key
 *   mylocation                            a tap on the map's my-location button
 *   circle <n>                            a tap on the n-th circle the map holds (1 = first, in the
 *                                         order the start lists them)
 *   zoom <level>                          the user zooms the map to that level
 *   idle                                  nothing: the clock runs to this time
 * What the user does to the app itself is played by the start (standin.PhoneRun), not here:
 *   deny <permission> ...                 (time 0) each permission request the app makes is answered
 *            with these denied and the others granted; names as in the manifest, without
 *            "android.permission." (ACCESS_COARSE_LOCATION ACCESS_FINE_LOCATION ...)
 *   home                                  the user goes to the home screen (pause, stop)
 *   return                                the user comes back to the app (restart, start, resume)
 *   rotate                                the phone is turned: the activity is recreated with its saved
 *            instance state (pause, save, stop, destroy; create, start, resume), in the new orientation
 *   restart                               back, then the app launched again in the same process: the old
 *            activity destroyed, a new one created, started and resumed, its permission request answered
 */
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.*;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import com.example.myandroid.R;
import com.google.android.gms.maps.GoogleMap;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
    /** One line of the scenario. */
    public static class Event {
        public final double seconds;
        public final String kind, text;
        final String[] args;

        Event(double seconds, String kind, String[] args, String text) {
            this.seconds = seconds;
            this.kind = kind;
            this.args = args;
            this.text = text;
        }
    }

    public static List<Event> read(Path file) throws IOException {
        List<Event> events = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            Event event = parse(line);
            if (event != null) events.add(event);
        }
        return events;
    }

    /** One scenario line as an event, null for a blank or comment line. */
    public static Event parse(String line) throws IOException {
        String text = line.replaceAll("#.*", "").trim();
        if (text.isEmpty()) return null;
        String[] words = text.split("\\s+");
        if (words.length < 2) throw new IOException("Scenario line needs <seconds> <kind>: " + line);
        return new Event(Double.parseDouble(words[0]), words[1].toLowerCase(Locale.ROOT),
                Arrays.copyOfRange(words, 2, words.length), text);
    }

    /**
     * Runs what an event set off: main looper tasks, and the app's network threads (default
     * "Thread-N" names) whose replies come back as posted tasks.
     */
    private static final Set<Thread> THREADS_BEFORE = Thread.getAllStackTraces().keySet();

    private static boolean asyncTaskRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("AsyncTask") && t.getState() == Thread.State.RUNNABLE) return true;
        }
        return false;
    }

    public static void settle() throws InterruptedException {
        for (int round = 0; round < 20; round++) {
            ShadowLooper.idleMainLooper();
            boolean waited = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!THREADS_BEFORE.contains(t) && !t.isDaemon() && t.getName().startsWith("Thread-") && t.isAlive()) {
                    t.join(10000);
                    waited = true;
                }
            }
            // AsyncTask pool work (table load, pings): wait while a pool thread is running
            for (int wait = 0; wait < 500 && asyncTaskRunning(); wait++) Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            if (!waited) break;
        }
    }

    private final Context context;
    private final ShadowTelephonyManager shadowTelephony;
    private final ShadowLocationManager shadowLocation;
    private final long startMillis = SystemClock.uptimeMillis();

    public Phone(Context context) {
        this.context = context;
        shadowTelephony = shadowOf(context.getSystemService(TelephonyManager.class));
        shadowLocation = shadowOf(context.getSystemService(LocationManager.class));
    }

    /** Runs the clock (and the app's timers) up to the given scenario time. */
    public void advanceTo(double seconds) {
        long ahead = Math.round(seconds * 1000) - (SystemClock.uptimeMillis() - startMillis);
        if (ahead > 0) ShadowLooper.idleMainLooper(ahead, TimeUnit.MILLISECONDS);
    }

    /** Gives one event to the phone; touches, menu taps, long presses, back and map taps go to the activity in front. */
    public void play(Event e, Activity foreground) throws Exception {
        String[] a = e.args;
        switch (e.kind) {
            case "operator": {
                int phoneType = constant(TelephonyManager.class, "PHONE_TYPE_", a[1]);
                int networkType = constant(TelephonyManager.class, "NETWORK_TYPE_", a[2]);
                String name = String.join(" ", Arrays.copyOfRange(a, 3, a.length));
                shadowTelephony.setNetworkOperator(a[0]);
                shadowTelephony.setSimOperator(a[0]);
                shadowTelephony.setNetworkOperatorName(name);
                shadowTelephony.setSimOperatorName(name);
                shadowTelephony.setNetworkCountryIso("us");
                shadowTelephony.setSimCountryIso("us");
                shadowTelephony.setPhoneType(phoneType);
                shadowTelephony.setNetworkType(networkType);
                shadowTelephony.setDataNetworkType(networkType);
                shadowTelephony.setVoiceNetworkType(networkType);
                break;
            }
            case "gsm":
            case "lte": {
                Bundle b = new Bundle();
                b.putInt("lac", Integer.parseInt(a[0]));
                b.putInt("cid", Integer.parseInt(a[1]));
                b.putInt("psc", e.kind.equals("lte") ? 0 : a.length > 2 ? Integer.parseInt(a[2]) : -1);
                shadowTelephony.setCellLocation(new GsmCellLocation(b));
                break;
            }
            case "cdma": {
                CdmaCellLocation location = new CdmaCellLocation();
                location.setCellLocationData(Integer.parseInt(a[0]), quarterSeconds(a[1]), quarterSeconds(a[2]),
                        Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                shadowTelephony.setCellLocation(location);
                break;
            }
            case "cellinfo": {
                List<CellInfo> cells = new ArrayList<>();
                for (String[] spec : cellSpecs(a)) cells.add(cellInfo(spec[0], keys(spec), hasWord(spec, "reg")));
                shadowTelephony.setAllCellInfo(cells);
                break;
            }
            case "signal": {
                List<CellSignalStrength> signals = new ArrayList<>();
                for (String[] spec : cellSpecs(a)) signals.add(signal(spec[0], keys(spec)));
                shadowTelephony.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(signals).build());
                break;
            }
            case "data": {
                int state = constant(TelephonyManager.class, "DATA_", a[0]);
                int networkType = constant(TelephonyManager.class, "NETWORK_TYPE_", a[1]);
                shadowTelephony.setDataState(state);
                shadowTelephony.setDataNetworkType(networkType);
                shadowTelephony.setNetworkType(networkType);
                // The shadow does not notify data state itself: call the registered listener as the system does.
                PhoneStateListener listener = shadowTelephony.getListener();
                if (listener != null && (shadowTelephony.getEventFlags() & PhoneStateListener.LISTEN_DATA_CONNECTION_STATE) != 0)
                    listener.onDataConnectionStateChanged(state, networkType);
                break;
            }
            case "fix": {
                String provider = a[0].toLowerCase(Locale.ROOT);
                Location location = new Location(provider);
                location.setLatitude(Double.parseDouble(a[1]));
                location.setLongitude(Double.parseDouble(a[2]));
                location.setAltitude(Double.parseDouble(a[3]));
                location.setAccuracy(Float.parseFloat(a[4]));
                location.setSpeed(Float.parseFloat(a[5]));
                location.setBearing(Float.parseFloat(a[6]));
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowLocation.simulateLocation(provider.equals("fused") ? LocationManager.GPS_PROVIDER : provider, location);
                break;
            }
            case "gnss": {
                GnssStatus.Builder status = new GnssStatus.Builder();
                for (String satellite : a) {
                    String[] s = satellite.split(":");
                    int svid = Integer.parseInt(s[1]);
                    boolean used = s.length > 3 && s[3].equalsIgnoreCase("u");
                    status.addSatellite(constant(GnssStatus.class, "CONSTELLATION_", s[0]), svid, Float.parseFloat(s[2]),
                            15 + svid * 7 % 70, svid * 37 % 360, used, true, used, false, 0, false, 0);
                }
                shadowLocation.simulateGnssStatus(status.build());
                break;
            }
            case "battery": {
                int plugged = a[1].equals("none") ? 0 : constant(BatteryManager.class, "BATTERY_PLUGGED_", a[1]);
                Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra(BatteryManager.EXTRA_PRESENT, true)
                        .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(a[0]))
                        .putExtra(BatteryManager.EXTRA_SCALE, 100)
                        .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                        .putExtra(BatteryManager.EXTRA_STATUS, plugged == 0 ? BatteryManager.BATTERY_STATUS_DISCHARGING
                                : BatteryManager.BATTERY_STATUS_CHARGING)
                        .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                        .putExtra(BatteryManager.EXTRA_VOLTAGE, (int) Math.round(Double.parseDouble(a[2]) * 1000))
                        .putExtra(BatteryManager.EXTRA_TEMPERATURE, (int) Math.round(Double.parseDouble(a[3]) * 10));
                context.sendStickyBroadcast(intent);
                break;
            }
            case "power":
                context.sendBroadcast(new Intent(a[0].equals("connected")
                        ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
                break;
            case "airplane": {
                boolean on = a[0].equals("on");
                Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
                context.sendBroadcast(
                        new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
                break;
            }
            case "provider":
                shadowLocation.setProviderEnabled(a[0], a[1].equals("on"));
                break;
            case "touch": {
                float x = Float.parseFloat(a[0]), y = Float.parseFloat(a[1]);
                long down = SystemClock.uptimeMillis();
                MotionEvent press = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
                MotionEvent release = MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, x, y, 0);
                foreground.dispatchTouchEvent(press);
                foreground.dispatchTouchEvent(release);
                press.recycle();
                release.recycle();
                break;
            }
            case "menu": {
                Menu menu = new RoboMenu(foreground);
                foreground.onCreateOptionsMenu(menu);
                foreground.onPrepareOptionsMenu(menu);
                MenuItem item = menuItem(menu, foreground, a[0]);
                if (!item.isVisible()) throw new IllegalArgumentException("Menu item is hidden: " + e.text);
                ((RoboMenuItem) item).click();
                break;
            }
            case "longclick":
                foreground.findViewById(R.id.class.getField("txt_message_" + Integer.parseInt(a[0])).getInt(null))
                        .performLongClick();
                break;
            case "back":
                foreground.onBackPressed();
                break;
            case "mylocation":
                map(foreground).clickMyLocationButton();
                break;
            case "circle":
                map(foreground).clickCircle(map(foreground).getCircles().get(Integer.parseInt(a[0]) - 1));
                break;
            case "zoom":
                map(foreground).moveCamera(CameraUpdateFactory.zoomTo(Float.parseFloat(a[0])));
                break;
            case "idle":
                break;
            default:
                throw new IllegalArgumentException("Unknown scenario event kind: " + e.text);
        }
    }

    // A public int constant of the class by the rest of its name, e.g. NETWORK_TYPE_ + LTE
    private static int constant(Class<?> owner, String prefix, String name) throws ReflectiveOperationException {
        return owner.getField(prefix + name.toUpperCase(Locale.ROOT).replace("1XRTT", "1xRTT")).getInt(null);
    }

    // An options-menu item by its id name, or by its title's string name for an item without an id
    private static MenuItem menuItem(Menu menu, Context context, String name) throws ReflectiveOperationException {
        try {
            MenuItem item = menu.findItem(R.id.class.getField(name).getInt(null));
            if (item != null) return item;
        } catch (NoSuchFieldException noId) {
            String title = context.getString(R.string.class.getField(name).getInt(null));
            for (int i = 0; i < menu.size(); i++) {
                if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
            }
        }
        throw new IllegalArgumentException("No options-menu item " + name);
    }

    static GoogleMap map(Activity activity) {
        return ((SupportMapFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static int quarterSeconds(String degrees) {
        return (int) Math.round(Double.parseDouble(degrees) * 14400);
    }

    // "lte reg tac=1 | gsm lac=2" -> [[lte, reg, tac=1], [gsm, lac=2]]
    private static List<String[]> cellSpecs(String[] args) {
        List<String[]> specs = new ArrayList<>();
        for (String part : String.join(" ", args).split("\\|")) {
            if (!part.isBlank()) specs.add(part.trim().toLowerCase(Locale.ROOT).split("\\s+"));
        }
        return specs;
    }

    private static boolean hasWord(String[] spec, String word) {
        return Arrays.asList(spec).contains(word);
    }

    private static Map<String, String> keys(String[] spec) {
        Map<String, String> keys = new HashMap<>();
        for (String word : spec) {
            int eq = word.indexOf('=');
            if (eq > 0) keys.put(word.substring(0, eq), word.substring(eq + 1));
        }
        return keys;
    }

    // A value, or CellInfo.UNAVAILABLE when the key is not given
    private static int v(Map<String, String> keys, String key) {
        String value = keys.get(key);
        return value == null ? CellInfo.UNAVAILABLE : Integer.parseInt(value);
    }

    private static CellInfo cellInfo(String type, Map<String, String> k, boolean registered) throws Exception {
        long stamp = SystemClock.elapsedRealtimeNanos();
        int status = registered ? CellInfo.CONNECTION_PRIMARY_SERVING : CellInfo.CONNECTION_NONE;
        switch (type) {
            case "cdma": {
                // No Robolectric builder for CDMA: the platform's own (hidden) constructors.
                String lat = k.get("lat"), lon = k.get("lon");
                CellIdentityCdma identity = CellIdentityCdma.class.getConstructor(int.class, int.class, int.class,
                        int.class, int.class, String.class, String.class).newInstance(v(k, "nid"), v(k, "sid"), v(k, "bid"),
                        lon == null ? CellInfo.UNAVAILABLE : quarterSeconds(lon),
                        lat == null ? CellInfo.UNAVAILABLE : quarterSeconds(lat), null, null);
                return CellInfoCdma.class.getConstructor(int.class, boolean.class, long.class, CellIdentityCdma.class,
                        CellSignalStrengthCdma.class).newInstance(status, registered, stamp, identity, signal(type, k));
            }
            case "gsm":
                return CellInfoGsmBuilder.newBuilder().setRegistered(registered).setTimeStampNanos(stamp)
                        .setCellConnectionStatus(status)
                        .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc(k.get("mcc")).setMnc(k.get("mnc"))
                                .setLac(v(k, "lac")).setCid(v(k, "cid")).setArfcn(v(k, "arfcn")).setBsic(v(k, "bsic")).build())
                        .setCellSignalStrength((CellSignalStrengthGsm) signal(type, k)).build();
            case "wcdma":
                return CellInfoWcdmaBuilder.newBuilder().setRegistered(registered).setTimeStampNanos(stamp)
                        .setCellConnectionStatus(status)
                        .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc(k.get("mcc")).setMnc(k.get("mnc"))
                                .setLac(v(k, "lac")).setCid(v(k, "cid")).setPsc(v(k, "psc")).setUarfcn(v(k, "uarfcn")).build())
                        .setCellSignalStrength((CellSignalStrengthWcdma) signal(type, k)).build();
            case "lte":
                return CellInfoLteBuilder.newBuilder().setRegistered(registered).setTimeStampNanos(stamp)
                        .setCellConnectionStatus(status)
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc(k.get("mcc")).setMnc(k.get("mnc"))
                                .setTac(v(k, "tac")).setCi(v(k, "ci")).setPci(v(k, "pci")).setEarfcn(v(k, "earfcn")).build())
                        .setCellSignalStrength((CellSignalStrengthLte) signal(type, k)).build();
            case "nr":
                return CellInfoNrBuilder.newBuilder().setRegistered(registered).setTimeStampNanos(stamp)
                        .setCellConnectionStatus(status)
                        .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc(k.get("mcc")).setMnc(k.get("mnc"))
                                .setTac(v(k, "tac")).setNci(k.containsKey("nci") ? Long.parseLong(k.get("nci")) : CellInfo.UNAVAILABLE_LONG)
                                .setPci(v(k, "pci")).setNrarfcn(v(k, "nrarfcn")).build())
                        .setCellSignalStrength((CellSignalStrengthNr) signal(type, k)).build();
            default:
                throw new IllegalArgumentException("Unknown cell type " + type);
        }
    }

    private static CellSignalStrength signal(String type, Map<String, String> k) throws Exception {
        switch (type) {
            case "cdma":
                return CellSignalStrengthCdma.class.getConstructor(int.class, int.class, int.class, int.class, int.class)
                        .newInstance(v(k, "dbm"), v(k, "ecio"), v(k, "evdodbm"), v(k, "evdoecio"), v(k, "evdosnr"));
            case "gsm":
                return CellSignalStrengthGsmBuilder.newBuilder().setRssi(v(k, "rssi")).setBer(v(k, "ber"))
                        .setTimingAdvance(v(k, "ta")).build();
            case "wcdma":
                return CellSignalStrengthWcdmaBuilder.newBuilder().setRssi(v(k, "rssi")).setBer(v(k, "ber"))
                        .setRscp(v(k, "rscp")).setEcno(v(k, "ecno")).build();
            case "lte":
                return CellSignalStrengthLteBuilder.newBuilder().setRssi(v(k, "rssi")).setRsrp(v(k, "rsrp"))
                        .setRsrq(v(k, "rsrq")).setRssnr(v(k, "rssnr")).setCqi(v(k, "cqi")).setTimingAdvance(v(k, "ta")).build();
            case "nr":
                return CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(v(k, "ssrsrp")).setSsRsrq(v(k, "ssrsrq"))
                        .setSsSinr(v(k, "sssinr")).setCsiRsrp(v(k, "csirsrp")).setCsiRsrq(v(k, "csirsrq"))
                        .setCsiSinr(v(k, "csisinr")).build();
            default:
                throw new IllegalArgumentException("Unknown cell type " + type);
        }
    }
}
