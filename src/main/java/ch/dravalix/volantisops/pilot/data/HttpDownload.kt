/*
 * Declares a size-capped GET for file fetches that returns the bytes and headers in an HttpFile.
 */
package ch.dravalix.volantisops.pilot.data

/**
 * GETs [url] with [token] and returns the response as raw bytes, up to [maxBytes],
 * in an [HttpFile].
 */
interface HttpDownload {
    fun download(url: String, token: String, maxBytes: Int): HttpFile
}
