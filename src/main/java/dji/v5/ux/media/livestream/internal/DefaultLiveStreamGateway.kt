/*
 * The gateway to the SDK: stream calls go to the live stream manager, camera and surface calls to
 * the camera stream manager. buildSettings accepts only an rtmp:// or rtmps:// address with a
 * host, trimmed.
 */
package dji.v5.ux.media.livestream.internal

import android.view.Surface
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.common.callback.CommonCallbacks
import dji.v5.lib.codec.model.FrameInfo
import dji.v5.manager.datacenter.camera.CameraStreamManager
import dji.v5.manager.datacenter.livestream.LiveStreamManager
import dji.v5.manager.datacenter.livestream.LiveStreamSettings
import dji.v5.manager.datacenter.livestream.LiveStreamStatusListener
import dji.v5.manager.datacenter.livestream.LiveVideoBitrateMode
import dji.v5.manager.datacenter.livestream.StreamQuality
import dji.v5.manager.interfaces.ICameraStreamManager
import dji.v5.ux.media.livestream.config.LiveStreamRuntimeConfig

/**
 * Every member passes its call to one of the two SDK managers and adds no state of its own, apart
 * from the address checks in buildSettings.
 */
internal object DefaultLiveStreamGateway : LiveStreamGateway {

    /**
     * Both getters call getInstance on each access, so no manager reference is kept inside this
     * object.
     */
    private val live: LiveStreamManager get() = LiveStreamManager.getInstance()
    private val camera: ICameraStreamManager get() = CameraStreamManager.getInstance()

    override fun addStatusListener(listener: LiveStreamStatusListener) = live.addLiveStreamStatusListener(listener)

    override fun removeStatusListener(listener: LiveStreamStatusListener) = live.removeLiveStreamStatusListener(listener)

    override fun addAvailableCameraListener(listener: ICameraStreamManager.AvailableCameraUpdatedListener) =
        camera.addAvailableCameraUpdatedListener(listener)

    override fun removeAvailableCameraListener(listener: ICameraStreamManager.AvailableCameraUpdatedListener) =
        camera.removeAvailableCameraUpdatedListener(listener)

    /**
     * A null callback is passed through unchanged to the manager.
     */
    override fun startStream(callback: CommonCallbacks.CompletionCallback?) = live.startStream(callback)

    override fun stopStream(callback: CommonCallbacks.CompletionCallback?) = live.stopStream(callback)

    override fun isStreaming(): Boolean = live.isStreaming()

    /**
     * Each of these setters assigns one property of the live stream manager and returns nothing.
     */
    override fun setCameraIndex(cameraIndex: ComponentIndexType) {
        live.cameraIndex = cameraIndex
    }

    override fun setQuality(quality: StreamQuality) {
        live.quality = quality
    }

    override fun setLiveStreamScaleType(scaleType: ICameraStreamManager.ScaleType) {
        live.scaleType = scaleType
    }

    override fun setBitrateMode(mode: LiveVideoBitrateMode) {
        live.bitrateMode = mode
    }

    override fun setBitrate(bitrate: Int) {
        live.bitrate = bitrate
    }

    override fun buildSettings(config: LiveStreamRuntimeConfig): LiveStreamSettings {
        val url = config.rtmpUrl.trim()
        val scheme = url.substringBefore("://", "").lowercase()
        require(scheme == "rtmp" || scheme == "rtmps") { "Live stream address must start with rtmp:// or rtmps://" }
        require(url.substringAfter("://").substringBefore('/').isNotBlank()) { "Live stream address has no host" }
        return LiveStreamSettings(url)
    }

    /**
     * This only stores the settings and does not check them; the checks happen in buildSettings.
     */
    override fun applySettings(settings: LiveStreamSettings) {
        live.settings = settings
    }

    /**
     * The surface, its size and its scale type go to the camera stream manager for the given
     * camera.
     */
    override fun putCameraStreamSurface(
        cameraIndex: ComponentIndexType,
        surface: Surface,
        width: Int,
        height: Int,
        scaleType: ICameraStreamManager.ScaleType,
    ) = camera.putCameraStreamSurface(cameraIndex, surface, width, height, scaleType)

    override fun removeCameraStreamSurface(surface: Surface) = camera.removeCameraStreamSurface(surface)

    /**
     * This is null when the camera manager reports no frame info for that camera.
     */
    override fun getAircraftStreamFrameInfo(cameraIndex: ComponentIndexType): FrameInfo? =
        camera.getAircraftStreamFrameInfo(cameraIndex)
}
