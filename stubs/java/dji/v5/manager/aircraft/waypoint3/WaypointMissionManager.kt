/*
 * Stand-in for the drone SDK, written from the project's callers: an in-memory waypoint mission
 * manager. An upload reads the KMZ file, reports the share read as progress (0..1) and keeps the
 * file under its mission id, the file name without ".kmz". A start needs an uploaded mission and
 * no other running one; pause, resume and stop need the matching state. Every state change,
 * wayline position and action reaches the listeners on the calling thread; a call that cannot be
 * done fails with a SimpleError. A run reports the aircraft's progress and actions through
 * reportProgress and reportAction.
 */
package dji.v5.manager.aircraft.waypoint3

import dji.sdk.wpmz.jni.JNIWPMZManager
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.common.error.SimpleError
import dji.v5.manager.aircraft.waypoint3.model.BreakPointInfo
import dji.v5.manager.aircraft.waypoint3.model.RecoverActionType
import dji.v5.manager.aircraft.waypoint3.model.WaylineExecutingInfo
import dji.v5.manager.aircraft.waypoint3.model.WaypointMissionExecuteState
import dji.v5.utils.common.FileUtils
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class WaypointMissionManager private constructor() {

    /** Missions on the aircraft and on the remote controller: id to file path. */
    val aircraftMissions = ConcurrentHashMap<String, String>()
    val remoteMissions = ConcurrentHashMap<String, String>()

    /** Last known break point of each mission started, kept after a stop. */
    val breakPoints = ConcurrentHashMap<String, BreakPointInfo>()

    var state = WaypointMissionExecuteState.IDLE
        private set
    var runningMission: String? = null
        private set

    private val stateListeners = CopyOnWriteArrayList<WaypointMissionExecuteStateListener>()
    private val executingListeners = CopyOnWriteArrayList<WaylineExecutingInfoListener>()
    private val actionListeners = CopyOnWriteArrayList<WaypointActionListener>()

    fun pushKMZFileToAircraft(path: String, callback: CommonCallbacks.CompletionCallbackWithProgress<Double>) =
        push(path, aircraftMissions, callback)

    fun pushKMZFileToRemote(path: String, callback: CommonCallbacks.CompletionCallbackWithProgress<Double>) =
        push(path, remoteMissions, callback)

    private fun push(path: String, store: MutableMap<String, String>, callback: CommonCallbacks.CompletionCallbackWithProgress<Double>) {
        val id = FileUtils.getFileName(path, ".kmz")
            ?: return callback.onFailure(SimpleError("FILE_NOT_FOUND", "No mission file at $path"))
        val file = File(path)
        val total = file.length().coerceAtLeast(1)
        var read = 0L
        file.inputStream().use { input ->
            val buffer = ByteArray(((total + 3) / 4).coerceIn(1, 65536).toInt())
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                read += n
                callback.onProgressUpdate(read.toDouble() / total)
            }
        }
        store[id] = file.absolutePath
        if (state == WaypointMissionExecuteState.IDLE) setState(WaypointMissionExecuteState.READY)
        callback.onSuccess()
    }

    fun getAvailableWaylineIDs(path: String): List<Int> =
        JNIWPMZManager.getWaylines(path, null)?.waylines.orEmpty().map { it.waylineId }

    fun startMission(missionId: String, callback: CommonCallbacks.CompletionCallback) =
        start(missionId, null, null, callback)

    fun startMission(missionId: String, waylineIDs: List<Int>, callback: CommonCallbacks.CompletionCallback) =
        start(missionId, waylineIDs.firstOrNull(), null, callback)

    fun startMission(missionId: String, breakPointInfo: BreakPointInfo, callback: CommonCallbacks.CompletionCallback) =
        start(missionId, breakPointInfo.waylineID, breakPointInfo, callback)

    private fun start(missionId: String, waylineID: Int?, from: BreakPointInfo?, callback: CommonCallbacks.CompletionCallback) {
        val path = aircraftMissions[missionId]
            ?: return callback.onFailure(SimpleError("MISSION_NOT_UPLOADED", "Mission $missionId is not on the aircraft"))
        if (runningMission != null) return callback.onFailure(SimpleError("MISSION_RUNNING", "Mission $runningMission is running"))
        runningMission = missionId
        val wayline = waylineID ?: getAvailableWaylineIDs(path).firstOrNull() ?: 0
        breakPoints[missionId] = from?.copy() ?: BreakPointInfo(wayline, 0, 0.0, null, RecoverActionType.FROM_BREAK_POINT)
        setState(WaypointMissionExecuteState.EXECUTING)
        reportPosition()
        callback.onSuccess()
    }

    fun pauseMission(callback: CommonCallbacks.CompletionCallback) =
        change(WaypointMissionExecuteState.EXECUTING, WaypointMissionExecuteState.PAUSED, callback)

    fun resumeMission(callback: CommonCallbacks.CompletionCallback) =
        change(WaypointMissionExecuteState.PAUSED, WaypointMissionExecuteState.EXECUTING, callback)

    fun resumeMission(breakPointInfo: BreakPointInfo, callback: CommonCallbacks.CompletionCallback) {
        if (state != WaypointMissionExecuteState.PAUSED) return change(WaypointMissionExecuteState.PAUSED, state, callback)
        runningMission?.let { breakPoints[it] = breakPointInfo.copy() }
        change(WaypointMissionExecuteState.PAUSED, WaypointMissionExecuteState.EXECUTING, callback)
        reportPosition()
    }

    private fun change(from: WaypointMissionExecuteState, to: WaypointMissionExecuteState, callback: CommonCallbacks.CompletionCallback) {
        if (state != from) return callback.onFailure(SimpleError("WRONG_STATE", "Mission state is $state, not $from"))
        setState(to)
        callback.onSuccess()
    }

    fun stopMission(missionId: String, callback: CommonCallbacks.CompletionCallback) {
        if (runningMission != missionId) return callback.onFailure(SimpleError("MISSION_NOT_RUNNING", "Mission $missionId is not running"))
        runningMission = null
        setState(WaypointMissionExecuteState.READY)
        callback.onSuccess()
    }

    /** Answers null for a mission never started. */
    fun queryBreakPointInfoFromAircraft(missionId: String, callback: CommonCallbacks.CompletionCallbackWithParam<BreakPointInfo>) {
        callback.onSuccess(breakPoints[missionId]?.copy())
    }

    /** Run hook: the running mission reached this waypoint and segment progress. */
    fun reportProgress(waypointIndex: Int, segmentProgress: Double) {
        val id = runningMission ?: return
        breakPoints[id]?.let { it.waypointIndex = waypointIndex; it.segmentProgress = segmentProgress }
        reportPosition()
    }

    /** Run hook: the aircraft ran one action of a group, with the error it ended with, if any. */
    fun reportAction(actionGroup: Int, actionId: Int, error: IDJIError?) {
        actionListeners.forEach { it.onExecutionStart(actionId); it.onExecutionStart(actionGroup, actionId) }
        actionListeners.forEach { it.onExecutionFinish(actionId, error); it.onExecutionFinish(actionGroup, actionId, error) }
    }

    private fun reportPosition() {
        val id = runningMission ?: return
        val point = breakPoints[id] ?: return
        val info = WaylineExecutingInfo(id, point.waylineID, point.waypointIndex)
        executingListeners.forEach { it.onWaylineExecutingInfoUpdate(info) }
    }

    private fun setState(next: WaypointMissionExecuteState) {
        state = next
        stateListeners.forEach { it.onMissionStateUpdate(next) }
    }

    fun addWaypointMissionExecuteStateListener(listener: WaypointMissionExecuteStateListener) {
        stateListeners.addIfAbsent(listener)
    }

    fun removeWaypointMissionExecuteStateListener(listener: WaypointMissionExecuteStateListener) {
        stateListeners.remove(listener)
    }

    fun addWaylineExecutingInfoListener(listener: WaylineExecutingInfoListener) {
        executingListeners.addIfAbsent(listener)
    }

    fun removeWaylineExecutingInfoListener(listener: WaylineExecutingInfoListener) {
        executingListeners.remove(listener)
    }

    fun addWaypointActionListener(listener: WaypointActionListener) {
        actionListeners.addIfAbsent(listener)
    }

    fun removeWaypointActionListener(listener: WaypointActionListener) {
        actionListeners.remove(listener)
    }

    companion object {
        private val instance = WaypointMissionManager()

        @JvmStatic
        fun getInstance(): WaypointMissionManager = instance
    }
}
