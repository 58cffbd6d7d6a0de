/*
 * Groups heading, height, distance and speed, each defaulting to zero.
 */
package dji.v5.ux.flight.waypoint

data class WaypointFlightMetrics(
    val head: Float = 0f,
    val height: Double = 0.0,
    val distance: Double = 0.0,
    val speed: Double = 0.0,
)
