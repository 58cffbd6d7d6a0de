package ch.dravalix.volantisops.pilot.data

/** Liste der Einsätze für ein Datum. */
data class FlightPlans(
    val generatedAtMs: Long?,
    val date: String?,
    val today: Boolean,
    val droneKnown: Boolean?,
    val total: Int,
    val truncated: Boolean,
    val plans: List<FlightPlan>
)
