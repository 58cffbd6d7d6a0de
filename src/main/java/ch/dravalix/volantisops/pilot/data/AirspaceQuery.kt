package ch.dravalix.volantisops.pilot.data

/** What to ask the server about. */
data class AirspaceQuery(
    val lat: Double,
    val lon: Double,
    val radiusM: Int,
    /** The maximum outline points to ask for, if any. */
    val maxPoints: Int? = null,
)
