/*
 * Stand-in for the drone SDK, written from the project's callers: the camera stream manager, which
 * lists the aircraft's cameras and shows their streams on surfaces.
 */
package dji.v5.manager.interfaces

import android.view.Surface
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.lib.codec.model.FrameInfo

interface ICameraStreamManager {
    enum class ScaleType { CENTER_INSIDE, CENTER_CROP }

    interface AvailableCameraUpdatedListener {
        fun onAvailableCameraUpdated(availableCameraList: List<ComponentIndexType>)
        fun onCameraStreamEnableUpdate(cameraStreamEnableMap: Map<ComponentIndexType, Boolean>)
    }

    fun addAvailableCameraUpdatedListener(listener: AvailableCameraUpdatedListener)
    fun removeAvailableCameraUpdatedListener(listener: AvailableCameraUpdatedListener)
    fun putCameraStreamSurface(cameraIndex: ComponentIndexType, surface: Surface, width: Int, height: Int, scaleType: ScaleType)
    fun removeCameraStreamSurface(surface: Surface)
    fun getAircraftStreamFrameInfo(cameraIndex: ComponentIndexType): FrameInfo?
}
