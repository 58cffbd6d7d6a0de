/*
 * Tracks each asynchronous DJI SDK call from sending to result. open adds a CallLog row and, for a
 * positive timeout, schedules a check on the main thread. The callback classes send success,
 * failure and thrown exceptions through answer, which logs the result and then posts delivery to
 * the main thread. A Slot's settled flag lets only the first of answer or timeout reach done;
 * anything after that goes to onLateAnswer. muteStreak counts silences per call name and shortens
 * later waits, and each merges several sends into one sync outcome.
 */
package ch.dravalix.volantisops.pilot.pilot

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import ch.dravalix.volantisops.pilot.R
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

/**
 * Attese sulle chiamate all'SDK DJI.
 *
 * Ogni chiamata apre uno [Slot] nel [CallLog]. La prima risposta viene consegnata
 * sul thread principale; una risposta che arriva quando l'attesa e' gia' chiusa
 * va a [onLateAnswer]; se non arriva nulla entro il timeout, il silenzio viene
 * annotato e, dove previsto, consegnato come [Answer.Silent].
 */
object PilotCalls {

    private const val TAG = "PilotCalls"

    /** Attesa predefinita per una risposta. */
    const val SHORT_MS = 5_000L

    /** Attesa ridotta per una chiamata rimasta senza risposta [MUTE_AFTER] volte di fila. */
    const val QUICK_MS = 1_500L
    /**
     * With 2, a name that timed out twice in a row waits at most QUICK_MS on its next call.
     */
    private const val MUTE_AFTER = 2

    /** Silenzi consecutivi per nome di chiamata; azzerati alla prima risposta. */
    private val muteStreak = HashMap<String, Int>()

    /** Per nome di chiamata, al massimo una riga visibile nel CallLog ogni [SENT_ROW_EVERY_MS]. */
    private const val SENT_ROW_EVERY_MS = 10_000L
    /**
     * Holds the elapsedRealtime of the last visible row per name; hidden rows do not update it.
     */
    private val sentRowMs = HashMap<String, Long>()

    /**
     * Riceve il nome della chiamata quando una risposta arriva dopo che
     * l'attesa era gia' stata chiusa.
     */
    var onLateAnswer: ((String) -> Unit)? = null

    val log = CallLog()

    /**
     * Both timeout checks and deliveries run on this handler, so reads and writes of Slot.settled
     * all happen on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    sealed class Answer {
        object Ok : Answer()

        /** Nessuna risposta entro il timeout. */
        object Silent : Answer()

        /** DJI ha risposto con un errore, oppure la chiamata ha lanciato un'eccezione. */
        data class Failed(val code: String, val text: String) : Answer() {
            /**
             * The trim drops the joining space when either part is empty, e.g. Failed("", "busy")
             * gives "busy".
             */
            val label get() = "$code $text".trim()
        }

        val isOk get() = this is Ok
    }

    /** Callback senza valore di ritorno. */
    class Completion(
        private val slot: Slot,
        private val done: (Answer) -> Unit,
    ) : CommonCallbacks.CompletionCallback, Guarded {
        /**
         * Every override goes through answer: the CallLog row is updated on the SDK's calling
         * thread, while done runs later on the main thread.
         */
        override fun onSuccess() = answer(slot, Answer.Ok) { done(it) }
        override fun onFailure(error: IDJIError) = answer(slot, error.failed()) { done(it) }
        override fun thrown(e: Throwable) = answer(slot, e.failed()) { done(it) }
    }

    /** Callback con un valore di ritorno. */
    class WithParam<T>(
        private val slot: Slot,
        private val done: (T?, Answer) -> Unit,
    ) : CommonCallbacks.CompletionCallbackWithParam<T>, Guarded {
        override fun onSuccess(value: T) = answer(slot, Answer.Ok) { done(value, it) }
        override fun onFailure(error: IDJIError) = answer(slot, error.failed()) { done(null, it) }
        override fun thrown(e: Throwable) = answer(slot, e.failed()) { done(null, it) }
    }

    /** Callback con progresso: il progresso viene ignorato, conta solo l'esito. */
    class WithProgress(
        private val slot: Slot,
        private val done: (Answer) -> Unit,
    ) : CommonCallbacks.CompletionCallbackWithProgress<Double>, Guarded {
        /**
         * Progress reaches neither the CallLog nor done.
         */
        override fun onProgressUpdate(progress: Double) {}

        override fun onSuccess() = answer(slot, Answer.Ok) { done(it) }
        override fun onFailure(error: IDJIError) = answer(slot, error.failed()) { done(it) }
        override fun thrown(e: Throwable) = answer(slot, e.failed()) { done(it) }
    }

    /**
     * id is the row returned by log.begin, so later ok, failed and silent updates target the same
     * row.
     */
    class Slot(val id: Int, val name: String) {
        var settled = false // risposta o silenzio gia' consegnati
    }

    /** Riceve le eccezioni lanciate mentre si invia la chiamata. */
    interface Guarded {
        fun thrown(e: Throwable)
    }

    // -- Aprire un'attesa ----------------------------------------------------

    /** timeoutMs=0 -> l'attesa non scade. */
    fun completion(
        name: String,
        detail: String = "",
        timeoutMs: Long = SHORT_MS,
        done: (Answer) -> Unit,
    ): Completion = Completion(open(name, detail, patience(name, timeoutMs)) { done(Answer.Silent) }, done)

    /**
     * On timeout done receives a null value together with Silent.
     */
    fun <T> param(
        name: String,
        detail: String = "",
        timeoutMs: Long = SHORT_MS,
        done: (T?, Answer) -> Unit,
    ): WithParam<T> = WithParam(open(name, detail, patience(name, timeoutMs)) { done(null, Answer.Silent) }, done)

    /**
     * Come [param], ma il silenzio dopo [noteSilentAfterMs] viene solo annotato
     * nel CallLog: [done] non riceve mai [Answer.Silent].
     */
    fun <T> paramNoDeadline(
        name: String,
        detail: String,
        noteSilentAfterMs: Long,
        done: (T?, Answer) -> Unit,
    ): WithParam<T> =
        WithParam(open(name, detail, noteSilentAfterMs, onTimeout = null), done)

    /** Come [paramNoDeadline], per le chiamate con progresso. */
    fun upload(name: String, detail: String, noteSilentAfterMs: Long, done: (Answer) -> Unit): WithProgress =
        WithProgress(open(name, detail, noteSilentAfterMs, onTimeout = null), done)

    /**
     * Un invio per ogni elemento. A risposte complete [done] riceve il primo
     * errore, altrimenti Silent se qualcuno non ha risposto, altrimenti Ok.
     */
    fun <T> each(
        items: List<T>,
        call: String,
        done: (PilotSync.Outcome) -> Unit,
        send: (T, (Answer) -> Unit) -> Unit,
    ) {
        // An empty list sends nothing and reports Ok at once.
        if (items.isEmpty()) return done(PilotSync.Outcome.Ok)
        // done fires when this reaches zero. For example, 3 items answering Ok, Silent, Failed
        // give Failed(call, label), because a failure takes precedence over silence.
        var pending = items.size
        var firstFailure: PilotSync.Outcome.Failed? = null
        var silent = false
        items.forEach { item ->
            send(item) { a ->
                when (a) {
                    is Answer.Failed -> if (firstFailure == null) firstFailure = PilotSync.Outcome.Failed(call, a.label)
                    // Silence is only remembered here; it matters only if no item failed.
                    Answer.Silent -> silent = true
                    Answer.Ok -> Unit
                }
                if (--pending == 0) {
                    done(
                        firstFailure ?: if (silent) PilotSync.Outcome.Silent(call) else PilotSync.Outcome.Ok,
                    )
                }
            }
        }
    }

    /**
     * Chiamata inviata senza attendere risposta: solo una riga nel CallLog,
     * visibile al massimo una volta ogni [SENT_ROW_EVERY_MS] per nome.
     */
    fun sent(name: String, detail: String) {
        val now = SystemClock.elapsedRealtime()
        // The first call for a name is always shown. After a row shown at 0 ms, a call at 4000 ms
        // is hidden and a call at 10500 ms is shown.
        val show = sentRowMs[name]?.let { now - it >= SENT_ROW_EVERY_MS } ?: true
        if (show) sentRowMs[name] = now
        // The throttle uses elapsedRealtime, which wall-clock changes do not affect, while the row
        // itself is stamped with wall-clock time.
        log.sent(name, detail, System.currentTimeMillis(), show)
    }

    /** Annota un evento nel log di sistema e nel CallLog. */
    fun event(name: String, detail: String) {
        Log.i(TAG, "$name $detail")
        log.event(name, detail, System.currentTimeMillis())
    }

    // -- Testo per il pilota -------------------------------------------------

    fun describe(context: Context, call: String, text: String?): String =
        if (text == null) "$call: ${context.getString(R.string.diag_no_answer)}" else "$call: $text".trim()

    fun describe(context: Context, call: String, answer: Answer): String = when (answer) {
        // Success is described by the call name alone.
        Answer.Ok -> call
        Answer.Silent -> describe(context, call, null)
        is Answer.Failed -> describe(context, call, answer.label)
    }

    // -- interno -------------------------------------------------------------

    fun reset() {
        // Clears both the silence streaks and the sent-row throttle.
        synchronized(muteStreak) { muteStreak.clear() }
        sentRowMs.clear()
    }

    private fun patience(name: String, timeoutMs: Long): Long {
        val streak = synchronized(muteStreak) { muteStreak[name] ?: 0 }
        // For streak 2: a timeout of 5000 becomes 1500, 1000 stays 1000, and 0 stays 0, so a call
        // with no deadline keeps none.
        return if (streak >= MUTE_AFTER) minOf(timeoutMs, QUICK_MS) else timeoutMs
    }

    private fun open(name: String, detail: String, timeoutMs: Long, onTimeout: (() -> Unit)?): Slot {
        val slot = Slot(
            log.begin(
                name,
                detail,
                System.currentTimeMillis(),
                SystemClock.elapsedRealtime(),
            ),
            name,
        )
        // A zero or negative timeout schedules nothing, and the row stays open until an answer
        // arrives.
        if (timeoutMs > 0L) {
            main.postDelayed(
                {
                    // An answer delivered earlier set settled, so the timeout does nothing.
                    if (!slot.settled) {
                        Log.w(TAG, "$name $detail: nessuna risposta dopo $timeoutMs ms")
                        // Written even when onTimeout is null. No-deadline calls therefore get a
                        // silence note, but their slot stays unsettled and a later answer still
                        // reaches done.
                        log.silent(slot.id, SystemClock.elapsedRealtime())
                        onTimeout?.let {
                            slot.settled = true
                            // Only timeouts that actually deliver Silent count toward the streak.
                            synchronized(muteStreak) { muteStreak[name] = (muteStreak[name] ?: 0) + 1 }
                            it()
                        }
                    }
                },
                timeoutMs,
            )
        }
        return slot
    }

    private fun answer(slot: Slot, answer: Answer, deliver: (Answer) -> Unit) {
        // The time is taken when the SDK answers, not when the main thread gets to the delivery.
        val ms = SystemClock.elapsedRealtime()
        when (answer) {
            is Answer.Failed -> {
                Log.w(TAG, "${slot.name}: ${answer.label}")
                // The failure is logged right away, even if delivery later finds the slot settled
                // and treats it as late.
                log.failed(slot.id, answer.label, ms)
            }

            else -> log.ok(slot.id, ms)
        }
        main.post {
            // una risposta, anche tardiva, azzera la serie di silenzi
            synchronized(muteStreak) { muteStreak.remove(slot.name) }
            if (slot.settled) {
                onLateAnswer?.invoke(slot.name)
                return@post
            }
            slot.settled = true
            deliver(answer)
        }
    }

    /**
     * A null code or description becomes empty, and label's trim then drops the extra space.
     */
    private fun IDJIError.failed() = Answer.Failed(errorCode().orEmpty(), description().orEmpty())
    private fun Throwable.failed() = Answer.Failed("EXCEPTION", toString())
}
