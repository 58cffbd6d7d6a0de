/*
 * Stand-in for the drone SDK, written from the project's callers: the steps of SDK initialisation.
 */
package dji.v5.common.register

enum class DJISDKInitEvent { START_TO_INITIALIZE, INITIALIZE_COMPLETE }
