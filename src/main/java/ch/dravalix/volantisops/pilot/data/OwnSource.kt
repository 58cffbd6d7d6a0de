package ch.dravalix.volantisops.pilot.data

/** Where the reference position of a traffic snapshot came from. */
enum class OwnSource { AIRCRAFT, NONE }
