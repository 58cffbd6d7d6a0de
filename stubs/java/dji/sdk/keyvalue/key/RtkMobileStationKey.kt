/*
 * Stand-in for the drone SDK, written from the project's callers: RTK keys.
 */
package dji.sdk.keyvalue.key

import dji.sdk.keyvalue.value.rtkmobilestation.RTKTakeoffAltitudeInfo

object RtkMobileStationKey {
    @JvmField val KeyRTKTakeoffAltitudeInfo = DJIKeyInfo<RTKTakeoffAltitudeInfo>("RTKTakeoffAltitudeInfo")
    @JvmField val KeyIsRTKBeingUsed = DJIKeyInfo<Boolean>("IsRTKBeingUsed")
}
