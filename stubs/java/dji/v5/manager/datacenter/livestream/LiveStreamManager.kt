/*
 * Stand-in for the drone SDK, written from the project's callers: an in-memory live stream
 * manager. It keeps the settings and options it is given, for a run to read back. A start needs
 * settings; it then marks the stream running, and a stop marks it stopped (also when it was not
 * running). Each change goes to the status listeners on the calling thread before the callback
 * succeeds. Nothing is sent anywhere. A run reports status pushes and errors as the link would.
 */
package dji.v5.manager.datacenter.livestream

import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.common.error.SimpleError
import dji.v5.manager.interfaces.ICameraStreamManager
import java.util.concurrent.CopyOnWriteArrayList

class LiveStreamManager {

    @Volatile var settings: LiveStreamSettings? = null
    @Volatile var cameraIndex: ComponentIndexType = ComponentIndexType.LEFT_OR_MAIN
    @Volatile var quality: StreamQuality = StreamQuality.HD
    @Volatile var bitrateMode: LiveVideoBitrateMode = LiveVideoBitrateMode.AUTO
    @Volatile var bitrate: Int = 0
    @Volatile var scaleType: ICameraStreamManager.ScaleType = ICameraStreamManager.ScaleType.CENTER_CROP

    @Volatile private var streaming = false
    private val listeners = CopyOnWriteArrayList<LiveStreamStatusListener>()

    fun isStreaming(): Boolean = streaming

    fun startStream(callback: CommonCallbacks.CompletionCallback?) {
        if (settings == null) {
            callback?.onFailure(SimpleError("LIVE_STREAM_SETTINGS_MISSING", "No live stream settings"))
            return
        }
        streaming = true
        reportStatus(LiveStreamStatus(true))
        callback?.onSuccess()
    }

    fun stopStream(callback: CommonCallbacks.CompletionCallback?) {
        streaming = false
        reportStatus(LiveStreamStatus(false))
        callback?.onSuccess()
    }

    /** Run hook, and the manager's own way to push a status. */
    fun reportStatus(status: LiveStreamStatus?) = listeners.forEach { it.onLiveStreamStatusUpdate(status) }

    /** Run hook: a failure of the running stream. */
    fun reportError(error: IDJIError?) = listeners.forEach { it.onError(error) }

    fun addLiveStreamStatusListener(listener: LiveStreamStatusListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeLiveStreamStatusListener(listener: LiveStreamStatusListener) {
        listeners.remove(listener)
    }

    companion object {
        private val instance = LiveStreamManager()

        @JvmStatic
        fun getInstance(): LiveStreamManager = instance
    }
}
