package ch.dravalix.volantisops.pilot.data

import ch.dravalix.volantisops.pilot.core.AppPrefs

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
    val maxAgeS: Int = AppPrefs.DEFAULT_MAX_AGE_S,
    val limit: Int = StatusRequest.MIN_LIMIT,
)
