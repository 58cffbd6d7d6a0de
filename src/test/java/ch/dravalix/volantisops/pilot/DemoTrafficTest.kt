package ch.dravalix.volantisops.pilot

import ch.dravalix.volantisops.pilot.core.PluginCore
import ch.dravalix.volantisops.pilot.data.OwnSource
import ch.dravalix.volantisops.pilot.data.TrafficState
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 3: the demo switch turns on generated traffic; around the aircraft once it has a position, and around its last one once that is lost. */
@RunWith(RobolectricTestRunner::class)
class DemoTrafficTest {

    private fun awaitState(ok: (TrafficState) -> Boolean): TrafficState =
        JobHost.waitFor(Duration.ofMillis(50)) { PluginCore.trafficState.value?.takeIf(ok) }

    @Test
    fun demoSwitchGeneratesTargetsAroundTheAircraft() {
        val main = JobHost.connect()
        val binding = JobHost.openMain()

        binding.swDemo.performClick()
        main.idle()
        assertEquals(true, PluginCore.demo.value)
        // Without an aircraft position the demo state has no own reference, and the screen says so.
        val blind = awaitState { it.snapshot?.demo == true }
        assertEquals(OwnSource.NONE, blind.ownSource)
        assertTrue(binding.tvStatus.text.toString().contains("Demo: no aircraft position"))

        JobHost.aircraftAt(47.3769, 8.5417, 120.0)
        val around = awaitState { it.snapshot?.demo == true && it.ownSource == OwnSource.AIRCRAFT }
        assertEquals(setOf("DEMO01", "DEMO02", "DEMO03"), around.targets.map { it.target.label }.toSet())
        // The demo moved to the aircraft (far from its fallback anchor): every target within 5 km.
        assertTrue(around.targets.all { it.distM!! < 5_000.0 })
        assertTrue(binding.tvTargets.text.toString().contains("DEMO02"))

        // Position lost: the targets stay around the last one, and the status line says so.
        JobHost.aircraftAt(0.0, 0.0, 0.0) // 0,0 is no fix
        val lost = awaitState { it.snapshot?.demo == true && it.ownSource == OwnSource.NONE }
        assertTrue(lost.snapshot!!.targets.all { abs(it.lat!! - 47.3769) < 0.05 && abs(it.lon!! - 8.5417) < 0.05 })
        main.idle()
        val status = binding.tvStatus.text.toString()
        assertTrue(status, status.contains("Demo: no aircraft position, targets around the last known position"))
    }
}
