/*
 * Single-method request seam that reads an Airspace for a token and query.
 */
package ch.dravalix.volantisops.pilot.data

/** The request seam. */
fun interface AirspaceSource {
    @Throws(StatusException::class)
    fun read(token: String, q: AirspaceQuery): Airspace
}
