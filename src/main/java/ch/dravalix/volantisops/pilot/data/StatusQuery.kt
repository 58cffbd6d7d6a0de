package ch.dravalix.volantisops.pilot.data

/**
 * Per-request parameters for one status request.
 *
 * @param maxAgeS Max target age in seconds.
 * @param limit Max targets per source.
 */
data class StatusQuery(
    val lat: Double? = null,
    val lon: Double? = null,
    val altM: Double? = null,
    val trackDeg: Double? = null,
    val maxAgeS: Int = 60,
    val limit: Int = 16,
)
