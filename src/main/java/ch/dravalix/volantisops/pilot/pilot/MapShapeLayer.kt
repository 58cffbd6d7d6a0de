/*
 * Turns MapShapes.Shape values into Pilot map widgets and keeps them in step through a ShapeSync,
 * which gets an adapter that adds, removes and queries widgets and creates one layer. Each
 * asynchronous Pilot call goes through a PilotCalls completion, and its answer is mapped into a
 * ShapeBatches.Reply before the sync's callback runs. start() registers a map-state listener whose
 * readiness is posted to the main thread, and show() and pump() reach the sync only while
 * listening. reset() unregisters that listener and clears the sync. Status reports from the sync
 * are rebuilt with a readable error and passed to onStatus only when they differ from the last
 * one.
 */
package ch.dravalix.volantisops.pilot.pilot

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import ch.dravalix.volantisops.pilot.R
import ch.dravalix.volantisops.pilot.data.LatLon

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

/**
 * knownMute is read both by canTouch and by the adapter handed to the sync, and labelText supplies
 * the title, body and short text used for info cards and markers.
 */
class MapShapeLayer(
    private val context: Context,
    private val knownMute: () -> Boolean,
    private val labelText: (MapShapes.Shape) -> OpsLabels.MapLabel,
) {

    /**
     * This is the status that callers see: each field is copied from ShapeSync.Status in publish,
     * except that error holds readable text built there.
     */
    data class Status(
        val ready: Boolean? = null,
        val wanted: Int = 0,
        val shown: Int = 0,
        val confirmed: Int = 0,
        val refused: Int = 0,
        val error: String? = null,
        val plain: Boolean = false,
        val layer: ShapeBatches.LayerGate.State = ShapeBatches.LayerGate.State.UNASKED,
    )

    /**
     * This runs only when a new Status differs from the one already held, so repeated identical
     * reports from the sync are not forwarded.
     */
    var onStatus: ((Status) -> Unit)? = null

    /** Pilot found a shape too large: the caller redraws it with fewer points. */
    var onTooLarge: (() -> Unit)? = null
    /**
     * Map-state callbacks are moved onto the main looper through this handler before they reach
     * the sync.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * start() sets this and reset() clears it, and show, pump and the posted readiness all check
     * it first.
     */
    private var listening = false

    /**
     * Once the sync reports that taps are unsupported this stays true until reset(), and while it
     * is true canTouch returns false.
     */
    private var touchRefused = false
    var status: Status = Status()
        private set
    /**
     * The sync is built with the class, so the adapter exists before start(). elapsedRealtime is a
     * monotonic clock, so changes to the wall clock do not move its timings.
     */
    private val sync =
        ShapeSync(
            pilot = pilot(),
            clock = { SystemClock.elapsedRealtime() },
            onTooLarge = { PilotCalls.event("OpsShapes", "a shape is too large for Pilot: fewer points will be asked") ; onTooLarge?.invoke() },
            onNoTouch = {
                if (!touchRefused) {
                    // Because touchRefused stays true, this event is logged only on the first
                    // report after construction or reset.
                    PilotCalls.event("OpsShapes", "Pilot does not let a shape be tapped: info marks instead")
                }
                touchRefused = true
            },
            onStatus = { publish(it) },
        )

    /**
     * A null state is ignored. Readiness is read where the callback arrives, and only the boolean
     * is posted to the main thread.
     */
    private val stateListener =
        IMapStateListener { s ->
            if (s == null) return@IMapStateListener
            val ready = s.isMapReady()
            // listening is checked again inside the post because reset() may run between posting
            // and execution, and a late readiness report must not reach a reset sync.
            main.post { if (listening) sync.mapReady(ready) }
        }

    /**
     * Every condition must hold, including a Pilot API level of at least 8.
     */
    fun canTouch(): Boolean =
        listening && !touchRefused && !status.plain && !knownMute() && MapLink.pilotApi() >= MapLink.NEW_CHANNEL_API

    fun start() {
        // A second call returns early, so the listener is registered only once per start.
        if (listening) {
            return
        }
        listening = true
        sync.start()
        // A failure to register is only logged; the sync is still started, but readiness will not
        // arrive through this listener.
        try {
            mgr().addMapStateListener(stateListener)
        } catch (e: Exception) {
            Log.w(TAG, "addMapStateListener: $e")
        }
    }

    /**
     * Shapes passed before start() or after reset() are dropped here, not kept.
     */
    fun show(shapes: List<MapShapes.Shape>) {
        if (listening) {
            sync.show(shapes)
        }
    }

    fun pump() {
        if (listening) {
            sync.pump()
        }
    }

    /**
     * The listener is removed only if start() was called, but the sync and touchRefused are
     * cleared in every case.
     */
    fun reset() {
        if (listening) {
            listening = false
            try {
                mgr().removeMapStateListener(stateListener)
            } catch (e: Exception) {
                Log.w(TAG, "removeMapStateListener: $e")
            }
        }
        sync.reset()
        touchRefused = false
    }

    private fun publish(s: ShapeSync.Status) {
        // A refusedError always wins. Otherwise a problem is described only when the status is not
        // query-only, so a failed query alone leaves error null.
        val error = s.refusedError ?: s.problem?.takeUnless { s.queryOnly }?.let { PilotCalls.describe(context, it.call, it.text) }
        val n = Status(s.ready, s.wanted, s.shown, s.confirmed, s.refused, error, s.plain, s.layer)
        // Data-class equality compares every field, so a status identical to the current one is
        // not published again.
        if (n == status) {
            return
        }
        status = n
        onStatus?.invoke(n)
    }

    /**
     * Each asynchronous method builds its completion before calling the manager. An exception
     * thrown synchronously is handed to that same completion through thrown(e), so failures follow
     * one path.
     */
    private fun pilot(): ShapeSync.Pilot<MapWidget> = object : ShapeSync.Pilot<MapWidget> {
        override fun build(shape: MapShapes.Shape, name: String, layerId: String?): MapWidget = widgetOf(shape, name, layerId)

        override fun idOf(widget: MapWidget): String? = widget.getId()

        override fun addMany(widgets: List<MapWidget>, done: (ShapeBatches.Reply) -> Unit) {
            // The widget count is logged as the call's detail.
            val call = PilotCalls.completion(ShapeSync.ADD, widgets.size.toString()) { done(reply(it)) }
            try {
                mgr().addMapWidgets(widgets, call)
            } catch (e: Exception) {
                call.thrown(e)
            }
        }

        override fun addOne(widget: MapWidget, done: (ShapeBatches.Reply) -> Unit) {
            val call = PilotCalls.completion(ShapeSync.ADD_ONE, shortName(widget)) { done(reply(it)) }
            try {
                mgr().addMapWidget(widget, call)
            } catch (e: Exception) {
                call.thrown(e)
            }
        }

        // This returns null once the call goes through and an "EXCEPTION" text if it throws; it
        // has no callback.
        override fun addPlain(widget: MapWidget): String? = plain(ShapeSync.ADD_PLAIN, widget) {
            // Prefer the plain route when Pilot offers one.
            val route = MapLink.plainRoute()
            if (route != null) route.addMapWidget(widget) else mgr().addMapWidget(widget)
        }

        override fun removeIds(ids: List<String>, done: (ShapeBatches.Reply) -> Unit) {
            val call = PilotCalls.completion(ShapeSync.REMOVE, ids.size.toString()) { done(reply(it)) }
            try {
                mgr().removeMapWidgetsByIds(ids, call)
            } catch (e: Exception) {
                call.thrown(e)
            }
        }

        override fun removePlain(widget: MapWidget): String? = plain(ShapeSync.REMOVE_PLAIN, widget) {
            val route = MapLink.plainRoute()
            if (route != null) route.removeMapWidget(widget) else mgr().removeMapWidget(widget)
        }

        override fun query(done: (List<MapPlan.Remote>?, ShapeBatches.Reply) -> Unit) {
            // On success, a null list becomes empty and a missing id becomes "". On failure the
            // list passed on is null, and QUERY_MS bounds the wait.
            val call = PilotCalls.param<List<MapWidget>>(ShapeSync.QUERY, timeoutMs = QUERY_MS) { found, answer ->
                done(if (answer.isOk) found.orEmpty().map { MapPlan.Remote(it.getId().orEmpty(), it.getName()) } else null, reply(answer))
            }
            try {
                mgr().queryMapWidgets(call)
            } catch (e: Exception) {
                call.thrown(e)
            }
        }

        override fun addLayer(done: (String?) -> Unit) {
            // The layer's name, z-index and visibility are fixed here, and its id is read from the
            // same object after the call succeeds.
            val layer = MapWidgetLayer(LAYER_NAME)
            layer.setZIndex(LAYER_Z)
            layer.setVisible(true)
            val call = PilotCalls.completion(ShapeSync.ADD_LAYER, LAYER_NAME) { answer ->
                val id = if (answer.isOk) layer.getId()?.takeIf { it.isNotEmpty() } else null
                PilotCalls.event("OpsLayer", if (id != null) "layer created" else "no layer: shapes are drawn without it")
                done(id)
            }
            try {
                mgr().addLayer(layer, call)
            } catch (e: Exception) {
                call.thrown(e)
            }
        }

        override fun knownMute(): Boolean = knownMute.invoke()
    }

    /**
     * The manager singleton is fetched on each use, not cached.
     */
    private fun mgr(): MapWidgetManager = MapWidgetManager.getInstance()

    /**
     * For example, "ops:field" becomes "field"; a null name gives "".
     */
    private fun shortName(w: MapWidget): String = w.getName().orEmpty().removePrefix(ShapeSync.NAME_PREFIX)

    /**
     * This wraps the synchronous plain calls: on success it logs the send and returns null, and on
     * an exception it logs the error and returns its text.
     */
    private fun plain(
        call: String,
        w: MapWidget,
        send: () -> Unit,
    ): String? =
        try {
            send()
            PilotCalls.sent(call, shortName(w))
            null
        } catch (e: Exception) {
            Log.w(TAG, "$call: $e")
            PilotCalls.event(call, "${shortName(w)}: $e")
            "EXCEPTION $e"
        }

    /**
     * Each PilotCalls answer maps to the matching reply, and a failure keeps its code and text.
     */
    private fun reply(a: PilotCalls.Answer): ShapeBatches.Reply = when (a) {
        PilotCalls.Answer.Ok -> ShapeBatches.Reply.Ok
        is PilotCalls.Answer.Failed -> ShapeBatches.Reply.Failed(a.code, a.text)
        PilotCalls.Answer.Silent -> ShapeBatches.Reply.Silent
    }

    /**
     * Altitude is always 0.
     */
    private fun location(p: LatLon): OpenLocation = OpenLocation(p.lat, p.lon, 0.0)

    /**
     * The dialog's button shows the app's OK string, and its click listener does nothing.
     */
    private fun card(words: OpsLabels.MapLabel): MapWidgetItem = MapWidgetItem().apply {
        setItemType(MapWidgetItemType.DIALOG)
        setTitle(words.title)
        setContent(words.body)
        setBtnContent(context.getString(R.string.ok))
        setOnClickListener { }
    }

    private fun widgetOf(
        s: MapShapes.Shape,
        name: String,
        layerId: String?,
    ): MapWidget {
        val widget = MapWidget().apply { setName(name) }
        // When layerId is null, the widget is drawn outside the layer.
        if (layerId != null) {
            widget.setLayerId(layerId)
        }
        // Labels are left out here because the LABEL branch always attaches a card, whether or not
        // touch is set.
        if (s.touch && s.kind != MapShapes.Kind.LABEL) {
            widget.setAssociatedItem(card(labelText(s)))
        }
        when (s.kind) {
            MapShapes.Kind.POLYGON -> {
                widget.setDrawerType(MapDrawerType.POLYGON)
                widget.setPolygonOptions(
                    MapPolygonOptions().apply {
                        setPoints(s.points.map { location(it) })
                        setWidth(s.widthPx)
                        setStrokeColor(s.stroke)
                        setFillColor(s.fill)
                        setVisible(true)
                        setClickable(s.touch)
                    },
                )
            }

            MapShapes.Kind.CIRCLE -> {
                widget.setDrawerType(MapDrawerType.CIRCLE)
                widget.setCircleOptions(
                    MapCircleOptions().apply {
                        // A missing center falls back to (0, 0).
                        setCenter(location(s.center ?: LatLon(0.0, 0.0)))
                        setRadius(s.radiusM)
                        setStrokeWidth(s.widthPx)
                        setStrokeColor(s.stroke)
                        setFillColor(s.fill)
                        if (s.dashed) {
                            setDotted(true)
                            setDashLength(DASH_PX)
                        }
                        // Circles are never clickable, whatever s.touch holds.
                        setClickable(false)
                    },
                )
            }

            MapShapes.Kind.LINE -> {
                widget.setDrawerType(MapDrawerType.POLYLINE)
                widget.setPolylineOptions(
                    MapPolylineOptions().apply {
                        setPoints(s.points.map { location(it) })
                        setWidth(s.widthPx)
                        setColor(s.stroke)
                        if (s.dashed) {
                            setDashed(true)
                            setDashLength(DASH_PX)
                        }
                        setClickable(s.touch)
                    },
                )
            }

            MapShapes.Kind.LABEL -> {
                val label = labelText(s)
                widget.setDrawerType(MapDrawerType.MARKER)
                widget.setMarkerOptions(
                    MapMarkerOptions().apply {
                        setPoint(location(s.center ?: LatLon(0.0, 0.0)))
                        setTextConfig(
                            MapMarkerTextConfig().apply {
                                setText(label.short)
                                setTextColor(s.stroke)
                                setTextSize(LABEL_TEXT_SIZE)
                                setBackgroundColor(s.fill)
                                // Compact labels are drawn in bold.
                                setBold(s.compact)
                            },
                        )
                        setTitle(label.title)
                        setDescription(label.body)
                        setClickable(true)
                        setVisible(true)
                        setDraggable(false)
                    },
                )
                widget.setAssociatedItem(card(label))
            }
        }
        return widget
    }

    /**
     * DASH_PX is shared by dashed circles and dashed lines.
     */
    companion object {
        private const val TAG = "MapShapeLayer"
        private const val LAYER_NAME = "volantisops-ops"
        private const val LAYER_Z = 0
        private const val DASH_PX = 16f
        private const val LABEL_TEXT_SIZE = 11f
        /**
         * This is the timeout, in milliseconds, for queryMapWidgets.
         */
        private const val QUERY_MS = 4000L
    }
}
