/*
 * Stand-in for the drone SDK, written from the project's callers: the remote controller's position.
 */
package dji.sdk.keyvalue.value.remotecontroller

import dji.sdk.keyvalue.value.common.LocationCoordinate2D

data class RcGPSInfo(var location: LocationCoordinate2D? = null, var isValid: Boolean = false)
