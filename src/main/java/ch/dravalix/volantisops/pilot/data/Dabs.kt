/*
 * Bundles a Dabs status, timestamps, fetch outcome and counters with its list of DabsItem entries.
 */
package ch.dravalix.volantisops.pilot.data

data class Dabs(
    val status: DabsStatus,
    val date: String?,
    val version: Int?,
    val generatedAtMs: Long?,
    val fetchedAtMs: Long?,
    val officialUrl: String?,
    val fetchFailed: Boolean,
    val unreadRows: Int,
    val total: Int,
    val items: List<DabsItem>,
)
