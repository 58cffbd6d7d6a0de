/*
 * Stand-in for the drone SDK, written from the project's callers: how a Fly To mission chooses its
 * height.
 */
package dji.sdk.keyvalue.value.flightcontroller

enum class FlyToMode {
    SET_HEIGHT,
    CURRENT_HEIGHT,
}
