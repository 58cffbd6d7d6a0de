/*
 * Carries airspace restrictions and flight plans from OpsRepository into the FloatingPanel text
 * lines and onto the MapShapeLayer. attach subscribes to the repository and the preferences,
 * renders the current state at once and starts a pump on the main looper that runs every PUMP_MS
 * and re-reads the plans each time; detach undoes all of this and forgets every cached value.
 * Airspace and plan shapes are cached separately and are always sent together through draw. The
 * plan choice lives in the preferences and is reconciled with the current plans on every render,
 * and onPlans fires only when the resulting PlansPage differs from the last one.
 */
package ch.dravalix.volantisops.pilot.pilot

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import ch.dravalix.volantisops.pilot.core.AppPrefs
import ch.dravalix.volantisops.pilot.data.Airspace
import ch.dravalix.volantisops.pilot.data.AirspaceState
import ch.dravalix.volantisops.pilot.data.FlightPlan
import ch.dravalix.volantisops.pilot.data.LatLon
import ch.dravalix.volantisops.pilot.data.OpsRepository
import ch.dravalix.volantisops.pilot.data.PlansPhase
import ch.dravalix.volantisops.pilot.data.PlansState

/**
 * Porta lo stato delle restrizioni e dei piani volo nel pannello e sulla mappa.
 *
 * Vive dall'[attach] al [detach].
 */
class OpsPresenter(
    private val prefs: AppPrefs,
    private val repository: OpsRepository,
    private val panel: FloatingPanel,
    private val shapes: MapShapeLayer,
    private val labels: OpsLabels,
    private val isConnected: () -> Boolean,
    private val aircraft: () -> LatLon?,
    private val flying: () -> Boolean,
    private val today: () -> String,
) : OpsRepository.Listener, OpsRepository.PlansListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    private val main = Handler(Looper.getMainLooper())
    /**
     * Guards both ways: repeated attach or detach calls do nothing, and the pump and renderPlans
     * stop once it is false.
     */
    private var attached = false

    /** La zona ora disegnata sulla mappa — per non ridisegnarla a ogni aggiornamento. */
    private var drawnAirspace: Airspace? = null
    /**
     * The canTouch value the current airspace shapes were built with; the pump compares it with
     * the live value to know when to rebuild them.
     */
    private var drawnTouch = false
    private var airspaceShapes: List<MapShapes.Shape> = emptyList()

    /** Il piano ora disegnato sulla mappa. */
    private var drawnPlan: FlightPlan? = null
    /**
     * Kept apart from airspaceShapes so either can change alone; draw merges both lists, so
     * updating one resends both.
     */
    private var planShapes: List<MapShapes.Shape> = emptyList()

    /** L'ultimo piano scelto, con il suo `id` e il suo nome, per nominarlo se poi cade. */
    private var chosenId: Long? = null
    private var chosenName: String? = null

    /** Chi era il piano registrato quando la sua pubblicazione è caduta, se è caduta adesso. */
    private var dropped: String? = null

    /** La pagina letta per ultima, per non dirle due volte la stessa cosa. */
    private var page: PlansPage? = null

    /**
     * Riceve la pagina dei piani quando cambia: la vista del piano e il nome di chi è caduto
     * (`null` quando non è caduto nessuno).
     */
    var onPlans: ((PlansPage) -> Unit)? = null

    /**
     * renderPlans catches its own exceptions, so the repost at the end is reached even when a
     * drawing step fails, keeping one run per PUMP_MS while attached.
     */
    private val pump = object : Runnable {
        override fun run() {
            // A run that arrives after detach returns without reposting, which ends the loop.
            if (!attached) return
            try {
                // Fa avanzare il disegno della mappa.
                shapes.pump()
                // Se la capacità di tocco è cambiata, la zona va ridisegnata.
                if (drawnAirspace != null && shapes.canTouch() != drawnTouch) {
                    // redrawAirspace stores the new canTouch value, so the mismatch clears after a
                    // single rebuild.
                    redrawAirspace()
                }
            } catch (e: Exception) {
                // Il passo si ripete da solo: un colpo mancato si riprende col prossimo.
                Log.e(TAG, "passo del disegno fallito: $e")
            }
            // I piani si rileggono a ogni giro.
            renderPlans(repository.plans)
            main.postDelayed(this, PUMP_MS)
        }
    }

    /** Si iscrive al repository e alle preferenze, disegna lo stato attuale e avvia il giro. */
    fun attach() {
        if (attached) return
        // Must be set before renderPlans below, which returns at once while attached is false.
        attached = true
        repository.addListener(this)
        repository.addPlansListener(this)
        prefs.registerListener(this)
        render(repository.airspace)
        renderPlans(repository.plans)
        // The first pump runs only after PUMP_MS; the two renders above cover the start.
        main.postDelayed(pump, PUMP_MS)
    }

    /**
     * Da chiamare appena questa pagina non è più la sorgente: smette di ascoltare e di girare, e
     * dimentica quanto disegnato.
     */
    fun detach() {
        if (!attached) return
        attached = false
        main.removeCallbacks(pump)
        repository.removeListener(this)
        repository.removePlansListener(this)
        prefs.unregisterListener(this)
        drawnAirspace = null
        airspaceShapes = emptyList()
        drawnTouch = false
        drawnPlan = null
        planShapes = emptyList()
        chosenId = null
        chosenName = null
        dropped = null
        // With page reset to null, the first plans render after a new attach always reaches
        // onPlans.
        page = null
    }

    override fun onAirspace(state: AirspaceState) {
        // Updates are dropped while disconnected, although the pump still re-reads the plans every
        // PUMP_MS.
        if (isConnected()) render(state)
    }

    override fun onPlans(state: PlansState) {
        if (isConnected()) renderPlans(state)
    }

    override fun onSharedPreferenceChanged(sp: SharedPreferences?, key: String?) {
        // Il disegno delle zone si accende e si spegne con questa preferenza.
        if (key == AppPrefs.KEY_AIRSPACE_MAP && isConnected()) render(repository.airspace)
    }

    /** Salva la scelta del piano per il giorno corrente e ridisegna subito. */
    fun choosePlan(planId: Long?) {
        if (!attached) return
        val state = repository.plans
        // Cleared before saving, so a fresh pick does not carry the name of an earlier dropped
        // plan; renderPlans then settles the new choice at once.
        dropped = null
        val choice = PlanView.Choice(planId, PlanView.day(state, today()))
        prefs.planChoice = choice.store()
        renderPlans(state)
    }

    /** Traduce il dato nel foglio e sulla mappa. */
    private fun render(state: AirspaceState) {
        try {
            val view = AirspaceView.of(state)
            panel.setAirspace(labels.zoneLine(view), labels.dabsLine(view))

            // Le zone si disegnano solo se la preferenza lo consente.
            val answer = if (prefs.airspaceMapEnabled) state.answer else null
            // Compared by equality, so the map is rebuilt only when the answer changes, while the
            // panel text above is set every time.
            if (answer != drawnAirspace) {
                drawnAirspace = answer
                redrawAirspace()
            }
        } catch (e: Exception) {
            Log.e(TAG, "aggiornamento delle restrizioni fallito: $e")
        }
    }

    companion object {
        private const val TAG = "OpsPresenter"

        /** Ogni quanto gira il passo del disegno. */
        private const val PUMP_MS = 2_000L
    }

    private fun renderPlans(state: PlansState) {
        // Dopo il detach non si disegna più.
        if (!attached) return
        try {
            val today = today()
            // Se la scelta salvata non vale più oggi, la si corregge e si ricorda quale piano è
            // caduto.
            val choice = PlanView.Choice.parse(prefs.planChoice)
            val settled = PlanView.settle(choice, state, today)
            if (settled.choice != choice) {
                // Example: if plan 42 named Nord was the last one chosen and settle drops 42,
                // dropped becomes Nord; if it drops 7 instead, dropped becomes n. 7.
                settled.droppedPlanId?.let { id ->
                    // Il nome si usa solo se appartiene al piano caduto.
                    dropped = chosenName?.takeIf { chosenId == id } ?: "n. $id"
                }
                // Writing the settled choice back means the next render starts from it rather than
                // from the stale one.
                prefs.planChoice = settled.choice?.store().orEmpty()
            }

            val view = PlanView.of(state, settled.choice, aircraft(), flying())

            // Ricorda il piano scelto, per nominarlo se poi cade; un piano solo proposto non conta.
            val selection = view.selection
            // Proposed selections are skipped, so chosenId and chosenName keep the last plan that
            // was actually chosen.
            if (selection is PlanView.Selection.Chosen && !selection.proposed) {
                chosenId = selection.plan.id
                chosenName = selection.plan.name
            }
            // A piani spenti non si segnala nessun piano caduto.
            if (state.phase == PlansPhase.OFF) dropped = null

            panel.setPlan(labels.planLine(view))

            // Sulla mappa finisce la scelta, mai l'elenco.
            val chosen = view.chosen
            // Only the chosen plan's shapes go on the map; a null choice clears them.
            if (chosen != drawnPlan) {
                drawnPlan = chosen
                planShapes = chosen?.let { MapShapes.plan(it) } ?: emptyList()
                draw()
            }

            // Solo quando la pagina ha davvero qualcosa di nuovo.
            val next = PlansPage(view, dropped)
            // PlansPage is a data class, so an equal view and dropped name suppress the callback
            // even though the pump calls this every two seconds.
            if (next != page) {
                page = next
                onPlans?.invoke(next)
            }
        } catch (e: Exception) {
            Log.e(TAG, "aggiornamento dei piani fallito: $e")
        }
    }

    /** Quel che la pagina dei piani mostra: la vista e il piano caduto, se c'è. */
    data class PlansPage(val view: PlanView.View, val dropped: String?) {
        companion object {
            /**
             * A ready-made page for the plans-off state, with no choice, no aircraft position and
             * not flying.
             */
            val OFF = PlansPage(PlanView.of(PlansState.OFF, null, null, false), null)
        }
    }

    private fun redrawAirspace() {
        val answer = drawnAirspace
        drawnTouch = shapes.canTouch()
        airspaceShapes = answer?.let { MapShapes.airspace(it, drawnTouch) } ?: emptyList()
        draw()
    }

    /** Disegna la zona e il piano in un colpo solo. */
    private fun draw() {
        shapes.show(MapShapes.together(airspaceShapes, planShapes))
    }
}
