/*
 * Tests how VideoAlert chooses a scene from the current traffic, the newly seen traffic and a
 * clock in ms. update returns the scene for that moment, and current(now) reads it again without
 * new data. The constructor parameters set the hold after a danger drops, the company showing time
 * and the longest company wait. view builds a TrafficView around a fixed target, so only key,
 * alarm, distance, maybeSelf and company vary.
 */
package ch.dravalix.volantisops.pilot

import ch.dravalix.volantisops.pilot.data.CompanyKind
import ch.dravalix.volantisops.pilot.data.TrafficKind
import ch.dravalix.volantisops.pilot.data.TrafficTarget
import ch.dravalix.volantisops.pilot.data.TrafficView
import ch.dravalix.volantisops.pilot.pilot.VideoAlert
import ch.dravalix.volantisops.pilot.pilot.VideoAlert.Scene
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Scene choice of the video alert: which traffic drives the screen, and for how long. */
class VideoAlertTest {

    private fun view(key: String, alarm: Int, dist: Double, maybeSelf: Boolean = false, company: CompanyKind = CompanyKind.NONE) =
        TrafficView(
            TrafficTarget(TrafficKind.ADSB, key, key, 46.0, 9.0, 500.0, null, null, null, 0L, false, false,
                null, null, null, null, null, 0),
            distM = dist, bearingDeg = 0.0, relBearingDeg = null, upM = 0.0, alarm = alarm,
            company = company, maybeSelf = maybeSelf,
        )

    @Test
    fun highestLevelThenNearestDrivesTheScreenAndMaybeSelfNever() {
        val near3 = view("C", 3, 400.0)
        val scene = VideoAlert().update(
            listOf(view("A", 2, 200.0), view("B", 3, 900.0), near3, view("SELF", 3, 50.0, maybeSelf = true)),
            emptyList(), 0L,
        )
        // Level 3 beats level 2 even though A is nearer. Among level 3, C at 400 m beats B at 900
        // m. SELF at 50 m is skipped because it may be self.
        assertEquals(Scene.Danger(3, near3, 1), scene)
        assertEquals(VideoAlert.Look.DANGER, scene!!.look)
    }

    @Test
    fun levelOneAloneDrivesNothing() = assertNull(VideoAlert().update(listOf(view("A", 1, 900.0)), emptyList(), 0L))

    @Test
    fun droppedDangerIsHeldWithFreshDataUntilHoldEnds() {
        val alert = VideoAlert(holdMs = 3_000)
        alert.update(listOf(view("A", 3, 400.0)), emptyList(), 0L)
        val lower = view("A", 2, 600.0)
        // At 2999 ms, still inside the 3000 ms hold, level 3 is kept but shown with the new view's
        // data. At 3000 ms the hold ends and level 2 shows.
        assertEquals(Scene.Danger(3, lower, 0), alert.update(listOf(lower), emptyList(), 2_999L))
        assertEquals(Scene.Danger(2, lower, 0), alert.update(listOf(lower), emptyList(), 3_000L))
    }

    @Test
    fun newTrafficIsShownAsCompanyUntilItsShownTimeIsUsed() {
        val alert = VideoAlert(companyMs = 10_000)
        val fleet = view("F", 0, 650.0, company = CompanyKind.FLEET)
        // New fleet traffic is shown as company for companyMs: still shown at 9999 ms, gone at 10
        // 000 ms.
        assertEquals(Scene.Company(fleet, 0), alert.update(listOf(fleet), listOf(fleet), 0L))
        assertEquals(Scene.Company(fleet, 0), alert.current(9_999L))
        assertNull(alert.current(10_000L))
    }

    @Test
    fun companyWaitingBehindADangerIsDroppedAfterMaxWait() {
        val alert = VideoAlert(holdMs = 0, companyMaxWaitMs = 60_000)
        val fleet = view("F", 0, 650.0, company = CompanyKind.FLEET)
        // The fleet target waits behind the danger. At 60 001 ms, past companyMaxWaitMs, it is
        // dropped rather than shown. With holdMs 0, the danger is gone too, so nothing is left.
        alert.update(listOf(view("A", 3, 400.0), fleet), listOf(fleet), 0L)
        assertNull(alert.update(listOf(fleet), emptyList(), 60_001L))
    }
}
