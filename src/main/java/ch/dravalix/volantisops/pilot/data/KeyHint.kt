/*
 * Names what the link state implies about the pilot's key, for KeyGate to act on.
 */
package ch.dravalix.volantisops.pilot.data

/** What the link state says about the current key. */
enum class KeyHint {
    /** No evidence either way, or nothing to guard. */
    NONE,
    /** Monitoring, but the link hasn't answered yet. */
    PENDING,
    /** The link is up: the server accepted the key. */
    WORKS,
    /** The server refused the key. */
    REFUSED,
    /** The key's plan doesn't cover the request. */
    NOT_PRO;

    companion object {
        /** Maps the monitoring flag and the link state to a hint. */
        fun of(monitoring: Boolean, link: LinkState): KeyHint = when {
            // The monitoring check comes first, so an error link still yields NONE when not
            // monitoring. Errors other than UNAUTHORIZED and PLAN also yield NONE.
            !monitoring -> NONE
            link is LinkState.Idle -> PENDING
            link is LinkState.Ok -> WORKS
            link is LinkState.Error && link.kind == LinkError.UNAUTHORIZED -> REFUSED
            link is LinkState.Error && link.kind == LinkError.PLAN -> NOT_PRO
            else -> NONE
        }
    }
}
