/*
 * Aircraft position plus grouped metrics and home location, all zero by default.
 */
package dji.v5.ux.flight.waypoint

import dji.sdk.keyvalue.value.common.LocationCoordinate2D

data class WaypointFlightState(
    val longitude: Double = 0.0,
    val latitude: Double = 0.0,
    val metrics: WaypointFlightMetrics = WaypointFlightMetrics(),
    val homeLocation: LocationCoordinate2D = LocationCoordinate2D(0.0, 0.0),
) {
    /**
     * These getters read through to metrics so callers can use flat property names.
     */
    val head: Float get() = metrics.head
    val height: Double get() = metrics.height
    val distance: Double get() = metrics.distance
    val speed: Double get() = metrics.speed

    // Alias of longitude under its misspelled name.
    val longtitude: Double
        get() = longitude
}
