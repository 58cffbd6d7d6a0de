/*
 * Tests the pure rules behind the map and AR probes. These cover which route follows a batch
 * answer, the layout of the eleven test shapes around a centre, colour opacity, and where the AR
 * point goes given a position, an altitude and a heading.
 */
package ch.dravalix.volantisops.pilot.pilot

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules the map and AR tests (job 11) rest on. */
class ProbeRulesTest {

    @Test
    fun batchAnswerPicksTheNextRoute() {
        // With no batch answer, the next route is plain. An ok answer means done; a failed answer
        // goes one by one.
        assertEquals(MapProbe.Next.PLAIN, MapProbe.afterBatch(answered = false, ok = true))
        assertEquals(MapProbe.Next.DONE, MapProbe.afterBatch(answered = true, ok = true))
        assertEquals(MapProbe.Next.ONE_BY_ONE, MapProbe.afterBatch(answered = true, ok = false))
    }

    @Test
    fun planLaysElevenShapesOnTheGridWithTwoInTheLayer() {
        val c = MapProbe.Point(46.95, 7.44)
        val shapes = MapProbe.plan(c)
        // The letters run A to I, then L and M.
        assertEquals("ABCDEFGHILM", shapes.joinToString("") { it.letter })
        assertEquals(listOf("L", "M"), shapes.filter { it.inLayer }.map { it.letter })
        // A (0,0) lies 160 m west and 240 m north of the centre.
        val a = shapes.first().center
        // 240 m north is 240 / 111 320 degrees of latitude.
        assertEquals(240.0 / 111_320.0, a.lat - c.lat, 1e-9)
        assertTrue(a.lon < c.lon)
        assertEquals(0x55D92D20, MapProbe.withOpacity(MapProbe.RED, 85))
    }

    @Test
    fun arPointNeedsPositionThenAltitudeAndFallsBackToNorth() {
        // A missing position gives NoPosition; a NaN altitude gives NoAltitude.
        assertEquals(ArProbe.Placement.NoPosition, ArProbe.place(null, 7.0, null, 90.0))
        assertEquals(ArProbe.Placement.NoAltitude, ArProbe.place(46.0, 7.0, Double.NaN, 90.0))
        val north = (ArProbe.place(46.0, 7.0, 500.0, null) as ArProbe.Placement.At).spot
        assertFalse(north.headingKnown)
        // Without a heading, the point goes 40 m north, so only the latitude grows, by 40 / 111
        // 320.
        assertEquals(46.0 + 40.0 / 111_320.0, north.lat, 1e-9)
        assertEquals(7.0, north.lon, 1e-12)
        val east = (ArProbe.place(46.0, 7.0, 500.0, -270.0) as ArProbe.Placement.At).spot
        // A heading of −270 normalises to 90, so the point lies due east: the latitude is
        // unchanged and the altitude passes through.
        assertEquals(90.0, east.headingDeg, 1e-9)
        assertEquals(46.0, east.lat, 1e-9)
        assertTrue(east.lon > 7.0)
        assertEquals(500.0, east.altHaeM, 0.0)
    }
}
