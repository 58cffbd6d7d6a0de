/*
 * Stand-in for the drone SDK, written from the project's callers: init and registration. init reports START_TO_INITIALIZE and INITIALIZE_COMPLETE to the
 * callback, and registerApp answers onRegisterSuccess, or onRegisterFailure when a run has set
 * [registerError]. The host's server state and compatibility errors are set by a run through
 * [setServerState] and [reportCompatibleError]. [sdkVersion] stays null until a run sets it.
 */
package dji.v5.manager

import android.content.Context
import dji.open.pilot.client.manager.ServerState
import dji.v5.common.error.IDJIError
import dji.v5.common.register.DJISDKInitEvent
import dji.v5.common.register.InitSettings
import dji.v5.manager.interfaces.SDKManagerCallback

class SDKManager private constructor() {

    @Volatile var sdkVersion: String? = null
    @Volatile var registerError: IDJIError? = null
    @Volatile var settings: InitSettings? = null
        private set
    @Volatile var callback: SDKManagerCallback? = null
        private set
    @Volatile var registered = false
        private set

    fun init(context: Context, settings: InitSettings, callback: SDKManagerCallback) {
        this.settings = settings
        this.callback = callback
        callback.onInitProcess(DJISDKInitEvent.START_TO_INITIALIZE, 0)
        callback.onInitProcess(DJISDKInitEvent.INITIALIZE_COMPLETE, 100)
    }

    fun registerApp() {
        val cb = callback ?: return
        val error = registerError
        registered = error == null
        if (error == null) cb.onRegisterSuccess() else cb.onRegisterFailure(error)
    }

    fun setServerState(state: ServerState) { callback?.onRemoteServerStateUpdated(state) }

    fun reportCompatibleError(error: IDJIError) { callback?.onRemoteServerCompatibleError(error) }

    companion object {
        private val instance = SDKManager()

        @JvmStatic
        fun getInstance(): SDKManager = instance
    }
}
