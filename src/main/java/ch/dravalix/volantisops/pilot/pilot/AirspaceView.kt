/*
 * Turns one AirspaceState into a View: one verdict line for zones, one for DABS items, and
 * per-item rows marked as applying here. When the state has no answer, both lines carry a Missing
 * reason taken from the phase or the recorded failure, and the row lists are empty. Otherwise
 * zoneLine and dabsLine each run an ordered when, so being inside something active outranks feed
 * status, coverage and emptiness. Rows and the past flag both depend on whether the aircraft has
 * moved since the answer was produced.
 */
package ch.dravalix.volantisops.pilot.pilot

import ch.dravalix.volantisops.pilot.data.Airspace
import ch.dravalix.volantisops.pilot.data.AirspacePhase
import ch.dravalix.volantisops.pilot.data.AirspaceState
import ch.dravalix.volantisops.pilot.data.DabsItem
import ch.dravalix.volantisops.pilot.data.DabsStatus
import ch.dravalix.volantisops.pilot.data.LinkError
import ch.dravalix.volantisops.pilot.data.OpsFailure
import ch.dravalix.volantisops.pilot.data.Zone

/**
 * Condenses an [AirspaceState] into two one-line verdicts, one for zones and one for
 * dabs, plus the rows behind them. Every line says what it is sitting on: data around
 * here / nothing around here / nothing to say around here - and never 'clear'.
 */
object AirspaceView {

    sealed class ZoneLine {
        /**
         * more counts the other active zones the aircraft is inside beyond the one shown; with
         * three such zones, Inside carries the first and more = 2.
         */
        data class Inside(val zone: Zone, val more: Int) : ZoneLine()
        data class InsideIdle(val zone: Zone) : ZoneLine()
        data class Nearest(val zone: Zone) : ZoneLine()
        data class NoneInRadius(val radiusM: Int) : ZoneLine()
        data class NotAvailable(val why: Missing) : ZoneLine()
    }

    sealed class DabsLine {
        /**
         * unplaced counts non-ended items whose inside is unknown, reported alongside the active
         * hit so they are not hidden by it.
         */
        data class Inside(val item: DabsItem, val more: Int, val unplaced: Int) : DabsLine()
        data class Unplaced(val item: DabsItem, val count: Int) : DabsLine()
        data class Nearest(val item: DabsItem) : DabsLine()
        data class NoneNear(val radiusM: Int) : DabsLine()
        data class NotAvailable(val why: Missing) : DabsLine()
    }

    /** Why there is no air picture. */
    enum class Missing {
        OFF,
        NO_KEY,
        NO_POSITION,
        WAITING,
        KEY_REFUSED,
        NOT_PRO,
        NOT_ACTIVE,
        RATE_LIMITED,
        NO_NETWORK,
        SERVICE,
        OUTSIDE_COVERAGE,
        NO_FILE,
        DABS_NONE,
        DABS_NOT_PUBLISHED,
        DABS_UNAVAILABLE,
    }

    /**
     * here is true only while the position is still known and the zone is both inside and active
     * now.
     */
    data class ZoneRow(val zone: Zone, val here: Boolean)

    data class DabsRow(val item: DabsItem, val here: Boolean)

    data class View(
        val state: AirspaceState,
        val zone: ZoneLine,
        val dabs: DabsLine,
        val past: Boolean,
        val zones: List<ZoneRow>,
        val dabsItems: List<DabsRow>,
    ) {
        val answer: Airspace? get() = state.answer
        /** When this picture was true: the answer's generation time, else when it arrived. */
        val dataAtMs: Long? get() = answer?.let { it.generatedAtMs ?: state.receivedWallMs }
        val stale: Boolean get() = state.phase == AirspacePhase.STALE

        /** The DABS feed is OK but its last fetch failed, so it may be old. */
        val dabsMaybeOld: Boolean
            get() = answer?.dabs?.let { it.status == DabsStatus.OK && it.fetchFailed } ?: false
    }

    fun of(state: AirspaceState): View {
        // Without an answer both lines get the same reason, and past is false because there is
        // nothing to be out of date.
        val a = state.answer ?: return View(
            state, ZoneLine.NotAvailable(missing(state)), DabsLine.NotAvailable(missing(state)),
            false, emptyList(), emptyList(),
        )
        // Once the aircraft has moved, the answer's inside flags no longer describe where it is.
        val placeKnown = !state.moved

        val zone = zoneLine(a, state)
        val dabs = dabsLine(a, state)
        val zones = a.zones.items.map { ZoneRow(it, placeKnown && it.inside && it.activeNow) }
        // A DABS row counts as here only for a definite inside, active now and not ended; an
        // unknown inside (null) never does.
        val dabsItems = a.dabs.items.map {
            DabsRow(it, placeKnown && it.inside == true && it.activeNow && !it.ended)
        }

        return View(state, zone, dabs, state.moved, zones, dabsItems)
    }

    private fun zoneLine(a: Airspace, state: AirspaceState): ZoneLine {
        val zones = a.zones
        // The first active hit in list order is shown, not the nearest one.
        val active = zones.items.filter { it.inside && it.activeNow }
        val radius = a.radiusM ?: state.radiusM
        return when {
            active.isNotEmpty() -> ZoneLine.Inside(active.first(), active.size - 1)
            // Not knowing the boundaries is not knowing there are none of them.
            !zones.available -> ZoneLine.NotAvailable(Missing.NO_FILE)
            !a.covered -> ZoneLine.NotAvailable(Missing.OUTSIDE_COVERAGE)
            // An empty list with total > 0 means zones were counted but none returned, so it is
            // reported as a service problem rather than an empty radius.
            zones.items.isEmpty() ->
                if (zones.total > 0) ZoneLine.NotAvailable(Missing.SERVICE)
                else ZoneLine.NoneInRadius(radius)
            // Only the first item is checked for an inside zone that is not active now.
            zones.items.first().inside -> ZoneLine.InsideIdle(zones.items.first())
            else -> ZoneLine.Nearest(zones.items.minByOrNull { it.distanceM ?: Double.MAX_VALUE }
                ?: zones.items.first())
        }
    }

    private fun dabsLine(a: Airspace, state: AirspaceState): DabsLine {
        val dabs = a.dabs
        // Ended items are dropped before every later check, including the emptiness test.
        val notEnded = dabs.items.filter { !it.ended }
        val active = notEnded.filter { it.inside == true && it.activeNow }
        val unplaced = notEnded.filter { it.inside == null }
        val radius = a.radiusM ?: state.radiusM
        return when {
            active.isNotEmpty() -> DabsLine.Inside(active.first(), active.size - 1, unplaced.size)
            // Reached only when nothing is active here, so unknown placements outrank any feed
            // status.
            unplaced.isNotEmpty() -> DabsLine.Unplaced(unplaced.first(), unplaced.size)
            // Distinguish 'nothing published' from a broken feed; they are not the same fact.
            dabs.status == DabsStatus.NONE -> DabsLine.NotAvailable(Missing.DABS_NONE)
            dabs.status == DabsStatus.NOT_PUBLISHED -> DabsLine.NotAvailable(Missing.DABS_NOT_PUBLISHED)
            dabs.status != DabsStatus.OK -> DabsLine.NotAvailable(Missing.DABS_UNAVAILABLE)
            // Coverage is checked after feed status, so a broken feed outside coverage reports the
            // feed.
            !a.covered -> DabsLine.NotAvailable(Missing.OUTSIDE_COVERAGE)
            // Unread rows with no items at all mean the feed had data that could not be read; if
            // items exist but all ended, the answer is NoneNear.
            notEnded.isEmpty() -> if (dabs.unreadRows > 0 && dabs.items.isEmpty()) {
                DabsLine.NotAvailable(Missing.DABS_UNAVAILABLE)
            } else {
                DabsLine.NoneNear(radius)
            }
            else -> DabsLine.Nearest(notEnded.minByOrNull { it.distanceM ?: Double.MAX_VALUE }
                ?: notEnded.first())
        }
    }

    /**
     * Any phase not listed takes its reason from the failure, falling back to WAITING when none is
     * recorded.
     */
    fun missing(state: AirspaceState): Missing = when (state.phase) {
        AirspacePhase.OFF -> Missing.OFF
        AirspacePhase.NO_KEY -> Missing.NO_KEY
        AirspacePhase.NO_POSITION -> Missing.NO_POSITION
        AirspacePhase.WAITING -> Missing.WAITING
        else -> state.failure?.let { missing(it) } ?: Missing.WAITING
    }

    fun missing(f: OpsFailure): Missing = when {
        // Checked before kind, so a not-active failure of kind UNAUTHORIZED still maps to
        // NOT_ACTIVE.
        f.notActive -> Missing.NOT_ACTIVE
        f.kind == LinkError.UNAUTHORIZED || f.kind == LinkError.NO_KEY -> Missing.KEY_REFUSED
        f.kind == LinkError.PLAN -> Missing.NOT_PRO
        f.kind == LinkError.RATE_LIMITED -> Missing.RATE_LIMITED
        f.kind == LinkError.NETWORK -> Missing.NO_NETWORK
        else -> Missing.SERVICE
    }
}
