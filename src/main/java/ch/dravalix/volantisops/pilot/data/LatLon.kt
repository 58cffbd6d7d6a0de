package ch.dravalix.volantisops.pilot.data

/** A point in WGS84 degrees. */
data class LatLon(val lat: Double, val lon: Double)
