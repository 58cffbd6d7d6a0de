package ch.dravalix.volantisops.pilot

import android.text.Spanned
import android.text.style.StyleSpan
import android.widget.TextView
import ch.dravalix.volantisops.pilot.core.PluginCore
import ch.dravalix.volantisops.pilot.data.LinkError
import ch.dravalix.volantisops.pilot.data.PlansPhase
import dji.open.pilot.base.manager.OpenLocation
import dji.open.pilot.base.manager.map.MapState
import dji.open.pilot.client.manager.ui.MapWidgetManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 7: the plans page asks /api/plugin/flight-plans with the key and shows the server's refusal.
 * Job 10: that refusal closes the key gate, so the airspace switched on afterwards is withheld
 * without a request of its own (no HTTP code). Behind the key check, the server's plans fill the
 * list, and a tapped plan is chosen and drawn on the host's map.
 */
@RunWith(RobolectricTestRunner::class)
class PlansTest {

    @Test
    fun plansRefreshShowsTheRefusalAndTheGateWithholdsAirspace() = JobHost.withOpsServer {
        JobHost.refusedKey(monitoring = false, plans = true) // no traffic link: the key hint stays NONE
        JobHost.connect()
        JobHost.aircraftAt(46.95, 7.45, 500.0)
        val b = JobHost.openMain()

        b.navPlans.performClick() // opens the plans page, which refreshes the plans
        val failure = JobHost.waitFor { PluginCore.plans.value?.view?.state?.failure }
        assertEquals(PlansPhase.UNAVAILABLE, PluginCore.plans.value!!.view.state.phase)
        assertEquals(LinkError.UNAUTHORIZED, failure.kind)
        assertEquals(401, failure.httpCode)
        assertTrue(b.tvPlansStatus.text.toString(), b.tvPlansStatus.text.contains("HTTP 401"))
        assertTrue(b.listPlans.childCount == 0)
        assertFalse(b.btnPlanKml.isEnabled)

        b.swAirspace.performClick() // airspace on: the gate closed by the refusal answers for it
        val held = JobHost.waitFor { PluginCore.airspace.value?.failure }
        assertEquals(LinkError.UNAUTHORIZED, held.kind)
        assertEquals(0, held.httpCode)
        assertFalse(b.tvAirspaceStatus.text.toString(), b.tvAirspaceStatus.text.contains("HTTP"))

        // Behind the key check: the plan 1 km north fills the list with its hours; the tapped row
        // is chosen and drawn on the host's map.
        JobHost.behindTheKeyCheck(plans = JobHost.PLANS) {
            MapWidgetManager.getInstance().setMapState(MapState(true, OpenLocation(46.95, 7.45, 0.0)))
            b.btnMenu.performClick()
            b.navPlans.performClick()
            assertTrue(JobHost.waitUntil { b.listPlans.childCount == 1 })
            val row = b.listPlans.getChildAt(0) as TextView
            assertTrue(row.text.toString(), row.text.contains("Bridge inspection") && row.text.contains("00:00–23:59"))
            val text = row.text as Spanned // only the title is bold, the hours below it are not
            assertEquals(text.indexOf('\n'), text.getSpanEnd(text.getSpans(0, text.length, StyleSpan::class.java).single()))
            row.performClick()
            val map = MapWidgetManager.getInstance().widgets
            assertTrue(JobHost.waitUntil(Duration.ofMillis(250)) {
                synchronized(map) { map.values.any { it.name?.startsWith("ops:plan:101") == true } }
            })
            assertEquals(101L, PluginCore.plans.value!!.view.chosen!!.id)
            assertTrue(b.btnPlanKml.isEnabled)
        }
    }
}
