/*
 * Holds a traffic target with nullable distance, bearing and height offsets, an alarm level and
 * classification tags.
 */
package ch.dravalix.volantisops.pilot.data

/**
 * A traffic target together with its position relative to us.
 */
data class TrafficView(
    val target: TrafficTarget,
    val distM: Double?,
    val bearingDeg: Double?,
    val relBearingDeg: Double?,
    val upM: Double?,
    val alarm: Int,
    val company: CompanyKind = CompanyKind.NONE,
    val maybeSelf: Boolean = false,
    val vSource: VerticalSource = VerticalSource.UNKNOWN
) {
    /**
     * True for every company kind other than NONE.
     */
    val isCompany: Boolean get() = company != CompanyKind.NONE
}
