/*
 * Stand-in for the drone SDK, written from the project's callers: an in-memory camera stream
 * manager. Bound surfaces are kept for a run to read back. A run sets the aircraft's camera list
 * (each listener hears it, a new listener at once) and the frame size of a camera's stream.
 */
package dji.v5.manager.datacenter.camera

import android.view.Surface
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.lib.codec.model.FrameInfo
import dji.v5.manager.interfaces.ICameraStreamManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class CameraStreamManager : ICameraStreamManager {

    data class Binding(
        val cameraIndex: ComponentIndexType,
        val width: Int,
        val height: Int,
        val scaleType: ICameraStreamManager.ScaleType,
    )

    val surfaces = ConcurrentHashMap<Surface, Binding>()
    val frameInfos = ConcurrentHashMap<ComponentIndexType, FrameInfo>()
    @Volatile var availableCameras: List<ComponentIndexType>? = null
        private set
    private val listeners = CopyOnWriteArrayList<ICameraStreamManager.AvailableCameraUpdatedListener>()

    fun setAvailableCameras(cameras: List<ComponentIndexType>) {
        availableCameras = cameras.toList()
        listeners.forEach { it.onAvailableCameraUpdated(cameras.toList()) }
    }

    override fun addAvailableCameraUpdatedListener(listener: ICameraStreamManager.AvailableCameraUpdatedListener) {
        if (listeners.addIfAbsent(listener)) availableCameras?.let { listener.onAvailableCameraUpdated(it) }
    }

    override fun removeAvailableCameraUpdatedListener(listener: ICameraStreamManager.AvailableCameraUpdatedListener) {
        listeners.remove(listener)
    }

    override fun putCameraStreamSurface(
        cameraIndex: ComponentIndexType,
        surface: Surface,
        width: Int,
        height: Int,
        scaleType: ICameraStreamManager.ScaleType,
    ) {
        surfaces[surface] = Binding(cameraIndex, width, height, scaleType)
    }

    override fun removeCameraStreamSurface(surface: Surface) {
        surfaces.remove(surface)
    }

    override fun getAircraftStreamFrameInfo(cameraIndex: ComponentIndexType): FrameInfo? = frameInfos[cameraIndex]

    companion object {
        private val instance = CameraStreamManager()

        @JvmStatic
        fun getInstance(): CameraStreamManager = instance
    }
}
