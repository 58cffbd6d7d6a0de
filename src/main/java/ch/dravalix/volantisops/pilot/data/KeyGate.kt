/*
 * Throttles keyed polls using what earlier responses said about the key. Callers ask verdict
 * before a poll and report the outcome through refused or accepted. All three first pass through
 * sameKey, so a new token clears every close and the pending clock before anything else is judged.
 * Times are caller-supplied monotonic milliseconds, and Long.MIN_VALUE marks a close or clock that
 * isn't set.
 */
package ch.dravalix.volantisops.pilot.data

/**
 * Decides whether a keyed poll may go out. It remembers what the server said about the
 * current key — for every route, or for one route while the key is known to work — for
 * [closedMs], and gives a freshly started monitor [pendingMs] before polling. A different
 * key resets everything.
 */
class KeyGate(
    private val closedMs: Long = 10 * 60_000L,
    private val pendingMs: Long = 10_000L,
) {
    private var token = ""
    private var allUntil = Long.MIN_VALUE
    private val routeUntil = HashMap<String, Long>()
    private var pendingSince = Long.MIN_VALUE

    /** Why every route is closed, or null while open. */
    @Volatile var closedBy: LinkError? = null
        private set

    /** Why [verdict] holds a poll back. */
    enum class Block { WAIT_TRAFFIC, KEY_REFUSED, NOT_PRO, CLOSED }

    /** Returns null when the poll may go out. */
    @Synchronized
    fun verdict(token: String, route: String, hint: KeyHint, monoMs: Long): Block? {
        sameKey(token)
        when (hint) {
            KeyHint.REFUSED -> return Block.KEY_REFUSED
            KeyHint.NOT_PRO -> return Block.NOT_PRO
            KeyHint.WORKS -> open()
            KeyHint.PENDING, KeyHint.NONE -> {}
        }
        if (hint == KeyHint.PENDING) {
            if (pendingSince == Long.MIN_VALUE) pendingSince = monoMs
            // With pendingMs 10000, the first PENDING at 5000 starts the clock, and polls wait
            // until 15000. Any hint other than REFUSED or NOT_PRO, which return earlier, resets
            // the clock for the next PENDING.
            if (monoMs - pendingSince < pendingMs) return Block.WAIT_TRAFFIC
        } else {
            pendingSince = Long.MIN_VALUE
        }
        if (monoMs < allUntil) return Block.CLOSED
        closedBy = null // the close over every route has expired
        val perRoute = routeUntil[route]
        return if (perRoute == null || monoMs >= perRoute) null else Block.CLOSED
    }

    /** Closes the route, or every route while the key isn't known to work, for [closedMs]. */
    @Synchronized
    fun refused(token: String, route: String, hint: KeyHint, monoMs: Long, kind: LinkError) {
        sameKey(token)
        // With closedMs 600000, a refusal at 1000 closes until 601000. Only this route is closed
        // while the key works; otherwise every route is closed, and the reason is kept in
        // closedBy.
        if (hint == KeyHint.WORKS) routeUntil[route] = monoMs + closedMs
        else { allUntil = monoMs + closedMs; closedBy = kind }
    }

    @Synchronized
    fun accepted(token: String, route: String) {
        sameKey(token)
        routeUntil.remove(route)
        open()
    }

    private fun open() { allUntil = Long.MIN_VALUE; closedBy = null }

    private fun sameKey(token: String) {
        if (token == this.token) return
        this.token = token
        open()
        routeUntil.clear()
        pendingSince = Long.MIN_VALUE
    }
}
