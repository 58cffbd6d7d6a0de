/*
 * Runs traffic polling on its own HandlerThread and hands each resulting TrafficState to listeners
 * on the main thread. start() creates the thread and posts tick. Each tick calls pollOnce(), which
 * reads the token and the aircraft, runs PollCycle and publishes the result, then reschedules
 * itself with the delay that PollCycle returns. stop() and retryNow() reset the cycle by posting
 * to the worker thread, so that thread alone touches it. fetchOnce() is a separate one-off read on
 * a plain Thread that rearms the loop when it succeeds.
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
 * Tiene il polling del traffico su Volantis in un thread a parte e pubblica
 * lo stato ai listener sul thread UI. Con la dimostrazione accesa la fonte è
 * il traffico simulato invece della rete.
 */
class TrafficRepository(
    private val prefs: AppPrefs,
    private val aircraftProvider: () -> OwnPosition?,
    private val serialProvider: () -> String? = { null },
) {

    /** Riceve lo stato del traffico, sempre sul thread UI. */
    interface Listener {
        fun onTrafficState(state: TrafficState)
    }

    companion object {
        private const val TAG = "TrafficRepository"

        /** Tempo massimo di traffico simulato consecutivo. */
        const val DEMO_MAX_MS = 30 * 60_000L
    }

    // Every listener callback and every onDemoChanged call goes through this handler, so callers
    // always get them on the main thread.
    private val main = Handler(Looper.getMainLooper())
    // Copy-on-write lets publish iterate on the main thread while other threads add or remove
    // listeners, and addIfAbsent stops a listener being notified twice.
    private val listeners = CopyOnWriteArrayList<Listener>()
    private val http = HttpTrafficSource()

    // L'aeromobile del colpo in corso, catturato una sola volta.
    @Volatile
    private var cycleAircraft: OwnPosition? = null

    // Traffico simulato attorno all'aeromobile del colpo in corso.
    private val demoSource = DemoTrafficSource({ cycleAircraft })

    // La fonte del ciclo: la dimostrazione prevale sulla rete.
    private val cycle = PollCycle { token, query ->
        if (demoMode) demoSource.read(token, query) else http.read(token, query)
    }

    // --- spina del ciclo ---
    private var thread: HandlerThread? = null

    // A null worker means stopped. tick and pollOnce check it again after their work so that a
    // stop during a poll neither rearms nor publishes.
    @Volatile
    private var worker: Handler? = null

    // Written by publish, which can run on the worker thread or the stop() caller, and read from
    // any thread.
    @Volatile
    var state: TrafficState = TrafficState.IDLE
        private set

    /** Traffico simulato acceso. */
    @Volatile
    private var demoMode = false

    /** Ultimo token visto: se cambia, il ciclo riparte da capo. */
    @Volatile
    private var appliedToken = ""

    // Read and written only inside pollOnce on the worker thread, so it is not volatile.
    private var errorLogged = false

    /** Notificato (sul main thread) al cambio di dimostrazione. */
    var onDemoChanged: ((Boolean) -> Unit)? = null

    /** Vero finché il ciclo è avviato. */
    val isRunning: Boolean get() = worker != null

    /** Accende/spegne il traffico simulato e ricomincia l'ascolto. */
    var demo: Boolean
        get() = demoMode
        set(on) {
            // Setting the current value returns false here, so it does not restart polling.
            if (!switchDemo(on)) return
            retryNow()
        }

    /** Cambia la sorgente senza riarmare. Vero se il modo è cambiato davvero. */
    private fun switchDemo(on: Boolean): Boolean {
        if (demoMode == on) return false
        // The demo source is reset on every real change, so each demo session starts from a fresh
        // source.
        demoSource.reset()
        demoMode = on
        Log.i(TAG, if (on) "dimostrazione accesa: traffico simulato"
                else "dimostrazione spenta")
        // Posted to the main thread because pollOnce can turn demo off from the worker thread.
        main.post {
            onDemoChanged?.invoke(on)
        }
        return true
    }

    fun addListener(l: Listener) {
        listeners.addIfAbsent(l)
    }

    fun removeListener(l: Listener) {
        listeners.remove(l)
    }

    /** Avvia il ciclo sul thread, se non è già in corso. */
    fun start() {
        if (worker != null) return
        val thread = HandlerThread("traffic-poll")
        thread.start()
        this.thread = thread
        val handler = Handler(thread.looper)
        worker = handler
        // Un token cambiato nelle preferenze riarma subito il ciclo.
        prefs.registerListener(prefsListener)
        // Parte subito, senza attesa.
        handler.post(tick)
        Log.i(TAG, "lettura di Volantis avviata, ogni "
                + prefs.pollIntervalMs + " ms")
    }

    /** Ferma il ciclo. */
    fun stop() {
        val w = worker ?: return
        prefs.unregisterListener(prefsListener)
        // Pending ticks and retry posts are dropped first. The reset is then queued on the worker,
        // and quitSafely still runs it because it is already due.
        w.removeCallbacksAndMessages(null)
        // Lo stato appartiene al thread del ciclo: si azzera lì, per
        // ripartire puliti.
        w.post { cycle.reset() }
        // Cleared before IDLE is published, so an in-flight pollOnce sees null and does not
        // overwrite IDLE.
        worker = null
        thread?.quitSafely()
        thread = null
        publish(TrafficState.IDLE)
        Log.i(TAG, "polling fermato")
    }

    /** Risveglia il ciclo e ritenta subito, da un ciclo azzerato. */
    fun retryNow() {
        val w = worker ?: return
        // Removing the queued tick keeps a single loop: the posted block resets the cycle and runs
        // tick, which schedules the next one.
        w.removeCallbacks(tick)
        w.post {
            cycle.reset()
            tick.run()
        }
    }

    /**
     * Un singolo tentativo di lettura fuori dal ciclo, per esaminare lo stato
     * di collegamento. Gira in un thread a parte e richiama dal thread UI con
     * la durata, la fotografia o l'errore; a lettura riuscita riarma il ciclo.
     */
    fun fetchOnce(callback: (Long, TrafficSnapshot?, StatusException?) -> Unit) {
        // Token, settings and aircraft are captured on the calling thread before the background
        // read starts.
        val token = prefs.authToken
        val settings = prefs.mergeSettings()
        val aircraft = aircraftProvider()
        Thread {
            val started = SystemClock.elapsedRealtime()
            try {
                val obj = http.read(token, PollCycle.query(aircraft, settings))
                val snapshot = StatusParser.parse(obj, System.currentTimeMillis())
                val elapsed = SystemClock.elapsedRealtime() - started
                main.post {
                    callback(elapsed, snapshot, null)
                    // After a good read the loop restarts from a reset cycle. retryNow does
                    // nothing if polling is stopped.
                    retryNow()
                }
            } catch (e: Exception) {
                val elapsed = SystemClock.elapsedRealtime() - started
                // Any other failure, such as a JSONException, becomes a NETWORK StatusException
                // carrying a described message.
                val se = e as? StatusException
                        ?: StatusException(LinkError.NETWORK,
                                HttpTrafficSource.describe(e), cause = e)
                main.post { callback(elapsed, null, se) }
            }
        }.start()
    }

    /** Scatto del cronometro: il ciclo gira fuori dal thread UI. */
    private val tick = object : Runnable {
        override fun run() {
            val w = worker ?: return // fermato nel frattempo: nessun giro in più
            val delay: Long = try {
                pollOnce()
            } catch (e: Exception) {
                // Una lettura storta non può uccidere il ciclo con
                // un'eccezione: si logga e si riprova.
                Log.e(TAG, "ciclo di lettura fallito: $e")
                // A failed poll waits the normal interval, not a cycle-chosen delay.
                prefs.pollIntervalMs.toLong()
            }
            // Un fermo fatto mentre il colpo eseguiva dice di no al riarmo.
            if (worker == w) {
                // This keeps at most one pending tick.
                w.removeCallbacks(this)
                w.postDelayed(this, delay)
            }
        }
    }

    // Un token nuovo nelle preferenze fa ritentare subito.
    private val prefsListener =
            SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                if (key == "auth_token" && prefs.authToken != appliedToken) {
                    retryNow()
                }
            }

    /** Un colpo di ciclo, sul thread del ciclo. @return il ritardo al prossimo. */
    private fun pollOnce(): Long {
        val token = prefs.authToken
        appliedToken = token
        // Tappo alla simulazione: oltre DEMO_MAX_MS si torna sulla rete.
        if (demoMode && demoSource.runningMs() > DEMO_MAX_MS) {
            if (switchDemo(false)) {
                cycle.reset()
            }
        }
        val aircraft = aircraftProvider()
        // Set before cycle.run so the demo source builds traffic around the same aircraft used in
        // the query.
        cycleAircraft = aircraft
        val result = cycle.run(token, aircraft, prefs.mergeSettings(),
                prefs.pollIntervalMs.toLong(), monoMs = SystemClock::elapsedRealtime,
                aircraftSerial = serialProvider())
        val error = result.state.link is LinkState.Error
        // Una voce sola, al varcare dell'errore: a ogni colpo seguente il
        // silenzio. Lo stato si pubblica comunque.
        if (error) {
            // A run of results error, error, ok, error logs twice: on the first error and on the
            // fourth result.
            if (!errorLogged) {
                errorLogged = true
                val err = result.state.link
                Log.w(TAG, "Volantis non leggibile: " + err.kind + " " + err.detail)
            }
        } else {
            errorLogged = false
        }
        // Niente pubblicazione da ciclo interrotto: stop() ha già pubblicato.
        if (worker != null) {
            publish(result.state)
        }
        // tick uses this delay to schedule the next poll.
        return result.delayMs
    }

    private fun publish(s: TrafficState) {
        // state changes at once on the calling thread, while listeners get the same value later on
        // the main thread.
        state = s
        main.post {
            for (l in listeners) l.onTrafficState(s)
        }
    }
}
