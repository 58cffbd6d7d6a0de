/*
 * Stand-in for the host app's loader hook, written from the project's callers: install does nothing
 * here; it only records that it ran.
 */
package com.cySdkyc.clx

import android.content.Context

object Helper {
    @JvmStatic var installed = false
        private set

    @JvmStatic
    fun install(context: Context) {
        installed = true
    }
}
