/*
 * Stand-in for the drone SDK, written from the project's callers: the Smart Track mission's values
 * and an in-memory manager.
 */
package dji.v5.manager.intelligent.smarttrack

import dji.v5.manager.intelligent.IIntelligentMissionManager
import dji.v5.manager.intelligent.InMemoryMissionManager

class SmartTrackInfo {
    var isRunning: Boolean = false
}

data class SmartTrackTarget(var index: Int = 0)

/** Started without parameters. */
interface ISmartTrackMissionManager : IIntelligentMissionManager<SmartTrackInfo, SmartTrackTarget, Nothing>

class SmartTrackMissionManager :
    InMemoryMissionManager<SmartTrackInfo, SmartTrackTarget, Nothing>(SmartTrackInfo(), { isRunning = it }),
    ISmartTrackMissionManager
