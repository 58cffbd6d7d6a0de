/*
 * Reduces a TrafficState to one Feed value, checking the link first and then the snapshot.
 */
package ch.dravalix.volantisops.pilot.data

/**
 * The two sides the connection view tells apart. "Feed down" means the CLIENT
 * lost the link to the SERVER; "no receiver online" means the link to the
 * SERVER is fine and no receiver is reporting — a different condition with a
 * different remedy. Derived, not stored.
 */
enum class Feed {
    /** First poll hasn't returned. */
    WAITING,
    /** Polls succeeding. */
    LIVE,
    /** Polls failing, but an earlier snapshot is still on hand. */
    STALE,
    /** Transient link error: the server is unreachable. */
    DOWN,
    /** Non-transient error: reachable, won't answer. */
    REFUSED,
    /** Link to the server is up; no receiver is online. */
    NO_RECEIVER;

    /** No current traffic reaches the pilot; STALE is not blind. */
    val blind: Boolean get() = this == DOWN || this == REFUSED || this == NO_RECEIVER

    companion object {
        fun of(state: TrafficState): Feed {
            val link = state.link
            return when (link) {
                is LinkState.Idle -> WAITING
                is LinkState.Error -> when {
                    // This check comes first, so any error with an earlier snapshot reads as
                    // STALE, whether or not the error is transient.
                    state.snapshot != null -> STALE
                    PollCycle.isTransient(link.kind) -> DOWN
                    else -> REFUSED
                }
                is LinkState.Ok -> when {
                    // A null snapshot or a false flag falls through to LIVE.
                    state.snapshot?.noReceiverOnline == true -> NO_RECEIVER
                    else -> LIVE
                }
            }
        }
    }
}
