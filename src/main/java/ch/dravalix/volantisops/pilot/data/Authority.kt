package ch.dravalix.volantisops.pilot.data

/** Zustaendige Stelle; alle Felder duerfen fehlen. */
data class Authority(
    val name: String?,
    val service: String?,
    val phone: String?,
    val email: String?,
    val site: String?,
)
