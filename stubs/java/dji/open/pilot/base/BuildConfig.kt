/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: the SDK's build facts. The API level is unknown (null) until a run sets it.
 */
package dji.open.pilot.base

object BuildConfig {
    @JvmField var OPEN_API_VERSION: Int? = null
}
