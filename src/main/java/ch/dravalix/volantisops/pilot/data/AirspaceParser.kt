/*
 * Turns the server's airspace JSON into an Airspace value made of two sections, zones and DABS
 * records. Each section has its own private builder, and each builder gives every entry a key that
 * is distinct within that section. When a section object is null, the builder returns an empty
 * placeholder instead of failing. When a flag reads as null it gets a fixed default, and totals
 * fall back to the size of the parsed list. The string overload of parse only decodes the text and
 * then hands it to the JSONObject overload.
 */
package ch.dravalix.volantisops.pilot.data

import org.json.JSONObject

/** Reads the airspace payload, DABS included where the server supplies it. Pure. */
object AirspaceParser {

    /** Whether the payload carries zones or DABS. */
    fun isAirspace(root: JSONObject): Boolean =
        root.optJSONObject("zones") != null || root.optJSONObject("dabs") != null

    /** Parses the raw payload body. */
    fun parse(json: String): Airspace = parse(JSONObject(json))

    /** Parses a decoded envelope. */
    fun parse(root: JSONObject) = Airspace(
        generatedAtMs = OpsJson.utcMs(OpsJson.text(root, "generated_at")),
        position = OpsJson.point(OpsJson.obj(root, "position")),
        radiusM = OpsJson.whole(root, "radius_m"),
        covered = OpsJson.flag(root, "covered") ?: true,
        zones = zones(OpsJson.obj(root, "zones")),
        dabs = dabs(OpsJson.obj(root, "dabs")),
        notice = OpsJson.text(root, "notice"),
    )

    /**
     * Builds the zones section. The ids set lives only for this call, so zone keys never clash
     * with each other, though a zone key may equal a DABS key.
     */
    private fun zones(o: JSONObject?): Zones {
        // A null section gives an unavailable Zones with no version, times or items and a count of
        // 0.
        if (o == null) return Zones(false, null, null, null, 0, false, null, 0, emptyList())
        val ids = HashSet<String>()
        // Items are converted in list order, so unique() always sees earlier keys first and the
        // fallback "#n" follows each item's position.
        val list = OpsJson.objects(OpsJson.list(o, "items")).mapIndexed { i, it -> zone(it, i, ids) }
        // One outline object feeds both the tolerance and the point count. If no count is given,
        // ring sizes are summed: one polygon with a 5-point outer ring and one 4-point hole gives
        // 9.
        val outline = OpsJson.obj(o, "outline")
        return Zones(
            available = OpsJson.flag(o, "available") ?: false,
            version = OpsJson.text(o, "version"),
            versionMs = OpsJson.utcMs(OpsJson.text(o, "version")),
            checkedAtMs = OpsJson.utcMs(OpsJson.text(o, "checked_at")),
            total = OpsJson.whole(o, "total") ?: list.size,
            truncated = OpsJson.flag(o, "truncated") ?: false,
            toleranceM = OpsJson.num(outline, "tolerance_m"),
            // The contour's size is counted here only when the server did not.
            points = OpsJson.whole(outline, "points")
                ?: list.sumOf { z -> z.polygons.sumOf { p -> p.outer.size + p.holes.sumOf { h -> h.size } } },
            items = list,
        )
    }

    /**
     * Converts one zone item. The index i is used only for the fallback key.
     */
    private fun zone(o: JSONObject, i: Int, ids: MutableSet<String>): Zone {
        // The authority becomes null when all five contact fields are null, so a non-null
        // Authority always carries at least one field.
        val authority = OpsJson.obj(o, "authority")?.let {
            Authority(
                name = OpsJson.text(it, "name"),
                service = OpsJson.text(it, "service"),
                phone = OpsJson.text(it, "phone"),
                email = OpsJson.text(it, "email"),
                site = OpsJson.text(it, "site"),
            ).takeIf { a -> listOfNotNull(a.name, a.service, a.phone, a.email, a.site).isNotEmpty() }
        }
        // Zones without an id at positions 0 and 2 get "#1" and "#3". If "#1" is already taken,
        // the fallback turns into "#1#2".
        val id = unique(OpsJson.text(o, "id") ?: "#${i + 1}", ids)
        // The name falls back to the key, any unrecognised condition maps to OTHER, and a negative
        // distance is dropped to null.
        return Zone(
            id = id,
            name = OpsJson.text(o, "name") ?: id,
            reason = OpsJson.text(o, "reason"),
            condition = when (OpsJson.text(o, "condition")) {
                "prohibited" -> ZoneCondition.PROHIBITED
                "over250g" -> ZoneCondition.OVER_250G
                "over250gAbove120m" -> ZoneCondition.OVER_250G_ABOVE_120M
                else -> ZoneCondition.OTHER
            },
            conditionText = OpsJson.text(o, "condition_text"),
            messageText = OpsJson.text(o, "message_text"),
            permanent = OpsJson.flag(o, "permanent") ?: false,
            validFromMs = OpsJson.utcMs(OpsJson.text(o, "valid_from")),
            validToMs = OpsJson.utcMs(OpsJson.text(o, "valid_to")),
            dailyFrom = OpsJson.text(o, "daily_from"),
            dailyTo = OpsJson.text(o, "daily_to"),
            activeNow = OpsJson.flag(o, "active_now") ?: true,
            lowerM = OpsJson.num(o, "lower_m"),
            upperM = OpsJson.num(o, "upper_m"),
            upperRef = OpsJson.text(o, "upper_ref"),
            authority = authority,
            inside = OpsJson.flag(o, "inside") ?: false,
            distanceM = OpsJson.num(o, "distance_m")?.takeIf { it >= 0.0 },
            polygons = OpsJson.polygons(OpsJson.list(o, "polygons")),
        )
    }

    /**
     * Builds the DABS section with its own ids set, separate from the zones.
     */
    private fun dabs(o: JSONObject?): Dabs {
        // A null section is reported with status UNAVAILABLE, the same status given to an
        // unrecognised status text.
        if (o == null) return Dabs(DabsStatus.UNAVAILABLE, null, null, null, null, null, false, 0, 0, emptyList())
        val ids = HashSet<String>()
        val list = OpsJson.objects(OpsJson.list(o, "items")).mapIndexed { i, it -> item(it, i, ids) }
        return Dabs(
            status = when (OpsJson.text(o, "status")) {
                "ok" -> DabsStatus.OK
                "none" -> DabsStatus.NONE
                "not_published" -> DabsStatus.NOT_PUBLISHED
                else -> DabsStatus.UNAVAILABLE
            },
            date = OpsJson.text(o, "date"),
            version = OpsJson.whole(o, "version"),
            generatedAtMs = OpsJson.utcMs(OpsJson.text(o, "generated_at")),
            fetchedAtMs = OpsJson.utcMs(OpsJson.text(o, "fetched_at")),
            officialUrl = OpsJson.text(o, "official_url"),
            fetchFailed = OpsJson.flag(OpsJson.obj(o, "fetch"), "failed") ?: false,
            unreadRows = OpsJson.whole(o, "unread_rows") ?: 0,
            total = OpsJson.whole(o, "total") ?: list.size,
            items = list,
        )
    }

    /**
     * Converts one DABS record. The index i only feeds the last fallback name.
     */
    private fun item(o: JSONObject, i: Int, ids: MutableSet<String>): DabsItem {
        val notam = OpsJson.text(o, "notam_no")
        val firing = OpsJson.text(o, "firing_no")
        // The name is taken from the label, then the area, then the NOTAM number, then the firing
        // number, and finally the position as "#n".
        val name = OpsJson.text(o, "label") ?: OpsJson.text(o, "area") ?: notam ?: firing ?: "#${i + 1}"
        // Each period keeps its from and to times separately, so either end may be null.
        val windows = OpsJson.objects(OpsJson.list(o, "periods"))
            .map { DabsPeriod(OpsJson.utcMs(OpsJson.text(it, "from")), OpsJson.utcMs(OpsJson.text(it, "to"))) }
        val center = OpsJson.point(OpsJson.obj(o, "center"))
        // A radius of zero or less is treated as missing.
        val radius = OpsJson.num(o, "radius_m")?.takeIf { it > 0.0 }
        // Center, radius, inside and distance are kept only when both center and radius exist, so
        // a record never holds half a circle.
        val placed = center != null && radius != null
        // When not given, activeNow defaults to the opposite of ended, and timesKnown defaults to
        // whether any period was parsed.
        val ended = OpsJson.flag(o, "ended") ?: false
        // With label "X" and NOTAM "A1" the key is "X|A1". With NOTAM "A1" and no label or area,
        // the name is "A1", so the key is "A1|A1".
        return DabsItem(
            key = unique(listOfNotNull(name, notam ?: firing).joinToString("|"), ids),
            label = name,
            section = OpsJson.text(o, "section"),
            area = OpsJson.text(o, "area"),
            notamNo = notam,
            firingNo = firing,
            validityText = OpsJson.text(o, "validity_text"),
            periods = windows,
            timesKnown = OpsJson.flag(o, "times_known") ?: windows.isNotEmpty(),
            activeNow = OpsJson.flag(o, "active_now") ?: !ended,
            ended = ended,
            lower = limit(OpsJson.obj(o, "lower")),
            upper = limit(OpsJson.obj(o, "upper")),
            center = center.takeIf { placed },
            radiusM = radius.takeIf { placed },
            inside = OpsJson.flag(o, "inside").takeIf { placed },
            distanceM = OpsJson.num(o, "distance_m")?.takeIf { placed && it >= 0.0 },
            text = OpsJson.text(o, "text"),
            kind = OpsJson.text(o, "kind"),
            drone = OpsJson.flag(o, "drone") ?: false,
            military = OpsJson.flag(o, "military") ?: false,
            entryProhibited = OpsJson.flag(o, "entry_prohibited") ?: false,
            phones = OpsJson.texts(OpsJson.list(o, "phones")),
        )
    }

    /**
     * Returns null when the object is null or when its text, height and reference are all null.
     */
    private fun limit(o: JSONObject?): DabsLimit? =
        o?.let { DabsLimit(OpsJson.text(it, "text"), OpsJson.num(it, "m"), OpsJson.text(it, "ref")) }
            ?.takeIf { it.text != null || it.m != null || it.ref != null }

    /** A key unique among the zones and among the records. */
    private fun unique(key: String, seen: MutableSet<String>): String {
        // Set.add returns false for a duplicate, so the first occurrence keeps its key unchanged.
        if (seen.add(key)) return key
        var n = 2
        // Suffixes start at 2: after "K" and "K#2", the next "K" becomes "K#3". Each suffixed key
        // is also recorded, so later keys are checked against it.
        while (!seen.add("$key#$n")) n++
        return "$key#$n"
    }
}
