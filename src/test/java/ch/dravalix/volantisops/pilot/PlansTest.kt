package ch.dravalix.volantisops.pilot

import android.os.Looper
import ch.dravalix.volantisops.pilot.core.AppPrefs
import ch.dravalix.volantisops.pilot.core.PluginCore
import ch.dravalix.volantisops.pilot.data.LinkError
import ch.dravalix.volantisops.pilot.data.PlansPhase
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
 * Job 7: the plans page asks /api/plugin/flight-plans with the key and shows the server's refusal.
 * Job 10: that refusal closes the key gate, so the airspace switched on afterwards is withheld
 * without a request of its own (no HTTP code).
 */
@RunWith(RobolectricTestRunner::class)
class PlansTest {

    @Test
    fun plansRefreshShowsTheRefusalAndTheGateWithholdsAirspace() {
        val server = opsserver.OpsServer.start(18443, java.io.File("stubs/opsserver"))
        try {
            val main = shadowOf(Looper.getMainLooper())
            main.idle()
            AppPrefs(RuntimeEnvironment.getApplication()).apply {
                monitoringEnabled = false // no traffic link: the key hint stays NONE
                airspaceEnabled = false
                plansEnabled = true
                authToken = "some-key"
            }
            SDKManager.getInstance().setServerState(ServerState.CONNECTED)
            main.idle()
            KeyManager.getInstance().setValue(
                KeyTools.createKey(FlightControllerKey.KeyAircraftLocation3D),
                LocationCoordinate3D(46.95, 7.45, 500.0))
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val b = ActivityMainBinding.bind(activity.findViewById<android.view.View>(R.id.scrollPage)!!)

            b.navPlans.performClick() // opens the plans page, which refreshes the plans
            val failure = waitFor(main) { PluginCore.plans.value?.view?.state?.failure }
            assertEquals(PlansPhase.UNAVAILABLE, PluginCore.plans.value!!.view.state.phase)
            assertEquals(LinkError.UNAUTHORIZED, failure.kind)
            assertEquals(401, failure.httpCode)
            assertTrue(b.tvPlansStatus.text.toString(), b.tvPlansStatus.text.contains("HTTP 401"))
            assertTrue(b.listPlans.childCount == 0)
            assertFalse(b.btnPlanKml.isEnabled)

            b.swAirspace.performClick() // airspace on: the gate closed by the refusal answers for it
            val held = waitFor(main) { PluginCore.airspace.value?.failure }
            assertEquals(LinkError.UNAUTHORIZED, held.kind)
            assertEquals(0, held.httpCode)
            assertFalse(b.tvAirspaceStatus.text.toString(), b.tvAirspaceStatus.text.contains("HTTP"))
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
