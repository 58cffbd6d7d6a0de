package ch.dravalix.volantisops.pilot.data

/**
 * Outcome of a restriction lookup. Only `UNAVAILABLE` is a fault; an absent
 * endpoint is `NOT_PUBLISHED`.
 */
enum class DabsStatus {
    /** Shape delivered. */
    OK,
    /** Service answered, no shape at all — "none signalled". */
    NONE,
    /** Endpoint absent on this system — not a failure. */
    NOT_PUBLISHED,
    /** Transport down or an endpoint fault. */
    UNAVAILABLE
}
