/*
 * Stand-in for the drone SDK, written from the project's callers: null-safe callback calls.
 */
package dji.v5.common.utils

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

object CallbackUtils {
    @JvmStatic
    fun onSuccess(callback: CommonCallbacks.CompletionCallback?) {
        callback?.onSuccess()
    }

    @JvmStatic
    fun onFailure(callback: CommonCallbacks.CompletionCallback?, error: IDJIError) {
        callback?.onFailure(error)
    }
}
