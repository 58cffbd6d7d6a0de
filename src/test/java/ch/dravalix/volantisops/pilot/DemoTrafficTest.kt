package ch.dravalix.volantisops.pilot

import android.os.Looper
import ch.dravalix.volantisops.pilot.core.PluginCore
import ch.dravalix.volantisops.pilot.data.OwnSource
import ch.dravalix.volantisops.pilot.data.TrafficState
import ch.dravalix.volantisops.pilot.databinding.ActivityMainBinding
import ch.dravalix.volantisops.pilot.ui.MainActivity
import dji.open.pilot.client.manager.ServerState
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.v5.manager.KeyManager
import dji.v5.manager.SDKManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 3: the demo switch turns on generated traffic; around the aircraft once it has a position. */
@RunWith(RobolectricTestRunner::class)
class DemoTrafficTest {

    private val main = shadowOf(Looper.getMainLooper())

    private fun awaitState(ok: (TrafficState) -> Boolean): TrafficState {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            main.idleFor(Duration.ofMillis(50))
            PluginCore.trafficState.value?.takeIf(ok)?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no such state: ${PluginCore.trafficState.value}")
    }

    @Test
    fun demoSwitchGeneratesTargetsAroundTheAircraft() {
        main.idle()
        SDKManager.getInstance().setServerState(ServerState.CONNECTED)
        main.idle()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val binding = ActivityMainBinding.bind(activity.findViewById<android.view.View>(R.id.scrollPage)!!)

        binding.swDemo.performClick()
        main.idle()
        assertEquals(true, PluginCore.demo.value)
        // Without an aircraft position the demo state has no own reference, and the screen says so.
        val blind = awaitState { it.snapshot?.demo == true }
        assertEquals(OwnSource.NONE, blind.ownSource)
        assertTrue(binding.tvStatus.text.toString().contains("Demo: no aircraft position"))

        KeyManager.getInstance().setValue(
            KeyTools.createKey(FlightControllerKey.KeyAircraftLocation3D),
            LocationCoordinate3D(47.3769, 8.5417, 120.0))
        val around = awaitState { it.snapshot?.demo == true && it.ownSource == OwnSource.AIRCRAFT }
        assertEquals(setOf("DEMO01", "DEMO02", "DEMO03"), around.targets.map { it.target.label }.toSet())
        // The demo moved to the aircraft (far from its fallback anchor): every target within 5 km.
        assertTrue(around.targets.all { it.distM!! < 5_000.0 })
        assertTrue(binding.tvTargets.text.toString().contains("DEMO02"))
    }
}
