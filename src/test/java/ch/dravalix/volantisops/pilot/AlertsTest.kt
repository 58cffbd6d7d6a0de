package ch.dravalix.volantisops.pilot

import ch.dravalix.volantisops.pilot.core.PluginCore
import ch.dravalix.volantisops.pilot.data.DemoTraffic
import dji.open.pilot.client.manager.ui.CameraViewDrawingManager
import dji.v5.ux.remoteview.RemoteViewHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToneGenerator
import java.time.Duration

/**
 * Job 5: demo traffic close enough to alarm reaches the video alert layer (CAUTION text line, then
 * DANGER frame and text) with its tone, and the floating panel's alarm row.
 */
@RunWith(RobolectricTestRunner::class)
class AlertsTest {

    private val red = -0xC4D0
    private val orange = -0x7F00

    @Test
    fun closeDemoTrafficReachesVideoLayerAndPanelAlarmRow() {
        val main = JobHost.connect()
        JobHost.takeoffAltitude(400.0)
        JobHost.aircraftAt(46.0, 8.95, 30.0)
        val demoStart = System.currentTimeMillis()
        PluginCore.setDemo(true)

        val video = CameraViewDrawingManager.getInstance()
        val alarmRow = RemoteViewHelper.floatingBoxHelper.roots.single().first.children[1].first
        fun waitFor(cond: () -> Boolean) = JobHost.waitUntil(Duration.ofMillis(250), limitS = 20, pauseMs = 50, done = cond)

        // The demo drone is 1.0 km away, 30 m above: level 2, an amber line without a frame.
        waitFor { video.texts.any { "DEMO02" in it.text } }
        assertTrue(video.polygons.isEmpty())
        assertEquals(orange, video.texts.single().textColor)
        assertTrue("DEMO02" in alarmRow.props["text"] as String)
        assertEquals(orange.toString(), alarmRow.props["textColor"])
        assertEquals("0", alarmRow.props["visibility"])

        // The demo anchor stays where the aircraft first was; the aircraft moves onto the
        // helicopter's path, where it will be a few seconds from now on the demo's clock.
        main.idleFor(Duration.ofSeconds(3)) // past the 2 s gap after the drone's tone
        val aheadS = (System.currentTimeMillis() - demoStart) / 1000.0 + 6.0
        val heli = DemoTraffic.status(DemoTraffic.Anchor(46.0, 8.95), null, aheadS)
            .getJSONArray("adsb_traffic").getJSONObject(0)
        JobHost.aircraftAt(heli.getDouble("lat"), heli.getDouble("lon"), 30.0)

        // Level 3: red frame, title and detail on the video, red alarm row on the panel.
        waitFor { video.polygons.isNotEmpty() && "DEMO03" in (alarmRow.props["text"] as String) }
        assertEquals(red, video.polygons.single().strokeColor)
        assertEquals(2, video.texts.size)
        assertTrue(video.texts[1].text.contains("DEMO03"))
        assertEquals(red.toString(), alarmRow.props["textColor"])
        // The rise to level 3 sounds the level-3 tone (sound is on by default).
        assertTrue(ShadowToneGenerator.getPlayedTones().any { it.type() == 92 && it.duration() == Duration.ofMillis(1500) })
    }
}
