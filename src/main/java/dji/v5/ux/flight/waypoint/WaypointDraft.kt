/*
 * Open, mutable holder for a waypoint being edited, starting blank with no actions.
 */
package dji.v5.ux.flight.waypoint

import dji.sdk.wpmz.value.mission.WaylineActionInfo
import dji.sdk.wpmz.value.mission.WaylineWaypoint

open class WaypointDraft {
    var waylineWaypoint: WaylineWaypoint = WaylineWaypoint()
    var actionInfos: List<WaylineActionInfo> = emptyList()
}
