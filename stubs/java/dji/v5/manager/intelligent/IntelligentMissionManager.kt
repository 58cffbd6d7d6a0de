/*
 * Stand-in for the drone SDK, written from the project's callers: what every intelligent mission
 * manager offers, and an in-memory implementation. A start marks the mission running, a stop marks
 * it stopped; targets and parameters are kept. Each change is reported to the info listeners on
 * the calling thread, and every call then succeeds through its callback.
 */
package dji.v5.manager.intelligent

import dji.v5.common.callback.CommonCallbacks
import java.util.concurrent.CopyOnWriteArrayList

/** P is the mission's parameter type; Nothing for missions started without parameters. */
interface IIntelligentMissionManager<I, T, P> {
    fun startMission(target: T?, param: P?, callback: CommonCallbacks.CompletionCallback?)
    fun stopMission(callback: CommonCallbacks.CompletionCallback?)
    fun updateMissionTarget(target: T, callback: CommonCallbacks.CompletionCallback?)
    fun updateMissionParam(param: P, callback: CommonCallbacks.CompletionCallback?)
    fun addMissionInfoListener(listener: IMissionInfoListener<I, T>)
    fun removeMissionInfoListener(listener: IMissionInfoListener<I, T>)
}

open class InMemoryMissionManager<I : Any, T : Any, P : Any>(
    /** The one info object this manager updates and reports. */
    val info: I,
    private val markRunning: I.(Boolean) -> Unit,
) : IIntelligentMissionManager<I, T, P> {

    private val listeners = CopyOnWriteArrayList<IMissionInfoListener<I, T>>()

    /** Told of every start (true) and stop (false); IntelligentFlightManager follows it. */
    internal var onRunningChange: (Boolean) -> Unit = {}

    /** The last target given, or null before any. */
    var target: T? = null
        private set

    /** The last parameters given, or null before any. */
    var param: P? = null
        private set

    override fun startMission(target: T?, param: P?, callback: CommonCallbacks.CompletionCallback?) {
        param?.let { applyParam(it) }
        info.markRunning(true)
        onRunningChange(true)
        publishInfo()
        target?.let { setTarget(it) }
        callback?.onSuccess()
    }

    override fun stopMission(callback: CommonCallbacks.CompletionCallback?) {
        info.markRunning(false)
        onRunningChange(false)
        publishInfo()
        callback?.onSuccess()
    }

    override fun updateMissionTarget(target: T, callback: CommonCallbacks.CompletionCallback?) {
        setTarget(target)
        callback?.onSuccess()
    }

    override fun updateMissionParam(param: P, callback: CommonCallbacks.CompletionCallback?) {
        applyParam(param)
        publishInfo()
        callback?.onSuccess()
    }

    /** Writes a parameter into the info; the default only keeps it. */
    protected open fun applyParam(param: P) {
        this.param = param
    }

    protected fun setTarget(target: T) {
        this.target = target
        listeners.forEach { it.onMissionTargetUpdate(target) }
    }

    protected fun publishInfo() {
        listeners.forEach { it.onMissionInfoUpdate(info) }
    }

    override fun addMissionInfoListener(listener: IMissionInfoListener<I, T>) {
        listeners.addIfAbsent(listener)
    }

    override fun removeMissionInfoListener(listener: IMissionInfoListener<I, T>) {
        listeners.remove(listener)
    }
}
