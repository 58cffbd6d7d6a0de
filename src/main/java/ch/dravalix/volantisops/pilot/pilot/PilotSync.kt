/*
 * Reconciles the markers a caller wants on a map with what this object believes it has added, by
 * driving an asynchronous map interface one call at a time. The owner calls render with the wanted
 * list; the pass diffs that list against the held entries, adds resends and replacements, and then
 * issues removes, adds and updates in that order inside one gated batch. Periodic reads of the map
 * confirm entries, drop the ones the read reports lost and remove orphans by id. Every callback
 * checks the generation counter, so clear, reset and the watchdog make any reply still in flight a
 * no-op. Every change to the shared state ends in publish, which reports a Status only when it
 * differs from the last one.
 */
package ch.dravalix.volantisops.pilot.pilot

/**
 * Keeps the markers on a map in step with what should be shown, as a state machine.
 *
 * Everything that touches the map is behind [Port]. At most one call is outstanding at a time
 * (see [begin]/[end]), and the gate is reopened if a call overstays [Policy.watchdogMs]. Callbacks
 * carry the generation they were issued under and are ignored once it has moved on.
 */
class PilotSync(
    private val port: Port,
    private val prefix: String,
    private val clock: () -> Long,
    private val policy: Policy = Policy(),
    private val onChange: (Status) -> Unit = {},
) {
    /** The whole map integration behind one interface. */
    interface Port {
        /** Whether [update] may be used. When false, changed markers are re-added instead, paced. */
        fun updatable(): Boolean = true

        /** The map's id for a handle, or null when it has none. */
        fun idOf(handle: Int): String?

        /** Release the handle. Called when a marker leaves [entries]. */
        fun discard(handle: Int)

        /** A marker handle for `w`'s label, which may be handed to [add] below. */
        fun create(w: MapPlan.Wanted): Int

        /** Point the handle at `w`'s look. */
        fun refresh(handle: Int, w: MapPlan.Wanted)

        /**
         * Re-apply the looks already set through refresh on handles that were added earlier; the
         * outcome is handled by onUpdated.
         */
        fun update(handles: List<Int>, done: (Outcome) -> Unit)

        /** Add the given handles to the map. */
        fun add(handles: List<Int>, done: (Outcome) -> Unit)

        /** Read the map. [remote] is null when the call produced no list. */
        fun query(done: (remote: List<MapPlan.Remote>?, outcome: Outcome) -> Unit)

        /** Remove by id. */
        fun removeIds(ids: List<String>, done: (Outcome) -> Unit)
    }

    /** What came back from a call. */
    sealed class Outcome {
        /**
         * The call was confirmed; the handles involved become verified.
         */
        object Ok : Outcome()

        /** The call was refused; [text] is the map's description. */
        data class Failed(val call: String, val text: String) : Outcome()

        /**
         * The call went out but was not confirmed; the markers stay unverified and their resend
         * timer restarts, and this counts as success for the failure policy.
         */
        data class Sent(val call: String) : Outcome()

        /**
         * No answer came back; this counts as a failure without a retry pause, and a read is
         * pulled closer to check what landed.
         */
        data class Silent(val call: String) : Outcome()
    }

    /** The tunables. */
    data class Policy(
        /** Between reads of an unchanged map. */
        val recheckMs: Long = 10_000,
        /** After a send, how soon the map is read back. */
        val verifyMs: Long = 2_000,
        /** Base pause after a failed call. */
        val retryMs: Long = 3_000,
        /** Cap on the consecutive-failure multiplier of [retryMs]. */
        val retryGrowth: Int = 5,
        /** While the map is not ready, how often a held pass is retried. */
        val heldRetryMs: Long = 10_000,
        /** How long an unconfirmed marker waits before it is sent again. */
        val resendMs: Long = 30_000,
        /** Read delays after consecutive read failures; the last one repeats. */
        val queryBackoffMs: List<Long> = listOf(30_000, 90_000, 300_000),
        /** How long a due read may wait behind pending adds or removes. */
        val queryOverdueMs: Long = 20_000,
        /** Consecutive update troubles after which changed markers are replaced (removed and
            re-added) for [replaceForMs]. */
        val replaceAfterUpdateTroubles: Int = 2,
        val replaceForMs: Long = 120_000,
        /** Minimum gap between replace passes when the port cannot update. */
        val replacePaceMs: Long = 2_000,
        /** Retries for a removal that went unanswered. */
        val removeRetries: Int = 2,
        val sweepMs: Long = 1_500,
        /** Maximum time one call is allowed to hold the gate. */
        val watchdogMs: Long = 30_000,
    )

    /** A status worth showing a pilot: what is on the map, and whether it is trusted. */
    data class Status(
        val ready: Boolean? = null,
        val shown: Int = 0,
        val labels: Int = 0,
        val confirmed: Int = 0,
        val problem: Problem? = null,
        val queryOnly: Boolean = false,
    )

    // text is null when the map gave no description, as for silent calls and the watchdog.
    data class Problem(
        val call: String,
        val text: String?,
    )

    /** A marker we have added, and what we know about it. */
    private class Entry(
        val handle: Int,
        /** What we built it from. */
        val look: MapPlan.Look,
        var signature: String,
        /** When it was last sent. */
        var sentAtMs: Long,
    ) {
        /**
         * Set by an Ok answer or by a read that does not report the key lost; cleared by
         * resendAll, the map-ready edge and unconfirmed updates.
         */
        var verified: Boolean = false
    }

    // Keyed by marker key and kept in insertion order; only batch, forget, onListed, clear and
    // reset change its membership.
    private val entries = LinkedHashMap<String, Entry>()

    /** Map ids still to be removed in the next batch. */
    private val garbage = LinkedHashSet<String>()
    /** Unanswered remove attempts per id, so the append to [garbage] is bounded (see Policy.removeRetries). */
    private val removeTries = HashMap<String, Int>()

    /** Generation counter. A callback carries the generation it was issued under and is dropped
        unless it still matches: `clear()`, `reset()` and the watchdog bump it. */
    private var op = 0

    // The gate: begin sets it, and end clears it only for the current generation; clear, reset and
    // the watchdog in idle force it open.
    private var busy = false
    private var busySinceMs = 0L

    // Null until the owner first answers; only false holds passes back, so null behaves like
    // ready.
    private var mapReady: Boolean? = null
    // Until this time render sends nothing, though a due read may still run.
    private var retryNotBeforeMs = 0L
    // Grows the retry pause and is reset only by a batch where every step counted as success.
    private var failuresInARow = 0
    // When a held pass was last allowed through while the map was not ready.
    private var heldTryMs: Long? = null

    // Earliest time of the next read; query pushes it recheckMs ahead, while failures and
    // verifySoon move it.
    private var nextQueryMs = 0L
    // When a due read was first deferred behind pending work.
    private var dueSinceMs: Long? = null
    private var sweepAtMs: Long? = null
    private var swept = false
    // Consecutive failed reads, used as the index into queryBackoffMs.
    private var queryTroubles = 0

    // Failed or silent updates in a row; an Ok update resets it.
    private var updateTroubles = 0
    // While now is before this, changed markers are removed and re-added instead of updated.
    private var replaceUntilMs = 0L
    // Last time changed markers were re-added on the paced path.
    private var pacedReplaceMs: Long? = null

    // problem comes from sends and removals, queryProblem from reads; publish prefers problem.
    private var problem: Problem? = null
    private var queryProblem: Problem? = null

    /** Published only on change. */
    var status = Status()
        private set

    /** Whether [key] is currently held as shown. */
    fun shows(key: String): Boolean = entries.containsKey(key)

    /** Schedules one sweep of the map shortly after start. */
    fun start() {
        // clear() runs a read at this time when it has nothing to remove, and render cancels it.
        sweepAtMs = clock() + policy.sweepMs
    }

    /** Invalidate everything believed on the map without forgetting what was added. */
    fun resendAll() {
        val now = clock()
        entries.values.forEach {
            it.verified = false
            // Backdating by exactly resendMs makes each entry due at once: now 100000 gives
            // sentAtMs 70000, and 100000 - 70000 >= 30000.
            it.sentAtMs = now - policy.resendMs
        }
        // maxOf only postpones an earlier read, giving the resends verifyMs to land before they
        // are checked.
        if (entries.isNotEmpty()) nextQueryMs = maxOf(nextQueryMs, now + policy.verifyMs)
        publish()
    }

    /** The owner's answer to "is the map ready?".

        On a `false -> true` edge nothing is trusted from before: every entry is unverified and the
        read is due now. */
    fun mapReady(ready: Boolean) {
        // Repeated reports are ignored, so held timing and the false-to-true edge fire once.
        if (mapReady == ready) return
        val now = clock()
        val was = mapReady
        mapReady = ready
        if (ready) {
            heldTryMs = null
            if (was == false) {
                entries.values.forEach {
                    it.verified = false
                    // Resends become due verifyMs from now rather than at once: now 100000 gives
                    // 72000, due at 102000, while the read below runs first and may confirm them.
                    it.sentAtMs = now - policy.resendMs + policy.verifyMs
                }
                nextQueryMs = minOf(nextQueryMs, now)
            }
        } else {
            // Note when it was observed so the retry is held for heldRetryMs.
            heldTryMs = now
        }
        publish()
    }

    /** Drive one pass. Every condition is re-read from state. */
    fun render(wanted: List<MapPlan.Wanted>) {
        val now = clock()
        sweepAtMs = null // a real pass supersedes the startup sweep

        // While a call is outstanding, the pass does nothing; idle may reopen a gate that
        // overstayed.
        if (!idle(now)) return

        // Until the map is ready, a pass is only tried every heldRetryMs.
        if (mapReady == false) {
            val tried = heldTryMs
            // With heldRetryMs 10000 and the last try at 0, a pass at 5000 returns and one at
            // 10000 proceeds and restarts the timer.
            if (tried != null && now - tried < policy.heldRetryMs) return
            heldTryMs = now
        }
        val backingOff = now < retryNotBeforeMs

        val shown = entries.mapValues { MapPlan.Shown(it.value.look, it.value.signature) }
        val base = MapPlan.diff(shown, wanted)
        // Pending garbage alone also makes a pass actionable, but nothing counts during backoff.
        val actionable = !backingOff && (base.add.isNotEmpty() || base.remove.isNotEmpty() || garbage.isNotEmpty())

        // A due read waits behind pending adds or removes, but no longer than queryOverdueMs.
        if (queryDue(now)) {
            // dueSinceMs records the first deferral; with queryOverdueMs 20000, a read due at
            // 50000 yields to sends until 70000, then runs even with work pending.
            val since = dueSinceMs ?: now.also { dueSinceMs = it }
            if (!actionable || now - since >= policy.queryOverdueMs) return query(now)
        }
        // During backoff only the read above may run; the status is still refreshed.
        if (backingOff) return publish()

        val diff = withResends(now, base)
        // Resends and paced replacements are added only after the backoff check, so they never
        // cause sends during a pause.
        if (diff.isEmpty && garbage.isEmpty()) return publish()

        batch(now, wanted, diff)
    }

    // ================================================================= entry

    /** Remove everything we know of from the map, and add nothing. With nothing known, runs the
        pending startup sweep instead. */
    fun clear() {
        val now = clock()
        if (entries.isEmpty() && garbage.isEmpty()) {
            val sweepAt = sweepAtMs
            // The sweep runs only once its time has passed and the gate is open.
            if (sweepAt == null || now < sweepAt || !idle(now)) return
            sweepAtMs = null
            return query(now)
        }
        // Drop any outstanding call, shed every handle, then send one remove.
        op++
        busy = false
        // Ids are read before the handles are discarded.
        val ids = LinkedHashSet<String>()
        for (entry in entries.values) {
            // Blank ids are skipped; every handle is discarded whether or not it had an id.
            port.idOf(entry.handle)?.takeIf { it.isNotEmpty() }?.let(ids::add)
            port.discard(entry.handle)
        }
        ids += garbage
        entries.clear()
        garbage.clear()
        removeTries.clear()
        problem = null
        // With entries empty and swept false, a later render reads the map as soon as nextQueryMs
        // allows.
        swept = false
        sweepAtMs = now + policy.sweepMs
        // This removal does not take the gate, and its outcome is ignored.
        if (ids.isNotEmpty()) port.removeIds(ids.toList()) {}
        publish()
    }

    /** Forget everything without sending any removal. */
    fun reset() {
        op++
        busy = false
        entries.values.forEach { port.discard(it.handle) }
        entries.clear()
        garbage.clear()
        removeTries.clear()
        // Readiness returns to unknown, so the next mapReady(true) is not a false-to-true edge.
        mapReady = null
        heldTryMs = null
        retryNotBeforeMs = 0
        failuresInARow = 0
        nextQueryMs = 0
        queryTroubles = 0
        dueSinceMs = null
        swept = false
        sweepAtMs = null
        updateTroubles = 0
        replaceUntilMs = 0
        pacedReplaceMs = null
        problem = null
        queryProblem = null
        publish()
    }

    // ============================================================== decisions

    /** The base diff, with unconfirmed markers past [Policy.resendMs] sent again, and changed
        markers replaced (removed and re-added) in replace mode or, when the port cannot update,
        at [Policy.replacePaceMs]. */
    private fun withResends(now: Long, base: MapPlan.Diff): MapPlan.Diff {
        val resend = LinkedHashSet<String>()
        for ((key, entry) in entries) {
            // Keys being removed in this pass are never resent.
            if (!entry.verified && now - entry.sentAtMs >= policy.resendMs && key !in base.remove) resend.add(key)
        }

        // When the port can update, changed markers are replaced only inside the replace window;
        // otherwise they are replaced at most once per replacePaceMs.
        val updatable = port.updatable()
        if (updatable) {
            if (now < replaceUntilMs) resend.addAll(base.update)
        } else {
            val last = pacedReplaceMs
            // With replacePaceMs 2000 and the last paced pass at 10000, changes at 11000 wait and
            // changes at 12000 are re-added.
            if (base.update.isNotEmpty() && (last == null || now - last >= policy.replacePaceMs)) {
                pacedReplaceMs = now
                resend.addAll(base.update)
            }
        }
        // Without resends and with updates possible, the diff is returned unchanged.
        if (resend.isEmpty() && updatable) return base

        // A resent key appears in both remove and add, so batch discards its old handle and
        // creates a fresh one.
        return MapPlan.Diff(
            remove = base.remove + resend.filterNot { it in base.remove },
            add = base.add + resend.filterNot { it in base.add },
            // Without updates, changed markers are only ever re-added.
            update = if (updatable) base.update.filterNot { it in resend } else emptyList(),
        )
    }

    /** A read is due when the map holds our markers or has not been swept yet. */
    private fun queryDue(now: Long): Boolean {
        if (now < nextQueryMs) return false
        // An empty, already-swept map is never read.
        return entries.isNotEmpty() || !swept
    }

    // ============================================================ one batch

    /** Issue the diff: removes, then adds, then updates, each after the previous answer.
        [entries] is changed before the calls go out. */
    private fun batch(now: Long, wanted: List<MapPlan.Wanted>, d: MapPlan.Diff) {
        // The first wanted entry for a key wins.
        val byKey = HashMap<String, MapPlan.Wanted>()
        for (w in wanted) {
            if (!byKey.containsKey(w.key)) byKey[w.key] = w
        }
        // Every id released here joins the one remove sent below.
        val retire = LinkedHashSet(garbage)
        garbage.clear()

        for (key in d.remove) {
            // A key that is not held is skipped.
            val entry = entries.remove(key) ?: continue
            port.idOf(entry.handle)?.takeIf { it.isNotEmpty() }?.let(retire::add)
            port.discard(entry.handle)
        }

        val adds = ArrayList<Pair<String, Int>>()
        for (key in d.add) {
            // A key with no wanted entry is skipped.
            val w = byKey[key] ?: continue
            val handle = port.create(w)
            // The entry exists before the add is answered, so a later pass does not add it twice;
            // sentAtMs starts the resend timer.
            entries[key] = Entry(handle, w.look, w.signature, now)
            adds += key to handle
        }

        val updates = ArrayList<Pair<String, Int>>()
        for (key in d.update) {
            val entry = entries[key] ?: continue
            val w = byKey[key] ?: continue
            port.refresh(entry.handle, w)
            // The signature changes before the reply, so an update that fails keeps nothing,
            // because onUpdated forgets the entry.
            entry.signature = w.signature
            updates += key to entry.handle
        }

        // Each asynchronous step below compares this generation with op and stops when they
        // differ.
        val my = begin(now)
        var ok = true

        // The failure count resets only when removes, adds and updates all counted as success; end
        // reopens the gate.
        fun done() {
            if (ok) {
                problem = null
                failuresInARow = 0
            }
            end(my)
        }

        fun pushUpdates() {
            if (updates.isEmpty()) return done()
            port.update(updates.map { it.second }) { out ->
                if (my != op) return@update
                if (!onUpdated(updates, out)) ok = false
                done()
            }
        }

        fun pushAdds() {
            if (adds.isEmpty()) return pushUpdates()
            port.add(adds.map { it.second }) { out ->
                if (my != op) return@add
                // A failed add does not stop the updates, which still go out after it.
                if (!onAdded(adds, out)) ok = false
                pushUpdates()
            }
        }

        if (retire.isEmpty()) {
            pushAdds()
        } else {
            val ids = retire.toList()
            // When the remove goes unanswered, onRemoved may re-queue ids, and the adds still
            // follow.
            port.removeIds(ids) { out ->
                if (my != op) return@removeIds
                if (!onRemoved(ids, out)) ok = false
                pushAdds()
            }
        }
        // Publishes the entries changed above while the calls are in flight.
        publish()
    }

    private fun onAdded(
        adds: List<Pair<String, Int>>,
        out: Outcome,
    ): Boolean {
        val now = clock()
        return when (out) {
            Outcome.Ok -> {
                // The handle check skips entries that a later batch replaced with a new handle.
                adds.forEach { (key, h) -> entries[key]?.takeIf { it.handle == h }?.verified = true }
                true
            }
            is Outcome.Failed -> {
                // Failed adds are forgotten, which queues any ids they received for removal.
                adds.forEach { (key, h) -> forget(key, h) }
                problem = Problem(out.call, out.text)
                // The retry pause starts, so the next render sends nothing until it ends.
                pauseAfterFailure(now)
                false
            }
            is Outcome.Silent -> {
                // The resend timer covers the send we did make.
                adds.forEach { (key, h) -> entries[key]?.takeIf { it.handle == h }?.sentAtMs = now }
                problem = Problem(out.call, null)
                verifySoon(now)
                false
            }
            is Outcome.Sent -> {
                adds.forEach { (key, h) -> entries[key]?.takeIf { it.handle == h }?.sentAtMs = now }
                true
            }
        }
    }

    private fun onUpdated(
        updates: List<Pair<String, Int>>,
        out: Outcome,
    ): Boolean {
        val now = clock()
        return when (out) {
            Outcome.Ok -> {
                updateTroubles = 0
                updates.forEach { (key, h) -> entries[key]?.takeIf { it.handle == h }?.verified = true }
                true
            }
            is Outcome.Failed -> {
                updates.forEach { (key, h) -> forget(key, h) }
                problem = Problem(out.call, out.text)
                pauseAfterFailure(now)
                // A failure counts towards replace mode as well as towards the retry pause.
                updateTrouble(now)
                false
            }
            is Outcome.Silent -> {
                // Silence leaves the entry unverified with a restarted timer; unlike the add path
                // it also clears verified.
                updates.forEach { (key, h) -> entries[key]?.takeIf { it.handle == h }?.let { it.verified = false; it.sentAtMs = now } }
                problem = Problem(out.call, null)
                verifySoon(now)
                updateTrouble(now)
                false
            }
            is Outcome.Sent -> {
                updates.forEach { (key, h) ->
                    entries[key]?.takeIf { it.handle == h }?.let { it.verified = false; it.sentAtMs = now }
                }
                true
            }
        }
    }

    /**
     * An unanswered remove is retried through [garbage], up to [Policy.removeRetries] times per id.
     * Returns whether the answer counts as success for the failure policy.
     */
    private fun onRemoved(
        ids: List<String>,
        out: Outcome,
    ): Boolean =
        if (out !is Outcome.Silent) {
            // Any answer but silence forgets the retry counts.
            ids.forEach(removeTries::remove)
            true
        } else {
            for (id in ids) {
                // With removeRetries 2, an id is re-queued after the first and second silent
                // answers and released after the third.
                val tries = (removeTries[id] ?: 0) + 1
                if (tries <= policy.removeRetries) {
                    removeTries[id] = tries
                    garbage += id
                } else {
                    // Attempts exhausted: the id is released and may still be on the map.
                    removeTries.remove(id)
                }
            }
            problem = Problem(out.call, null)
            // A silent removal calls for a fresh sweep and an early read.
            swept = false
            verifySoon(clock())
            false
        }

    private fun pauseAfterFailure(now: Long) {
        failuresInARow += 1
        // With retryMs 3000 and retryGrowth 5, failures 1, 2 and 7 pause 3000, 6000 and 15000 ms;
        // maxOf keeps the multiplier at least 1.
        val mult = minOf(failuresInARow, maxOf(policy.retryGrowth, 1)).toLong()
        retryNotBeforeMs = now + policy.retryMs * mult
    }

    private fun updateTrouble(now: Long) {
        updateTroubles += 1
        if (updateTroubles < policy.replaceAfterUpdateTroubles) return
        // With the threshold at 2, the second trouble in a row opens a 120000 ms replace window,
        // and each later trouble extends it.
        replaceUntilMs = now + policy.replaceForMs
    }

    /** Drop our belief about a marker; its map id, if any, is queued in [garbage] for removal in
        the next batch. */
    private fun forget(
        key: String,
        handle: Int,
    ) {
        port.idOf(handle)?.takeIf { it.isNotEmpty() }?.let { garbage += it }
        // The entry is removed only if it still holds this handle; the handle is discarded either
        // way.
        entries[key]?.takeIf { it.handle == handle }?.let { entries.remove(key) }
        port.discard(handle)
    }

    /**
     * Read the map sooner after a send that may not have landed. Ongoing read failures keep their
     * own backoff.
     */
    private fun verifySoon(now: Long) {
        // During read failures the backoff delay is kept rather than shortened.
        if (queryTroubles == 0) nextQueryMs = minOf(nextQueryMs, now + policy.verifyMs)
    }

    private fun query(now: Long) {
        val my = begin(now)
        dueSinceMs = null
        // The next recheck is set before the call; a failure replaces it with the backoff delay.
        nextQueryMs = now + policy.recheckMs

        port.query { remote, out ->
            if (my != op) return@query
            when (out) {
                Outcome.Ok -> onListed(my, remote.orEmpty())
                is Outcome.Failed -> queryTrouble(my, Problem(out.call, out.text))
                is Outcome.Silent -> queryTrouble(my, Problem(out.call, null))
                is Outcome.Sent -> queryTrouble(my, Problem(out.call, null))
            }
        }
        publish()
    }

    private fun queryTrouble(
        my: Int,
        problem: Problem,
    ) {
        queryTroubles += 1
        this.queryProblem = problem
        policy.queryBackoffMs.takeIf { it.isNotEmpty() }?.let {
            // With backoff [30000, 90000, 300000], failure 1 waits 30000, failure 2 waits 90000,
            // and failure 4 or later waits 300000.
            nextQueryMs = clock() + it[(queryTroubles.coerceAtMost(it.size)) - 1]
        }
        // An unswept map keeps the sweep time aligned with the backed-off read.
        if (!swept) sweepAtMs = nextQueryMs
        end(my)
    }

    private fun onListed(
        my: Int,
        remote: List<MapPlan.Remote>,
    ) {
        queryTroubles = 0
        queryProblem = null
        swept = true

        // Entries with no map id are passed as blank strings.
        val ours = entries.mapValues { (_, e) -> port.idOf(e.handle).orEmpty() }
        // Of the result, the code uses only lost, the keys dropped below, and orphans, the map ids
        // removed by id.
        val rec = MapPlan.reconcile(ours, remote, prefix)

        // Every entry not reported lost becomes verified.
        entries.filterKeys { it !in rec.lost }.values.forEach { it.verified = true }
        if (rec.lost.isEmpty()) problem = null

        // Orphans and lost markers are removed by id.
        val drop = LinkedHashSet<String>(rec.orphans)
        for (key in rec.lost) {
            val entry = entries.remove(key) ?: continue
            ours[key]?.takeIf { it.isNotEmpty() }?.let(drop::add)
            port.discard(entry.handle)
        }
        // Ids removed here are taken out of garbage so no later batch sends them again.
        garbage.removeAll(drop)
        // With nothing to remove, the read ends and releases the gate.
        if (drop.isEmpty()) return end(my)

        // Captured before the callback so the report reflects whether the map named orphans.
        val hasOrphans = rec.orphans.isNotEmpty()
        port.removeIds(drop.toList()) { out ->
            if (my != op) return@removeIds
            // A failed or silent removal leaves the map unswept, so the next due read sweeps
            // again.
            if (out is Outcome.Failed || out is Outcome.Silent) {
                swept = false
                // Only a failed removal of orphans the map named is reported.
                if (hasOrphans) problem = when (out) {
                    is Outcome.Failed -> Problem(out.call, out.text)
                    is Outcome.Silent -> Problem(out.call, null)
                    else -> problem
                }
            }
            end(my)
        }
    }

    // ============================================================ bookkeeping

    private fun begin(now: Long): Int {
        busy = true
        busySinceMs = now
        // The new generation invalidates callbacks still in flight from earlier calls.
        return ++op
    }

    private fun end(my: Int) {
        // A stale end leaves the gate to the call that replaced it.
        if (my != op) return
        busy = false
        publish()
    }

    /** True when a new call may start. Steps aside if the outstanding one overstayed. */
    private fun idle(now: Long): Boolean {
        if (!busy) return true
        // With watchdogMs 30000, a call begun at 0 blocks until 30000, when the gate opens.
        if (now - busySinceMs < policy.watchdogMs) return false
        // Open the gate; whatever eventually comes back finds a stale generation and is ignored.
        op++
        busy = false
        problem = Problem(WATCHDOG, null)
        // After a stuck call the map's contents are uncertain, so the next due read sweeps again.
        swept = false
        publish()
        return true
    }

    private fun publish() {
        val next =
            Status(
                ready = mapReady,
                shown = entries.size,
                // Entries drawn without an icon.
                labels = entries.values.count { it.look.icon == null },
                confirmed = entries.values.count { it.verified },
                problem = problem ?: queryProblem,
                queryOnly = problem == null && queryProblem != null,
            )
        // Status is a data class, so equal contents suppress the callback.
        if (next == status) return
        status = next
        onChange(next)
    }

    companion object {
        /**
         * Call name reported in Problem when idle reopens a gate held too long.
         */
        const val WATCHDOG = "Port"
    }
}
