/*
 * Sends Smart Track start, stop and target-selection requests to the SDK's Smart Track mission
 * manager. Every completion is wrapped by the shared IntelligentFlightOperations, which delivers
 * it once, on the main thread, together with a published result.
 */
package dji.v5.ux.flight.intelligent

import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.intelligent.smarttrack.ISmartTrackMissionManager
import dji.v5.manager.intelligent.smarttrack.SmartTrackTarget

/** Smart-Track-specific command builders. */
class SmartTrackController(
    private val manager: ISmartTrackMissionManager,
    private val operations: IntelligentFlightOperations
) {
    @JvmOverloads
    fun startSmartTrack(completion: CommonCallbacks.CompletionCallback? = null) {
        // Starts with no target or parameters; a target is chosen afterwards through
        // selectTrackingTarget.
        manager.startMission(null, null, operations.callback("startSmartTrack", completion))
    }

    @JvmOverloads
    fun stopSmartTrack(completion: CommonCallbacks.CompletionCallback? = null) {
        manager.stopMission(operations.callback("stopSmartTrack", completion))
    }

    @JvmOverloads
    fun selectTrackingTarget(index: Int, completion: CommonCallbacks.CompletionCallback? = null) {
        // The target carries only the index, and the index also appears in the result label.
        val target = SmartTrackTarget().apply { this.index = index }
        manager.updateMissionTarget(target, operations.callback("selectTrackingTarget:$index", completion))
    }
}
