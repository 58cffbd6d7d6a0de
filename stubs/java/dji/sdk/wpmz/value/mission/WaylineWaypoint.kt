/*
 * Stand-in for the drone SDK, written from the project's callers: one waypoint of a wayline and
 * its heading and gimbal settings.
 */
package dji.sdk.wpmz.value.mission

/**
 * A plain holder of settable fields; unlike the SDK's class, it has no JSON or byte form (toJson,
 * fromJson, toBytes).
 */
class WaylineWaypoint {
    var waypointIndex: Int = 0
    var location: WaylineLocationCoordinate2D? = null
    var height: Double = 0.0
    var ellipsoidHeight: Double = 0.0
    var speed: Double = 0.0
    var useGlobalTurnParam: Boolean = false
    var gimbalPitchAngle: Double = 0.0
    var yawParam: WaylineWaypointYawParam? = null
    var useGlobalYawParam: Boolean = true
    var isWaylineWaypointYawParamSet: Boolean = false
    var gimbalHeadingParam: WaylineWaypointGimbalHeadingParam? = null
    var isWaylineWaypointGimbalHeadingParamSet: Boolean = false
}

class WaylineWaypointYawParam {
    var isEnableYawAngle: Boolean = false
    var yawAngle: Double = 0.0
    var yawMode: WaylineWaypointYawMode = WaylineWaypointYawMode.FOLLOW_WAYLINE
    var yawPathMode: WaylineWaypointYawPathMode = WaylineWaypointYawPathMode.FOLLOW_BAD_ARC
    var poiLocation: WaylineLocationCoordinate3D? = null
}

class WaylineWaypointGimbalHeadingParam {
    var headingMode: WaylineWaypointGimbalHeadingMode = WaylineWaypointGimbalHeadingMode.FOLLOW_WAYLINE
    var pitchAngle: Double = 0.0
}
