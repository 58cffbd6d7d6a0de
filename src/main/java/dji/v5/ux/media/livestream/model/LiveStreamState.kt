/*
 * The stream's state as LiveStreamWidgetModel shows it.
 */
package dji.v5.ux.media.livestream.model

enum class LiveStreamState {
    IDLE,
    STARTING,
    STREAMING,
    STOPPING,
    ERROR,
}
