/*
 * Builds a bench status response as a pure function of elapsed seconds, so a frequent poll yields
 * smooth motion. Three intruders fly circles around an anchor: circle turns time into an
 * east/north offset, track, speed and vertical rate. place converts that offset to lat/lon and
 * writes either an absolute altitude, when an own position gives a reference, or distance,
 * bearing, vertical offset and alarm measured from the anchor. The gnss section is filled from the
 * own fix, and the receiver sections are fixed.
 */
package ch.dravalix.volantisops.pilot.data

import ch.dravalix.volantisops.pilot.core.Geo
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Synthetic three-level picture for bench work — a paraglider, a drone and a
 * helicopter, produced in the same shape as the server's status response so the
 * traffic sections are testable on a desk without a live receiver.
 *
 * Pure builder — no Android, no clock threads; [status] is a function of elapsed
 * time so it can be unit-tested and so a frequent poll loop yields smooth motion.
 */
object DemoTraffic {

    /**
     * Each ident goes under a different key per section: addr for the paraglider, id for the
     * drone, and icao plus callsign for the helicopter.
     */
    const val PARAGLIDER = "DEMO01"
    const val DRONE = "DEMO02"
    const val HELICOPTER = "DEMO03"

    /** Anchor used when no own position is on hand. */
    val FALLBACK = Anchor(46.0037, 8.9511)

    /** Re-anchor if the pilot moves more than this. */
    const val REANCHOR_M = 6000.0

    /** Heights of the intruders above the own aircraft's reference altitude. */
    const val UA_UP_M = 60.0
    /**
     * Each height is added to baseAltM, or sent as rel_v_m when there is no own position.
     */
    const val PG_UP_M = 180.0
    const val HELI_UP_M = 120.0
    const val HELI_NEAREST_M = 350.0
    /**
     * Seconds of elapsed time at which the helicopter reaches its nearest point; HELI_PERIOD_S is
     * its full lap time.
     */
    const val HELI_FIRST_PASS_S = 30.0
    const val HELI_PERIOD_S = 150.0

    class Anchor(val lat: Double, val lon: Double)

    /** Kinematics only — geometry is derived against a concrete anchor. */
    private class Mover(
        val eastM: Double,
        val northM: Double,
        val trackDeg: Double,
        val speedMps: Double,
        val vrateMps: Double
    )

    private const val PG_RADIUS_M = 250.0
    private const val PG_PERIOD_S = 120.0
    private const val PG_EAST_M = 1500.0
    private const val PG_NORTH_M = 1500.0

    private const val UA_RADIUS_M = 80.0
    private const val UA_PERIOD_S = 90.0
    private const val UA_EAST_M = -1100.0
    private const val UA_NORTH_M = 150.0

    /**
     * The helicopter circle's centre sits 350 + 1500 = 1850 m south of the anchor, so its nearest
     * point is 350 m south and its far point 3350 m south.
     */
    private const val HELI_RADIUS_M = 1500.0

    /**
     * The same age is reported for every target.
     */
    private const val AGE_MS = 200

    /** Category code for a paraglider. */
    private const val CAT_PARAGLIDER = 7
    private const val UA_TYPE_MULTIROTOR = 2

    private const val M_PER_DEG_LAT = 111320.0

    private fun circle(
        tS: Double,
        centreE: Double,
        centreN: Double,
        radius: Double,
        period: Double,
        phase: Double,
        vrate: Double
    ): Mover {
        // Lap angle in radians, with the phase added. Example: tS=30, period 120, phase 0 gives
        // w=π/2, which puts the mover at the centre's east edge.
        val w = 2.0 * PI * tS / period + phase
        val e = centreE + radius * sin(w)
        val n = centreN + radius * cos(w)
        // The bearing of the velocity is (cos w, −sin w) in (east, north), so the motion is
        // clockwise. At w=π/2 this gives atan2(0,−1)=180°, due south.
        var track = Math.toDegrees(atan2(cos(w), -sin(w)))
        if (track < 0.0) track += 360.0
        // Speed is circumference over period: 2π·250/120 ≈ 13.1 m/s for the paraglider. The
        // vertical rate swings between −vrate and +vrate with sin w.
        return Mover(e, n, track, 2.0 * PI * radius / period, vrate * sin(w))
    }

    /**
     * Rounds to one decimal, e.g. 13.0899 → 13.1.
     */
    private fun round1(v: Double) = Math.round(v * 10.0) / 10.0

    fun status(anchor: Anchor, aircraft: OwnPosition?, tS: Double): JSONObject {
        // Reference altitude for the intruders: own HAE less the height above
        // home (0.0 without HAE), null without an own position.
        val baseAltM = aircraft?.let {
            val hae = it.altHaeM
            // With a fix but no HAE, the reference is 0.0, so intruder altitudes become just their
            // offsets.
            if (hae != null) hae - (it.relAltM ?: 0.0) else 0.0
        }
        val pg = circle(tS, PG_EAST_M, PG_NORTH_M, PG_RADIUS_M, PG_PERIOD_S, 0.0, 0.8)
        val ua = circle(tS, UA_EAST_M, UA_NORTH_M, UA_RADIUS_M, UA_PERIOD_S, PI / 2.0, 0.0)
        // Nearest pass, due south of the anchor, at t=HELI_FIRST_PASS_S.
        val heli = circle(
            tS - HELI_FIRST_PASS_S, 0.0, -HELI_NEAREST_M - HELI_RADIUS_M, HELI_RADIUS_M,
            HELI_PERIOD_S, 0.0, 0.0
        )

        fun place(o: JSONObject, m: Mover, up: Double, altKey: String, speedKey: String) {
            // Flat-earth metres-to-degrees step. 1500 m north adds about 0.0135°; at 46° latitude,
            // 1500 m east adds about 0.0194°, because longitude degrees shrink with cos(lat).
            val cosLat = cos(Math.toRadians(anchor.lat))
            val la = anchor.lat + m.northM / M_PER_DEG_LAT
            val lo = anchor.lon + m.eastM / (cosLat * M_PER_DEG_LAT)
            o.put("lat", la).put("lon", lo)
            o.put(speedKey, round1(m.speedMps))
                .put("track_deg", round1(m.trackDeg))
                .put("vrate_mps", round1(m.vrateMps))
            o.put("age_ms", AGE_MS)
            // The two branches never both write: a reference gives an absolute altitude; without
            // one, the relative picture is precomputed against the anchor.
            if (baseAltM != null) {
                o.put(altKey, round1(baseAltM + up))
            } else {
                val rel = Geo.relative(anchor.lat, anchor.lon, null, la, lo, null)
                o.put("dist_m", round1(rel.distM))
                    .put("bearing_deg", round1(rel.bearingDeg))
                o.put("rel_v_m", up)
                    .put("alarm", Geo.alarmLevel(rel.distM, up))
            }
        }

        // The paraglider and drone report gspeed_mps, while the helicopter reports speed_mps, each
        // in its own traffic array.
        val paraglider = JSONObject().put("addr", PARAGLIDER).put("cat", CAT_PARAGLIDER)
            .put("emergency", 0)
        place(paraglider, pg, PG_UP_M, "alt_hae_m", "gspeed_mps")
        val drone = JSONObject().put("id", DRONE).put("ua_type", UA_TYPE_MULTIROTOR)
            .put("status", 2)
        place(drone, ua, UA_UP_M, "alt_geo_m", "gspeed_mps")
        val heliJson = JSONObject().put("icao", HELICOPTER).put("callsign", HELICOPTER)
            .put("cat_label", "Rotorcraft")
        place(heliJson, heli, HELI_UP_M, "alt_geo_m", "speed_mps")

        // GNSS section mirrors the client's own fix.
        val gnss = JSONObject().put("fix_ok", aircraft != null).put("sats", 0)
        // Without a fix, fix_ok is false and source is "none"; alt_hae_m is added only when the
        // fix has HAE.
        if (aircraft != null) {
            gnss.put("source", "client").put("lat", aircraft.lat).put("lon", aircraft.lon)
            aircraft.altHaeM?.let { gnss.put("alt_hae_m", it) }
        } else {
            gnss.put("source", "none")
        }

        return JSONObject()
            .put("demo", true)
            .put("fw", JSONObject().put("version", "DEMO").put("board", "demo"))
            .put("gnss", gnss)
            .put("rx", JSONObject().put("enabled", true).put("targets", 1))
            .put("rid", JSONObject().put("enabled", true).put("targets", 1))
            .put("adsb", JSONObject().put("targets", 1))
            .put("traffic", JSONArray().put(paraglider))
            .put("rid_traffic", JSONArray().put(drone))
            .put("adsb_traffic", JSONArray().put(heliJson))
            .put("server", JSONObject().put("receivers", JSONArray().put(JSONObject()
                .put("id", "DEMO").put("name", "Demo").put("online", true)
                .put("last_report_age_ms", 0))))
    }
}
