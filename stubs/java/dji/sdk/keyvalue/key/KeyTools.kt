/*
 * Stand-in for the drone SDK, written from the project's callers: creates keys.
 */
package dji.sdk.keyvalue.key

object KeyTools {
    @JvmStatic
    fun <T> createKey(info: DJIKeyInfo<T>): DJIKey<T> = DJIKey(info)
}
