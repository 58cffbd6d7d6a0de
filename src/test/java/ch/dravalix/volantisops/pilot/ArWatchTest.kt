/*
 * Drives ArWatch.check with explicit clock values. Soft notices appear only after their kind has
 * lasted the grace period, and a change of kind restarts that wait. Alert inputs report at once,
 * and AR off suppresses everything.
 */
package ch.dravalix.volantisops.pilot

import ch.dravalix.volantisops.pilot.pilot.ArWatch
import ch.dravalix.volantisops.pilot.pilot.ArWatch.Notice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** AR notices: grace for soft notices, hard alerts at once, nothing with AR off. */
class ArWatchTest {

    /**
     * The baseline input has nothing to report (check returns null for it), so each test changes
     * only the fields it needs.
     */
    private val ok = ArWatch.Input(enabled = true, wanted = 2, noAltitude = 0, waitingIcons = false,
        withoutIcons = false, configured = true, confirmed = 2)

    @Test
    fun softNoticeShowsOnlyAfterGrace() {
        val w = ArWatch(graceMs = 15_000)
        val waiting = ok.copy(waitingIcons = true, configured = false)
        assertNull(w.check(1_000, waiting))
        assertNull(w.check(15_999, waiting))
        // The grace counts from the first sighting at 1 000, so 16 000 is the first moment the
        // notice shows.
        assertEquals(Notice.WaitingIcons, w.check(16_000, waiting))
    }

    @Test
    fun anotherKindRestartsTheGrace() {
        val w = ArWatch(graceMs = 15_000)
        // Switching to the noAltitude kind at 10 000 restarts the wait, so the notice shows at 25
        // 000 = 10 000 + 15 000, not at 16 000.
        w.check(0, ok.copy(confirmed = 0))
        assertNull(w.check(10_000, ok.copy(noAltitude = 1)))
        assertNull(w.check(16_000, ok.copy(noAltitude = 1)))
        assertEquals(Notice.NoAltitude(1), w.check(25_000, ok.copy(noAltitude = 1)))
    }

    @Test
    fun hardAlertBypassesGrace() {
        val w = ArWatch(graceMs = 15_000)
        assertEquals(Notice.Failed("E1"), w.check(0, ok.copy(alert = true, error = "E1")))
        assertEquals(Notice.Silent, w.check(1, ok.copy(alert = true, silent = true)))
    }

    @Test
    fun nothingWithArOffOrNothingToSay() {
        val w = ArWatch(graceMs = 0)
        // Disabled wins even over an alert.
        assertNull(w.check(0, ok.copy(enabled = false, alert = true)))
        assertNull(w.check(0, ok))
    }
}
