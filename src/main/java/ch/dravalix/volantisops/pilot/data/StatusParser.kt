/*
 * Parses a traffic-status JSON body into a TrafficSnapshot. The string entry point turns JSON
 * syntax errors into StatusException, then hands the root to the object overload. That overload
 * checks for a status key, reads version and per-source counts from optional sub-objects, and
 * merges the three target arrays in a fixed order. Each per-source parser maps its own field names
 * onto one TrafficTarget shape through shared null-guarded readers that return a default or null
 * for absent, JSON-null or unusable values. The object holds no mutable state, so calls need no
 * ordering.
 */
package ch.dravalix.volantisops.pilot.data

import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Turns a status response body into a [TrafficSnapshot].
 *
 * This parser is deliberately TOLERANT: any field it expects may be
 * absent or the wrong type, and it must never crash on an unknown or
 * partial shape. An unrecognisable body (not an object carrying any
 * status key) raises [StatusException].
 */
object StatusParser {

    /**
     * One present key is enough, whatever its value: {"gnss":{}} passes and yields a snapshot with
     * no targets and zero counts.
     */
    private val STATUS_KEYS =
        arrayOf("gnss", "traffic", "rid_traffic", "adsb_traffic")

    /** True if the parsed root object looks like a traffic status payload. */
    fun isStatus(root: JSONObject): Boolean = STATUS_KEYS.any { root.has(it) }

    /** Parse the raw body; throws [StatusException] if it isn't a status object. */
    fun parse(json: String, nowMs: Long): TrafficSnapshot {
        val root = try {
            JSONObject(json)
        } catch (e: JSONException) {
            // Text that is valid JSON but not an object, such as "[]", also throws JSONException
            // here and becomes NOT_STATUS.
            throw StatusException(LinkError.NOT_STATUS, cause = e)
        }
        return parse(root, nowMs)
    }

    fun parse(root: JSONObject, nowMs: Long): TrafficSnapshot {
        // The object overload repeats the check so callers holding an already-parsed root get the
        // same rejection.
        if (!isStatus(root)) throw StatusException(LinkError.NOT_STATUS)

        // Any of these may be null; the readers then return their defaults, so a body without "fw"
        // reports version "?".
        val fw = root.optJSONObject("fw")
        val rx = root.optJSONObject("rx")
        val rid = root.optJSONObject("rid")
        val adsb = root.optJSONObject("adsb")

        // Merge detections from three possible sources, normalising by their
        // native field names.
        val targets = ArrayList<TrafficTarget>()
        // Counts come from the "targets" fields of rx, rid and adsb, not from these arrays, so
        // they can differ from the number of entries in the targets list.
        root.optJSONArray("traffic")?.forEachObject { targets.add(parseAdsl(it)) }
        root.optJSONArray("rid_traffic")?.forEachObject { targets.add(parseRid(it)) }
        root.optJSONArray("adsb_traffic")?.forEachObject { targets.add(parseAdsb(it)) }

        return TrafficSnapshot(
            receivedAtMs = nowMs,
            service = stringOf(fw, "version", "?"),
            adslTargets = intOf(rx, "targets", 0),
            ridTargets = intOf(rid, "targets", 0),
            adsbTargets = intOf(adsb, "targets", 0),
            targets = targets,
            server = parseServer(root.optJSONObject("server")),
            demo = root.optBoolean("demo", false),
        )
    }

    /** `server.receivers[]` block; null when absent. */
    private fun parseServer(o: JSONObject?): ServerInfo? {
        if (o == null) return null
        val receivers = ArrayList<ServerReceiver>()
        // Receivers with a missing or blank id are still added, with an empty id and, lacking a
        // name, an empty name too.
        o.optJSONArray("receivers")?.forEachObject { r ->
            val id = stringOf(r, "id", "").trim()
            receivers.add(
                ServerReceiver(
                    id = id,
                    name = stringOf(r, "name", "").trim().ifEmpty { id },
                    online = boolOf(r, "online", false),
                    // Absent or JSON null → null.
                    lastReportAgeMs = if (r.has("last_report_age_ms") &&
                        !r.isNull("last_report_age_ms")
                    ) r.optLong("last_report_age_ms") else null,
                )
            )
        }
        // A server object without a receivers array gives an empty receiver list, which differs
        // from a null ServerInfo.
        return ServerInfo(receivers)
    }

    private fun parseAdsl(o: JSONObject): TrafficTarget {
        // Entries without an address all get the id "L:??????", so ids are not unique in that
        // case.
        val addr = stringOf(o, "addr", "??????").uppercase(Locale.ROOT)
        // If either coordinate is missing or rejected, both lat and lon are null, never just one.
        val pos = position(o)
        return TrafficTarget(
            kind = TrafficKind.ADSL,
            key = "L:$addr",
            label = addr,
            lat = pos?.first,
            lon = pos?.second,
            altHaeM = doubleOf(o, "alt_hae_m"),
            gspeedMps = doubleOf(o, "gspeed_mps"),
            trackDeg = doubleOf(o, "track_deg"),
            vrateMps = doubleOf(o, "vrate_mps"),
            ageMs = o.optLong("age_ms", 0).coerceAtLeast(0L),
            sourceDistM = doubleOf(o, "dist_m"),
            sourceBearingDeg = doubleOf(o, "bearing_deg"),
            sourceRelVM = doubleOf(o, "rel_v_m"),
            sourceAlarm = intOf(o, "alarm", 0),
            emergency = intOf(o, "emergency", 0) >= 2,
            own = boolOf(o, "own", false),
            categoryCode = optIntOrNull(o, "cat"),
            categoryText = null,
        )
    }

    /**
     * The id prefers the trimmed "id" field over the upper-cased MAC; if both are empty, the id is
     * "R:" and the address is empty.
     */
    private fun parseRid(o: JSONObject): TrafficTarget {
        val id = stringOf(o, "id", "").trim()
        val mac = stringOf(o, "mac", "").uppercase(Locale.ROOT)
        val addr = id.ifEmpty { mac }
        val pos = position(o)
        // A BARO reading puts no geometric altitude in altM, and the QNH fields are filled only
        // for BARO_QNH, even when the body carries them.
        val altKind = AltKind.of(stringOf(o, "alt_kind", ""))
        return TrafficTarget(
            kind = TrafficKind.RID,
            key = "R:" + id.ifEmpty { mac },
            label = addr,
            lat = pos?.first,
            lon = pos?.second,
            altHaeM = if (altKind == AltKind.BARO) null else doubleOf(o, "alt_geo_m"),
            gspeedMps = doubleOf(o, "gspeed_mps"),
            trackDeg = doubleOf(o, "track_deg"),
            vrateMps = doubleOf(o, "vrate_mps"),
            ageMs = o.optLong("age_ms", 0).coerceAtLeast(0L),
            sourceDistM = doubleOf(o, "dist_m"),
            sourceBearingDeg = doubleOf(o, "bearing_deg"),
            sourceRelVM = doubleOf(o, "rel_v_m"),
            sourceAlarm = intOf(o, "alarm", 0),
            emergency = intOf(o, "status", 0) == 3,
            own = boolOf(o, "own", false),
            categoryCode = optIntOrNull(o, "ua_type"),
            categoryText = null,
            operatorId = operatorId(stringOf(o, "op_id", "")),
            // status: 1 ground, 2/3 airborne, anything else unknown.
            airborne = ridAirborne(optIntOrNull(o, "status")),
            altBaroM = doubleOf(o, "alt_baro_m"),
            altKind = altKind,
            qnhHpa = if (altKind == AltKind.BARO_QNH) doubleOf(o, "qnh_hpa") else null,
            qnhFrom = if (altKind == AltKind.BARO_QNH) stationName(stringOf(o, "qnh_from", ""))
            else null,
        )
    }

    /**
     * The address shows the trimmed callsign when one exists, else the ICAO code; the id always
     * uses the ICAO code, so it stays stable when the callsign changes.
     */
    private fun parseAdsb(o: JSONObject): TrafficTarget {
        val icao = stringOf(o, "icao", "??????").uppercase(Locale.ROOT)
        val callsign = stringOf(o, "callsign", "").trim()
        val pos = position(o)
        // Only a real JSON boolean in on_ground sets airborne; a string or number leaves it null.
        return TrafficTarget(
            kind = TrafficKind.ADSB,
            key = "B:$icao",
            label = callsign.ifEmpty { icao },
            lat = pos?.first,
            lon = pos?.second,
            altHaeM = doubleOf(o, "alt_geo_m"),
            gspeedMps = doubleOf(o, "speed_mps"),
            trackDeg = doubleOf(o, "track_deg"),
            vrateMps = doubleOf(o, "vrate_mps"),
            ageMs = o.optLong("age_ms", 0).coerceAtLeast(0L),
            sourceDistM = doubleOf(o, "dist_m"),
            sourceBearingDeg = doubleOf(o, "bearing_deg"),
            sourceRelVM = doubleOf(o, "rel_v_m"),
            sourceAlarm = intOf(o, "alarm", 0),
            emergency = false,
            own = boolOf(o, "own", false),
            categoryCode = null,
            categoryText = stringOf(o, "cat_label", "").ifBlank { null },
            altBaroM = doubleOf(o, "alt_baro_m"),
            airborne = (o.opt("on_ground") as? Boolean)?.let { !it },
        )
    }

    /**
     * Remote ID status → airborne flag: 1 is on the ground, 2 and 3 are
     * airborne, anything else (including absent) is unknown.
     */
    fun ridAirborne(status: Int?): Boolean? = when (status) {
        1 -> false
        2, 3 -> true
        else -> null
    }

    /**
     * The operator ID for display: printable ASCII only, trimmed, capped at
     * 20 chars. Null when nothing displayable remains.
     */
    fun operatorId(raw: String): String? {
        val clean = buildString {
            for (c in raw) if (c.code in 0x20..0x7E) append(c)
        }.trim().take(20).trim()
        return clean.ifEmpty { null }
    }

    /**
     * A QNH-station display name: control characters dropped, trimmed,
     * capped at 40 chars. Null when nothing displayable remains.
     */
    fun stationName(raw: String): String? {
        // Unlike operatorId, non-ASCII letters are kept; only ISO control characters are removed.
        val clean = buildString {
            for (c in raw) {
                if (!Character.isISOControl(c)) {
                    append(c)
                }
            }
        }.trim().take(40).trim()
        return clean.ifEmpty { null }
    }

    /**
     * Both coordinates, but only when [StatusRequest.validPosition]
     * accepts them.
     */
    private fun position(o: JSONObject): Pair<Double, Double>? {
        // A missing lat or lon returns early, so validPosition is consulted only with both values
        // present.
        val lat = doubleOf(o, "lat") ?: return null
        val lon = doubleOf(o, "lon") ?: return null
        return if (StatusRequest.validPosition(lat, lon)) lat to lon else null
    }

    private fun doubleOf(o: JSONObject?, key: String): Double? {
        // The explicit null check comes first because optDouble returns the NaN fallback for JSON
        // null; any non-finite result, including that fallback for unparseable values, becomes
        // null.
        if (o == null || !o.has(key) || o.isNull(key)) return null
        val v = o.optDouble(key, Double.NaN)
        return if (v.isFinite()) v else null
    }

    private fun intOf(o: JSONObject?, key: String, def: Int): Int {
        if (o == null || !o.has(key) || o.isNull(key)) return def
        // A value that cannot be read as a number falls back to def.
        return o.optInt(key, def)
    }

    private fun optIntOrNull(o: JSONObject?, key: String): Int? {
        if (o == null || !o.has(key) || o.isNull(key)) return null
        // optInt without a default yields 0 for a non-numeric value, so "cat":"x" becomes 0 rather
        // than null.
        return o.optInt(key)
    }

    private fun boolOf(o: JSONObject?, key: String, def: Boolean): Boolean {
        if (o == null || !o.has(key) || o.isNull(key)) return def
        return o.optBoolean(key, def)
    }

    private fun stringOf(o: JSONObject?, key: String, def: String): String {
        if (o == null || !o.has(key) || o.isNull(key)) return def
        // optString renders non-string values as text, so a numeric address such as 123 becomes
        // "123".
        return o.optString(key, def)
    }

    private inline fun JSONArray.forEachObject(block: (JSONObject) -> Unit) {
        // Elements that are not objects, such as numbers, nulls or nested arrays, are skipped
        // silently.
        for (i in 0 until length()) optJSONObject(i)?.let(block)
    }
}
