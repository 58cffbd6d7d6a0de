/*
 * Bundles everything the traffic view shows into one immutable value: link status, latest
 * snapshot, own position and its source, worst alarm, and other and company aircraft; IDLE gives
 * the empty starting value.
 */
package ch.dravalix.volantisops.pilot.data

/**
 * Aggregate state for the traffic view: link state, latest [TrafficSnapshot], own position and targets.
 */
data class TrafficState(
    val link: LinkState,
    val snapshot: TrafficSnapshot?,
    val own: OwnPosition?,
    val ownSource: OwnSource,
    val targets: List<TrafficView>,
    val worstAlarm: Int,
    val updatedAtMs: Long,
    /** This aircraft as a traffic target, if known. */
    val self: TrafficTarget? = null,
    /** Company aircraft, kept apart from [targets]. */
    val company: List<TrafficView> = emptyList(),
    /** Whether the own serial is known. */
    val serialKnown: Boolean = false,
    /** Altitude (m) of the own point, if known. */
    val ownPointAltM: Double? = null
) {
    /**
     * Only LinkState.Ok counts as a working link, so Idle or any other state reads false.
     */
    val isLinkOk: Boolean get() = link is LinkState.Ok
    /**
     * Starts with Idle link, no snapshot or position, alarm 0 and time 0, with the defaults
     * leaving self unknown and company empty.
     */
    companion object { val IDLE = TrafficState(LinkState.Idle, null, null, OwnSource.NONE, emptyList(), 0, 0L) }
}
