package ch.dravalix.volantisops.pilot

import ch.dravalix.volantisops.pilot.core.AppPrefs
import ch.dravalix.volantisops.pilot.core.PluginCore
import ch.dravalix.volantisops.pilot.data.LinkError
import ch.dravalix.volantisops.pilot.data.LinkState
import ch.dravalix.volantisops.pilot.service.TrafficService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 2: the monitoring switch starts TrafficService and the poll; the server's refusal of the key reaches the state and the screen. */
@RunWith(RobolectricTestRunner::class)
class MonitoringTest {

    @Test
    fun monitoringSwitchPollsTheServerAndShowsItsRefusal() = JobHost.withOpsServer {
        val app = RuntimeEnvironment.getApplication()
        AppPrefs(app).apply { authToken = "some-key"; monitoringEnabled = false }
        val main = JobHost.connect()
        val binding = JobHost.openMain()
        assertFalse(binding.swMonitoring.isChecked)

        binding.swMonitoring.performClick()
        assertEquals(true, PluginCore.monitoring.value)
        assertEquals(TrafficService::class.java.name,
            shadowOf(app).nextStartedService.component?.className)

        JobHost.waitUntil(Duration.ofMillis(50)) { PluginCore.trafficState.value?.link is LinkState.Error }
        val link = PluginCore.trafficState.value?.link as LinkState.Error
        assertEquals(LinkError.UNAUTHORIZED, link.kind)
        assertEquals(401, link.httpCode)
        val status = binding.tvStatus.text.toString()
        assertTrue(status, status.contains("unknown key"))
        assertTrue(status, status.contains("retry in 120 s"))
        assertEquals("Traffic error", binding.tvSourceBadge.text.toString())

        binding.swMonitoring.performClick()
        main.idle()
        assertEquals(false, PluginCore.monitoring.value)
        assertFalse(PluginCore.repository.isRunning)
        assertEquals(LinkState.Idle, PluginCore.trafficState.value?.link)
        assertEquals(TrafficService::class.java.name,
            shadowOf(app).nextStoppedService.component?.className)
    }
}
