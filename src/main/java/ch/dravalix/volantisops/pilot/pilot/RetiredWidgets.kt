/*
 * Bounded map of retired widgets by id that drops the oldest entries beyond RETIRED_MAX.
 */
package ch.dravalix.volantisops.pilot.pilot

import dji.open.pilot.base.manager.map.MapWidget

private const val RETIRED_MAX = 64

/**
 * Widgets taken off our list, by id, so that they can still be removed from
 * the Pilot's map. Only the newest [RETIRED_MAX] are kept.
 */
internal class RetiredWidgets : LinkedHashMap<String, MapWidget>() {
    /**
     * Checked after each insert; the 65th new key evicts the oldest by insertion order.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, MapWidget>?) = size > RETIRED_MAX
}
