/*
 * Turns a plans JSON answer into FlightPlans. parse reads the top-level fields and the plans
 * array, and each entry goes through plan. plan drops entries without a non-negative id and maps
 * the status text through status and the drone serial through serialEnd. Optional numbers are
 * filtered so that negative heights and distances, non-positive widths and margins, and malformed
 * dates become null.
 */
package ch.dravalix.volantisops.pilot.data

import org.json.JSONObject

object PlansParser {

    /**
     * Anchored at both ends, so a value with a time part after the date fails the match and the
     * date becomes null.
     */
    private val DATE = Regex("^\\d{4}-\\d{2}-\\d{2}$")

    /**
     * Only checks that a plans array exists; an empty array still counts as plans.
     */
    fun isPlans(root: JSONObject): Boolean = root.optJSONArray("plans") != null

    /**
     * JSONObject throws JSONException on text that is not a JSON object, so callers get that
     * exception rather than an empty result.
     */
    fun parse(json: String): FlightPlans = parse(JSONObject(json))

    fun parse(root: JSONObject): FlightPlans {
        val raw = OpsJson.objects(OpsJson.list(root, "plans")).mapNotNull(::plan)
        // Plans sharing an id are dropped; keep the first seen.
        val seen = HashSet<Long>()
        // seen.add returns false for an id already present, so which duplicate survives depends on
        // array order; entries rejected by plan never reach this step.
        val unique = raw.filter { seen.add(it.id) }
        // today defaults to true and truncated to false when absent, while droneKnown stays null;
        // total prefers the answer's own count over the kept plans.
        return FlightPlans(
            generatedAtMs = OpsJson.utcMs(OpsJson.text(root, "generated_at")),
            // Only a plain yyyy-MM-dd date is kept.
            date = OpsJson.text(root, "date")?.takeIf { DATE.matches(it) },
            today = OpsJson.flag(root, "today") ?: true,
            droneKnown = OpsJson.flag(OpsJson.obj(root, "drone"), "known"),
            total = OpsJson.whole(root, "total") ?: unique.size,
            truncated = OpsJson.flag(root, "truncated") ?: false,
            plans = unique,
        )
    }

    /**
     * Returns null, removing the entry, only for a missing or negative id; every other field
     * degrades to null, empty or a default.
     */
    private fun plan(o: JSONObject): FlightPlan? {
        val id = OpsJson.id(o, "id") ?: return null
        if (id < 0) return null
        val statusRaw = OpsJson.text(o, "status")
        val status = status(statusRaw)
        val drone = OpsJson.obj(o, "drone")
        val area = OpsJson.polygons(OpsJson.list(o, "area"))
        // Lowercased so any capitalisation of corridor matches below.
        val geometry = OpsJson.text(o, "geometry")?.lowercase()
        // An axis of fewer than two points becomes empty, so it can neither be drawn nor mark a
        // corridor.
        val axis = OpsJson.ring(OpsJson.list(o, "axis")).takeIf { it.size >= 2 }.orEmpty()
        // The name falls back to the id, so id 42 without a name shows as #42; groundRiskKnown
        // uses has, so an empty ground-risk list still counts as known.
        return FlightPlan(
            id = id,
            name = OpsJson.text(o, "name") ?: "#$id",
            status = status,
            statusText = statusRaw,
            // Explicit flag first; the status is only the fallback.
            draft = OpsJson.flag(o, "draft") ?: (status == PlanStatus.DRAFT),
            authorization = OpsJson.text(o, "authorization_status"),
            startTime = OpsJson.text(o, "start_time"),
            endTime = OpsJson.text(o, "end_time"),
            location = OpsJson.text(o, "location"),
            pilot = OpsJson.text(o, "pilot"),
            droneModel = OpsJson.text(drone, "model"),
            droneSerialEnd = serialEnd(OpsJson.text(drone, "serial")),
            droneMatch = OpsJson.flag(o, "drone_match"),
            heightM = OpsJson.num(o, "height_m")?.takeIf { it >= 0.0 },
            // Without a geometry field, a usable axis marks a corridor.
            corridor = geometry == "corridor" || (geometry == null && axis.isNotEmpty()),
            corridorWidthM = OpsJson.num(o, "corridor_width_m")?.takeIf { it > 0.0 },
            contingencyM = OpsJson.num(o, "contingency_m")?.takeIf { it > 0.0 },
            area = area,
            contingencyArea = OpsJson.polygons(OpsJson.list(o, "contingency_area")),
            groundRiskM = OpsJson.num(o, "ground_risk_m")?.takeIf { it > 0.0 },
            groundRiskArea = OpsJson.polygons(OpsJson.list(o, "ground_risk_area")),
            groundRiskTold = o.has("ground_risk_area"),
            axis = axis,
            takeoff = OpsJson.point(OpsJson.obj(o, "takeoff")),
            center = OpsJson.point(OpsJson.obj(o, "center")),
            distanceM = OpsJson.num(o, "distance_m")?.takeIf { it >= 0.0 },
            logs = (OpsJson.whole(o, "logs") ?: 0).coerceAtLeast(0),
            // Without a kml field, any drawn area counts as having one.
            hasKml = if (o.has("kml")) OpsJson.text(o, "kml") != null else area.isNotEmpty(),
        )
    }

    /**
     * Trims, lowercases and turns underscores into hyphens first, so " IN_PROGRESS " and
     * "in-progress" both give IN_PROGRESS; null or unknown text gives OTHER.
     */
    fun status(raw: String?): PlanStatus = when (raw?.trim()?.lowercase()?.replace('_', '-')) {
        "in-progress" -> PlanStatus.IN_PROGRESS
        "scheduled" -> PlanStatus.SCHEDULED
        "draft" -> PlanStatus.DRAFT
        "aborted" -> PlanStatus.ABORTED
        "completed" -> PlanStatus.COMPLETED
        else -> PlanStatus.OTHER
    }

    /** Last four serial characters, only for a serial of at least eight characters. */
    fun serialEnd(serial: String?): String? {
        val s = serial?.trim() ?: return null
        // The length check runs after trimming: a twelve-character serial yields its last four
        // characters, and a seven-character one yields null.
        return if (s.length >= 8) s.takeLast(SERIAL_END) else null
    }

    const val SERIAL_END = 4
}
