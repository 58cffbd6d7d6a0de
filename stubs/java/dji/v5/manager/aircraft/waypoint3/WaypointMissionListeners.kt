/*
 * Stand-in for the drone SDK, written from the project's callers: listeners of the waypoint
 * mission manager.
 */
package dji.v5.manager.aircraft.waypoint3

import dji.v5.common.error.IDJIError
import dji.v5.manager.aircraft.waypoint3.model.WaylineExecutingInfo
import dji.v5.manager.aircraft.waypoint3.model.WaypointMissionExecuteState

fun interface WaypointMissionExecuteStateListener {
    fun onMissionStateUpdate(state: WaypointMissionExecuteState)
}

interface WaylineExecutingInfoListener {
    fun onWaylineExecutingInfoUpdate(executingInfo: WaylineExecutingInfo)
    fun onWaylineExecutingInterruptReasonUpdate(error: IDJIError?)
}

interface WaypointActionListener {
    fun onExecutionStart(actionId: Int)
    fun onExecutionStart(actionGroup: Int, actionId: Int)
    fun onExecutionFinish(actionId: Int, error: IDJIError?)
    fun onExecutionFinish(actionGroup: Int, actionId: Int, error: IDJIError?)
}
