/*
 * Wraps the waypoint mission manager so that each completion, progress and query callback given to
 * it reaches the caller on the main thread, and only if no cleanup has happened since the request
 * was made. Each wrapped callback captures the current session generation, and cleanup increments
 * it, so results from an earlier session are dropped. Listener registrations live in identity maps
 * from the caller's listener to the wrapper actually registered with the manager. Removal uses
 * these maps to find the right wrapper, and events already queued for a removed listener are
 * discarded. The listener methods lock on the gateway, and queued listener deliveries check their
 * registration under that same lock.
 */
package dji.v5.ux.flight.waypoint

import android.os.Handler
import android.os.Looper
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.aircraft.waypoint3.WaylineExecutingInfoListener
import dji.v5.manager.aircraft.waypoint3.WaypointActionListener
import dji.v5.manager.aircraft.waypoint3.WaypointMissionExecuteStateListener
import dji.v5.manager.aircraft.waypoint3.WaypointMissionManager
import dji.v5.manager.aircraft.waypoint3.model.BreakPointInfo
import dji.v5.manager.aircraft.waypoint3.model.WaylineExecutingInfo
import dji.v5.utils.common.FileUtils
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicLong

class WaypointMissionGateway {
    private val manager = WaypointMissionManager.getInstance()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Only cleanup increments this, and every wrapped callback compares its captured value against
     * it at delivery time.
     */
    private val sessionGeneration = AtomicLong()
    /**
     * Identity maps give two listeners that are equal by equals() separate wrappers. The key is
     * the caller's listener and the value is the wrapper handed to the manager.
     */
    private val stateListeners = IdentityHashMap<WaypointMissionExecuteStateListener, WaypointMissionExecuteStateListener>()
    private val executingListeners = IdentityHashMap<WaylineExecutingInfoListener, WaylineExecutingInfoListener>()
    private val actionListeners = IdentityHashMap<WaypointActionListener, WaypointActionListener>()

    private fun dispatch(delivery: () -> Unit) {
        // A caller already on the main thread gets the delivery inline with no extra hop. Any
        // other thread posts it to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) delivery()
        else mainHandler.post(delivery)
    }

    private fun dispatchSession(generation: Long, delivery: () -> Unit) {
        // The check runs when the delivery executes, not when it is posted. So a result queued
        // before cleanup but run after it is still dropped: a request made at generation 0, then
        // cleanup to 1, fails the 1 == 0 check and is skipped.
        dispatch { if (sessionGeneration.get() == generation) delivery() }
    }

    private fun completion(callback: CommonCallbacks.CompletionCallback): CommonCallbacks.CompletionCallback {
        // The generation is captured when the request is issued, not when its result arrives.
        val generation = sessionGeneration.get()
        return object : CommonCallbacks.CompletionCallback {
            override fun onSuccess() = dispatchSession(generation) { callback.onSuccess() }
            override fun onFailure(error: IDJIError) = dispatchSession(generation) { callback.onFailure(error) }
        }
    }

    private fun progress(callback: CommonCallbacks.CompletionCallbackWithProgress<Double>): CommonCallbacks.CompletionCallbackWithProgress<Double> {
        val generation = sessionGeneration.get()
        return object : CommonCallbacks.CompletionCallbackWithProgress<Double> {
            override fun onProgressUpdate(value: Double) = dispatchSession(generation) { callback.onProgressUpdate(value) }
            override fun onSuccess() = dispatchSession(generation) { callback.onSuccess() }
            override fun onFailure(error: IDJIError) = dispatchSession(generation) { callback.onFailure(error) }
        }
    }

    fun pushKMZFileToAircraft(path: String, callback: CommonCallbacks.CompletionCallbackWithProgress<Double>) =
        manager.pushKMZFileToAircraft(path, progress(callback))

    fun pushKMZFileToRemote(path: String, callback: CommonCallbacks.CompletionCallbackWithProgress<Double>) =
        manager.pushKMZFileToRemote(path, progress(callback))

    fun getAvailableWaylineIDs(path: String): List<Int> = manager.getAvailableWaylineIDs(path)

    /**
     * requireNotNull throws IllegalArgumentException with this message when the file-name lookup
     * returns null.
     */
    fun missionId(path: String): String = requireNotNull(
        FileUtils.getFileName(path, ".kmz")
    ) { "Mission file does not exist: $path" }

    fun startMission(missionId: String, callback: CommonCallbacks.CompletionCallback) =
        manager.startMission(missionId, completion(callback))

    fun startMission(missionId: String, waylineIDs: List<Int>, callback: CommonCallbacks.CompletionCallback) =
        manager.startMission(missionId, waylineIDs, completion(callback))

    fun startMission(missionId: String, breakPointInfo: BreakPointInfo, callback: CommonCallbacks.CompletionCallback) =
        manager.startMission(missionId, breakPointInfo, completion(callback))

    fun pauseMission(callback: CommonCallbacks.CompletionCallback) = manager.pauseMission(completion(callback))

    fun resumeMission(callback: CommonCallbacks.CompletionCallback) = manager.resumeMission(completion(callback))

    fun resumeMission(breakPointInfo: BreakPointInfo, callback: CommonCallbacks.CompletionCallback) =
        manager.resumeMission(breakPointInfo, completion(callback))

    fun stopMission(missionId: String, callback: CommonCallbacks.CompletionCallback) =
        manager.stopMission(missionId, completion(callback))

    fun queryBreakPointInfoFromAircraft(
        missionId: String,
        callback: CommonCallbacks.CompletionCallbackWithParam<BreakPointInfo>
    ) {
        // This is the same generation capture as completion(), written inline because this
        // callback carries a BreakPointInfo parameter.
        val generation = sessionGeneration.get()
        manager.queryBreakPointInfoFromAircraft(missionId, object : CommonCallbacks.CompletionCallbackWithParam<BreakPointInfo> {
            override fun onSuccess(info: BreakPointInfo?) = dispatchSession(generation) { callback.onSuccess(info) }
            override fun onFailure(error: IDJIError) = dispatchSession(generation) { callback.onFailure(error) }
        })
    }

    private fun dispatchListener(isRegistered: () -> Boolean, delivery: () -> Unit) {
        // Unlike dispatch, this always posts, even from the main thread. The registration check
        // runs under the gateway lock when the post executes, so an event queued before removal is
        // dropped.
        mainHandler.post { if (synchronized(this) { isRegistered() }) delivery() }
    }

    @Synchronized
    fun addMissionStateListener(listener: WaypointMissionExecuteStateListener) {
        // A duplicate add is ignored, so each listener has at most one wrapper registered with the
        // manager.
        if (stateListeners.containsKey(listener)) return
        // lateinit lets the lambda refer to its own wrapper. If the listener is removed and added
        // again, events the old wrapper queued compare against the new wrapper, fail the === check
        // and are dropped.
        lateinit var wrapper: WaypointMissionExecuteStateListener
        wrapper = WaypointMissionExecuteStateListener { state ->
            dispatchListener({ stateListeners[listener] === wrapper }) { listener.onMissionStateUpdate(state) }
        }
        stateListeners[listener] = wrapper
        manager.addWaypointMissionExecuteStateListener(wrapper)
    }

    @Synchronized
    fun removeMissionStateListener(listener: WaypointMissionExecuteStateListener) {
        stateListeners.remove(listener)?.let { manager.removeWaypointMissionExecuteStateListener(it) }
    }

    @Synchronized
    fun addWaylineExecutingInfoListener(listener: WaylineExecutingInfoListener) {
        if (executingListeners.containsKey(listener)) return
        // An object expression is used so that this inside the callbacks refers to the wrapper
        // itself for the identity check.
        val wrapper = object : WaylineExecutingInfoListener {
            override fun onWaylineExecutingInfoUpdate(executingInfo: WaylineExecutingInfo) =
                dispatchListener({ executingListeners[listener] === this }) { listener.onWaylineExecutingInfoUpdate(executingInfo) }

            override fun onWaylineExecutingInterruptReasonUpdate(error: IDJIError?) =
                dispatchListener({ executingListeners[listener] === this }) {
                    listener.onWaylineExecutingInterruptReasonUpdate(error)
                }
        }
        executingListeners[listener] = wrapper
        manager.addWaylineExecutingInfoListener(wrapper)
    }

    @Synchronized
    fun removeWaylineExecutingInfoListener(listener: WaylineExecutingInfoListener) {
        executingListeners.remove(listener)?.let { manager.removeWaylineExecutingInfoListener(it) }
    }

    @Synchronized
    fun addWaypointActionListener(listener: WaypointActionListener) {
        if (actionListeners.containsKey(listener)) return
        val wrapper = object : WaypointActionListener {
            override fun onExecutionStart(actionId: Int) =
                deliverAction(listener, this) { it.onExecutionStart(actionId) }

            override fun onExecutionStart(actionGroup: Int, actionId: Int) =
                deliverAction(listener, this) { it.onExecutionStart(actionGroup, actionId) }

            override fun onExecutionFinish(actionId: Int, error: IDJIError?) =
                deliverAction(listener, this) { it.onExecutionFinish(actionId, error) }

            override fun onExecutionFinish(actionGroup: Int, actionId: Int, error: IDJIError?) =
                deliverAction(listener, this) { it.onExecutionFinish(actionGroup, actionId, error) }
        }
        actionListeners[listener] = wrapper
        manager.addWaypointActionListener(wrapper)
    }

    /**
     * All four action callbacks share this helper. Delivery happens only while the map still maps
     * listener to this exact wrapper.
     */
    private fun deliverAction(
        listener: WaypointActionListener,
        wrapper: WaypointActionListener,
        delivery: (WaypointActionListener) -> Unit
    ) {
        dispatchListener({ actionListeners[listener] === wrapper }) { delivery(listener) }
    }

    @Synchronized
    fun removeWaypointActionListener(listener: WaypointActionListener) {
        actionListeners.remove(listener)?.let { manager.removeWaypointActionListener(it) }
    }

    /**
     * The keys are copied before iterating because each removal mutates the map. The nested
     * synchronized calls are allowed because JVM monitors are reentrant.
     */
    @Synchronized
    fun removeAllMissionStateListener() = stateListeners.keys.toList().forEach(::removeMissionStateListener)

    @Synchronized
    fun clearAllWaylineExecutingInfoListener() =
        executingListeners.keys.toList().forEach(::removeWaylineExecutingInfoListener)

    @Synchronized
    fun clearAllWaypointActionListener() = actionListeners.keys.toList().forEach(::removeWaypointActionListener)

    @Synchronized
    fun cleanup() {
        // The generation is bumped before the listeners are unregistered, so pending completion
        // and progress results from this session are dropped as well.
        sessionGeneration.incrementAndGet()
        removeAllMissionStateListener()
        clearAllWaylineExecutingInfoListener()
        clearAllWaypointActionListener()
    }
}
