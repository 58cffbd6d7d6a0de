package ch.dravalix.volantisops.pilot

import android.os.Looper
import ch.dravalix.volantisops.pilot.core.AppPrefs
import ch.dravalix.volantisops.pilot.core.PluginCore
import ch.dravalix.volantisops.pilot.data.LinkError
import ch.dravalix.volantisops.pilot.data.LinkState
import ch.dravalix.volantisops.pilot.databinding.ActivityMainBinding
import ch.dravalix.volantisops.pilot.ui.MainActivity
import dji.open.pilot.client.manager.ServerState
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.v5.manager.KeyManager
import dji.v5.manager.SDKManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Job 10: the traffic status server refuses the key; the key hint drawn from that link keeps the
 * gate shut, so airspace and plans switched on afterwards are withheld without asking (no HTTP code).
 */
@RunWith(RobolectricTestRunner::class)
class StatusKeyTest {

    @Test
    fun refusedTrafficKeyHoldsAirspaceAndPlansBehindTheGate() {
        val server = opsserver.OpsServer.start(18443, java.io.File("stubs/opsserver"))
        try {
            val main = shadowOf(Looper.getMainLooper())
            main.idle()
            AppPrefs(RuntimeEnvironment.getApplication()).apply {
                monitoringEnabled = true
                airspaceEnabled = false
                plansEnabled = false
                authToken = "some-key"
            }
            SDKManager.getInstance().setServerState(ServerState.CONNECTED)
            main.idle()
            KeyManager.getInstance().setValue(
                KeyTools.createKey(FlightControllerKey.KeyAircraftLocation3D),
                LocationCoordinate3D(46.95, 7.45, 500.0))
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val b = ActivityMainBinding.bind(activity.findViewById<android.view.View>(R.id.scrollPage)!!)

            val link = waitFor(main) { PluginCore.trafficState.value?.link as? LinkState.Error }
            assertEquals(LinkError.UNAUTHORIZED, link.kind)
            assertTrue(b.tvStatus.text.toString(), b.tvStatus.text.contains(activity.getString(R.string.err_unauthorized)))

            b.swAirspace.performClick()
            b.swPlans.performClick()
            val airspace = waitFor(main) { PluginCore.airspace.value?.failure }
            val plans = waitFor(main) { PluginCore.plans.value?.view?.state?.failure }
            assertEquals(LinkError.UNAUTHORIZED, airspace.kind)
            assertEquals(0, airspace.httpCode)
            assertEquals(LinkError.UNAUTHORIZED, plans.kind)
            assertEquals(0, plans.httpCode)
            assertFalse(b.tvAirspaceStatus.text.toString(), b.tvAirspaceStatus.text.contains("HTTP"))
            assertFalse(b.tvPlansStatus.text.toString(), b.tvPlansStatus.text.contains("HTTP"))
        } finally {
            server.stop()
        }
    }

    private fun <T : Any> waitFor(main: org.robolectric.shadows.ShadowLooper, get: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            main.idle()
            get()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
