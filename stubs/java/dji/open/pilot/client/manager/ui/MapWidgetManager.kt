/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: the host map. Widgets and layers handed over are kept in [widgets] and [layers] (by id);
 * answers follow HostAnswer. The answerless calls go through [delegate], which keeps them the same
 * way. A run sets the map's state with [setMapState], which tells every listener.
 */
package dji.open.pilot.client.manager.ui

import dji.open.pilot.base.IMapWidgetManager
import dji.open.pilot.base.manager.map.MapState
import dji.open.pilot.base.manager.map.MapWidget
import dji.open.pilot.base.manager.map.MapWidgetLayer
import dji.open.pilot.client.manager.HostAnswer
import dji.v5.common.callback.CommonCallbacks
import java.util.concurrent.CopyOnWriteArrayList

class MapWidgetManager private constructor() {

    val widgets = LinkedHashMap<String, MapWidget>()
    val layers = LinkedHashMap<String, MapWidgetLayer>()
    val listeners = CopyOnWriteArrayList<IMapStateListener>()

    private val delegate: IMapWidgetManager = object : IMapWidgetManager {
        override fun addMapWidget(widget: MapWidget) { synchronized(widgets) { widgets[widget.id] = widget } }

        override fun removeMapWidget(widget: MapWidget) { synchronized(widgets) { widgets.remove(widget.id) } }
    }

    fun setMapState(state: MapState?) = listeners.forEach { it.onMapStateChanged(state) }

    fun addMapStateListener(listener: IMapStateListener) { listeners.add(listener) }

    fun removeMapStateListener(listener: IMapStateListener) { listeners.remove(listener) }

    fun addMapWidget(widget: MapWidget) = delegate.addMapWidget(widget)

    fun removeMapWidget(widget: MapWidget) = delegate.removeMapWidget(widget)

    fun addMapWidget(widget: MapWidget, callback: CommonCallbacks.CompletionCallback) =
        addMapWidgets(listOf(widget), callback)

    fun addMapWidgets(list: List<MapWidget>, callback: CommonCallbacks.CompletionCallback) {
        if (HostAnswer.done(null)) list.forEach(delegate::addMapWidget)
        HostAnswer.done(callback)
    }

    fun updateMapWidgets(list: List<MapWidget>, callback: CommonCallbacks.CompletionCallback) =
        addMapWidgets(list, callback)

    fun removeMapWidget(widget: MapWidget, callback: CommonCallbacks.CompletionCallback) =
        removeMapWidgetsByIds(listOf(widget.id), callback)

    fun removeMapWidgetsByIds(ids: List<String>, callback: CommonCallbacks.CompletionCallback) {
        if (HostAnswer.done(null)) synchronized(widgets) { ids.forEach { widgets.remove(it) } }
        HostAnswer.done(callback)
    }

    fun queryMapWidgets(callback: CommonCallbacks.CompletionCallbackWithParam<in List<MapWidget>>) {
        HostAnswer.done(callback) { synchronized(widgets) { widgets.values.toList() } }
    }

    fun queryMapWidgetsByLayer(layerId: String, callback: CommonCallbacks.CompletionCallbackWithParam<in List<MapWidget>>) {
        HostAnswer.done(callback) { synchronized(widgets) { widgets.values.filter { it.layerId == layerId } } }
    }

    fun setLayerVisible(layerId: String, visible: Boolean, callback: CommonCallbacks.CompletionCallback) {
        if (HostAnswer.done(null)) layers[layerId]?.isVisible = visible
        HostAnswer.done(callback)
    }

    /** Drops the layer's widgets and keeps the layer. */
    fun clearLayer(layerId: String, callback: CommonCallbacks.CompletionCallback) {
        if (HostAnswer.done(null)) synchronized(widgets) { widgets.values.removeAll { it.layerId == layerId } }
        HostAnswer.done(callback)
    }

    /** Drops the layer together with its widgets. */
    fun removeLayer(layerId: String, callback: CommonCallbacks.CompletionCallback) {
        if (HostAnswer.done(null)) {
            layers.remove(layerId)
            synchronized(widgets) { widgets.values.removeAll { it.layerId == layerId } }
        }
        HostAnswer.done(callback)
    }

    fun addLayer(layer: MapWidgetLayer, callback: CommonCallbacks.CompletionCallback) {
        if (HostAnswer.done(null)) layers[layer.id] = layer
        HostAnswer.done(callback)
    }

    companion object {
        private val instance = MapWidgetManager()

        @JvmStatic
        fun getInstance(): MapWidgetManager = instance
    }
}
