/*
 * Where a live stream goes, as set at run time: an RTMP or RTMPS address.
 */
package dji.v5.ux.media.livestream.config

data class LiveStreamRuntimeConfig(
    val rtmpUrl: String,
)
