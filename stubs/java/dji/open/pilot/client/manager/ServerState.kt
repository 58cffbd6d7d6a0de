/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: the state of the link to the host app.
 */
package dji.open.pilot.client.manager

enum class ServerState { CONNECTED, DISCONNECTED }
