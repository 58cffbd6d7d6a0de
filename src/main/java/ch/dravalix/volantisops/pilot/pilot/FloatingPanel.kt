/*
 * Draws a compact traffic window in the host app's floating box through the shared
 * RemoteViewHelper, then keeps it current by pushing single property changes to view ids instead
 * of redrawing. build() creates every view once, records its id and seeds the visibility cache.
 * update(), setNotice(), setAirspace(), setPlan() and setAlarm() then write only differences
 * through setText, setColor and setVisible. Extra lines and the alarm are stored even while
 * unbuilt and replayed by build(). remove() and reset() drop ids and caches via forget(), and only
 * reset() also forgets the stored lines and alarm.
 */
package ch.dravalix.volantisops.pilot.pilot

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT

import ch.dravalix.volantisops.pilot.R
import ch.dravalix.volantisops.pilot.core.AppPrefs
import ch.dravalix.volantisops.pilot.core.Geo
import ch.dravalix.volantisops.pilot.data.Feed
import ch.dravalix.volantisops.pilot.data.OwnSource
import ch.dravalix.volantisops.pilot.data.TrafficState
import ch.dravalix.volantisops.pilot.data.TrafficView

import dji.open.pilot.base.ui.model.FontStyleType
import dji.open.pilot.base.ui.model.RemoteViewProperty
import dji.open.pilot.base.ui.model.ShapeDescriptor
import dji.open.pilot.base.ui.model.VisibilityType
import dji.open.pilot.base.ui.model.WidgetLayoutParam
import dji.v5.ux.remoteview.RemoteButton
import dji.v5.ux.remoteview.RemoteViewHelper
import dji.v5.ux.util.RemoteViewColors

/**
 * Finestra flottante dentro la GO app, costruita con il [RemoteViewHelper] della floating box:
 * titolo e stato del feed, riga di allarme, righe dei bersagli, colonna "OWN", righe extra
 * (zona, DABS, piano), avviso e pulsanti (AR/mappa/suono e apri app) che chiamano [Actions].
 *
 * Il build del layout e' difensivo (try/catch): un errore nel disegno non deve far cadere il resto.
 * Dopo il build i pezzi si aggiornano con `updateView(...)`, senza ricostruire la finestra.
 */
class FloatingPanel(
    private val context: Context,
    private val prefs: AppPrefs,
    private val actions: Actions,
) {
    /**
     * Called by the four buttons; every call is posted to the main-thread handler, so it runs on
     * the main looper and not synchronously inside the click listener.
     */
    interface Actions {
        fun onToggleAr()
        fun onToggleMap()
        fun onToggleSound()
        fun onOpenApp()
    }

    /**
     * smallButton posts every click here.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Shared helper for the floating box; clearLayout() on it wipes the previous drawing, so
     * build() and remove() call it before anything else.
     */
    private val helper: RemoteViewHelper = RemoteViewHelper.floatingBoxHelper

    // Id delle viste remote: stato, colonna "OWN", righe bersaglio, avviso, allarme, righe extra, pulsanti.
    private var statusId: String? = null
    private var ownId: String? = null
    /**
     * Ids of the MAX_ROWS target rows in screen order; in update(), row i shows either reason slot
     * i or target i. Emptied by forget() and refilled by build().
     */
    private val rowIds = ArrayList<String>()
    private var noticeId: String? = null
    private var alarmId: String? = null
    /**
     * Indexed by LINE_ZONE, LINE_DABS and LINE_PLAN; a null entry makes applyExtra return without
     * touching anything.
     */
    private val extraIds = arrayOfNulls<String>(EXTRA_LINES)
    /**
     * Kept so refreshToggles can repaint them; the open-app button is not kept because its look
     * never changes.
     */
    private var arBtn: RemoteButton? = null
    private var mapBtn: RemoteButton? = null
    private var soundBtn: RemoteButton? = null
    /**
     * Gate for the public updaters: false before build(), after a failed build, after remove() and
     * after reset(), and they then return early.
     */
    private var isBuilt = false

    /** True dopo che il layout e' stato disegnato senza errori. */
    fun isBuilt(): Boolean = isBuilt

    /** Disegna la finestra. Chiamabile piu' volte: pulisce il layout precedente prima. */
    fun build() {
        // A single try covers the whole build, so any helper failure leaves isBuilt false and
        // later updaters do nothing.
        try {
            helper.clearLayout()
            helper.setPageLayoutParamWrapContent()
            // Must run before any view is created: it empties the caches, so the lastVisible seeds
            // written below survive and no entry points at an id from the old window.
            forget() // niente id della finestra vecchia mentre si costruisce la nuova

            // Dimensioni: 0 = larghezza dal peso.
            val root = helper.createLinearLayoutVertical()
            root.setWidth(MATCH_PARENT)
            root.setHeight(WRAP_CONTENT)
            root.setPadding(4, 2, 4, 4)
            root.addToRoot(null)

            // Titolo + stato del feed.
            val header = helper.createLinearLayoutHorizontal()
            header.setWidth(MATCH_PARENT)
            header.setHeight(WRAP_CONTENT)
            root.addToRemote(header, pad(0))

            header.addToRemote(
                helper.createText().apply {
                    setTextByResId(R.string.fb_title)
                    setWidth(0)
                    setHeight(WRAP_CONTENT)
                    setTextSize(12f)
                    setFontStyle(FontStyleType.BOLD)
                    setTextColor(RemoteViewColors.WHITE)
                    setSingleLine(true)
                },
                weight(),
            )

            // Its id is never seeded in lastText or lastColor, so the first update() always pushes
            // both text and colour.
            val status = helper.createText()
            status.setText(context.getString(R.string.fb_waiting))
            status.setWidth(WRAP_CONTENT)
            status.setHeight(WRAP_CONTENT)
            status.setTextSize(11f)
            status.setTextColor(RemoteViewColors.WHITE_60)
            status.setSingleLine(true)
            header.addToRemote(status, pad(2))
            statusId = status.id

            // Riga di allarme: nascosta di default, compare/scompare con updateView senza
            // ricostruire la finestra: lastVisible evita di chiamare updateView se lo stato e' uguale.
            val alarmText = helper.createText()
            alarmText.setText("")
            alarmText.setWidth(MATCH_PARENT)
            alarmText.setHeight(WRAP_CONTENT)
            alarmText.setTextSize(12f)
            alarmText.setFontStyle(FontStyleType.BOLD)
            alarmText.setTextColor(RemoteViewColors.WHITE)
            alarmText.setSingleLine(true)
            alarmText.setVisibility(VisibilityType.GONE)
            root.addToRemote(alarmText, pad(2))
            alarmId = alarmText.id
            // Seeding false matches the GONE set above, so a later setVisible(false) is skipped
            // and only setVisible(true) reaches updateView; rows, extra lines and the notice are
            // seeded the same way.
            lastVisible[alarmText.id] = false

            // Righe dei bersagli.
            val listBox = helper.createLinearLayoutVertical()
            listBox.setWidth(MATCH_PARENT)
            listBox.setHeight(WRAP_CONTENT)
            listBox.setPadding(4, 2, 4, 2)
            val bg = ShapeDescriptor.Builder()
                .fillColor(RemoteViewColors.WHITE_08)
                .cornerRadius(4f)
                .build()
            listBox.setBackgroundShape(bg)
            root.addToRemote(listBox, pad(2))

            // Rows are created only here, so the count is fixed: with 10 targets update() lists
            // the first 8 while the status still counts 10.
            repeat(MAX_ROWS) {
                val row = helper.createText()
                row.setText("")
                row.setWidth(MATCH_PARENT)
                row.setHeight(WRAP_CONTENT)
                row.setTextSize(12f)
                row.setTextColor(RemoteViewColors.WHITE)
                row.setSingleLine(true)
                row.setVisibility(VisibilityType.GONE)
                listBox.addToRemote(row, pad(1))
                rowIds.add(row.id)
                lastVisible[row.id] = false
            }

            // Colonna "OWN": da dove viene la posizione del proprio mezzo, aggiornata dal feed.
            val own = helper.createText()
            own.setText("")
            own.setWidth(MATCH_PARENT)
            own.setHeight(WRAP_CONTENT)
            own.setTextSize(10f)
            own.setTextColor(RemoteViewColors.WHITE_60)
            own.setSingleLine(true)
            root.addToRemote(own, pad(2))
            ownId = own.id

            // Righe extra in ordine fisso (zona / DABS / piano): nascoste finche' non c'e' nulla
            // da dire, poi compaiono/scompaiono con updateView come le righe bersaglio.
            extraIds.indices.forEach { i ->
                val extra = helper.createText()
                extra.setText("")
                extra.setWidth(MATCH_PARENT)
                extra.setHeight(WRAP_CONTENT)
                extra.setTextSize(11f)
                extra.setTextColor(RemoteViewColors.WHITE)
                extra.setSingleLine(true)
                extra.setVisibility(VisibilityType.GONE)
                root.addToRemote(extra, pad(2))
                // Slot i on screen corresponds to LINE_* index i, so the lines appear in zone,
                // DABS, plan order.
                extraIds[i] = extra.id
                lastVisible[extra.id] = false
            }

            // Avviso: compare/scompare con updateView (non ricostruisce la finestra).
            val notice = helper.createText()
            notice.setText("")
            notice.setWidth(MATCH_PARENT)
            notice.setHeight(WRAP_CONTENT)
            notice.setTextSize(10f)
            notice.setTextColor(RemoteViewColors.ORANGE_PRIMARY)
            notice.setSingleLine(true)
            notice.setVisibility(VisibilityType.GONE)
            root.addToRemote(notice, pad(2))
            noticeId = notice.id
            lastVisible[notice.id] = false

            // Pulsanti stato/azione.
            val buttons = helper.createLinearLayoutHorizontal()
            buttons.setWidth(MATCH_PARENT)
            buttons.setHeight(WRAP_CONTENT)
            root.addToRemote(buttons, pad(2))

            // Initial colours come from prefs at build time; a click only notifies Actions, so a
            // toggle changed later shows only after refreshToggles().
            val ar = smallButton(R.string.fb_ar, prefs.arEnabled) { actions.onToggleAr() }
            buttons.addToRemote(ar, weight())
            arBtn = ar
            val map = smallButton(R.string.fb_map, prefs.mapEnabled) { actions.onToggleMap() }
            buttons.addToRemote(map, weight())
            mapBtn = map
            val sound = smallButton(R.string.fb_sound, prefs.soundEnabled) { actions.onToggleSound() }
            buttons.addToRemote(sound, weight())
            soundBtn = sound
            // Painted as on permanently and not stored anywhere.
            buttons.addToRemote(
                smallButton(R.string.fb_open_app, true) { actions.onOpenApp() },
                weight(),
            )

            // Set before replaying: applyExtra and applyAlarm now find their ids, so lines and an
            // alarm set before build() appear right away.
            isBuilt = true
            extraIds.indices.forEach { applyExtra(it) }
            applyAlarm()
            Log.i(TAG, "finestra flottante disegnata")
        } catch (e: Exception) {
            // Mai lasciare che un layout sbagliato impedisca al resto del plugin di caricarsi.
            Log.e(TAG, "disegno della finestra flottante fallito: $e")
            isBuilt = false
        }
    }

    /** Aggiorna stato, colonna "OWN" e righe dei bersagli. No-op se non costruita. */
    fun update(state: TrafficState) {
        // Unlike extra lines and the alarm, traffic state is not stored, so a state sent before
        // build() is lost and has to be sent again.
        if (!isBuilt) return
        val feed = Feed.of(state)
        // Monitoraggio spento dall'utente: non e' un guasto, va detto cosi'.
        val monitoringOff = feed == Feed.WAITING && !prefs.monitoringEnabled
        val base = when (feed) {
            Feed.WAITING -> context.getString(if (monitoringOff) R.string.fb_monitoring_off else R.string.fb_waiting)
            Feed.STALE -> context.getString(R.string.fb_stale)
            Feed.DOWN -> context.getString(R.string.fb_error)
            Feed.REFUSED -> context.getString(R.string.fb_error_config)
            Feed.NO_RECEIVER -> context.getString(R.string.fb_no_receiver)
            // Size is passed twice: once to pick the plural form, once as the format argument,
            // e.g. 3 targets gives the plural text filled with 3.
            Feed.LIVE -> if (state.targets.isEmpty()) {
                context.getString(R.string.fb_no_targets)
            } else {
                context.resources.getQuantityString(
                    R.plurals.fb_targets, state.targets.size, state.targets.size,
                )
            }
        }
        // Senza collegamento o con dati vecchi lo stato cambia colore.
        val demo = Labels.isDemo(state)
        // Colour precedence: blind or off wins over stale or demo, so a demo state on a blind feed
        // gets COLOR_BLIND. Demo wraps the base text in the fb_demo_status format.
        statusId?.let { id ->
            setText(id, if (demo) context.getString(R.string.fb_demo_status, base) else base)
            setColor(
                id,
                when {
                    feed.blind || monitoringOff -> COLOR_BLIND
                    feed == Feed.STALE || demo -> COLOR_STALE
                    else -> RemoteViewColors.WHITE_60
                },
            )
        }

        // Feed cieco e nessun bersaglio: le prime righe dicono il motivo invece di "no traffic" muto.
        val slots: List<Pair<String, Int>> = when {
            (feed.blind || monitoringOff) && state.targets.isEmpty() ->
                listOf(
                    context.getString(R.string.fb_blind) to COLOR_BLIND,
                    Labels.feedReason(context, state, feed) to COLOR_STALE,
                )
            else -> emptyList()
        }
        // Slots exist only when targets is empty, so rows 0 and 1 show the reason and the rest
        // hide; with 3 live targets rows 0 to 2 show targets coloured by ArTrafficLayer.colorFor
        // and rows 3 to 7 hide.
        rowIds.forEachIndexed { i, id ->
            val slot = slots.getOrNull(i)
            val target = state.targets.getOrNull(i)
            when {
                slot != null -> { setText(id, slot.first); setColor(id, slot.second); setVisible(id, true) }
                target != null -> { setText(id, rowText(target)); setColor(id, ArTrafficLayer.colorFor(target)); setVisible(id, true) }
                else -> setVisible(id, false)
            }
        }
        // The own line is never hidden; only its text switches between AIRCRAFT and NONE.
        val ownText = when (state.ownSource) {
            OwnSource.AIRCRAFT -> context.getString(R.string.fb_own_aircraft)
            OwnSource.NONE -> context.getString(R.string.fb_own_none)
        }
        ownId?.let { setText(it, ownText) }
    }

    /** Mostra l'avviso; null o vuoto lo nasconde. No-op se non costruita. */
    fun setNotice(text: String?) {
        // The notice is not stored, so calls made before build() or after remove() are lost.
        if (!isBuilt) return
        val id = noticeId ?: return
        // Whitespace-only text counts as empty. Hiding leaves the text cache intact, so showing
        // the same text again only flips visibility.
        if (!text.isNullOrBlank()) {
            setText(id, text)
            setVisible(id, true)
        } else {
            setVisible(id, false)
        }
    }

    // null = riga nascosta.
    private val extraLines: Array<OpsLabels.Line?> = arrayOfNulls(EXTRA_LINES)

    /** Righe zona e DABS con colore dal tono. No-op se non sono cambiate. */
    fun setAirspace(zone: OpsLabels.Line?, dabs: OpsLabels.Line?) {
        // Each line is compared separately, so an unchanged zone costs nothing while a new DABS
        // line is still pushed.
        setExtra(LINE_ZONE, zone)
        setExtra(LINE_DABS, dabs)
    }

    /** Riga del piano di volo. */
    fun setPlan(line: OpsLabels.Line?) {
        setExtra(LINE_PLAN, line)
    }

    /**
     * Blank text becomes null and hides the line; e.g. a zone line of spaces sent while the zone
     * is already hidden changes nothing.
     */
    private fun setExtra(index: Int, line: OpsLabels.Line?) {
        val next = line?.takeIf { it.text.isNotBlank() }
        if (extraLines[index] == next) return
        extraLines[index] = next
        // Prima del build la riga viene solo memorizzata: build() la applica.
        if (!isBuilt) return
        // A failure is logged for that one line and not thrown, so the caller and the other lines
        // carry on.
        try {
            applyExtra(index)
        } catch (e: Exception) {
            Log.w(TAG, "riga $index della finestra flottante: $e")
        }
    }

    /**
     * Used by build() for all three lines and by setExtra for one. Tone picks the colour: NORMAL
     * white, ATTENTION orange, DIM dimmed white.
     */
    private fun applyExtra(index: Int) {
        val id = extraIds[index] ?: return
        val line = extraLines[index]
        if (line == null) {
            setVisible(id, false)
            return
        }
        setText(id, line.text)
        setColor(
            id,
            when (line.tone) {
                OpsLabels.Tone.NORMAL -> RemoteViewColors.WHITE
                OpsLabels.Tone.ATTENTION -> RemoteViewColors.ORANGE_PRIMARY
                OpsLabels.Tone.DIM -> RemoteViewColors.WHITE_60
            },
        )
        setVisible(id, true)
    }

    /** Riga di allarme col proprio colore; null la nasconde. No-op se non cambia nulla. */
    fun setAlarm(next: Alarm?) {
        // Alarm is a data class, so a new instance with the same text and colour counts as
        // unchanged. The value is stored even while not built.
        if (alarm == next) return
        alarm = next
        if (!isBuilt) return
        try {
            applyAlarm()
        } catch (e: Exception) {
            Log.w(TAG, "riga di allarme della finestra flottante: $e")
        }
    }

    /**
     * Survives remove(), so the next build() shows it again; only reset() clears it.
     */
    private var alarm: Alarm? = null

    /**
     * Text and colour are written before visibility, so the row appears with its new content.
     */
    private fun applyAlarm() {
        val id = alarmId ?: return
        val a = alarm
        if (a == null) {
            setVisible(id, false)
        } else {
            setText(id, a.text)
            setColor(id, a.color)
            setVisible(id, true)
        }
    }

    /** Allineata ai toggle attuali (chiamare per riflettere cambi fatti altrove). */
    fun refreshToggles() {
        // Prefs are read at call time; paint only sets the button's properties, and syncToRemote
        // is then called on each one.
        if (!isBuilt) return
        arBtn?.let { paint(it, prefs.arEnabled); it.syncToRemote() }
        mapBtn?.let { paint(it, prefs.mapEnabled); it.syncToRemote() }
        soundBtn?.let { paint(it, prefs.soundEnabled); it.syncToRemote() }
    }

    /** Rimuove la finestra. */
    fun remove() {
        // Stored extra lines and alarm are kept, so a later build() shows them again.
        if (!isBuilt) return
        try {
            // A failed clearLayout is only logged; forget() and isBuilt = false still run, so this
            // object treats the window as gone.
            helper.clearLayout()
        } catch (e: Exception) {
            Log.w(TAG, "clearLayout: $e")
        }
        forget()
        isBuilt = false
    }

    /** Riparte da zero, dimenticando anche righe extra e allarme. */
    fun reset() {
        // Does not touch the helper; the next build() starts with clearLayout.
        forget()
        extraLines.fill(null)
        alarm = null
        isBuilt = false
    }

    /**
     * Drops ids, button handles and caches but not extraLines or alarm, which build() replays.
     */
    private fun forget() {
        statusId = null
        ownId = null
        noticeId = null
        alarmId = null
        extraIds.fill(null)
        rowIds.clear()
        lastText.clear()
        lastColor.clear()
        lastVisible.clear()
        arBtn = null
        mapBtn = null
        soundBtn = null
    }

    // ----- cache stato vista -------------------------------------------------------------------
    // Ultimo valore scritto per ogni vista: updateView viene chiamato solo sulle differenze.
    private val lastText = HashMap<String, String>()
    /**
     * Keyed by view id; forget() empties all three, so a rebuilt window starts with empty caches.
     */
    private val lastColor = HashMap<String, Int>()
    private val lastVisible = HashMap<String, Boolean>()

    /**
     * Builds e.g. glyph, optional company tag, label, distance with compass sector, relative
     * height and trend arrow, then "!" for an emergency; fields are separated by two spaces.
     */
    private fun rowText(v: TrafficView): String {
        val t = v.target
        val s = StringBuilder()
        s.append(Labels.glyph(t.kind)).append(' ')
        if (v.isCompany) s.append(Labels.companyTag(context)).append(' ')
        s.append(t.label)
        // Distanza + direzione (8 settori) + quota relativa + tendenza.
        v.distM?.let {
            s.append("  ").append(Geo.formatDistance(it))
            // La direzione compare solo insieme alla distanza.
            v.bearingDeg?.let { b -> s.append(' ').append(Geo.compass8(b)) }
        }
        // A missing relative height shows UNKNOWN_DELTA rather than dropping the field.
        s.append("  ").append(Labels.vertical(v))
        t.vrateMps?.let { s.append(' ').append(Geo.trendArrow(it)) }
        if (t.emergency) s.append("  !")
        return s.toString()
    }

    /** Testo e colore della riga di allarme. */
    data class Alarm(val text: String, val color: Int)

    /**
     * The cache is written only after updateView returns, so an update that throws is tried again
     * on the next call.
     */
    private fun setText(id: String, text: String) {
        if (lastText[id] == text) return
        helper.updateView(id, RemoteViewProperty.TEXT, text)
        lastText[id] = text
    }

    private fun setColor(id: String, color: Int) {
        // updateView prende il colore come stringa.
        if (lastColor[id] != color) {
            // The colour Int is sent as its decimal string.
            helper.updateView(id, RemoteViewProperty.TEXT_COLOR, color.toString())
            lastColor[id] = color
        }
    }

    private fun setVisible(id: String, visible: Boolean) {
        if (lastVisible[id] == visible) return
        helper.updateView(id, RemoteViewProperty.VISIBILITY, (if (visible) View.VISIBLE else View.GONE).toString())
        lastVisible[id] = visible
    }

    // ----- builder ---------------------------------------------------------------------------

    private fun smallButton(textResId: Int, on: Boolean, onClick: () -> Unit): RemoteButton {
        // Width 0 combined with weight() makes the four buttons share the row equally; the height
        // is fixed at 28.
        val b = helper.createButton()
        b.setTextByResId(textResId)
        b.setWidth(0)
        b.setHeight(28)
        b.setTextSize(10f)
        b.setSingleLine(true)
        b.setFontStyle(FontStyleType.BOLD)
        paint(b, on)
        // Posting instead of calling directly moves the Actions callback onto the main thread.
        b.setOnClickListener { main.post(onClick) }
        return b
    }

    private fun paint(b: RemoteButton, on: Boolean) {
        b.setTextColor(if (on) RemoteViewColors.WHITE else RemoteViewColors.WHITE_60)
        // A new shape is built on every paint, so on and off each get their own fill.
        val bg = ShapeDescriptor.Builder()
            .fillColor(if (on) RemoteViewColors.BLUE_PRIMARY else RemoteViewColors.WHITE_20)
            .cornerRadius(4f)
            .build()
        b.setBackgroundShape(bg)
    }

    /**
     * pad(0) leaves the margin unset instead of writing zeros.
     */
    private fun pad(all: Int): WidgetLayoutParam {
        val p = WidgetLayoutParam()
        if (all > 0) p.setMargin(all, all, all, all)
        return p
    }

    /**
     * Weight 1 with a margin of 2 on every side.
     */
    private fun weight(): WidgetLayoutParam {
        val p = WidgetLayoutParam()
        p.setWeight(1f)
        p.setMargin(2, 2, 2, 2)
        return p
    }

    companion object {
        private const val TAG = "FloatingPanel"

        /** Max righe bersaglio mostrate. */
        const val MAX_ROWS = 8

        // Righe extra, una ciascuna, in ordine fisso.
        private const val EXTRA_LINES = 3
        /**
         * Indices into both extraIds and extraLines.
         */
        private const val LINE_ZONE = 0
        private const val LINE_DABS = 1
        private const val LINE_PLAN = 2

        // Colori dai livelli di ArTrafficLayer.
        private val COLOR_STALE = ArTrafficLayer.levelColor(2) // dati invecchiati
        /**
         * Levels 2 and 3 of ArTrafficLayer, read once when the companion object is initialised.
         */
        private val COLOR_BLIND = ArTrafficLayer.levelColor(3) // cieco: errore/rifiuto
    }
}
