/*
 * Stand-in for the drone SDK, written from the project's callers: the enumerations of wayline
 * missions. value() gives a constant's code and find the constant of a code, UNKNOWN when none
 * has it.
 */
package dji.sdk.wpmz.value.mission

enum class CameraLensType(private val code: Int) {
    WIDE(1), ZOOM(2), IR(3), UNKNOWN(0xFFFF);

    fun value(): Int = code

    companion object {
        @JvmStatic
        fun find(value: Int): CameraLensType = values().firstOrNull { it.code == value } ?: UNKNOWN
    }
}

enum class LargeAreaSplitMode(private val code: Int) {
    AUTO(0), MANUAL(1), UNKNOWN(0xFFFF);

    fun value(): Int = code

    companion object {
        @JvmStatic
        fun find(value: Int): LargeAreaSplitMode = values().firstOrNull { it.code == value } ?: UNKNOWN
    }
}

enum class WaylineWaypointGimbalHeadingMode(private val code: Int) {
    FOLLOW_WAYLINE(0), UNKNOWN(0xFFFF);

    fun value(): Int = code

    companion object {
        @JvmStatic
        fun find(value: Int): WaylineWaypointGimbalHeadingMode = values().firstOrNull { it.code == value } ?: UNKNOWN
    }
}

enum class WaylineFinishedAction(private val code: Int) {
    GO_HOME(0), UNKNOWN(0xFFFF);

    fun value(): Int = code
}

enum class WaylineExitOnRCLostAction { GO_BACK, UNKNOWN }

enum class WaylineWaypointYawMode { FOLLOW_WAYLINE, SMOOTH_TRANSITION }

enum class WaylineWaypointYawPathMode { FOLLOW_BAD_ARC }

enum class WaylineActionType { TAKE_PHOTO, HOVER, ZOOM, MEGAPHONE, SEARCHLIGHT, UNKNOWN }
