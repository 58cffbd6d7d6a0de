/*
 * Holds the gateway, telemetry and file service and publishes mission upload status through
 * missionUploadState. Each upload started here gets a new upload generation, so only the most
 * recent upload's callbacks write the LiveData. The gateway delivers those callbacks on the main
 * thread, which the value setter of MutableLiveData requires. cleanup invalidates any running
 * upload, then tears down the gateway session and telemetry listening.
 */
package dji.v5.ux.flight.waypoint

import androidx.lifecycle.MutableLiveData
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import java.util.concurrent.atomic.AtomicLong

/** Waypoint mission workflow boundary: gateway, files, and telemetry under one lifecycle. */
class WaypointMissionModel {
    val gateway = WaypointMissionGateway()
    val telemetry = WaypointTelemetry()
    val files = WaypointMissionFileService()
    val missionUploadState = MutableLiveData<WaypointUploadState>()
    val flightControlState: MutableLiveData<WaypointFlightState>
        get() = telemetry.flightControlState
    private val uploadGeneration = AtomicLong()

    fun pushKMZFileToAircraft(missionPath: String) {
        // Starting another upload invalidates the previous one's callbacks: upload A gets 1,
        // upload B gets 2, and A's later progress, with 2 != 1, is ignored.
        val generation = uploadGeneration.incrementAndGet()
        gateway.pushKMZFileToAircraft(missionPath, object : CommonCallbacks.CompletionCallbackWithProgress<Double> {
            override fun onProgressUpdate(value: Double) {
                if (uploadGeneration.get() == generation) {
                    missionUploadState.value = WaypointUploadState(progress = value)
                }
            }

            override fun onSuccess() {
                if (uploadGeneration.get() == generation) {
                    missionUploadState.value = WaypointUploadState("Mission Upload Success")
                }
            }

            override fun onFailure(error: IDJIError) {
                if (uploadGeneration.get() == generation) {
                    missionUploadState.value = WaypointUploadState(error = error)
                }
            }
        })
    }

    fun cleanup() {
        // The upload generation is bumped here as well as the gateway's session, so an upload
        // result is dropped by both checks.
        uploadGeneration.incrementAndGet()
        gateway.cleanup()
        telemetry.cancelListenFlightControlState()
    }
}
