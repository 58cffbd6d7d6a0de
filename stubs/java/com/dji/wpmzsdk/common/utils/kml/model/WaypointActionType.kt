/*
 * Stand-in for the drone SDK, written from the project's callers: the actions a waypoint form
 * offers.
 */
package com.dji.wpmzsdk.common.utils.kml.model

enum class WaypointActionType { START_TAKE_PHOTO, STAY, CAMERA_ZOOM, ROTATE_AIRCRAFT }
