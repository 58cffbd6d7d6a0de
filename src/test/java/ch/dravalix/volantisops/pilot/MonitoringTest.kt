package ch.dravalix.volantisops.pilot

import android.os.Looper
import ch.dravalix.volantisops.pilot.core.AppPrefs
import ch.dravalix.volantisops.pilot.core.PluginCore
import ch.dravalix.volantisops.pilot.data.LinkError
import ch.dravalix.volantisops.pilot.data.LinkState
import ch.dravalix.volantisops.pilot.databinding.ActivityMainBinding
import ch.dravalix.volantisops.pilot.service.TrafficService
import ch.dravalix.volantisops.pilot.ui.MainActivity
import dji.open.pilot.client.manager.ServerState
import dji.v5.manager.SDKManager
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 2: the monitoring switch starts TrafficService and the poll; the server's refusal of the key reaches the state and the screen. */
@RunWith(RobolectricTestRunner::class)
class MonitoringTest {

    @Test
    fun monitoringSwitchPollsTheServerAndShowsItsRefusal() {
        val server = opsserver.OpsServer.start(18443, File("stubs/opsserver"))
        try {
            val main = shadowOf(Looper.getMainLooper())
            val app = RuntimeEnvironment.getApplication()
            AppPrefs(app).apply { authToken = "some-key"; monitoringEnabled = false }
            SDKManager.getInstance().setServerState(ServerState.CONNECTED)
            main.idle()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val binding = ActivityMainBinding.bind(activity.findViewById<android.view.View>(R.id.scrollPage)!!)
            assertFalse(binding.swMonitoring.isChecked)

            binding.swMonitoring.performClick()
            assertEquals(true, PluginCore.monitoring.value)
            assertEquals(TrafficService::class.java.name,
                shadowOf(app).nextStartedService.component?.className)

            val deadline = System.currentTimeMillis() + 10_000
            while (PluginCore.trafficState.value?.link !is LinkState.Error &&
                System.currentTimeMillis() < deadline) {
                main.idleFor(Duration.ofMillis(50))
                Thread.sleep(20)
            }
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
        } finally {
            server.stop()
        }
    }
}
