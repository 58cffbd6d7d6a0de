/*
 * Provides the Dispatcher that runs blocks on the Android main thread. It runs them inline when
 * already on that thread, and otherwise posts them to a main-looper Handler.
 */
package dji.v5.ux.media.livestream

import android.os.Handler
import android.os.Looper

/**
 * Production dispatcher: runs the block directly when already on the main
 * thread, otherwise posts it to the Android main looper.
 */
internal object MainThreadDispatcher : Dispatcher {

    /**
     * Created on first use, which happens only when a dispatch comes from another thread.
     */
    private val handler by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Handler(Looper.getMainLooper())
    }

    override fun dispatch(block: () -> Unit) {
        // Inline blocks finish before dispatch returns; posted blocks run later, in the order they
        // were posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            handler.post { block() }
        }
    }
}
