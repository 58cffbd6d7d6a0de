/*
 * Stand-in for the drone SDK, written from the project's callers: facts about the host app. Its version stays null until a run sets [pilotAppVersion].
 */
package dji.v5.utils.inner

class SDKConfig private constructor() {

    /** The host app's version, as a run gives it. */
    class AppVersion(val versionName: String?)

    @Volatile var pilotAppVersion: AppVersion? = null

    companion object {
        private val instance = SDKConfig()

        @JvmStatic
        fun getInstance(): SDKConfig = instance
    }
}
