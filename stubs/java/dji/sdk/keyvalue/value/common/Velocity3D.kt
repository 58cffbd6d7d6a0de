/*
 * Stand-in for the drone SDK, written from the project's callers.
 */
package dji.sdk.keyvalue.value.common

data class Velocity3D(var x: Double, var y: Double, var z: Double)
