/*
 * Stand-in for the drone SDK, written from the project's callers: the Fly To mission's values and
 * an in-memory manager. A parameter's mode, when set, and its height, when above 0, go into the
 * info.
 */
package dji.v5.manager.intelligent.flyto

import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.sdk.keyvalue.value.flightcontroller.FlyToMode
import dji.v5.manager.intelligent.IIntelligentMissionManager
import dji.v5.manager.intelligent.InMemoryMissionManager
import dji.v5.manager.intelligent.IntelligentMissionState

class FlyToInfo {
    var exitReason: Int = 0
    var flyToMode: FlyToMode? = null
    var flyToHeight: Int = 0
    var state: IntelligentMissionState = IntelligentMissionState.IDLE
}

data class FlyToTarget(
    var targetLocation: LocationCoordinate3D? = null,
    var maxSpeed: Int = 0,
    var securityTakeoffHeight: Int = 0,
)

data class FlyToParam(var flyToMode: FlyToMode? = null, var height: Int = 0)

interface IFlyToMissionManager : IIntelligentMissionManager<FlyToInfo, FlyToTarget, FlyToParam>

class FlyToMissionManager : InMemoryMissionManager<FlyToInfo, FlyToTarget, FlyToParam>(
    FlyToInfo(),
    { state = if (it) IntelligentMissionState.EXECUTING else IntelligentMissionState.IDLE },
), IFlyToMissionManager {

    override fun applyParam(param: FlyToParam) {
        super.applyParam(param)
        param.flyToMode?.let { info.flyToMode = it }
        if (param.height > 0) info.flyToHeight = param.height
    }
}
