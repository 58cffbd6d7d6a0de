package ch.dravalix.volantisops.pilot.data

/**
 * The last failed airspace or plans request: its kind, the service's detail, the HTTP code (0
 * without one), the wall-clock time and whether the account is known but not active.
 */
data class OpsFailure(
    val kind: LinkError,
    val detail: String,
    val httpCode: Int,
    val wallMs: Long,
    val notActive: Boolean = false,
)
