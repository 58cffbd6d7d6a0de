package ch.dravalix.volantisops.pilot.data

import ch.dravalix.volantisops.pilot.core.Geo

/** The point the airspace and plans are asked for, and where it came from. */
data class OpsPosition(val lat: Double, val lon: Double, val origin: PositionOrigin) {

    /** Plane distance in metres. */
    fun distanceTo(other: OpsPosition): Double = Geo.relative(lat, lon, null, other.lat, other.lon, null).distM

    companion object {
        /** The fixed point used while the test position is on. */
        val TEST = LatLon(46.9480, 7.4474)

        /** The test point when asked for, else the aircraft, else the controller; null without a valid fix. */
        fun pick(test: Boolean, aircraft: LatLon?, controller: LatLon?): OpsPosition? = when {
            test -> OpsPosition(TEST.lat, TEST.lon, PositionOrigin.TEST)
            aircraft != null && StatusRequest.validPosition(aircraft.lat, aircraft.lon) ->
                OpsPosition(aircraft.lat, aircraft.lon, PositionOrigin.AIRCRAFT)
            controller != null && StatusRequest.validPosition(controller.lat, controller.lon) ->
                OpsPosition(controller.lat, controller.lon, PositionOrigin.CONTROLLER)
            else -> null
        }
    }
}
