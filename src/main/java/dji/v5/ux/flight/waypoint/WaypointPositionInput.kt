/*
 * Holds one waypoint's index and coordinates, with height and speed kept as text.
 */
package dji.v5.ux.flight.waypoint

data class WaypointPositionInput(
    val index: Int,
    val latitude: Double,
    val longitude: Double,
    val height: String = "50",
    val speed: String = "5"
)
