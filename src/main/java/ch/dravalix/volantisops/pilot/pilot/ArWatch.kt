/*
 * Picks at most one HUD notice per tick and holds soft notices back until the same kind has
 * persisted for the grace period. Callers pass check a timestamp and an Input on each tick.
 * candidate chooses the highest-priority notice, and pending and sinceMs remember which notice
 * class is aging and since when. Disabled AR, no candidate, or an alert clears that state through
 * forget, and alerts are returned at once.
 */
package ch.dravalix.volantisops.pilot.pilot

/**
 * Time grace for the pilot's AR warnings: a notice is only shown once it has persisted.
 *
 * Each notice kind has to hold for `graceMs` before it is shown, and a different kind resets the
 * timer. When AR is disabled nothing is shown. Hard alert states bypass the grace.
 */
class ArWatch(private val graceMs: Long = GRACE_MS) {

    /** Inputs observed on one tick. */
    data class Input(
        val enabled: Boolean,
        val wanted: Int,
        val noAltitude: Int,
        val waitingIcons: Boolean,
        val withoutIcons: Boolean,
        val configured: Boolean,
        val confirmed: Int,
        val alert: Boolean = false,
        val silent: Boolean = false,
        val error: String? = null,
    )

    /** At most one notice, ready to paint on the HUD. */
    sealed class Notice {
        /** A hard-alert failure; bypasses the grace. */
        data class Failed(val text: String) : Notice()
        object Silent : Notice()
        object WaitingIcons : Notice()
        object NotConfigured : Notice()
        object NotConfirmed : Notice()
        data class NoAltitude(val count: Int) : Notice()
        object WithoutIcons : Notice()
    }

    // Which candidate is currently being aged, and since when.
    private var pending: Class<out Notice>? = null
    /**
     * Only meaningful while pending is non-null.
     */
    private var sinceMs: Long = 0L

    /** Feed one tick; returns the notice to show now, or null when there is none or it is still in the grace. */
    fun check(nowMs: Long, i: Input): Notice? {
        // AR off: no notice at all.
        if (!i.enabled) return forget()

        // Hard alerts bypass the grace and show immediately.
        if (i.alert) {
            // Clearing here means a soft notice still present after the alert ends starts its
            // grace from zero.
            forget()
            // A null error yields a Failed notice with empty text.
            return if (i.silent) Notice.Silent else Notice.Failed(i.error.orEmpty())
        }

        val candidate = candidate(i) ?: return forget()
        // Compares classes, not values, so NoAltitude with a changing count keeps aging. First
        // seen at 1000 with the default grace, it is returned from 16000 on.
        if (candidate.javaClass != pending) {
            pending = candidate.javaClass
            sinceMs = nowMs
        }
        return if (nowMs - sinceMs >= graceMs) candidate else null
    }

    /** Drop any pending candidate. */
    fun reset() { forget() }

    /**
     * Always returns null, so callers can return its result directly.
     */
    private fun forget(): Notice? {
        pending = null
        sinceMs = 0L
        return null
    }

    /** The first notice the state asks for, in priority order; null when there is nothing to warn about. */
    private fun candidate(input: Input): Notice? = when {
        // Warnings that only apply when there is a watched plan.
        input.wanted > 0 && input.waitingIcons -> Notice.WaitingIcons
        // Branch order sets priority: waiting icons outrank the configuration and confirmation
        // checks.
        input.wanted > 0 && !input.configured -> Notice.NotConfigured
        input.wanted > 0 && input.confirmed == 0 -> Notice.NotConfirmed
        // Altitude-gap warning is shown even without a watched plan.
        input.noAltitude > 0 -> Notice.NoAltitude(input.noAltitude)
        input.wanted > 0 && input.withoutIcons -> Notice.WithoutIcons
        else -> null
    }

    companion object {
        /** How long a notice must persist before it is shown. */
        const val GRACE_MS = 15_000L
    }
}
