/*
 * Drives a Fly To mission through IFlyToMissionManager: starting and stopping it, changing its
 * target, and changing its mode or height. Targets go through
 * IntelligentFlightSnapshots.flyToTarget before they reach the manager. Every completion is
 * wrapped by operations.callback with a label that names the action.
 */
package dji.v5.ux.flight.intelligent

import dji.sdk.keyvalue.value.flightcontroller.FlyToMode
import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.intelligent.flyto.FlyToParam
import dji.v5.manager.intelligent.flyto.FlyToTarget
import dji.v5.manager.intelligent.flyto.IFlyToMissionManager

class FlyToController(
    private val manager: IFlyToMissionManager,
    private val operations: IntelligentFlightOperations
) {

    @JvmOverloads
    fun startFlyTo(
        target: FlyToTarget,
        completion: CommonCallbacks.CompletionCallback? = null
    ) {
        manager.startMission(
            IntelligentFlightSnapshots.flyToTarget(target),
            null,
            operations.callback("startFlyTo", completion)
        )
    }

    @JvmOverloads
    fun stopFlyTo(completion: CommonCallbacks.CompletionCallback? = null) {
        manager.stopMission(operations.callback("stopFlyTo", completion))
    }

    @JvmOverloads
    fun updateFlyToTarget(
        target: FlyToTarget,
        completion: CommonCallbacks.CompletionCallback? = null
    ) {
        manager.updateMissionTarget(
            IntelligentFlightSnapshots.flyToTarget(target),
            operations.callback("updateFlyToTarget", completion)
        )
    }

    @JvmOverloads
    fun setFlyToMode(
        mode: FlyToMode,
        completion: CommonCallbacks.CompletionCallback? = null
    ) {
        // Each call builds a new FlyToParam and sets one field, so the update carries only that
        // value. The other fields keep whatever FlyToParam() gives them.
        val param = FlyToParam()
        param.flyToMode = mode
        manager.updateMissionParam(param, operations.callback("setFlyToMode:$mode", completion))
    }

    @JvmOverloads
    fun setFlyToHeight(
        height: Int,
        completion: CommonCallbacks.CompletionCallback? = null
    ) {
        val param = FlyToParam()
        param.height = height
        // The label includes the height, so 120 gives "setFlyToHeight:120".
        manager.updateMissionParam(param, operations.callback("setFlyToHeight:$height", completion))
    }
}
