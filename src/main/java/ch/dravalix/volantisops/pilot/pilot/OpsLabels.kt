/*
 * Builds every pilot-facing sentence, list row and map card from the airspace and flight-plan
 * views, so the screens only lay out finished text. Each wording comes from OpsWords through
 * say(), and the same helpers (missing, why, distance and the clock formats) are reused across the
 * zone line, the DABS line, the status block, the lists, the footer and the menus. The date
 * formatters are created once for each instance, carry the constructor's time zone, and are shared
 * by every call. The injected clock is read only when deciding whether a timestamp falls on today.
 * The plan texts follow one rule: plansStatus always returns at least one line, and menuPlans,
 * menuLogs and logsStatus rely on that when they take its first element.
 */
package ch.dravalix.volantisops.pilot.pilot

import ch.dravalix.volantisops.pilot.data.AirspacePhase
import ch.dravalix.volantisops.pilot.data.DabsItem
import ch.dravalix.volantisops.pilot.data.DabsStatus
import ch.dravalix.volantisops.pilot.data.FlightPlan
import ch.dravalix.volantisops.pilot.data.KmlFile
import ch.dravalix.volantisops.pilot.data.OpsFailure
import ch.dravalix.volantisops.pilot.data.PlanStatus
import ch.dravalix.volantisops.pilot.data.PlansPhase
import ch.dravalix.volantisops.pilot.data.PlansState
import ch.dravalix.volantisops.pilot.data.PositionOrigin
import ch.dravalix.volantisops.pilot.data.Zone
import ch.dravalix.volantisops.pilot.data.ZoneCondition

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.roundToInt

/**
 * Turns the engine's answers into sentences the pilot reads.
 */
class OpsLabels(
    private val words: OpsWords,
    private val zone: TimeZone = TimeZone.getDefault(),
    private val locale: Locale = Locale.getDefault(),
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Locale.ROOT keeps the digits and separators of the times the same whatever the device
    // language is, and the injected zone lets tests fix the wall-clock time.
    private val hm = format("HH:mm")
    private val hms = format("HH:mm:ss")
    // Used by stamp for times that are not on the current day.
    private val dayHm = format("dd.MM. HH:mm")
    // Never shown to the pilot; stamp compares two of these strings to tell whether a timestamp
    // falls on the current calendar day.
    private val day = format("yyyyMMdd")
    // Used by fullDate for zone validity dates and data versions.
    private val full = format("dd.MM.yyyy HH:mm")

    private fun format(pattern: String) = SimpleDateFormat(pattern, Locale.ROOT).apply {
        timeZone = zone
    }

    // The spread operator passes the arguments on one by one; without it the whole array would
    // reach OpsWords as a single argument.
    private fun say(word: OpsWord, vararg args: Any?): String = words.say(word, *args)

    // --- The two airspace lines -------------------------------------------------

    /** The FOCA line; null while the airspace feature is off. */
    fun zoneLine(v: AirspaceView.View): Line? {
        // The feature switch is checked before anything else, so a switched-off feature shows no
        // line even when the view also says the position has moved.
        if (off(v)) return null
        // The pilot has moved away from where the data was asked for.
        if (v.past) return Line("$ZONES: ${say(OpsWord.OPS_MOVED, clock(v.dataAtMs))}", Tone.ATTENTION)
        // Stale data gets its HH:mm time after the name, giving a prefix such as "FOCA 14:05: ";
        // fresh data gets "FOCA: ".
        val stamp = if (v.stale) " ${clock(v.dataAtMs)}" else ""
        val prefix = "$ZONES$stamp: "
        // Being inside a zone is the only case that always shows ATTENTION. Nearest picks the idle
        // wording when the zone is not active now. NoneInRadius is dimmed. NotAvailable is dimmed
        // only while waiting, and every other reason stands out.
        return when (val z = v.zone) {
            is AirspaceView.ZoneLine.Inside -> {
                val cond = condition(z.zone.condition)
                // The count of further zones picks the longer wording; with more = 2 the sentence
                // names the first zone and adds the number 2.
                val body = if (z.more > 0) {
                    say(OpsWord.OPS_INSIDE_COND_MORE, cond, z.zone.name, z.more)
                } else {
                    say(OpsWord.OPS_INSIDE_COND, cond, z.zone.name)
                }
                Line(prefix + body, Tone.ATTENTION)
            }
            is AirspaceView.ZoneLine.InsideIdle -> Line(prefix + say(OpsWord.OPS_INSIDE_IDLE, z.zone.name))
            is AirspaceView.ZoneLine.Nearest -> Line(
                prefix + say(
                    if (z.zone.activeNow) OpsWord.OPS_AWAY else OpsWord.OPS_AWAY_IDLE,
                    distance(z.zone.distanceM),
                    z.zone.name,
                ),
            )
            is AirspaceView.ZoneLine.NoneInRadius -> Line(
                prefix + say(OpsWord.OPS_ZONE_NONE, distance(z.radiusM.toDouble())),
                Tone.DIM,
            )
            is AirspaceView.ZoneLine.NotAvailable -> Line(
                prefix + missing(z.why),
                if (z.why == AirspaceView.Missing.WAITING) Tone.DIM else Tone.ATTENTION,
            )
        }
    }

    /** The DABS line; null while the airspace feature is off. */
    fun dabsLine(v: AirspaceView.View): Line? {
        if (off(v)) return null
        // Follows the same order as zoneLine: the feature switch first, then the moved case, then
        // the content.
        if (v.past) return Line("$DABS: ${say(OpsWord.OPS_MOVED, clock(v.dataAtMs))}", Tone.ATTENTION)
        // Shows the version held when the DABS data may be outdated.
        val version = if (v.dabsMaybeOld) " v${v.answer?.dabs?.version ?: UNKNOWN}?" else ""
        val stamp = if (v.stale) " ${clock(v.dataAtMs)}" else ""
        // With old DABS data, held version 12 and stale data, the prefix reads "DABS v12? 14:05:
        // "; without a known version it reads "v??".
        val prefix = "$DABS$version$stamp: "
        // Being inside or holding only unplaced items always shows ATTENTION. NoneNear turns the
        // integer radius into a Double for distance(). NotAvailable is dimmed only while waiting.
        return when (val d = v.dabs) {
            is AirspaceView.DabsLine.Inside -> {
                // The head names the first item; a positive count of further items switches to the
                // wording that adds that number.
                val head = if (d.more > 0) {
                    say(OpsWord.OPS_DABS_INSIDE_MORE, d.item.label, d.more)
                } else {
                    say(OpsWord.OPS_DABS_INSIDE, d.item.label)
                }
                // Items that could not be placed are mentioned too.
                val body = if (d.unplaced > 0) say(OpsWord.OPS_DABS_ALSO_UNLOCATED, head, d.unplaced) else head
                Line(prefix + body, Tone.ATTENTION)
            }
            is AirspaceView.DabsLine.Unplaced ->
                Line(prefix + say(OpsWord.OPS_DABS_UNLOCATED, d.count, d.item.label), Tone.ATTENTION)
            is AirspaceView.DabsLine.Nearest -> Line(
                prefix + say(
                    if (d.item.activeNow) OpsWord.OPS_AWAY else OpsWord.OPS_AWAY_IDLE,
                    distance(d.item.distanceM),
                    d.item.label,
                ),
            )
            is AirspaceView.DabsLine.NoneNear -> Line(
                prefix + say(OpsWord.OPS_DABS_NONE, distance(d.radiusM.toDouble())),
                Tone.DIM,
            )
            is AirspaceView.DabsLine.NotAvailable -> Line(
                prefix + missing(d.why),
                if (d.why == AirspaceView.Missing.WAITING) Tone.DIM else Tone.ATTENTION,
            )
        }
    }

    // Only the OFF phase counts as off; every other phase, including waiting or missing key, still
    // produces lines.
    private fun off(v: AirspaceView.View): Boolean = v.state.phase == AirspacePhase.OFF

    // Reasons tied to a refused or failed request put a short cause into the shared "unavailable"
    // sentence, while the others have their own sentence. Because the when covers the enum with no
    // else, adding a Missing value fails to compile until a branch is added here.
    fun missing(why: AirspaceView.Missing): String = when (why) {
        AirspaceView.Missing.OFF -> say(OpsWord.OPS_OFF)
        AirspaceView.Missing.NO_KEY -> say(OpsWord.OPS_MISS_NO_KEY)
        AirspaceView.Missing.NO_POSITION -> say(OpsWord.OPS_MISS_NO_POSITION)
        AirspaceView.Missing.WAITING -> say(OpsWord.OPS_MISS_WAITING)
        AirspaceView.Missing.KEY_REFUSED -> say(OpsWord.OPS_UNAVAILABLE_WHY, say(OpsWord.OPS_WHY_KEY))
        AirspaceView.Missing.NOT_PRO -> say(OpsWord.OPS_UNAVAILABLE_WHY, say(OpsWord.OPS_WHY_PRO))
        AirspaceView.Missing.NOT_ACTIVE -> say(OpsWord.OPS_UNAVAILABLE_WHY, say(OpsWord.OPS_WHY_NOT_ACTIVE))
        AirspaceView.Missing.RATE_LIMITED -> say(OpsWord.OPS_UNAVAILABLE_WHY, say(OpsWord.OPS_WHY_RATE))
        AirspaceView.Missing.NO_NETWORK -> say(OpsWord.OPS_UNAVAILABLE_WHY, say(OpsWord.OPS_WHY_NETWORK))
        AirspaceView.Missing.SERVICE -> say(OpsWord.OPS_UNAVAILABLE_WHY, say(OpsWord.OPS_WHY_SERVICE))
        AirspaceView.Missing.OUTSIDE_COVERAGE -> say(OpsWord.OPS_MISS_OUTSIDE)
        AirspaceView.Missing.NO_FILE -> say(OpsWord.OPS_MISS_NO_FILE)
        AirspaceView.Missing.DABS_NONE -> say(OpsWord.OPS_MISS_DABS_NONE)
        AirspaceView.Missing.DABS_NOT_PUBLISHED -> say(OpsWord.OPS_MISS_DABS_NOT_PUBLISHED)
        AirspaceView.Missing.DABS_UNAVAILABLE -> say(OpsWord.OPS_MISS_DABS_UNAVAILABLE)
    }

    // Why the last request failed, with the HTTP code and the service's detail.
    private fun why(f: OpsFailure?): String {
        // No recorded failure is reported as still waiting.
        if (f == null) return say(OpsWord.OPS_MISS_WAITING)
        // Only the five named reasons get their own cause; any other reason the failure maps to is
        // reported as a service problem.
        val base = when (AirspaceView.missing(f)) {
            AirspaceView.Missing.KEY_REFUSED -> say(OpsWord.OPS_WHY_KEY)
            AirspaceView.Missing.NOT_PRO -> say(OpsWord.OPS_WHY_PRO)
            AirspaceView.Missing.NOT_ACTIVE -> say(OpsWord.OPS_WHY_NOT_ACTIVE)
            AirspaceView.Missing.RATE_LIMITED -> say(OpsWord.OPS_WHY_RATE)
            AirspaceView.Missing.NO_NETWORK -> say(OpsWord.OPS_WHY_NETWORK)
            else -> say(OpsWord.OPS_WHY_SERVICE)
        }
        // A zero or negative code is left out, and 429 becomes " (HTTP 429)".
        val code = if (f.httpCode > 0) " (HTTP ${f.httpCode})" else ""
        // The service detail is trimmed and cut to MAX_DETAIL characters; "  quota exceeded "
        // becomes " [quota exceeded]", and a blank detail adds nothing.
        val detail = f.detail.trim().take(MAX_DETAIL).let { if (it.isEmpty()) "" else " [$it]" }
        return base + code + detail
    }

    // --- The status block --------------------------------------------------------

    /** The position line and how current the airspace data is. */
    fun status(v: AirspaceView.View): List<String> {
        // A single line replaces the whole block while the feature is off.
        if (off(v)) return listOf(say(OpsWord.OPS_OFF))
        val state = v.state
        // A null position gets its own wording, so the block still has a position line before any
        // fix arrives.
        val origin = when (state.position?.origin) {
            PositionOrigin.AIRCRAFT -> say(OpsWord.OPS_ORIGIN_AIRCRAFT)
            PositionOrigin.CONTROLLER -> say(OpsWord.OPS_ORIGIN_CONTROLLER)
            PositionOrigin.TEST -> say(OpsWord.OPS_ORIGIN_TEST)
            null -> say(OpsWord.OPS_ORIGIN_NONE)
        }
        val lines = mutableListOf<String>()
        // The position line always comes first and carries the query radius.
        lines += say(OpsWord.OPS_STATUS_POSITION, origin, distance(state.radiusM.toDouble()))
        // Without an answer, a recorded failure is given with its code and detail, and otherwise
        // the reason derived from the state is used. sentence() capitalises it because these
        // fragments also appear mid-line after a prefix.
        if (v.answer == null) {
            val why = state.failure?.let { say(OpsWord.OPS_UNAVAILABLE_WHY, why(it)) }
                ?: missing(AirspaceView.missing(state))
            lines += sentence(why)
            return lines
        }
        // Moved takes precedence over stale, and both add the reason of the last failure; when
        // there is no failure, why() reports waiting.
        lines += when {
            v.past -> say(OpsWord.OPS_STATUS_MOVED, clockSeconds(v.dataAtMs), why(state.failure))
            v.stale -> say(OpsWord.OPS_STATUS_STALE, clockSeconds(v.dataAtMs), why(state.failure))
            else -> say(OpsWord.OPS_STATUS_DATA, clockSeconds(v.dataAtMs))
        }
        return lines
    }

    // --- The lists ---------------------------------------------------------------

    fun zonesTitle(v: AirspaceView.View): String = say(OpsWord.OPS_LIST_ZONES, v.zones.size)
    fun dabsTitle(v: AirspaceView.View): String = say(OpsWord.OPS_LIST_DABS, v.dabsItems.size)

    // Each row's sub line joins its parts with " · ", for example a distance, the condition and
    // "not active".
    fun zoneRows(v: AirspaceView.View): List<Row> = v.zones.map { row ->
        val z = row.zone
        val sub = buildList {
            // While the data belongs to an earlier position, inside and distance are left out
            // because they would describe the old place; the condition and the activity are still
            // shown.
            if (!v.past) {
                if (z.inside) add(say(OpsWord.OPS_ROW_INSIDE))
                else z.distanceM?.let { add(distance(it)) }
            }
            add(condition(z.condition))
            if (!z.activeNow) add(say(OpsWord.OPS_ROW_NOT_ACTIVE))
        }.joinToString(SEP)
        // The key prefixes zone:, dabs: and plan: keep keys from the three lists apart when they
        // are mixed.
        Row(
            key = "zone:${z.id}",
            color = MapProbe.withOpacity(MapShapes.color(z.condition), 0xff),
            title = z.name,
            sub = sub,
            details = zoneDetails(z),
            here = row.here,
            dim = !z.activeNow,
        )
    }

    // A DABS row is dimmed when the item has ended or is not active now.
    fun dabsRows(v: AirspaceView.View): List<Row> = v.dabsItems.map { row ->
        val d = row.item
        Row(
            key = "dabs:${d.key}",
            color = MapProbe.withOpacity(MapProbe.BLUE, 0xff),
            title = d.label,
            sub = dabsSub(d, v.past),
            details = dabsDetails(d),
            here = row.here,
            dim = d.ended || !d.activeNow,
        )
    }

    // The first part is chosen in order: ended, then unplaced, then the position (only when the
    // data is current). Ended items also skip the activity part, so an ended row reads "ended"
    // plus any entry and limit parts.
    private fun dabsSub(d: DabsItem, past: Boolean): String = buildList {
        when {
            d.ended -> add(say(OpsWord.OPS_ROW_ENDED))
            // A null inside marks an item that could not be located, which differs from false,
            // meaning located but outside.
            d.inside == null -> add(say(OpsWord.OPS_ROW_UNLOCATED))
            // Where the pilot stands is only told while the data is for his position.
            !past -> when {
                d.inside == true -> add(say(OpsWord.OPS_ROW_INSIDE))
                else -> d.distanceM?.let { add(distance(it)) }
            }
        }
        if (!d.ended) add(say(if (d.activeNow) OpsWord.OPS_ROW_ACTIVE else OpsWord.OPS_ROW_NOT_ACTIVE))
        if (d.entryProhibited) add(say(OpsWord.OPS_D_ENTRY_PROHIBITED))
        val lower = d.lower?.text
        val upper = d.upper?.text
        // The limits appear here only when both ends are known; dabsDetails shows a single known
        // end with "?" for the other.
        if (lower != null && upper != null) add("$lower–$upper")
    }.joinToString(SEP)

    // Lines are added in a fixed order: the long condition, the authority's texts, the height
    // band, the validity, the daily hours, the reason and the authority's contacts.
    private fun zoneDetails(z: Zone): List<String> = buildList {
        add(
            when (z.condition) {
                ZoneCondition.PROHIBITED -> say(OpsWord.OPS_COND_PROHIBITED_LONG)
                ZoneCondition.OVER_250G -> say(OpsWord.OPS_COND_OVER250_LONG)
                ZoneCondition.OVER_250G_ABOVE_120M -> say(OpsWord.OPS_COND_OVER250_120_LONG)
                ZoneCondition.OTHER -> say(OpsWord.OPS_COND_OTHER_LONG)
            },
        )
        // The authority's own texts are marked 'FOCA:'.
        z.conditionText?.let { add("FOCA: $it") }
        // Some records carry the same text twice; it is shown once.
        val message = z.messageText?.takeIf { it != z.conditionText }
        message?.let { add("FOCA: $it") }
        val min = z.lowerM
        val max = z.upperM
        // The height line is added as soon as either limit or the upper reference is known, with
        // "?" standing in for an unknown lower limit.
        if (min != null || max != null || z.upperRef != null) {
            val from = when {
                min == null -> UNKNOWN
                // A lower limit of zero or below is given as ground level rather than as a height.
                min <= 0.0 -> say(OpsWord.OPS_H_GROUND)
                else -> say(OpsWord.OPS_H_AGL, metres(min))
            }
            val to = when {
                // A missing upper limit means unlimited. Only the reference "AMSL", in any letter
                // case, is shown as above sea level, and any other or null reference is shown as
                // above ground. With lowerM 0, upperM 120 and reference "amsl", the line runs from
                // ground to 120 m AMSL.
                max == null -> say(OpsWord.OPS_H_UNLIMITED)
                z.upperRef.equals("AMSL", ignoreCase = true) -> say(OpsWord.OPS_H_AMSL, metres(max))
                else -> say(OpsWord.OPS_H_AGL, metres(max))
            }
            add(say(OpsWord.OPS_D_HEIGHT, from, to))
        }
        when {
            // Permanent wins over any dates. A single known end still gives a validity line, with
            // "…" for the open side.
            z.permanent -> add(say(OpsWord.OPS_D_PERMANENT))
            z.validFromMs != null || z.validToMs != null -> {
                val from = z.validFromMs?.let { fullDate(it) } ?: ELLIPSIS
                val to = z.validToMs?.let { fullDate(it) } ?: ELLIPSIS
                add(say(OpsWord.OPS_D_VALID, from, to))
            }
        }
        // Daily hours are shown only when both the start and the end are present.
        if (z.dailyFrom != null && z.dailyTo != null) add(say(OpsWord.OPS_D_DAILY, z.dailyFrom, z.dailyTo))
        z.reason?.let { add(say(OpsWord.OPS_D_REASON, it)) }
        // Name and service are joined with ", ", and email and site with " · ". Each joined line
        // is skipped when both of its parts are null.
        z.authority?.let { a ->
            listOfNotNull(a.name, a.service).joinToString(", ").takeIf { it.isNotEmpty() }
                ?.let { add(say(OpsWord.OPS_D_AUTHORITY, it)) }
            a.phone?.let { add(say(OpsWord.OPS_D_PHONE, it)) }
            listOfNotNull(a.email, a.site).joinToString(SEP)
                .takeIf { it.isNotEmpty() }
                ?.let { add(say(OpsWord.OPS_D_CONTACT, it)) }
        }
    }

    private fun dabsDetails(d: DabsItem): List<String> = buildList {
        // The NOTAM number only when the label does not already show it.
        d.notamNo?.takeIf { !d.label.contains(it) }?.let { add("NOTAM $it") }
        val lower = d.lower?.text
        val upper = d.upper?.text
        // One known limit is enough for the line; the unknown end shows "?".
        if (lower != null || upper != null) add(say(OpsWord.OPS_D_LIMITS, lower ?: UNKNOWN, upper ?: UNKNOWN))
        d.validityText?.let { add(say(OpsWord.OPS_D_TIMES, it)) }
        // When the times are not known, the unknown-times sentence replaces the period list.
        // Periods with neither end are dropped, and no line is added if none remain. A period from
        // 09:00 today to 17:00 on another day reads "09:00–dd.MM. 17:00".
        if (!d.timesKnown) {
            add(say(OpsWord.OPS_D_TIMES_UNKNOWN))
        } else {
            d.periods.mapNotNull { p ->
                if (p.fromMs == null && p.toMs == null) return@mapNotNull null
                val from = p.fromMs?.let { stamp(it) } ?: ELLIPSIS
                val to = p.toMs?.let { stamp(it) } ?: ELLIPSIS
                "$from–$to"
            }.takeIf { it.isNotEmpty() }?.let { add(say(OpsWord.OPS_D_PERIODS, it.joinToString(", "))) }
        }
        d.text?.let { add(say(OpsWord.OPS_D_TEXT, it)) }
        // All phone numbers share one line, separated by commas.
        if (d.phones.isNotEmpty()) add(say(OpsWord.OPS_D_PHONE, d.phones.joinToString(", ")))
        // The circle radius is given only for an item that has a place and has not ended.
        if (d.placed && !d.ended) d.radiusM?.let { add(say(OpsWord.OPS_D_CIRCLE, distance(it))) }
    }

    /** Data versions, data problems and notices shown under the lists. */
    fun footer(v: AirspaceView.View): List<String> {
        // Lines appear only when an answer exists, except the standard notice at the end, which is
        // always present.
        val out = mutableListOf<String>()
        val a = v.answer
        if (a != null) {
            val d = a.dabs
            // Any DABS status other than OK is reported first, through the same reason texts as
            // the lines.
            if (d.status != DabsStatus.OK) out += "DABS: ${missing(dabsMissing(d.status))}"
            // The version line needs only one of version or fetch time, with "?" for the other.
            if (d.version != null || d.fetchedAtMs != null) {
                out += say(
                    OpsWord.OPS_FOOT_DABS,
                    d.version?.toString() ?: UNKNOWN,
                    d.fetchedAtMs?.let { stamp(it) } ?: UNKNOWN,
                )
            }
            if (d.fetchFailed) out += say(OpsWord.OPS_FOOT_DABS_FAILED)
            if (d.unreadRows > 0) out += say(OpsWord.OPS_FOOT_UNREAD, d.unreadRows)
            val z = a.zones
            // A version timestamp is preferred to the version string, and "?" is used when neither
            // exists.
            out += if (z.available) {
                val version = z.versionMs?.let { fullDate(it) } ?: z.version ?: UNKNOWN
                say(OpsWord.OPS_FOOT_ZONES, version)
            } else {
                say(OpsWord.OPS_FOOT_ZONES_NONE)
            }
            // Truncation is reported when it is flagged or when the total exceeds the items
            // received, as in 50 of 73.
            if (z.truncated || z.total > z.items.size) {
                out += say(OpsWord.OPS_FOOT_TRUNCATED, z.items.size, z.total)
            }
        }
        // The service's notice is added only when it differs from the standard one.
        val standard = say(OpsWord.OPS_NOTICE)
        // The localised standard notice is added before any notice from the service.
        out += standard
        val notice = a?.notice?.trim()
        // The service's notice is dropped when it is empty or equal to either the built-in English
        // notice or the localised one, so the same notice never appears twice.
        if (!notice.isNullOrEmpty() && notice != STANDARD_NOTICE && notice != standard) out += notice
        return out
    }

    // Any status other than NONE and NOT_PUBLISHED becomes the general DABS-unavailable reason.
    private fun dabsMissing(s: DabsStatus): AirspaceView.Missing = when (s) {
        DabsStatus.NONE -> AirspaceView.Missing.DABS_NONE
        DabsStatus.NOT_PUBLISHED -> AirspaceView.Missing.DABS_NOT_PUBLISHED
        else -> AirspaceView.Missing.DABS_UNAVAILABLE
    }

    // --- Flight plans -------------------------------------------------------------

    /** The flight plan line; null when there is nothing to say. */
    fun planLine(v: PlanView.View): Line? {
        // Plans use their own phase, separate from the airspace feature switch.
        if (v.state.phase == PlansPhase.OFF) return null
        val stamp = if (v.stale) " ${clock(v.dataAtMs)}" else ""
        val prefix = "${say(OpsWord.OPS_PLAN_HEAD)}$stamp: "
        // A chosen plan without a known position shows just its name, and a plan seen from outside
        // its area stands out with the distance to the edge. An unknown choice is dimmed, with the
        // wording depending on whether any answer exists. No choice returns null when the pilot
        // declined or the list is empty, and otherwise gives the number of plans.
        return when (val sel = v.selection) {
            is PlanView.Selection.Chosen -> {
                val name = planName(sel.plan)
                val w = v.where
                when {
                    w == null -> Line(prefix + name)
                    w.insideArea -> Line(prefix + say(OpsWord.OPS_PLAN_INSIDE, name))
                    else -> Line(prefix + say(OpsWord.OPS_PLAN_OUTSIDE, distance(w.edgeM), name), Tone.ATTENTION)
                }
            }
            is PlanView.Selection.Unknown ->
                Line(prefix + say(if (v.answer == null) OpsWord.OPS_PLAN_NO_DATA else OpsWord.OPS_PLAN_UNKNOWN), Tone.DIM)
            is PlanView.Selection.NoPlan -> if (sel.declined || v.rows.isEmpty()) null else {
                Line(prefix + say(OpsWord.OPS_PLAN_NONE_CHOSEN, v.rows.size), Tone.DIM)
            }
        }
    }

    /** The flight plans' status lines. */
    fun plansStatus(v: PlanView.View): List<String> {
        val s = v.state
        if (s.phase == PlansPhase.OFF) return listOf(say(OpsWord.OPS_PLANS_OFF))
        // Without an answer a single capitalised line is returned; a recorded failure wins over
        // the reason derived from the phase.
        val a = v.answer ?: return listOf(
            sentence(s.failure?.let { say(OpsWord.OPS_UNAVAILABLE_WHY, why(it)) } ?: missing(planMissing(s))),
        )
        val lines = mutableListOf<String>()
        // Stale data shows its time with seconds and the cause of the last failure, while fresh
        // data shows the plans' day and the time.
        lines += if (v.stale) {
            say(OpsWord.OPS_PLANS_STALE, clockSeconds(v.dataAtMs), why(s.failure))
        } else {
            say(OpsWord.OPS_PLANS_DATA, dayText(a.date), clockSeconds(v.dataAtMs))
        }
        // "No plans" needs both an empty list and no positive total, so a truncated empty list
        // does not claim there are none.
        if (a.plans.isEmpty() && a.total <= 0) lines += say(OpsWord.OPS_PLANS_NONE)
        if (a.truncated || a.total > a.plans.size) {
            lines += say(OpsWord.OPS_PLANS_TRUNCATED, a.plans.size, a.total)
        }
        when {
            // A request made without the drone serial says so. With a serial, a null droneKnown
            // adds no line.
            !s.askedWithSerial -> lines += say(OpsWord.OPS_PLANS_DRONE_NONE)
            a.droneKnown == true -> lines += say(OpsWord.OPS_PLANS_DRONE_KNOWN)
            a.droneKnown == false -> lines += say(OpsWord.OPS_PLANS_DRONE_UNKNOWN)
        }
        return lines
    }

    // Phases other than the three named ones take their reason from the failure, falling back to
    // waiting when there is none.
    private fun planMissing(s: PlansState): AirspaceView.Missing = when (s.phase) {
        PlansPhase.OFF -> AirspaceView.Missing.OFF
        PlansPhase.NO_KEY -> AirspaceView.Missing.NO_KEY
        PlansPhase.WAITING -> AirspaceView.Missing.WAITING
        else -> s.failure?.let { AirspaceView.missing(it) } ?: AirspaceView.Missing.WAITING
    }

    fun plansTitle(v: PlanView.View): String = say(OpsWord.OPS_PLANS_TITLE, v.rows.size)

    fun planRows(v: PlanView.View): List<Row> {
        // Whether the choice is only proposed is decided once for the whole list and then marks
        // the chosen row.
        val proposed = (v.selection as? PlanView.Selection.Chosen)?.proposed == true
        return v.rows.map { r ->
            val p = r.plan
            val title = buildList {
                // A chosen draft plan gets a title such as "chosen · draft · name".
                if (r.chosen) add(say(if (proposed) OpsWord.OPS_PLAN_ROW_PROPOSED else OpsWord.OPS_PLAN_ROW_CHOSEN))
                if (p.draft) add(say(OpsWord.OPS_PLAN_DRAFT_MARK))
                add(p.name)
            }.joinToString(SEP)
            val sub = buildList {
                planProgress(p)?.let { add(it) }
                hours(p)?.let { add(it) }
                p.location?.let { add(it) }
                p.pilot?.let { add(it) }
                planDrone(p)?.let { add(it) }
                p.heightM?.let { add(say(OpsWord.OPS_H_AGL, metres(it))) }
                // A plan without an area says so instead of giving a distance.
                if (p.area.isEmpty()) add(say(OpsWord.OPS_PLAN_ROW_NO_AREA))
                else p.distanceM?.let { add(distance(it)) }
            }.joinToString(SEP)
            // here marks the chosen plan and dim marks a plan already flown; the details are the
            // list version, with distance and log count.
            Row(
                key = "plan:${p.id}",
                color = MapProbe.withOpacity(MapProbe.GREEN, 0xff),
                title = title,
                sub = sub,
                details = planDetails(p, onMap = false),
                here = r.chosen,
                dim = p.flown,
            )
        }
    }

    /** What is chosen, and what was dropped, for the plan list's head. */
    fun planChosen(v: PlanView.View, dropped: String?): List<String> {
        if (v.state.phase == PlansPhase.OFF) return emptyList()
        val out = mutableListOf<String>()
        // The dropped plan, when given, comes before the current choice.
        if (dropped != null) out += say(OpsWord.OPS_PLAN_DROPPED, dropped)
        when (val sel = v.selection) {
            is PlanView.Selection.Chosen -> {
                out += say(
                    if (sel.proposed) OpsWord.OPS_PLAN_CHOSEN_PROPOSED else OpsWord.OPS_PLAN_CHOSEN,
                    planName(sel.plan),
                )
                // A chosen plan is followed by either the no-area note or the area note.
                out += say(if (sel.plan.area.isEmpty()) OpsWord.OPS_PLAN_D_NO_AREA else OpsWord.OPS_PLAN_AREA_NOTE)
            }
            is PlanView.Selection.Unknown -> out += say(OpsWord.OPS_PLAN_CHOSEN_UNKNOWN, sel.planId)
            is PlanView.Selection.NoPlan -> if (v.rows.isNotEmpty()) out += say(OpsWord.OPS_PLAN_CHOSEN_NONE)
        }
        return out
    }

    fun menuPlans(v: PlanView.View): Line {
        if (v.state.phase == PlansPhase.OFF) return Line(say(OpsWord.OPS_PLANS_OFF), Tone.DIM)
        // If planLine has a line, it is used. Past this point, either there is no answer, or there
        // is no choice and the pilot declined or there are no rows.
        planLine(v)?.let { return it }
        if (v.answer == null) {
            // plansStatus returns at least one line whenever the phase is not OFF, so first()
            // cannot fail here.
            return Line(
                plansStatus(v).first(),
                if (v.state.phase == PlansPhase.WAITING) Tone.DIM else Tone.ATTENTION,
            )
        }
        // With an answer but no line from planLine, the entry says either that there are no plans
        // or how many plans there are with none chosen.
        return Line(
            if (v.rows.isEmpty()) say(OpsWord.OPS_PLANS_NONE)
            else sentence(say(OpsWord.OPS_PLAN_NONE_CHOSEN, v.rows.size)),
            Tone.DIM,
        )
    }

    fun menuAirspace(v: AirspaceView.View): List<Line> {
        // Both lines are null only when the feature is off, and a single dimmed OFF line then
        // replaces them.
        val lines = listOfNotNull(zoneLine(v), dabsLine(v))
        return if (lines.isEmpty()) listOf(Line(say(OpsWord.OPS_OFF), Tone.DIM)) else lines
    }

    fun menuLogs(v: PlanView.View): Line {
        if (v.state.phase == PlansPhase.OFF) return Line(say(OpsWord.OPS_PLANS_OFF), Tone.DIM)
        if (v.answer == null) {
            return Line(
                plansStatus(v).first(),
                if (v.state.phase == PlansPhase.WAITING) Tone.DIM else Tone.ATTENTION,
            )
        }
        // The logs of all listed plans are added up; stale data dims the entry without hiding the
        // count.
        val logs = v.rows.sumOf { it.plan.logs }
        return Line(say(OpsWord.OPS_MENU_LOGS, logs), if (v.stale) Tone.DIM else Tone.NORMAL)
    }

    // A missing key draws attention to the settings entry; monitoring does not change the tone.
    fun menuSettings(keySet: Boolean, monitoring: Boolean): Line = Line(
        say(if (keySet) OpsWord.OPS_MENU_KEY_SET else OpsWord.OPS_MENU_KEY_MISSING) + SEP +
            say(if (monitoring) OpsWord.OPS_MENU_MONITORING_ON else OpsWord.OPS_MENU_MONITORING_OFF),
        if (keySet) Tone.NORMAL else Tone.ATTENTION,
    )

    private fun planName(p: FlightPlan): String =
        if (p.draft) "${say(OpsWord.OPS_PLAN_DRAFT_MARK)} ${p.name}" else p.name

    // Statuses other than the three named ones add no progress text.
    private fun planProgress(p: FlightPlan): String? = when (p.status) {
        PlanStatus.COMPLETED -> say(OpsWord.OPS_PLAN_ROW_FLOWN)
        PlanStatus.IN_PROGRESS -> say(OpsWord.OPS_PLAN_ROW_IN_PROGRESS)
        PlanStatus.ABORTED -> say(OpsWord.OPS_PLAN_ROW_ABORTED)
        else -> null
    }

    // Both times give "08:00–12:00"; a single time is shown on its own.
    private fun hours(p: FlightPlan): String? = when {
        p.startTime != null && p.endTime != null -> "${p.startTime}–${p.endTime}"
        p.startTime != null -> p.startTime
        p.endTime != null -> p.endTime
        else -> null
    }

    // A model X with serial end 1234 that matches the pilot's drone reads "X …1234 (mine)".
    // Without model or serial, only the match text is returned, or null when there is no match.
    private fun planDrone(p: FlightPlan): String? {
        // Only the end of the serial is shown.
        val model = listOfNotNull(p.droneModel, p.droneSerialEnd?.let { "…$it" }).joinToString(" ")
        val mine = if (p.droneMatch == true) say(OpsWord.OPS_PLAN_ROW_MINE) else null
        return when {
            model.isEmpty() -> mine
            mine != null -> "$model ($mine)"
            else -> model
        }
    }

    // onMap chooses between the card on the map, which adds a route hint, and the list, which adds
    // the distance and the log count.
    private fun planDetails(p: FlightPlan, onMap: Boolean): List<String> = buildList {
        if (p.draft) add(say(OpsWord.OPS_PLAN_D_DRAFT))
        p.statusText?.let { add(say(OpsWord.OPS_PLAN_D_STATUS, it)) }
        p.authorization?.let { add(say(OpsWord.OPS_PLAN_D_AUTH, it)) }
        hours(p)?.let { add(say(OpsWord.OPS_PLAN_D_TIME, it)) }
        p.location?.let { add(say(OpsWord.OPS_PLAN_D_PLACE, it)) }
        p.pilot?.let { add(say(OpsWord.OPS_PLAN_D_PILOT, it)) }
        planDrone(p)?.let { add(say(OpsWord.OPS_PLAN_D_DRONE, it)) }
        p.heightM?.let { add(say(OpsWord.OPS_PLAN_D_HEIGHT, metres(it))) }
        // No area, a polygon, or a corridor, with the corridor width when it is known.
        add(
            when {
                p.area.isEmpty() -> say(OpsWord.OPS_PLAN_D_NO_AREA)
                !p.corridor -> say(OpsWord.OPS_PLAN_D_POLYGON)
                else -> p.corridorWidthM?.let { say(OpsWord.OPS_PLAN_D_CORRIDOR, metres(it)) }
                    ?: say(OpsWord.OPS_PLAN_D_CORRIDOR_PLAIN)
            },
        )
        // The contingency line appears only when a contingency area exists, with its width when
        // known.
        if (p.contingencyArea.isNotEmpty()) {
            add(
                p.contingencyM?.let { say(OpsWord.OPS_PLAN_D_CONTINGENCY, metres(it)) }
                    ?: say(OpsWord.OPS_PLAN_D_CONTINGENCY_PLAIN),
            )
        }
        // With an area: a ground-risk area gives the buffer wording (the plain one when no width
        // is known, or the area-only one when there is no contingency area). A ground risk that
        // was declared without a width gives "no buffer", and everything else gives "none".
        if (p.area.isNotEmpty()) {
            val r = p.groundRiskM
            add(
                when {
                    p.groundRiskArea.isNotEmpty() -> when {
                        r == null -> say(OpsWord.OPS_PLAN_D_GROUND_RISK_PLAIN)
                        p.contingencyArea.isEmpty() -> say(OpsWord.OPS_PLAN_D_GROUND_RISK_AREA, metres(r))
                        else -> say(OpsWord.OPS_PLAN_D_GROUND_RISK, metres(r))
                    }
                    p.groundRiskTold && r == null -> say(OpsWord.OPS_PLAN_D_GROUND_RISK_NO)
                    else -> say(OpsWord.OPS_PLAN_D_GROUND_RISK_NONE)
                },
            )
        }
        if (p.takeoff != null) add(say(OpsWord.OPS_PLAN_D_TAKEOFF))
        // The map card hints at the route only for plans with an area; the list gives the distance
        // only when there is an area and a distance.
        if (onMap) {
            if (p.area.isNotEmpty()) add(say(OpsWord.OPS_PLAN_D_ROUTE))
        } else {
            if (p.area.isNotEmpty()) p.distanceM?.let { add(say(OpsWord.OPS_PLAN_D_DISTANCE, distance(it))) }
            add(say(OpsWord.OPS_PLAN_D_LOGS, p.logs))
        }
    }

    // "yyyy-MM-dd" as "dd.MM.yyyy".
    private fun dayText(date: String?): String {
        // Three dash-separated parts are reversed and joined with dots; any other shape is
        // returned unchanged, and null becomes "?".
        if (date == null) return UNKNOWN
        val p = date.split("-")
        return if (p.size == 3) "${p[2]}.${p[1]}.${p[0]}" else date
    }

    /** The chip and card text for a zone, a DABS item or a plan mark on the map. */
    fun mapLabel(about: Any?, compact: Boolean = false): MapLabel = when (about) {
        is Zone -> {
            // In compact mode the chip shows only INFO. Otherwise it shows the prefix and the name
            // shortened to MAX_LABEL, while the card title keeps the full name.
            val short = if (compact) INFO else "$ZONES · ${about.name.shortened()}"
            val title = about.name
            val body = buildList {
                if (!about.activeNow) add(say(OpsWord.OPS_ROW_NOT_ACTIVE))
                // An inactive zone's card starts with "not active" before the same details as its
                // list row.
                addAll(zoneDetails(about))
            }.joinToString("\n")
            // For a DABS item the card's first line is built from a copy without inside or
            // distance and with past = true, so a map card never tells the pilot's position
            // relative to the item.
            MapLabel(short, title, body)
        }
        is DabsItem -> MapLabel(
            short = "$DABS · ${about.label.shortened()}",
            title = "$DABS · ${about.label}",
            body = (listOf(dabsSub(about.copy(inside = false, distanceM = null), past = true)) + dabsDetails(about))
                .joinToString("\n"),
        )
        is MapShapes.PlanMark -> {
            val plan = about.plan
            val body = planDetails(plan, onMap = true).joinToString("\n")
            // A takeoff mark gets the takeoff wording. An area mark uses the shortened name on the
            // chip and the name with any draft mark in the title, both in the same template.
            if (about.takeoff) {
                MapLabel(say(OpsWord.OPS_PLAN_MAP_TAKEOFF), say(OpsWord.OPS_PLAN_MAP_TAKEOFF_TITLE, plan.name), body)
            } else {
                MapLabel(
                    say(OpsWord.OPS_PLAN_MAP_SHORT, plan.name.shortened()),
                    say(OpsWord.OPS_PLAN_MAP_SHORT, planName(plan)),
                    body,
                )
            }
        }
        else -> MapLabel("", "", "")
    }

    /** One plan's entry in the logs list; [linked] when the plan has logs. */
    data class LogRow(
        val title: String,
        val sub: String,
        val linked: Boolean,
    )

    fun logsStatus(v: PlanView.View): List<String> {
        /**
         * The logs view has its own OFF wording, separate from the plans one.
         */
        if (v.state.phase == PlansPhase.OFF) return listOf(say(OpsWord.OPS_LOGS_OFF))
        return buildList {
            add(plansStatus(v).first())
            // The no-plans line is added only when an answer exists, so it never follows a waiting
            // or failure line.
            if (v.answer != null && v.rows.isEmpty()) add(say(OpsWord.OPS_PLANS_NONE))
        }
    }

    // linked is true exactly when the plan has at least one log.
    fun logsRows(v: PlanView.View): List<LogRow> = v.rows.map { r ->
        LogRow(
            title = planName(r.plan),
            sub = say(OpsWord.OPS_PLAN_D_LOGS, r.plan.logs),
            linked = r.plan.logs > 0,
        )
    }

    fun kmlWorking(): String = say(OpsWord.OPS_KML_WORKING)

    // The file name and its folders, joined into a path the pilot can read.
    fun kmlSaved(where: String, local: Boolean = false): String {
        // "/Download/Plans/a.kml" gives the file "a.kml" and the folder "Download › Plans". A bare
        // "a.kml" gives the folder "/", and a path made only of slashes keeps the whole input as
        // the file name.
        val parts = where.split('/').filter { it.isNotBlank() }
        val file = parts.lastOrNull() ?: where
        val folder = parts.dropLast(1).joinToString(FOLDER_STEP).ifEmpty { "/" }
        return say(if (local) OpsWord.OPS_KML_SAVED_LOCAL else OpsWord.OPS_KML_SAVED, file, folder)
    }

    // Only the storage problem carries a detail, cut to MAX_DETAIL characters and shown as "?"
    // when blank.
    fun kmlFailed(problem: KmlFile.Problem, detail: String = ""): String {
        val why = when (problem) {
            KmlFile.Problem.NO_KEY -> say(OpsWord.OPS_MISS_NO_KEY)
            KmlFile.Problem.KEY_REFUSED -> say(OpsWord.OPS_WHY_KEY)
            KmlFile.Problem.NOT_PRO -> say(OpsWord.OPS_WHY_PRO)
            KmlFile.Problem.NOT_ACTIVE -> say(OpsWord.OPS_KML_WHY_NOT_ACTIVE)
            KmlFile.Problem.PLAN_GONE -> say(OpsWord.OPS_KML_WHY_GONE)
            KmlFile.Problem.NO_AREA -> say(OpsWord.OPS_KML_WHY_NO_AREA)
            KmlFile.Problem.RATE_LIMITED -> say(OpsWord.OPS_WHY_RATE)
            KmlFile.Problem.NO_NETWORK -> say(OpsWord.OPS_WHY_NETWORK)
            KmlFile.Problem.SERVICE -> say(OpsWord.OPS_WHY_SERVICE)
            KmlFile.Problem.NOT_KML -> say(OpsWord.OPS_KML_WHY_NOT_KML)
            KmlFile.Problem.STORAGE -> say(
                OpsWord.OPS_KML_WHY_STORAGE,
                detail.trim().take(MAX_DETAIL).ifEmpty { UNKNOWN },
            )
        }
        return say(OpsWord.OPS_KML_FAILED, why)
    }

    fun routesWhileFlying(): String = say(OpsWord.OPS_KML_FLYING)

    // The detail is trimmed and cut like the others, and "?" stands in when it is blank.
    fun routesFailed(detail: String): String =
        say(OpsWord.OPS_KML_ROUTES_FAILED, detail.trim().take(MAX_DETAIL).ifEmpty { UNKNOWN })

    fun mapLines(
        on: Boolean,
        ready: Boolean?,
        wanted: Int,
        shown: Int,
        confirmed: Int,
        refused: Int,
        error: String?,
        plain: Boolean,
        noLayer: Boolean,
    ): List<String> {
        // When the map is off, a single line replaces all others.
        if (!on) return listOf(say(OpsWord.OPS_MAP_OFF))
        val out = mutableListOf<String>()
        // Only an explicit false gives the not-ready line; null adds nothing.
        if (ready == false) out += say(OpsWord.OPS_MAP_NOT_READY)
        // Counts are shown once anything is wanted or shown, for example shown 3 of wanted 5 with
        // 2 confirmed.
        if (wanted > 0 || shown > 0) out += say(OpsWord.OPS_MAP_SHOWN, shown, wanted, confirmed)
        when {
            // Refusals take precedence, and the error text, or "?", serves as their reason;
            // otherwise an error is shown on its own.
            refused > 0 -> out += say(OpsWord.OPS_MAP_REFUSED, refused, error ?: UNKNOWN)
            error != null -> out += say(OpsWord.OPS_MAP_ERROR, error)
        }
        if (plain) out += say(OpsWord.OPS_MAP_PLAIN)
        // A missing layer matters only when something is wanted on the map.
        if (noLayer && wanted > 0) out += say(OpsWord.OPS_MAP_NO_LAYER)
        return out
    }

    fun trialSources(controller: Boolean, flying: Boolean): String =
        say(OpsWord.OPS_TRIAL_SOURCES, yesNo(controller), yesNo(flying))

    private fun yesNo(b: Boolean): String = say(if (b) OpsWord.OPS_YES else OpsWord.OPS_NO)

    // Short condition words for lines and rows; zoneDetails has the long forms.
    private fun condition(c: ZoneCondition): String = when (c) {
        ZoneCondition.PROHIBITED -> say(OpsWord.OPS_COND_PROHIBITED)
        ZoneCondition.OVER_250G -> say(OpsWord.OPS_COND_OVER250)
        ZoneCondition.OVER_250G_ABOVE_120M -> say(OpsWord.OPS_COND_OVER250_120)
        ZoneCondition.OTHER -> say(OpsWord.OPS_COND_OTHER)
    }

    /** Metres below a kilometre, kilometres from there on. */
    fun distance(m: Double?): String {
        // Null or NaN gives "?". Below 1000 the value is rounded to metres, so 999.6 gives "1000
        // m". Exact thousands give whole kilometres, so 3000 gives "3 km". Other values get one
        // decimal in the constructor's locale, so 1500 gives "1.5 km" or "1,5 km".
        if (m == null || m.isNaN()) return UNKNOWN
        return when {
            m < 1_000.0 -> "${m.roundToInt()} m"
            m % 1_000.0 == 0.0 -> "${(m / 1_000.0).roundToInt()} km"
            else -> String.format(locale, "%.1f km", m / 1_000.0)
        }
    }

    // Heights and widths are always shown in whole metres, never in kilometres.
    private fun metres(m: Double): String = "${m.roundToInt()} m"

    // A missing time gives "?" rather than failing.
    private fun clock(ms: Long?): String =
        ms?.let { hm.format(Date(it)) } ?: UNKNOWN

    private fun clockSeconds(ms: Long?): String =
        ms?.let { hms.format(Date(it)) } ?: UNKNOWN

    // Only the time for today, day and time otherwise.
    private fun stamp(ms: Long): String {
        // Both dates are formatted in the configured zone, so "today" follows that zone, not UTC.
        val t = Date(ms)
        val now = Date(now())
        val sameDay = day.format(t) == day.format(now)
        return (if (sameDay) hm else dayHm).format(t)
    }

    private fun fullDate(ms: Long): String = full.format(Date(ms))

    // Capitalises the first letter.
    private fun sentence(text: String): String {
        // Only a lowercase first character is changed, and titlecase() uses the constructor's
        // locale; an empty text is returned unchanged.
        if (text.isEmpty()) return text
        val first = text[0]
        val capital = if (first.isLowerCase()) first.titlecase(locale) else first.toString()
        return capital + text.substring(1)
    }

    // A name longer than 26 characters is cut to 25, trimmed of trailing spaces, and closed with
    // "…", so the chip never exceeds 26 characters.
    private fun String.shortened(): String =
        if (length > MAX_LABEL) take(MAX_LABEL - 1).trimEnd() + ELLIPSIS else this

    /** The chip text, the card title and the card body for the same thing. */
    data class MapLabel(val short: String, val title: String, val body: String)

    // The tone defaults to NORMAL; callers pass ATTENTION or DIM where the state calls for it.
    data class Line(val text: String, val tone: Tone = Tone.NORMAL)

    // key is unique across the three lists through its prefix; here marks the row the pilot is in
    // or has chosen, and dim marks rows that are inactive, ended or flown.
    data class Row(
        val key: String,
        val color: Int,
        val title: String,
        val sub: String,
        val details: List<String>,
        val here: Boolean,
        val dim: Boolean,
    )

    // The screens map these to their own styles.
    enum class Tone { NORMAL, ATTENTION, DIM }

    // MAX_DETAIL caps service text in why(), kmlFailed() and routesFailed().
    companion object {
        /** Longest part of a service message that is shown. */
        private const val MAX_DETAIL = 80

        /**
         * These are public because they also serve as the prefixes of the lines and the map cards.
         */
        const val ZONES = "FOCA"
        const val DABS = "DABS"

        private const val UNKNOWN = "?"
        private const val SEP = " · "
        private const val FOLDER_STEP = " › "
        /**
         * Chip text for a zone in compact mode.
         */
        const val INFO = "info"
        private const val ELLIPSIS = "…"

        /** Longest map chip text before it is shortened. */
        private const val MAX_LABEL = 26

        // The service's standard notice; it is not repeated in the footer.
        const val STANDARD_NOTICE =
            "An aid for the pilot. Only FOCA's map of the restrictions for drones and the DABS published by skyguide are valid. DJI's own GEO zones are a different set and are not told here."
    }
}
