package ch.dravalix.volantisops.pilot.data

/**
 * Airspace data around a position: controlled-airspace zones and the DABS
 * block.
 */
data class Airspace(
    /** Generation time in milliseconds. */
    val generatedAtMs: Long?,
    val position: LatLon?,
    val radiusM: Int?,
    val covered: Boolean,
    val zones: Zones,
    val dabs: Dabs,
    val notice: String?,
)
