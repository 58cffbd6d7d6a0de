/*
 * Stand-in for the drone SDK, written from the project's callers: the spotlight mission's values
 * and an in-memory manager. Entering the mode makes the state READY, a start EXECUTING, a stop
 * READY again and leaving the mode IDLE.
 */
package dji.v5.manager.intelligent.spotlight

import dji.sdk.keyvalue.value.common.DoubleRect
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.intelligent.IIntelligentMissionManager
import dji.v5.manager.intelligent.InMemoryMissionManager
import dji.v5.manager.intelligent.IntelligentMissionState
import dji.v5.manager.intelligent.TargetType

class SpotLightInfo {
    var state: IntelligentMissionState = IntelligentMissionState.IDLE
    var mode: Int = 0
    var isHandlingCommand: Boolean = false
    var isControllingDrone: Boolean = false
    var isControllingPayload0: Boolean = false
    var isControllingPayload1: Boolean = false
    var isControllingPayload2: Boolean = false
    var maxEquivalentFocalLength: Double = 0.0
    var minEquivalentFocalLength: Double = 0.0
    var desiredCircleRadius: Double = 0.0
    var maxCircleRadius: Double = 0.0
    var minCircleRadius: Double = 0.0
    var desiredCircleVelocity: Double = 0.0
    var maxCircleVelocity: Double = 0.0
    var stickCircleVelocity: Double = 0.0
    var exitReason: Int = 0
    var surroundState: Int = 0
    var isRollStick: Boolean = false
    var isGimbalPitchLocked: Boolean = false
}

data class SpotLightTarget(
    var targetType: TargetType = TargetType.INDEX,
    var targetIndex: Int = 0,
    var targetLocation: LocationCoordinate3D? = null,
    var targetRect: DoubleRect? = null,
)

/** Started without parameters. */
interface ISpotLightManager : IIntelligentMissionManager<SpotLightInfo, SpotLightTarget, Nothing> {
    fun enterSpotLightMode(callback: CommonCallbacks.CompletionCallback?)
    fun exitSpotLightMode(callback: CommonCallbacks.CompletionCallback?)
    fun confirmTarget(callback: CommonCallbacks.CompletionCallback?)
}

class SpotLightManager : InMemoryMissionManager<SpotLightInfo, SpotLightTarget, Nothing>(
    SpotLightInfo(),
    { state = if (it) IntelligentMissionState.EXECUTING else IntelligentMissionState.READY },
), ISpotLightManager {

    /** Whether the chosen target was confirmed; a new target clears it. */
    var isTargetConfirmed = false
        private set

    override fun updateMissionTarget(target: SpotLightTarget, callback: CommonCallbacks.CompletionCallback?) {
        isTargetConfirmed = false
        super.updateMissionTarget(target, callback)
    }

    override fun enterSpotLightMode(callback: CommonCallbacks.CompletionCallback?) = changeState(IntelligentMissionState.READY, callback)

    override fun exitSpotLightMode(callback: CommonCallbacks.CompletionCallback?) = changeState(IntelligentMissionState.IDLE, callback)

    override fun confirmTarget(callback: CommonCallbacks.CompletionCallback?) {
        isTargetConfirmed = target != null
        callback?.onSuccess()
    }

    private fun changeState(state: IntelligentMissionState, callback: CommonCallbacks.CompletionCallback?) {
        info.state = state
        publishInfo()
        callback?.onSuccess()
    }
}
