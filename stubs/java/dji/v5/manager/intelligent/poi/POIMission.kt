/*
 * Stand-in for the drone SDK, written from the project's callers: the POI mission's values and an
 * in-memory manager. A circle speed given as parameter becomes the info's target speed; locks are
 * kept and, for the gimbal pitch, reported in the info.
 */
package dji.v5.manager.intelligent.poi

import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.intelligent.IIntelligentMissionManager
import dji.v5.manager.intelligent.IMissionCapabilityListener
import dji.v5.manager.intelligent.InMemoryMissionManager
import dji.v5.manager.intelligent.TargetType
import java.util.concurrent.CopyOnWriteArrayList

class POIInfo {
    var isRunning: Boolean = false
    var radius: Double = 0.0
    var curSpeed: Double = 0.0
    var targetSpeed: Double = 0.0
    var maxSpeed: Double = 0.0
    var isRollStick: Boolean = false
    var isGimbalPitchLocked: Boolean = false
    var surroundState: Int = 0
    var exitStatus: Int = 0
}

data class POITarget(var index: Int = 0, var targetLocation: LocationCoordinate3D? = null)

data class POIParam(var circleSpeed: Double = 0.0)

class POICapability {
    var supportedTargetTypes: List<TargetType>? = null
}

interface IPOIMissionManager : IIntelligentMissionManager<POIInfo, POITarget, POIParam> {
    fun lockCircularVelocity(isLocked: Boolean, callback: CommonCallbacks.CompletionCallback?)
    fun lockGimbalPitch(isLocked: Boolean, callback: CommonCallbacks.CompletionCallback?)
    fun addMissionCapabilityListener(listener: IMissionCapabilityListener<POICapability>)
    fun removeMissionCapabilityListener(listener: IMissionCapabilityListener<POICapability>)
}

class POIMissionManager : InMemoryMissionManager<POIInfo, POITarget, POIParam>(POIInfo(), { isRunning = it }),
    IPOIMissionManager {

    private val capabilityListeners = CopyOnWriteArrayList<IMissionCapabilityListener<POICapability>>()
    val capability = POICapability().apply { supportedTargetTypes = TargetType.values().toList() }

    var isCircularVelocityLocked = false
        private set

    override fun applyParam(param: POIParam) {
        super.applyParam(param)
        info.targetSpeed = param.circleSpeed
    }

    override fun lockCircularVelocity(isLocked: Boolean, callback: CommonCallbacks.CompletionCallback?) {
        isCircularVelocityLocked = isLocked
        callback?.onSuccess()
    }

    override fun lockGimbalPitch(isLocked: Boolean, callback: CommonCallbacks.CompletionCallback?) {
        info.isGimbalPitchLocked = isLocked
        publishInfo()
        callback?.onSuccess()
    }

    /** The listener hears the current capability at once. */
    override fun addMissionCapabilityListener(listener: IMissionCapabilityListener<POICapability>) {
        if (capabilityListeners.addIfAbsent(listener)) listener.onMissionCapabilityUpdate(capability)
    }

    override fun removeMissionCapabilityListener(listener: IMissionCapabilityListener<POICapability>) {
        capabilityListeners.remove(listener)
    }
}
