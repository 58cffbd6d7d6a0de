/*
 * Tests CallLog and the mapping of PilotCalls answers to PilotSync outcomes. begin opens a pending
 * row; ok, failed and silent settle it; event and sent add further rows. CallLog keeps rows newest
 * first up to its capacity, and per-name tallies that outlive trimmed rows.
 */
package ch.dravalix.volantisops.pilot.pilot

import ch.dravalix.volantisops.pilot.pilot.CallLog.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules of the call log (job 12's screen, jobs 11's rows) and of the answer mapping. */
class CallLogRulesTest {

    @Test
    fun answersSettleAPendingRowOnceWithTheirDuration() {
        val log = CallLog()
        var changes = 0
        log.onChange = { changes++ }
        // The last argument is the start time, so the later ok at 1250 gives a tookMs of 250.
        val ok = log.begin("a", "x", 0L, 1_000L)
        val bad = log.begin("a", "y", 0L, 1_000L)
        log.ok(ok, 1_250L)
        log.failed(bad, "E1 busy", 1_300L)
        log.ok(ok, 9_999L) // a second answer changes nothing
        val rows = log.entries()
        assertEquals(listOf(bad, ok), rows.map { it.id }) // newest first
        assertEquals(State.FAILED to "E1 busy", rows[0].state to rows[0].result)
        assertEquals(State.OK to 250L, rows[1].state to rows[1].tookMs)
        assertEquals(CallLog.Tally(ok = 1, failed = 1), log.tallies()["a"])
        // Four changes: two begins and two first answers. The repeated ok fires none.
        assertEquals(4, changes)
    }

    @Test
    fun aLateAnswerAfterSilenceIsMarkedLateAndCountedOnce() {
        val log = CallLog()
        val id = log.begin("q", "", 0L, 0L)
        log.silent(id, 5_000L)
        // A second silent on the same row is not counted again.
        log.silent(id, 6_000L)
        log.ok(id, 7_000L)
        val row = log.entries().single()
        assertEquals(State.OK, row.state)
        assertTrue(row.late)
        // The duration runs from the start at 0 to the answer at 7000.
        assertEquals(7_000L, row.tookMs)
        val t = log.tallies()["q"]!!
        // A late answer counts as late, not as ok, so the call appears once in total.
        assertEquals(CallLog.Tally(silent = 1, late = 1), t)
        assertEquals(1, t.total)
    }

    @Test
    fun trimmedRowsKeepTheirTallyAndHiddenSendsAreCounted() {
        // A capacity of 2 keeps only the two newest rows.
        val log = CallLog(capacity = 2)
        log.ok(log.begin("a", "", 0L, 0L), 5L)
        val trimmed = log.begin("a", "", 0L, 0L)
        log.event("ServerState", "CONNECTED", 0L)
        // row = false counts the send but adds no row, so the rows are the second send and the
        // event.
        log.sent("s", "1", 0L, row = false)
        log.sent("s", "2", 0L)
        assertEquals(listOf("s", "ServerState"), log.entries().map { it.name })
        log.failed(trimmed, "late", 10L) // its row is gone: nothing more is counted
        // The first call's ok stays counted even though its row has been trimmed.
        assertEquals(CallLog.Tally(ok = 1), log.tallies()["a"])
        assertEquals(CallLog.Tally(sent = 2), log.tallies()["s"])
    }

    @Test
    fun answersMapToSyncOutcomes() {
        // With an empty code, the label is the message alone. Otherwise the code and message are
        // joined by a space.
        assertEquals("busy", PilotCalls.Answer.Failed("", "busy").label)
        assertEquals(PilotSync.Outcome.Failed("c", "E1 busy"), PilotCalls.Answer.Failed("E1", "busy").outcome("c"))
        assertEquals(PilotSync.Outcome.Silent("c"), PilotCalls.Answer.Silent.outcome("c"))
        assertEquals(PilotSync.Outcome.Ok, PilotCalls.Answer.Ok.outcome("c"))
    }
}
