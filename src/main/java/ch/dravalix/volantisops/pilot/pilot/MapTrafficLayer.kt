/*
 * Shows traffic targets as marker widgets on the Pilot's map by comparing the wanted set with what
 * PilotSync believes is shown. render filters targets, builds a look and signature per key and
 * hands the list to PilotSync, which calls back into the port object to create, refresh, add,
 * update, remove and query widgets. The port keeps widgets by integer handle and moves discarded
 * widgets that have an id into `retired`, so later removals by id can still send the widget
 * object. Each outcome passes through settle into AnswerWatch; when it reports a switch,
 * callsChanged has PilotSync resend everything as plain calls. Outcomes are only counted between
 * start and reset.
 */
package ch.dravalix.volantisops.pilot.pilot

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import ch.dravalix.volantisops.pilot.R
import ch.dravalix.volantisops.pilot.core.AppPrefs
import ch.dravalix.volantisops.pilot.core.Geo
import ch.dravalix.volantisops.pilot.data.TrafficView

import dji.open.pilot.base.IMapWidgetManager
import dji.open.pilot.base.manager.OpenLocation
import dji.open.pilot.base.manager.map.MapDrawerType
import dji.open.pilot.base.manager.map.MapMarkerOptions
import dji.open.pilot.base.manager.map.MapMarkerTextConfig
import dji.open.pilot.base.manager.map.MapWidget
import dji.open.pilot.base.manager.map.MapWidgetItem
import dji.open.pilot.base.manager.map.MapWidgetItemType
import dji.open.pilot.client.manager.ui.IMapStateListener
import dji.open.pilot.client.manager.ui.MapWidgetManager

/**
 * Shows traffic targets as widgets on the Pilot's map. [PilotSync] keeps the
 * model; the port below carries out its calls on the map.
 *
 * [AnswerWatch] tracks whether the Pilot answers calls with a result. Once it
 * is mute, adds and removals go out as plain calls without waiting for an
 * answer, and updates are no longer offered.
 */
class MapTrafficLayer(
    private val context: Context,
    private val prefs: AppPrefs,
) {

    /**
     * Snapshot given to onStatus; publish compares it by data-class equality and sends it only
     * when something differs.
     */
    data class Status(
        val ready: Boolean? = null,         // is the Pilot's map ready
        val markers: Int = 0,
        val labels: Int = 0,
        val confirmed: Int = 0,
        val error: String? = null,          // current problem, already worded for display
        val alert: Boolean = false,         // there is a problem outside of queries
        val silent: Boolean = false,        // the problem came without an error text
        val plain: Boolean = false,         // calls go out plain, without waiting for a result
    )

    // --- plain answers vs. calls with result ---------------------------------

    // Direct link to the Pilot's own map interface, if there is one, and the
    // Pilot's API level; both come from [MapLink].
    private fun plainRoute(): IMapWidgetManager? = MapLink.plainRoute()
    private fun pilotApi(): Int = MapLink.pilotApi()

    // Map state callbacks are handed over to the main thread.
    private val main = Handler(Looper.getMainLooper())

    /**
     * Receives each new Status from publish, never the same one twice in a row.
     */
    var onStatus: ((Status) -> Unit)? = null
    /**
     * True between start and reset; it gates counting in settle, map state callbacks and late
     * answers.
     */
    private var listening = false
    /**
     * Start time in elapsedRealtime; render holds back new icon-less targets for ICON_GRACE_MS
     * after it.
     */
    private var startedAtMs = 0L
    /**
     * PilotSync deals only in these handles; the Pilot knows widgets by their id.
     */
    private val widgets = HashMap<Int, MapWidget>()
    /**
     * Handles only grow; reset clears `widgets` but not this counter, so a handle is never reused
     * by one instance.
     */
    private var nextHandle = 1
    /**
     * Discarded widgets by id, so removeIds can still pass the widget object to single-call
     * removes.
     */
    private val retired = RetiredWidgets()

    // The targets currently wanted on the map, by key.
    private var views: Map<String, TrafficView> = emptyMap()

    // Learned from the answers: whether adds and removals go out as single calls.
    private val addWay = TwoWays(1)
    /**
     * When `second` is set, calls go one widget per call; report feeds each result in, and reset
     * clears what was learned.
     */
    private val removeWay = TwoWays(1)

    // Whether the Pilot still answers calls with a result.
    private val answers = AnswerWatch()

    /**
     * Sent (a plain call) counts neither way, Silent counts as silence, and every other outcome
     * counts as an answer; the Boolean from AnswerWatch decides whether callsChanged runs.
     */
    private fun settle(out: PilotSync.Outcome, done: (PilotSync.Outcome) -> Unit) {
        // After [reset], outcomes of earlier calls are passed on but no longer counted.
        if (!listening) {
            done(out); return
        }
        val changed = when (out) {
            is PilotSync.Outcome.Sent -> false
            is PilotSync.Outcome.Silent -> answers.silence()
            else -> answers.answer()
        }
        // done runs first so PilotSync has recorded this result before callsChanged may trigger
        // resendAll.
        done(out)
        if (changed) callsChanged()
    }

    /**
     * Logs the switch with the route in use, and only a switch to plain calls resends; either way
     * the new state is published.
     */
    private fun callsChanged() {
        val plain = answers.mute
        val note = if (plain)
            "no answer from Pilot: plain calls from now on (${if (plainRoute() != null) "direct link" else "SDK"}, Pilot API ${pilotApi()})"
        else "Pilot answers: calls with result"
        PilotCalls.event("MapCalls", note)

        if (plain)
        // Send everything again, now as plain calls.
            sync.resendAll()
        publish(sync.status)
    }

    // Sends each widget without waiting for an answer; the first failure is
    // reported, otherwise the call counts as sent.
    private fun sendPlain(name: String, list: List<MapWidget>, send: (MapWidget) -> Unit
    ): PilotSync.Outcome {
        // Only the first failure is kept; later failures are still logged per widget.
        var first: PilotSync.Outcome.Failed? = null
        // With three widgets where the second throws, the third is still sent and the outcome is
        // Failed for the second.
        for (w in list) try {
            send(w)
            PilotCalls.sent(name, shortName(w))
        } catch (e: Exception) {
            Log.w(TAG, "$name: $e")
            PilotCalls.event(name, "${shortName(w)}: $e")
            if (first == null) first = PilotSync.Outcome.Failed(name, "EXCEPTION $e")
        }
        // Sent rather than Ok, so settle counts it neither as an answer nor as silence.
        return first ?: PilotSync.Outcome.Sent(name)
    }

    // --- model: whatever differs gets sent -----------------------------------

    private val sync: PilotSync = PilotSync(
        port = object : PilotSync.Port {
            // getValue throws for an unknown key, so views must already hold the target; render
            // sets views before sync.render.
            override fun create(w: MapPlan.Wanted): Int {
                val h = nextHandle++
                val v = views.getValue(w.key)
                widgets[h] = buildWidget(v, w.look)
                return h
            }

            // Changes only the stored marker options in place; nothing goes to the Pilot until
            // update sends the widget.
            override fun refresh(handle: Int, w: MapPlan.Wanted) {
                val widget = widgets[handle] ?: return
                val v = views[w.key] ?: return
                fillMarker(widget.markerOptions, v, w.look)
            }

            // Null when the handle is unknown or the widget has no id.
            override fun idOf(handle: Int): String? = widgets[handle]?.id

            // A widget without an id is dropped entirely and cannot be removed by id later.
            override fun discard(handle: Int) {
                val w = widgets.remove(handle) ?: return
                w.id?.let { retired.put(it, w) }
            }

            // Handles no longer in `widgets` are skipped; an empty list completes Ok without
            // calling the Pilot.
            override fun add(handles: List<Int>, done: (PilotSync.Outcome) -> Unit) {
                val list = handles.mapNotNull { widgets[it] }
                if (list.isEmpty()) {
                    done(PilotSync.Outcome.Ok); return
                }
                val mgr = MapWidgetManager.getInstance()

                // Without answers, every widget goes out as a plain single call.
                if (answers.mute) {
                    // The direct link is used when present, the SDK manager otherwise.
                    val route = plainRoute()
                    done(sendPlain(ADD_PLAIN, list) { w -> if (route != null) route.addMapWidget(w) else mgr.addMapWidget(w) })
                    return
                }

                // For adds, only an Ok outcome is reported to addWay as success.
                if (addWay.second) {
                    // One call per widget, each with its own result.
                    PilotCalls.each(
                        list, ADD_ONE,
                        { out -> addWay.report(out == PilotSync.Outcome.Ok); settle(out, done) }
                    ) { w, c ->
                        val completion = PilotCalls.completion(
                            ADD_ONE,
                            shortName(w), done = c
                        )
                        // An exception from the call goes to the completion's thrown handler
                        // instead of escaping the port.
                        try {
                            mgr.addMapWidget(w, completion)
                        } catch (e: Exception) {
                            completion.thrown(e)
                        }
                    }
                } else {
                    // One call for the whole list; addWay.report lets TwoWays decide whether later
                    // adds go as single calls.
                    val completion = PilotCalls.completion(
                        ADD, list.size.toString(),
                        done = { a ->
                            addWay.report(a.isOk)
                            settle(a.outcome(ADD), done)
                        }
                    )
                    try {
                        mgr.addMapWidgets(list, completion)
                    } catch (e: Exception) {
                        completion.thrown(e)
                    }
                }
            }

            // Always one batch call with result; PilotSync only uses it while updatable returns
            // true.
            override fun update(handles: List<Int>, done: (PilotSync.Outcome) -> Unit) {
                val list = handles.mapNotNull { widgets[it] }
                if (list.isEmpty()) {
                    done(PilotSync.Outcome.Ok); return
                }
                val callback = PilotCalls.completion(
                    UPDATE, list.size.toString(),
                    done = { a -> settle(a.outcome(UPDATE), done) }
                )
                try {
                    MapWidgetManager.getInstance().updateMapWidgets(list, callback)
                } catch (e: Exception) {
                    callback.thrown(e)
                }
            }

            // Once mute, changed markers are no longer sent as updates.
            override fun updatable(): Boolean = !answers.mute

            // Ids are turned back into widgets through `retired`; on the plain path, ids without a
            // widget are left out.
            override fun removeIds(ids: List<String>, done: (PilotSync.Outcome) -> Unit) {
                val mgr = MapWidgetManager.getInstance()

                // Re-evaluated on each use; ids and retired do not change within this call, so
                // each use gives the same list.
                fun list(): List<MapWidget> = ids.mapNotNull { retired[it] }

                // Without answers, every known widget goes out as a plain single call.
                if (answers.mute) {
                    val route = plainRoute()
                    done(sendPlain(REMOVE_PLAIN, list()) { w -> if (route != null) route.removeMapWidget(w) else mgr.removeMapWidget(w) })
                    return
                }

                // Single calls only work when every id still has its widget.
                if (removeWay.second && list().size == ids.size) {
                    PilotCalls.each(
                        list(), REMOVE_ONE,
                        { out -> removeWay.report(out !is PilotSync.Outcome.Silent); settle(out, done) }
                    ) { w, c ->
                        val completion = PilotCalls.completion(
                            REMOVE_ONE,
                            shortName(w), done = c
                        )
                        try {
                            mgr.removeMapWidget(w, completion)
                        } catch (e: Exception) {
                            completion.thrown(e)
                        }
                    }
                } else {
                    // Removing by ids needs no widget objects, so it also covers ids whose widget
                    // was evicted from `retired`.
                    val completion = PilotCalls.completion(
                        REMOVE, ids.size.toString(),
                        done = { a ->
                            removeWay.report(a != PilotCalls.Answer.Silent)
                            settle(a.outcome(REMOVE), done)
                        })
                    try {
                        mgr.removeMapWidgetsByIds(ids, completion)
                    } catch (e: Exception) {
                        completion.thrown(e)
                    }
                }
            }

            // On an answer that is not ok the remote list is null, so PilotSync gets no list along
            // with the outcome; QUERY_MS bounds the wait.
            override fun query(done: (List<MapPlan.Remote>?, PilotSync.Outcome) -> Unit) {
                val callback = PilotCalls.param<List<MapWidget>>(QUERY, timeoutMs = QUERY_MS,
                    done = { list, a ->
                        val remote = if (a.isOk) (list ?: emptyList()).map {
                            MapPlan.Remote(it.id ?: "", it.name)
                        } else null
                        settle(a.outcome(QUERY)) { out -> done(remote, out) }
                    })
                try {
                    MapWidgetManager.getInstance().queryMapWidgets(callback)
                } catch (e: Exception) {
                    callback.thrown(e)
                }
            }
        },
        prefix = NAME_PREFIX,
        clock = { SystemClock.elapsedRealtime() },
        onChange = { publish(it) },
    )

    /**
     * Null states are ignored; readiness is read on the calling thread and handled on the main
     * thread.
     */
    private val stateListener = IMapStateListener { state ->
        if (state == null) return@IMapStateListener
        val ready = state.isMapReady
        main.post {
            // Ignore state changes that arrive after [reset].
            if (!listening) return@post

            // Only changes of readiness get logged.
            if (sync.status.ready != ready)
                PilotCalls.event("MapState", "isMapReady=$ready")
            // mapReady runs on every state, also when readiness did not change.
            sync.mapReady(ready)
        }
    }

    /**
     * Calling start again while listening does nothing; each start begins with fresh answer
     * counts.
     */
    fun start() {
        if (listening) return
        listening = true
        startedAtMs = SystemClock.elapsedRealtime()
        answers.reset()
        // A late answer to a call with result still shows that the Pilot answers.
        PilotCalls.onLateAnswer = { name ->
            if (listening && name in WITH_RESULT && answers.answer()) callsChanged()
        }
        // The model starts before the listener is registered, so posted readiness callbacks reach
        // a started model.
        sync.start()
        try {
            // A registration failure is only logged; start still completes.
            MapWidgetManager.getInstance().addMapStateListener(stateListener)
        } catch (e: Exception) {
            Log.w(TAG, "addMapStateListener: $e")
            PilotCalls.event("addMapStateListener", e.toString())
        }
    }

    /**
     * Targets without latitude or longitude are skipped, and for a repeated key only the first
     * target counts.
     */
    fun render(targets: List<TrafficView>) {
        val now = SystemClock.elapsedRealtime()
        val labelsOnly = prefs.mapLabelsOnly

        // Shortly after start, while icons are working, new targets without
        // an icon are held back instead of showing up as text labels first.
        val iconGrace = !labelsOnly &&
                now - startedAtMs < ICON_GRACE_MS && IconAssets.getStatus().working

        // Keeps target order and doubles as the duplicate check.
        val next = LinkedHashMap<String, TrafficView>()
        val wanted = ArrayList<MapPlan.Wanted>()
        for (v in targets) {
            val t = v.target
            val lat = t.lat
            val lon = t.lon
            if (lat == null || lon == null) continue
            if (next.containsKey(t.key)) continue

            val look = MapPlan.look(
                t.kind,
                v.alarm,
                t.label,
                labelsOnly,
                v.isCompany
            ) { file ->
                IconAssets.available(file)
            }
            // At 2 s after start with icons working, a new target whose icon is not available is
            // skipped; at 7 s it appears as a label, while one already shown is never held back.
            if (iconGrace && look.icon == null && !sync.shows(t.key))
                continue
            next[t.key] = v
            wanted += MapPlan.Wanted(t.key, look, signatureOf(v, look))
        }

        // Must precede sync.render, because create and refresh read views.
        views = next
        sync.render(wanted)
    }

    /**
     * Only the wanted targets are dropped; listening and the learned call ways stay.
     */
    fun clear() {
        views = emptyMap()
        sync.clear()
    }

    /**
     * Listening stops first, so outcomes of calls still pending are passed on but not counted,
     * then all state is dropped.
     */
    fun reset() {
        if (listening) {
            listening = false
            // Late answers no longer concern this session.
            PilotCalls.onLateAnswer = null
            try {
                MapWidgetManager.getInstance().removeMapStateListener(stateListener)
            } catch (e: Exception) {
                Log.w(TAG, "removeMapStateListener: $e")
            }
        }

        sync.reset()
        widgets.clear()
        retired.clear()
        views = emptyMap()
        addWay.reset()
        removeWay.reset()
        answers.reset()
    }

    /**
     * Turns PilotSync's status into the display Status, with the error already worded by
     * PilotCalls.describe.
     */
    private fun publish(status: PilotSync.Status) {
        // Once the Pilot is mute, a query-only problem without error text is not reported.
        val mute = answers.mute
        // A query-only problem without text while mute is dropped, because silent queries are then
        // expected.
        val problem = status.problem?.takeUnless { mute && status.queryOnly && it.text == null }
        val st = Status(
            ready = status.ready,
            markers = status.shown,
            labels = status.labels,
            confirmed = status.confirmed,
            error = problem?.let { PilotCalls.describe(context, it.call, it.text) },
            alert = problem?.takeUnless { status.queryOnly } != null,
            silent = problem != null && problem.text == null,
            plain = mute
        )
        if (st == this.status) return
        this.status = st
        onStatus?.invoke(st)
    }

    /**
     * Last published status; it starts as the default Status.
     */
    var status = Status()
        private set

    /**
     * Name without NAME_PREFIX, used in logs and call events.
     */
    private fun shortName(w: MapWidget): String = (w.name ?: "").removePrefix(NAME_PREFIX)

    // A marker with either an icon or a text label; tapping it opens a dialog with the details.
    private fun buildWidget(v: TrafficView, look: MapPlan.Look): MapWidget {
        val t = v.target
        val title = t.label
        val content = detailsOf(v)
        return MapWidget().apply {
            drawerType = MapDrawerType.MARKER
            name = NAME_PREFIX + t.key
            markerOptions = MapMarkerOptions().apply {
                val file = look.icon
                if (file != null) {
                    // The same file serves normal and clicked states, and the centred anchor makes
                    // the icon turn about its middle.
                    normalIConFileName = file
                    clickedIConFileName = file
                    anchor = PointF(0.5f, 0.5f)
                } else {
                    // Text label when no icon is available; missing text becomes an empty label.
                    textConfig = MapMarkerTextConfig().apply {
                        text = look.text ?: ""
                        textColor = Color.WHITE
                        textSize = LABEL_TEXT_SIZE
                        backgroundColor = labelBackground(look.alarm, look.company)
                        setBold(true)
                    }
                }
                setClickable(true)
                setVisible(true)
                setDraggable(false)
                // Position, rotation, title and description are set by the same code refresh uses,
                // so new and refreshed markers match.
                fillMarker(this, v, look)
            }
            associatedItem = MapWidgetItem().apply {
                itemType = MapWidgetItemType.DIALOG
                this.title = title
                this.content = content
                btnContent = context.getString(R.string.ok)
                setOnClickListener { }
            }
        }
    }

    private fun fillMarker(m: MapMarkerOptions, v: TrafficView, look: MapPlan.Look) {
        val t = v.target
        // Missing coordinates become 0.0; render already skips targets without latitude or
        // longitude, but altitude may still be missing.
        m.point = OpenLocation(t.lat ?: 0.0, t.lon ?: 0.0, t.altHaeM ?: 0.0)
        // Only icons turn with the track; text labels stay upright.
        m.rotation = if (look.icon != null) (t.trackDeg ?: 0.0).toFloat() else 0f
        m.title = t.label
        m.description = detailsOf(v)
    }

    // A change of this signature gets the marker updated; the track only counts for icons.
    private fun signatureOf(v: TrafficView, look: MapPlan.Look): String {
        // For lat 46.123456, lon 7.5, altitude 512.4 and an icon track of 87.6 this gives
        // "46.12346,7.50000,512,88," followed by the details, using the default locale's number
        // format.
        val t = v.target
        // Labels use 0, so heading changes alone never cause their update.
        val track = t.trackDeg.takeIf { look.icon != null } ?: 0.0
        return String.format(
            "%.5f,%.5f,%.0f,%.0f,%s",
            t.lat,
            t.lon,
            t.altHaeM ?: 0.0,
            track,
            detailsOf(v)
        )
    }

    /**
     * Multi-line text used as marker description, dialog content and part of the signature, so any
     * change here triggers an update.
     */
    private fun detailsOf(v: TrafficView): String {
        val t = v.target
        val sb = StringBuilder()

        // Why the target counts as company traffic, if it does.
        Labels.companyReason(context, v)?.let { sb.append(it).append('\n') }

        // Kind, then category.
        sb.append(Labels.kind(context, t.kind))
        Labels.category(context, t)?.let { sb.append(" · ").append(it) }

        // Bearing is only added after a known distance.
        v.distM?.let {
            sb.append('\n').append(Geo.formatDistance(it))
            v.bearingDeg?.let { b -> sb.append(' ').append(Geo.compass8(b)) }
        }

        v.upM?.let { sb.append(", ").append(Geo.formatVertical(it)) }

        // Metres per second times 3.6 gives km/h, e.g. 25 m/s gives "90 km/h".
        t.gspeedMps?.let { sb.append('\n').append(String.format("%.0f km/h", it * 3.6)) }
        t.vrateMps?.let { sb.append(' ').append(Geo.trendArrow(it)) }
        if (t.emergency) sb.append('\n').append(context.getString(R.string.emergency))
        if (v.isCompany) sb.append('\n').append(Labels.flying(context, t.airborne))
        return sb.toString()
    }

    companion object {
        private const val TAG = "MapTrafficLayer"
        const val NAME_PREFIX = "traffic:"

        // How long after start new targets wait for their icons.
        private const val ICON_GRACE_MS = 6000L

        private const val LABEL_TEXT_SIZE = 12f

        /**
         * Call names used in logs, Failed outcomes and WITH_RESULT; the plain names are not in
         * WITH_RESULT, so late answers to them are ignored.
         */
        private const val ADD = "addMapWidgets"
        private const val ADD_ONE = "addMapWidget"
        private const val ADD_PLAIN = "addMapWidget v1"
        private const val QUERY = "queryMapWidgets"
        private const val UPDATE = "updateMapWidgets"
        private const val REMOVE_PLAIN = "removeMapWidget v1"
        private const val REMOVE = "removeMapWidgetsByIds"

        // The calls that come back with a result.
        private val WITH_RESULT = setOf(

            ADD, ADD_ONE, UPDATE, REMOVE, REMOVE_ONE, QUERY,
        )

        /**
         * Being const it is inlined, so declaring it after WITH_RESULT does not leave a null in
         * that set.
         */
        private const val REMOVE_ONE = "removeMapWidget"
        private const val QUERY_MS = 4000L

        /** Background of text labels: by alarm level, company traffic in its own colour below level 3. */
        fun labelBackground(alarm: Int, company: Boolean = false): Int = when {
            // Alarm 3 or more wins over company; company wins over alarms 2 and 1, e.g. alarm 2
            // with company gives the company colour.
            alarm >= 3 -> 0xE6B91C1C.toInt()   // red
            company -> COMPANY_LABEL   // blue

            alarm == 2 -> 0xE6C2410C.toInt()   // orange

            alarm == 1 -> 0xE6946200.toInt()   // amber
            else -> 0xCC1F2A37.toInt()
        }
        /**
         * ARGB with alpha 0xE6, like the alarm colours above.
         */
        private const val COMPANY_LABEL = 0xE61E88E5.toInt()
    }
}
