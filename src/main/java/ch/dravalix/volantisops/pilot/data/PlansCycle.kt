/*
 * Runs the plans panel as a loop that its owner drives by calling step repeatedly. Each trip
 * checks the enable flag and the key, drops plans kept from another day, and asks the shared
 * KeyGate whether this route may read. Only when the gate allows does due decide, from the last
 * attempt and the scheduled times, whether ask performs one source.read. Every trip ends by
 * building a PlansState from the kept answer and the current failure. refresh only sets a volatile
 * flag that the next read clears.
 */
package ch.dravalix.volantisops.pilot.data

/**
 * Decision loop for the plans panel: chooses when to ask, what to keep
 * showing, and which failure of the current read wins, over a monotonic clock
 * and the current inputs.
 *
 * The **refresh control** does not place a new call — it only asks the next [step]
 * to perform the read, with the normal spacing and holds still applied, so a
 * press never turns into a rapid loop.
 *
 * All rejection paths ([KeyGate.Block]) place no read here. A past failure stays
 * visible in that no-call state.
 */
class PlansCycle(
    private val source: PlansSource,
    private val gate: KeyGate,
    private val mono: () -> Long,
    private val wall: () -> Long,
    private val today: () -> String,
    private val policy: Policy = Policy(),
) {
    /**
     * All values are milliseconds on the mono clock. For example, a rate-limit hint of 5 s becomes
     * 5000 and is raised to 60000, while a hint of 2000 s is cut to 900000.
     */
    data class Policy(
        /** Steady period of reads. */
        val periodMs: Long = 300_000,
        /** Hard spacing between any two reads. */
        val minGapMs: Long = 10_000,
        /** Retry after a failure that is not a 4xx. */
        val retryMs: Long = 30_000,
        /** Pause after a refusal, a 404 or a redirect. */
        val refusedMs: Long = 600_000,
        /** Rate limit: the server's retry hint, kept within these bounds. */
        val rateMinMs: Long = 60_000,
        val rateMaxMs: Long = 900_000,
    )

    /**
     * One trip of the loop: the current inputs of the panel. The key is read
     * fresh at every trip.
     */
    class Input(
        /** Show the section at all. */
        val enabled: Boolean,
        /** The signed-in key. */
        val token: String,
        /** The current position, ONE value for the whole iteration (null = not available). */
        val position: OpsPosition?,
        /** The current aircraft serial, ONE value for the whole iteration. */
        val serial: String?,
        val hint: KeyHint,
    )

    /**
     * Stores the start of the last read. due uses atMono for the hard spacing, and hadPosition and
     * serial to spot changed inputs.
     */
    private class Attempt(val atMono: Long, val hadPosition: Boolean, val serial: String?)

    /**
     * Holds the last successful answer, its wall time, the day from today(), and whether a serial
     * or position was sent. state copies these fields out.
     */
    private class Kept(
        val answer: FlightPlans,
        val atWall: Long,
        val day: String,
        val withSerial: Boolean,
        val withPosition: Boolean,
    )

    private var last: Attempt? = null
    /**
     * Long.MIN_VALUE means a read is due at once and no hold applies. forget restores both values.
     */
    private var nextAskMono: Long = Long.MIN_VALUE
    private var holdUntilMono: Long = Long.MIN_VALUE
    private var kept: Kept? = null
    private var failure: OpsFailure? = null
    /**
     * True when failure came from the gate through refusedByTraffic rather than from a read here.
     * step uses it to withdraw that failure once the gate lets the key through.
     */
    private var failureFromHint = false

    /**
     * The "refresh now" flag. Written from the UI side, read and reset by the
     * loop when a read is placed.
     */
    @Volatile
    private var refreshAsked = false

    /**
     * The last trimmed key. A different key wipes all state, so "abc " followed by "abc" counts as
     * the same key.
     */
    private var token = ""

    /**
     * The refresh control: ask again on the next [step]. The spacing between
     * reads and any hold are respected (see [due]).
     */
    fun refresh() { refreshAsked = true }

    fun step(input: Input): PlansState {
        if (!input.enabled) {
            forget(); return PlansState.OFF
        }
        val key = input.token.trim()
        if (key != token) {
            forget(); token = key
        }
        if (key.isEmpty()) return state(PlansPhase.NO_KEY)

        // now is read once and passed to both the gate and due, so both judge the same instant.
        val now = mono()

        // A new day invalidates the kept plans.
        kept?.let { if (it.day != today()) { kept = null; nextAskMono = Long.MIN_VALUE } }

        // The shared access gate decides whether this route may read at all.
        when (gate.verdict(key, ROUTE, input.hint, now)) {
            KeyGate.Block.KEY_REFUSED -> return refusedByTraffic(LinkError.UNAUTHORIZED)
            KeyGate.Block.NOT_PRO -> return refusedByTraffic(LinkError.PLAN)
            KeyGate.Block.WAIT_TRAFFIC -> return state()  // quiet: no row
            KeyGate.Block.CLOSED -> {
                // If the shared gate was closed by a refusal (possibly from
                // another route), mirror that refusal unless a failure is
                // already shown.
                val seen = gate.closedBy
                // An existing failure stays on screen instead of being replaced by the refusal
                // that closed the gate.
                if (failure == null && seen != null) return refusedByTraffic(seen)
                return state()
            }
            null -> Unit
        }

        // The gate lets the key through again: the failure taken from the gate withdraws.
        if (failureFromHint) {
            // Clearing the schedule makes the next read due at once, though the minGapMs spacing
            // from the last attempt still applies.
            failure = null; failureFromHint = false
            nextAskMono = Long.MIN_VALUE; holdUntilMono = Long.MIN_VALUE
        }

        // due and ask receive the same normalised serial, so the comparison with the last attempt
        // uses the value that was sent.
        val serial = HttpPlansSource.serial(input.serial)
        if (due(input.position != null, serial, now)) ask(key, input.position, serial, input.hint, now)
        return state()
    }

    /** Sign-out / a key change / the removal of the section: forget everything. */
    fun reset() { forget(); token = "" }

    /**
     * The checks run in order, and spacing and hold come before everything else. For example, with
     * the last attempt at 100000 and now at 105000, the result is false even if refresh was asked.
     * The flag stays set, so a step at 110000 reads.
     */
    private fun due(hasPosition: Boolean, serial: String?, now: Long): Boolean {
        val at = last ?: return true
        // Hard spacing — also for the refresh control.
        if (now - at.atMono < policy.minGapMs) return false
        // A hold after a failed read pauses all reads, the refresh control included.
        if (now < holdUntilMono) return false
        // The planned time for the next read has come.
        if (now >= nextAskMono) return true
        // The refresh control asked for a read.
        if (refreshAsked) return true
        // Another serial — as fast as the spacing allows.
        if (serial != null && serial != at.serial) return true
        // The position arrived after the last attempt without one.
        return hasPosition && !at.hadPosition
    }

    private fun ask(key: String, position: OpsPosition?, serial: String?, hint: KeyHint, now: Long) {
        // last is set before the read, so a failed read still counts toward the spacing.
        last = Attempt(now, position != null, serial)
        refreshAsked = false                  // the request served — if it was asked
        try {
            val answer = source.read(key, PlansQuery(position?.let { LatLon(it.lat, it.lon) }, serial))
            // The period is counted from the end of the read, not from its start.
            val doneAt = mono()
            kept = Kept(answer, wall(), today(), serial != null, position != null)
            failure = null; failureFromHint = false
            nextAskMono = doneAt + policy.periodMs
            holdUntilMono = Long.MIN_VALUE
            gate.accepted(key, ROUTE)
        } catch (e: StatusException) {
            val failedAt = mono()
            // Whether the next read is also held back until the pause ends.
            var hold = true
            var flagged = false
            val pause = when (e.kind) {
                // An access refusal drops the kept plans and is reported to the gate as PLAN or
                // UNAUTHORIZED, with NO_KEY reported as UNAUTHORIZED. The failure is flagged only
                // for UNAUTHORIZED while the hint says WORKS.
                LinkError.UNAUTHORIZED, LinkError.PLAN, LinkError.NO_KEY -> {
                    kept = null                                   // without access the old cards cannot stay live
                    gate.refused(key, ROUTE, hint, failedAt,
                        if (e.kind == LinkError.PLAN) LinkError.PLAN else LinkError.UNAUTHORIZED)
                    flagged = e.kind == LinkError.UNAUTHORIZED && hint == KeyHint.WORKS
                    policy.refusedMs
                }
                LinkError.NOT_FOUND -> {
                    flagged = true
                    policy.refusedMs
                }
                LinkError.REDIRECT -> policy.refusedMs
                // For example, retryAfterS 120 gives 120000 ms, which lies within the bounds and
                // is kept.
                LinkError.RATE_LIMITED -> (e.retryAfterS * 1000L)
                    .coerceIn(policy.rateMinMs, policy.rateMaxMs)
                else -> {
                    // There is no hold, so refresh, a new serial or a new position can trigger a
                    // read earlier. For example, a 500 at failedAt 0 schedules the next read at
                    // 30000, while a 4xx schedules it at 300000.
                    hold = false
                    if (e.httpCode in 400..499) policy.periodMs else policy.retryMs
                }
            }
            failure = OpsFailure(e.kind, e.detail, e.httpCode, wall(), flagged)
            failureFromHint = false
            nextAskMono = failedAt + pause
            // With a hold, holdUntilMono equals nextAskMono, so nothing in due overrides the
            // pause.
            holdUntilMono = if (hold) nextAskMono else Long.MIN_VALUE
        }
    }

    /**
     * Drops kept plans and records a gate refusal with empty detail and code 0. The same kind from
     * the gate is left as is, so its wall time does not move.
     */
    private fun refusedByTraffic(kind: LinkError): PlansState {
        kept = null
        if (failureFromHint && failure?.kind == kind) {
            // The same refusal is already on screen.
            return state()
        }
        failure = OpsFailure(kind, "", 0, wall())
        failureFromHint = true
        return state()
    }

    /**
     * Without a forced phase: no answer and no failure gives WAITING, failure only gives
     * UNAVAILABLE, answer only gives LIVE, and both give STALE.
     */
    private fun state(forced: PlansPhase? = null): PlansState {
        val kept = kept
        val phase = forced ?: when {
            kept == null -> if (failure == null) PlansPhase.WAITING else PlansPhase.UNAVAILABLE
            failure == null -> PlansPhase.LIVE
            else -> PlansPhase.STALE
        }
        return PlansState(
            phase,
            kept?.answer,
            kept?.atWall ?: 0L,
            failure,
            kept?.withSerial ?: false,
            kept?.withPosition ?: false,
        )
    }

    /**
     * Keeps token and refreshAsked. reset also clears token.
     */
    private fun forget() {
        kept = null
        last = null
        nextAskMono = Long.MIN_VALUE
        holdUntilMono = Long.MIN_VALUE
        failure = null
        failureFromHint = false
    }

    /**
     * ROUTE identifies this loop in every verdict, accepted and refused call to the gate.
     */
    companion object {
        /** The route name inside the shared gate. */
        const val ROUTE = "plans"
    }
}
