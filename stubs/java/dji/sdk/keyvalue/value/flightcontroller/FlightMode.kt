/*
 * Stand-in for the drone SDK, written from the project's callers.
 */
package dji.sdk.keyvalue.value.flightcontroller

enum class FlightMode {
    UNKNOWN,
}
