/*
 * Stand-in for the drone SDK, written from the project's callers: what the SDK reports to the app after init.
 */
package dji.v5.manager.interfaces

import dji.open.pilot.client.manager.ServerState
import dji.v5.common.error.IDJIError
import dji.v5.common.register.DJISDKInitEvent

interface SDKManagerCallback {
    fun onInitProcess(event: DJISDKInitEvent, totalProcess: Int)

    fun onRemoteServerStateUpdated(state: ServerState)

    fun onRemoteServerCompatibleError(error: IDJIError)

    fun onRegisterSuccess()

    fun onRegisterFailure(error: IDJIError)

    fun onProductConnect(productId: Int)

    fun onProductDisconnect(productId: Int)

    fun onProductChanged(productId: Int)

    @Deprecated("Deprecated in SDKManagerCallback")
    fun onDatabaseDownloadProgress(current: Long, total: Long)
}
