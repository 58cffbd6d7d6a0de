package ch.dravalix.volantisops.pilot.data

/** Ein Einsatz mit Status, Zeiten, Drohne und Flächen. */
data class FlightPlan(
    val id: Long,
    val name: String,
    val status: PlanStatus,
    val statusText: String?,
    val draft: Boolean,
    val authorization: String?,
    val startTime: String?,
    val endTime: String?,
    val location: String?,
    val pilot: String?,
    val droneModel: String?,
    val droneSerialEnd: String?,
    val droneMatch: Boolean?,
    val heightM: Double?,
    val corridor: Boolean,
    val corridorWidthM: Double?,
    val contingencyM: Double?,
    /** Einsatzfläche. */
    val area: List<Poly>,
    /** Kontingenz-Zonen. */
    val contingencyArea: List<Poly>,
    /** Ground-Risk-Puffer in Metern, [groundRiskArea] die zugehörige Fläche
     *  (leer = keine). Fehlen die Angaben, gelten die Vorgabewerte. */
    val groundRiskM: Double? = null,
    val groundRiskArea: List<Poly> = emptyList(),
    val groundRiskTold: Boolean = false,
    /** Flugachse (Corridor-Mittellinie). */
    val axis: List<LatLon>,
    val takeoff: LatLon?,
    val center: LatLon?,
    val distanceM: Double?,
    /** Anzahl aufgezeichneter Logs für diesen Einsatz. */
    val logs: Int,
    /** Ob ein KML zu diesem Einsatz vorliegt. */
    val hasKml: Boolean
) {
    /** Abgeschlossen oder abgebrochen. */
    val flown: Boolean get() = status == PlanStatus.COMPLETED || status == PlanStatus.ABORTED
}
