/*
 * Drives the monitoring switch end to end against the ops server started by JobHost.withOpsServer.
 * First, with a key the server refuses, switching on must start TrafficService and put an
 * UNAUTHORIZED error with HTTP 401 into PluginCore.trafficState and onto the status line.
 * Switching off must stop the service and the repository and return the link to Idle. Then, inside
 * behindTheKeyCheck with the TRAFFIC script, the same switch must bring one target into the state,
 * the target list and the host's map widgets, and the test button must report one read. The second
 * half reuses the binding and the switch that the first half left off.
 */
package ch.dravalix.volantisops.pilot

import ch.dravalix.volantisops.pilot.core.AppPrefs
import ch.dravalix.volantisops.pilot.core.PluginCore
import ch.dravalix.volantisops.pilot.data.LinkError
import ch.dravalix.volantisops.pilot.data.LinkState
import ch.dravalix.volantisops.pilot.service.TrafficService
import dji.open.pilot.base.manager.OpenLocation
import dji.open.pilot.base.manager.map.MapState
import dji.open.pilot.client.manager.ui.MapWidgetManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 2: the monitoring switch starts TrafficService and the poll; the server's refusal of the key reaches the state and the screen, and behind the key check its targets reach them and the host's map. */
@RunWith(RobolectricTestRunner::class)
class MonitoringTest {

    @Test
    fun monitoringSwitchPollsTheServerAndShowsItsRefusal() = JobHost.withOpsServer {
        val app = RuntimeEnvironment.getApplication()
        // The key is stored and monitoring forced off before the plug-in connects and the screen
        // opens, so the switch starts unchecked and its first click turns monitoring on.
        AppPrefs(app).apply { authToken = "some-key"; monitoringEnabled = false }
        val main = JobHost.connect()
        val binding = JobHost.openMain()
        assertFalse(binding.swMonitoring.isChecked)

        binding.swMonitoring.performClick()
        assertEquals(true, PluginCore.monitoring.value)
        // nextStartedService pops the oldest intent Robolectric recorded for startService, so this
        // checks that the click itself started TrafficService.
        assertEquals(TrafficService::class.java.name,
            shadowOf(app).nextStartedService.component?.className)

        // The poll answers asynchronously, so the test waits until the link in trafficState
        // becomes an Error before casting it.
        JobHost.waitUntil(Duration.ofMillis(50)) { PluginCore.trafficState.value?.link is LinkState.Error }
        val link = PluginCore.trafficState.value?.link as LinkState.Error
        assertEquals(LinkError.UNAUTHORIZED, link.kind)
        assertEquals(401, link.httpCode)
        val status = binding.tvStatus.text.toString()
        assertTrue(status, status.contains("unknown key"))
        assertTrue(status, status.contains("retry in 120 s"))
        assertEquals("Traffic error", binding.tvSourceBadge.text.toString())

        binding.swMonitoring.performClick()
        // Idling the main looper lets work posted by the switch run before the stopped state is
        // checked.
        main.idle()
        assertEquals(false, PluginCore.monitoring.value)
        assertFalse(PluginCore.repository.isRunning)
        assertEquals(LinkState.Idle, PluginCore.trafficState.value?.link)
        // The stop must reach TrafficService itself, not only the repository and the state.
        assertEquals(TrafficService::class.java.name,
            shadowOf(app).nextStoppedService.component?.className)

        // Behind the key check: a target 800 m north of the aircraft reaches the state, the
        // screen and the host's map.
        JobHost.behindTheKeyCheck(traffic = TRAFFIC) {
            // The aircraft and the host's map are both put at 46.95, 7.44, so the track's north_m
            // 800 in TRAFFIC comes out as a distance of about 800 m.
            JobHost.aircraftAt(46.95, 7.44, 30.0)
            MapWidgetManager.getInstance().setMapState(MapState(true, OpenLocation(46.95, 7.44, 0.0)))
            binding.swMonitoring.performClick()
            val map = MapWidgetManager.getInstance().widgets
            // limitS = 20 gives the first target more time to reach the map; the widgets map is
            // read under its own lock because it is filled from another thread.
            assertTrue(JobHost.waitUntil(Duration.ofMillis(250), limitS = 20) {
                synchronized(map) { map.values.any { it.name == "traffic:B:4B1805" } }
            })
            val state = PluginCore.trafficState.value!!
            assertTrue(state.isLinkOk)
            // The 5 m tolerance covers the metre-to-degree conversion; the key is the track's icao
            // upper-cased behind "B:", as the widget name traffic:B:4B1805 also shows.
            assertEquals(800.0, state.targets.single { it.target.key == "B:4B1805" }.distM!!, 5.0)
            val targets = binding.tvTargets.text.toString()
            assertTrue(targets, targets.contains("SWR12A"))

            // The test button reads once and reports the read's duration and the targets.
            binding.btnTest.performClick()
            // The button is disabled during its read, so waiting for it to be enabled again means
            // the read has ended and its toast is the latest one.
            assertTrue(JobHost.waitUntil { binding.btnTest.isEnabled })
            val toast = ShadowToast.getTextOfLatestToast()
            assertTrue(toast, Regex("Server answered in \\d+ ms: 1 targets").matches(toast))
        }
    }

    private companion object {
        /**
         * Server script: one receiver and one ADS-B track with speed 0, 800 m north and 0 m east,
         * so the target's distance stays fixed while the test runs.
         */
        const val TRAFFIC = """{"receivers": [{"id": "rx-1", "name": "Receiver 1", "every_s": 1}],
            "tracks": [{"kind": "adsb", "icao": "4b1805", "callsign": "SWR12A", "north_m": 800, "east_m": 0,
            "alt_m": 900, "speed_mps": 0, "track_deg": 0, "every_s": 1, "loop_s": 60}]}"""
    }
}
