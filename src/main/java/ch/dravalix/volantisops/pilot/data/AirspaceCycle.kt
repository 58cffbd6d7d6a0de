/*
 * Decides, one step at a time, when to ask the source for the local airspace picture and which
 * phase and answer to show. Each step handles the enable flag and key first, drops an answer older
 * than keepMs, and consults the key gate; only after the gate passes and a fix exists does due
 * decide whether ask sends a request. A success keeps the answer with both clocks and schedules
 * the next period, while a failure records why and how long to wait. Callers shrink the point cap
 * with tooLarge, and reset also clears the key and cap that forget keeps.
 */
package ch.dravalix.volantisops.pilot.data

/**
 * The airspace policy on its own: when the local flight-rule picture is asked
 * for, how long an answer is kept, when the position has moved enough to be
 * worth asking again, what a failure or a gate refusal leaves shown, and how a
 * "too large" answer is met by asking for fewer points.
 *
 * One instance, fed by one [step] at a time. Only the point cap is also read
 * from outside, through [points], so it is the only field published.
 */
class AirspaceCycle(
    private val source: AirspaceSource,
    private val gate: KeyGate,
    private val mono: () -> Long,
    private val wall: () -> Long,
    private val policy: Policy = Policy(),
) {
    /** What one [step] is asked with. */
    class Input(
        val enabled: Boolean,
        val token: String,
        val position: OpsPosition?,
        val radiusM: Int,
        val hint: KeyHint,
    )

    /**
     * All durations are milliseconds on the monotonic clock; movedM is metres and applies both to
     * re-asking and to marking a kept answer as stand-off.
     */
    data class Policy(
        val periodMs: Long = 60_000,
        val movedM: Double = 500.0,
        val keepMs: Long = 600_000,
        val minGapMs: Long = 5_000,
        val retryMs: Long = 20_000,
        val refusedMs: Long = 600_000,
        val rateMinMs: Long = 60_000,
        val rateMaxMs: Long = 900_000,
        /** Where the "too large" retry stops shrinking the point cap. */
        val minPoints: Int = HttpAirspaceSource.MIN_POINTS,
    )

    /**
     * atMono drives expiry and scheduling, while atWall is only passed on for display as
     * answerAtWall.
     */
    private class Kept(
        val answer: Airspace,
        val atMono: Long,
        val atWall: Long,
        val askedFor: OpsPosition,
    )

    /**
     * Stores the question as it was asked, so due can tell whether radius, cap or position has
     * changed since.
     */
    private class Attempt(
        val atMono: Long,
        val position: OpsPosition,
        val radiusM: Int,
        val maxPoints: Int?,
    )

    val points: Int?
        get() = maxPoints
    /** The point cap the next request is asked with; also read from outside the worker. */
    @Volatile private var maxPoints: Int? = null

    private var kept: Kept? = null
    private var last: Attempt? = null
    /**
     * Long.MIN_VALUE makes now >= nextAskMono true for any clock value, so the next request waits
     * only on minGapMs.
     */
    private var nextAskMono: Long = Long.MIN_VALUE
    private var failure: OpsFailure? = null
    private var failureFromHint = false
    private var token = ""

    fun step(input: Input): AirspaceState {
        if (!input.enabled) {
            // OFF wipes what was kept rather than freezing it.
            forget()
            return AirspaceState.OFF
        }
        val key = input.token.trim()
        if (key != token) {
            forget()
            token = key
        }
        if (key.isEmpty()) return state(input, AirspacePhase.NO_KEY)

        val now = mono()
        // An answer is dropped once keepMs has passed since it arrived, even if asking keeps
        // failing; with the default 600000, an answer received at 1000 is gone at 601000.
        if (kept?.let { now - it.atMono >= policy.keepMs } == true) kept = null

        when (gate.verdict(key, ROUTE, input.hint, now)) {
            KeyGate.Block.KEY_REFUSED ->
                return refusedByTraffic(input, LinkError.UNAUTHORIZED)
            KeyGate.Block.NOT_PRO ->
                return refusedByTraffic(input, LinkError.PLAN)
            KeyGate.Block.CLOSED -> {
                // The gate's reason is only reported when no failure of our own is held.
                val closedBy = gate.closedBy
                // With a failure of our own already held, that failure stays shown instead of the
                // gate's reason.
                return if (failure == null && closedBy != null) refusedByTraffic(input, closedBy) else state(input)
            }
            KeyGate.Block.WAIT_TRAFFIC ->
                return state(input)
            null -> Unit
        }

        // The gate lets the key through again: a refusal that only the gate
        // reported no longer holds, and asking may start at once.
        if (failureFromHint) {
            failure = null
            failureFromHint = false
            nextAskMono = Long.MIN_VALUE
        }

        // Without a fix nothing is asked, and the state reports NO_POSITION or STALE.
        val fix = input.position ?: return state(input)
        if (due(fix, input.radiusM, now)) ask(key, fix, input.radiusM, input.hint, now)
        return state(input)
    }

    /** Halves the point cap for the next request. `false` once the cap is
     *  already at [Policy.minPoints] and nothing smaller is left to ask. */
    fun tooLarge(): Boolean {
        // A null cap counts as 4000, so repeated calls give 2000, 1000, 500, 250, then 200 because
        // 125 is raised to minPoints, and then false.
        val cap = maxPoints ?: HttpAirspaceSource.DEFAULT_POINTS
        if (cap <= policy.minPoints) return false
        maxPoints = (cap / 2).coerceAtLeast(policy.minPoints)
        return true
    }

    /** Forgets everything, including the key and the point cap. */
    fun reset() {
        forget()
        token = ""
        maxPoints = null
    }

    private fun due(fix: OpsPosition, radiusM: Int, now: Long): Boolean {
        val prev = last ?: return true
        // last is set before each request, so this gap also applies after a failed request,
        // however fast the failure comes back.
        if (now - prev.atMono < policy.minGapMs) return false
        if (now >= nextAskMono) return true
        // Inside the period only a changed question is worth a request:
        // another radius, another cap, or a fix that moved far enough.
        return radiusM != prev.radiusM ||
            maxPoints != prev.maxPoints ||
            prev.position.distanceTo(fix) > policy.movedM
    }

    private fun ask(key: String, fix: OpsPosition, radiusM: Int, hint: KeyHint, now: Long) {
        val askedPoints = maxPoints
        // The cap is read once so that the attempt and the query use the same value even if
        // tooLarge changes it during the call.
        last = Attempt(now, fix, radiusM, askedPoints)
        try {
            val airspace = source.read(key, AirspaceQuery(fix.lat, fix.lon, radiusM, askedPoints))
            // The clock is read after the request, so a slow call is not
            // already older than its own answer when it arrives.
            val ts = mono()
            kept = Kept(airspace, ts, wall(), fix)
            failure = null
            failureFromHint = false
            nextAskMono = ts + policy.periodMs
            gate.accepted(key, ROUTE)
        } catch (e: StatusException) {
            val ts = mono()
            var accountRefusal = true
            // The wait decides nextAskMono; only a changed question can bring a request earlier,
            // and never within minGapMs.
            val wait = when (e.kind) {
                LinkError.REDIRECT -> {
                    accountRefusal = false
                    policy.refusedMs
                }
                LinkError.RATE_LIMITED -> {
                    accountRefusal = false
                    (e.retryAfterS * 1000L).coerceIn(policy.rateMinMs, policy.rateMaxMs)
                }
                // A refused key drops what was kept and is reported to the gate.
                LinkError.UNAUTHORIZED, LinkError.PLAN, LinkError.NO_KEY -> {
                    kept = null
                    gate.refused(key, ROUTE, hint, ts,
                        if (e.kind == LinkError.PLAN) LinkError.PLAN else LinkError.UNAUTHORIZED)
                    // accountRefusal stays true only for UNAUTHORIZED on a key hinted as WORKS,
                    // and for NOT_FOUND, which never sets it false.
                    accountRefusal = e.kind == LinkError.UNAUTHORIZED && hint == KeyHint.WORKS
                    policy.refusedMs
                }
                LinkError.NOT_FOUND -> policy.refusedMs
                // Any other 4xx waits a full period; everything else retries sooner.
                else -> {
                    accountRefusal = false
                    // For example, an unmapped 429 with no kind of its own waits periodMs, and a
                    // 503 retries after retryMs.
                    if (e.httpCode in 400..499) policy.periodMs else policy.retryMs
                }
            }
            // failureFromHint is cleared, so a later gate pass does not erase this failure or its
            // wait.
            failure = OpsFailure(e.kind, e.detail, e.httpCode, wall(), accountRefusal)
            failureFromHint = false
            nextAskMono = ts + wait
        }
    }

    /** The account gate withheld this key: drop what was kept and report the
     *  gate's reason, unless that same reason from the gate is already held. */
    private fun refusedByTraffic(input: Input, kind: LinkError): AirspaceState {
        kept = null
        // Returning early keeps the original failure and its wall time rather than stamping a new
        // one on each step.
        if (failureFromHint && failure?.kind == kind) {
            failureFromHint = true
            return state(input)
        }
        // Gate refusals carry no detail and HTTP code 0 because no request was made.
        failure = OpsFailure(kind, "", 0, wall())
        failureFromHint = true
        return state(input)
    }

    private fun state(input: Input, forced: AirspacePhase? = null): AirspaceState {
        val held = kept
        val fix = input.position
        // Stale once there is no fix, or the fix has moved too far from where
        // the kept answer was asked for.
        val moved = held != null &&
            (fix == null || held.askedFor.distanceTo(fix) > policy.movedM)
        val phase = forced ?: when {
            // A kept answer is LIVE only with no failure held and a fix within movedM; otherwise
            // it is still shown, but as STALE.
            held != null -> if (failure == null && !moved) AirspacePhase.LIVE else AirspacePhase.STALE
            failure != null -> AirspacePhase.UNAVAILABLE
            fix == null -> AirspacePhase.NO_POSITION
            else -> AirspacePhase.WAITING
        }
        // With nothing kept, answer and askedFor are null and answerAtWall is 0.
        return AirspaceState(
            phase = phase,
            answer = held?.answer,
            receivedWallMs = held?.atWall ?: 0,
            askedFor = held?.askedFor,
            position = fix,
            radiusM = input.radiusM,
            moved = moved,
            failure = failure,
        )
    }

    /**
     * The key and point cap survive, so a re-enabled cycle keeps the cap reached through tooLarge.
     */
    private fun forget() {
        kept = null
        last = null
        nextAskMono = Long.MIN_VALUE
        failure = null
        failureFromHint = false
    }

    companion object {
        const val ROUTE = "airspace"
    }
}
