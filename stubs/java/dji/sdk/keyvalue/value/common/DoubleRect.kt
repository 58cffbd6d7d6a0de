/*
 * Stand-in for the drone SDK, written from the project's callers: a box given by x, y, width and
 * height.
 */
package dji.sdk.keyvalue.value.common

data class DoubleRect(var x: Double, var y: Double, var width: Double, var height: Double)
