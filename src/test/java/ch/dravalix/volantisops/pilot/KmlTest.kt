package ch.dravalix.volantisops.pilot

import android.os.Looper
import android.view.View
import ch.dravalix.volantisops.pilot.core.AppPrefs
import ch.dravalix.volantisops.pilot.core.PluginCore
import ch.dravalix.volantisops.pilot.data.KmlFile
import ch.dravalix.volantisops.pilot.data.OpsRepository
import ch.dravalix.volantisops.pilot.databinding.ActivityMainBinding
import ch.dravalix.volantisops.pilot.ui.MainActivity
import dji.open.pilot.client.manager.ServerState
import dji.v5.manager.SDKManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Job 8, as far as the key gate lets it go: without a chosen plan the KML button does nothing
 * (no busy note). A chosen plan needs the server's plans, which every key is refused, so the busy
 * and result notes of PluginCore.kml cannot be reached; the download step beneath them
 * (OpsRepository.saveKml) is shown against the server instead, and it ends in the key refusal.
 */
@RunWith(RobolectricTestRunner::class)
class KmlTest {

    @Test
    fun kmlSaveDoesNothingWithoutAPlanAndTheDownloadIsRefused() {
        val server = opsserver.OpsServer.start(18443, java.io.File("stubs/opsserver"))
        try {
            val main = shadowOf(Looper.getMainLooper())
            main.idle()
            AppPrefs(RuntimeEnvironment.getApplication()).apply {
                monitoringEnabled = false // no traffic link: the key hint stays NONE
                plansEnabled = false
                airspaceEnabled = false
                authToken = "some-key"
            }
            SDKManager.getInstance().setServerState(ServerState.CONNECTED)
            main.idle()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val b = ActivityMainBinding.bind(activity.findViewById<View>(R.id.scrollPage)!!)

            assertFalse(b.btnPlanKml.isEnabled)
            b.btnPlanKml.performClick()
            PluginCore.savePlanKml()
            main.idle()
            assertNull(PluginCore.kml.value)
            assertEquals(View.GONE, b.tvPlanKml.visibility)

            var result: OpsRepository.KmlResult? = null
            assertTrue(PluginCore.ops.saveKml(101, null) { result = it })
            val end = System.currentTimeMillis() + 10_000
            while (result == null && System.currentTimeMillis() < end) { Thread.sleep(20); main.idle() }
            assertEquals(OpsRepository.KmlResult.Failed(KmlFile.Problem.KEY_REFUSED), result)
            assertNull(PluginCore.kml.value)
        } finally {
            server.stop()
        }
    }
}
