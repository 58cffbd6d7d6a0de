package ch.dravalix.volantisops.pilot.data

/** Everything one plans question needs: the position and the drone serial, each optional. */
data class PlansQuery(
    val position: LatLon?,
    val serial: String?,
)
