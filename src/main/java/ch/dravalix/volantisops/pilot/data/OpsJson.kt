package ch.dravalix.volantisops.pilot.data

import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lenient readers for the plug-in API's JSON: a missing, null or mistyped field gives null or an
 * empty list, never an exception.
 */
object OpsJson {

    private fun value(o: JSONObject?, name: String): Any? =
        o?.opt(name)?.takeUnless { it == JSONObject.NULL }

    /** Trimmed text; blank text is null. Numbers and booleans are read as their text. */
    fun text(o: JSONObject?, name: String): String? =
        value(o, name)?.takeIf { it is String || it is Number || it is Boolean }
            ?.toString()?.trim()?.takeIf { it.isNotEmpty() }

    fun flag(o: JSONObject?, name: String): Boolean? = value(o, name) as? Boolean

    /** A finite number. */
    fun num(o: JSONObject?, name: String): Double? =
        (value(o, name) as? Number)?.toDouble()?.takeIf { it.isFinite() }

    /** A whole number; a fraction is dropped. */
    fun whole(o: JSONObject?, name: String): Int? =
        num(o, name)?.takeIf { it in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble() }?.toInt()

    fun id(o: JSONObject?, name: String): Long? =
        num(o, name)?.takeIf { it == Math.floor(it) }?.toLong()

    fun obj(o: JSONObject?, name: String): JSONObject? = value(o, name) as? JSONObject

    fun list(o: JSONObject?, name: String): JSONArray? = value(o, name) as? JSONArray

    fun objects(a: JSONArray?): List<JSONObject> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.opt(it) as? JSONObject }

    fun texts(a: JSONArray?): List<String> =
        if (a == null) emptyList()
        else (0 until a.length()).mapNotNull { (a.opt(it) as? String)?.trim()?.takeIf { t -> t.isNotEmpty() } }

    /** `{"lat":…, "lon":…}` with a valid position. */
    fun point(o: JSONObject?): LatLon? {
        val lat = num(o, "lat") ?: return null
        val lon = num(o, "lon") ?: return null
        return LatLon(lat, lon).takeIf { StatusRequest.validPosition(lat, lon) }
    }

    /** A list of points; invalid points are skipped. */
    fun ring(a: JSONArray?): List<LatLon> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { point(a.opt(it) as? JSONObject) }

    /** A list of polygons, each a list of rings: the outer ring first, then its holes. */
    fun polygons(a: JSONArray?): List<Poly> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { i ->
            val rings = (a.opt(i) as? JSONArray)?.let { p -> (0 until p.length()).map { ring(p.opt(it) as? JSONArray) } }
            val outer = rings?.firstOrNull()?.takeIf { it.size >= 3 } ?: return@mapNotNull null
            Poly(outer, rings.drop(1).filter { it.size >= 3 })
        }

    /** An ISO-8601 time with offset (`2026-12-25T10:00:00Z`) in epoch milliseconds. */
    fun utcMs(text: String?): Long? = try {
        text?.let { OffsetDateTime.parse(it).toInstant().toEpochMilli() }
    } catch (e: Exception) {
        null
    }
}
