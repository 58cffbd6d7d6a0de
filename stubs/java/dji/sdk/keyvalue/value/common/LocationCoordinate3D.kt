/*
 * Stand-in for the drone SDK, written from the project's callers.
 */
package dji.sdk.keyvalue.value.common

data class LocationCoordinate3D(var latitude: Double, var longitude: Double, var altitude: Double)
