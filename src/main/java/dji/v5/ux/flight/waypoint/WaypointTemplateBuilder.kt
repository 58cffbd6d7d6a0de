/*
 * Builds the pieces of a KMZ mission from waypoint drafts and settings: a form action becomes a
 * wayline action, the settings become the mission config, and the drafts become one template whose
 * waypoints keep the drafts' order. Each draft's actions form one action group at its waypoint,
 * numbered in order; a draft without actions adds no group.
 */
package dji.v5.ux.flight.waypoint

import com.dji.wpmzsdk.common.utils.kml.model.WaypointActionType
import dji.sdk.wpmz.value.mission.WaylineActionGroup
import dji.sdk.wpmz.value.mission.WaylineActionInfo
import dji.sdk.wpmz.value.mission.WaylineActionType
import dji.sdk.wpmz.value.mission.WaylineMission
import dji.sdk.wpmz.value.mission.WaylineMissionConfig
import dji.sdk.wpmz.value.mission.WaylineTemplate

object WaypointTemplateBuilder {

    /** STAY gives a hover of value seconds, CAMERA_ZOOM a zoom to factor value; ROTATE_AIRCRAFT is refused. */
    fun createActionInfo(type: WaypointActionType, value: Int): WaylineActionInfo = WaylineActionInfo().apply {
        actionType = when (type) {
            WaypointActionType.START_TAKE_PHOTO -> WaylineActionType.TAKE_PHOTO
            WaypointActionType.STAY -> WaylineActionType.HOVER
            WaypointActionType.CAMERA_ZOOM -> WaylineActionType.ZOOM
            WaypointActionType.ROTATE_AIRCRAFT -> throw IllegalArgumentException("$type is not supported")
        }
        actionValue = value
    }

    /** A new mission, created and updated now. */
    fun createWaylineMission(): WaylineMission {
        val now = System.currentTimeMillis()
        return WaylineMission(now, now)
    }

    fun createMissionConfig(settings: WaypointMissionSettings): WaylineMissionConfig = WaylineMissionConfig().apply {
        finishAction = settings.finishAction
        exitOnRCLostAction = settings.lostAction
        globalTransitionalSpeed = settings.globalSpeed
    }

    fun createTemplate(drafts: List<WaypointDraft>): WaylineTemplate {
        val groups = drafts.filter { it.actionInfos.isNotEmpty() }.mapIndexed { groupId, draft ->
            val index = draft.waylineWaypoint.waypointIndex
            WaylineActionGroup(groupId, index, index, draft.actionInfos.toList())
        }
        return WaylineTemplate(drafts.map { it.waylineWaypoint }, groups)
    }
}
