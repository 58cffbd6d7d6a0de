/*
 * What LiveStreamWidgetModel needs from the SDK's live stream and camera stream managers, so a
 * model can also run against another gateway.
 */
package dji.v5.ux.media.livestream.internal

import android.view.Surface
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.common.callback.CommonCallbacks
import dji.v5.lib.codec.model.FrameInfo
import dji.v5.manager.datacenter.livestream.LiveStreamSettings
import dji.v5.manager.datacenter.livestream.LiveStreamStatusListener
import dji.v5.manager.datacenter.livestream.LiveVideoBitrateMode
import dji.v5.manager.datacenter.livestream.StreamQuality
import dji.v5.manager.interfaces.ICameraStreamManager
import dji.v5.ux.media.livestream.config.LiveStreamRuntimeConfig

/**
 * Each add method has a matching remove method that takes the same listener type, so a caller can
 * detach exactly the listener instance it attached.
 */
internal interface LiveStreamGateway {
    fun addStatusListener(listener: LiveStreamStatusListener)
    fun removeStatusListener(listener: LiveStreamStatusListener)
    fun addAvailableCameraListener(listener: ICameraStreamManager.AvailableCameraUpdatedListener)
    fun removeAvailableCameraListener(listener: ICameraStreamManager.AvailableCameraUpdatedListener)
    /**
     * The callback is nullable, so a caller may start or stop the stream without waiting for the
     * result; isStreaming can be polled instead.
     */
    fun startStream(callback: CommonCallbacks.CompletionCallback?)
    fun stopStream(callback: CommonCallbacks.CompletionCallback?)
    fun isStreaming(): Boolean
    fun setCameraIndex(cameraIndex: ComponentIndexType)
    fun setQuality(quality: StreamQuality)
    fun setLiveStreamScaleType(scaleType: ICameraStreamManager.ScaleType)
    fun setBitrateMode(mode: LiveVideoBitrateMode)
    fun setBitrate(bitrate: Int)

    /** Turns a runtime config into settings; throws IllegalArgumentException for a bad one. */
    fun buildSettings(config: LiveStreamRuntimeConfig): LiveStreamSettings
    /**
     * Takes the settings that buildSettings returns. Building first means a bad config fails with
     * IllegalArgumentException before any settings are handed over.
     */
    fun applySettings(settings: LiveStreamSettings)
    /**
     * A surface registered here stays tied to the given camera, size and scale type until
     * removeCameraStreamSurface is called with the same surface, which is the only key the removal
     * takes.
     */
    fun putCameraStreamSurface(
        cameraIndex: ComponentIndexType,
        surface: Surface,
        width: Int,
        height: Int,
        scaleType: ICameraStreamManager.ScaleType,
    )
    fun removeCameraStreamSurface(surface: Surface)
    /**
     * The result is nullable, so callers must handle a camera with no frame info yet.
     */
    fun getAircraftStreamFrameInfo(cameraIndex: ComponentIndexType): FrameInfo?
}
