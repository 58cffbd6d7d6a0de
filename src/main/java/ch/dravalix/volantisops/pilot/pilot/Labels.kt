/*
 * Turns traffic, link, feed, diagnostic and call-log data into display strings. Most of the text
 * comes from string resources on the passed Context. Several helpers build on one another.
 * videoDetail and videoRow combine videoName, videoDirection and videoVertical, and videoDetail
 * also uses ageS. diagLines combines versionLines and videoStatus, notice falls back through
 * demoNotice and arNotice, and feedReason delegates to linkError. Multi-part lines are joined with
 * SEP. The object keeps no mutable state, so no call order is required.
 */
package ch.dravalix.volantisops.pilot.pilot

import android.content.Context
import ch.dravalix.volantisops.pilot.R
import ch.dravalix.volantisops.pilot.core.AppPrefs
import ch.dravalix.volantisops.pilot.core.Geo
import ch.dravalix.volantisops.pilot.core.PluginCore
import ch.dravalix.volantisops.pilot.data.CompanyKind
import ch.dravalix.volantisops.pilot.data.Feed
import ch.dravalix.volantisops.pilot.data.LinkError
import ch.dravalix.volantisops.pilot.data.LinkState
import ch.dravalix.volantisops.pilot.data.OwnSource
import ch.dravalix.volantisops.pilot.data.TrafficKind
import ch.dravalix.volantisops.pilot.data.TrafficState
import ch.dravalix.volantisops.pilot.data.TrafficTarget
import ch.dravalix.volantisops.pilot.data.TrafficView
import ch.dravalix.volantisops.pilot.data.Vertical
import ch.dravalix.volantisops.pilot.data.VerticalSource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A stateless singleton. Functions that produce text read the Context's resources on every call,
 * so the results follow that context's current configuration.
 */
object Labels {

    /**
     * Joins the parts in altitudes, videoDetail and videoRow.
     */
    private const val SEP = " · "
    /**
     * Number of trailing label characters that videoName keeps for company labels longer than six
     * characters.
     */
    private const val SERIAL_SHORT = 4
    /**
     * Returned by vertical both when there is no vertical distance and when Geo.formatVertical
     * yields null.
     */
    const val UNKNOWN_DELTA = "Δ?"

    /**
     * The when is an expression, so it must stay exhaustive: a new TrafficKind will not compile
     * until it gets a case here.
     */
    fun kind(context: Context, kind: TrafficKind): String = when (kind) {
        TrafficKind.ADSL -> context.getString(R.string.kind_adsl)
        TrafficKind.RID -> context.getString(R.string.kind_rid)
        TrafficKind.ADSB -> context.getString(R.string.kind_adsb)
    }

    /**
     * Fixed symbols that need no Context and are the same in every locale.
     */
    fun glyph(kind: TrafficKind): String = when (kind) {
        TrafficKind.ADSL -> "●"
        TrafficKind.RID -> "○"
        TrafficKind.ADSB -> "◎"
    }

    /**
     * The alarm is clamped first, so -2 reads as level 0 and 7 reads as level 3.
     */
    fun level(context: Context, alarm: Int): String = when (alarm.coerceIn(0, 3)) {
        1 -> context.getString(R.string.level_1)
        2 -> context.getString(R.string.level_2)
        3 -> context.getString(R.string.level_3)
        else -> context.getString(R.string.level_0)
    }

    /**
     * Resolves a category in two steps: free text first, then a numeric code looked up in a
     * per-kind string array.
     */
    fun category(context: Context, t: TrafficTarget): String? {
        // categoryText wins even when a categoryCode is also set.
        t.categoryText?.let { return it }
        val code = t.categoryCode ?: return null
        val table = when (t.kind) {
            // ADS-B has no category table, so this branch returns null from the function instead
            // of yielding a table.
            TrafficKind.ADSB -> return null
            TrafficKind.ADSL -> context.resources.getStringArray(R.array.adsl_categories)
            TrafficKind.RID -> context.resources.getStringArray(R.array.rid_ua_types)
        }
        // A code outside the array gives null rather than an exception. For example, code 9
        // against a 5-entry array gives null, and so does -1.
        return if (code in table.indices) table[code] else null
    }

    /** Horizontal distance from the own aircraft, plus the compass direction where available.
     *  `"1.2 km W"`. `"unknown"` when no distance is available.
     *  @see Geo.formatDistance
     *  @see Geo.compass8 */
    fun distance(context: Context, v: TrafficView): String {
        // Without a distance the result is the unknown text, even when a bearing is present.
        val d = v.distM ?: return context.getString(R.string.unknown)
        val b = v.bearingDeg
        return buildString {
            append(Geo.formatDistance(d))
            // The compass point is optional, so a missing bearing leaves only the formatted
            // distance.
            if (b != null) append(' ').append(Geo.compass8(b))
        }
    }

    /** [LinkState.Error] as a text. Network and redirect errors carry the detail inside the message,
     *  all others append a non-blank detail in parentheses. */
    fun linkError(context: Context, kind: LinkError, detail: String, httpCode: Int): String {
        // NETWORK and REDIRECT return early with the detail inside their message. All other kinds
        // set what and fall through to the detail suffix below.
        val what = when (kind) {
            // A blank detail becomes "?", so the message never shows an empty slot.
            LinkError.NETWORK -> return context.getString(R.string.err_network, detail.ifBlank { "?" })
            LinkError.REDIRECT -> return context.getString(R.string.err_redirect, detail.ifBlank { "?" })
            LinkError.NO_KEY -> context.getString(R.string.err_no_key)
            LinkError.UNAUTHORIZED -> context.getString(R.string.err_unauthorized)
            LinkError.PLAN -> context.getString(R.string.err_plan)
            LinkError.NOT_FOUND -> context.getString(R.string.err_not_found)
            LinkError.RATE_LIMITED -> context.getString(R.string.err_rate_limited)
            // SERVER is the only kind that puts httpCode into its message. A non-blank detail is
            // still appended after it.
            LinkError.SERVER -> context.getString(R.string.err_server, httpCode)
            LinkError.NOT_STATUS -> context.getString(R.string.err_not_status)
        }
        // Example: UNAUTHORIZED with detail "expired" gives "<unauthorized text> (expired)". A
        // blank detail leaves the text bare.
        return if (detail.isNotBlank()) "$what ($detail)" else what
    }

    /** The reason line of the feed notice:
     *  • **DOWN** — the feed is down.
     *  • **REFUSED** — the link error of the current state, or a configuration hint when there is none.
     *  • **NO_RECEIVER** — no receiver in range.
     *  Everything else reads as monitoring off. */
    fun feedReason(context: Context, state: TrafficState, feed: Feed): String = when (feed) {
        // The name is passed as a format argument rather than being part of the resource.
        Feed.DOWN -> context.getString(R.string.feed_down, "Volantis")
        Feed.NO_RECEIVER -> context.getString(R.string.feed_no_receiver)
        // When the feed is refused but the link is not an Error, the configuration hint is shown
        // instead.
        Feed.REFUSED -> (state.link as? LinkState.Error)?.let {
            // Only REDIRECT keeps its detail. Every other kind gets an empty detail, which
            // suppresses the parenthesised suffix and makes NETWORK show "?".
            linkError(context, it.kind, if (it.kind == LinkError.REDIRECT) it.detail else "", it.httpCode)
        } ?: context.getString(R.string.fb_error_config)
        else -> context.getString(R.string.feed_monitoring_off)
    }

    /**
     * A missing upM reads as UNKNOWN_DELTA.
     */
    fun vertical(v: TrafficView): String {
        val u = v.upM ?: return UNKNOWN_DELTA
        return Geo.formatVertical(u)
    }

    /** The altitude parts of the target ([Vertical.altitudeParts]) plus the source of the vertical
     *  distance ([VerticalSource]). */
    fun altitudes(context: Context, v: TrafficView): String {
        // One string per altitude part, in the order Vertical.altitudeParts returns them, then the
        // source of the vertical distance.
        val parts = mutableListOf<String>()
        for (p in Vertical.altitudeParts(v.target)) {
            parts += when (p) {
                is Vertical.AltitudePart.Gnss -> context.getString(R.string.target_alt_gnss,
                    Geo.formatAltitude(p.m))
                is Vertical.AltitudePart.BaroQnh -> {
                    val qnh = p.qnhHpa
                    val qnhAt = p.from
                    // The most specific wording is tried first: QNH with its source, then QNH
                    // alone, then the plain barometric text.
                    when {
                        qnh != null && qnhAt != null ->
                            context.getString(R.string.target_alt_baro_qnh_from, qnh, qnhAt,
                                Geo.formatAltitude(p.m))
                        qnh != null ->
                            context.getString(R.string.target_alt_baro_qnh, qnh,
                                Geo.formatAltitude(p.m))
                        else -> context.getString(R.string.target_alt_baro_qnh_plain,
                            Geo.formatAltitude(p.m))
                    }
                }
                is Vertical.AltitudePart.Pressure -> context.getString(R.string.target_alt_baro,
                    Geo.formatAltitude(p.m))
                // NoQnh is a singleton, so it is matched by equality rather than with is.
                Vertical.AltitudePart.NoQnh -> context.getString(R.string.target_alt_no_qnh)
            }
        }
        // The vertical source is always appended last, so the joined result is never empty.
        parts += context.getString(when (v.vSource) {
            VerticalSource.RTK -> R.string.vsource_rtk
            VerticalSource.SERVICE -> R.string.vsource_service
            VerticalSource.UNKNOWN -> R.string.vsource_unknown
        })
        return parts.joinToString(SEP)
    }

    /** The displayed tag for company aircraft. */
    fun companyTag(context: Context): String = context.getString(R.string.company_tag)

    /** @see TrafficView.isCompany
     *  @see TrafficView.maybeSelf */
    fun companyReason(context: Context, v: TrafficView): String? = when {
        // Targets that are not company aircraft get no reason, whatever their other flags say.
        !v.isCompany -> null
        // maybeSelf is checked before the company kind, so it wins even for an OPERATOR aircraft.
        v.maybeSelf -> context.getString(R.string.company_reason_maybe_self)
        v.company == CompanyKind.OPERATOR -> context.getString(R.string.company_reason_operator)
        else -> context.getString(R.string.company_reason_fleet)
    }

    /** Air / ground of the *other* aircraft. */
    fun flying(context: Context, airborne: Boolean?): String = when (airborne) {
        true -> context.getString(R.string.company_flying)
        false -> context.getString(R.string.company_ground)
        null -> context.getString(R.string.company_flying_unknown)
    }

    /** Age of the position in seconds, rounded rather than truncated.
     *  @see TrafficTarget.ageMs */
    fun ageS(t: TrafficTarget): Int = ((t.ageMs + 500) / 1000).toInt()

    /** The alert title by look, prefixed for test alerts, otherwise for demo traffic.
     *  @see isDemo
     *  @see VideoAlert.Look */
    fun videoTitle(context: Context, look: VideoAlert.Look, demo: Boolean, test: Boolean): String {
        // The base title depends only on the look. The prefixes below wrap it as a format
        // argument.
        val title = context.getString(when (look) {
            VideoAlert.Look.DANGER -> R.string.video_title_danger
            VideoAlert.Look.CAUTION -> R.string.video_title_caution
            VideoAlert.Look.COMPANY -> R.string.video_title_company
        })
        // test is checked before demo, so a test alert on demo traffic gets only the test prefix.
        return when {
            test -> context.getString(R.string.video_prefix_test, title)
            demo -> context.getString(R.string.video_prefix_demo, title)
            else -> title
        }
    }

    /** The name of the object: kind and label for other traffic; for company aircraft the company tag
     *  and, for labels longer than six characters, only the last [SERIAL_SHORT] characters ("·03E7"). */
    fun videoName(context: Context, v: TrafficView): String {
        // Other traffic reads as kind text plus the full label. Only company aircraft get the
        // shortened form.
        val label = v.target.label
        if (!v.isCompany) return "${kind(context, v.target.kind)} $label"
        // Example: "ABCDEFGH" has 8 characters and becomes "·EFGH". A six-character label is kept
        // whole.
        val short = if (label.length > 6) "·" + label.takeLast(SERIAL_SHORT) else label
        return "${companyTag(context)} $short"
    }

    /** The direction as a clock position relative to the own heading ("1 o'clock");
     * without a relative bearing the compass point is the fallback.
     * @see Geo.clockHour */
    fun videoDirection(context: Context, v: TrafficView): String? {
        // The clock position relative to the own heading is preferred whenever a relative bearing
        // exists.
        v.relBearingDeg?.let { return context.getString(R.string.video_clock, Geo.clockHour(it)) }
        // This gives null when neither a relative nor an absolute bearing is known, and callers
        // then drop the part.
        return v.bearingDeg?.let(Geo::compass8)
    }

    /** The vertical position in words, followed by the vertical trend where there is one. */
    fun videoVertical(context: Context, v: TrafficView): String {
        // Without a vertical distance, the unknown-height text replaces the level and the trend.
        val u = v.upM ?: return context.getString(R.string.video_height_unknown)
        // Rounding the magnitude decides the level. For example, u = 0.4 gives m = 0 and reads as
        // same level, while u = -12.6 gives 13 below.
        val m = abs(u).roundToInt()
        val level = when {
            // A zero is checked first, so a tiny positive or negative u still reads as same level.
            m == 0 -> context.getString(R.string.video_level_same)
            u > 0 -> context.getString(R.string.video_above, m)
            else -> context.getString(R.string.video_below, m)
        }
        // Only a vertical rate beyond the threshold counts as climbing or descending.
        val trend = v.target.vrateMps?.let { vr ->
            when {
                // The comparisons are strict. At 0.6 m/s the target reads as climbing, while
                // exactly 0.5 m/s or -0.5 m/s gives no trend.
                vr > TREND_MPS -> context.getString(R.string.video_climbing)
                vr < -TREND_MPS -> context.getString(R.string.video_descending)
                else -> null
            }
        }
        // The trend is appended directly to the level; the trend strings carry the separator.
        return if (trend != null) "$level$trend" else level
    }

    /** Vertical rate in m/s above which a target counts as climbing or descending. */
    private const val TREND_MPS = 0.5

    /** The detail line of an alert: emergency, name, distance, direction, vertical position and age,
     *  plus the count of further targets. */
    fun videoDetail(context: Context, v: TrafficView, others: Int): String =
        buildString {
            // Order of the parts: optional emergency, name, optional distance, optional direction,
            // vertical position, then age.
            val parts = mutableListOf<String>()
            // Emergency first if present.
            if (v.target.emergency) parts += context.getString(R.string.emergency)
            parts += videoName(context, v)
            // A missing distance drops the part entirely. videoVertical never returns null, so the
            // vertical part is always present.
            v.distM?.let { parts += Geo.formatDistance(it) }
            videoDirection(context, v)?.let { parts += it }
            parts += videoVertical(context, v)
            // ageS rounds half up. For example, ageMs 1499 gives 1 s and 1500 gives 2 s.
            parts += context.getString(R.string.video_age, ageS(v.target))
            append(parts.joinToString(SEP))
            // The count of further targets sits outside the joined parts. others = 2 adds " (+2)",
            // and zero or a negative count adds nothing.
            if (others > 0) append(" (+$others)")
        }

    /** One alert row: title, emergency, name, distance and direction, plus the count of further targets. */
    fun videoRow(context: Context, title: String, v: TrafficView, others: Int): String =
        buildString {
            // The row starts with the given title. Unlike videoDetail, it leaves out the vertical
            // position and the age.
            val parts = mutableListOf(title)
            if (v.target.emergency) parts += context.getString(R.string.emergency)
            parts += videoName(context, v)
            v.distM?.let { parts += Geo.formatDistance(it) }
            videoDirection(context, v)?.let { parts += it }
            append(parts.joinToString(SEP))
            if (others > 0) append(" (+$others)")
        }

    /** The state of the video alert as a status line.
     *  @see VideoAlertLayer.Support */
    fun videoStatus(context: Context, prefs: AppPrefs, s: VideoAlertLayer.Status): String {
        // A disabled setting overrides the support state, so the status reads off even when
        // support is known.
        if (!prefs.videoAlertsEnabled) return context.getString(R.string.status_video_off)
        val tail = when (s.support) {
            VideoAlertLayer.Support.UNKNOWN -> context.getString(R.string.video_support_unknown)
            VideoAlertLayer.Support.YES -> context.getString(R.string.video_support_yes)
            // NO shows the error text, or "?" when no error is recorded.
            VideoAlertLayer.Support.NO ->
                context.getString(R.string.video_support_no, s.error ?: "?")
            VideoAlertLayer.Support.SILENT -> context.getString(R.string.video_support_silent)
        }
        // Every enabled state is wrapped in the same status template.
        return context.getString(R.string.status_video, tail)
    }

    /** The integration diagnostics of the pilot: compatibility, versions, icons, map, AR and video.
     *  @see PluginCore.PilotDiag
     *  @see VideoAlertLayer */
    fun diagLines(context: Context, prefs: AppPrefs, connected: Boolean, d: PluginCore.PilotDiag): List<String> {
        // The lines are built in a fixed order: compatibility error, versions, icons, map, AR,
        // missing altitudes, video.
        val lines = mutableListOf<String>()
        // A compatibility error always comes first, even while the pilot is still waiting.
        d.compatError?.let { lines.add(context.getString(R.string.status_compat, it)) }
        val icons = d.icons
        // The versions count as answering only when connected, icon data exists and the map is not
        // plain. This choice picks the wording of the older-version hint.
        lines += versionLines(context, d.versions, connected && icons != null && !d.map.plain)
        // Without a connection or icon data, the lines stop after versions and the waiting text,
        // and no map, AR or video lines appear.
        if (!connected || icons == null) {
            lines.add(context.getString(R.string.status_pilot_waiting))
            return lines
        }
        // The text differs while icons are still being worked on, but both forms show available
        // out of total.
        lines.add(context.getString(
            if (icons.working) R.string.status_icons_working else R.string.status_icons,
            icons.available, icons.total))
        // The last icon problem, only while not all icons are available.
        val problem = icons.problem
        // The last problem is shown only while icons are incomplete. For example, 5 of 5 hides it
        // and 3 of 5 shows it.
        if (problem != null && icons.available < icons.total) {
            // A TIMEOUT code is replaced by the localized no-answer text instead of showing code
            // and text.
            val why = if (problem.code == IconUploadQueue.TIMEOUT)
                context.getString(R.string.diag_no_answer)
            // trim: an empty code or text leaves no stray blank.
            else "${problem.code} ${problem.text}".trim()
            // The file name prefixes the reason, as in "file: code text".
            lines.add(context.getString(R.string.status_last_error, "${problem.file}: $why"))
        }
        if (!prefs.mapEnabled) {
            lines.add(context.getString(R.string.status_map_off))
        } else {
            // map.ready is tri-state, so null gets its own unknown wording.
            val head = context.getString(R.string.status_map, context.getString(when (d.map.ready) {
                true -> R.string.map_ready
                false -> R.string.map_not_ready
                null -> R.string.map_unknown
            }), d.map.markers)
            lines.add(buildString {
                append(head)
                // The labels count is appended only when positive.
                if (d.map.labels > 0)
                    append(context.getString(R.string.status_map_labels, d.map.labels).let { " · $it" })
                // The confirmed count only makes sense with markers on a non-plain map.
                if (d.map.markers > 0 && !d.map.plain)
                    append(context.getString(R.string.status_confirmed, d.map.confirmed).let { " · $it" })
            })
            // A plain map gets its own extra line after the head line.
            if (d.map.plain) lines.add(context.getString(R.string.status_map_plain))
            d.map.error?.let { lines.add(context.getString(R.string.status_last_error, it)) }
        }
        // AR precedence: off, then waiting for icons, then the detailed state.
        if (!prefs.arEnabled) {
            lines.add(context.getString(R.string.status_ar_off))
        } else if (d.ar.waitingIcons) {
            lines.add(context.getString(R.string.status_ar_icons))
        } else {
            // A configured layer shows its point count, plus the confirmed count when there are
            // points. An unconfigured layer shows the pending text.
            val arText = if (d.ar.configured) context.getString(R.string.status_ar, d.ar.points).let { t ->
                if (d.ar.points > 0) t + context.getString(R.string.status_confirmed, d.ar.confirmed).let { " · $it" } else t
            } else context.getString(R.string.status_ar_pending)
            lines.add(arText)
            // Running without icons is reported as an extra line, not instead of the point count.
            if (d.ar.withoutIcons) lines.add(context.getString(R.string.status_ar_without_icons))
            d.ar.error?.let { lines.add(context.getString(R.string.status_last_error, it)) }
        }
        // Targets the AR layer cannot place for lack of an altitude.
        if (prefs.arEnabled && d.ar.noAltitude > 0) {
            // This is independent of the AR branch above, so it also appears while AR waits for
            // icons.
            lines.add(context.getString(R.string.status_ar_no_altitude, d.ar.noAltitude))
        }
        // The video status always closes the list, including when video alerts are off.
        lines.add(videoStatus(context, prefs, d.video))
        return lines
    }

    /** Versions and API levels of pilot and SDK — empty while nothing is known yet. A hint line follows
     *  when both API levels are known and the pilot's is the older one; [answering] selects its wording. */
    fun versionLines(context: Context, v: PluginCore.Versions, answering: Boolean): List<String> {
        // Nothing known yet: no line of unknowns.
        if (v.sdk.isEmpty() && v.pilot.isEmpty() && v.pilotApi < 0) return emptyList()
        val na = context.getString(R.string.unknown)
        // Negative API levels mean unknown and print as the unknown text.
        fun apiTxt(n: Int) = if (n >= 0) n.toString() else na
        val lines = mutableListOf<String>()
        // Empty version strings also print as unknown, so a partly known state still fills every
        // slot.
        lines.add(context.getString(R.string.status_versions,
            v.pilot.ifEmpty { na }, apiTxt(v.pilotApi), v.sdk.ifEmpty { na }, apiTxt(v.sdkApi)))
        // The hint appears only when both levels are known and the pilot's is lower. For example,
        // 3 against 5 shows it, while 5 against 5 or an unknown level does not.
        if (v.pilotApi >= 0 && v.sdkApi >= 0 && v.pilotApi < v.sdkApi)
            lines.add(context.getString(
                if (answering) R.string.status_versions_older_ok else R.string.status_versions_older))
        return lines
    }

    /** The [CallLog] as text: one tally line per call name, then the most recent [rows] entries.
     * @see diagLines */
    fun callLog(context: Context, log: CallLog, rows: Int): String {
        // Both lists are fetched once, and the empty check below uses them to decide on the none
        // text.
        val tallies = log.tallies()
        val entries = log.entries()
        if (tallies.isEmpty() && entries.isEmpty()) return context.getString(R.string.calls_none)
        fun CallLog.Tally.line() = buildString {
            // Calls that were only sent have no outcome to count.
            if (total == 0 && sent > 0) {
                append(sent).append(" ").append(context.getString(R.string.call_sent))
                return@buildString
            }
            // The ok count is always written. failed and silent are appended only when positive.
            append(ok).append(" ").append(context.getString(R.string.call_ok))
            if (failed > 0)
                append(" · $failed ").append(context.getString(R.string.call_errors))
            if (silent > 0)
                append(" · $silent ").append(context.getString(R.string.call_silent))
            if (late > 0)
                // Late calls go in parentheses after the other counts, e.g. "4 ok · 1 errors (2
                // late)".
                append(" (").append(late).append(" ").append(context.getString(R.string.call_late)).append(")")
        }
        return buildString {
            // Each tally line ends with a newline, and the trimEnd after the builder removes the
            // final one.
            for ((name, tally) in tallies)
                append(name).append(": ").append(tally.line()).append("\n")
            if (entries.isNotEmpty()) {
                // A blank line separates tallies from entries only when tally lines were written.
                if (isNotEmpty()) append("\n")
                append(context.getString(R.string.calls_recent)).append("\n")
                // The clock uses Locale.ROOT for fixed digits. SimpleDateFormat formats in the
                // device's default time zone.
                val clock = SimpleDateFormat("HH:mm:ss", Locale.ROOT)
                // This takes the first rows entries in the order entries() returns them. A
                // negative rows makes take throw IllegalArgumentException.
                for (e in entries.take(rows)) {
                    append(clock.format(Date(e.wallMs))).append(" ")
                    append(e.name)
                    if (e.detail.isNotEmpty()) append(" ").append(e.detail)
                    // Duration, where measured, follows the outcome.
                    val took = e.tookMs?.let { " $it ms" } ?: ""
                    when (e.state) {
                        // Events have no outcome, so nothing follows their name and detail.
                        CallLog.State.EVENT -> Unit
                        CallLog.State.SENT ->
                            append(" → ").append(context.getString(R.string.call_sent_row))
                        CallLog.State.PENDING ->
                            append(" → ").append(context.getString(R.string.call_pending))
                        CallLog.State.OK ->
                            append(" → ").append(context.getString(R.string.call_ok)).append(took)
                        // FAILED appends its duration, then the result after a colon.
                        CallLog.State.FAILED -> append(" → ").append(context.getString(R.string.call_error))
                            .append(took).append(": ").append(e.result)
                        CallLog.State.SILENT ->
                            append(" → ").append(context.getString(R.string.call_silent)).append(took)
                    }
                    // The late mark applies to every state, including events.
                    if (e.late) append(" (").append(context.getString(R.string.call_late)).append(")")
                    append("\n")
                }
            }
        }.trimEnd()
    }

    /** RTK in use, not in use, or null when unknown. */
    fun rtk(context: Context, inUse: Boolean?): String? = when (inUse) {
        true -> context.getString(R.string.status_rtk_on)
        false -> context.getString(R.string.status_rtk_off)
        null -> null
    }

    /** The own altitude: relative only without an RTK takeoff altitude; flagged when that takeoff
     *  altitude is marked invalid; otherwise the sum with both of its parts.
     * @see OwnAircraft.Altitude */
    fun ownAltitude(context: Context, a: OwnAircraft.Altitude?): String? {
        // With no altitude data there is no line, and callers can drop it.
        if (a == null) return null
        val rtk = a.rtkTakeoffM
        // Example: rtk 420.0 and rel 35.0 give a total of 455.0, shown together with both parts.
        return when {
            // Without an RTK takeoff altitude only the relative altitude is shown.
            rtk == null -> context.getString(R.string.status_own_alt_rel, a.relM)
            // Only an explicit false flags the takeoff altitude, so a null validity is treated
            // like a valid one.
            a.rtkTakeoffValid == false -> context.getString(R.string.status_own_alt_invalid, a.relM,
                rtk)
            else -> context.getString(R.string.status_own_alt, rtk + a.relM, rtk,
                a.relM)
        }
    }

    /** Serial status: the length when one is present, otherwise "none". */
    fun serial(context: Context, length: Int?): String =
        if (length != null) context.getString(R.string.status_serial_yes, length)
        else context.getString(R.string.status_serial_no)

    /** Whether the current snapshot is demo traffic. */
    fun isDemo(state: TrafficState): Boolean = state.snapshot?.demo == true

    /** The demo notice, with its own wording when there is no own position.
     *  @see TrafficState.ownSource */
    fun demoNotice(context: Context, state: TrafficState): String =
        context.getString(
            if (state.ownSource == OwnSource.NONE) R.string.fb_notice_demo_no_position
            else R.string.fb_notice_demo)

    /** The notice line, in order of priority: demo, map alert, AR notice, incomplete icons,
     *  compatibility error; null when there is nothing to report.
     * @see diagLines */
    fun notice(context: Context, prefs: AppPrefs, d: PluginCore.PilotDiag, state: TrafficState,
               ar: ArWatch.Notice?): String? {
        // Demo traffic overrides every other notice.
        if (isDemo(state)) return demoNotice(context, state)
        val icons = d.icons
        // Map, AR and icon notices need icon data. Without it, only the compatibility check below
        // remains.
        if (icons != null) {
            // A map alert is shown only while the map is enabled. A silent map gets its own
            // wording, and a missing error text becomes empty.
            if (prefs.mapEnabled && d.map.alert) return when {
                // A silent map has no error text worth showing.
                d.map.silent -> context.getString(R.string.fb_notice_map_silent)
                else -> context.getString(R.string.fb_notice_map, d.map.error ?: "")
            }
            // An AR notice takes precedence over incomplete icons but only applies while AR is
            // enabled.
            if (prefs.arEnabled && ar != null) return arNotice(context, ar)
            // An icon shortfall is reported only once icon work has stopped.
            if (!icons.working && icons.available < icons.total)
                return context.getString(R.string.fb_notice_icons, icons.available, icons.total)
        }
        // The compatibility notice appears only when icon data is missing or the map is plain, and
        // otherwise stays in the diagnostics.
        if (d.compatError != null && (icons == null || d.map.plain)) return context.getString(R.string.fb_notice_compat)
        return null
    }

    /** The notice text for an AR problem. */
    fun arNotice(context: Context, n: ArWatch.Notice): String = when (n) {
        is ArWatch.Notice.Failed -> context.getString(R.string.fb_notice_ar, n.text)
        // Object cases are matched by equality. Only Failed and NoAltitude carry a value into
        // their text.
        ArWatch.Notice.Silent -> context.getString(R.string.fb_notice_ar_silent)
        ArWatch.Notice.WaitingIcons -> context.getString(R.string.fb_notice_ar_icons_wait)
        ArWatch.Notice.WithoutIcons -> context.getString(R.string.fb_notice_ar_no_icons)
        ArWatch.Notice.NotConfigured -> context.getString(R.string.fb_notice_ar_not_configured)
        ArWatch.Notice.NotConfirmed -> context.getString(R.string.fb_notice_ar_not_confirmed)
        is ArWatch.Notice.NoAltitude -> context.getString(R.string.fb_notice_ar_no_altitude, n.count)
    }

}
