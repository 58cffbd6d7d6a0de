/*
 * Forwards requests to start or stop auto-sensing and to select an intelligent model to an
 * IIntelligentFlightManager. Each optional completion is wrapped by operations.callback together
 * with an operation label, so any shared reporting happens in IntelligentFlightOperations.
 * @JvmOverloads lets Java callers leave out the completion.
 */
package dji.v5.ux.flight.intelligent

import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.interfaces.IIntelligentFlightManager

class AutoSensingController(
    private val manager: IIntelligentFlightManager,
    private val operations: IntelligentFlightOperations
) {

    @JvmOverloads
    fun startAutoSensing(completion: CommonCallbacks.CompletionCallback? = null) {
        manager.startAutoSensing(operations.callback("startAutoSensing", completion))
    }

    @JvmOverloads
    fun stopAutoSensing(completion: CommonCallbacks.CompletionCallback? = null) {
        manager.stopAutoSensing(operations.callback("stopAutoSensing", completion))
    }

    @JvmOverloads
    fun selectIntelligentModel(
        model: Int,
        completion: CommonCallbacks.CompletionCallback? = null
    ) {
        // A third label, which adds the model number (for example "selectIntelligentModel,3"), is
        // passed with the plain operation name.
        manager.selectIntelligentModel(
            model,
            operations.callback("selectIntelligentModel", completion, "selectIntelligentModel,$model")
        )
    }
}
