/*
 * One step of a mission upload as WaypointMissionModel publishes it: a progress value, a message
 * once it succeeded, or the error it failed with.
 */
package dji.v5.ux.flight.waypoint

import dji.v5.common.error.IDJIError

data class WaypointUploadState(
    val message: String? = null,
    val progress: Double? = null,
    val error: IDJIError? = null,
)
