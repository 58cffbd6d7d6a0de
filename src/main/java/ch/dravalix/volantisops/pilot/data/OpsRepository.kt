/*
 * Runs two polling loops, one for airspace restrictions and one for flight plans, on a single
 * background HandlerThread. Each tick feeds both cycle objects inputs from preferences and the
 * injected lambdas, then posts the result to main-thread listeners only when it differs from the
 * last one delivered. start builds the thread, fresh cycles and the preference listener and queues
 * the first tick; stop tears all of it down and publishes OFF. KML downloads run on the same
 * thread and share the KeyGate. Every posted runnable compares the current worker with the handler
 * it captured, which discards work that outlives a stop or restart.
 */
package ch.dravalix.volantisops.pilot.data

import android.content.SharedPreferences
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import ch.dravalix.volantisops.pilot.core.AppPrefs

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Orchestratore delle due letture in background: restrizioni (la nuvola sulla
 * mappa) e piani di volo. Un solo worker e un solo [KeyGate] per entrambe, ma
 * due cicli separati: una lettura che sbaglia non deve spegnere l'altra.
 *
 * Si accende con [start] e riparte ogni volta da zero: i cicli nascono e muoiono
 * con il worker, quindi nessuna memoria passa da una sessione all'altra.
 *
 * Le porte del sensore, della chiave, del seriale e del salvataggio entrano dal
 * costruttore.
 */
class OpsRepository(
    private val prefs: AppPrefs,
    private val aircraft: () -> LatLon?,
    private val controller: () -> LatLon?,
    private val keyHint: () -> KeyHint,
    private val serial: () -> String?,
    private val saveFile: (KmlFile.Ready) -> String,
) {

    /**
     * Called on the main thread, and only when the new state differs from the last delivered one
     * according to same().
     */
    interface Listener {
        fun onAirspace(state: AirspaceState)
    }

    /**
     * Called on the main thread, only when at least one of the six fields compared in publishPlans
     * has changed.
     */
    interface PlansListener {
        fun onPlans(state: PlansState)
    }

    /**
     * Esito di un KML: o eccolo salvato (dove), o la ragione. [Saved.local] dice
     * se e' stata salvata la copia della sessione invece del file del server.
     */
    sealed class KmlResult {
        /**
         * where is whatever string the injected saveFile lambda returned.
         */
        data class Saved(val where: String, val local: Boolean = false) : KmlResult()
        /**
         * detail is filled only by store, with the exception's simple class name; every other
         * failure leaves it empty.
         */
        data class Failed(
            val problem: KmlFile.Problem,
            /** classe dell'eccezione, solo per i guasti di scrittura */
            val detail: String = "",
        ) : KmlResult()
    }

    /**
     * All listener callbacks and every KML done callback go through this handler, so published and
     * publishedPlans are touched only on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Listeners can be added or removed from any thread while the main thread iterates a snapshot.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()
    private val plansListeners = CopyOnWriteArrayList<PlansListener>()
    private val api = VolantisApi()
    /**
     * This gate is created once and, unlike the cycles, survives stop and start; both cycles and
     * download use the same instance.
     */
    private val gate = KeyGate()

    /** I due cicli: creati e buttati insieme al worker, senza memoria oltre la sessione. */
    @Volatile private var cycle: AirspaceCycle? = null
    /**
     * stop nulls both cycles; step, stepPlans, refreshPlans and mapTooLarge return early while
     * they are null.
     */
    @Volatile private var plansCycle: PlansCycle? = null

    /** Ultimo stato effettivamente pubblicato, per i UI listener (evita rerender inutili). */
    private var published: AirspaceState? = null
    /**
     * Read and written only inside main.post blocks, which is why neither field is volatile.
     */
    private var publishedPlans: PlansState? = null

    /** Segna il tick in coda: [schedule] toglie il precedente prima di riaccodare, cosi' ce n'e' uno solo. */
    private val tickToken = Any()

    /** Passata a [OpsPosition.pick]; cambiarla rilancia subito il ciclo. */
    @Volatile var testPosition: Boolean = false
        set(value) {
            // Assigning the current value again does not trigger a tick.
            if (field == value) return
            field = value
            poke()
        }

    /**
     * Set on the calling thread before the main-thread post, so a reader can see a state before
     * listeners are told about it.
     */
    @Volatile var airspace: AirspaceState = AirspaceState.OFF
        private set
    @Volatile var plans: PlansState = PlansState.OFF
        private set
    val isRunning: Boolean get() = worker != null

    private var thread: HandlerThread? = null
    /**
     * Its identity marks the session: Tick, step, stepPlans and saveKml runnables compare it with
     * their captured handler.
     */
    @Volatile private var worker: Handler? = null

    /**
     * poke does nothing when not running, and any key not listed is ignored.
     */
    private val prefsListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            // Solo le preferenze che cambiano cosa chiedere al server rilanciano il ciclo.
            when (key) {
                "auth_token",
                "airspace_radius_km",
                "plans_enabled",
                "airspace_enabled" -> poke()
            }
        }

    fun addListener(l: Listener) {
        listeners.addIfAbsent(l)
    }

    fun removeListener(l: Listener) {
        listeners.remove(l)
    }

    fun addPlansListener(l: PlansListener) {
        plansListeners.addIfAbsent(l)
    }

    fun removePlansListener(l: PlansListener) {
        plansListeners.remove(l)
    }

    /** Avvia le letture. Idempotente. */
    fun start() {
        if (worker != null) return
        val t = HandlerThread("ops-poll").also { it.start() }
        thread = t
        val w = Handler(t.looper)

        // Sessione nuova: cicli nuovi, senza memoria della precedente.
        cycle = AirspaceCycle(HttpAirspaceSource(api), gate, SystemClock::elapsedRealtime, System::currentTimeMillis)
        // The plans cycle also receives the current SwissDay, computed from the wall clock on each
        // call.
        plansCycle = PlansCycle(
            HttpPlansSource(api), gate, SystemClock::elapsedRealtime, System::currentTimeMillis,
            { SwissDay.of(System.currentTimeMillis()) },
        )

        // Assigned before the preference listener is registered, so a preference change during
        // start can already schedule a tick.
        worker = w
        prefs.registerListener(prefsListener)
        schedule(w, 0)
        Log.i(TAG, "restrizioni e piani: richieste avviate")
    }

    /** Spegne ogni lettura e pubblica gli stati spenti: al prossimo start si riparte da zero. */
    fun stop() {
        val w = worker ?: return
        prefs.unregisterListener(prefsListener)
        // A null token removes everything queued, including pending saveKml runnables, whose done
        // is then never called.
        w.removeCallbacksAndMessages(null)
        // Cleared before the thread quits, so a step or download already running sees worker != w
        // and drops its result.
        worker = null
        cycle = null
        plansCycle = null
        thread?.quitSafely()
        thread = null
        // Both OFF states are published even though stop may run off the main thread; listeners
        // still receive them via main.post.
        publish(AirspaceState.OFF)
        publishPlans(PlansState.OFF)
        Log.i(TAG, "restrizioni e piani: richieste fermate")
    }

    /**
     * "Aggiorna ora" dei piani. Non aspetta: segna il ciclo da rifare e lo
     * rilancia subito.
     */
    fun refreshPlans() {
        // No-op when not running.
        val c = plansCycle ?: return
        c.refresh()
        poke()
    }

    /**
     * Scarica e salva il KML di un piano sul thread del worker. [done] torna sul main.
     *
     * FALSE e non chiama [done], mai: servizio spento.
     *
     * [local], se c'e', e' la copia della sessione: si salva quella quando il
     * server risponde che il piano non esiste piu'.
     */
    fun saveKml(planId: Long, local: KmlFile.Ready? = null, done: (KmlResult) -> Unit): Boolean {
        // Returns false synchronously when not running, and in that case done is never invoked.
        val w = worker ?: return false
        return w.post(object : Runnable {
            override fun run() {
                if (worker != w) return // servizio nel frattempo spento: il salvataggio saltato e' per sempre
                val result = try {
                    // Exceptions escaping download, including any thrown by api.download or
                    // KmlFile.accept that are not StatusException, become SERVICE.
                    download(planId, local)
                } catch (e: Exception) {
                    // Solo il nome della classe nel log.
                    Log.e(TAG, "KML: ${e.javaClass.simpleName}")
                    KmlResult.Failed(KmlFile.Problem.SERVICE)
                }
                if (result == null) {
                    // Il gate chiede di aspettare: si riprova fra un secondo, non si rinuncia.
                    w.postDelayed(this, 1000L)
                    return
                }
                main.post { done(result) }
            }
        })
    }

    /** Sul thread del worker. Null = il gate chiede di aspettare: da riprovare. */
    private fun download(planId: Long, local: KmlFile.Ready?): KmlResult? {
        // Trimmed here, whereas both cycles receive prefs.authToken untrimmed.
        val token = prefs.authToken.trim()
        if (token.isEmpty()) return KmlResult.Failed(KmlFile.Problem.NO_KEY)

        val hint = keyHint()
        when (gate.verdict(token, KML_ROUTE, hint, SystemClock.elapsedRealtime())) {
            KeyGate.Block.WAIT_TRAFFIC -> return null
            KeyGate.Block.CLOSED -> return KmlResult.Failed(
                // La causa si legge da cio' che ha chiuso il gate.
                when (gate.closedBy) {
                    null -> KmlFile.Problem.NOT_ACTIVE
                    LinkError.PLAN -> KmlFile.Problem.NOT_PRO
                    else -> KmlFile.Problem.KEY_REFUSED
                },
            )
            KeyGate.Block.KEY_REFUSED -> return KmlResult.Failed(KmlFile.Problem.KEY_REFUSED)
            KeyGate.Block.NOT_PRO -> return KmlResult.Failed(KmlFile.Problem.NOT_PRO)
            null -> Unit
        }

        return try {
            val body = api.download(VolantisApi.kmlPath(planId), token, KmlFile.MAX_BYTES)
            val file = KmlFile.accept(body, planId)
            // The gate records success only after KmlFile.accept has taken the body, and the file
            // is written only after that.
            gate.accepted(token, KML_ROUTE)
            store(file, local = false)
        } catch (e: StatusException) {
            // Only UNAUTHORIZED and PLAN are reported to the gate; NOT_FOUND and other statuses
            // leave it unchanged.
            if (e.kind == LinkError.UNAUTHORIZED || e.kind == LinkError.PLAN) {
                gate.refused(token, KML_ROUTE, hint, SystemClock.elapsedRealtime(), e.kind)
            }
            val problem = KmlFile.problem(e, hint)
            // Il server dice che il piano non esiste piu': con la copia della sessione in mano
            // si salva quella, segnalata come locale. Ogni altro rifiuto resta un rifiuto.
            if (local != null && e.kind == LinkError.NOT_FOUND && problem == KmlFile.Problem.NOT_ACTIVE) {
                store(local, local = true)
            } else {
                KmlResult.Failed(problem)
            }
        }
    }

    /** Scrive sul thread chiamante: fuori dal main. */
    private fun store(file: KmlFile.Ready, local: Boolean): KmlResult =
        try {
            KmlResult.Saved(saveFile(file), local)
        } catch (e: Exception) {
            // Solo il nome della classe nel log.
            Log.e(TAG, "KML non salvato: ${e.javaClass.simpleName}")
            KmlResult.Failed(KmlFile.Problem.STORAGE, e.javaClass.simpleName)
        }

    /**
     * Dice se la nuvola c'e' ma e' troppo grande da disegnare; in quel caso
     * rilancia subito il ciclo.
     */
    fun mapTooLarge(): Boolean {
        val c = cycle ?: return false
        val tooLarge = c.tooLarge()
        // The next tick runs at once instead of after the poll delay.
        if (tooLarge) poke()
        return tooLarge
    }

    /** Punti appena scaricati, o null se il ciclo non c'e' o non li ha ancora. */
    val mapPoints: Int? get() = cycle?.points

    /** Riaccoda subito il tick, al posto di quello in attesa. */
    private fun poke() {
        val w = worker ?: return
        schedule(w, 0)
    }

    private fun schedule(w: Handler, delayMs: Long) {
        // Removes only the pending tick; KML runnables, queued without this token, stay in place.
        w.removeCallbacksAndMessages(tickToken)
        // postAtTime takes an uptimeMillis base, matching the clock the Handler schedules on.
        w.postAtTime(Tick(w), tickToken, SystemClock.uptimeMillis() + delayMs)
    }

    private fun step(w: Handler) {
        val c = cycle ?: return
        // Runs synchronously on the worker, so while it works the plans cycle and any queued KML
        // download wait on the same looper.
        val state = c.step(
            AirspaceCycle.Input(
                enabled = prefs.airspaceEnabled,
                token = prefs.authToken,
                position = OpsPosition.pick(testPosition, aircraft(), controller()),
                radiusM = prefs.airspaceRadiusKm * 1000,
                hint = keyHint(),
            ),
        )
        // A restart in the meantime also fails this check, because the new session has a different
        // handler.
        if (worker != w) return // servizio spento durante la richiesta: il risultato resta un fantasma
        publish(state)
    }

    private fun stepPlans(w: Handler) {
        val c = plansCycle ?: return
        // Uses the same position rule as step, re-evaluated here, so the two cycles can see
        // different points if a fix changes in between.
        val state = c.step(
            PlansCycle.Input(
                enabled = prefs.plansEnabled,
                token = prefs.authToken,
                // Lo stesso punto delle restrizioni.
                position = OpsPosition.pick(testPosition, aircraft(), controller()),
                serial = serial(),
                hint = keyHint(),
            ),
        )
        if (worker != w) return
        publishPlans(state)
    }

    private fun publish(s: AirspaceState) {
        airspace = s
        main.post {
            // Stesso ritratto: niente rerender.
            if (same(published, s)) return@post
            published = s
            for (l in listeners) l.onAirspace(s)
        }
    }

    private fun publishPlans(s: PlansState) {
        plans = s
        main.post {
            // Stesso ritratto: la mappa non ridisegna le route per niente.
            val last = publishedPlans
            // Fields outside these six can change without listeners being notified.
            if (last != null &&
                last.phase == s.phase &&
                last.answer == s.answer &&
                last.receivedWallMs == s.receivedWallMs &&
                last.failure == s.failure &&
                last.askedWithSerial == s.askedWithSerial &&
                last.askedWithPosition == s.askedWithPosition
            ) return@post
            publishedPlans = s
            for (l in plansListeners) l.onPlans(s)
        }
    }

    /**
     * Position is compared only by origin: a new point with the same origin, and no other field
     * changed, produces no notification.
     */
    private fun same(a: AirspaceState?, b: AirspaceState) =
        a != null && a.phase == b.phase && a.answer == b.answer &&
            a.receivedWallMs == b.receivedWallMs && a.radiusM == b.radiusM &&
            a.moved == b.moved && a.failure == b.failure &&
            a.position?.origin == b.position?.origin

    private inner class Tick(private val w: Handler) : Runnable {
        override fun run() {
            // A tick left over from an earlier session or after stop exits without stepping or
            // rescheduling.
            if (worker !== w) return
            // Le due catene non si toccano: il crash di una non deve saltare il turno dell'altra.
            try {
                // Each step has its own try so an exception in one still lets the other run this
                // turn.
                step(w)
            } catch (e: Exception) {
                Log.e(TAG, "ciclo delle restrizioni fallito: ${e.javaClass.simpleName}")
            }
            try {
                stepPlans(w)
            } catch (e: Exception) {
                Log.e(TAG, "ciclo dei piani fallito: ${e.javaClass.simpleName}")
            }
            // The next tick is queued 2000 ms after this one finishes, so slow steps lengthen the
            // real interval.
            if (worker === w) schedule(w, CYCLE_POLL_MS)
        }
    }

    companion object {
        private const val TAG = "OpsRepository"

        /**
         * Route key under which the gate tracks KML downloads.
         */
        private const val KML_ROUTE = "plans-kml"

        private const val CYCLE_POLL_MS = 2_000L
    }
}
