/*
 * An error LiveStreamWidgetModel publishes: the SDK's error, or only a message when the model
 * itself saw the stream break off.
 */
package dji.v5.ux.media.livestream.model

import dji.v5.common.error.IDJIError

data class LiveStreamError(
    val message: String? = null,
    val error: IDJIError? = null,
)
