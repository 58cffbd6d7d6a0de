package ch.dravalix.volantisops.pilot

import android.view.View
import ch.dravalix.volantisops.pilot.core.PluginCore
import ch.dravalix.volantisops.pilot.data.KmlFile
import ch.dravalix.volantisops.pilot.data.OpsRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 8, as far as the key gate lets it go: without a chosen plan the KML button does nothing
 * (no busy note). A chosen plan needs the server's plans, which every key is refused, so the busy
 * and result notes of PluginCore.kml cannot be reached; the download step beneath them
 * (OpsRepository.saveKml) is shown against the server instead, and it ends in the key refusal.
 */
@RunWith(RobolectricTestRunner::class)
class KmlTest {

    @Test
    fun kmlSaveDoesNothingWithoutAPlanAndTheDownloadIsRefused() = JobHost.withOpsServer {
        JobHost.refusedKey(monitoring = false) // no traffic link: the key hint stays NONE
        val main = JobHost.connect()
        val b = JobHost.openMain()

        assertFalse(b.btnPlanKml.isEnabled)
        b.btnPlanKml.performClick()
        PluginCore.savePlanKml()
        main.idle()
        assertNull(PluginCore.kml.value)
        assertEquals(View.GONE, b.tvPlanKml.visibility)

        var result: OpsRepository.KmlResult? = null
        assertTrue(PluginCore.ops.saveKml(101, null) { result = it })
        JobHost.waitUntil { result != null }
        assertEquals(OpsRepository.KmlResult.Failed(KmlFile.Problem.KEY_REFUSED), result)
        assertNull(PluginCore.kml.value)
    }
}
