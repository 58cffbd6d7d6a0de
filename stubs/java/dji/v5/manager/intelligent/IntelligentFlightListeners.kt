/*
 * Stand-in for the drone SDK, written from the project's callers: listeners of the intelligent
 * flight manager and of its mission managers.
 */
package dji.v5.manager.intelligent

import dji.v5.common.error.IDJIError

interface IntelligentFlightInfoListener {
    fun onIntelligentFlightInfoUpdate(info: IntelligentFlightInfo)
    fun onIntelligentFlightErrorUpdate(error: IDJIError)
}

interface AutoSensingInfoListener {
    fun onAutoSensingInfoUpdate(info: AutoSensingInfo)
    fun onTrackingTargetUpdate(target: AutoSensingTarget)
    fun onIntelligentModelUpdate(models: MutableList<IntelligentModel>)
    fun onRunningIntelligentModelUpdate(modelId: Int)
}

interface IMissionInfoListener<I, T> {
    fun onMissionInfoUpdate(info: I)
    fun onMissionTargetUpdate(target: T)
}

fun interface IMissionCapabilityListener<C> {
    fun onMissionCapabilityUpdate(capability: C)
}
