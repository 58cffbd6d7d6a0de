package ch.dravalix.volantisops.pilot.data

/** One receiver as the server reports it. */
data class ServerReceiver(
    val id: String,
    val name: String,
    val online: Boolean,
    val lastReportAgeMs: Long?,
)
