package ch.dravalix.volantisops.pilot.data

/** Off, no key, waiting for the first answer, live, stale, or unavailable. */
enum class PlansPhase { OFF, NO_KEY, WAITING, LIVE, STALE, UNAVAILABLE }
