/*
 * Stand-in for the drone SDK, written from the project's callers: Kotlin shortcuts for creating,
 * reading and listening to keys through KeyManager.
 */
package dji.v5.et

import dji.sdk.keyvalue.key.DJIKey
import dji.sdk.keyvalue.key.DJIKeyInfo
import dji.sdk.keyvalue.key.KeyTools
import dji.v5.manager.KeyManager

fun <T> DJIKeyInfo<T>.create(): DJIKey<T> = KeyTools.createKey(this)

/** The key's current value, or defaultValue when none is set. */
fun <T> DJIKey<T>.get(defaultValue: T): T = KeyManager.getInstance().getValue(this) ?: defaultValue

fun <T> DJIKey<T>.listen(holder: Any, getOnce: Boolean = false, onChange: (T?) -> Unit) {
    KeyManager.getInstance().listen(this, holder, getOnce, onChange)
}
