/*
 * Stand-in for the drone SDK, written from the project's callers: the values the waypoint mission
 * manager reports and takes.
 */
package dji.v5.manager.aircraft.waypoint3.model

import dji.sdk.keyvalue.value.common.LocationCoordinate3D

enum class RecoverActionType { FROM_BREAK_POINT, FROM_WAYPOINT }

/** Where a mission stopped: wayline, waypoint, progress on the segment after it (0..1). */
data class BreakPointInfo(
    var waylineID: Int,
    var waypointIndex: Int,
    var segmentProgress: Double,
    var location: LocationCoordinate3D?,
    var recoverActionType: RecoverActionType,
)

data class WaylineExecutingInfo(
    var missionFileName: String,
    var waylineID: Int,
    var currentWaypointIndex: Int,
)

enum class WaypointMissionExecuteState { IDLE, READY, EXECUTING, PAUSED }
