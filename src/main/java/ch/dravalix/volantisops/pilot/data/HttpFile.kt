package ch.dravalix.volantisops.pilot.data

/** The file fetched by [HttpDownload.download] — the raw bytes plus the response headers the caller may want. */
class HttpFile(
    val code: Int,
    val bytes: ByteArray,
    /** The `Content-Type` header, or null. */
    val contentType: String? = null,
    /** The `Content-Disposition` header (it may carry the file name), or null. */
    val disposition: String? = null,
    val location: String? = null,
    val retryAfterS: Int = 0,
    /** True when the body exceeded the cap. */
    val tooLarge: Boolean = false,
)
