package ch.dravalix.volantisops.pilot.data

/**
 * The state of the link to the server.
 */
sealed class LinkState {
    /** Nothing yet. */
    object Idle : LinkState()

    /** Answering. [latencyMs] is how long the round trip took. */
    data class Ok(val latencyMs: Long) : LinkState()

    /**
     * Not answering.
     *
     * [httpCode] and [retryInS] are 0 unless they are known.
     */
    data class Error(
        val kind: LinkError,
        val detail: String,
        val sinceMs: Long,
        val httpCode: Int = 0,
        val retryInS: Int = 0,
    ) : LinkState()
}
