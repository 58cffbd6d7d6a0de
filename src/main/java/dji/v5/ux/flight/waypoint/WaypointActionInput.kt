/*
 * One action of a waypoint form: its type and, for STAY and CAMERA_ZOOM, its number as text.
 */
package dji.v5.ux.flight.waypoint

import com.dji.wpmzsdk.common.utils.kml.model.WaypointActionType

data class WaypointActionInput(
    val type: WaypointActionType,
    val value: String = "0",
)
