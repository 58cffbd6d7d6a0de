/*
 * Computes a world point a fixed distance ahead of the drone for the AR test label, and returns
 * the outcome as a sealed Placement instead of throwing. place checks the position first, then the
 * altitude, and then the heading. It turns the heading into north and east metre offsets and
 * passes them to MapProbe.offset. The resulting point keeps the drone's own altitude.
 */
package ch.dravalix.volantisops.pilot.pilot

import kotlin.math.cos
import kotlin.math.sin

/**
 * The glasses AR **test**: a label that is pinned to a **world coordinate**, a point a fixed
 * distance ahead of the drone, rather than to the drone itself.
 *
 * Pure: the placement maths is deterministic in (drone fix, heading) and knows nothing about
 * Android or the SDK. Callers only render the returned [Placement].
 */
object ArProbe {

    /** How far ahead of the drone the real-world point sits, in metres. */
    const val AHEAD_M = 40.0

    /** The label itself. */
    const val TEXT = "VolantisOPS AR TEST"

    /** A geographic point + altitude that the glasses overlay is anchored to. */
    data class Spot(
        val lat: Double,
        val lon: Double,
        val altHaeM: Double,
        val headingDeg: Double,
        /** True when a usable [headingDeg] was given; false when it fell back to 0. */
        val headingKnown: Boolean,
    )

    /**
     * Where the label should be, or, when we cannot say, exactly why not.
     *
     * Returned rather than thrown.
     */
    sealed class Placement {
        /**
         * The only successful outcome, which carries the computed point and whether the heading
         * was real.
         */
        data class At(val spot: Spot) : Placement()

        /** No GPS fix yet. */
        object NoPosition : Placement()

        /** A fix, but no altitude to pin the point at. */
        object NoAltitude : Placement()
    }

    /**
     * The world point to anchor the AR label to: [aheadM] metres along [headingDeg] from the
     * drone's position, at the drone's own HAE so the label sits level with it.
     *
     * @param altHaeM the drone's altitude (HAE). Null or NaN → [Placement.NoAltitude].
     * @param headingDeg clockwise-from-north heading. Null or NaN → the point is placed due
     *   north and flagged [Spot.headingKnown]=false.
     */
    fun place(
        lat: Double?,
        lon: Double?,
        altHaeM: Double?,
        headingDeg: Double?,
        aheadM: Double = AHEAD_M,
    ): Placement {
        // Position is checked before altitude, so a missing fix with no altitude reports
        // NoPosition.
        if (lat == null || lon == null || lat.isNaN() || lon.isNaN()) return Placement.NoPosition
        if (altHaeM == null || altHaeM.isNaN()) return Placement.NoAltitude

        val known = headingDeg != null && !headingDeg.isNaN()
        // The !! cannot fail because known already excludes null; an unknown heading is treated as
        // due north.
        val hdg = if (known) normalize(headingDeg) else 0.0
        val rad = Math.toRadians(hdg)
        // Meters north = cos, meters east = sin — heading is clockwise-from-north.
        val north = aheadM * cos(rad)
        // For example, heading 90 with 40 m gives north ≈ 0 and east = 40, so the point lies due
        // east.
        val east = sin(rad) * aheadM
        val pt = MapProbe.offset(MapProbe.Point(lat, lon), east, north)
        return Placement.At(
            Spot(pt.lat, pt.lon, altHaeM, hdg, known),
        )
    }

    /** Fold any bearing into [0, 360). */
    fun normalize(deg: Double): Double {
        // Kotlin's % keeps the sign of the dividend, so -90 gives -90, which then becomes 270,
        // while 725 gives 5.
        val d = deg % 360.0
        return if (d < 0.0) d + 360.0 else d
    }
}
