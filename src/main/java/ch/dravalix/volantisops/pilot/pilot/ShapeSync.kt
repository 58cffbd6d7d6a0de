/*
 * Turns a list of wanted map shapes into widget add, remove and query calls on a pilot, using a
 * PilotSync engine through a Port adapter. show() stores the shapes and pump() drops quarantined
 * ones, waits for the layer gate, then passes the rest to sync.render. Port callbacks build
 * widgets into a handle table, send adds in chunks, and return results through added() and
 * settle(). Those results feed the answer watch, which decides when v2 calls are muted and v1
 * calls are used instead. reset() bumps an epoch, so callbacks from an earlier run report their
 * outcome without changing any state.
 */
package ch.dravalix.volantisops.pilot.pilot

/**
 * Keeps the pilot's map widgets in sync with the wanted shapes.
 */
internal class ShapeSync<W>(
    private val pilot: Pilot<W>,
    private val clock: () -> Long,
    private val prefix: String = NAME_PREFIX,
    policy: PilotSync.Policy = POLICY,
    private val onStatus: (Status) -> Unit = {},
    private val onTooLarge: () -> Unit = {},
    private val onNoTouch: () -> Unit = {},
) {
    interface Pilot<W> {
        /** Builds the widget for `shape`, named `name`, on layer `layerId`, without sending it. */
        fun build(shape: MapShapes.Shape, name: String, layerId: String?): W

        /** Adds several widgets in one call. */
        fun addMany(widgets: List<W>, done: (ShapeBatches.Reply) -> Unit)

        /** Adds one widget. */
        fun addOne(widget: W, done: (ShapeBatches.Reply) -> Unit)

        /** Adds a widget through the v1 call. Returns null on success or a short text. */
        fun addPlain(widget: W): String?

        /** Removes a widget through the v1 call. Returns null on success or a short text. */
        fun removePlain(widget: W): String?

        /** Removes widgets by their ids. */
        fun removeIds(ids: List<String>, done: (ShapeBatches.Reply) -> Unit)

        /** Lists the remote widgets. */
        fun query(done: (List<MapPlan.Remote>?, ShapeBatches.Reply) -> Unit)

        /**
         * The same id answers PilotSync's idOf and keys the retired map, so a widget with a null
         * or empty id is never retired.
         */
        fun idOf(widget: W): String?

        /** True when the v2 calls are already known to be muted. */
        fun knownMute(): Boolean = false

        /** Asks for the widget layer; the answer goes to the layer gate. */
        fun addLayer(done: (String?) -> Unit)
    }

    /** Published state of the shape sync. */
    data class Status(
        val ready: Boolean? = null,
        val wanted: Int = 0,
        val shown: Int = 0,
        val confirmed: Int = 0,
        val refused: Int = 0,
        val refusedError: String? = null,
        val problem: PilotSync.Problem? = null,
        /** Set only together with a problem that the sync reports as query-only. */
        val queryOnly: Boolean = false,
        /** True while the v2 calls are muted and the v1 calls are used instead. */
        val plain: Boolean = false,
        val layer: ShapeBatches.LayerGate.State = ShapeBatches.LayerGate.State.UNASKED,
    )

    // Keeps the shape key and hash next to the built widget, so quarantine and weight lookups can
    // reach the shape from a handle.
    private class Built<W>(val widget: W, val key: String, val hash: String)

    // Each async call captures this value and compares it on return; a mismatch means reset() ran
    // in between.
    private var epoch = 0
    // Set by start() and cleared by reset(); pump() and mapReady() do nothing while it is false.
    private var listening = false
    // Keyed by shape key; when keys repeat, distinctBy keeps the first shape.
    private var desired: Map<String, MapShapes.Shape> = emptyMap()
    private val built = HashMap<Int, Built<W>>()
    // reset() does not rewind this counter, so handles are never reused across runs.
    private var nextHandle = 1

    /** Discarded widgets by id, for removal through the v1 call; only the newest entries are kept. */
    private val retired = object : LinkedHashMap<String, W>() {
        // Runs after each insert, so the map holds at most 512 ids and drops the oldest one first.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, W>?): Boolean =
            size > RETIRED_MAX
    }
    private val quarantine = ShapeBatches.Quarantine()
    private val gate = ShapeBatches.LayerGate()
    private val answers = AnswerWatch()

    // Muted when the answer watch has seen silence or the pilot already reports it.
    private val mute: Boolean
        get() = answers.mute || pilot.knownMute()

    var status: Status = Status()
        private set

    private val port = object : PilotSync.Port {
        // Precondition: w.key must be in desired, or getValue throws; for key "a" the widget name
        // is "ops:a" and it goes on the gate's current layer.
        override fun create(w: MapPlan.Wanted): Int {
            val handle = nextHandle++
            val s = desired.getValue(w.key)
            built[handle] = Built(pilot.build(s, prefix + s.key, gate.layerId), s.key, s.hash)
            return handle
        }

        override fun idOf(handle: Int): String? =
            built[handle]?.let { pilot.idOf(it.widget) }

        // The discarded widget is kept by id, so a muted removeIds can still remove it through the
        // v1 call.
        override fun discard(handle: Int) {
            val old = built.remove(handle) ?: return
            pilot.idOf(old.widget)?.takeIf(String::isNotEmpty)?.let { retired[it] = old.widget }
        }

        override fun update(handles: List<Int>, done: (PilotSync.Outcome) -> Unit) {
            // Widgets are not updated in place; report success.
            done(PilotSync.Outcome.Ok)
        }

        // Handles with no built entry are skipped; if none are left the add ends at once as Ok.
        override fun add(handles: List<Int>, done: (PilotSync.Outcome) -> Unit) {
            val ws = handles.mapNotNull(built::get)
            if (ws.isEmpty()) return done(PilotSync.Outcome.Ok)
            if (mute) return done(plain(ADD_PLAIN, ws.map(Built<W>::widget), pilot::addPlain))
            val my = epoch
            // Large overlays become several patches; quarantine granularity remains per shape.
            val chunks = ShapeBatches.split(ws, { desired[it.key]?.weight ?: 1 })
            ShapeBatches.run(
                chunks, ADD, ADD_ONE,
                { items, answered -> pilot.addMany(items.map(Built<W>::widget), answered) },
                { item, answered -> pilot.addOne(item.widget, answered) },
            ) { r ->
                // A stale add reports its real outcome without touching any state.
                if (my != epoch) done(when {
                    r.layerMissing -> PilotSync.Outcome.Failed(ADD, r.refused.first { it.layerMissing }.error)
                    r.silent -> PilotSync.Outcome.Silent(r.silentCall ?: ADD)
                    else -> PilotSync.Outcome.Ok
                })
                else added(r, done)
            }
        }

        override fun removeIds(ids: List<String>, done: (PilotSync.Outcome) -> Unit) {
            if (mute) {
                // Only ids still in retired can be removed; any others are skipped, and an empty
                // list yields Sent.
                val ws = ids.mapNotNull { retired[it] }
                return done(plain(REMOVE_PLAIN, ws, pilot::removePlain))
            }
            val my = epoch
            pilot.removeIds(ids) { reply -> settle(my, reply.outcome(REMOVE), done) }
        }

        override fun query(done: (List<MapPlan.Remote>?, PilotSync.Outcome) -> Unit) {
            val my = epoch
            pilot.query { remotes, reply ->
                settle(my, reply.outcome(QUERY)) { out ->
                    done(if (reply == ShapeBatches.Reply.Ok) remotes.orEmpty() else null, out)
                }
            }
        }

        override fun refresh(handle: Int, w: MapPlan.Wanted) = Unit
    }

    // Each engine status change triggers publish().
    private val sync = PilotSync(port, prefix, clock, policy) { publish() }

    fun start() {
        if (listening) return
        listening = true
        sync.start()
        publish()
    }

    fun show(shapes: List<MapShapes.Shape>) {
        desired = shapes.distinctBy(MapShapes.Shape::key).associateBy(MapShapes.Shape::key)
        quarantine.keep(desired.keys)
        pump()
    }

    /** Renders the wanted shapes that the quarantine does not hold back. */
    fun pump() {
        if (!listening) return
        val now = clock()
        val eligible = desired.values.filterNot { quarantine.holds(it.key, it.hash, now) }.toMutableList()
        // The layer is needed only when something will be rendered; with nothing eligible, render
        // runs without it.
        if (eligible.isNotEmpty() && !gate.settled) {
            if (gate.shouldAsk(mute)) {
                val my = epoch
                // The callback re-runs pump(), so rendering resumes once the layer answer arrives.
                pilot.addLayer { got ->
                    if (my != epoch) return@addLayer
                    gate.answered(got)
                    publish()
                    pump()
                }
            }
            // Checked again because addLayer may answer before it returns.
            if (!gate.settled) {
                publish()
                return         // wait for the layer answer
            }
        }
        sync.render(MapShapes.wanted(eligible))
        publish()
    }

    fun mapReady(ready: Boolean) {
        if (listening) sync.mapReady(ready)
    }

    fun reset() {
        // Bumped first, so in-flight callbacks see the mismatch; start() must be called again
        // afterwards.
        epoch++
        listening = false
        sync.reset()
        built.clear()
        retired.clear()
        desired = emptyMap()
        quarantine.clear()
        gate.reset()
        answers.reset()
        publish()
    }

    private fun added(result: ShapeBatches.Result<Built<W>>, done: (PilotSync.Outcome) -> Unit) {
        val now = clock()
        // Precondition: at least one refused entry has layerMissing, or first() throws; this
        // counts as an answer, not silence.
        if (result.layerMissing) {
            gate.lost()
            answers.answer()
            return done(PilotSync.Outcome.Failed(ADD, result.refused.first { it.layerMissing }.error))
        } else {
            result.refused.forEach { quarantine.put(it.item.key, it.item.hash, it.error, now) }
            // Silence counts only when nothing was accepted or refused, e.g. silent with accepted
            // 0 and no refusals; silent with accepted 2 counts as an answer.
            val changed = if (result.silent && result.accepted <= 0 && result.refused.isEmpty()) {
                answers.silence()
            } else {
                answers.answer()
            }
            done(if (result.silent) PilotSync.Outcome.Silent(result.silentCall ?: ADD) else PilotSync.Outcome.Ok)
            // Runs after done, so the resend in callsChanged follows the engine's handling of this
            // outcome.
            if (changed) callsChanged()
        }
        if (result.tooLarge) onTooLarge()
        // Report no-touch only for a refused shape that asks for touch.
        if (result.refused.any { refusal -> refusal.noTouch && desired[refusal.item.key]?.touch == true }) onNoTouch()
        // Re-pumps so the remaining shapes render without the ones just quarantined.
        if (result.refused.isNotEmpty()) pump()
    }

    /** Apply backend evidence only while the epoch that issued the SDK call is still active. */
    private fun settle(my: Int, out: PilotSync.Outcome, done: (PilotSync.Outcome) -> Unit) {
        if (my != epoch) return done(out)
        // Sent comes only from the v1 calls, so it says nothing about whether v2 answers.
        val changed = when (out) {
            is PilotSync.Outcome.Silent -> answers.silence()
            is PilotSync.Outcome.Sent -> false
            else -> answers.answer()
        }
        done(out)
        if (changed) callsChanged()
    }

    private fun callsChanged() {
        // Once muted, everything is sent again through the v1 calls.
        if (mute) sync.resendAll()
        publish()
    }

    /** Sends every value through the v1 call; the first refusal becomes the outcome. */
    private fun plain(call: String, values: List<W>, send: (W) -> String?): PilotSync.Outcome =
        values.fold<W, PilotSync.Outcome?>(null) { failure, value ->
            val error = send(value)
            if (error != null && failure == null) PilotSync.Outcome.Failed(call, error) else failure
        } ?: PilotSync.Outcome.Sent(call)

    private fun publish() {
        val now = clock()
        val next = sync.status.let { s ->
            val silentQuery = mute && s.queryOnly && s.problem?.text == null
            val visible = s.problem.takeUnless { it == null || silentQuery }
            Status(
                s.ready, desired.size, s.shown, s.confirmed,
                quarantine.waiting(now), quarantine.firstError(now),
                visible, visible != null && s.queryOnly,
                mute,
                gate.state,
            )
        }
        // Equal data-class values are not emitted again, so onStatus fires only on a real change.
        if (next == status) return
        status = next
        onStatus(next)
    }

    private fun ShapeBatches.Reply.outcome(call: String): PilotSync.Outcome = when (this) {
        ShapeBatches.Reply.Ok -> PilotSync.Outcome.Ok
        is ShapeBatches.Reply.Failed -> PilotSync.Outcome.Failed(call, label)
        ShapeBatches.Reply.Silent -> PilotSync.Outcome.Silent(call)
    }

    companion object {
        const val ADD = "ops addMapWidgets"
        const val ADD_ONE = "ops addMapWidget"
        const val QUERY = "ops queryMapWidgets"
        const val REMOVE = "ops removeMapWidgetsByIds"
        const val ADD_LAYER = "ops addLayer"
        const val ADD_PLAIN = "ops addMapWidget v1"
        const val REMOVE_PLAIN = "ops removeMapWidget v1"

        const val NAME_PREFIX = "ops:"
        private const val RETIRED_MAX = 512

        /**
         * Times are in milliseconds; for example, backoff is capped at 300 000 ms, which is five
         * minutes, and at most 6 tries are made.
         */
        val POLICY = PilotSync.Policy(
            retryMs = 60_000L,
            verifyMs = 5_000L,
            heldRetryMs = 10_000L,
            removeRetries = 6,
            resendMs = 300_000L,
            recheckMs = 120_000L,
        )
    }
}
