/*
 * Replacement for the plug-in's operations server, written from the plug-in's callers
 * (HttpTrafficSource/StatusParser, HttpPlansSource/PlansParser, HttpAirspaceSource/AirspaceParser,
 * KML download/KmlFile). A CONNECT proxy on 127.0.0.1 tunnels only traffic-status.example:443 to
 * an in-process HTTPS server; answers are computed from the request and the data files.
 */
package opsserver;

import com.sun.net.httpserver.*;
import javax.net.ssl.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;

public final class OpsServer {
    static final String SITE = "traffic-status.example";
    static final char[] PASS = "opsserver".toCharArray(); // test certificate only
    static final ZoneId ZURICH = ZoneId.of("Europe/Zurich");
    private final File dir;
    private final ServerSocket proxy;
    private final HttpsServer https;

    private OpsServer(int port, File dataDir) throws Exception {
        dir = dataDir;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "keystore.p12"))) { ks.load(in, PASS); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "ops-proxy");
        t.setDaemon(true);
        t.start();
    }

    /** Starts the proxy on [port] (0 = any) serving the data in [dataDir]. */
    public static OpsServer start(int port, File dataDir) throws Exception { return new OpsServer(port, dataDir); }

    public int port() { return proxy.getLocalPort(); }

    public void stop() {
        try { proxy.close(); } catch (IOException ignored) { }
        https.stop(0);
    }

    public static void main(String[] args) throws Exception {
        OpsServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
                new File(args.length > 1 ? args[1] : "stubs/opsserver"));
        System.out.println("ops server proxy on 127.0.0.1:" + s.port());
    }

    // ---- CONNECT proxy ----

    private void accept() {
        while (!proxy.isClosed()) {
            try {
                Socket c = proxy.accept();
                new Thread(() -> tunnel(c), "ops-tunnel").start();
            } catch (IOException e) { return; }
        }
    }

    private void tunnel(Socket c) {
        try (c) {
            InputStream in = c.getInputStream();
            String first = line(in), h;
            do { h = line(in); } while (h != null && !h.isEmpty());
            String[] p = first == null ? new String[0] : first.split(" ");
            OutputStream out = c.getOutputStream();
            if (p.length < 2 || !p[0].equals("CONNECT") || !p[1].equalsIgnoreCase(SITE + ":443")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread back = new Thread(() -> pipe(s, c));
                back.start();
                pipe(c, s);
                back.join();
            }
        } catch (Exception ignored) { }
    }

    private static void pipe(Socket from, Socket to) {
        try { from.getInputStream().transferTo(to.getOutputStream()); } catch (IOException ignored) { }
        try { to.shutdownOutput(); } catch (IOException ignored) { }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b; (b = in.read()) != '\n'; ) { if (b < 0) return null; if (b != '\r') sb.append((char) b); }
        return sb.toString();
    }

    // ---- HTTPS endpoints ----

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getRawPath();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            if (!"GET".equals(x.getRequestMethod())) { send(x, 405, err("method not allowed")); return; }
            boolean plugin = path.startsWith("/api/plugin/");
            if (!path.equals("/api/traffic/status") && !path.equals("/api/plugin/flight-plans")
                    && !path.equals("/api/plugin/airspace") && !path.matches("/api/plugin/flight-plans/[^/]+/kml")) {
                send(x, 404, "{}"); // no detail: the endpoint is not there
                return;
            }
            String auth = Optional.ofNullable(x.getRequestHeaders().getFirst("Authorization")).orElse("").trim();
            String key = auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : "";
            if (key.isEmpty()) { send(x, 401, err("missing key")); return; }
            String grant = keys().get(key);
            if (grant == null) { send(x, 401, err("unknown key")); return; }
            if (plugin && !grant.contains("pro")) { send(x, 402, err("key has no plan for this service")); return; }
            long now = System.currentTimeMillis();
            if (path.equals("/api/traffic/status")) send(x, 200, Json.write(Ops.status(read("traffic.json"), q, now)));
            else if (path.equals("/api/plugin/flight-plans")) send(x, 200, Json.write(Ops.plans(read("plans.json"), q, now)));
            else if (path.equals("/api/plugin/airspace")) send(x, 200, Json.write(Ops.airspace(read("zones.json"), q, now)));
            else kml(x, read("plans.json"), URLDecoder.decode(path.split("/")[4], StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(x, 500, err(String.valueOf(e)));
        }
    }

    static void kml(HttpExchange x, Map<?, ?> data, String id) throws IOException {
        Map<?, ?> origin = (Map<?, ?>) data.get("origin"); // where relative plans lie without an asking position
        for (Object o : Json.list(data, "plans")) {
            Map<?, ?> p = (Map<?, ?>) o;
            if (!String.valueOf(((Number) p.get("id")).longValue()).equals(id)) continue;
            List<Object> ring = Ops.square(Ops.center(p, origin == null ? null : Ops.center(origin, null)), Ops.num(p, "half_m", 0));
            if (ring.isEmpty()) { send(x, 409, err("plan has no area")); return; }
            StringBuilder c = new StringBuilder();
            for (Object pt : ring) { Map<?, ?> m = (Map<?, ?>) pt; c.append(m.get("lon")).append(',').append(m.get("lat")).append(",0 "); }
            String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>"
                    + Ops.xml(String.valueOf(p.get("name"))) + "</name><Placemark><Polygon><outerBoundaryIs><LinearRing><coordinates>"
                    + c.toString().trim() + "</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark></Document></kml>\n";
            x.getResponseHeaders().set("Content-Type", "application/vnd.google-earth.kml+xml");
            x.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"volantis-plan-" + id + ".kml\"");
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            try (OutputStream out = x.getResponseBody()) { out.write(b); }
            return;
        }
        send(x, 404, err("plan not found"));
    }

    /** keys.txt: one key per line, optionally followed by "pro"; # starts a comment. */
    private Map<String, String> keys() throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String l : Files.readAllLines(new File(dir, "keys.txt").toPath())) {
            String[] p = l.replaceAll("#.*", "").trim().split("\\s+", 2);
            if (!p[0].isEmpty()) m.put(p[0], p.length > 1 ? p[1] : "");
        }
        return m;
    }

    private Map<?, ?> read(String name) throws IOException {
        return (Map<?, ?>) Json.parse(Files.readString(new File(dir, name).toPath()));
    }

    private static String err(String text) { return Json.write(Map.of("error", text)); }

    static void send(HttpExchange x, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream out = x.getResponseBody()) { out.write(b); }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static String iso(long ms) { return Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString(); }
}
