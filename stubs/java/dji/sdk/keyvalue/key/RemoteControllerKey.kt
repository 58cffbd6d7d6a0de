/*
 * Stand-in for the drone SDK, written from the project's callers: remote controller keys.
 */
package dji.sdk.keyvalue.key

import dji.sdk.keyvalue.value.remotecontroller.RcGPSInfo

object RemoteControllerKey {
    @JvmField val KeyRcGPSInfo = DJIKeyInfo<RcGPSInfo>("RcGPSInfo")
}
