/*
 * Stand-in for the drone SDK, written from the project's callers: an in-memory key store. A run
 * sets key values with setValue; every listener of that key is then called on the calling thread
 * with the new value. Listeners are registered under a holder and removed by holder.
 */
package dji.v5.manager

import dji.sdk.keyvalue.key.DJIKey
import java.util.concurrent.CopyOnWriteArrayList

class KeyManager private constructor() {

    private class Listen(val key: DJIKey<*>, val holder: Any, val callback: (Any?) -> Unit)

    private val values = HashMap<DJIKey<*>, Any?>()
    private val listens = CopyOnWriteArrayList<Listen>()

    /** Stores the value (null clears it) and calls the key's listeners with it. */
    fun <T> setValue(key: DJIKey<T>, value: T?) {
        synchronized(values) { values[key] = value }
        listens.filter { it.key == key }.forEach { it.callback(value) }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(key: DJIKey<T>): T? = synchronized(values) { values[key] as T? }

    /** With getOnce, a value already set is also handed to the listener at once. */
    @Suppress("UNCHECKED_CAST")
    fun <T> listen(key: DJIKey<T>, holder: Any, getOnce: Boolean, listener: (T?) -> Unit) {
        listens.add(Listen(key, holder) { listener(it as T?) })
        if (getOnce) {
            val known = synchronized(values) { values.containsKey(key) }
            if (known) listener(getValue(key))
        }
    }

    fun cancelListen(key: DJIKey<*>, holder: Any) {
        listens.removeAll { it.key == key && it.holder === holder }
    }

    fun cancelListen(holder: Any) {
        listens.removeAll { it.holder === holder }
    }

    companion object {
        private val instance = KeyManager()

        @JvmStatic
        fun getInstance(): KeyManager = instance
    }
}
