/*
 * Builds drawable map shapes from an airspace (bookings and zones) and from a flight plan, and
 * gives each shape a 64-bit FNV-1a hash over its geometry, style, flags and attached object. Every
 * builder sends its shape through shape(), which adds the hash, so two shapes with the same
 * content get the same hash whatever their key. Keys are built from prefixes plus a cleaned id and
 * ring indexes. List order is drawing order, and together() merges the airspace and plan lists so
 * that all labels come after all other shapes. Polygon anchors and areas work on raw latitude and
 * longitude degrees treated as a plane.
 */
package ch.dravalix.volantisops.pilot.pilot

import ch.dravalix.volantisops.pilot.data.Airspace
import ch.dravalix.volantisops.pilot.data.DabsItem
import ch.dravalix.volantisops.pilot.data.FlightPlan
import ch.dravalix.volantisops.pilot.data.LatLon
import ch.dravalix.volantisops.pilot.data.PlanArea
import ch.dravalix.volantisops.pilot.data.Poly
import ch.dravalix.volantisops.pilot.data.Zone
import ch.dravalix.volantisops.pilot.data.ZoneCondition
import kotlin.math.abs
import kotlin.math.cos

/** Turns airspace and flight plans into drawable map shapes, each carrying a content hash. */
object MapShapes {
    /** Most names shown for zones the position is not inside. */
    const val LABELS_NEAR = 12

    /**
     * Prefixes of the booking, plan and zone keys built below.
     */
    const val DABS = "dabs:"
    const val PLAN = "plan:"
    const val ZONE = "zone:"
    /**
     * A fill of 0 is also the Shape default, so lines and outlines have no fill.
     */
    const val NO_FILL = 0
    const val LABEL_TEXT = 0xFF1F2A37.toInt()
    const val LABEL_BACK = 0xE6FFFFFF.toInt()
    const val PLAN_FLIGHT = 0xFF22C55E.toInt()
    const val PLAN_CONTINGENCY = 0xFFF59E0B.toInt()
    const val PLAN_GROUND_RISK = 0xFFDC2626.toInt()

    /**
     * Opacity levels given to MapProbe.withOpacity: the ON values are for active items and the OFF
     * values for inactive ones.
     */
    private const val STROKE_ON = 230
    private const val STROKE_OFF = 128
    private const val FILL_ON = 64
    private const val FILL_OFF = 24
    private const val FLIGHT_STROKE = 255
    private const val FLIGHT_FILL = 41
    private const val CONTINGENCY_FILL = 23
    private const val GROUND_RISK_FILL = 16
    private const val BUFFER_STROKE = 207
    /**
     * Stroke widths in pixels, copied into Shape.widthPx.
     */
    private const val ZONE_WIDTH = 3f
    private const val HOLE_WIDTH = 2f
    private const val BUFFER_WIDTH = 3f
    private const val FLIGHT_WIDTH = 4f
    private const val AXIS_WIDTH = 1.5f
    private const val FAINT_WIDTH = 1f

    /** All non-label shapes first (airspace, then plan), then airspace labels, then plan labels. */
    fun together(airspace: List<Shape>, plan: List<Shape>): List<Shape> {
        // If either list is empty the other is returned as it is, since there is nothing to merge.
        if (plan.isEmpty()) return airspace
        if (airspace.isEmpty()) return plan
        fun Shape.isLabel() = kind == Kind.LABEL
        val (airspaceNames, airspaceLines) = airspace.partition { it.isLabel() }
        val (planNames, planLines) = plan.partition { it.isLabel() }
        // Example: airspace [Z, ZL] and plan [P, PL] give [Z, P, ZL, PL], so plan areas stay under
        // airspace names.
        return airspaceLines + planLines + airspaceNames + planNames
    }

    /** One wanted map object per shape, keyed by the shape's key and looked up by its hash. */
    fun wanted(shapes: List<Shape>): List<MapPlan.Wanted> =
        shapes.map { MapPlan.Wanted(it.key, MapPlan.Look(LOOK, it.hash, 0), "") }

    /** Look name under which shapes are requested. */
    const val LOOK = "shape"

    /** Total weight of the shapes: each counts its points, at least one. */
    fun points(shapes: List<Shape>) = shapes.sumOf { it.weight }

    /** Kinds of [Shape]; a shape holds geometry and styling, no Android types. */
    enum class Kind { POLYGON, CIRCLE, LINE, LABEL }
    /**
     * The key is not part of the hash, so equal content under different keys shares one hash.
     */
    data class Shape(
        val key: String,
        val kind: Kind,
        val points: List<LatLon> = emptyList(),
        val center: LatLon? = null,
        val radiusM: Double = 0.0,
        val stroke: Int = 0,
        val fill: Int = 0,
        val widthPx: Float = 0f,
        val dashed: Boolean = false,
        /** What the shape stands for (a zone, booking or plan mark); hashed through its text, never drawn. */
        val about: Any? = null,
        /** Built for touch: zone shapes then carry their zone in [about]. */
        val touch: Boolean = false,
        /** Compact label style, set for zone names. */
        val compact: Boolean = false,
        /** Content hash filled in by [shape]; empty until then. */
        val hash: String = "",
    ) {
        /** Point count, at least one. */
        val weight: Int get() = if (points.isEmpty()) 1 else points.size
    }

    /** All shapes of an airspace: booking circles, zones, zone names, then booking names. */
    fun airspace(a: Airspace, touch: Boolean = false): List<Shape> {
        // The order items are added here is the drawing order that together() keeps.
        val out = ArrayList<Shape>()
        /** Booking circles first, then zones with the last listed drawn first. */
        a.dabs.items.forEach { item -> dabs(item)?.let { out += it } }
        // asReversed is a reversed view, so earlier zones are added later and end up on top.
        a.zones.items.asReversed().forEach { z -> out += zone(z, touch) }
        /** Zone names: with [touch] only border-only zones get one; zones the position is not inside
         * get at most [LABELS_NEAR]. */
        var named = 0
        // The counter is shared across zones; z.inside short-circuits, so zones the position is
        // inside never use up a slot.
        a.zones.items.forEach { z ->
            if (!touch || borderOnly(z))
            // With 15 outside zones, named++ < LABELS_NEAR passes for named 0 to 11, so the first 12
            // get names and the last 3 do not.
            if (z.inside || named++ < LABELS_NEAR) zoneMark(z)?.let { out += it }
        }
        /** Booking names last, on top. */
        a.dabs.items.forEach { item -> dabsLabel(item)?.let { out += it } }
        return out
    }

    /**
     * Shapes for one zone: each ring of at least three points as a filled polygon, or as an
     * outline for border-only zones, plus its holes as lines.
     */
    fun zone(z: Zone, touch: Boolean = false): List<Shape> {
        // One cleaned id is used for every key of this zone, so its rings, holes and label share a
        // prefix.
        val out = ArrayList<Shape>(); val zk = safe(z.id)
        val base = color(z.condition)
        /** Border-only zones get no fill. */
        val outline = borderOnly(z)
        // Active zones get the stronger edge and wash, and inactive zones get the fainter ones.
        val edge = MapProbe.withOpacity(base, if (z.activeNow) STROKE_ON else STROKE_OFF)
        val wash = if (outline) NO_FILL else MapProbe.withOpacity(base, if (z.activeNow) FILL_ON else FILL_OFF)
        /** With touch, the shapes carry a light copy of the zone. */
        val about = if (touch) told(z) else null
        // A skipped ring still uses up its index, so keys follow the ring's position: if ring 1 is
        // too short, the keys are :0 and :2.
        z.polygons.forEachIndexed { i, p ->
            if (p.outer.size < 3) return@forEachIndexed
            // An outline is a LINE, so it is closed explicitly, while a POLYGON closes itself.
            out += shape(if (outline)
                Shape("$ZONE$zk:$i", Kind.LINE, closed(p.outer),
                    stroke = edge, widthPx = ZONE_WIDTH, dashed = !z.activeNow, about = about, touch = touch)
            else Shape("$ZONE$zk:$i", Kind.POLYGON, p.outer,
                stroke = edge, fill = wash, widthPx = ZONE_WIDTH, about = about, touch = touch))
            // The polygon shape holds only the outer ring, so holes are stroked over the fill
            // rather than cut out of it.
            p.holes.forEachIndexed { h, ring ->
                if (ring.size >= 3) out += line("$ZONE$zk:$i:h$h", closed(ring), edge, HOLE_WIDTH, dashed = !z.activeNow)
            }
        }
        return out
    }

    /** Zones over 250 g above 120 m are drawn as outline only. */
    fun borderOnly(z: Zone) = z.condition == ZoneCondition.OVER_250G_ABOVE_120M

    /** The zone with its inside flag, distance and polygons cleared. */
    private fun told(z: Zone) = z.copy(inside = false, distanceM = null, polygons = emptyList())

    /** Compact name label at the anchor of the zone's largest ring; null if no ring has three points. */
    private fun zoneMark(z: Zone): Shape? {
        // abs() makes the choice independent of winding direction, since area() is negative for
        // clockwise rings.
        val largest = z.polygons.filter { it.outer.size >= 3 }
            .maxByOrNull { abs(area(it.outer)) } ?: return null
        // The label carries the cut-down zone whether or not touch is set.
        return shape(Shape("$ZONE${safe(z.id)}:label", Kind.LABEL, center = anchor(largest),
            stroke = LABEL_TEXT, fill = LABEL_BACK, about = told(z), compact = true))
    }

    /**
     * This is an exhaustive when over the enum with no else, so a new ZoneCondition will not
     * compile until it gets a colour here.
     */
    fun color(c: ZoneCondition) = when (c) {
        ZoneCondition.PROHIBITED -> MapProbe.RED
        ZoneCondition.OVER_250G -> MapProbe.ORANGE
        ZoneCondition.OVER_250G_ABOVE_120M -> MapProbe.YELLOW
        ZoneCondition.OTHER -> MapProbe.VIOLET
    }

    /** Longest id [safe] keeps as it is. */
    private const val MAX_KEY = 48

    /**
     * Map-key-safe form of an id: characters other than letters, digits, '.', '-' and '_' become
     * '_'; changed, empty or over-long ids are cut to [MAX_KEY] and get a hash of the raw id.
     */
    fun safe(raw: String): String {
        var dirty = false
        val name = buildString(raw.length) {
            raw.forEach {
                // Only ASCII letters and digits pass, so a character such as 'é' or a space
                // becomes '_'.
                if (it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9'
                    || it == '.' || it == '-' || it == '_') append(it)
                else { append('_'); dirty = true }
            }
        }
        // A clean id of up to 48 characters is kept unchanged, for example "CH-12_a.b".
        if (!dirty && name.isNotEmpty() && name.length <= MAX_KEY) return name
        // The hash is taken over the raw id, so "a b" and "a/b", which both clean to "a_b", still
        // get different suffixes.
        val digest = Fnv().also { it.add(raw) }.text().take(8)
        // Example: "a b" gives "a_b~" plus 8 hex digits, an empty id gives "~" plus 8 digits, and
        // a clean id of 50 characters keeps its first 48.
        return name.take(MAX_KEY) + "~" + digest
    }

    /** Circle for a placed booking that has not ended; dashed while not active. */
    fun dabs(d: DabsItem): Shape? = if (d.ended || !d.placed) null else {
        // A placed booking without a center or radius gets no circle.
        val c = d.center ?: return null; val r = d.radiusM ?: return null
        // Circle and label share the "dabs:" plus cleaned key prefix, and the label adds ":label".
        shape(Shape("$DABS${safe(d.key)}", Kind.CIRCLE, center = c, radiusM = r,
            stroke = MapProbe.withOpacity(MapProbe.BLUE, if (d.activeNow) STROKE_ON else STROKE_OFF),
            fill = MapProbe.withOpacity(MapProbe.BLUE, if (d.activeNow) FILL_ON else FILL_OFF),
            widthPx = ZONE_WIDTH, dashed = !d.activeNow))
    }

    /** Name label at a booking's center, carrying the booking with its inside flag and distance cleared. */
    private fun dabsLabel(d: DabsItem): Shape? = if (d.ended || !d.placed) null else {
        // The label needs only the center, so a booking with no radius still gets a name.
        val c = d.center ?: return null
        // The two cleared fields cannot differ between copies, so they cannot change the label's
        // hashed text.
        label("$DABS${safe(d.key)}:label", c, d.copy(inside = null, distanceM = null))
    }

    /**
     * Shapes for a flight plan: ground risk buffer, contingency area, flight area with holes, axis,
     * and labels on the largest area ring and at the takeoff point.
     */
    fun plan(p: FlightPlan): List<Shape> {
        val out = ArrayList<Shape>()
        // The plan id goes into keys as it is, without safe().
        val pk = "$PLAN${p.id}"
        val flight = MapProbe.withOpacity(PLAN_FLIGHT, FLIGHT_STROKE)

        /** Ground risk buffer: faint polygon plus a dashed edge. */
        p.groundRiskArea.forEachIndexed { i, poly ->
            if (poly.outer.size < 3) return@forEachIndexed
            // The stroke and fill use the same faint colour; the visible border is the dashed edge
            // line added next.
            val wash = MapProbe.withOpacity(PLAN_GROUND_RISK, GROUND_RISK_FILL)
            out += shape(Shape("$pk:grb:$i", Kind.POLYGON, poly.outer,
                stroke = wash, fill = wash, widthPx = FAINT_WIDTH))
            // The edge key adds ":edge" to the buffer polygon's key, so the two shapes stay
            // distinct.
            out += line("$pk:grb:$i:edge", closed(poly.outer), MapProbe.withOpacity(PLAN_GROUND_RISK, BUFFER_STROKE), BUFFER_WIDTH, dashed = true)
        }
        /** Contingency area; its holes are not drawn. */
        p.contingencyArea.forEachIndexed { i, poly ->
            if (poly.outer.size < 3) return@forEachIndexed
            // Only the outer ring is used, so the contingency polygon is filled over where its
            // holes are.
            out += shape(Shape("$pk:cont:$i", Kind.POLYGON, poly.outer,
                stroke = MapProbe.withOpacity(PLAN_CONTINGENCY, BUFFER_STROKE), fill = MapProbe.withOpacity(PLAN_CONTINGENCY, CONTINGENCY_FILL), widthPx = BUFFER_WIDTH))
        
        }
        /** Flight area with its holes. */
        p.area.forEachIndexed { i, poly ->
            if (poly.outer.size < 3) return@forEachIndexed
            // Rings with fewer than three points are skipped, but their index is still used up, as
            // with zones.
            out += shape(Shape("$pk:area:$i", Kind.POLYGON, poly.outer,
                stroke = flight, fill = MapProbe.withOpacity(PLAN_FLIGHT, FLIGHT_FILL), widthPx = FLIGHT_WIDTH))
            // Hole lines use the flight stroke at the thinner hole width and are never dashed.
            poly.holes.forEachIndexed { h, ring ->
                if (ring.size >= 3) out += line("$pk:area:$i:h$h", closed(ring), flight, HOLE_WIDTH)
            }
        }
        // The axis is an open line and is not closed; an axis with fewer than two points is left
        // out.
        if (p.axis.size >= 2) out += line("$pk:axis", p.axis, flight, AXIS_WIDTH)
        /** Labels carry the plan with its drone match, distance and log count cleared;
         * one goes on the largest area ring. */
        val told = p.copy(droneMatch = null, distanceM = null, logs = 0)
        // If no area ring has three points there is no area label, and only the takeoff label can
        // appear.
        p.area.filter { it.outer.size >= 3 }.maxByOrNull { abs(area(it.outer)) }
            ?.let { out += label("$pk:label", anchor(it), PlanMark(told, false)) }
        /** A second label at the takeoff point. */
        p.takeoff?.let { out += label("$pk:takeoff", it, PlanMark(told, true)) }
        // Order is ground risk, contingency, flight area, axis, then labels, so labels sit on top
        // of the plan's lines.
        return out
    }

    /**
     * Like every builder, this returns a hashed shape.
     */
    fun line(key: String, points: List<LatLon>, stroke: Int, widthPx: Float, dashed: Boolean = false) =
        shape(Shape(key, Kind.LINE, points, stroke = stroke, widthPx = widthPx, dashed = dashed))

    /** Label shape at a point. */
    fun label(key: String, at: LatLon, about: Any) =
        shape(Shape(key, Kind.LABEL, center = at, stroke = LABEL_TEXT, fill = LABEL_BACK, about = about))

    /** The ring with its first point appended if it is not already closed. */
    fun closed(ring: List<LatLon>) =
        if (ring.isNotEmpty() && ring.first() != ring.last()) ring + ring.first() else ring

    /** The shape with its hash over kind, geometry, style, flags and [Shape.about]. */
    fun shape(s: Shape): Shape {
        // Feeding the point count first keeps the point list apart from the center coordinates
        // that follow it.
        val h = Fnv()
        h.add(s.kind.ordinal.toLong()); h.add(s.points.size.toLong())
        s.points.forEach { h.add(it.lat); h.add(it.lon) }
        s.center?.let { h.add(it.lat); h.add(it.lon) }
        h.add(s.radiusM); h.add(s.stroke.toLong()); h.add(s.fill.toLong()); h.add(s.widthPx.toDouble())
        h.add(if (s.dashed) 1L else 0L)
        // Both flags go into one value from 0 to 3, for example touch without compact adds 1.
        h.add((if (s.touch) 1L else 0L) + (if (s.compact) 2L else 0L))
        // A null about adds nothing; otherwise its toString text, not its identity, goes into the
        // hash.
        s.about?.let { h.add(it.toString()) }
        // Only the hash changes; every other field is copied over.
        return s.copy(hash = h.text())
    }

    /** 64-bit FNV-1a; numbers are fed as eight bytes, strings as chars followed by their length. */
    private class Fnv {
        /**
         * Every hash starts from this fixed state, so equal inputs always give equal text.
         */
        private var h = -0x340d631b7bdddcdbL
        fun add(v: Long) {
            var x = v
            // Bytes go in lowest first; overflow in the Long multiplication wraps, as the hash
            // expects.
            repeat(8) { h = (h xor (x and 0xFF)) * 0x100000001b3L; x = x ushr 8 }
        }
        fun add(d: Double) = add(d.toBits())
        fun add(s: String) {
            // Each full 16-bit char code is XORed in, not split into bytes; the trailing length
            // keeps "ab","c" apart from "a","bc".
            s.forEach { h = (h xor it.code.toLong()) * 0x100000001b3L }
            add(s.length.toLong())
        }
        /**
         * toHexString treats the value as unsigned, and padStart makes small values 16 digits long
         * too.
         */
        fun text() = java.lang.Long.toHexString(h).padStart(16, '0')
    }

    /** What a plan label stands for: the plan, and whether it marks the takeoff point. */
    data class PlanMark(val plan: FlightPlan, val takeoff: Boolean)

    /** The ring's centroid if it lies inside the polygon and outside its holes, else the outer vertex nearest to it. */
    fun anchor(p: Poly): LatLon {
        val c = centroid(p.outer)
        /**
         * Holes with fewer than three points are ignored in this test.
         */
        if (PlanArea.within(c, p.outer) && p.holes.none { it.size >= 3 && PlanArea.within(c, it) }) return c
        /**
         * Example: at latitude 60 the factor is 0.5, so 0.002° of longitude counts like 0.001° of
         * latitude.
         */
        val cosLat = cos(Math.toRadians(c.lat)) // longitude differences scaled by latitude
        return p.outer.minByOrNull { (it.lat - c.lat) * (it.lat - c.lat) + (it.lon - c.lon) * cosLat * ((it.lon - c.lon) * cosLat) } ?: c
    }

    /**
     * Shoelace sum with x as longitude and y as latitude; the modulo wraps the last vertex back to
     * the first.
     */
    private fun area(ring: List<LatLon>): Double {
        var s = 0.0
        for (i in ring.indices) {
            val a = ring[i]; val b = ring[(i + 1) % ring.size]
            s += a.lon * b.lat - b.lon * a.lat
        }
        // Example: lon/lat (0,0),(1,0),(1,1),(0,1) sums 0+1+1+0 = 2, giving +1 square degree
        // counterclockwise.
        return s / 2.0
    }

    /** Shoelace centroid; the vertex average for rings with next to no area. */
    private fun centroid(ring: List<LatLon>): LatLon {
        // The 1e-14 square-degree cutoff keeps the 6·a division below away from zero.
        val a = area(ring)
        if (abs(a) < 1e-14) return LatLon(ring.sumOf { it.lat } / ring.size, ring.sumOf { it.lon } / ring.size)
        var cx = 0.0; var cy = 0.0
        // Coordinates are taken relative to the first vertex, which keeps products small and
        // limits rounding error.
        val o = ring[0]
        for (i in ring.indices) {
            val p = ring[i]; val q = ring[(i + 1) % ring.size]
            val x0 = p.lon - o.lon; val y0 = p.lat - o.lat
            val x1 = q.lon - o.lon; val y1 = q.lat - o.lat
            val cross = x0 * y1 - x1 * y0
            cx += (x0 + x1) * cross; cy += (y0 + y1) * cross
        }
        // For the unit square above, cx = cy = 3 and a = 1, so the centroid is (0.5, 0.5).
        return LatLon(o.lat + cy / (6.0 * a), o.lon + cx / (6.0 * a))
    }
}
