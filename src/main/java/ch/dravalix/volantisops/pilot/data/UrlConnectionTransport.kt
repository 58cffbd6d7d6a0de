/*
 * Performs HTTP GETs over HttpURLConnection, opening a fresh connection per call and disconnecting
 * it in finally. download returns raw bytes for file fetches and get returns a text body. Both
 * share timeouts, user agent, optional bearer token, no caching, no redirects and capped body
 * reads. Any exception during a call is rethrown as a StatusException with LinkError.NETWORK.
 */
package ch.dravalix.volantisops.pilot.data

import java.net.HttpURLConnection
import java.net.URI

/**
 * Transport on stock [HttpURLConnection], one connection per request.
 */
class UrlConnectionTransport(
    private val connectTimeoutMs: Int = HttpTrafficSource.CONNECT_TIMEOUT_MS,
    private val readTimeoutMs: Int = HttpTrafficSource.READ_TIMEOUT_MS
) : HttpTransport, HttpDownload {

    override fun download(url: String, token: String, maxBytes: Int): HttpFile {
        var conn: HttpURLConnection? = null
        try {
            conn = URI.create(url).toURL().openConnection() as HttpURLConnection
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            conn.requestMethod = "GET"
            conn.useCaches = false // never satisfy a read from cache
            // Redirects are not followed, so a 3xx comes back with its code and Location header
            // for the caller to act on.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty(
                "Accept",
                "application/vnd.google-earth.kml+xml, application/json;q=0.5"
            )
            conn.setRequestProperty("User-Agent", HttpTrafficSource.USER_AGENT)
            if (token.isNotBlank()) conn.setRequestProperty("Authorization", "Bearer $token")

            // Reading responseCode sends the request, and HTTP error statuses come back as codes
            // rather than exceptions.
            val code = conn.responseCode
            val ok = code == HttpURLConnection.HTTP_OK
            // Error bodies are only read up to a small cap.
            val cap = if (ok) maxBytes else HttpTrafficSource.MAX_ERROR_BYTES
            // A null stream yields an empty body instead of failing.
            val bytes = (if (ok) conn.inputStream else conn.errorStream)
                ?.use { HttpTrafficSource.readBytesCapped(it, cap) } ?: ByteArray(0)
            // Overflow can only be seen when the reader hands back more than cap bytes.
            val overflow = bytes.size > cap
            // Retry-After in seconds, clamped to one day; 0 when absent or unreadable.
            val retryAfter = conn.getHeaderField("Retry-After")
                ?.trim()?.toIntOrNull()?.coerceIn(0, 86_400) ?: 0
            // Retry-After "90" becomes 90, 100000 is clamped to 86400, and an HTTP-date form gives
            // 0.
            return HttpFile(
                code = code,
                // An oversized 200 body is dropped and flagged; an oversized error body is cut to the cap.
                bytes = when {
                    !overflow -> bytes
                    // With maxBytes 500000 and 500001 bytes read, the caller gets an empty body
                    // with truncated set.
                    ok -> ByteArray(0)
                    else -> bytes.copyOf(cap)
                },
                contentType = conn.getHeaderField("Content-Type"),
                disposition = conn.getHeaderField("Content-Disposition"),
                location = conn.getHeaderField("Location"),
                retryAfterS = retryAfter,
                tooLarge = overflow && ok
            )
        } catch (e: Exception) {
            // describe(e) supplies the message, and the original exception stays attached as the
            // cause.
            throw StatusException(LinkError.NETWORK, HttpTrafficSource.describe(e), cause = e)
        } finally {
            // Runs on success and failure alike; conn is null only when opening the connection
            // threw.
            conn?.disconnect()
        }
    }

    /**
     * Sends the same request as download but asks for JSON, returns the body as text, and reports
     * no truncation flag.
     */
    override fun get(url: String, token: String): HttpAnswer {
        var conn: HttpURLConnection? = null
        try {
            conn = URI.create(url).toURL().openConnection() as HttpURLConnection
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            conn.requestMethod = "GET"
            conn.useCaches = false
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", HttpTrafficSource.USER_AGENT)
            if (token.isNotBlank()) conn.setRequestProperty("Authorization", "Bearer $token")

            val code = conn.responseCode
            // 1 MB for a 200 body, a small cap for error bodies.
            val cap = if (code == HttpURLConnection.HTTP_OK) HttpTrafficSource.MAX_BODY_BYTES else HttpTrafficSource.MAX_ERROR_BYTES
            val body = (if (code == HttpURLConnection.HTTP_OK) conn.inputStream else conn.errorStream)
                ?.use { HttpTrafficSource.readCapped(it, cap) } ?: ""
            // Retry-After in seconds, clamped to one day; 0 when absent or unreadable.
            val retryAfter = conn.getHeaderField("Retry-After")
                ?.trim()?.toIntOrNull()?.coerceIn(0, 86_400) ?: 0
            return HttpAnswer(
                code = code,
                body = body,
                location = conn.getHeaderField("Location"),
                retryAfterS = retryAfter
            )
        } catch (e: Exception) {
            throw StatusException(LinkError.NETWORK, HttpTrafficSource.describe(e), cause = e)
        } finally {
            conn?.disconnect()
        }
    }
}
