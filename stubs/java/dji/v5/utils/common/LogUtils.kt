/*
 * Stand-in for the drone SDK, written from the project's callers: logging through android.util.Log.
 */
package dji.v5.utils.common

import android.util.Log

object LogUtils {
    @JvmStatic
    @JvmOverloads
    fun e(tag: String, message: String, error: Throwable? = null) {
        Log.e(tag, message, error)
    }
}
