/*
 * Runs a round-based upload loop over a fixed list of icons. `start` resets the icons and calls
 * `beginRound`, which lists the drone and then calls `step`. `step` pushes the next icon that is
 * waiting and that the drone does not already list, and `onPushDone` chains back to `step` through
 * `later`. When the cursor passes the end, `endRound` lists the drone again and may schedule
 * another round. Two counters let callbacks detect that they are stale: `generation` marks each
 * run, and `inflight` marks each call.
 */
package ch.dravalix.volantisops.pilot.pilot

import kotlin.math.min

/**
 * Uploads a set of icons to the drone ONE AT A TIME: push one, wait for its outcome or its
 * timeout, pause, push the next.
 *
 * A push whose callback never comes back cannot stall the transfer: every push and every listing
 * has a watchdog, and a callback that arrives after its watchdog fired is treated as late.
 *
 * Everything the queue touches that it does not own is injected: [Transport] makes the push,
 * [Scheduler] makes the clock, and [onChange] hands every state change to the caller.
 *
 * It is single-threaded on purpose. `start`, `stop` and all callbacks must arrive on the same
 * thread: nothing here is locked.
 */
class IconUploadQueue(
    names: List<String>,
    private val transport: Transport,
    private val scheduler: Scheduler,
    private val policy: Policy = Policy(),
    private val onChange: (Snapshot) -> Unit = {},
) {
    /**
     * Where the queue gets its clock.
     *
     * Scheduled actions must run on the same thread as everything else the queue receives.
     */
    fun interface Scheduler {
        fun schedule(delayMs: Long, action: () -> Unit): Cancellable
    }

    /** A scheduled action that can be stopped before it runs. */
    fun interface Cancellable {
        fun cancel()
    }

    /**
     * The two drone calls the queue needs.
     *
     * [listRemote] reports the files the drone stores, or null when it could not list them.
     * [push] reports the outcome of one upload. A callback may arrive after the queue stopped
     * waiting for it; a late [Outcome.Ok] still marks the icon as uploaded.
     */
    interface Transport {
        fun listRemote(done: (files: List<String>?) -> Unit)
        fun push(name: String, done: (Outcome) -> Unit)
    }

    /** What a push came back with. */
    sealed class Outcome {
        object Ok : Outcome()
        data class Failed(val code: String, val text: String) : Outcome()
    }

    /** Every number the queue waits for, in one place. */
    data class Policy(
        /** Tries per icon within a round for an ordinary failure. */
        val attempts: Int = 3,

        /** Tries per icon within a round when the drone answers [BUSY]. */
        val busyAttempts: Int = 8,

        /** The wait before each retry of the same icon; the last value repeats. */
        val retryDelaysMs: List<Long> = listOf(500, 1_500, 3_000),

        /** The pause before the next push. */
        val gapMs: Long = 150,

        /** How long a push may go without a callback before it counts as [TIMEOUT]. */
        val pushTimeoutMs: Long = 10_000,

        /** How long a listing may go without an answer before the queue goes on without it. */
        val listTimeoutMs: Long = 4_000,

        /**
         * The wait before each extra round for icons the drone still lacks. Their count bounds the
         * number of extra rounds.
         */
        val roundDelaysMs: List<Long> = listOf(30_000, 120_000),
    )

    /** The first error of an icon the drone does not have. */
    data class Problem(val file: String, val code: String, val text: String)

    // Equality covers every field, `usable` included, and `publish` relies on it to drop snapshots
    // that repeat the previous one.
    data class Snapshot(
        val total: Int,
        val uploaded: Int,
        val available: Int,
        val failed: Int,
        val working: Boolean,
        val problem: Problem?,
        /** The files the drone can actually show an icon for. The truth behind [available]. */
        private val usable: Set<String>,
    ) {
        fun isAvailable(name: String) = usable.contains(name)
    }

    // An item is pushed only while WAITING, and `beginRound` turns FAILED back into WAITING, so
    // only OK survives from one round to the next.
    private enum class Phase { WAITING, UPLOADING, OK, FAILED }

    private class Item(val name: String) {
        var phase = Phase.WAITING
        /**
         * Counts tries in the current round only; `beginRound` zeroes it for failed icons.
         */
        var attempts = 0
        var error: Outcome.Failed? = null
    }

    private val items = names.map { Item(it) }

    /** What the drone reports as stored, bare names. An empty set may mean it was not listed yet. */
    private var remote = emptySet<String>()

    // Index into `items` of the icon being handled; `step` moves it past every icon that is not
    // WAITING or that the drone already lists.
    private var cursor = 0
    // Starts at 1 in the first round; `endRound` uses `round - 1` to pick the wait before the next
    // round.
    private var round = 0
    private var working = false

    /**
     * The id of the push or list in flight, 0 if none. A callback whose id no longer matches is
     * late.
     */
    private var inflight = 0

    // Only ever grows, so every call gets an id different from earlier ones and from 0.
    private var calls = 0

    /** The scheduled follow-up action, cancelled when the queue halts. */
    private var pending: Cancellable? = null

    /** The watchdog on the push or list in flight. */
    private var watchdog: Cancellable? = null

    /** Bumped whenever the queue halts; callbacks from an older generation are ignored. */
    private var generation = 0

    /** The latest published state, as a frozen copy. */
    @Volatile
    var snapshot: Snapshot = build()
        private set

    /**
     * Resets every icon and starts the first round: list the drone, then push whatever it lacks,
     * one at a time.
     */
    fun start() {
        // Halting first bumps the generation, so timers and callbacks left over from an earlier
        // run do nothing.
        halt()
        items.forEach {
            it.phase = Phase.WAITING
            it.attempts = 0
            it.error = null
        }
        remote = emptySet()
        round = 0
        working = true
        beginRound()
    }

    /** Cancels everything in flight and resets every icon. */
    fun stop() {
        halt()
        items.forEach {
            it.phase = Phase.WAITING
            it.attempts = 0
            it.error = null
        }
        remote = emptySet()
        publish()
    }

    private fun halt() {
        // Every callback and timer captured the old value, so all of them now see a mismatch and
        // return.
        generation++
        working = false
        inflight = 0
        watchdog?.cancel()
        watchdog = null
        pending?.cancel()
        pending = null
    }

    private fun beginRound() {
        round++
        cursor = 0
        // A failure in one round gets another chance in the next. Only what the drone
        // has is skipped.
        items.forEach {
            if (it.phase == Phase.FAILED) {
                it.phase = Phase.WAITING
                it.attempts = 0
            }
        }
        // Publishes before the listing, so observers see the icons reset to waiting straight away.
        publish()
        list { step() }
    }

    /** Whether an icon failed and the drone does not report it either. */
    private fun missing() = items.any { it.phase == Phase.FAILED && it.name !in remote }

    private fun endRound() {
        if (!missing()) {
            working = false
            publish()
            return
        }
        list {
            // Re-test after the fresh listing: maybe the drone caught up on its own between rounds.
            if (!missing() || round - 1 >= policy.roundDelaysMs.size) {
                working = false
                publish()
            } else {
                publish()
                later(policy.roundDelaysMs[round - 1]) { beginRound() }
            }
        }
    }

    /**
     * Catch up with the drone, then go on.
     *
     * [then] runs once, on the answer or on the timeout, whichever comes first. A late answer still
     * updates [remote].
     */
    private fun list(then: () -> Unit) {
        // The local copy shadows the field, so `this.generation` is the live value to compare
        // against.
        val generation = generation
        val call = newCall()
        watchdog = scheduler.schedule(policy.listTimeoutMs) {
            // If the answer came first, `inflight` no longer matches and the timeout does nothing,
            // so `then` runs once.
            if (generation != this.generation || call != inflight) return@schedule
            inflight = 0
            then()
        }
        transport.listRemote { files ->
            if (generation != this.generation) return@listRemote
            // A null answer leaves the previous `remote` in place rather than clearing it.
            files?.let {
                // The drone may report names with a directory in front; only the bare name counts.
                remote = it.map { name -> name.substringAfterLast('/') }.toSet()
                publish()
            }
            // Once the watchdog has fired it has zeroed `inflight`, so a late answer updates
            // `remote` but does not run `then` a second time.
            if (call != inflight) return@listRemote
            inflight = 0
            watchdog?.cancel()
            then()
        }
    }

    private fun step() {
        while (cursor < items.size &&
            (items[cursor].phase != Phase.WAITING || items[cursor].name in remote)
        ) {
            cursor++
        }
        if (cursor >= items.size) {
            endRound()
            return
        }
        val item = items[cursor]
        item.phase = Phase.UPLOADING
        // Counted before the push so that `onPushDone` can compare it directly against the limit.
        item.attempts++
        publish()
        val generation = generation
        val call = newCall()
        watchdog = scheduler.schedule(policy.pushTimeoutMs) {
            if (generation != this.generation || call != inflight) return@schedule
            inflight = 0
            // A timeout is reported with the TIMEOUT code and empty text, and from there it
            // follows the same path as a real failure.
            onPushDone(item, Outcome.Failed(TIMEOUT, ""))
        }
        transport.push(item.name) { outcome ->
            if (generation != this.generation) return@push
            if (call != inflight) {
                // The queue already moved on after the timeout, but a late success still counts.
                if (outcome is Outcome.Ok && item.phase != Phase.OK) {
                    item.phase = Phase.OK
                    item.error = null
                    publish()
                }
                return@push
            }
            inflight = 0
            watchdog?.cancel()
            onPushDone(item, outcome)
        }
    }

    private fun onPushDone(item: Item, outcome: Outcome) {
        // This check on phase covers the case above: a newer push that then fails still leaves the
        // icon OK, because the late success already happened.
        if (outcome is Outcome.Ok || item.phase == Phase.OK) {
            item.phase = Phase.OK
            item.error = null
            cursor++
            publish()
            later(policy.gapMs) { step() }
            return
        }
        // Outcome has only these two subclasses, and Ok returned above.
        outcome as Outcome.Failed
        item.error = outcome
        // A push that timed out is not retried within this round.
        val givesUp = outcome.code == TIMEOUT
        // The limit follows the code of the latest failure. With the defaults, an ordinary failure
        // on the third try ends the icon, while BUSY on the third try leads to another attempt, up
        // to eight.
        val limit = if (outcome.code == BUSY) policy.busyAttempts else policy.attempts
        if (givesUp || item.attempts >= limit) {
            item.phase = Phase.FAILED
            cursor += 1
            publish()
            later(policy.gapMs) { step() }
        } else {
            // The cursor stays put, so the next `step` picks this same icon again.
            item.phase = Phase.WAITING
            publish()
            val delays = policy.retryDelaysMs
            // After try 1 the wait is 500 ms, after try 2 it is 1 500 ms, and after try 3 or later
            // it stays at 3 000 ms. An empty list means the retry comes at once.
            val delay = if (delays.isEmpty()) 0L else delays[min(item.attempts - 1, delays.size - 1)]
            later(delay) { step() }
        }
    }

    /**
     * Arm an action for later.
     *
     * Tracked in `pending` so that halting can cancel it; it also does nothing if the queue was
     * halted in the meantime.
     */
    private fun later(ms: Long, then: () -> Unit) {
        val generation = generation
        // Overwrites `pending`; only one follow-up is ever armed, because each chain schedules its
        // next step only after the previous one ran.
        pending = scheduler.schedule(ms) {
            if (generation == this.generation) then()
        }
    }

    private fun newCall(): Int {
        calls += 1
        inflight = calls
        return calls
    }

    private fun publish() {
        val next = build()
        // No callback fires when nothing observable changed.
        if (next == snapshot) return
        // `snapshot` is volatile, so a thread other than the queue's can read the latest copy.
        snapshot = next
        onChange(next)
    }

    /**
     * An icon is usable when its push succeeded or the drone lists it; it counts as failed only
     * when neither holds.
     */
    private fun build(): Snapshot {
        var uploaded = 0
        var failed = 0
        val usable = HashSet<String>()
        var problem: Problem? = null
        for (item in items) {
            val stored = item.phase == Phase.OK
            if (stored) uploaded++
            if (stored || item.name in remote) {
                usable += item.name
            } else if (item.phase == Phase.FAILED) {
                failed++
            }
            val error = item.error
            // The error is kept through a retry, so a waiting icon with an earlier failure can be
            // the problem. The first such icon in list order wins.
            if (problem == null && error != null && !stored && item.name !in remote) {
                problem = Problem(item.name, error.code, error.text)
            }
        }
        return Snapshot(items.size, uploaded, usable.size, failed, working, problem, usable)
    }

    companion object {
        /** The failure code that earns an icon more attempts. */
        const val BUSY = "UPLOAD_FILE_BUSY"

        /** A push whose callback never came. It is not retried within the round. */
        const val TIMEOUT = "TIMEOUT"
    }
}
