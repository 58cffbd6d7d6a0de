package ch.dravalix.volantisops.pilot.data

/** Una fotografia del traffico così come arriva da Volantis. */
data class TrafficSnapshot(
    val receivedAtMs: Long,
    val service: String,
    val adslTargets: Int,
    val ridTargets: Int,
    val adsbTargets: Int,
    val targets: List<TrafficTarget>,
    /** Stato del server, se presente. */
    val server: ServerInfo? = null,
    /** Viene dal traffico simulato e non da Volantis. */
    val demo: Boolean = false,
) {
    /** Volantis risponde, ma non c'è nessun ricevitore collegato. */
    val noReceiverOnline: Boolean get() = server != null && server.online == 0
}
