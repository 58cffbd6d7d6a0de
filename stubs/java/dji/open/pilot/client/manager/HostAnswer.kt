/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: how the stand-in managers answer the plug-in's calls. By default every call succeeds at
 * once; a run may set [error] to make calls fail with it, or [silent] to leave them unanswered.
 */
package dji.open.pilot.client.manager

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

object HostAnswer {
    @JvmField @Volatile var silent = false
    @JvmField @Volatile var error: IDJIError? = null

    /** False when the call failed or stays silent, so the manager keeps nothing. */
    fun done(callback: CommonCallbacks.CompletionCallback?): Boolean {
        if (silent) return false
        val e = error
        if (e != null) { callback?.onFailure(e); return false }
        callback?.onSuccess()
        return true
    }

    fun <T> done(callback: CommonCallbacks.CompletionCallbackWithParam<in T>, value: () -> T): Boolean {
        if (silent) return false
        val e = error
        if (e != null) { callback.onFailure(e); return false }
        callback.onSuccess(value())
        return true
    }
}
