/*
 * Tests IconUploadQueue against Host, a single fake that serves as both its Transport and its
 * Scheduler. Time moves only when advance is called, and scheduled actions run in due order. Each
 * file's push answers come from a scripted queue. A null entry leaves the push unanswered and
 * keeps its callback in silent, so a test can answer late. The snapshot's counters, problem and
 * working flag are then checked.
 */
package ch.dravalix.volantisops.pilot

import ch.dravalix.volantisops.pilot.pilot.IconUploadQueue
import ch.dravalix.volantisops.pilot.pilot.IconUploadQueue.Outcome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Icon upload: retries within a round, BUSY and TIMEOUT handling, later rounds, listed files skipped. */
class IconUploadQueueTest {

    /**
     * A scheduled action and the fake-clock time it falls due.
     */
    private class Task(val at: Long, val action: () -> Unit)

    /** Fake clock and a host whose answers are scripted per file (null = no answer). */
    private class Host(val listed: List<String> = emptyList()) : IconUploadQueue.Transport, IconUploadQueue.Scheduler {
        /**
         * now is virtual milliseconds; pushes records every push in order; script entries are
         * consumed one per push.
         */
        var now = 0L
        val tasks = ArrayList<Task>()
        val pushes = ArrayList<String>()
        val script = HashMap<String, ArrayDeque<Outcome?>>()
        val silent = HashMap<String, (Outcome) -> Unit>()

        /**
         * The returned Cancellable drops the task from the list, so a cancelled action never runs.
         */
        override fun schedule(delayMs: Long, action: () -> Unit): IconUploadQueue.Cancellable {
            val t = Task(now + delayMs, action)
            tasks += t
            return IconUploadQueue.Cancellable { tasks.remove(t) }
        }

        /**
         * Sets now to each task's due time before running it, so tasks the action schedules are
         * also run in this call if they fall due before end.
         */
        fun advance(ms: Long) {
            val end = now + ms
            while (true) {
                val next = tasks.filter { it.at <= end }.minByOrNull { it.at } ?: break
                tasks.remove(next)
                now = next.at
                next.action()
            }
            now = end
        }

        /**
         * Answers synchronously, inside the listing call.
         */
        override fun listRemote(done: (List<String>?) -> Unit) = done(listed)

        override fun push(name: String, done: (Outcome) -> Unit) {
            pushes += name
            val q = script[name]
            // An unscripted or used-up file succeeds at once, so after the scripted failures the
            // next push is Ok.
            if (q == null || q.isEmpty()) return done(Outcome.Ok)
            // A null entry keeps the callback and never answers.
            q.removeFirst()?.let(done) ?: run { silent[name] = done }
        }

        fun answers(name: String, vararg o: Outcome?) { script[name] = ArrayDeque(o.toList()) }
    }

    private fun queue(host: Host, vararg names: String) = IconUploadQueue(names.toList(), host, host)

    @Test
    fun ordinaryFailureIsRetriedAfterItsDelay() {
        val host = Host()
        host.answers("a", Outcome.Failed("X", "t"))
        val q = queue(host, "a", "b")
        q.start()
        assertEquals(listOf("a"), host.pushes)
        // No retry 499 ms after the failure. By 1 499 ms, "a" has been retried and succeeded, and
        // "b" follows straight away.
        host.advance(499)
        assertEquals(listOf("a"), host.pushes)
        host.advance(1_000)
        assertEquals(listOf("a", "a", "b"), host.pushes)
        assertEquals(2, q.snapshot.uploaded)
        assertFalse(q.snapshot.working)
    }

    @Test
    fun threeOrdinaryFailuresGiveUpForTheRoundAndTheNextRoundTriesAgain() {
        val host = Host()
        val fail = Outcome.Failed("X", "t")
        host.answers("a", fail, fail, fail)
        val q = queue(host, "a")
        q.start()
        host.advance(10_000)
        assertEquals(3, host.pushes.size)
        assertEquals(1, q.snapshot.failed)
        assertEquals(IconUploadQueue.Problem("a", "X", "t"), q.snapshot.problem)
        // After three failures in the round, working stays true while a later round is pending.
        assertTrue(q.snapshot.working)
        host.advance(30_000)
        // By 40 000 ms the next round has pushed "a" again, and the used-up script answers Ok.
        assertTrue(q.snapshot.isAvailable("a"))
        assertFalse(q.snapshot.working)
    }

    @Test
    fun busyEarnsMoreThanThreeTries() {
        val host = Host()
        val busy = Outcome.Failed(IconUploadQueue.BUSY, "")
        host.answers("a", busy, busy, busy, busy)
        val q = queue(host, "a")
        q.start()
        host.advance(20_000)
        // Four BUSY answers and then Ok make 5 pushes, more than the three tries an ordinary
        // failure gets.
        assertEquals(5, host.pushes.size)
        assertTrue(q.snapshot.isAvailable("a"))
    }

    @Test
    fun unansweredPushTimesOutWithoutRetryAndALateSuccessStillCounts() {
        val host = Host()
        host.answers("a", null)
        val q = queue(host, "a", "b")
        q.start()
        host.advance(9_999)
        assertEquals(listOf("a"), host.pushes)
        // Between 9 999 and 10 999 ms the unanswered push times out. The queue moves on to "b"
        // without pushing "a" again.
        host.advance(1_000)
        assertEquals(listOf("a", "b"), host.pushes)
        assertEquals(IconUploadQueue.TIMEOUT, q.snapshot.problem!!.code)
        // A late answer through the kept callback still marks "a" available and counts as an
        // upload.
        host.silent.getValue("a")(Outcome.Ok)
        assertTrue(q.snapshot.isAvailable("a"))
        assertEquals(2, q.snapshot.uploaded)
    }

    @Test
    fun filesTheHostListsAreNotPushed() {
        // The remote name "icons/a" matches the file "a". Available counts listed and pushed
        // files, while uploaded counts only pushes.
        val host = Host(listed = listOf("icons/a"))
        val q = queue(host, "a", "b")
        q.start()
        host.advance(1_000)
        assertEquals(listOf("b"), host.pushes)
        assertEquals(2, q.snapshot.available)
        assertEquals(1, q.snapshot.uploaded)
    }
}
