/*
 * Stand-in for the drone SDK, written from the project's callers: the values the intelligent
 * flight manager reports. Fields default as the project's copies expect of a new object.
 */
package dji.v5.manager.intelligent

import dji.sdk.keyvalue.value.common.DoubleRect

enum class IntelligentMissionType { NONE, POI, FLY_TO, SPOTLIGHT, SMART_TRACK }

enum class IntelligentMissionState { IDLE, READY, EXECUTING }

enum class TargetType { INDEX, RECT }

class IntelligentFlightInfo {
    var supportedMissions: List<IntelligentMissionType>? = null
    var runningMission: IntelligentMissionType = IntelligentMissionType.NONE
    var isAutoSensingEnabled: Boolean = false
}

class AutoParsingMask {
    var maskID: Array<IntArray> = emptyArray()
    var labelMap: Map<Int, String> = emptyMap()
}

class AutoSensingTarget {
    var targetType: TargetType = TargetType.INDEX
    var targetIndex: Int = 0
    var rect: DoubleRect? = null
    var label: String? = null
}

class AutoSensingInfo {
    var isAutoSensingEnable: Boolean = false
    var targets: List<AutoSensingTarget>? = null
    var parsingMask: AutoParsingMask? = null
}

class IntelligentModel {
    var modelIndex: Int = 0
    var modelUuid: String? = null
    var isExpired: Boolean = false
    var isValid: Boolean = false
    var signedUtc: Long = 0
    var expiredUtc: Long = 0
    var signedVersion: String? = null
    var signedName: String? = null
}
