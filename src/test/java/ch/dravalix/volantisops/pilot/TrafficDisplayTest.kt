/*
 * Turns on demo traffic for a connected host. It then waits until the three demo targets appear
 * both as map markers and as AR points, each drawn with an icon file the plugin uploaded.
 * waitUntil polls the host's live collections until all conditions hold at once. The asserts then
 * repeat the conditions one by one, so a failure names the part that is missing.
 */
package ch.dravalix.volantisops.pilot

import ch.dravalix.volantisops.pilot.core.PluginCore
import ch.dravalix.volantisops.pilot.pilot.IconCatalog
import dji.open.pilot.base.manager.OpenLocation
import dji.open.pilot.base.manager.map.MapState
import dji.open.pilot.client.manager.file.FileTransferManager
import dji.open.pilot.client.manager.ui.ARManager
import dji.open.pilot.client.manager.ui.MapWidgetManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration

/** Job 4: demo traffic is placed on the host's map and in AR, with the icons copied and uploaded. */
@RunWith(RobolectricTestRunner::class)
class TrafficDisplayTest {

    @Test
    fun demoTrafficReachesMapAndArWithUploadedIcons() {
        JobHost.connect()
        JobHost.takeoffAltitude(400.0)
        JobHost.aircraftAt(46.0, 8.95, 30.0)
        MapWidgetManager.getInstance().setMapState(MapState(true, OpenLocation(46.0, 8.95, 0.0)))

        PluginCore.setDemo(true)

        val files = FileTransferManager.getInstance().files
        val map = MapWidgetManager.getInstance().widgets
        val ar = ARManager.getInstance().points
        // Keys are the kind letter and the demo id, as found in the marker names after the
        // traffic: prefix.
        val demoKeys = setOf("L:DEMO01", "R:DEMO02", "B:DEMO03")
        // Names without the prefix pass through unchanged, so any stray widget makes the set
        // differ from demoKeys.
        fun mapped() = synchronized(map) { map.values.mapNotNull { it.name?.removePrefix("traffic:") }.toSet() }
        // Map markers use uploaded icon files, not text labels.
        fun iconsOnMap() = synchronized(map) { map.values.all { it.markerOptions.normalIConFileName in files.keys } }
        val configs = ARManager.getInstance().configs
        // AR points hang on configurations that draw the uploaded icons.
        fun arWithIcons() = ar.size == 3 &&
            ar.values.all { configs[it.configId]?.iconOrthographicConfig?.iconFileName in files.keys }
        // Polling stops as soon as the block returns true. limitS = 20 bounds the wait.
        JobHost.waitUntil(Duration.ofMillis(250), limitS = 20, pauseMs = 50) {
            files.keys.containsAll(IconCatalog.all) && mapped() == demoKeys && iconsOnMap() && arWithIcons()
        }

        assertTrue(files.keys.containsAll(IconCatalog.all))
        assertEquals(demoKeys, mapped())
        assertTrue(iconsOnMap())
        assertEquals(3, ar.size)
        assertTrue(arWithIcons())
    }
}
