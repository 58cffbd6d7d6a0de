package ch.dravalix.volantisops.pilot.data

/** Receiver status as reported by the server. */
data class ServerInfo(val receivers: List<ServerReceiver>) {
    /** Number of receivers currently reported online. */
    val online: Int get() = receivers.count { it.online }
}
