/*
 * Holds mission settings as entered: global speed stays as text, while the two actions are already
 * enum values with matching defaults.
 */
package dji.v5.ux.flight.waypoint

import dji.sdk.wpmz.value.mission.WaylineExitOnRCLostAction
import dji.sdk.wpmz.value.mission.WaylineFinishedAction

data class WaypointSettingsInput(
    val globalSpeed: String = "5.0",
    val finishAction: WaylineFinishedAction = WaylineFinishedAction.GO_HOME,
    val lostAction: WaylineExitOnRCLostAction = WaylineExitOnRCLostAction.GO_BACK
)
