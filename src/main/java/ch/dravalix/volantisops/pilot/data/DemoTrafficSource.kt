/*
 * Feeds DemoTraffic from the wall clock. Elapsed time runs from the first read, and the anchor
 * stays pinned to the own position until the pilot strays beyond REANCHOR_M.
 */
package ch.dravalix.volantisops.pilot.data

import ch.dravalix.volantisops.pilot.core.Geo
import org.json.JSONObject
import kotlin.math.max

/**
 * [TrafficSource] over [DemoTraffic]: one instance spans the whole session so
 * the motion clock is continuous, and the anchor re-pins only when the pilot
 * moves further than [DemoTraffic.REANCHOR_M]. A wall clock that goes backwards
 * restarts the motion clock.
 */
class DemoTrafficSource(
    private val aircraft: () -> OwnPosition?,
    private val wallMs: () -> Long = System::currentTimeMillis
) : TrafficSource {

    /**
     * 0 means not started; the first read sets it and reset clears it.
     */
    private var startMs = 0L
    private var anchor: DemoTraffic.Anchor? = null

    @Synchronized
    fun reset() { startMs = 0L; anchor = null }

    @Synchronized
    fun runningMs(): Long = if (startMs == 0L) 0L else max(0L, wallMs() - startMs)

    @Synchronized
    override fun read(token: String, query: StatusQuery): JSONObject {
        val now = wallMs()
        // The time is re-zeroed, so the next status is computed at 0 s.
        if (startMs == 0L || now < startMs) startMs = now
        val own = aircraft()
        var a = anchor
        // If there is no own position, the last anchor is kept; if none was ever set, FALLBACK is
        // used.
        if (own != null && (a == null || Geo.relative(
                a.lat, a.lon, null, own.lat, own.lon, null).distM > DemoTraffic.REANCHOR_M)
        ) {
            a = DemoTraffic.Anchor(own.lat, own.lon)
            anchor = a
        }
        return DemoTraffic.status(
            anchor ?: DemoTraffic.FALLBACK, own, (now - startMs) / 1000.0
        )
    }
}
