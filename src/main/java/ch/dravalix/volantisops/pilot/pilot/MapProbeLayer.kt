/*
 * Draws a set of test shapes and their letter labels onto the map around the aircraft or the
 * camera centre, records each map call's outcome as a text row, and can hide or remove the shapes
 * again. draw adds a layer first, then walks three widget groups through batches, which picks per
 * answer between the batch call, single calls or the plain route. finishDraw then counts what the
 * map lists under our prefix. toggleLayer and remove work only after a finished draw and never
 * while a chain runs. sent, layer, plainUsed, lines and epoch are shared by all paths, and every
 * async callback drops its answer when its captured run no longer equals epoch.
 */
package ch.dravalix.volantisops.pilot.pilot

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.util.Log
import ch.dravalix.volantisops.pilot.R
import dji.open.pilot.base.manager.OpenLocation
import dji.open.pilot.base.manager.map.MapCircleOptions
import dji.open.pilot.base.manager.map.MapDrawerType
import dji.open.pilot.base.manager.map.MapMarkerOptions
import dji.open.pilot.base.manager.map.MapMarkerTextConfig
import dji.open.pilot.base.manager.map.MapPolygonOptions
import dji.open.pilot.base.manager.map.MapPolylineOptions
import dji.open.pilot.base.manager.map.MapWidget
import dji.open.pilot.base.manager.map.MapWidgetItem
import dji.open.pilot.base.manager.map.MapWidgetItemType
import dji.open.pilot.base.manager.map.MapWidgetLayer
import dji.open.pilot.client.manager.ui.IMapStateListener
import dji.open.pilot.client.manager.ui.MapWidgetManager
import java.util.Locale

/**
 * Draws the [MapProbe] layout into the MSDK map through a [MapWidgetLayer] and
 * reports every call's outcome as a row.
 *
 * Widgets go in batches; a batch that fails or stays silent is retried one by
 * one or sent the plain route, as [MapProbe.afterBatch] decides.
 *
 * Only our own [MapProbe.Shape]s are ever touched: every [MapWidget]'s name
 * starts with [NAME_PREFIX], and the queries count only widgets with that prefix.
 *
 * Completions are matched to an epoch rather than removed: [reset] starts the
 * next epoch, and answers that belong to an older one are ignored.
 */
class MapProbeLayer(
    private val context: Context,
    /** The aircraft's position — the probe's center; null = no fix yet. */
    private val aircraft: () -> MapProbe.Point?,
    /** Whether the maintained route is known to stay silent on this device (then every group goes the plain route). */
    private val knownMute: () -> Boolean,
) {
    /**
     * running marks a call chain in flight and drawn marks shapes on the map. layer is derived by
     * publish from whether our layer was accepted, and layerVisible follows the last accepted
     * toggle. The defaults match the state right after reset.
     */
    data class Report(
        val running: Boolean = false,
        val drawn: Boolean = false,
        val layer: Boolean = false,
        val layerVisible: Boolean = true,
        val lines: List<String> = emptyList(),
    )

    /**
     * Receives every new report from publish and reset; when null, report is still updated.
     */
    var onReport: ((Report) -> Unit)? = null
    /**
     * Replaced whole, never changed in place. draw, toggleLayer and remove read its running and
     * drawn flags to refuse overlapping chains.
     */
    var report = Report()
        private set

    /** The map's camera — read only from here, never pushed into the map. */
    @Volatile private var mapCenter: MapProbe.Point? = null
    /**
     * Set by start and cleared by reset; draw does nothing while it is false.
     */
    private var listening = false

    /**
     * Set only when addLayer answers Ok. While null, finishDraw skips the layer query and remove
     * skips the clear and the layer removal.
     */
    private var layer: MapWidgetLayer? = null
    /** Our drawn shapes — removal's batch; also the query's baseline. */
    private val sent = ArrayList<MapWidget>()
    /**
     * True once any group took the plain route; removeWidgets then removes everything the plain
     * way.
     */
    private var plainUsed = false
    /**
     * The current rows. draw clears them when it starts; the other verbs only append.
     */
    private val lines = ArrayList<String>()

    /** Outstanding calls belong to an epoch — reset starts the next one. */
    private var epoch = 0

    /** Tracks the map's camera centre, the fallback when the aircraft has no fix. */
    private val stateListener = IMapStateListener { state ->
        val center = state?.center ?: return@IMapStateListener
        // A camera state that fails valid keeps the previous centre instead of erasing it.
        if (valid(center.latitude, center.longitude)) {
            mapCenter = MapProbe.Point(center.latitude, center.longitude)
        }
    }

    /** Registers the map state listener, once. */
    fun start() {
        // A second call returns before touching the manager.
        if (listening) return
        // Set before registering, so a failed registration is only logged and draw can still run.
        listening = true
        try {
            mgr().addMapStateListener(stateListener)
        } catch (e: Exception) {
            Log.w(TAG, "addMapStateListener: $e")
        }
    }

    /** Disconnect: the drone's epoch is over; the next one knows nothing of this one. */
    fun reset() {
        // Only a registered listener is removed, so reset before start leaves the manager alone.
        if (listening) {
            listening = false
            try {
                mgr().removeMapStateListener(stateListener)
            } catch (e: Exception) {
                Log.w(TAG, "removeMapStateListener: $e")
            }
        }
        // Every pending callback captured the old value, so from here on its answer is dropped at
        // its run != epoch check.
        epoch++
        mapCenter = null
        // Only local state is forgotten here; no call removes what is already on the map.
        layer = null
        sent.clear()
        plainUsed = false
        lines.clear()
        report = Report()
        // Listeners see the empty report at once.
        onReport?.invoke(report)
    }

    /** Draws the layout around the aircraft, or around the map's centre without a fix. */
    fun draw() {
        // draw does nothing without a listener, while a chain runs, or while shapes are drawn;
        // remove must clear drawn before a new draw.
        if (!listening || report.running || report.drawn) return
        lines.clear()
        // The aircraft's fix first, the map's camera as the fallback.
        val point = aircraft()
        // Example: aircraft() gives null and the camera sits at a valid point, so the shapes are
        // planned around the camera and the row names the map centre.
        val center = point ?: mapCenter
        // With neither source known, one row is published without running and nothing is sent.
        if (center == null) {
            lines += context.getString(R.string.maptest_no_position)
            publish()
            return
        }
        lines += context.getString(
            if (point != null) R.string.maptest_center_aircraft
            else R.string.maptest_center_map,
            String.format(Locale.ROOT, "%.5f, %.5f", center.lat, center.lon)
        )
        // The shapes' inLayer flags decide below which group each one joins.
        val shapes = MapProbe.plan(center)
        // Captured once; every callback of this draw compares it with the live epoch.
        val run = epoch
        // Cleared per draw so the route of an earlier draw does not steer this one's removal.
        plainUsed = false
        publish(running = true)

        // Built before the map accepts it; its id is used only after an Ok answer.
        val layer = MapWidgetLayer(LAYER_NAME).apply {
            zIndex = LAYER_Z
            isVisible = true
        }
        // Everything from here on runs inside the addLayer completion, after its row is written.
        step(run, ADD_LAYER, LAYER_NAME, { callback -> mgr().addLayer(layer, callback) }) { answer ->
            // A refused layer is no reason to give the shapes up — they join
            // the map without one, and the row says so.
            val layerId = if (answer.isOk) layer.id else null
            if (answer.isOk) this.layer = layer
            else lines += context.getString(R.string.maptest_layer_missing)
            // Label descriptions are taken by index; a shape past the array's end falls back to
            // its letter.
            val names = context.resources.getStringArray(R.array.maptest_shapes)
            val loose = shapes.filter { !it.inLayer }
            val layered = shapes.filter { it.inLayer }
            // The order is loose shapes, layered shapes, then one marker per shape. Labels never
            // get a layerId. Without a layer, the layered shapes go onto the bare map and their
            // row calls them plain shapes.
            val groups = listOf(
                Group(
                    context.getString(R.string.maptest_what_shapes, letters(loose)),
                    loose.map { widgetOf(it, null) }
                ),
                Group(
                    context.getString(
                        if (layerId != null) R.string.maptest_what_layered else R.string.maptest_what_shapes,
                        letters(layered)
                    ),
                    layered.map { widgetOf(it, layerId) }
                ),
                Group(
                    context.getString(R.string.maptest_what_labels, shapes.size),
                    shapes.mapIndexed { i, shape -> labelOf(shape, names.getOrElse(i) { shape.letter }) }
                ),
            )
            // knownMute is read once per draw. After that the mute flag travels down the
            // recursion, and once true it stays true for all later groups.
            batches(run, groups, 0, mute = knownMute())
        }
    }

    // --------------------------------------------------------------- widget batches

    /** One batch of widgets and the row text that describes it. */
    private class Group(val what: String, val widgets: List<MapWidget>)

    /**
     * Adds the groups one after another. On a mute device every group goes the
     * plain route at once; otherwise a batch's answer decides what follows: the
     * next group, the same widgets one by one, or the plain route for this and
     * every later group.
     */
    private fun batches(run: Int, groups: List<Group>, idx: Int, mute: Boolean) {
        /**
         * A stale chain stops here without touching sent or lines.
         */
        if (run != epoch) return
        val group = groups.getOrNull(idx)
        /**
         * Past the last group, that is idx == groups.size, the walk ends.
         */
        if (group == null) {
            finishDraw(run, mute)
            return
        }
        /**
         * An empty group is skipped without any call, for example when no shape is inLayer.
         */
        if (group.widgets.isEmpty()) {
            batches(run, groups, idx + 1, mute)
            return
        }
        /**
         * Added before any answer, so removal also targets widgets whose add failed or stayed
         * silent.
         */
        sent += group.widgets
        if (mute) {
            // addPlain gives no answer, so the walk continues at once.
            addPlain(group)
            batches(run, groups, idx + 1, mute = true)
            return
        }
        step(run, ADD, group.what, {
            mgr().addMapWidgets(group.widgets, it)
        }) { answer ->
            when (MapProbe.afterBatch(answer != PilotCalls.Answer.Silent, answer.isOk)) {
                MapProbe.Next.ONE_BY_ONE -> oneByOne(run, group) { batches(run, groups, idx + 1, mute = false) }
                MapProbe.Next.PLAIN -> {
                    addPlain(group)
                    // From here on mute is true, so every later group skips the batch call.
                    batches(run, groups, idx + 1, mute = true)
                }
                // The next group still tries the batch call first.
                MapProbe.Next.DONE -> batches(run, groups, idx + 1, mute = false)
            }
        }
    }

    /**
     * The maintained route one widget at a time. [PilotCalls.each] runs only one
     * call at a time, so each outcome belongs to its widget.
     */
    private fun oneByOne(run: Int, group: Group, done: () -> Unit) {
        // Each widget's outcome by short name, for the summary row.
        val outcomes = HashMap<String, String>()
        // The first lambda runs once after every widget is handled. The second issues a single
        // widget's call and passes its answer to the guard that each supplies.
        PilotCalls.each(group.widgets, ADD_ONE, { _ ->
            if (run != epoch) return@each
            // Outcomes carry no duration here, and a widget without a recorded answer shows "?".
            val verdicts = group.widgets.joinToString(" · ") { "${it.shortName()} ${outcomes[it.shortName()] ?: "?"}" }
            lines += "${context.getString(R.string.maptest_one_by_one, shown(ADD_ONE), verdicts)}"
            publish()
            // Continues batches with the next group, still not mute.
            done()
        }, { widget, guard ->
            val expect = PilotCalls.completion(ADD_ONE, widget.shortName()) {
                // Keyed by short name, so two widgets with the same name would share one entry.
                outcomes[widget.shortName()] = outcome(it, null)
                guard(it)
            }
            try {
                mgr().addMapWidget(widget, expect)
            } catch (e: Exception) {
                // A throw while issuing goes to the widget's own completion instead of escaping.
                expect.thrown(e)
            }
        })
    }

    /** The plain route, one call per widget; no reply exists for any of this. */
    private fun addPlain(group: Group) {
        // Only the first plain use in a draw adds the explanatory row.
        if (!plainUsed) {
            plainUsed = true
            lines += context.getString(R.string.maptest_plain)
        }
        // The plain route if one is resolved, else the manager itself.
        val route = MapLink.plainRoute()
        val error = plain(ADD_PLAIN, group.widgets) {
            if (route != null) route.addMapWidget(it) else mgr().addMapWidget(it)
        }
        // One row per group, showing the first failure's text, or else the sent text.
        lines += rowText(ADD_PLAIN, group.what, error?.let { context.getString(R.string.call_error) + ": $it" } ?: context.getString(R.string.call_sent_row))
        publish()
    }

    private fun finishDraw(run: Int, plain: Boolean) {
        // Counts every widget handed to any route, even a failed one; this is the baseline in the
        // listed row.
        val count = sent.size
        val queryDone = {
            lines += context.getString(R.string.maptest_look)
            publish(running = false, drawn = true)
        }
        // The plain route answers nothing, so there is nothing to query against.
        if (plain) {
            // Ends the draw at once: drawn is set with no query row.
            queryDone()
            return
        }
        // ours is the prefixed count, or null after a failed query whose row query already wrote;
        // null adds no listed row.
        query(run, QUERY, { callback -> mgr().queryMapWidgets(callback) }) { ours ->
            if (ours != null) lines += context.getString(R.string.maptest_listed, shown(QUERY), ours, count)
            // A local copy, so the nested lambda uses a fixed non-null layer.
            val l = layer
            if (l == null) {
                queryDone()
            } else {
                query(run, QUERY_LAYER, { callback -> mgr().queryMapWidgetsByLayer(l.id, callback) }) { inLayer ->
                    if (inLayer != null) lines += context.getString(R.string.maptest_listed_layer, shown(QUERY_LAYER), inLayer)
                    queryDone()
                }
            }
        }
    }

    // --------------------------------------------------------------- verbs

    /** Shows or hides our layer. */
    fun toggleLayer() {
        // Nothing is toggled without an accepted layer.
        val l = layer ?: return
        if (report.running || !report.drawn) return
        val run = epoch
        // This flips the reported state, not anything read back from the map.
        val visible = !report.layerVisible
        publish(running = true)
        // The row's detail is the target value, "true" or "false".
        step(run, SET_VISIBLE, visible.toString(), { callback -> mgr().setLayerVisible(l.id, visible, callback) }) { answer ->
            // A refused turn leaves the map as it was — the report must agree with the pixels.
            publish(running = false, layerVisible = if (answer.isOk) visible else report.layerVisible)
        }
    }

    /**
     * The order is clear the layer, count what is left in it, remove the widgets, remove the
     * layer, and only then drop local state. finished runs even when these calls fail.
     */
    fun remove() {
        if (report.running || !report.drawn) return
        val run = epoch
        publish(running = true)
        val l = layer
        val finished = {
            layer = null
            sent.clear()
            plainUsed = false
            lines += context.getString(R.string.maptest_removed)
            publish(running = false, drawn = false, layerVisible = true)
        }
        // Shared by three paths: no layer, a failed clear, and after the layer count.
        val tearDown = {
            removeWidgets(run) {
                // The removeLayer answer only adds its row; finished runs whatever it says.
                if (l == null) finished()
                else step(run, REMOVE_LAYER, LAYER_NAME, { callback -> mgr().removeLayer(l.id, callback) }) { finished() }
            }
        }
        if (l == null) {
            tearDown()
            return
        }
        // Clear the layer first, then count what is left in it.
        step(run, CLEAR_LAYER, LAYER_NAME, { callback -> mgr().clearLayer(l.id, callback) }) { clearAnswer ->
            if (!clearAnswer.isOk) {
                // Nothing was cleared, so there is nothing to count.
                tearDown()
            } else query(run, QUERY_LAYER, { callback -> mgr().queryMapWidgetsByLayer(l.id, callback) }) { left ->
                if (left != null) lines += context.getString(R.string.maptest_listed_layer, shown(QUERY_LAYER), left)
                tearDown()
            }
        }
    }

    /**
     * Removes our widgets: the plain route if they went that way, by id in one
     * call when every widget has one, else one at a time. A silent answer sends
     * the removals the plain route as well.
     */
    private fun removeWidgets(run: Int, done: () -> Unit) {
        // A copy, so the list stays fixed while finished later clears sent.
        val widgets = sent.toList()
        if (widgets.isEmpty()) {
            done()
            return
        }
        // When any group went the plain way, every widget is removed the plain way, even those the
        // batch call added.
        if (plainUsed) {
            removePlain(widgets)
            done()
            return
        }
        // Example: three widgets of which two carry an id give ids.size 2 < 3, so they are removed
        // one at a time.
        val ids = widgets.mapNotNull { it.id }
        if (ids.size < widgets.size) {
            // Some widgets have no id — one at a time; a silent answer sends
            // them all the plain route afterwards.
            var anySilent = false
            PilotCalls.each(widgets, REMOVE_ONE, { _ ->
                if (run != epoch) return@each
                // One silent answer anywhere sends the whole list the plain way as well.
                if (anySilent) removePlain(widgets)
                done()
            }, { w, guard ->
                val expect = PilotCalls.completion(REMOVE_ONE, w.shortName()) { reply ->
                    if (reply == PilotCalls.Answer.Silent) anySilent = true
                    guard(reply)
                }
                try {
                    mgr().removeMapWidget(w, expect)
                } catch (e: Exception) {
                    expect.thrown(e)
                }
            })
            return
        }
        // The row's detail is the number of ids.
        step(run, REMOVE, ids.size.toString(), { callback -> mgr().removeMapWidgetsByIds(ids, callback) }) { answer ->
            if (answer == PilotCalls.Answer.Silent) removePlain(widgets)
            done()
        }
    }

    /** The plain removal route, one call per widget. */
    private fun removePlain(widgets: List<MapWidget>) {
        // Resolved as in addPlain, with the manager as the fallback.
        val route = MapLink.plainRoute()
        val error = plain(REMOVE_PLAIN, widgets) {
            if (route != null) route.removeMapWidget(it) else mgr().removeMapWidget(it)
        }
        // Unlike addPlain this does not publish; the row shows with the caller's next publish.
        lines += rowText(REMOVE_PLAIN, widgets.size.toString(), error?.let { context.getString(R.string.call_error) + ": $it" } ?: context.getString(R.string.call_sent_row))
    }

    // --------------------------------------------------------------- one step

    /**
     * One call, one row: [send] issues it, its answer is logged with the time it
     * took, then [next] sees the [PilotCalls.Answer] — unless the epoch moved on.
     */
    private fun step(
        run: Int,
        call: String,
        what: String,
        send: (PilotCalls.Completion) -> Unit,
        next: (PilotCalls.Answer) -> Unit,
    ) {
        // Start time for the duration shown in the row.
        val t0 = SystemClock.elapsedRealtime()
        // Order inside: stale check, row, publish, then next, so next always sees the row already
        // published.
        val expect = PilotCalls.completion(call, what) { answer ->
            if (run != epoch) return@completion
            lines += rowText(call, what, outcome(answer, SystemClock.elapsedRealtime() - t0))
            publish()
            next(answer)
        }
        try {
            send(expect)
        } catch (e: Exception) {
            // A throw while issuing is handed to the completion instead of reaching the caller.
            expect.thrown(e)
        }
    }

    /** The map's list, counted to OUR prefix — what was really there. */
    private fun query(
        run: Int,
        call: String,
        send: (PilotCalls.WithParam<List<MapWidget>>) -> Unit,
        next: (ours: Int?) -> Unit,
    ) {
        val t0 = SystemClock.elapsedRealtime()
        // An Ok answer writes no row here; the caller writes the count.
        val expect = PilotCalls.param<List<MapWidget>>(call) { list, answer ->
            if (run != epoch) return@param
            // Example: five listed widgets, four named with the prefix, give next(4); a null list
            // counts 0.
            if (answer.isOk) {
                // Ours by name prefix, not by id.
                next(list.orEmpty().count { it.name?.startsWith(NAME_PREFIX) == true })
            } else {
                // The query row has an empty what, so rowText leaves out the brackets.
                lines += rowText(call, "", outcome(answer, SystemClock.elapsedRealtime() - t0))
                next(null)
            }
        }
        try {
            send(expect)
        } catch (e: Exception) {
            expect.thrown(e)
        }
    }

    /** Fire and forget, each failure logged; returns the first failure, if any. */
    private fun plain(call: String, widgets: List<MapWidget>, send: (MapWidget) -> Unit): String? {
        // A failure does not stop the loop; later widgets are still sent.
        var firstError: String? = null
        widgets.forEach { w ->
            try {
                send(w)
                // Counted as sent only when send returned without throwing.
                PilotCalls.sent(call, w.shortName())
            } catch (e: Exception) {
                Log.w(TAG, "$call: $e")
                PilotCalls.event(call, "${w.shortName()}: $e")
                if (firstError == null) firstError = e.toString()
            }
        }
        return firstError
    }

    // --------------------------------------------------------------- rows

    private fun outcome(answer: PilotCalls.Answer, tookMs: Long?): String {
        // A null tookMs, as in the single calls, shows no time; Silent never shows one.
        val ms = tookMs?.let { " $it ms" }.orEmpty()
        return when (answer) {
            PilotCalls.Answer.Ok -> context.getString(R.string.call_ok) + ms
            is PilotCalls.Answer.Failed -> context.getString(R.string.call_error) + ms + ": ${answer.label}"
            PilotCalls.Answer.Silent -> context.getString(R.string.call_silent)
        }
    }

    /** "addMapWidgets (what) → outcome", or without the brackets when [what] is empty. */
    private fun rowText(call: String, what: String, outcome: String): String {
        // Example: ADD_LAYER and LAYER_NAME give "addLayer (volantisops-maptest) → " followed by
        // the outcome.
        val name = shown(call)
        return if (what.isEmpty()) "$name → $outcome" else "$name ($what) → $outcome"
    }

    /** The call's name without [CALL_PREFIX]. */
    private fun shown(call: String): String = call.removePrefix(CALL_PREFIX)

    /**
     * The defaults keep the current flags, so callers name only what changes. lines is copied so
     * later appends leave a published report unchanged.
     */
    private fun publish(
        running: Boolean = report.running,
        drawn: Boolean = report.drawn,
        layerVisible: Boolean = report.layerVisible,
    ) {
        report = Report(running, drawn, layer != null, layerVisible, lines.toList())
        onReport?.invoke(report)
    }

    /**
     * Looked up on every use, not cached.
     */
    private fun mgr(): MapWidgetManager = MapWidgetManager.getInstance()

    // --------------------------------------------------------------- to the SDK

    private fun widgetOf(s: MapProbe.Shape, layerId: String?): MapWidget = MapWidget().apply {
        // The prefix is what query counts and what shortName strips.
        name = "$NAME_PREFIX${s.letter}"
        // Without a layerId the widget joins the map outside any layer.
        if (layerId != null) this.layerId = layerId
        when (s.kind) {
            MapProbe.Kind.POLYGON -> {
                drawerType = MapDrawerType.POLYGON
                polygonOptions = MapPolygonOptions().apply {
                    points = ArrayList(s.points.map { it.location() })
                    width = s.widthPx
                    strokeColor = s.stroke
                    fillColor = s.fill
                    // Set only when the shape gives an alpha; otherwise the options keep their
                    // own.
                    s.alpha?.let { alpha = it }
                    isVisible = true
                    isClickable = false
                }
            }

            MapProbe.Kind.CIRCLE -> {
                drawerType = MapDrawerType.CIRCLE
                circleOptions = MapCircleOptions().apply {
                    setCenter(s.center.location())
                    radius = s.radiusM
                    strokeWidth = s.widthPx
                    strokeColor = s.stroke
                    fillColor = s.fill
                    // Dashing is set only for dashed shapes, always with the same DASH_PX length.
                    if (s.dashed) {
                        isDotted = true
                        dashLength = DASH_PX
                    }
                    isClickable = false
                }
            }

            MapProbe.Kind.LINE -> {
                drawerType = MapDrawerType.POLYLINE
                polylineOptions = MapPolylineOptions().apply {
                    points = ArrayList(s.points.map { it.location() })
                    width = s.widthPx
                    color = s.stroke
                    if (s.dashed) {
                        isDashed = true
                        dashLength = DASH_PX
                    }
                    isClickable = false
                }
            }
        }
    }

    private fun labelOf(s: MapProbe.Shape, description: String): MapWidget = MapWidget().apply {
        drawerType = MapDrawerType.MARKER
        // Labels also carry the prefix, so queries count them too. LABEL keeps their names apart
        // from the shapes' names, and shortName keeps that part.
        name = "$NAME_PREFIX$LABEL${s.letter}"
        markerOptions = MapMarkerOptions().apply {
            setPoint(s.center.location())
            textConfig = MapMarkerTextConfig().apply {
                text = s.letter
                // White letter on the traffic labels' background.
                textColor = Color.WHITE
                textSize = LABEL_TEXT_SIZE
                // Same background source as the traffic labels, called with 0.
                backgroundColor = MapTrafficLayer.labelBackground(0)
                isBold = true
            }
            // A tap opens the dialog below, which describes the shape.
            setTitle(s.letter)
            setDescription(description)
            // Clickable so that a tap opens associatedItem's dialog.
            isClickable = true
            isVisible = true
            isDraggable = false
        }
        associatedItem = MapWidgetItem().apply {
            itemType = MapWidgetItemType.DIALOG
            title = s.letter
            content = description
            btnContent = context.getString(R.string.ok)
            setOnClickListener { /* the dialog button just closes */ }
        }
    }

    /**
     * Altitude is always 0.0.
     */
    private fun MapProbe.Point.location() = OpenLocation(lat, lon, 0.0)

    /**
     * Example: shapes with letters A and B give "A B" for the group rows.
     */
    private fun letters(shapes: List<MapProbe.Shape>) = shapes.joinToString(" ") { it.letter }

    /** The widget's name without [NAME_PREFIX]; empty when it has no name. */
    private fun MapWidget.shortName(): String = (name ?: "").removePrefix(NAME_PREFIX)

    /** Both coordinates present, on the planet — anything less draws nothing honest. */
    private fun valid(lat: Double, lon: Double): Boolean = !lat.isNaN() && !lon.isNaN() &&
        (lat != 0.0 || lon != 0.0) &&
        lat in -90.0..90.0 && lon in -180.0..180.0

    companion object {
        private const val TAG = "MapProbeLayer"
        // Our rows' rule: ONE prefix, every call.
        private const val CALL_PREFIX = "test:"
        private const val ADD_LAYER = CALL_PREFIX + "addLayer"
        private const val CLEAR_LAYER = CALL_PREFIX + "clearLayer"
        private const val REMOVE_LAYER = CALL_PREFIX + "removeLayer"
        private const val SET_VISIBLE = CALL_PREFIX + "setLayerVisible"
        private const val ADD = CALL_PREFIX + "addMapWidgets"
        private const val ADD_ONE = CALL_PREFIX + "addMapWidget"
        /**
         * The plain rows reuse ADD_ONE's name plus " v1", so shown prints "addMapWidget v1".
         */
        private const val ADD_PLAIN = "$ADD_ONE v1"
        private const val REMOVE = CALL_PREFIX + "removeMapWidgetsByIds"
        private const val REMOVE_ONE = CALL_PREFIX + "removeMapWidget"
        private const val REMOVE_PLAIN = "$REMOVE_ONE v1"
        private const val QUERY = CALL_PREFIX + "queryMapWidgets"
        private const val QUERY_LAYER = CALL_PREFIX + "queryMapWidgetsByLayer"

        // Our marks' handle in the map — one prefix, every shape.
        const val NAME_PREFIX = "maptest:"
        private const val LABEL = "label:"
        /**
         * Also the detail of the layer rows.
         */
        private const val LAYER_NAME = "volantisops-maptest"
        /**
         * Applied to our layer when draw creates it.
         */
        private const val LAYER_Z = 10
        private const val DASH_PX = 16f
        private const val LABEL_TEXT_SIZE = 12f
    }
}
