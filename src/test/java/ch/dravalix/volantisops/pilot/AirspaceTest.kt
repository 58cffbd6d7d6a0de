package ch.dravalix.volantisops.pilot

import ch.dravalix.volantisops.pilot.core.PluginCore
import ch.dravalix.volantisops.pilot.data.AirspacePhase
import ch.dravalix.volantisops.pilot.data.LinkError
import ch.dravalix.volantisops.pilot.data.PositionOrigin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 9: airspace around the aircraft is asked from /api/plugin/airspace; the refusal shows on the card. */
@RunWith(RobolectricTestRunner::class)
class AirspaceTest {

    @Test
    fun airspaceAroundTheAircraftShowsTheServersRefusal() = JobHost.withOpsServer {
        JobHost.refusedKey(monitoring = false, airspace = true) // no traffic link: the key hint stays NONE
        val main = JobHost.connect()
        val b = JobHost.openMain()
        assertEquals(AirspacePhase.NO_POSITION, JobHost.waitFor { PluginCore.airspace.value?.phase?.takeIf { it != AirspacePhase.OFF } })

        JobHost.aircraftAt(46.95, 7.45, 500.0)
        main.idleFor(java.time.Duration.ofSeconds(2)) // next ops tick
        b.navAirspace.performClick()
        val state = JobHost.waitFor { PluginCore.airspace.value?.takeIf { it.failure != null } }
        assertEquals(AirspacePhase.UNAVAILABLE, state.phase)
        assertEquals(PositionOrigin.AIRCRAFT, state.position?.origin)
        assertEquals(LinkError.UNAUTHORIZED, state.failure!!.kind)
        assertEquals(401, state.failure!!.httpCode)
        assertNull(state.answer)
        assertTrue(b.tvAirspaceStatus.text.toString(), b.tvAirspaceStatus.text.contains("HTTP 401"))
        assertEquals(0, b.listZones.childCount)
    }
}
