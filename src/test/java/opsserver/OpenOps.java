/*
 * Test seam: the ops server replacement's own answers (Ops.status, Ops.plans, Ops.airspace and
 * OpsServer.kml), computed from each request on data the test gives, served over plain HTTP on
 * 127.0.0.1 without the key check. OpsServer itself keeps its check in force.
 */
package opsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

public final class OpenOps implements AutoCloseable {
    private final Map<?, ?> traffic, plans, zones;
    private final HttpServer http;

    public OpenOps(String trafficJson, String plansJson, String zonesJson) throws IOException {
        traffic = (Map<?, ?>) Json.parse(trafficJson);
        plans = (Map<?, ?>) Json.parse(plansJson);
        zones = (Map<?, ?>) Json.parse(zonesJson);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Scheme, host and port of this server. */
    public String base() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getRawPath();
        Map<String, String> q = OpsServer.query(x.getRequestURI().getRawQuery());
        long now = System.currentTimeMillis();
        switch (path) {
            case "/api/traffic/status" -> OpsServer.send(x, 200, Json.write(Ops.status(traffic, q, now)));
            case "/api/plugin/flight-plans" -> OpsServer.send(x, 200, Json.write(Ops.plans(plans, q, now)));
            case "/api/plugin/airspace" -> OpsServer.send(x, 200, Json.write(Ops.airspace(zones, q, now)));
            default -> OpsServer.kml(x, plans, path.split("/")[4]);
        }
    }

    @Override
    public void close() { http.stop(0); }
}
