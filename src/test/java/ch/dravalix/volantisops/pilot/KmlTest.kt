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
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Job 8: without a chosen plan the KML button does nothing (no busy note), and the server refuses
 * the key's download (OpsRepository.saveKml). Behind the key check, a chosen plan's KML is saved
 * with the busy and result notes of PluginCore.kml.
 */
@RunWith(RobolectricTestRunner::class)
class KmlTest {

    @Test
    fun kmlSaveNeedsAPlanIsRefusedWithTheKeyAndSavesBehindTheCheck() = JobHost.withOpsServer {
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

        // Behind the key check: with a chosen plan the button shows the busy note, saves the
        // server's file and shows where.
        JobHost.behindTheKeyCheck(plans = JobHost.PLANS) {
            JobHost.aircraftAt(47.0, 8.0, 500.0)
            b.swPlans.performClick()
            b.navPlans.performClick()
            assertTrue(JobHost.waitUntil { b.listPlans.childCount == 1 })
            b.listPlans.getChildAt(0).performClick()
            assertTrue(JobHost.waitUntil { b.btnPlanKml.isEnabled })
            b.btnPlanKml.performClick()
            assertEquals("Saving KML…", b.tvPlanKml.text.toString())
            assertFalse(b.btnPlanKml.isEnabled)
            assertTrue(JobHost.waitUntil { PluginCore.kml.value?.busy == false })
            assertEquals(View.VISIBLE, b.tvPlanKml.visibility)
            assertTrue(b.tvPlanKml.text.toString(), b.tvPlanKml.text.startsWith("Saved volantis-plan-101.kml in "))
            val saved = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "VolantisOPS/volantis-plan-101.kml")
            assertTrue(saved.readText().contains("<name>Bridge inspection</name>"))
        }
    }
}
