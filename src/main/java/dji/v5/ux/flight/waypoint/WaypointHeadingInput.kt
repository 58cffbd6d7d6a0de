package dji.v5.ux.flight.waypoint

import dji.sdk.wpmz.value.mission.WaylineWaypointYawMode

/** Raw heading input values. */
data class WaypointHeadingInput(
    val mode: WaylineWaypointYawMode = WaylineWaypointYawMode.FOLLOW_WAYLINE,
    val angle: String = "5",
    val poiLatitude: String = "0",
    val poiLongitude: String = "0",
    val poiHeight: String = "0"
)
