package ch.dravalix.volantisops.pilot

import android.widget.TextView
import ch.dravalix.volantisops.pilot.core.PluginCore
import ch.dravalix.volantisops.pilot.data.AirspacePhase
import ch.dravalix.volantisops.pilot.data.LinkError
import ch.dravalix.volantisops.pilot.data.PositionOrigin
import dji.open.pilot.base.manager.OpenLocation
import dji.open.pilot.base.manager.map.MapState
import dji.open.pilot.client.manager.ui.MapWidgetManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 9: airspace around the aircraft is asked from /api/plugin/airspace; the refusal shows on the card; behind the key check its zones fill the card and the host's map. */
@RunWith(RobolectricTestRunner::class)
class AirspaceTest {

    @Test
    fun airspaceAroundTheAircraftShowsTheServersRefusal() = JobHost.withOpsServer {
        JobHost.refusedKey(monitoring = false, airspace = true) // no traffic link: the key hint stays NONE
        val main = JobHost.connect()
        val b = JobHost.openMain()
        assertEquals(AirspacePhase.NO_POSITION, JobHost.waitFor { PluginCore.airspace.value?.phase?.takeIf { it != AirspacePhase.OFF } })

        JobHost.aircraftAt(46.95, 7.45, 500.0)
        main.idleFor(Duration.ofSeconds(2)) // next ops tick
        b.navAirspace.performClick()
        val state = JobHost.waitFor { PluginCore.airspace.value?.takeIf { it.failure != null } }
        assertEquals(AirspacePhase.UNAVAILABLE, state.phase)
        assertEquals(PositionOrigin.AIRCRAFT, state.position?.origin)
        assertEquals(LinkError.UNAUTHORIZED, state.failure!!.kind)
        assertEquals(401, state.failure!!.httpCode)
        assertNull(state.answer)
        assertTrue(b.tvAirspaceStatus.text.toString(), b.tvAirspaceStatus.text.contains("HTTP 401"))
        assertEquals(0, b.listZones.childCount)

        // Behind the key check: the zone around the aircraft fills the list and is drawn on the
        // host's map.
        JobHost.behindTheKeyCheck(zones = ZONES) {
            MapWidgetManager.getInstance().setMapState(MapState(true, OpenLocation(46.95, 7.45, 0.0)))
            val map = MapWidgetManager.getInstance().widgets
            assertTrue(JobHost.waitUntil(Duration.ofSeconds(5), limitS = 20) {
                b.listZones.childCount == 1 && synchronized(map) { map.values.any { it.name?.startsWith("ops:zone:NP-1") == true } }
            })
            val row = (b.listZones.getChildAt(0) as TextView).text.toString()
            assertTrue(row, row.contains("Nature reserve"))
            assertEquals(AirspacePhase.LIVE, PluginCore.airspace.value!!.phase)
        }
    }

    private companion object {
        const val ZONES = """{"zones": [{"id": "NP-1", "name": "Nature reserve", "reason": "nature",
            "condition": "over250g", "permanent": true, "lower_m": 0, "upper_m": 150, "upper_ref": "AGL",
            "north_m": -500, "east_m": 0, "radius_m": 700}]}"""
    }
}
