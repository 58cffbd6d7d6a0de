/*
 * Describes one Dabs entry: validity periods and state flags, lower and upper limits, an optional
 * circle, its relation to a position, and phones.
 */
package ch.dravalix.volantisops.pilot.data

/**
 * placed is recomputed on each read, so copy() with a new center or radiusM updates it; radiusM
 * 0.0 gives false.
 */
data class DabsItem(
    val key: String,
    val label: String,
    val section: String?,
    val area: String?,
    val notamNo: String?,
    val firingNo: String?,
    val validityText: String?,
    val periods: List<DabsPeriod>,
    val timesKnown: Boolean,
    val activeNow: Boolean,
    val ended: Boolean,
    val lower: DabsLimit?,
    val upper: DabsLimit?,
    val center: LatLon?,
    val radiusM: Double?,
    val inside: Boolean?,
    val distanceM: Double?,
    val text: String?,
    val kind: String?,
    val drone: Boolean,
    val military: Boolean,
    val entryProhibited: Boolean,
    val phones: List<String>,
) {
    /** Platzierbar: Mittelpunkt bekannt und Radius positiv. */
    val placed: Boolean get() = center != null && radiusM != null && radiusM > 0.0
}
