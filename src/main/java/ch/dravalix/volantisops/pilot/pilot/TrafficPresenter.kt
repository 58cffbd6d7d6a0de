/*
 * Passes each traffic update on to the alerts, the video display, the panel, the map and the AR
 * layer, and reacts to preference changes. attach() registers the presenter with both the
 * repository and the preferences, and detach() removes it from both. Both callbacks do nothing
 * while isConnected() returns false. Inside onTrafficState the alerts and video come first, in
 * their own try block, so a failure there is logged and the views still update.
 */
package ch.dravalix.volantisops.pilot.pilot

import android.content.SharedPreferences
import android.util.Log
import ch.dravalix.volantisops.pilot.core.AppPrefs
import ch.dravalix.volantisops.pilot.data.TrafficRepository
import ch.dravalix.volantisops.pilot.data.TrafficState

/**
 * Distributore del traffico per tutti i sottosistemi della sessione pilota.
 *
 * Riceve ogni aggiornamento dal repository e lo smista a pannello, mappa,
 * vista AR, allarmi e cruscotto video; reagisce inoltre ai cambi delle
 * preferenze. Riceve le istanze gia pronte.
 */
class TrafficPresenter(
    private val prefs: AppPrefs,
    private val repository: TrafficRepository,
    private val panel: FloatingPanel,
    private val arLayer: ArTrafficLayer,
    private val mapLayer: MapTrafficLayer,
    private val alerts: AlertCenter,
    private val video: VideoAlertLayer,
    /** Vero mentre la sessione e connessa. */
    private val isConnected: () -> Boolean,
    /** Testo di avviso da mostrare sul pannello. */
    private val notice: () -> String,
) : TrafficRepository.Listener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Makes repeated attach() or detach() calls harmless, so the listeners are never registered or
     * removed twice.
     */
    private var attached = false

    /** Si iscrive a traffico e preferenze. */
    fun attach() {
        if (attached) return
        attached = true
        repository.addListener(this)
        prefs.registerListener(this)
    }

    /** Si disiscrive da traffico e preferenze. */
    fun detach() {
        if (!attached) return
        attached = false
        repository.removeListener(this)
        prefs.unregisterListener(this)
    }

    /**
     * The two try blocks are separate, so an alerts or video failure cannot block the views. A
     * failure inside the second block skips every view after the failing one for this state,
     * including the notice.
     */
    override fun onTrafficState(state: TrafficState) {
        if (!isConnected()) return
        try {
            // Gli allarmi restituiscono i traffici nuovi, passati al cruscotto video.
            val news = alerts.process(state)
            video.update(state, news)
        } catch (e: Exception) {
            Log.e(TAG, "allarmi non aggiornati: $e")
        }
        try {
            if (prefs.panelEnabled) {
                // The panel is built lazily, on the first state that arrives while the panel
                // preference is on.
                if (!panel.isBuilt()) panel.build()
                panel.update(state)
            }
            // A disabled map is cleared on every state, so targets drawn before the preference was
            // switched off do not linger.
            if (prefs.mapEnabled) mapLayer.render(state.targets) else mapLayer.clear()
            if (prefs.arEnabled) {
                // Icone personalizzate solo se sono presenti entrambe.
                val customIcons = IconAssets.available(IconAssets.AR_TARGET) &&
                    IconAssets.available(IconAssets.AR_RING)
                arLayer.render(state.targets, state.ownPointAltM, customIcons)
            } else {
                arLayer.clear()
            }
            // The notice text is read again on every state while the panel is on, so it follows
            // whatever notice() returns now.
            if (prefs.panelEnabled) panel.setNotice(notice())
        } catch (e: Exception) {
            Log.e(TAG, "aggiornamento delle viste fallito: $e")
        }
    }

    override fun onSharedPreferenceChanged(sp: SharedPreferences?, key: String?) {
        // I cambi impostazioni toccano il pannello e le viste: mai a sessione chiusa.
        if (!isConnected()) return
        // Keys not listed here are ignored. Switching the map or AR on draws nothing at once;
        // those layers fill again on the next onTrafficState.
        when (key) {
            AppPrefs.KEY_PANEL -> {
                if (prefs.panelEnabled) {
                    if (!panel.isBuilt()) {
                        panel.build()
                        // Fills the newly built panel with the repository's latest state instead
                        // of leaving it empty until the next traffic update.
                        panel.update(repository.state)
                    }
                } else {
                    panel.remove()
                }
            }
            AppPrefs.KEY_MAP -> {
                if (!prefs.mapEnabled) mapLayer.clear()
                panel.refreshToggles()
            }
            AppPrefs.KEY_AR -> {
                if (!prefs.arEnabled) arLayer.clear()
                panel.refreshToggles()
            }
            AppPrefs.KEY_SOUND -> panel.refreshToggles()
            AppPrefs.KEY_VIDEO_ALERTS -> video.onPrefsChanged()
        }
    }

    companion object {
        private const val TAG = "TrafficPresenter"
    }
}
