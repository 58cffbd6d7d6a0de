package ch.dravalix.volantisops.pilot.data

/**
 * The own aircraft's fix: ellipsoid altitude when known, height above home and track.
 */
data class OwnPosition(
    val lat: Double,
    val lon: Double,
    val altHaeM: Double?,
    val relAltM: Double?,
    val trackDeg: Double?,
)
