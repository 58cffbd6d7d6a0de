/*
 * Holds one zone's regulatory condition, validity period, daily window, vertical limits in metres
 * and polygons, plus an inside flag and an optional distance.
 */
package ch.dravalix.volantisops.pilot.data

data class Zone(
    val id: String,
    val name: String,
    val reason: String?,
    val condition: ZoneCondition,
    val conditionText: String?,
    val messageText: String?,
    val permanent: Boolean,
    val validFromMs: Long?,
    val validToMs: Long?,
    val dailyFrom: String?,
    val dailyTo: String?,
    val activeNow: Boolean,
    val lowerM: Double?,
    val upperM: Double?,
    val upperRef: String?,
    val authority: Authority?,
    val inside: Boolean,
    val distanceM: Double?,
    val polygons: List<Poly>,
)
