/*
 * Runs one poll and turns the outcome into a TrafficState plus the delay before the next run. The
 * retained snapshot, backoff count and error start persist between calls, so each result depends
 * on earlier runs until reset. A success clears the error start and backoff count and stores the
 * new snapshot. Any failure is wrapped as a StatusException, backed off, and built into an error
 * state that may carry the last snapshot.
 */
package ch.dravalix.volantisops.pilot.data

/**
 * One polling step, fully testable without the poller: query from the current
 * inputs, fetch, parse, stamp the answer against receipt time, merge with the
 * aircraft, classify failures, choose the next interval.
 */
class PollCycle(private val source: TrafficSource = HttpTrafficSource()) {

    private val memory = SnapshotMemory()
    private val backoff = PollBackoff()
    private val merge = TrafficMerge()
    /**
     * Wall time of the first failure in the current run of failures; 0 means none, and the first
     * error after a success sets it.
     */
    private var errorSinceMs = 0L

    /** Forgets the backoff, the retained snapshot and the error start. */
    fun reset() {
        memory.forget()
        backoff.reset()
        errorSinceMs = 0L
    }

    class Result(val state: TrafficState, val delayMs: Long)

    fun run(
        token: String,
        aircraft: OwnPosition?,
        settings: MergeSettings,
        pollMs: Long,
        wallMs: () -> Long = { System.currentTimeMillis() },
        monoMs: () -> Long = { System.nanoTime() / 1_000_000L },
        aircraftSerial: String? = null,
    ): Result {
        // Read from the monotonic clock, so the latency reported in LinkState.Ok is unaffected by
        // wall-clock changes.
        val start = monoMs()
        return try {
            val query = query(aircraft, settings)
            val body = source.read(token, query)
            val receipt = wallMs()
            val snapshot = StatusParser.parse(body, receipt)
            errorSinceMs = 0L
            memory.remember(snapshot)
            val linkState = LinkState.Ok(monoMs() - start)
            val state = merge.build(snapshot, linkState, aircraft, settings, receipt, aircraftSerial)
            Result(state, backoff.onSuccess(pollMs))
        } catch (e: Exception) {
            // Anything else, including parse errors from StatusParser, counts as NETWORK, so it
            // backs off like one and may keep the retained snapshot.
            val error = e as? StatusException
                ?: StatusException(LinkError.NETWORK, HttpTrafficSource.describe(e), cause = e)
            val receipt = wallMs()
            if (errorSinceMs == 0L) errorSinceMs = receipt
            val delay = backoff.onError(error.kind, error.retryAfterS, pollMs)
            // Non-transient errors drop the retained snapshot, so later network failures have
            // nothing to recall until a success stores a new one.
            val carried = if (isTransient(error.kind)) memory.recall(receipt) else { memory.forget(); null }
            // With a retained snapshot, retry no later than the normal poll interval.
            val nextDelayMs = if (carried != null) minOf(delay, pollMs) else delay
            val link = LinkState.Error(error.kind, error.detail, errorSinceMs, error.httpCode,
                retryInS = ((nextDelayMs + 500) / 1000).toInt())
            Result(merge.build(carried, link, aircraft, settings, receipt, aircraftSerial), nextDelayMs)
        }
    }

    companion object {
        /** Network and server failures are transient; the last snapshot may ride through them. */
        fun isTransient(kind: LinkError) = kind == LinkError.NETWORK || kind == LinkError.SERVER

        /**
         * Without an aircraft, all position fields are null, so the query carries only the age and
         * limit settings.
         */
        fun query(aircraft: OwnPosition?, settings: MergeSettings) = StatusQuery(
            lat = aircraft?.lat,
            lon = aircraft?.lon,
            altM = aircraft?.altHaeM,
            trackDeg = aircraft?.trackDeg,
            maxAgeS = settings.maxAgeS,
            limit = StatusRequest.limit(settings.maxTargets, settings.allSourcesShown),
        )
    }
}
