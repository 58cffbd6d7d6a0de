package ch.dravalix.volantisops.pilot

import android.os.Looper
import ch.dravalix.volantisops.pilot.core.AppPrefs
import ch.dravalix.volantisops.pilot.core.PluginCore
import ch.dravalix.volantisops.pilot.data.AirspacePhase
import ch.dravalix.volantisops.pilot.data.LinkError
import ch.dravalix.volantisops.pilot.data.PositionOrigin
import ch.dravalix.volantisops.pilot.databinding.ActivityMainBinding
import ch.dravalix.volantisops.pilot.ui.MainActivity
import dji.open.pilot.client.manager.ServerState
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.v5.manager.KeyManager
import dji.v5.manager.SDKManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 9: airspace around the aircraft is asked from /api/plugin/airspace; the refusal shows on the card. */
@RunWith(RobolectricTestRunner::class)
class AirspaceTest {

    @Test
    fun airspaceAroundTheAircraftShowsTheServersRefusal() {
        val server = opsserver.OpsServer.start(18443, java.io.File("stubs/opsserver"))
        try {
            val main = shadowOf(Looper.getMainLooper())
            main.idle()
            AppPrefs(RuntimeEnvironment.getApplication()).apply {
                monitoringEnabled = false // no traffic link: the key hint stays NONE
                plansEnabled = false
                airspaceEnabled = true
                authToken = "some-key"
            }
            SDKManager.getInstance().setServerState(ServerState.CONNECTED)
            main.idle()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val b = ActivityMainBinding.bind(activity.findViewById<android.view.View>(R.id.scrollPage)!!)
            assertEquals(AirspacePhase.NO_POSITION, waitFor(main) { PluginCore.airspace.value?.phase?.takeIf { it != AirspacePhase.OFF } })

            KeyManager.getInstance().setValue(
                KeyTools.createKey(FlightControllerKey.KeyAircraftLocation3D),
                LocationCoordinate3D(46.95, 7.45, 500.0))
            main.idleFor(java.time.Duration.ofSeconds(2)) // next ops tick
            b.navAirspace.performClick()
            val state = waitFor(main) { PluginCore.airspace.value?.takeIf { it.failure != null } }
            assertEquals(AirspacePhase.UNAVAILABLE, state.phase)
            assertEquals(PositionOrigin.AIRCRAFT, state.position?.origin)
            assertEquals(LinkError.UNAUTHORIZED, state.failure!!.kind)
            assertEquals(401, state.failure!!.httpCode)
            assertNull(state.answer)
            assertTrue(b.tvAirspaceStatus.text.toString(), b.tvAirspaceStatus.text.contains("HTTP 401"))
            assertEquals(0, b.listZones.childCount)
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
