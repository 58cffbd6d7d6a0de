/*
 * Replacement for the plug-in's operations server, written from the plug-in's callers:
 * the answers of the status, flight-plans and airspace endpoints, computed from the request
 * (position, limit, max age, radius, point budget, drone serial), the clock and the data files.
 */
package opsserver;

import java.time.*;
import java.util.*;

final class Ops {
    static final double M_PER_DEG = 111_320.0;

    static double num(Map<?, ?> m, String k, double def) { Object v = m.get(k); return v instanceof Number n ? n.doubleValue() : def; }

    static Double qd(Map<String, String> q, String k) {
        try { return q.containsKey(k) ? Double.valueOf(q.get(k)) : null; } catch (NumberFormatException e) { return null; }
    }

    /** The asking position, or null. */
    static double[] here(Map<String, String> q) {
        Double lat = qd(q, "lat"), lon = qd(q, "lon");
        return lat == null || lon == null ? null : new double[]{lat, lon};
    }

    /** An entry's place: absolute lat/lon, or north_m/east_m from [here] (null without a position). */
    static double[] center(Map<?, ?> o, double[] here) {
        if (o.get("lat") instanceof Number) return new double[]{num(o, "lat", 0), num(o, "lon", 0)};
        if (here == null) return null;
        return move(here, num(o, "north_m", 0), num(o, "east_m", 0));
    }

    static double[] move(double[] p, double north, double east) {
        return new double[]{p[0] + north / M_PER_DEG, p[1] + east / (M_PER_DEG * Math.cos(Math.toRadians(p[0])))};
    }

    static double dist(double[] a, double[] b) {
        double n = (b[0] - a[0]) * M_PER_DEG, e = (b[1] - a[1]) * M_PER_DEG * Math.cos(Math.toRadians(a[0]));
        return Math.hypot(n, e);
    }

    static double bearing(double[] a, double[] b) {
        double n = b[0] - a[0], e = (b[1] - a[1]) * Math.cos(Math.toRadians(a[0]));
        return (Math.toDegrees(Math.atan2(e, n)) + 360) % 360;
    }

    static Map<String, Object> pt(double[] p) { return new LinkedHashMap<>(Map.of("lat", p[0], "lon", p[1])); }

    static double r1(double v) { return Math.round(v * 10) / 10.0; }

    // ---- /api/traffic/status ----

    static Map<String, Object> status(Map<?, ?> data, Map<String, String> q, long now) {
        double[] here = here(q);
        Double alt = qd(q, "alt_m");
        long maxAgeMs = (long) (Optional.ofNullable(qd(q, "max_age_s")).orElse(60.0) * 1000);
        int limit = (int) Math.max(1, Math.min(100, Optional.ofNullable(qd(q, "limit")).orElse(16.0)));
        Map<String, List<Map<String, Object>>> by = new HashMap<>();
        for (Object t : Json.list(data, "tracks")) {
            Map<?, ?> o = (Map<?, ?>) t;
            double[] start = center(o, here);
            if (start == null) continue;
            long every = (long) (num(o, "every_s", 1) * 1000);
            long ageMs = now % every + (long) (num(o, "stale_s", 0) * 1000);
            if (ageMs > maxAgeMs) continue;
            double speed = num(o, "speed_mps", 0), trk = num(o, "track_deg", 0);
            double s = ((now - ageMs) / 1000.0) % num(o, "loop_s", 60);
            double[] p = move(start, speed * s * Math.cos(Math.toRadians(trk)), speed * s * Math.sin(Math.toRadians(trk)));
            double a = num(o, "alt_m", 0) + num(o, "vrate_mps", 0) * s;
            String kind = String.valueOf(o.get("kind"));
            Map<String, Object> m = new LinkedHashMap<>(pt(p));
            m.put("track_deg", trk);
            m.put("vrate_mps", num(o, "vrate_mps", 0));
            m.put("age_ms", ageMs);
            if (here != null) {
                double d = dist(here, p);
                m.put("dist_m", r1(d));
                m.put("bearing_deg", r1(bearing(here, p)));
                double rel = alt == null ? 0 : a - alt;
                if (alt != null) m.put("rel_v_m", r1(rel));
                m.put("alarm", d < 500 && Math.abs(rel) < 150 ? 2 : d < 1500 && Math.abs(rel) < 300 ? 1 : 0);
            }
            switch (kind) {
                case "adsl" -> { m.put("addr", o.get("addr")); m.put("alt_hae_m", r1(a)); m.put("gspeed_mps", speed);
                    m.put("cat", o.get("cat")); m.put("emergency", num(o, "emergency", 0)); }
                case "rid" -> { m.put("id", o.get("id")); m.put("mac", o.get("mac")); m.put("alt_geo_m", r1(a)); m.put("gspeed_mps", speed);
                    m.put("ua_type", o.get("ua_type")); m.put("status", o.get("status")); m.put("op_id", o.get("op_id"));
                    if (o.containsKey("baro_m")) { m.put("alt_baro_m", num(o, "baro_m", 0)); m.put("alt_kind", "baro"); } }
                default -> { m.put("icao", o.get("icao")); m.put("callsign", o.get("callsign")); m.put("alt_geo_m", r1(a)); m.put("speed_mps", speed);
                    m.put("cat_label", o.get("cat_label")); m.put("on_ground", Boolean.TRUE.equals(o.get("on_ground")));
                    if (o.containsKey("baro_m")) m.put("alt_baro_m", num(o, "baro_m", 0)); }
            }
            by.computeIfAbsent(kind, k -> new ArrayList<>()).add(m);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("gnss", here == null ? Map.of() : pt(here));
        r.put("fw", Map.of("version", "ops-replacement"));
        String[][] names = {{"adsl", "rx", "traffic"}, {"rid", "rid", "rid_traffic"}, {"adsb", "adsb", "adsb_traffic"}};
        for (String[] n : names) {
            List<Map<String, Object>> l = by.getOrDefault(n[0], new ArrayList<>());
            l.sort(Comparator.comparingDouble(m -> num(m, "dist_m", 0)));
            r.put(n[1], Map.of("targets", l.size()));
            r.put(n[2], l.subList(0, Math.min(limit, l.size())));
        }
        List<Object> rx = new ArrayList<>();
        for (Object o : Json.list(data, "receivers")) {
            Map<?, ?> m = (Map<?, ?>) o;
            boolean off = Boolean.TRUE.equals(m.get("offline"));
            Map<String, Object> e = new LinkedHashMap<>(Map.of("id", m.get("id"), "name", m.get("name"), "online", !off));
            e.put("last_report_age_ms", off ? null : now % (long) (num(m, "every_s", 1) * 1000));
            rx.add(e);
        }
        r.put("server", Map.of("receivers", rx));
        return r;
    }

    // ---- /api/plugin/flight-plans ----

    static long today(long now, String hhmm) {
        LocalDate d = Instant.ofEpochMilli(now).atZone(OpsServer.ZURICH).toLocalDate();
        return d.atTime(LocalTime.parse(hhmm)).atZone(OpsServer.ZURICH).toInstant().toEpochMilli();
    }

    static List<Object> square(double[] c, double half) {
        if (c == null || half <= 0) return List.of();
        double[][] k = {{-1, -1}, {-1, 1}, {1, 1}, {1, -1}, {-1, -1}};
        List<Object> ring = new ArrayList<>();
        for (double[] x : k) ring.add(pt(move(c, x[0] * half, x[1] * half)));
        return ring;
    }

    static Map<String, Object> plans(Map<?, ?> data, Map<String, String> q, long now) {
        double[] here = here(q);
        String sn = q.get("drone_sn");
        boolean known = false;
        List<Object> out = new ArrayList<>();
        for (Object e : Json.list(data, "plans")) {
            Map<?, ?> o = (Map<?, ?>) e;
            double[] c = center(o, here);
            if (c == null || here != null && dist(here, c) > 50_000) continue;
            String serial = String.valueOf(((Map<?, ?>) o.get("drone")).get("serial"));
            known |= serial.equals(sn);
            long from = today(now, (String) o.get("start")), to = today(now, (String) o.get("end"));
            String st = String.valueOf(o.get("status"));
            if (st.equals("scheduled")) st = now < from ? "scheduled" : now <= to ? "in-progress" : "completed";
            Map<String, Object> p = new LinkedHashMap<>();
            for (String k : List.of("id", "name", "pilot", "location", "drone", "height_m", "contingency_m")) if (o.containsKey(k)) p.put(k, o.get(k));
            p.put("status", st);
            p.put("start_time", o.get("start"));
            p.put("end_time", o.get("end"));
            if (sn != null) p.put("drone_match", serial.equals(sn));
            p.put("geometry", "polygon");
            List<Object> ring = square(c, num(o, "half_m", 0));
            p.put("area", ring.isEmpty() ? List.of() : List.of(List.of(ring)));
            p.put("center", pt(c));
            p.put("takeoff", pt(c));
            if (here != null) p.put("distance_m", r1(dist(here, c)));
            p.put("kml", ring.isEmpty() ? null : "/api/plugin/flight-plans/" + ((Number) o.get("id")).longValue() + "/kml");
            out.add(p);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("generated_at", OpsServer.iso(now));
        r.put("date", Instant.ofEpochMilli(now).atZone(OpsServer.ZURICH).toLocalDate().toString());
        r.put("today", true);
        if (sn != null) r.put("drone", Map.of("known", known));
        r.put("total", out.size());
        r.put("truncated", false);
        r.put("plans", out);
        return r;
    }

    // ---- /api/plugin/airspace ----

    static List<Object> circle(double[] c, double radius, int n) {
        List<Object> ring = new ArrayList<>();
        for (int i = 0; i <= n; i++) {
            double a = 2 * Math.PI * (i % n) / n;
            ring.add(pt(move(c, radius * Math.cos(a), radius * Math.sin(a))));
        }
        return ring;
    }

    static Map<String, Object> airspace(Map<?, ?> data, Map<String, String> q, long now) {
        double[] here = here(q);
        if (here == null) return Map.of("error", "lat and lon required");
        double radius = Math.max(200, Math.min(30_000, Optional.ofNullable(qd(q, "radius_m")).orElse(5000.0)));
        int budget = (int) Math.max(200, Math.min(20_000, Optional.ofNullable(qd(q, "max_points")).orElse(4000.0)));
        List<Object> zones = new ArrayList<>();
        int points = 0, total = 0;
        for (Object e : Json.list(data, "zones")) {
            Map<?, ?> o = (Map<?, ?>) e;
            double[] c = center(o, here);
            double zr = num(o, "radius_m", 0), d = dist(here, c);
            if (d - zr > radius) continue;
            total++;
            if (points + 33 > budget) continue;
            points += 33;
            Map<String, Object> z = new LinkedHashMap<>();
            o.forEach((k, v) -> { if (!List.of("north_m", "east_m", "lat", "lon", "radius_m").contains(k)) z.put((String) k, v); });
            z.put("inside", d <= zr);
            z.put("distance_m", r1(Math.max(0, d - zr)));
            if (o.containsKey("daily_from")) {
                long f = today(now, (String) o.get("daily_from")), t = today(now, (String) o.get("daily_to"));
                z.put("active_now", now >= f && now <= t);
            }
            z.put("polygons", List.of(List.of(circle(c, zr, 32))));
            zones.add(z);
        }
        List<Object> dabs = new ArrayList<>();
        for (Object e : Json.list(data, "dabs")) {
            Map<?, ?> o = (Map<?, ?>) e;
            double[] c = center(o, here);
            double zr = num(o, "radius_m", 0), d = dist(here, c);
            if (d - zr > radius) continue;
            long f = today(now, (String) o.get("from")), t = today(now, (String) o.get("to"));
            Map<String, Object> z = new LinkedHashMap<>();
            o.forEach((k, v) -> { if (!List.of("north_m", "east_m", "lat", "lon", "from", "to").contains(k)) z.put((String) k, v); });
            z.put("periods", List.of(Map.of("from", OpsServer.iso(f), "to", OpsServer.iso(t))));
            z.put("active_now", now >= f && now <= t);
            z.put("ended", now > t);
            z.put("center", pt(c));
            z.put("inside", d <= zr);
            z.put("distance_m", r1(Math.max(0, d - zr)));
            dabs.add(z);
        }
        String day = Instant.ofEpochMilli(now).atZone(OpsServer.ZURICH).toLocalDate().toString();
        Map<String, Object> zs = new LinkedHashMap<>(Map.of("available", true, "version", day + "T00:00:00Z",
                "checked_at", OpsServer.iso(now), "total", total, "truncated", zones.size() < total));
        zs.put("outline", Map.of("tolerance_m", 0, "points", points));
        zs.put("items", zones);
        Map<String, Object> ds = new LinkedHashMap<>(Map.of("status", dabs.isEmpty() ? "none" : "ok", "date", day,
                "version", 1, "generated_at", OpsServer.iso(now), "fetched_at", OpsServer.iso(now), "total", dabs.size()));
        ds.put("items", dabs);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("generated_at", OpsServer.iso(now));
        r.put("position", pt(here));
        r.put("radius_m", (int) radius);
        r.put("covered", true);
        r.put("zones", zs);
        r.put("dabs", ds);
        return r;
    }

    static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
}
