/*
 * Pins Geo's rules with fixed numbers. alarmLevel takes horizontal distance and height difference
 * and returns 0 to 3, and a large height gap cancels the alarm even at close range. relative
 * measures from a first position to a second.
 */
package ch.dravalix.volantisops.pilot

import ch.dravalix.volantisops.pilot.core.Geo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Rules of Geo the alarms and placements rest on: alarm bands and relative geometry. */
class AlarmGeometryTest {

    @Test fun closeAndNearInHeightIsLevel3() = assertEquals(3, Geo.alarmLevel(350.0, 120.0))

    @Test fun outsideBand3ButInsideBand2IsLevel2() = assertEquals(2, Geo.alarmLevel(1200.0, 350.0))

    @Test fun insideOnlyTheWidestBandIsLevel1() = assertEquals(1, Geo.alarmLevel(2000.0, 450.0))

    @Test fun farAboveIsNoAlarmEvenWhenClose() = assertEquals(0, Geo.alarmLevel(100.0, 600.0))

    @Test fun belowCountsLikeAbove() = assertEquals(2, Geo.alarmLevel(1200.0, -350.0))

    /**
     * 500 m lies on the level-3 distance edge, so with no height gap it drops to level 2.
     */
    @Test fun bandEdgesAreExclusive() = assertEquals(2, Geo.alarmLevel(500.0, 0.0))

    @Test
    fun westAtLatitude46IsBearing270WithShrunkLongitude() {
        // 0.01° of longitude shrinks by cos 46° ≈ 0.695, giving about 773 m west, hence the
        // negative east offset. Up is 450 − 400 = 50 m.
        val r = Geo.relative(46.0, 9.0, 400.0, 46.0, 8.99, 450.0)
        assertEquals(270.0, r.bearingDeg, 1e-6)
        assertEquals(-773.3, r.eastM, 0.5)
        assertEquals(773.3, r.distM, 0.5)
        assertEquals(50.0, r.upM!!, 1e-9)
    }

    /**
     * With the first altitude null, upM is null rather than a guess.
     */
    @Test fun upIsUnknownWithoutBothAltitudes() = assertNull(Geo.relative(46.0, 9.0, null, 46.01, 9.0, 450.0).upM)
}
