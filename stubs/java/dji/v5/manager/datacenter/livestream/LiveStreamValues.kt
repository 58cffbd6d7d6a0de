/*
 * Stand-in for the drone SDK, written from the project's callers: live stream settings, status
 * and options.
 */
package dji.v5.manager.datacenter.livestream

import dji.v5.common.error.IDJIError

/** Where the stream goes: an RTMP address. */
data class LiveStreamSettings(val rtmpUrl: String)

class LiveStreamStatus(private val streaming: Boolean) {
    fun isStreaming(): Boolean = streaming
    override fun toString(): String = "LiveStreamStatus(streaming=$streaming)"
}

interface LiveStreamStatusListener {
    fun onLiveStreamStatusUpdate(status: LiveStreamStatus?)
    fun onError(error: IDJIError?)
}

enum class StreamQuality { HD }

enum class LiveVideoBitrateMode { AUTO }
