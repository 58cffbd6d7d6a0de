/*
 * Holds the plans phase, last answer with its arrival time, last failure, and which inputs the
 * latest question carried.
 */
package ch.dravalix.volantisops.pilot.data

data class PlansState(
    val phase: PlansPhase,
    val answer: FlightPlans?,
    /** When the shown answer arrived (wall clock). */
    val receivedWallMs: Long,
    /** Last failure, if any. */
    val failure: OpsFailure?,
    /** Whether the latest question named the drone serial. */
    val askedWithSerial: Boolean,
    val askedWithPosition: Boolean,
) {
    companion object {
        val OFF = PlansState(PlansPhase.OFF, null, 0L, null, false, false)
    }
}
