/*
 * Gimbal heading mode and pitch, with pitch kept as text and defaulting to "5".
 */
package dji.v5.ux.flight.waypoint

import dji.sdk.wpmz.value.mission.WaylineWaypointGimbalHeadingMode

data class WaypointGimbalInput(
    val mode: WaylineWaypointGimbalHeadingMode = WaylineWaypointGimbalHeadingMode.find(0),
    val pitch: String = "5",
)
