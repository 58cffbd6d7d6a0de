/*
 * Interface that lets the model run its state changes on one thread.
 */
package dji.v5.ux.media.livestream

/**
 * Runs a block on the thread that owns the model's state.
 */
internal fun interface Dispatcher {
    fun dispatch(block: () -> Unit)
}
