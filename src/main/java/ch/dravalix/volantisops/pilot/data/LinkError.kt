package ch.dravalix.volantisops.pilot.data

/**
 * What part of the link failed.
 */
enum class LinkError {
    /** No internet, DNS failed, connection refused. */
    NETWORK,
    /** No key saved: the device has never been armed to this node. */
    NO_KEY,
    /** The key is missing or revoked. Arming again fixes it; retrying does not. */
    UNAUTHORIZED,
    /** Auth passed, but the Volantis Pro layer refused: entitlement inactive, or the
     *  plan belongs to another operator. Distinct from [UNAUTHORIZED] — the key is
     *  valid here, the commercial state is not. */
    PLAN,
    /** The server answered 404. */
    NOT_FOUND,
    /** The pilot is polling too hard. Not a breakage — the countdown is the fix. */
    RATE_LIMITED,
    /** A 5xx: the server broke, but the link itself is up. */
    SERVER,
    /** A redirect answered instead of our verdict, and it is not followed. */
    REDIRECT,
    /** The server answered, but with something that is not the API at all — a proxy
     *  error page, a host that is up with nothing behind it. */
    NOT_STATUS,
}
