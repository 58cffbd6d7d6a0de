/*
 * Keeps a bounded list of call rows, oldest first, plus running tallies per call name, and one
 * lock guards both. begin opens a PENDING row and returns its id. ok, failed and silent later look
 * that id up and move the row on. sent and event add rows that are already in their final state.
 * Tallies outlive trimmed rows, and only clear() empties them. Each change notifies onChange after
 * the lock is released, so the listener can read entries() or tallies() from inside its callback.
 */
package ch.dravalix.volantisops.pilot.pilot

import kotlin.collections.ArrayDeque

/**
 * A display-only log of the calls the pilot app makes, and how each one went: whether it is
 * still pending, whether it got an answer, and how long that took.
 */
class CallLog(private val capacity: Int = 80) {

    enum class State { PENDING, OK, FAILED, SILENT, SENT, EVENT }

    data class Entry(
        val id: Int,
        val wallMs: Long,
        val name: String,
        val detail: String,
        val state: State,
        /** Round-trip time; null while PENDING or for one-way calls. */
        val tookMs: Long?,
        /** The failure result, or "". */
        val result: String,
        /** Set when a call already marked SILENT was settled afterwards. */
        val late: Boolean,
    )

    /** Roll-up counts per call, kept even after the rows scroll out of the ring buffer. */
    data class Tally(val ok: Int = 0, val failed: Int = 0, val silent: Int = 0,
                     val late: Int = 0, val sent: Int = 0) { val total get() = ok + failed + silent }

    @Volatile var onChange: (() -> Unit)? = null
    private val lock = Any()
    private val rows = ArrayDeque<Row>()
    private val tallies = LinkedHashMap<String, Tally>()
    /**
     * begin, sent and event all draw from this one counter, so ids keep rising across every row
     * kind and are not reused, even after clear().
     */
    private var nextId = 1

    private class Row(val id: Int, val wallMs: Long, val name: String, val detail: String,
                      startMonoMs: Long) {
        /**
         * Monotonic start time for working out the duration: begin at 1000 and ok at 1250 gives
         * tookMs 250.
         */
        val startMs = startMonoMs
        var state = State.PENDING
        var tookMs: Long? = null
        var result = ""
        var late = false
        fun entry() = Entry(id, wallMs, name, detail, state, tookMs, result, late)
    }

    /** Open a line. Call [ok] / [failed] / [silent] (or leave it pending) to settle it. */
    fun begin(name: String, detail: String, wallMs: Long, monoMs: Long): Int {
        val id: Int
        synchronized(lock) {
            val row = Row(nextId++, wallMs, name, detail, monoMs)
            id = row.id
            rows.addLast(row)
            // Drops rows from the front once size exceeds capacity. A later settle for a trimmed
            // id finds no row and returns without touching the tally.
            trim()
        }
        fire()
        return id
    }

    fun ok(id: Int, monoMs: Long) = settle(id, State.OK, "", monoMs)
    fun failed(id: Int, result: String, monoMs: Long) = settle(id, State.FAILED, result, monoMs)
    fun silent(id: Int, monoMs: Long) {
        synchronized(lock) {
            val row = rows.firstOrNull { it.id == id } ?: return
            // Only a pending row can go silent, so repeated calls count it once, and a row that is
            // already settled is left alone.
            if (row.state != State.PENDING) return
            row.state = State.SILENT
            row.tookMs = monoMs - row.startMs
            tally(row.name) { it.copy(silent = it.silent + 1) }
        }
        fire()
    }

    /** A call we do not watch for a result -- always counted, optionally logged as one line. */
    fun sent(name: String, detail: String, wallMs: Long, row: Boolean = true) {
        synchronized(lock) {
            tally(name) { it.copy(sent = it.sent + 1) }
            if (row) {
                // The start of 0 is never used: settle ignores SENT rows, so tookMs stays null.
                val line = Row(nextId++, wallMs, name, detail, 0L)
                line.state = State.SENT
                rows.addLast(line)
                trim()
            }
        }
        fire()
    }

    fun event(name: String, detail: String, wallMs: Long) {
        synchronized(lock) {
            val row = Row(nextId++, wallMs, name, detail, 0L)
            row.state = State.EVENT
            rows.addLast(row)
            trim()
        }
        fire()
    }

    /**
     * Reversed so the newest row comes first. Each Entry is a snapshot, so later changes do not
     * affect it.
     */
    fun entries(): List<Entry> = synchronized(lock) { rows.reversed().map { it.entry() } }
    fun tallies(): Map<String, Tally> = synchronized(lock) { LinkedHashMap(tallies) }

    fun clear() {
        synchronized(lock) { rows.clear(); tallies.clear() }
        fire()
    }

    private fun settle(id: Int, state: State, result: String, monoMs: Long) {
        synchronized(lock) {
            val row = rows.firstOrNull { it.id == id } ?: return
            when (row.state) {
                // A real answer while still pending.
                State.PENDING -> {
                    row.state = state; row.result = result; row.tookMs = monoMs - row.startMs
                    // Any state other than OK is counted as failed. The public callers only pass
                    // OK or FAILED.
                    tally(row.name) { if (state == State.OK) it.copy(ok = it.ok + 1) else it.copy(failed = it.failed + 1) }
                }
                // It had already been marked silent; now it answered.
                State.SILENT -> {
                    row.state = state; row.result = result; row.tookMs = monoMs - row.startMs
                    row.late = true
                    // The earlier silent count is kept, so a late answer adds to late but not to
                    // ok or failed, and total counts the call once.
                    tally(row.name) { it.copy(late = it.late + 1) }
                }
                else -> return
            }
        }
        fire()
    }

    private fun trim() { while (rows.size > capacity) rows.removeFirst() }
    private fun tally(name: String, change: (Tally) -> Tally) {
        // An unseen name starts from an all-zero Tally. LinkedHashMap keeps names in first-seen
        // order.
        tallies[name] = change(tallies[name] ?: Tally())
    }
    private fun fire() { onChange?.invoke() }
}
