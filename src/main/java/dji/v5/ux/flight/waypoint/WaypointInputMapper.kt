/*
 * Turns raw text from a waypoint form into DJI SDK waypoint objects, throwing
 * IllegalArgumentException at the first invalid value. map builds a WaylineWaypoint from the
 * position, gimbal and heading input. It then runs mapSettings only as a check and converts each
 * action through createAction into a WaypointDraft. Every text field is parsed by number, and
 * breakPoint separately parses resume data.
 */
package dji.v5.ux.flight.waypoint

import com.dji.wpmzsdk.common.utils.kml.model.WaypointActionType

import dji.sdk.wpmz.value.mission.WaylineActionInfo
import dji.sdk.wpmz.value.mission.WaylineLocationCoordinate2D
import dji.sdk.wpmz.value.mission.WaylineLocationCoordinate3D
import dji.sdk.wpmz.value.mission.WaylineWaypoint
import dji.sdk.wpmz.value.mission.WaylineWaypointGimbalHeadingParam
import dji.sdk.wpmz.value.mission.WaylineWaypointYawMode
import dji.sdk.wpmz.value.mission.WaylineWaypointYawParam
import dji.sdk.wpmz.value.mission.WaylineWaypointYawPathMode
import dji.v5.manager.aircraft.waypoint3.model.BreakPointInfo
import dji.v5.manager.aircraft.waypoint3.model.RecoverActionType

/** Validates waypoint input and converts it into DJI SDK model objects. */
object WaypointInputMapper {
    fun number(text: String, field: String): Double =
        text.trim().toDoubleOrNull()
            ?.takeIf { it.isFinite() }
            ?: throw IllegalArgumentException("$field must be a finite number")

    /** Converts a complete form state into a guarded waypoint draft. */
    fun map(input: WaypointFormInput): WaypointDraft {
        require(input.position.index >= 0) { "Waypoint index must be non-negative" }
        // Latitude and longitude arrive as doubles, so only bounds are checked here; the ranges
        // are inclusive, so 90.0 and -180.0 pass.
        require(input.position.latitude.isFinite() && input.position.latitude in -90.0..90.0) {
            "Invalid latitude"
        }
        require(input.position.longitude.isFinite() && input.position.longitude in -180.0..180.0) {
            "Invalid longitude"
        }
        val waypoint = WaylineWaypoint().apply {
            waypointIndex = input.position.index
            location = WaylineLocationCoordinate2D(input.position.latitude, input.position.longitude)
            height = number(input.position.height, "Height")
            // Copies the already parsed height, so it must stay after the height assignment.
            ellipsoidHeight = height
            speed = number(input.position.speed, "Speed").also {
                require(it > 0) { "Speed must be positive" }
            }
            useGlobalTurnParam = true
            gimbalPitchAngle = number(input.gimbal.pitch, "Gimbal pitch")
            yawParam = createHeading(input.heading)
            // Per-waypoint yaw is used instead of the global one, and the flag below marks the yaw
            // param as set.
            useGlobalYawParam = false
            isWaylineWaypointYawParamSet = true
            gimbalHeadingParam = WaylineWaypointGimbalHeadingParam().apply {
                headingMode = input.gimbal.mode
                // Mirrors gimbalPitchAngle, so this only works because that field is assigned
                // earlier in the same apply block.
                pitchAngle = gimbalPitchAngle
            }
            isWaylineWaypointGimbalHeadingParamSet = true
        }
        // Only validates the settings; the result is not part of the draft.
        mapSettings(input.settings)
        return WaypointDraft().apply {
            waylineWaypoint = waypoint
            actionInfos = input.actions.map(::createAction)
        }
    }

    fun mapSettings(input: WaypointSettingsInput): WaypointMissionSettings = WaypointMissionSettings(
        number(input.globalSpeed, "Global speed").also {
            require(it > 0) { "Global speed must be positive" }
        },
        input.finishAction,
        input.lostAction
    )

    private fun createHeading(input: WaypointHeadingInput): WaylineWaypointYawParam {
        // The POI is parsed and range-checked for every yaw mode, even when the mode ignores it;
        // the "0" defaults pass.
        val poiLatitude = number(input.poiLatitude, "POI latitude")
        val poiLongitude = number(input.poiLongitude, "POI longitude")
        require(poiLatitude in -90.0..90.0 && poiLongitude in -180.0..180.0) {
            "Invalid POI coordinates"
        }
        return WaylineWaypointYawParam().apply {
            // The yaw angle is enabled only for SMOOTH_TRANSITION, yet it is still parsed and
            // stored for every mode.
            isEnableYawAngle = input.mode == WaylineWaypointYawMode.SMOOTH_TRANSITION
            yawAngle = number(input.angle, "Heading angle")
            yawMode = input.mode
            yawPathMode = WaylineWaypointYawPathMode.FOLLOW_BAD_ARC
            poiLocation = WaylineLocationCoordinate3D(
                poiLatitude, poiLongitude, number(input.poiHeight, "POI height")
            )
        }
    }

    private fun createAction(input: WaypointActionInput): WaylineActionInfo {
        require(input.type != WaypointActionType.ROTATE_AIRCRAFT) { "ROTATE_AIRCRAFT is not supported" }
        // Only STAY and CAMERA_ZOOM read the value text; every other type ignores it and passes 0.
        val value = if (
            input.type == WaypointActionType.STAY || input.type == WaypointActionType.CAMERA_ZOOM
        ) {
            val parsed = input.value.trim().toIntOrNull()
                ?: throw IllegalArgumentException("Action value must be an integer")
            // STAY allows zero but zoom needs at least 1, so "0" passes for STAY and throws for
            // CAMERA_ZOOM.
            require(if (input.type == WaypointActionType.STAY) parsed >= 0 else parsed > 0) {
                "Invalid action value"
            }
            parsed
        } else 0
        return WaypointTemplateBuilder.createActionInfo(input.type, value)
    }

    /**
     * The index must be a non-negative integer and progress a fraction in 0..1 inclusive. For
     * example, "3" and "0.5" give waypoint index 3 with fraction 0.5, while 0 and null fill the other
     * fields.
     */
    fun breakPoint(index: String, progress: String, recoverAction: RecoverActionType): BreakPointInfo {
        val waypointIndex = index.trim().toIntOrNull()
            ?: throw IllegalArgumentException("Breakpoint index must be an integer")
        require(waypointIndex >= 0) { "Breakpoint index must be non-negative" }
        val fraction = number(progress, "Breakpoint progress")
        require(fraction in 0.0..1.0) { "Breakpoint progress must be between 0 and 1" }
        return BreakPointInfo(0, waypointIndex, fraction, null, recoverAction)
    }
}
