/*
 * Stand-in for the drone SDK, written from the project's callers: the RTK takeoff altitude and
 * whether it is valid.
 */
package dji.sdk.keyvalue.value.rtkmobilestation

data class RTKTakeoffAltitudeInfo(var altitude: Double = Double.NaN, var valid: Boolean = false)
