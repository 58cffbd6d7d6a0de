package ch.dravalix.volantisops.pilot.data

/**
 * A single traffic target, lightly processed for the UI. Immutable.
 */
data class TrafficTarget(
    val kind: TrafficKind,
    val key: String,
    val label: String,
    val lat: Double?,
    val lon: Double?,
    val altHaeM: Double?,
    val gspeedMps: Double?,
    val trackDeg: Double?,
    val vrateMps: Double?,
    val ageMs: Long,
    val emergency: Boolean,
    val own: Boolean,
    val categoryCode: Int?,
    val categoryText: String?,
    /** Values relative to the source, if it reports them. */
    val sourceDistM: Double?,
    val sourceBearingDeg: Double?,
    val sourceRelVM: Double?,
    val sourceAlarm: Int,
    val operatorId: String? = null,
    val airborne: Boolean? = null,
    /** Barometric altitude (m). */
    val altBaroM: Double? = null,
    /** Which kind of altitude the target carries. */
    val altKind: AltKind? = null,
    val qnhHpa: Double? = null,
    val qnhFrom: String? = null
)
