/*
 * Chooses the wait before the next poll from the last outcome. Its only state is a count of
 * consecutive network or server failures, which every other outcome and reset clear.
 */
package ch.dravalix.volantisops.pilot.data

import kotlin.math.max

/**
 * The shared backoff policy of the poller: rate limits wait the server's retry
 * advice, at least 60 s and at most 15 min; auth failures wait 2 min; network
 * and server failures double the interval up to a 15 s ceiling (never below the
 * poll interval); configuration failures wait 30 s. Pure, so the policy is
 * testable without the clock.
 */
class PollBackoff {
    private var networkFailures = 0

    fun reset() { networkFailures = 0 }

    fun onSuccess(pollMs: Long): Long {
        networkFailures = 0
        return pollMs
    }

    fun onError(kind: LinkError, retryAfterS: Int, pollMs: Long): Long = when (kind) {
        LinkError.NETWORK, LinkError.SERVER -> {
            // With pollMs 2000, failures one to four give shifts 0 to 3: 2000, 4000, 8000, then
            // 16000 clamped to 15000 ms. If pollMs exceeds 15000, both bounds equal pollMs, so the
            // delay stays pollMs. The cap of 8 bounds the shift.
            val shift = networkFailures.coerceAtMost(8)
            networkFailures++
            (pollMs shl shift).coerceIn(pollMs, max(pollMs, NETWORK_MAX_MS))
        }
        LinkError.RATE_LIMITED -> {
            networkFailures = 0
            // retryAfterS 0 gives 60000 ms; 3600 is cut to 900 s, giving 900000 ms.
            max(retryAfterS, RATE_LIMIT_MIN_S).coerceAtMost(RATE_LIMIT_MAX_S) * 1000L
        }
        LinkError.UNAUTHORIZED -> {
            networkFailures = 0
            UNAUTHORIZED_MS
        }
        // No key or a deployment without the endpoint: ask rarely.
        LinkError.NO_KEY, LinkError.PLAN, LinkError.NOT_FOUND,
        LinkError.REDIRECT, LinkError.NOT_STATUS -> {
            networkFailures = 0
            CONFIG_MS
        }
    }

    companion object {
        const val NETWORK_MAX_MS = 15_000L
        const val RATE_LIMIT_MIN_S = 60
        const val RATE_LIMIT_MAX_S = 15 * 60
        const val UNAUTHORIZED_MS = 120_000L
        const val CONFIG_MS = 30_000L
    }
}
