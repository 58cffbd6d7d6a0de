/*
 * Turns POI mission requests into calls on the SDK's POI mission manager, wrapping every
 * completion through the shared IntelligentFlightOperations. Targets are copied with
 * IntelligentFlightSnapshots before they are sent. Each label names the command, and some also
 * carry its argument, so the published result shows which command it came from.
 */
package dji.v5.ux.flight.intelligent

import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.intelligent.poi.IPOIMissionManager
import dji.v5.manager.intelligent.poi.POIParam
import dji.v5.manager.intelligent.poi.POITarget

/** POI-specific command builders over DJI's POI mission manager. */
class POIController(
    private val manager: IPOIMissionManager,
    private val operations: IntelligentFlightOperations
) {
    /**
     * JvmOverloads lets Java callers leave out the completion argument.
     */
    @JvmOverloads
    fun startPOIMission(target: POITarget, completion: CommonCallbacks.CompletionCallback? = null) {
        // Sends a copy of the target, so the caller can reuse or change its POITarget after this
        // returns.
        manager.startMission(IntelligentFlightSnapshots.poiTarget(target), null, operations.callback("startPOIMission", completion))
    }

    @JvmOverloads
    fun stopPOIMission(completion: CommonCallbacks.CompletionCallback? = null) {
        manager.stopMission(operations.callback("stopPOIMission", completion))
    }

    @JvmOverloads
    fun updatePOIMissionTarget(target: POITarget, completion: CommonCallbacks.CompletionCallback? = null) {
        // The label embeds the target's toString, so the published result identifies which target
        // update it reports on.
        manager.updateMissionTarget(IntelligentFlightSnapshots.poiTarget(target), operations.callback("updatePOIMissionTarget,$target", completion))
    }

    @JvmOverloads
    fun updatePOICircleSpeed(speed: Double, completion: CommonCallbacks.CompletionCallback? = null) {
        // A fresh POIParam with only circleSpeed set carries the new speed.
        val param = POIParam().apply { this.circleSpeed = speed }
        manager.updateMissionParam(param, operations.callback("updatePOICircleSpeed,$param", completion))
    }

    @JvmOverloads
    fun lockCircularVelocity(isLocked: Boolean, completion: CommonCallbacks.CompletionCallback? = null) {
        // The boolean is part of the label, so lock and unlock results can be told apart.
        manager.lockCircularVelocity(isLocked, operations.callback("lockCircularVelocity:$isLocked", completion))
    }

    @JvmOverloads
    fun lockGimbalPitch(isLocked: Boolean, completion: CommonCallbacks.CompletionCallback? = null) {
        manager.lockGimbalPitch(isLocked, operations.callback("lockGimbalPitch:$isLocked", completion))
    }
}
