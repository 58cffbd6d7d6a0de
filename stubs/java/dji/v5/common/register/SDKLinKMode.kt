/*
 * Stand-in for the drone SDK, written from the project's callers: how the SDK links to the aircraft; here through the host app.
 */
package dji.v5.common.register

enum class SDKLinKMode { REMOTE_PILOT }
