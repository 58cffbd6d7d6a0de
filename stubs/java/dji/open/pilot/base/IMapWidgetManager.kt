/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: the map link without answers, as held in MapWidgetManager's delegate field.
 */
package dji.open.pilot.base

import dji.open.pilot.base.manager.map.MapWidget

interface IMapWidgetManager {
    fun addMapWidget(widget: MapWidget)

    fun removeMapWidget(widget: MapWidget)
}
