/*
 * With a key the ops server refuses and monitoring on, the traffic link ends in UNAUTHORIZED. The
 * key hint taken from that link then makes the airspace and plans switches report UNAUTHORIZED
 * with HTTP code 0. Code 0, and status texts without "HTTP", mark a failure produced by the gate
 * rather than by a server answer.
 */
package ch.dravalix.volantisops.pilot

import ch.dravalix.volantisops.pilot.core.PluginCore
import ch.dravalix.volantisops.pilot.data.LinkError
import ch.dravalix.volantisops.pilot.data.LinkState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 10: the traffic status server refuses the key; the key hint drawn from that link keeps the
 * gate shut, so airspace and plans switched on afterwards are withheld without asking (no HTTP code).
 */
@RunWith(RobolectricTestRunner::class)
class StatusKeyTest {

    @Test
    fun refusedTrafficKeyHoldsAirspaceAndPlansBehindTheGate() = JobHost.withOpsServer {
        JobHost.refusedKey(monitoring = true)
        JobHost.connect()
        JobHost.aircraftAt(46.95, 7.45, 500.0)
        val b = JobHost.openMain()

        // The as? cast yields null until the link is an Error, so the wait lasts until the refusal
        // has arrived.
        val link = JobHost.waitFor { PluginCore.trafficState.value?.link as? LinkState.Error }
        assertEquals(LinkError.UNAUTHORIZED, link.kind)
        assertTrue(b.tvStatus.text.toString(), b.tvStatus.text.contains(b.root.context.getString(R.string.err_unauthorized)))

        // Both switches are turned on before either failure is awaited; each must still be held by
        // the gate, with code 0 and no HTTP in its status line.
        b.swAirspace.performClick()
        b.swPlans.performClick()
        val airspace = JobHost.waitFor { PluginCore.airspace.value?.failure }
        val plans = JobHost.waitFor { PluginCore.plans.value?.view?.state?.failure }
        assertEquals(LinkError.UNAUTHORIZED, airspace.kind)
        assertEquals(0, airspace.httpCode)
        assertEquals(LinkError.UNAUTHORIZED, plans.kind)
        assertEquals(0, plans.httpCode)
        assertFalse(b.tvAirspaceStatus.text.toString(), b.tvAirspaceStatus.text.contains("HTTP"))
        assertFalse(b.tvPlansStatus.text.toString(), b.tvPlansStatus.text.contains("HTTP"))
    }
}
