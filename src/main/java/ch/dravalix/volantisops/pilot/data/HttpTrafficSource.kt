/*
 * Polls the traffic status endpoint with the pilot's key and returns the validated status JSON,
 * mapping each failure to a StatusException with a LinkError kind. read builds the URL from the
 * current address with StatusRequest.url and sends it through the HttpTransport. It then handles
 * one redirect hop and checks the code, size, JSON syntax and status shape, in that order. address
 * is the only state kept between calls, and it is volatile so other threads see a committed
 * redirect target. The companion holds the capped readers and the helpers that turn error bodies
 * and exceptions into short display text.
 */
package ch.dravalix.volantisops.pilot.data

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URI
import org.json.JSONObject

/**
 * `GET` of the traffic status with the key, one attempt per call. A redirect is
 * followed at most one hop, and only where [StatusRequest.redirectedAddress] allows
 * it; anything else fails with LinkError.REDIRECT. The followed address is kept for
 * later calls once it answered with a real status body.
 */
class HttpTrafficSource(
    private val transport: HttpTransport = UrlConnectionTransport(),
) : TrafficSource {

    /** The address this call will hit (the followed redirect, once it answered with status). */
    @Volatile
    var address: String = StatusRequest.VOLANTIS_ADDRESS
        private set

    override fun read(token: String, query: StatusQuery): JSONObject {
        val key = token.trim()
        if (key.isEmpty()) {
            // An empty key never reaches the network.
            throw StatusException(LinkError.NO_KEY)
        }
        // current starts at the stored address and is replaced at most once by a redirect target.
        // It cannot become null, because a null redirectedAddress throws.
        var current: String? = address
        var followed = false
        while (true) {
            val at = current!!
            val url = StatusRequest.url(at, query)
            val answer = transport.get(url, key)
            // Trace: a 302 from the stored address is followed to the new base. If that request
            // also answers with a redirect code, followed is already true and read throws REDIRECT
            // with the target's host.
            if (answer.code in REDIRECTS) {
                if (followed) throw StatusException(
                    LinkError.REDIRECT, detail = hostOf(answer.location), httpCode = answer.code,
                )
                current = StatusRequest.redirectedAddress(url, answer.location)
                    ?: throw StatusException(
                        LinkError.REDIRECT, detail = hostOf(answer.location), httpCode = answer.code,
                    )
                followed = true
                continue
            }
            // Any other code, including other 2xx codes, goes through failure.
            if (answer.code != 200) throw failure(answer)
            // The length is counted in chars, and a body longer than the cap is rejected as not a
            // status instead of being parsed.
            if (answer.body.length > MAX_BODY_BYTES) {
                throw StatusException(LinkError.NOT_STATUS)
            }
            val json = try {
                JSONObject(answer.body)
            } catch (e: Exception) {
                throw StatusException(LinkError.NOT_STATUS, cause = e)
            }
            if (!StatusParser.isStatus(json)) {
                // A 200 that isn't the status JSON.
                throw StatusException(LinkError.NOT_STATUS)
            }
            // Commit the followed address only after the body proved to be real status.
            address = at
            return json
        }
    }

    companion object {
        /**
         * 401 and 403 become UNAUTHORIZED and 402 becomes PLAN, the kinds that KeyHint.of reads as
         * REFUSED and NOT_PRO. 500 or any other unlisted code becomes SERVER. The server's error text
         * and its Retry-After seconds go along with the exception.
         */
        internal fun failure(r: HttpAnswer): StatusException {
            val error = errorText(r.body)
            val kind = when (r.code) {
                401, 403 -> LinkError.UNAUTHORIZED
                402 -> LinkError.PLAN
                404 -> LinkError.NOT_FOUND
                429 -> LinkError.RATE_LIMITED
                else -> LinkError.SERVER
            }
            return StatusException(kind, error, r.code, r.retryAfterS)
        }

        const val CONNECT_TIMEOUT_MS = 2000
        const val READ_TIMEOUT_MS = 3000
        const val MAX_BODY_BYTES = 1_000_000
        const val MAX_ERROR_BYTES = 8 * 1024
        const val USER_AGENT = "volantisops-plugin"
        private const val MAX_TEXT = 120

        private val REDIRECTS = setOf(301, 302, 303, 307, 308)

        /**
         * Reads at most [cap]+1 chars of UTF-8 text from [stream], so a body longer
         * than [cap] shows as such without being read whole.
         */
        internal fun readCapped(stream: InputStream, cap: Int): String {
            val reader = InputStreamReader(stream, Charsets.UTF_8).buffered()
            val sb = StringBuilder()
            val buf = CharArray(8 * 1024)
            // Each read asks only for what is left up to cap+1. With cap 10, the first read
            // requests 11 chars and the loop ends at 11. A result longer than cap therefore means
            // the body was too long, while end of stream stops the loop earlier.
            while (sb.length <= cap) {
                val n = reader.read(buf, 0, minOf(buf.size, cap + 1 - sb.length))
                if (n < 0) break
                sb.append(buf, 0, n)
            }
            return sb.toString()
        }

        /** The byte counterpart of [readCapped]: reads at most [cap]+1 bytes from [stream]. */
        internal fun readBytesCapped(stream: InputStream, cap: Int): ByteArray {
            val out = ByteArrayOutputStream(minOf(cap + 1, 64 * 1024))
            val buf = ByteArray(8 * 1024)
            // Same bound as readCapped, with the initial buffer limited to 64 KiB.
            while (out.size() <= cap) {
                val n = stream.read(buf, 0, minOf(buf.size, cap + 1 - out.size()))
                if (n < 0) break
                out.write(buf, 0, n)
            }
            return out.toByteArray()
        }

        /** The first non-blank of `error`, `detail`, `message` in a JSON error body, cleaned; empty otherwise. */
        internal fun errorText(body: String): String {
            val text = try {
                val json = JSONObject(body)
                // Keys are tried in this order and empty values are skipped, so
                // {"error":"","detail":"Bad key"} yields Bad key.
                sequenceOf("error", "detail", "message")
                    .map { json.optString(it, "") }
                    .firstOrNull { it.isNotBlank() }.orEmpty()
            } catch (e: Exception) {
                "" // a non-JSON error body has no text to show
            }
            return clean(text)
        }

        /** Collapses whitespace, trims, and caps the text at [MAX_TEXT] chars. */
        internal fun clean(text: String): String =
            text.replace(Regex("""\s+"""), " ").trim().take(MAX_TEXT)

        /** The exception's class name and message, cleaned for display. */
        internal fun describe(e: Exception): String {
            // A blank message leaves just the simple class name, such as IOException, instead of
            // "IOException: ".
            val message = e.message
            return clean(
                if (message.isNullOrBlank()) e::class.java.simpleName
                else "${e::class.java.simpleName}: $message"
            )
        }

        /** The host of a redirect target, or empty. */
        private fun hostOf(location: String?): String = try {
            // A null location throws from !!. Like an unparsable URI or one without a host, it
            // yields an empty host.
            URI(location!!.trim()).host.orEmpty()
        } catch (e: Exception) {
            ""
        }
    }
}
