/*
 * Unit tests without Robolectric for the data rules behind plans, airspace and the key: the JSON
 * parsers, the Swiss day, KML files, the key gate and hint, the airspace and plans cycles, plan
 * area tests and the choice of position. Both cycles are built with fake sources and clock lambdas
 * that read the mutable field now. Each test therefore sets the time by assigning now and counts
 * requests in asked or reads. JUnit makes a fresh instance per test method, so these fields and
 * cycles start over in every test.
 */
package ch.dravalix.volantisops.pilot

import ch.dravalix.volantisops.pilot.data.AirspaceCycle
import ch.dravalix.volantisops.pilot.data.AirspaceParser
import ch.dravalix.volantisops.pilot.data.AirspacePhase
import ch.dravalix.volantisops.pilot.data.AirspaceQuery
import ch.dravalix.volantisops.pilot.data.DabsStatus
import ch.dravalix.volantisops.pilot.data.HttpFile
import ch.dravalix.volantisops.pilot.data.KeyGate
import ch.dravalix.volantisops.pilot.data.KeyHint
import ch.dravalix.volantisops.pilot.data.KmlFile
import ch.dravalix.volantisops.pilot.data.LatLon
import ch.dravalix.volantisops.pilot.data.LinkError
import ch.dravalix.volantisops.pilot.data.LinkState
import ch.dravalix.volantisops.pilot.data.OpsPosition
import ch.dravalix.volantisops.pilot.data.PlanArea
import ch.dravalix.volantisops.pilot.data.PlanStatus
import ch.dravalix.volantisops.pilot.data.PlansCycle
import ch.dravalix.volantisops.pilot.data.PlansParser
import ch.dravalix.volantisops.pilot.data.PlansPhase
import ch.dravalix.volantisops.pilot.data.PlansSource
import ch.dravalix.volantisops.pilot.data.PositionOrigin
import ch.dravalix.volantisops.pilot.data.Poly
import ch.dravalix.volantisops.pilot.data.StatusException
import ch.dravalix.volantisops.pilot.data.SwissDay
import ch.dravalix.volantisops.pilot.data.ZoneCondition
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** Rules under jobs 7–10: plans/airspace parsing, Swiss day, KML files, key gate, the two cycles, plan area, position pick. */
class OpsRulesTest {

    /**
     * pt builds one point object in the lat/lon form the parsers read; square is one polygon whose
     * one ring has five points, the first repeated at the end.
     */
    private fun pt(lat: Double, lon: Double) = """{"lat":$lat,"lon":$lon}"""
    private val square = "[[[${pt(46.0, 7.0)},${pt(46.1, 7.0)},${pt(46.1, 7.1)},${pt(46.0, 7.1)},${pt(46.0, 7.0)}]]]"

    // ---- PlansParser (with OpsJson points, polygons, utcMs) ----

    @Test
    fun plansParserKeepsValidPlansOnce() {
        // The second 101 repeats an id and is dropped, the entry without id is skipped, and plan 7
        // has no name, a null kml and a ring containing a 0,0 point.
        val plans = PlansParser.parse(
            """{"generated_at":"2026-12-25T09:00:00Z","date":"2026-12-25","plans":[
              {"id":101,"name":"Bridge","status":"IN_PROGRESS","area":$square,"center":${pt(46.05, 7.05)},"kml":"/k"},
              {"id":101,"name":"copy"},
              {"name":"no id"},
              {"id":7,"kml":null,"area":[[[${pt(0.0, 0.0)},${pt(46.0, 7.0)},${pt(46.1, 7.0)}]]]}]}""")
        // generated_at is read as an ISO instant and kept in epoch milliseconds.
        assertEquals(Instant.parse("2026-12-25T09:00:00Z").toEpochMilli(), plans.generatedAtMs)
        assertEquals(listOf(101L, 7L), plans.plans.map { it.id })
        val p = plans.plans[0]
        assertEquals("Bridge", p.name)
        assertEquals(PlanStatus.IN_PROGRESS, p.status)
        assertEquals(5, p.area.single().outer.size)
        assertEquals(LatLon(46.05, 7.05), p.center)
        assertTrue(p.hasKml)
        val q = plans.plans[1]
        // A plan without a name is named after its id, here #7.
        assertEquals("#7", q.name)
        assertTrue(q.area.isEmpty()) // 0,0 is no position: two points left, no polygon
        assertFalse(q.hasKml)
        assertFalse(PlansParser.isPlans(JSONObject("{}")))
    }

    // ---- AirspaceParser ----

    @Test
    fun airspaceParserReadsZonesWithHolesAndDabs() {
        // Zone Z has one polygon whose second ring is a hole; the second item reuses id Z and has
        // an unknown condition.
        val a = AirspaceParser.parse(
            """{"zones":{"available":true,"version":"2026-12-01T00:00:00Z","items":[
                 {"id":"Z","condition":"prohibited","polygons":[[
                   [${pt(46.0, 7.0)},${pt(46.1, 7.0)},${pt(46.1, 7.1)},${pt(46.0, 7.1)}],
                   [${pt(46.02, 7.02)},${pt(46.04, 7.02)},${pt(46.04, 7.04)}]]]},
                 {"id":"Z","condition":"nope"}]},
               "dabs":{"status":"ok","items":[{"label":"X","notam_no":"A1","center":${pt(46.0, 7.0)},"radius_m":0}]}}""")
        // A repeated zone id is kept but renamed with a #2 suffix, and an unknown condition maps
        // to OTHER.
        assertEquals(listOf("Z", "Z#2"), a.zones.items.map { it.id })
        assertEquals(ZoneCondition.PROHIBITED, a.zones.items[0].condition)
        assertEquals(ZoneCondition.OTHER, a.zones.items[1].condition)
        assertEquals(1, a.zones.items[0].polygons.single().holes.size)
        // points counts every ring point: 4 in the outer ring plus 3 in the hole gives 7.
        assertEquals(7, a.zones.points)
        assertEquals(Instant.parse("2026-12-01T00:00:00Z").toEpochMilli(), a.zones.versionMs)
        assertEquals(DabsStatus.OK, a.dabs.status)
        // A DABS item's key joins label and notam_no with a bar.
        assertEquals("X|A1", a.dabs.items.single().key)
        assertNull(a.dabs.items.single().center) // no radius: no half circle
        assertFalse(AirspaceParser.isAirspace(JSONObject("{}")))
    }

    // ---- SwissDay ----

    @Test
    fun swissDayFollowsZurichAcrossMidnightInWinterAndSummer() {
        // Zurich is UTC+1 in winter, so 23:30Z on 24 Dec is already 25 Dec; it is UTC+2 in summer,
        // so 22:30Z on 30 Jun is 1 Jul while 21:30Z stays on 30 Jun.
        assertEquals("2026-12-25", SwissDay.of(Instant.parse("2026-12-24T23:30:00Z").toEpochMilli()))
        assertEquals("2026-07-01", SwissDay.of(Instant.parse("2026-06-30T22:30:00Z").toEpochMilli()))
        assertEquals("2026-06-30", SwissDay.of(Instant.parse("2026-06-30T21:30:00Z").toEpochMilli()))
    }

    // ---- KmlFile ----

    @Test
    fun kmlAcceptRefusesNonKmlAndCleansTheServersName() {
        // The body is KML, yet a JSON content type alone makes accept refuse it with NOT_STATUS.
        val kml = "<?xml version=\"1.0\"?><kml xmlns=\"x\"></kml>".toByteArray()
        try {
            KmlFile.accept(HttpFile(200, kml, "application/json"), 5); fail()
        } catch (e: StatusException) {
            assertEquals(LinkError.NOT_STATUS, e.kind)
        }
        // The server's name loses its path, the non-ASCII letter and the space (which becomes an
        // underscore), and its extension is lower-cased; filename* is percent-decoded; with no
        // header the name comes from the plan id.
        assertEquals("vil_name.kml", KmlFile.accept(HttpFile(200, kml, null, "attachment; filename=\"../../etc/\u00e9vil name.KML\""), 5).name)
        assertEquals("plan_A.kml", KmlFile.name("attachment; filename*=UTF-8''plan%20A.kml", 5))
        assertEquals("volantis-plan-5.kml", KmlFile.name(null, 5))
    }

    @Test
    fun kmlProblemNamesEachRefusal() {
        // p wraps one refusal in a StatusException and asks KmlFile.problem what it means under
        // the given key hint.
        fun p(kind: LinkError, hint: KeyHint = KeyHint.NONE, detail: String = "", code: Int = 0) =
            KmlFile.problem(StatusException(kind, detail, code), hint)
        assertEquals(KmlFile.Problem.KEY_REFUSED, p(LinkError.UNAUTHORIZED))
        // The same 401 means KEY_REFUSED normally but NOT_ACTIVE when the hint says the key works;
        // a 404 is PLAN_GONE only when its detail says the plan is not found, and a server error
        // with code 409 is NO_AREA.
        assertEquals(KmlFile.Problem.NOT_ACTIVE, p(LinkError.UNAUTHORIZED, KeyHint.WORKS))
        assertEquals(KmlFile.Problem.NOT_PRO, p(LinkError.PLAN))
        assertEquals(KmlFile.Problem.NOT_ACTIVE, p(LinkError.NOT_FOUND))
        assertEquals(KmlFile.Problem.PLAN_GONE, p(LinkError.NOT_FOUND, detail = "plan not found"))
        assertEquals(KmlFile.Problem.NO_AREA, p(LinkError.SERVER, code = 409))
        assertEquals(KmlFile.Problem.SERVICE, p(LinkError.SERVER, code = 500))
    }

    @Test
    fun kmlFromAreaWritesTheRingCounterClockwiseOnce() {
        // Plan 9's name A&B gives a dash in the file name and an escaped &amp; in the KML; plan 3
        // has an empty area, so fromArea returns null.
        val plans = PlansParser.parse("""{"plans":[{"id":9,"name":"A&B","area":$square},{"id":3,"area":[]}]}""")
        val file = KmlFile.fromArea(plans.plans[0])!!
        assertEquals("volantis-plan-9-A-B.kml", file.name)
        val text = String(file.bytes)
        assertTrue(text.contains("<name>A&amp;B</name>"))
        // In lon/lat the input ring runs north, east, then south, which is clockwise, so the
        // written ring runs the other way as lon,lat,0 with seven decimals and closes on its first
        // point.
        assertTrue(text, text.contains("<coordinates>7.1000000,46.0000000,0 7.1000000,46.1000000,0 " +
            "7.0000000,46.1000000,0 7.0000000,46.0000000,0 7.1000000,46.0000000,0</coordinates>"))
        assertNull(KmlFile.fromArea(plans.plans[1]))
    }

    // ---- KeyGate / KeyHint ----

    @Test
    fun keyGateClosesEveryRouteAfterARefusalUntilItExpiresOrTheKeyChanges() {
        // A null verdict means the request may go ahead; with no refusal on record there is
        // nothing to block.
        val g = KeyGate()
        assertNull(g.verdict("k", "plans", KeyHint.NONE, 0))
        // A refusal at 1_000 with hint NONE blocks every route of key k: still CLOSED at 600_999,
        // open at 601_000, when closedBy is also cleared; a refusal for k does not block the key
        // "other".
        g.refused("k", "plans", KeyHint.NONE, 1_000, LinkError.UNAUTHORIZED)
        assertEquals(KeyGate.Block.CLOSED, g.verdict("k", "airspace", KeyHint.NONE, 600_999))
        assertEquals(LinkError.UNAUTHORIZED, g.closedBy)
        assertNull(g.verdict("k", "airspace", KeyHint.NONE, 601_000))
        assertNull(g.closedBy)
        g.refused("k", "plans", KeyHint.NONE, 700_000, LinkError.PLAN)
        assertNull(g.verdict("other", "plans", KeyHint.NONE, 700_001))
    }

    @Test
    fun keyGateClosesOnlyTheRouteWhileTheKeyWorks() {
        val g = KeyGate()
        // With hint WORKS, a refusal closes only its own route and leaves closedBy unset.
        g.refused("k", "plans-kml", KeyHint.WORKS, 0, LinkError.UNAUTHORIZED)
        assertEquals(KeyGate.Block.CLOSED, g.verdict("k", "plans-kml", KeyHint.WORKS, 1))
        assertNull(g.verdict("k", "plans", KeyHint.WORKS, 1))
        assertNull(g.closedBy)
    }

    @Test
    fun keyGateFollowsTheTrafficLinksHint() {
        val err = { k: LinkError -> LinkState.Error(k, "", 0) }
        // KeyHint.of gives NONE when its first argument is false, whatever the link; with true it
        // maps UNAUTHORIZED to REFUSED, PLAN to NOT_PRO and an Idle link to PENDING.
        assertEquals(KeyHint.NONE, KeyHint.of(false, err(LinkError.UNAUTHORIZED)))
        assertEquals(KeyHint.REFUSED, KeyHint.of(true, err(LinkError.UNAUTHORIZED)))
        assertEquals(KeyHint.NOT_PRO, KeyHint.of(true, err(LinkError.PLAN)))
        assertEquals(KeyHint.PENDING, KeyHint.of(true, LinkState.Idle))
        val g = KeyGate()
        assertEquals(KeyGate.Block.KEY_REFUSED, g.verdict("k", "airspace", KeyHint.REFUSED, 0))
        assertEquals(KeyGate.Block.NOT_PRO, g.verdict("k", "airspace", KeyHint.NOT_PRO, 0))
        // PENDING makes the gate wait for traffic only below 15 000 ms: 14_999 still waits, 15_000
        // goes ahead.
        assertEquals(KeyGate.Block.WAIT_TRAFFIC, g.verdict("k", "airspace", KeyHint.PENDING, 5_000))
        assertEquals(KeyGate.Block.WAIT_TRAFFIC, g.verdict("k", "airspace", KeyHint.PENDING, 14_999))
        assertNull(g.verdict("k", "airspace", KeyHint.PENDING, 15_000))
    }

    // ---- AirspaceCycle (fake source) ----

    private var now = 0L
    /**
     * here and away differ by 0.01° of latitude, about 1.1 km, which the cycle treats as moved far
     * enough to ask again.
     */
    private val here = OpsPosition(46.95, 7.45, PositionOrigin.AIRCRAFT)
    private val away = OpsPosition(46.96, 7.45, PositionOrigin.AIRCRAFT) // about 1.1 km north
    private val asked = mutableListOf<AirspaceQuery>()
    private var airspaceFailure: StatusException? = null
    /**
     * The fake source records each query, throws airspaceFailure when it is set, and otherwise
     * answers with an available but empty zone list; both clock lambdas follow now.
     */
    private val airspaceCycle = AirspaceCycle({ _, q ->
        asked += q
        airspaceFailure?.let { throw it }
        AirspaceParser.parse("""{"zones":{"available":true,"items":[]}}""")
    }, KeyGate(), { now }, { 1_000_000 + now })

    /**
     * air steps the cycle with the switch on, key k, the given position, 5_000 ms between requests
     * and hint NONE.
     */
    private fun air(at: OpsPosition?) = airspaceCycle.step(AirspaceCycle.Input(true, "k", at, 5_000, KeyHint.NONE))

    @Test
    fun airspaceRefusalIsKeptUntilTheGateReopens() {
        // After the 401 at time 0 the failure is kept: at 60_000 even a moved fix asks nothing,
        // and only at 601_000, past the gate's hold, is a second query sent.
        airspaceFailure = StatusException(LinkError.UNAUTHORIZED, "unknown key", 401)
        val s = air(here)
        assertEquals(AirspacePhase.UNAVAILABLE, s.phase)
        assertEquals(401, s.failure!!.httpCode)
        now = 60_000
        assertEquals(401, air(away).failure!!.httpCode)
        assertEquals(1, asked.size)
        now = 601_000
        air(away)
        assertEquals(2, asked.size)
    }

    @Test
    fun airspaceAsksAgainOnceTheFixHasMovedFarEnough() {
        // Without a position no request is made and the phase is NO_POSITION.
        assertEquals(AirspacePhase.NO_POSITION, air(null).phase)
        assertEquals(0, asked.size)
        assertEquals(AirspacePhase.LIVE, air(here).phase)
        now = 1_000
        val moved = air(away)
        // At 1_000 the move is noticed and the data marked STALE, but the request waits until
        // 5_000 because of the spacing.
        assertEquals(AirspacePhase.STALE, moved.phase)
        assertTrue(moved.moved)
        assertEquals(1, asked.size) // within the 5 s spacing
        now = 5_000
        assertEquals(AirspacePhase.LIVE, air(away).phase)
        assertEquals(2, asked.size)
    }

    @Test
    fun airspaceTooLargeHalvesThePointCapDownToTheFloor() {
        // Each call to tooLarge that returns true halves the cap, and 250 halved to 125 is raised
        // to the floor of 200; at the floor tooLarge returns false and the sequence ends, and the
        // next query carries 200.
        val caps = generateSequence { if (airspaceCycle.tooLarge()) airspaceCycle.points else null }.toList()
        assertEquals(listOf(2000, 1000, 500, 250, 200), caps)
        air(here)
        assertEquals(200, asked.single().maxPoints)
    }

    // ---- PlansCycle (fake source) ----

    private var day = "2026-12-25"
    private var reads = 0
    private var plansFailure: StatusException? = null
    /**
     * The fake plans source throws plansFailure when it is set and otherwise counts a successful
     * read in reads; the day lambda lets a test move to another Swiss day.
     */
    private val plansCycle = PlansCycle(object : PlansSource {
        override fun read(token: String, q: ch.dravalix.volantisops.pilot.data.PlansQuery) =
            plansFailure?.let { throw it } ?: PlansParser.parse("""{"plans":[]}""").also { reads++ }
    }, KeyGate(), { now }, { 1_000_000 + now }, { day })

    private fun plans() = plansCycle.step(PlansCycle.Input(true, "k", null, null, KeyHint.NONE))

    @Test
    fun plansRefreshKeepsTheSpacingAndAFailuresHold() {
        // The first step reads at once; a refresh waits for a 10 000 ms spacing, so it is served
        // at 10_000 but not at 9_999. After the 404 at 20_000 the phase is STALE and reads are
        // held, refresh included, until 620_000, 600 000 ms later.
        assertEquals(PlansPhase.LIVE, plans().phase)
        plansCycle.refresh()
        now = 9_999; plans()
        assertEquals(1, reads)
        now = 10_000; plans()
        assertEquals(2, reads) // the refresh is served after the spacing
        plansFailure = StatusException(LinkError.NOT_FOUND, "", 404)
        now = 20_000; plansCycle.refresh()
        assertEquals(PlansPhase.STALE, plans().phase)
        plansFailure = null
        now = 40_000; plansCycle.refresh(); plans()
        assertEquals(2, reads) // held after a 404, refresh included
        now = 620_000; plans()
        assertEquals(3, reads)
    }

    @Test
    fun plansOfAnotherDayAreDroppedAndAskedAgain() {
        // On the same day a step at 20_000 reads nothing new; a new day drops the old plans and
        // reads again at once, staying LIVE.
        plans()
        now = 20_000; plans()
        assertEquals(1, reads)
        day = "2026-12-26"
        assertEquals(PlansPhase.LIVE, plans().phase)
        assertEquals(2, reads)
    }

    // ---- PlanArea, OpsPosition ----

    @Test
    fun planAreaTellsInsideOutsideTheHoleAndTheEdge() {
        // A square 0.1° on a side with a square hole 0.02° on a side in its middle.
        val outer = listOf(LatLon(46.0, 7.0), LatLon(46.1, 7.0), LatLon(46.1, 7.1), LatLon(46.0, 7.1))
        val hole = listOf(LatLon(46.04, 7.04), LatLon(46.06, 7.04), LatLon(46.06, 7.06), LatLon(46.04, 7.06))
        val area = listOf(Poly(outer, listOf(hole)))
        val inside = PlanArea.where(area, LatLon(46.01, 7.02))!!
        assertTrue(inside.insideArea)
        // 46.01, 7.02 lies 0.01° of latitude north of the southern edge, about 1 113 m at 111 320
        // m per degree, nearer than the western edge 0.02° of longitude away.
        assertEquals(0.01 * 111_320.0, inside.edgeM, 1.0) // nearest edge: the southern one
        // A point in the hole and a point north of the area both count as outside; an empty area
        // gives null rather than a result.
        assertFalse(PlanArea.where(area, LatLon(46.05, 7.05))!!.insideArea)
        assertFalse(PlanArea.where(area, LatLon(46.2, 7.05))!!.insideArea)
        assertNull(PlanArea.where(emptyList(), LatLon(46.0, 7.0)))
    }

    @Test
    fun opsPositionPicksTestThenAircraftThenController() {
        val ac = LatLon(46.9, 7.4)
        val rc = LatLon(46.8, 7.3)
        // The test flag wins over both fixes; otherwise the aircraft fix is used, a 0,0 aircraft
        // fix counts as none and falls back to the controller, and with neither fix the result is
        // null.
        assertEquals(PositionOrigin.TEST, OpsPosition.pick(true, ac, rc)!!.origin)
        assertEquals(OpsPosition(46.9, 7.4, PositionOrigin.AIRCRAFT), OpsPosition.pick(false, ac, rc))
        assertEquals(PositionOrigin.CONTROLLER, OpsPosition.pick(false, LatLon(0.0, 0.0), rc)!!.origin)
        assertNull(OpsPosition.pick(false, null, null))
    }
}
