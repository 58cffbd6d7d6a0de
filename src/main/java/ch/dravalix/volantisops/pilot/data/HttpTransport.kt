package ch.dravalix.volantisops.pilot.data

/** The low-level HTTP GET seam that [HttpTrafficSource] reads through. */
fun interface HttpTransport {
    /** One GET of [url] with [token]; HTTP status codes come back in the [HttpAnswer]. */
    fun get(url: String, token: String): HttpAnswer
}
