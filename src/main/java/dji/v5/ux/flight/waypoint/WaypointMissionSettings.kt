/*
 * Holds editable wayline mission settings (global speed, finish action, signal-loss action) with
 * defaults of 5.0, GO_HOME and GO_BACK. Companion helpers turn stored enum names back into actions
 * and turn a finish action into its numeric value.
 */
package dji.v5.ux.flight.waypoint

import dji.sdk.wpmz.value.mission.WaylineExitOnRCLostAction
import dji.sdk.wpmz.value.mission.WaylineFinishedAction

data class WaypointMissionSettings(
    var globalSpeed: Double = 5.0,
    var finishAction: WaylineFinishedAction = WaylineFinishedAction.GO_HOME,
    var lostAction: WaylineExitOnRCLostAction = WaylineExitOnRCLostAction.GO_BACK
) {

    companion object {
        /**
         * Compares textStr to each constant's name exactly and case-sensitively, so any unmatched
         * text yields UNKNOWN instead of an exception.
         */
        fun transStringToFinishAction(textStr: String): WaylineFinishedAction {
            for (action in WaylineFinishedAction.values()) {
                if (action.name == textStr) return action
            }
            return WaylineFinishedAction.UNKNOWN
        }

        fun transStringToLostAction(textStr: String): WaylineExitOnRCLostAction {
            for (action in WaylineExitOnRCLostAction.values()) {
                if (action.name == textStr) return action
            }
            return WaylineExitOnRCLostAction.UNKNOWN
        }

        /**
         * Returns the enum's own value() rather than its ordinal.
         */
        fun transFinishActionToIndex(finishAction: WaylineFinishedAction): Int {
            return finishAction.value()
        }
    }
}
