/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: the message link to the host. The host's API version is unknown (-1) until a run sets it.
 */
package dji.open.pilot.client.manager.message

class MessageHubClient private constructor() {

    @Volatile var pilotApiVersion: Int = -1

    companion object {
        private val instance = MessageHubClient()

        @JvmStatic
        fun getInstance(): MessageHubClient = instance
    }
}
