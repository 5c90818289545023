/*
 * Stand-in for the four network services CellTracker calls (URLs are string resources):
 *   googleMmapUrl1 -> POST /glm/mmap       cell tower location lookup (binary, see handleMmap)
 *   whatsMyIp1/2   -> /ip, /ip2            caller's external IP as one text line
 *   macVendor2     -> /macvendor/<MAC>     vendor of the MAC's OUI as one text line, 404 if unknown
 *   pingURL1/2     -> /ping1, /ping2       200 to any method (the app sends HEAD)
 * Plain JDK, listens on localhost. Data comes from the class path: /towers.txt and /vendors.txt
 * (stubs/host/data). Run: java -cp <classes>:stubs/host/data standin.NetworkServer  (port 8399)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class NetworkServer {
    // Header values the app writes (short, byte) and expects back (CellTracker.mmapHeaderShort, mmapHeaderByte)
    static final int HEADER_SHORT = 21, HEADER_BYTE = 27;
    // Status codes, indexes into the app's statusNames
    static final int OK = 0, NOT_FOUND = 1, MALFORMED = 5;

    private final HttpServer server;
    private final List<String[]> towers, vendors;

    private NetworkServer(int port) throws IOException {
        towers = load("/towers.txt", 0);
        vendors = load("/vendors.txt", 2);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static NetworkServer start(int port) throws IOException {
        NetworkServer s = new NetworkServer(port);
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        NetworkServer s = start(8399);
        System.out.println("standin.NetworkServer listening on localhost:" + s.port());
    }

    // Non-empty, non-# lines of a class-path resource, split on whitespace (limit as String.split)
    private static List<String[]> load(String name, int limit) throws IOException {
        InputStream in = NetworkServer.class.getResourceAsStream(name);
        if (in == null) throw new FileNotFoundException(name + " not on the class path");
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\\s+", limit));
            }
        }
        return rows;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/glm/mmap")) {
                reply(ex, 200, handleMmap(ex.getRequestBody()));
            } else if (path.equals("/ip") || path.equals("/ip2")) {
                String ip = ex.getRemoteAddress().getAddress().getHostAddress().replaceAll("%.*", "");
                reply(ex, 200, (ip + "\n").getBytes(StandardCharsets.US_ASCII));
            } else if (path.startsWith("/macvendor/")) {
                String hex = path.substring(11).replaceAll("[:.-]", "").toUpperCase();
                String vendor = null;
                if (hex.matches("[0-9A-F]{6,12}"))
                    for (String[] v : vendors)
                        if (v[0].replaceAll("[:.-]", "").equalsIgnoreCase(hex.substring(0, 6))) vendor = v[1];
                reply(ex, vendor == null ? 404 : 200, vendor == null ? null : (vendor + "\n").getBytes(StandardCharsets.UTF_8));
            } else {
                reply(ex, path.equals("/ping1") || path.equals("/ping2") ? 200 : 404, null);
            }
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        boolean empty = body == null || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty) ex.getResponseBody().write(body);
    }

    /*
     * Request, as CellTracker.writeMmapData writes it (DataOutputStream, big-endian):
     *   short 21, long 0, UTF "us", UTF model, UTF "1.0", UTF "Web", byte 27, int 0, int 0,
     *   int radio (GSM and LTE -> 0, CDMA -> 4), UTF "", int cellId (low 32 bits), int area,
     *   int mnc (negative -> 0), int mcc, int -1, int 0.  For CDMA: mnc=sid, area=nid, cellId=bid.
     * Reply, as CellTracker.readMmapData reads it: short 21, byte 27, int status, and on status 0
     *   int latE6, int lonE6, int range (m), int 75, UTF "".
     */
    private byte[] handleMmap(InputStream body) throws IOException {
        int status = MALFORMED;
        int[] found = null;
        try {
            DataInputStream in = new DataInputStream(body);
            int low = in.readShort();
            in.readLong();
            for (int i = 0; i < 4; i++) in.readUTF();
            int high = in.readByte();
            in.readInt();
            in.readInt();
            int radio = in.readInt();
            in.readUTF();
            int cell = in.readInt(), area = in.readInt(), mnc = in.readInt(), mcc = in.readInt();
            in.readInt();
            in.readInt();
            if (low == HEADER_SHORT && high == HEADER_BYTE) {
                found = lookup(radio, mcc, mnc, area, cell);
                status = found == null ? NOT_FOUND : OK;
            }
        } catch (EOFException | UTFDataFormatException e) {
            // stays MALFORMED
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(HEADER_SHORT);
        out.writeByte(HEADER_BYTE);
        out.writeInt(status);
        if (status == OK) {
            for (int v : found) out.writeInt(v);
            out.writeInt(75);
            out.writeUTF("");
        }
        return bytes.toByteArray();
    }

    // towers.txt: radio mcc mnc area cell lat lon range; returns {latE6, lonE6, range} or null
    private int[] lookup(int radio, int mcc, int mnc, int area, int cell) {
        for (String[] t : towers) {
            int wireRadio = t[0].equals("CDMA") ? 4 : 0;
            if (wireRadio == radio && (t[1].equals("*") || Integer.parseInt(t[1]) == mcc)
                    && Integer.parseInt(t[2]) == mnc && Integer.parseInt(t[3]) == area
                    && (int) Long.parseLong(t[4]) == cell)
                return new int[] {(int) Math.round(Double.parseDouble(t[5]) * 1e6),
                        (int) Math.round(Double.parseDouble(t[6]) * 1e6), Integer.parseInt(t[7])};
        }
        return null;
    }
}
