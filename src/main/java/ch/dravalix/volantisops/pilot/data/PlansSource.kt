/*
 * Fetches flight plans for a token and query, or throws StatusException.
 */
package ch.dravalix.volantisops.pilot.data

interface PlansSource {
    @Throws(StatusException::class)
    fun read(token: String, q: PlansQuery): FlightPlans
}
