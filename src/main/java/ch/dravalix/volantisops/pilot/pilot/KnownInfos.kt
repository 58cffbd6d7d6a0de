/*
 * Maps ids to ARPointInfo in insertion order. After each put, the oldest entry is dropped once the
 * size exceeds 64.
 */
package ch.dravalix.volantisops.pilot.pilot

import dji.open.pilot.base.manager.ar.ARPointInfo

/** Los ARPointInfo conocidos por ID, para poder borrarlos.
 *  Se guardan como máximo los 64 más recientes. */
internal class KnownInfos : LinkedHashMap<String, ARPointInfo>() {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ARPointInfo>?): Boolean =
        size > 64
}
