package ch.dravalix.volantisops.pilot.data

/**
 * A polygon with an outer ring and optional inner rings (holes).
 */
data class Poly(
    val outer: List<LatLon>,
    val holes: List<List<LatLon>> = emptyList(),
)
