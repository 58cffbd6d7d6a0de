package ch.dravalix.volantisops.pilot.data

import ch.dravalix.volantisops.pilot.core.Geo
import kotlin.math.sqrt

/** Where a position stands against a plan's area. */
object PlanArea {

    /** Inside any polygon (outside its holes), and the distance to the nearest edge in metres. */
    data class Where(val insideArea: Boolean, val edgeM: Double)

    fun where(area: List<Poly>, at: LatLon): Where? {
        val polys = area.filter { it.outer.size >= 3 }
        if (polys.isEmpty()) return null
        val inside = polys.any { p -> within(at, p.outer) && p.holes.none { it.size >= 3 && within(at, it) } }
        val edge = polys.flatMap { listOf(it.outer) + it.holes }.minOf { ring -> ringDistance(at, ring) }
        return Where(inside, edge)
    }

    /**
     * Even-odd ray casting with longitude as x and latitude as y; the lat-crossing test means
     * a.lat != b.lat, so the division never divides by zero.
     */
    internal fun within(p: LatLon, ring: List<LatLon>): Boolean {
        var inside = false
        var j = ring.size - 1
        for (i in ring.indices) {
            val a = ring[i]; val b = ring[j]
            if ((a.lat > p.lat) != (b.lat > p.lat) &&
                p.lon < (b.lon - a.lon) * (p.lat - a.lat) / (b.lat - a.lat) + a.lon) inside = !inside
            j = i
        }
        return inside
    }

    /** Shortest distance from p to the ring's edges, on a local plane around p. */
    private fun ringDistance(p: LatLon, ring: List<LatLon>): Double {
        fun xy(q: LatLon) = Geo.relative(p.lat, p.lon, null, q.lat, q.lon, null).let { Pair(it.eastM, it.northM) }
        var best = Double.MAX_VALUE
        for (i in ring.indices) {
            val (ax, ay) = xy(ring[i]); val (bx, by) = xy(ring[(i + 1) % ring.size])
            val dx = bx - ax; val dy = by - ay
            val len = dx * dx + dy * dy
            val t = if (len == 0.0) 0.0 else (-(ax * dx + ay * dy) / len).coerceIn(0.0, 1.0)
            val x = ax + t * dx; val y = ay + t * dy
            best = minOf(best, sqrt(x * x + y * y))
        }
        return best
    }
}
