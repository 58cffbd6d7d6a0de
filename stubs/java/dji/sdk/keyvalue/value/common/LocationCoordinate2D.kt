/*
 * Stand-in for the drone SDK, written from the project's callers.
 */
package dji.sdk.keyvalue.value.common

data class LocationCoordinate2D(var latitude: Double, var longitude: Double)
