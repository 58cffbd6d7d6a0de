/*
 * Unit tests of the traffic data layer, run without Android. StatusParser turns a status JSON body
 * into a TrafficSnapshot. TrafficMerge measures and filters that snapshot against the own
 * position. PollCycle and PollBackoff decide the link state and the next delay for each poll.
 * StatusRequest builds and checks the request address, and HttpTrafficSource maps HTTP answers to
 * LinkError values. The shared fixtures are an own position at 47°N 8°E, one body covering every
 * section, and a target builder carrying service-side geometry.
 */
package ch.dravalix.volantisops.pilot

import ch.dravalix.volantisops.pilot.data.CompanyKind
import ch.dravalix.volantisops.pilot.data.HttpAnswer
import ch.dravalix.volantisops.pilot.data.HttpTrafficSource
import ch.dravalix.volantisops.pilot.data.LinkError
import ch.dravalix.volantisops.pilot.data.LinkState
import ch.dravalix.volantisops.pilot.data.MergeSettings
import ch.dravalix.volantisops.pilot.data.OwnPosition
import ch.dravalix.volantisops.pilot.data.OwnSource
import ch.dravalix.volantisops.pilot.data.PollBackoff
import ch.dravalix.volantisops.pilot.data.PollCycle
import ch.dravalix.volantisops.pilot.data.StatusException
import ch.dravalix.volantisops.pilot.data.StatusParser
import ch.dravalix.volantisops.pilot.data.StatusQuery
import ch.dravalix.volantisops.pilot.data.StatusRequest
import ch.dravalix.volantisops.pilot.data.TrafficKind
import ch.dravalix.volantisops.pilot.data.TrafficMerge
import ch.dravalix.volantisops.pilot.data.TrafficSnapshot
import ch.dravalix.volantisops.pilot.data.TrafficTarget
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** Rules behind jobs 2 and 3: parse, merge, poll cycle and backoff, request address, HTTP error mapping. */
class TrafficRulesTest {

    private val own = OwnPosition(47.0, 8.0, 500.0, 20.0, 90.0)
    private val address = StatusRequest.VOLANTIS_ADDRESS
    /**
     * One entry per section: the ADS-L target has a position; the RID entry has 0,0 and a BARO
     * altitude; the ADS-B callsign is padded with spaces; the only receiver is offline.
     */
    private val body = """{"gnss":{},"fw":{"version":"2.1"},"rx":{"targets":4},
        "traffic":[{"addr":"abc123","lat":47.001,"lon":8.0,"alt_hae_m":520,"age_ms":100}],
        "rid_traffic":[{"id":"SN1","lat":0,"lon":0,"alt_kind":"BARO","alt_geo_m":300,"op_id":"OP-1","status":1}],
        "adsb_traffic":[{"icao":"4b1234","callsign":" SWR12 ","lat":47.1,"lon":8.1}],
        "server":{"receivers":[{"id":"r1","online":false}]}}"""

    /**
     * Every target carries the same service-side distance (1234 m), bearing (10°), vertical offset
     * (5 m) and alarm (2). Tests can therefore tell whether merge used these values or measured
     * from the aircraft.
     */
    private fun target(label: String, lat: Double, kind: TrafficKind = TrafficKind.ADSL,
                       age: Long = 0, own: Boolean = false, op: String? = null) = TrafficTarget(
        kind, "k:$label", label, lat, 8.0, 500.0, null, null, null, age, false, own, null, null,
        sourceDistM = 1234.0, sourceBearingDeg = 10.0, sourceRelVM = 5.0, sourceAlarm = 2, operatorId = op)

    /**
     * The snapshot's counters are zero; only the target list matters to merge here.
     */
    private fun snap(vararg t: TrafficTarget) = TrafficSnapshot(0L, "s", 0, 0, 0, t.toList())

    /**
     * fail throws an AssertionError, which the catch does not take, so a block that returns
     * normally fails the test. The trailing throw only gives the expression its type.
     */
    private fun refused(block: () -> Unit): StatusException =
        try { block(); fail("no StatusException"); throw AssertionError() } catch (e: StatusException) { e }

    // --- StatusParser ---

    @Test
    fun parserReadsTheThreeSectionsAndTheServer() {
        val s = StatusParser.parse(body, 7L)
        // Targets come out in section order: traffic, then rid_traffic, then adsb_traffic. Labels
        // are upper-cased and trimmed, so abc123 becomes ABC123 and " SWR12 " becomes SWR12.
        assertEquals(listOf(TrafficKind.ADSL, TrafficKind.RID, TrafficKind.ADSB), s.targets.map { it.kind })
        assertEquals(listOf("ABC123", "SN1", "SWR12"), s.targets.map { it.label })
        // ADS-B keys are B: followed by the upper-cased ICAO address.
        assertEquals("B:4B1234", s.targets[2].key)
        val rid = s.targets[1]
        assertNull(rid.lat)                 // 0,0 is no position
        assertNull(rid.altHaeM)             // BARO carries no geometric altitude
        // The RID entry with status 1 reads as not airborne.
        assertEquals(false, rid.airborne)
        // The service field comes from fw.version, and adslTargets from rx.targets.
        assertEquals("2.1", s.service)
        assertEquals(4, s.adslTargets)
        // Set because the only listed receiver is offline.
        assertTrue(s.noReceiverOnline)
    }

    @Test
    fun parserRejectsWhatIsNotAStatus() {
        // A JSON array and an object with an error field are both refused as NOT_STATUS.
        assertEquals(LinkError.NOT_STATUS, refused { StatusParser.parse("[]", 0L) }.kind)
        assertEquals(LinkError.NOT_STATUS, refused { StatusParser.parse("""{"error":"x"}""", 0L) }.kind)
    }

    // --- TrafficMerge ---

    @Test
    fun mergeMeasuresFromTheAircraftOrTakesTheServiceGeometryWithout() {
        val s = snap(target("A", 47.01))
        // With an own position, the distance is measured from the aircraft. 0.01° of latitude is
        // about 1113 m, so the service's 1234 m is not used.
        val withOwn = TrafficMerge().build(s, LinkState.Ok(1), own, MergeSettings(), 0L)
        assertEquals(OwnSource.AIRCRAFT, withOwn.ownSource)
        assertEquals(1113.0, withOwn.targets.single().distM!!, 5.0)
        // Without an own position, the service geometry passes through unchanged, and the worst
        // alarm is the service's alarm of 2.
        val without = TrafficMerge().build(s, LinkState.Ok(1), null, MergeSettings(), 0L)
        assertEquals(OwnSource.NONE, without.ownSource)
        assertEquals(1234.0, without.targets.single().distM!!, 0.0)
        assertEquals(2, without.worstAlarm)
    }

    @Test
    fun mergeDropsOldHiddenAndSelfTargetsAndKeepsCompanyPastTheCut() {
        val s = snap(
            target("NEAR", 47.001), target("MID", 47.002), target("FAR", 47.05, own = true),
            target("OLD", 47.001, age = 61_000), target("RIDX", 47.001, TrafficKind.RID),
            target("SN9", 47.003, TrafficKind.RID, op = "op7"), target("MATE", 47.04, TrafficKind.RID, op = "OP7 "),
        )
        // The self id " sn9 " matches SN9 despite the case and spaces, so SN9 becomes self and
        // leaves the list. OLD (61 s old) is dropped. Of the remaining targets, only NEAR survives
        // the cut to one. MATE returns past the cut because its operator "OP7 " matches self's
        // op7, and FAR returns because it is own (fleet). The company targets follow nearest
        // first: MATE at 47.04 comes before FAR at 47.05.
        val st = TrafficMerge().build(s, LinkState.Ok(1), own, MergeSettings(maxTargets = 1), 0L, " sn9 ")
        assertEquals("SN9", st.self?.label)
        assertEquals(listOf("NEAR", "MATE", "FAR"), st.targets.map { it.target.label })
        assertEquals(CompanyKind.OPERATOR, st.targets[1].company)
        assertEquals(CompanyKind.FLEET, st.targets[2].company)
        // showRid = false removes every RID target, whatever its company.
        val noRid = TrafficMerge().build(s, LinkState.Ok(1), own, MergeSettings(showRid = false), 0L)
        assertTrue(noRid.targets.none { it.target.kind == TrafficKind.RID })
    }

    @Test
    fun companyAlarmsOnlyAtTheStrongLevelAndNeverWhenItMayBeSelf() {
        // Traffic with no company keeps its alarm. Fleet at level 2 is silenced; operator traffic
        // at level 3 keeps it. Fleet at level 3 is silenced when it may be self.
        assertEquals(2, TrafficMerge.companyAlarm(2, CompanyKind.NONE, false))
        assertEquals(0, TrafficMerge.companyAlarm(2, CompanyKind.FLEET, false))
        assertEquals(3, TrafficMerge.companyAlarm(3, CompanyKind.OPERATOR, false))
        assertEquals(0, TrafficMerge.companyAlarm(3, CompanyKind.FLEET, true))
    }

    // --- PollBackoff / PollCycle ---

    @Test
    fun backoffPerKindOfFailure() {
        val b = PollBackoff()
        // Network errors double from the 2000 ms base (2000, 4000, 8000), then stop at the 15000
        // cap.
        assertEquals(listOf(2000L, 4000L, 8000L, 15000L),
            (1..4).map { b.onError(LinkError.NETWORK, 0, 2000) })
        // A success returns the base delay and restarts the doubling.
        assertEquals(2000L, b.onSuccess(2000))
        // A server error waits only the base delay.
        assertEquals(2000L, b.onError(LinkError.SERVER, 0, 2000))
        // A retry-after of 5 s is raised to 60 s. A retry-after of 3600 s is cut to 900 s.
        assertEquals(60_000L, b.onError(LinkError.RATE_LIMITED, 5, 2000))
        assertEquals(900_000L, b.onError(LinkError.RATE_LIMITED, 3600, 2000))
        assertEquals(2000L, b.onError(LinkError.NETWORK, 0, 2000))   // the rate limit reset the doubling
        // An auth refusal waits 120 s; a missing key waits 30 s.
        assertEquals(120_000L, b.onError(LinkError.UNAUTHORIZED, 0, 2000))
        assertEquals(30_000L, b.onError(LinkError.NO_KEY, 0, 2000))
    }

    @Test
    fun cycleCarriesTheSnapshotThroughTransientErrorsOnly() {
        // answer and wall are vars captured by the lambdas, so each run below can switch the
        // outcome and the wall clock.
        var answer: () -> JSONObject = { JSONObject(body) }
        var wall = 1_000L
        val cycle = PollCycle { _, _ -> answer() }
        fun run() = cycle.run("k", own, MergeSettings(), 1000, wallMs = { wall }, monoMs = { 0L })

        val ok = run()
        assertTrue(ok.state.link is LinkState.Ok)
        // On success, the next poll comes after the 1000 ms interval.
        assertEquals(1000L, ok.delayMs)

        answer = { throw java.io.IOException("reset") }
        wall = 3_000L
        val stale = run()
        val err = stale.state.link as LinkState.Error
        assertEquals(LinkError.NETWORK, err.kind)
        // The detail is the exception's simple class name, a colon, then its message.
        assertEquals("IOException: reset", err.detail)
        // sinceMs is the wall time of the first failure.
        assertEquals(3_000L, err.sinceMs)
        // 2100 is the body's age_ms of 100 plus the 2000 ms between wall 1000 and wall 3000.
        assertEquals(2_100L, stale.state.snapshot!!.targets[0].ageMs)   // aged by the 2 s since receipt
        assertEquals(1000L, stale.delayMs)                             // a carried snapshot keeps the pace

        answer = { throw StatusException(LinkError.UNAUTHORIZED, httpCode = 401) }
        wall = 4_000L
        val refused = run()
        // A refused key drops the carried snapshot instead of aging it.
        assertNull(refused.state.snapshot)
        // sinceMs stays at 3000, the start of the unbroken error run, not the 4000 of this poll.
        assertEquals(3_000L, (refused.state.link as LinkState.Error).sinceMs)
        // 120 s matches the backoff for UNAUTHORIZED.
        assertEquals(120, (refused.state.link as LinkState.Error).retryInS)

        answer = { throw java.io.IOException("down") }
        assertNull(run().state.snapshot)                              // dropped, nothing to recall
    }

    // --- StatusRequest ---

    @Test
    fun urlCarriesAValidPositionOnly() {
        // lat and lon get six decimals, and a track of −90 is normalised to 270. The requested
        // limit of 400 is cut to 100.
        assertEquals("$address?lat=47.000000&lon=8.000000&alt_m=500.0&track_deg=270.0&max_age_s=60&limit=100",
            StatusRequest.url(address, StatusQuery(47.0, 8.0, 500.0, -90.0, 60, 400)))
        // 0,0 counts as no position, so lat, lon, alt_m and track_deg are all left out. A limit of
        // 16 passes unchanged.
        assertEquals("$address?max_age_s=30&limit=16",
            StatusRequest.url(address, StatusQuery(0.0, 0.0, 500.0, 10.0, 30, 16)))
        assertFalse(StatusRequest.validPosition(91.0, 8.0))
        // For the same 8, the flag selects a limit of 32 or 100.
        assertEquals(32, StatusRequest.limit(8, true))
        assertEquals(100, StatusRequest.limit(8, false))
        // Any address other than the known one is refused with IllegalArgumentException.
        try {
            StatusRequest.url("https://elsewhere.example/api/traffic/status", StatusQuery()); fail()
        } catch (_: IllegalArgumentException) { }
    }

    @Test
    fun redirectIsFollowedOnlyWithinTheSameSiteAndPath() {
        val url = "$address?max_age_s=60&limit=16"
        // A redirect to the same scheme, host and path is taken even when the host's case differs,
        // and the query is not carried over.
        assertEquals("https://WWW.traffic-status.example/api/traffic/status",
            StatusRequest.redirectedAddress(url, "https://WWW.traffic-status.example/api/traffic/status"))
        // Refused redirects: none given, plain http, another host, an explicit port, another path,
        // user info, and a relative path.
        listOf(
            null,
            "http://www.traffic-status.example/api/traffic/status",
            "https://evil.example/api/traffic/status",
            "https://www.traffic-status.example:8443/api/traffic/status",
            "https://www.traffic-status.example/other",
            "https://user@www.traffic-status.example/api/traffic/status",
            "/api/traffic/status",                                   // resolves to the same address
        ).forEach { assertNull(it, StatusRequest.redirectedAddress(url, it)) }
    }

    // --- HttpTrafficSource ---

    @Test
    fun httpSourceMapsEachAnswerToItsLinkError() {
        // Each request takes the next queued answer. The source is returned with the error so
        // tests can check the address it ended on.
        fun read(vararg answers: HttpAnswer): Pair<HttpTrafficSource, StatusException> {
            val queue = ArrayDeque(answers.toList())
            val src = HttpTrafficSource { _, _ -> queue.removeFirst() }
            return src to refused { src.read("key", StatusQuery()) }
        }
        // The detail is trimmed, and its inner newline becomes one space, giving "unknown key".
        val unauthorized = read(HttpAnswer(401, """{"error":"","detail":" unknown\n key "}""")).second
        assertEquals(LinkError.UNAUTHORIZED, unauthorized.kind)
        assertEquals("unknown key", unauthorized.detail)
        assertEquals(LinkError.PLAN, read(HttpAnswer(402, "")).second.kind)
        assertEquals(LinkError.NOT_FOUND, read(HttpAnswer(404, "")).second.kind)
        // The Retry-After value of the answer is handed on in the exception.
        assertEquals(45, read(HttpAnswer(429, "", retryAfterS = 45)).second.retryAfterS)
        // A 204 with no body counts as a SERVER error.
        assertEquals(LinkError.SERVER, read(HttpAnswer(204, "")).second.kind)
        // A body that is not JSON, or JSON lacking the status sections, is NOT_STATUS.
        assertEquals(LinkError.NOT_STATUS, read(HttpAnswer(200, "<html>")).second.kind)
        assertEquals(LinkError.NOT_STATUS, read(HttpAnswer(200, """{"ok":1}""")).second.kind)

        val www = "https://www.traffic-status.example/api/traffic/status"
        // A second redirect to the same address counts as a loop: REDIRECT with the host as its
        // detail. The source's address stays at the original.
        val (twice, loop) = read(HttpAnswer(302, "", www), HttpAnswer(302, "", www))
        assertEquals(LinkError.REDIRECT, loop.kind)
        assertEquals("www.traffic-status.example", loop.detail)
        assertEquals(address, twice.address)
        // A redirect to another site fails at once with REDIRECT.
        assertEquals(LinkError.REDIRECT, read(HttpAnswer(301, "", "https://evil.example/x")).second.kind)

        val queue = ArrayDeque(listOf(HttpAnswer(307, "", www), HttpAnswer(200, """{"gnss":{}}""")))
        val urls = mutableListOf<String>()
        val follows = HttpTrafficSource { url, _ -> urls += url; queue.removeFirst() }
        // A 307 within the site is followed, and the padded key still works. After that, the
        // source keeps the new address, and the retried request is built on it.
        assertTrue(follows.read(" key ", StatusQuery()).has("gnss"))
        assertEquals(www, follows.address)
        assertTrue(urls[1].startsWith("$www?"))

        var called = false
        val noKey = HttpTrafficSource { _, _ -> called = true; HttpAnswer(200, "{}") }
        // A blank key is refused before any request is made.
        assertEquals(LinkError.NO_KEY, refused { noKey.read("  ", StatusQuery()) }.kind)
        assertFalse(called)
    }
}
