package ch.dravalix.volantisops.pilot.data

/** One HTTP response as [HttpTransport.get] returns it. */
class HttpAnswer(
    val code: Int,
    val body: String,
    /** The `Location` header of a redirect, or null. */
    val location: String? = null,
    /** Seconds from a `Retry-After` header, or 0. */
    val retryAfterS: Int = 0,
)
