/*
 * Holds the airspace reader's phase together with the last answer, when and for where it was
 * obtained, the current position, the radius and the last failure.
 */
package ch.dravalix.volantisops.pilot.data

/** The whole reader state. */
data class AirspaceState(
    val phase: AirspacePhase,
    val answer: Airspace?,
    /** When the held answer was received, as wall time; 0 when none. */
    val receivedWallMs: Long,
    /** The position the held answer was asked about. */
    val askedFor: OpsPosition?,
    /** The current position. */
    val position: OpsPosition?,
    /** The radius to ask for. */
    val radiusM: Int,
    /** Whether the position left the area the held answer was asked about. */
    val moved: Boolean,
    /** The last exchange's failure. */
    val failure: OpsFailure?,
) {
    companion object {
        /**
         * The starting state: no answer, receivedWallMs 0, radius 0, not moved and no failure.
         */
        val OFF = AirspaceState(AirspacePhase.OFF, null, 0, null, null, 0, false, null)
    }
}
