/*
 * Stand-in for the drone SDK, written from the project's callers: what a KMZ mission file is built
 * from (mission, config, template) and what reading one gives (waylines with their action groups).
 */
package dji.sdk.wpmz.value.mission

class WaylineActionInfo {
    var actionType: WaylineActionType = WaylineActionType.UNKNOWN
    /** The action's one number, such as seconds to hover or a zoom factor. */
    var actionValue: Int = 0
}

/** Actions run in order at the waypoints startIndex..endIndex. */
class WaylineActionGroup(
    val groupId: Int,
    val startIndex: Int,
    val endIndex: Int,
    val actions: List<WaylineActionInfo>,
)

class Wayline(val waylineId: Int, val actionGroups: List<WaylineActionGroup>)

class WaylineWaylinesParseInfo(val waylines: List<Wayline>)

class KMZInfo(val waylineWaylinesParseInfo: WaylineWaylinesParseInfo)

class WaylineMission(val createTime: Long, val updateTime: Long)

class WaylineMissionConfig {
    var finishAction: WaylineFinishedAction = WaylineFinishedAction.GO_HOME
    var exitOnRCLostAction: WaylineExitOnRCLostAction = WaylineExitOnRCLostAction.GO_BACK
    var globalTransitionalSpeed: Double = 0.0
}

class WaylineTemplate(
    val waypoints: List<WaylineWaypoint>,
    val actionGroups: List<WaylineActionGroup>,
)
