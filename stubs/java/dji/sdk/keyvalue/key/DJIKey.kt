/*
 * Stand-in for the drone SDK, written from the project's callers: a key created from a DJIKeyInfo.
 * Keys of the same info are equal, so they share one value in KeyManager.
 */
package dji.sdk.keyvalue.key

data class DJIKey<T>(val info: DJIKeyInfo<T>)
