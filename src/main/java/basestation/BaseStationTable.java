package basestation;

import android.os.Environment;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The local table of base station antennas, read from a text file with one antenna a line: four
 * key numbers, then latitude and longitude in degrees, separated by blanks. The keys are MCC, MNC,
 * LAC and CID for GSM, MCC, MNC, TAC and CI for LTE, and 0, SID, NID and BID for CDMA. Lines that
 * start with '#' are comments. A relative file name is read from the external storage directory.
 */
public class BaseStationTable {
    private static final Pair<Double, Double> NOT_FOUND = new Pair<>(0.0, 0.0);

    private final File file;
    private final Map<String, Pair<Double, Double>> antennas = new HashMap<>();

    public BaseStationTable(String fileName) {
        file = resolve(fileName);
    }

    private static File resolve(String fileName) {
        File named = new File(fileName);
        return named.isAbsolute() ? named : new File(Environment.getExternalStorageDirectory(), fileName);
    }

    /**
     * A missing or unreadable file leaves the table empty; a line that does not parse is skipped.
     */
    public void loadFile(String fileName) {
        File source = fileName == null ? file : resolve(fileName);
        antennas.clear();
        try (BufferedReader reader = new BufferedReader(new FileReader(source))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] fields = line.split("\\s+");
                try {
                    if (fields.length != 6) throw new NumberFormatException("6 fields expected");
                    antennas.put(key(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2]), Long.parseLong(fields[3])),
                            new Pair<>(Double.parseDouble(fields[4]), Double.parseDouble(fields[5])));
                } catch (NumberFormatException e) {
                    Log.w("BaseStationTable", "Skipping bad line \"" + line + "\" in " + source);
                }
            }
        } catch (IOException e) {
            Log.e("BaseStationTable", "Cannot read " + source + ": " + e);
        }
    }

    public int count() {
        return antennas.size();
    }

    /**
     * GSM (mcc, mnc, lac, cid) or CDMA (0, sid, nid, bid): latitude and longitude, 0 and 0 when
     * the antenna is not in the table.
     */
    public Pair<Double, Double> lookup(int key1, int key2, int key3, int key4) {
        return lookupLatLng(key1, key2, key3, key4);
    }

    /**
     * LTE (mcc, mnc, tac, ci): latitude and longitude, 0 and 0 when not in the table.
     */
    public Pair<Double, Double> lookupLatLng(int mcc, int mnc, int tac, long ci) {
        Pair<Double, Double> position = antennas.get(key(mcc, mnc, tac, ci));
        return position == null ? NOT_FOUND : position;
    }

    private static String key(int key1, int key2, int key3, long key4) {
        return key1 + ":" + key2 + ":" + key3 + ":" + key4;
    }
}
