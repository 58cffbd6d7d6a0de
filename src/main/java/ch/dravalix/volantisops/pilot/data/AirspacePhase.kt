/*
 * Lists the stages the airspace reader can report to its users.
 */
package ch.dravalix.volantisops.pilot.data

/** Where the airspace reader stands. */
enum class AirspacePhase {
    OFF,
    NO_KEY,
    NO_POSITION,
    WAITING,
    LIVE,
    STALE,
    UNAVAILABLE,
}
