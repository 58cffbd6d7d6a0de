package ch.dravalix.volantisops.pilot.data

import java.net.URI
import java.net.URLEncoder
import org.json.JSONObject

/**
 * The plug-in API on the Volantis server: JSON reads and file downloads with the pilot's key,
 * refusals classified as [StatusException] the same way as the traffic status.
 */
class VolantisApi(
    private val transport: UrlConnectionTransport = UrlConnectionTransport(),
    private val base: String = URI(StatusRequest.VOLANTIS_ADDRESS).let { "${it.scheme}://${it.rawAuthority}" },
) {
    /** GET of [path] with [params]; the body must be a JSON object that passes [shape]. */
    fun getJson(path: String, params: List<Pair<String, String>>, token: String, shape: (JSONObject) -> Boolean): JSONObject {
        val key = token.trim()
        if (key.isEmpty()) throw StatusException(LinkError.NO_KEY)
        val query = params.joinToString("&") { (k, v) -> "${encode(k)}=${encode(v)}" }
        val answer = transport.get(if (query.isEmpty()) base + path else "$base$path?$query", key)
        if (answer.code != 200) throw HttpTrafficSource.failure(answer)
        val json = try {
            JSONObject(answer.body)
        } catch (e: Exception) {
            throw StatusException(LinkError.NOT_STATUS, cause = e)
        }
        if (!shape(json)) throw StatusException(LinkError.NOT_STATUS)
        return json
    }

    /** GET of a file of at most [maxBytes]; any answer but 200 is a [StatusException]. */
    fun download(path: String, token: String, maxBytes: Int): HttpFile {
        val key = token.trim()
        if (key.isEmpty()) throw StatusException(LinkError.NO_KEY)
        val file = transport.download(base + path, key, maxBytes)
        if (file.code != 200) throw HttpTrafficSource.failure(HttpAnswer(file.code, String(file.bytes, Charsets.UTF_8), file.location, file.retryAfterS))
        return file
    }

    companion object {
        fun kmlPath(planId: Long): String = "/api/plugin/flight-plans/$planId/kml"

        /** A fixed-point number with a dot, whatever the locale. */
        fun number(value: Double, digits: Int): String = StatusRequest.fixed(value, digits)

        private fun encode(s: String): String = URLEncoder.encode(s, "UTF-8")
    }
}
