/*
 * Stand-in for the drone SDK, written from the project's callers: an in-memory intelligent flight
 * manager. It keeps one info object, whose running mission follows the starts and stops of the
 * mission managers, and one auto-sensing info. Changes reach the listeners on the calling thread;
 * every call succeeds through its callback. A run can report an error, the model list and a
 * tracking target as the aircraft would.
 */
package dji.v5.manager.intelligent

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.intelligent.flyto.FlyToMissionManager
import dji.v5.manager.intelligent.poi.POIMissionManager
import dji.v5.manager.intelligent.smarttrack.SmartTrackMissionManager
import dji.v5.manager.intelligent.spotlight.SpotLightManager
import dji.v5.manager.interfaces.IIntelligentFlightManager
import java.util.concurrent.CopyOnWriteArrayList

class IntelligentFlightManager : IIntelligentFlightManager {

    val info = IntelligentFlightInfo().apply { supportedMissions = IntelligentMissionType.values().drop(1) }
    val autoSensingInfo = AutoSensingInfo()
    var runningModel: Int? = null
        private set

    private val flightListeners = CopyOnWriteArrayList<IntelligentFlightInfoListener>()
    private val autoListeners = CopyOnWriteArrayList<AutoSensingInfoListener>()

    private val poi = POIMissionManager().also { follow(it, IntelligentMissionType.POI) }
    private val flyTo = FlyToMissionManager().also { follow(it, IntelligentMissionType.FLY_TO) }
    private val spotLight = SpotLightManager().also { follow(it, IntelligentMissionType.SPOTLIGHT) }
    private val smartTrack = SmartTrackMissionManager().also { follow(it, IntelligentMissionType.SMART_TRACK) }

    private fun follow(manager: InMemoryMissionManager<*, *, *>, type: IntelligentMissionType) {
        manager.onRunningChange = { running ->
            if (running) info.runningMission = type
            else if (info.runningMission == type) info.runningMission = IntelligentMissionType.NONE
            publishInfo()
        }
    }

    private fun publishInfo() = flightListeners.forEach { it.onIntelligentFlightInfoUpdate(info) }

    private fun setAutoSensing(enabled: Boolean, callback: CommonCallbacks.CompletionCallback?) {
        autoSensingInfo.isAutoSensingEnable = enabled
        info.isAutoSensingEnabled = enabled
        autoListeners.forEach { it.onAutoSensingInfoUpdate(autoSensingInfo) }
        publishInfo()
        callback?.onSuccess()
    }

    override fun startAutoSensing(callback: CommonCallbacks.CompletionCallback?) = setAutoSensing(true, callback)

    override fun stopAutoSensing(callback: CommonCallbacks.CompletionCallback?) = setAutoSensing(false, callback)

    override fun selectIntelligentModel(model: Int, callback: CommonCallbacks.CompletionCallback?) {
        runningModel = model
        autoListeners.forEach { it.onRunningIntelligentModelUpdate(model) }
        callback?.onSuccess()
    }

    override fun getPOIMissionManager(): POIMissionManager = poi
    override fun getFlyToMissionManager(): FlyToMissionManager = flyTo
    override fun getSpotLightManager(): SpotLightManager = spotLight
    override fun getSmartTrackMissionManager(): SmartTrackMissionManager = smartTrack

    fun reportError(error: IDJIError) = flightListeners.forEach { it.onIntelligentFlightErrorUpdate(error) }

    fun reportModels(models: List<IntelligentModel>) = autoListeners.forEach { it.onIntelligentModelUpdate(models.toMutableList()) }

    fun reportTrackingTarget(target: AutoSensingTarget) = autoListeners.forEach { it.onTrackingTargetUpdate(target) }

    override fun addIntelligentFlightInfoListener(listener: IntelligentFlightInfoListener) {
        flightListeners.addIfAbsent(listener)
    }

    override fun removeIntelligentFlightInfoListener(listener: IntelligentFlightInfoListener) {
        flightListeners.remove(listener)
    }

    override fun addAutoSensingInfoListener(listener: AutoSensingInfoListener) {
        autoListeners.addIfAbsent(listener)
    }

    override fun removeAutoSensingInfoListener(listener: AutoSensingInfoListener) {
        autoListeners.remove(listener)
    }

    companion object {
        private val instance = IntelligentFlightManager()

        @JvmStatic
        fun getInstance(): IntelligentFlightManager = instance
    }
}
