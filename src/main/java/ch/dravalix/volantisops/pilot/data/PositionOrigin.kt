/*
 * Lists the three sources an own-position fix can come from.
 */
package ch.dravalix.volantisops.pilot.data

/**
 * Where the own position fix comes from.
 */
enum class PositionOrigin {
    AIRCRAFT, CONTROLLER, TEST
}
