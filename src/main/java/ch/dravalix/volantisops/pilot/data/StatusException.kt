/*
 * Turns a classified link failure into an IOException, so ordinary I/O handling catches it while
 * callers can still read the kind, HTTP status and retry delay.
 */
package ch.dravalix.volantisops.pilot.data

import java.io.IOException

/**
 * I/O failure carrying a classified [LinkError] kind, an optional detail and HTTP status.
 */
class StatusException(
    val kind: LinkError,
    val detail: String = "",
    val httpCode: Int = 0,
    /** Retry delay in seconds, 0 when absent. */
    val retryAfterS: Int = 0,
    cause: Throwable? = null,
) : IOException(
    buildString {
        append(kind.toString())
        /**
         * A kind printing as K with code 503 and detail "busy" gives "K (HTTP 503): busy".
         */
        if (httpCode > 0) append(" (HTTP ").append(httpCode).append(')')
        if (detail.isNotBlank()) append(": ").append(detail)
    },
    cause,
)
