/*
 * Turns each traffic snapshot into sounds and company notices. process compares each target's
 * alarm level with the level stored on the previous call and plays a tone for that level when it
 * rises. It hands the company data to CompanyNotice and plays an acknowledge tone for notices only
 * when no level rose in the same scan. Both tone paths share lastToneMs, so a tone blocks the next
 * one for two seconds. The ToneGenerator is created lazily and lives until release.
 */
package ch.dravalix.volantisops.pilot.pilot

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.SystemClock
import android.util.Log
import ch.dravalix.volantisops.pilot.core.AppPrefs
import ch.dravalix.volantisops.pilot.data.TrafficState
import ch.dravalix.volantisops.pilot.data.TrafficView

/**
 * Riceve ogni nuovo stato del traffico, trova le minacce nuove e decide se emettere
 * il suono. Per ogni aereo ricorda il livello d'allarme dell'ultima volta; quello
 * salito è nuovo. Così il suono parte soltanto quando il livello di un aereo sale,
 * mentre le scansioni successive allo stesso livello restano silenziose.
 *
 * Il suono è un singolo colpo per ogni nuova minaccia, con un tono diverso secondo il
 * livello d'allarme. Tra due suoni passa sempre un intervallo minimo.
 *
 * Gli avvisi aziendali sono gestiti da CompanyNotice; se ne arrivano e nella stessa
 * scansione non è già salito un allarme, si emette un tono dedicato.
 */
class AlertCenter(private val prefs: AppPrefs) {

    /** Livello d'allarme di ciascun aereo all'ultima scansione. */
    private val lastLevel = HashMap<String, Int>()
    /**
     * Elapsed-realtime timestamp of the last tone, shared by both tone paths; starting at zero
     * lets the first tone through once uptime passes two seconds.
     */
    private var lastToneMs = 0L
    private var tone: ToneGenerator? = null
    private val notice = CompanyNotice()

    /** Elabora un nuovo stato e restituisce gli avvisi aziendali prodotti da CompanyNotice. */
    fun process(state: TrafficState): List<TrafficView> {
        // Uses a monotonic clock, so wall-clock changes cannot shorten or stretch the tone gap.
        val now = SystemClock.elapsedRealtime()
        val seen = HashSet<String>()
        var escalated = false

        for (view in state.targets) {
            val key = view.target.key
            seen.add(key)
            // An unseen aircraft counts as level 0. A new target at level 2 sounds, the next scan
            // at 2 stays silent, and a rise to 3 sounds again.
            val prev = lastLevel[key] ?: 0
            if (view.alarm > prev) {
                // Set even when escalate stays silent because of the gap or disabled sound, so it
                // still suppresses the company tone in this scan.
                escalated = true
                escalate(view, now)
            }
            // Stored even when the level falls, so a drop followed by a new rise sounds again.
            lastLevel[key] = view.alarm
        }

        // CompanyNotice's result is returned to the caller unchanged, whatever the sound decision.
        val justAirborne = notice.update(state.company, now)
        if (justAirborne.isNotEmpty() && !escalated) {
            companyBeep(now)
        }

        // Gli aerei non più in lista hanno concluso: scordali, così un rientro conta
        // come minaccia nuova.
        lastLevel.keys.retainAll(seen)
        return justAirborne
    }

    /** Svuota la memoria dei livelli e degli avvisi: ogni minaccia presente torna a suonare. */
    fun reset() {
        lastLevel.clear()
        notice.reset()
    }

    private fun escalate(v: TrafficView, now: Long) {
        // The strict comparison blocks tones exactly 2000 ms apart, matching the <= check in
        // companyBeep.
        if (prefs.soundEnabled && now - lastToneMs > TONE_MIN_GAP_MS) {
            beep(v.alarm)
            lastToneMs = now
        }
    }

    private fun companyBeep(now: Long) {
        if (!prefs.soundEnabled || now - lastToneMs <= TONE_MIN_GAP_MS) return
        // The timestamp is taken before the tone is tried, so a failing ToneGenerator still starts
        // the gap.
        lastToneMs = now
        try {
            var g = tone
            if (g == null) {
                g = ToneGenerator(AudioManager.STREAM_ALARM, VOLUME)
                tone = g
            }
            g.startTone(ToneGenerator.TONE_PROP_ACK, 400)
        } catch (e: Exception) {
            Log.w(TAG, "segnale acustico non disponibile: $e")
        }
    }

    /** Emette un tono scelto in base al livello d'allarme. */
    private fun beep(level: Int) {
        try {
            var g = tone
            if (g == null) {
                g = ToneGenerator(AudioManager.STREAM_ALARM, VOLUME)
                tone = g
            }
            // Levels 2 and 3 use CDMA alert tones lasting 700 and 1500 ms; any other level gets a
            // 300 ms beep.
            when (level) {
                2 -> g.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 700)
                3 -> g.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 1500)
                else -> g.startTone(ToneGenerator.TONE_PROP_BEEP2, 300)
            }
        } catch (e: Exception) {
            Log.w(TAG, "segnale acustico non disponibile: $e")
        }
    }

    /** Rilascia la risorsa audio. */
    fun release() {
        tone?.release()
        // Clearing the field makes the next tone build a new generator instead of using a released
        // one.
        tone = null
    }

    companion object {
        private const val TAG = "AlertCenter"
        /** Intervallo minimo tra due suoni, per non farli sbrodolare. */
        private const val TONE_MIN_GAP_MS = 2_000L
        /** Volume dei suoni, da 0 a 100. */
        private const val VOLUME = 90
    }
}
