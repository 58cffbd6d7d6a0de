/*
 * Forwards spotlight commands to an ISpotLightManager, one manager call per method. Each method
 * wraps its optional completion with operations.callback under a label naming the action before
 * handing it to the manager. The controller keeps no state and enforces no call order, so
 * sequencing mode entry, start, target choice, confirmation and stop is left to callers and the
 * manager.
 */
package dji.v5.ux.flight.intelligent

import dji.sdk.keyvalue.value.common.DoubleRect
import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.intelligent.TargetType
import dji.v5.manager.intelligent.spotlight.ISpotLightManager
import dji.v5.manager.intelligent.spotlight.SpotLightTarget

class SpotlightController(
    private val manager: ISpotLightManager,
    private val operations: IntelligentFlightOperations,
) {
    @JvmOverloads
    fun enterSpotLightMode(completion: CommonCallbacks.CompletionCallback? = null) {
        manager.enterSpotLightMode(operations.callback("enterSpotLightMode", completion))
    }

    @JvmOverloads
    fun exitSpotLightMode(completion: CommonCallbacks.CompletionCallback? = null) {
        manager.exitSpotLightMode(operations.callback("exitSpotLightMode", completion))
    }

    @JvmOverloads
    fun startSpotlight(completion: CommonCallbacks.CompletionCallback? = null) {
        manager.startMission(null, null, operations.callback("startSpotlight", completion))
    }

    @JvmOverloads
    fun selectAutoTarget(index: Int, completion: CommonCallbacks.CompletionCallback? = null) {
        val target = SpotLightTarget()
        target.targetIndex = index
        // INDEX marks the target as chosen by targetIndex, and the label carries the index, e.g.
        // selectAutoTarget:2.
        target.targetType = TargetType.INDEX
        manager.updateMissionTarget(target, operations.callback("selectAutoTarget:$index", completion))
    }

    @JvmOverloads
    fun selectManualTarget(bound: DoubleRect, completion: CommonCallbacks.CompletionCallback? = null) {
        val target = SpotLightTarget()
        target.targetRect = IntelligentFlightSnapshots.rect(bound)
        // RECT marks the target as the converted rectangle rather than an index.
        target.targetType = TargetType.RECT
        manager.updateMissionTarget(target, operations.callback("selectManualTarget:$bound", completion))
    }

    @JvmOverloads
    fun confirmTarget(completion: CommonCallbacks.CompletionCallback? = null) {
        manager.confirmTarget(operations.callback("confirmTarget", completion))
    }

    @JvmOverloads
    fun stopSpotlight(completion: CommonCallbacks.CompletionCallback? = null) {
        manager.stopMission(operations.callback("stopSpotlight", completion))
    }
}
