/*
 * Stand-in for the drone SDK, written from the project's callers: the intelligent flight manager,
 * with auto-sensing and the four mission managers.
 */
package dji.v5.manager.interfaces

import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.intelligent.AutoSensingInfoListener
import dji.v5.manager.intelligent.IntelligentFlightInfoListener
import dji.v5.manager.intelligent.flyto.IFlyToMissionManager
import dji.v5.manager.intelligent.poi.IPOIMissionManager
import dji.v5.manager.intelligent.smarttrack.ISmartTrackMissionManager
import dji.v5.manager.intelligent.spotlight.ISpotLightManager

interface IIntelligentFlightManager {
    fun startAutoSensing(callback: CommonCallbacks.CompletionCallback?)
    fun stopAutoSensing(callback: CommonCallbacks.CompletionCallback?)
    fun selectIntelligentModel(model: Int, callback: CommonCallbacks.CompletionCallback?)
    fun getPOIMissionManager(): IPOIMissionManager
    fun getFlyToMissionManager(): IFlyToMissionManager
    fun getSpotLightManager(): ISpotLightManager
    fun getSmartTrackMissionManager(): ISmartTrackMissionManager
    fun addIntelligentFlightInfoListener(listener: IntelligentFlightInfoListener)
    fun removeIntelligentFlightInfoListener(listener: IntelligentFlightInfoListener)
    fun addAutoSensingInfoListener(listener: AutoSensingInfoListener)
    fun removeAutoSensingInfoListener(listener: AutoSensingInfoListener)
}
