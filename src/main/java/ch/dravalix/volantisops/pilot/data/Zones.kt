package ch.dravalix.volantisops.pilot.data

/** Elenco delle zone, con versione, stato di troncamento e tolleranza. */
data class Zones(
    val available: Boolean,
    val version: String?,
    val versionMs: Long?,
    val checkedAtMs: Long?,
    val total: Int,
    val truncated: Boolean,
    val toleranceM: Double?,
    val points: Int,
    val items: List<Zone>,
)
