/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: hands the host's language to the plug-in. init only records the context it got.
 */
package dji.v5.ux.util

import android.content.Context

object RemoteLangUtils {
    @JvmStatic @Volatile var context: Context? = null
        private set

    @JvmStatic
    fun init(context: Context) { this.context = context }
}
