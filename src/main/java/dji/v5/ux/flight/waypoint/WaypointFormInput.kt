/*
 * Bundles all inputs for one waypoint form; only position must be given, and actions default to a
 * single take-photo action.
 */
package dji.v5.ux.flight.waypoint

import com.dji.wpmzsdk.common.utils.kml.model.WaypointActionType

data class WaypointFormInput(
    val position: WaypointPositionInput,
    val heading: WaypointHeadingInput = WaypointHeadingInput(),
    val gimbal: WaypointGimbalInput = WaypointGimbalInput(),
    val settings: WaypointSettingsInput = WaypointSettingsInput(),
    val actions: List<WaypointActionInput> = listOf(
        WaypointActionInput(WaypointActionType.START_TAKE_PHOTO),
    ),
)
