/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: the host's AR camera view. Configurations and points handed over are kept in [configs] and
 * [points] (by id); answers follow HostAnswer.
 */
package dji.open.pilot.client.manager.ui

import dji.open.pilot.base.manager.ar.ARPointConfig
import dji.open.pilot.base.manager.ar.ARPointInfo
import dji.open.pilot.client.manager.HostAnswer
import dji.v5.common.callback.CommonCallbacks

class ARManager private constructor() {

    val configs = LinkedHashMap<String, ARPointConfig>()
    val points = LinkedHashMap<String, ARPointInfo>()

    fun queryARPointConfig(callback: CommonCallbacks.CompletionCallbackWithParam<in List<ARPointConfig>>) {
        HostAnswer.done(callback) { synchronized(configs) { configs.values.toList() } }
    }

    fun uploadARPointConfig(config: ARPointConfig, callback: CommonCallbacks.CompletionCallbackWithParam<in String>) {
        if (HostAnswer.done(null)) synchronized(configs) { configs[config.id] = config }
        HostAnswer.done(callback) { config.id }
    }

    fun uploadARPointInfo(info: ARPointInfo, callback: CommonCallbacks.CompletionCallbackWithParam<in String>) {
        if (HostAnswer.done(null)) synchronized(points) { points[info.id] = info }
        HostAnswer.done(callback) { info.id }
    }

    fun updateARPointInfo(info: ARPointInfo, callback: CommonCallbacks.CompletionCallback) {
        if (HostAnswer.done(null)) synchronized(points) { points[info.id] = info }
        HostAnswer.done(callback)
    }

    fun deleteARPointInfo(info: ARPointInfo, callback: CommonCallbacks.CompletionCallback) {
        if (HostAnswer.done(null)) synchronized(points) { points.remove(info.id) }
        HostAnswer.done(callback)
    }

    fun queryARPointInfo(callback: CommonCallbacks.CompletionCallbackWithParam<in List<ARPointInfo>>) {
        HostAnswer.done(callback) { synchronized(points) { points.values.toList() } }
    }

    companion object {
        private val instance = ARManager()

        @JvmStatic
        fun getInstance(): ARManager = instance
    }
}
