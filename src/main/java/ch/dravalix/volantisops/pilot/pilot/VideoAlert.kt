/*
 * Chooses which scene the pilot's video display should show at a given moment, and keeps all of
 * its own timing state. Callers pass the time as nowMs. update() stores the targets and any new
 * traffic, then calls current(). current() tries a danger scene first, then the company scene,
 * then the test scene, and records the result in shown. The hold rule, the counting of company
 * time and the check in startTest all depend on shown, so each returned scene shapes the next
 * decision.
 */
package ch.dravalix.volantisops.pilot.pilot

import ch.dravalix.volantisops.pilot.data.TrafficView

/**
 * Il cruscotto: che cosa deve guardare il pilota in questo momento.
 *
 * Qui niente di grafico: questa classe decide cosa mostrare e per quanto,
 * e restituisce una [Scene].
 *
 * Le regole di chi prevale:
 * - un traffico da livello 2 in su guida lo schermo; vince il livello piu'
 *   alto (al massimo 3) e, dentro al livello, il piu' vicino. Il traffico
 *   che potrebbe essere il drone stesso non guida mai lo schermo.
 * - un pericolo che sparisce o scende di livello regge ancora [HOLD_MS].
 * - i traffici nuovi diventano una scena di compagnia, finche' non e'
 *   rimasta a schermo [COMPANY_MS] cumulati o non sono passati piu' di
 *   [COMPANY_MAX_WAIT_MS] dal suo arrivo.
 * - la PROVA e' l'ultimo fallback: tre scene dimostrative a cadenza di
 *   [TEST_STEP_MS], solo quando non c'e' nulla di reale da mostrare; una
 *   scena reale la interrompe.
 */
class VideoAlert(
    private val holdMs: Long = HOLD_MS,
    private val companyMs: Long = COMPANY_MS,
    private val companyMaxWaitMs: Long = COMPANY_MAX_WAIT_MS,
    private val testStepMs: Long = TEST_STEP_MS,
) {

    enum class Look { DANGER, CAUTION, COMPANY }

    sealed class Scene {
        abstract val look: Look
        /** Pericolo: livello d'allarme (2..3), traffico principale e quanti
         *  altri allo stesso livello. */
        data class Danger(val level: Int, val main: TrafficView, val others: Int) : Scene() {
            /**
             * The level is already capped at 3 by danger(), so 3 shows DANGER and 2 shows CAUTION.
             */
            override val look: Look get() = if (level >= 3) Look.DANGER else Look.CAUTION
        }
        data class Company(val main: TrafficView, val others: Int) : Scene() {
            override val look: Look get() = Look.COMPANY
        }

        /** Inquadratura dimostrativa della prova. */
        data class Test(override val look: Look, val step: Int) : Scene()
    }

    /**
     * The last scene returned by current(). It decides whether a danger is held, whether company
     * time is counted, and whether a test may start.
     */
    private var shown: Scene? = null
    /**
     * The last evaluation that found a live danger. The hold window is measured from this moment.
     */
    private var dangerSeenMs = 0L
    private var company: Scene.Company? = null
    private var companySinceMs = 0L
    /** Tempo cumulato in cui la compagnia e' stata a schermo; una nuova
     *  compagnia lo azzera. */
    private var companyShownMs = 0L
    /**
     * This is null after construction or reset, so the first evaluation adds no company time.
     */
    private var lastEvalMs: Long? = null

    /** Momento di partenza della prova, se ne sta andando una. */
    private var testStartMs: Long? = null

    /** Vero se l'ultima prova e' stata interrotta da una scena reale.
     *  Azzerato da [clearInterrupted]. */
    var testInterrupted = false
        private set

    val testRunning get() = testStartMs != null

    private var targets: List<TrafficView> = emptyList()

    /**
     * Cruscotto aggiornato dalla centrale: [targets] e' il traffico attuale,
     * [news] i traffici appena segnalati come nuovi. Restituisce la scena da
     * mostrare a schermo.
     */
    fun update(targets: List<TrafficView>, news: List<TrafficView>, nowMs: Long): Scene? {
        this.targets = targets
        if (news.isNotEmpty()) {
            // Only the first new traffic becomes the main one; the rest are counted. For example,
            // 3 news give others = 2. A new batch replaces any pending company and restarts both
            // of its timers.
            company = Scene.Company(news.first(), news.size - 1)
            companySinceMs = nowMs
            companyShownMs = 0L
        }
        return current(nowMs)
    }

    /** La scena da mostrare adesso, anche senza nuovi dati di traffico. */
    fun current(nowMs: Long): Scene? {
        lastEvalMs?.let { last ->
            // Conta solo il tempo in cui la compagnia era davvero a schermo.
            if (shown is Scene.Company) companyShownMs += (nowMs - last).coerceAtLeast(0)
        }
        lastEvalMs = nowMs
        val real = danger(nowMs) ?: companyScene(nowMs)
        // Una scena reale interrompe la prova: la prova si conclude, non riparte.
        if (real != null && testStartMs != null) {
            testStartMs = null
            testInterrupted = true
        }
        val scene = real ?: testScene(nowMs)
        shown = scene
        return scene
    }

    /** Fa partire il giro di prova solo se non c'e' niente di reale da
     *  mostrare. Restituisce se la prova e' partita. */
    fun startTest(nowMs: Long): Boolean {
        val current = shown
        // A test can start only when nothing has been shown yet or a test scene is showing.
        if (current != null && current !is Scene.Test) return false
        testStartMs = nowMs
        testInterrupted = false
        return true
    }

    /** In quale dei tre aspetti cade la prova adesso, o null se e' finita
     *  o non e' in corso. */
    fun testStep(nowMs: Long): Int? {
        val start = testStartMs ?: return null
        // Example: 13000 ms after the start, with 6000 ms steps, the step is 2 (COMPANY). At 18000
        // ms the step is 3, which is past TEST_LOOKS, so the result is null.
        val step = ((nowMs - start).coerceAtLeast(0) / testStepMs).toInt()
        return step.takeIf { it < TEST_LOOKS.size }
    }

    /** Spegne la prova. */
    fun stopTest() {
        testStartMs = null
    }

    /** Azzera il segnale di prova interrotta. */
    fun clearInterrupted() {
        testInterrupted = false
    }

    /** Chiusura sessione: niente scena portata alla riconnessione. */
    fun reset() {
        targets = emptyList()
        shown = null
        lastEvalMs = null
        company = null
        testStartMs = null
        testInterrupted = false
    }

    private fun danger(nowMs: Long): Scene.Danger? {
        // Solo allarmi dal livello 2 in su, escluso il traffico che potrebbe
        // essere il drone stesso.
        val threats = targets.filter { !it.maybeSelf && it.alarm >= 2 }
        // Alarm levels are capped at 3, so a level above 3 ranks the same as 3.
        val topLevel = threats.maxOfOrNull { it.alarm.coerceAtMost(3) }
        val live = topLevel?.let { level ->
            val sameLevel = threats.filter { it.alarm.coerceAtMost(3) == level }
            // Targets without a distance sort last. sameLevel always holds at least the target
            // that set topLevel.
            val main = sameLevel.minByOrNull { it.distM ?: Double.MAX_VALUE }!!
            Scene.Danger(level, main, sameLevel.size - 1)
        }
        val held = shown as? Scene.Danger
        // The hold applies only when the previous scene was a danger and the live danger is gone
        // or lower. Example: held level 3, live level 2, 2000 ms after dangerSeenMs with holdMs
        // 3000, so the held scene stays. At 3000 ms the live scene wins. A live danger of equal or
        // higher level replaces the held one at once.
        if (held != null && (live == null || live.level < held.level) &&
            nowMs - dangerSeenMs < holdMs
        ) {
            // La scena trattenuta mostra i dati attuali del suo target, se c'e' ancora.
            val fresh = targets.firstOrNull { it.target.key == held.main.target.key }
            return if (fresh != null) held.copy(main = fresh) else held
        }
        // This is not updated during a hold, so a hold lasts holdMs from the last live sighting.
        if (live != null) dangerSeenMs = nowMs
        return live
    }

    private fun companyScene(nowMs: Long): Scene.Company? {
        val scene = company ?: return null
        // Example: the company is shown for 4 s, then a danger pushes it off screen for 57 s. It
        // is dropped once more than 60 s have passed since arrival, even though only 4 s were
        // counted.
        val expired = companyShownMs >= companyMs || nowMs - companySinceMs > companyMaxWaitMs
        if (expired) {
            company = null
            return null
        }
        // The scene shows the target's current data while it is still present; otherwise it keeps
        // the last known data.
        return targets.firstOrNull { it.target.key == scene.main.target.key }
            ?.let { scene.copy(main = it) } ?: scene
    }

    /** L'aspetto della prova al passo corrente, o null se e' finita. */
    private fun testScene(nowMs: Long): Scene.Test? =
        testStep(nowMs)?.let { Scene.Test(TEST_LOOKS[it], it) } ?: run {
            testStartMs = null
            null
        }

    companion object {
        /** Pericolo appena svanito: si tiene ancora cosi'. */
        const val HOLD_MS = 3_000L

        /** Tempo cumulato a schermo concesso a una compagnia. */
        const val COMPANY_MS = 10_000L

        /** Attesa massima di una compagnia dal suo arrivo. */
        const val COMPANY_MAX_WAIT_MS = 60_000L

        /** Durata di ogni aspetto del giro di prova. */
        const val TEST_STEP_MS = 6_000L

        /** L'ordine degli aspetti nel giro: pericolo, prudenza, compagnia. */
        val TEST_LOOKS = listOf(Look.DANGER, Look.CAUTION, Look.COMPANY)
    }
}
