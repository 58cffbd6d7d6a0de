/*
 * Stand-in for the drone SDK, written from the project's callers: the description of one key and
 * the type of its value.
 */
package dji.sdk.keyvalue.key

class DJIKeyInfo<T>(val keyName: String) {
    override fun toString(): String = keyName
}
