/*
 * Packs items into batches limited by item count and summed point weight, then sends them through
 * caller-supplied asynchronous senders. A batch that fails is retried one item at a time. Failed
 * replies are sorted into too-large, missing-layer and unsupported-interaction flags by
 * case-insensitive substring matches, and these flags are gathered into Refused entries and a
 * Result. Quarantine and LayerGate each keep their own mutable state: the first remembers failing
 * keys per hash with growing hold times, the second tracks a single layer lookup.
 */
package ch.dravalix.volantisops.pilot.pilot

object ShapeBatches {
    const val MAX_ITEMS = 40
    const val MAX_POINTS = 1500

    /**
     * Greedy: the current batch is closed before any item that would exceed maxItems or push the
     * point sum past maxPoints. For example, weights 1000, 600 and 200 with maxPoints 1500 give
     * [1000] and [600, 200]. Weights below 1 count as 1. An item heavier than maxPoints still gets
     * a batch of its own, because an empty batch always accepts its first item.
     */
    fun <T> split(
        items: List<T>,
        weight: (T) -> Int,
        maxPoints: Int = MAX_POINTS,
        maxItems: Int = MAX_ITEMS,
    ): List<List<T>> {
        val out = mutableListOf<MutableList<T>>()
        var cur = mutableListOf<T>()
        var pts = 0
        for (item in items) {
            val w = weight(item).coerceAtLeast(1)
            if (cur.isNotEmpty() && (cur.size >= maxItems || pts + w > maxPoints)) {
                out.add(cur)
                cur = mutableListOf()
                pts = 0
            }
            cur.add(item)
            pts += w
        }
        if (cur.isNotEmpty()) out.add(cur)
        return out
    }

    fun tooLarge(r: Reply.Failed): Boolean =
        mentions(r, "PAYLOAD_TOO_LARGE") || mentions(r, "TOO_LARGE")

    fun noTouch(r: Reply.Failed): Boolean =
        mentions(r, "METHOD_UNSUPPORTED") || mentions(r, "shape interaction")

    fun layerMissing(r: Reply.Failed): Boolean =
        mentions(r, "LAYER_NOT_FOUND") || mentions(r, "LAYER_NOT_EXIST")

    /**
     * A match in either the code or the text is enough, ignoring case.
     */
    private fun mentions(r: Reply.Failed, w: String): Boolean =
        r.code.contains(w, ignoreCase = true) || r.text.contains(w, ignoreCase = true)

    // Sends each batch in one call; a failed batch is retried item by item.
    // A silent reply stops everything and reports which call went silent.
    fun <T> run(
        batches: List<List<T>>,
        manyCall: String,
        oneCall: String,
        sendMany: (List<T>, (Reply) -> Unit) -> Unit,
        sendOne: (T, (Reply) -> Unit) -> Unit,
        done: (Result<T>) -> Unit,
    ) {
        // Shared by every reply callback; finish hands these same counters to done when the run
        // ends.
        val refused = mutableListOf<Refused<T>>()
        var accepted = 0

        fun finish(silentCall: String?) =
            done(Result(silent = silentCall != null, silentCall = silentCall, refused = refused, accepted = accepted))

        fun runBatch(b: Int) {
            if (b >= batches.size) return finish(null)
            val batch = batches[b]
            // Empty batches are skipped without calling sendMany.
            if (batch.isEmpty()) return runBatch(b + 1)

            sendMany(batch) { r ->
                when (r) {
                    // Each next step starts only from the previous reply's callback, so batches go
                    // out strictly one after another.
                    Reply.Ok -> { accepted += batch.size; runBatch(b + 1) }
                    is Reply.Failed -> run {
                        // Captured by next and advanced after each reply, so the fallback sends
                        // items in order, one at a time.
                        var i = 0
                        fun next() {
                            if (i >= batch.size) return runBatch(b + 1)
                            val item = batch[i]
                            sendOne(item) { one ->
                                when (one) {
                                    Reply.Ok -> { accepted++; i++; next() }
                                    is Reply.Failed -> {
                                        refused.add(
                                            Refused(item, one.label,
                                                tooLarge = tooLarge(one),
                                                layerMissing = layerMissing(one),
                                                noTouch = noTouch(one)),
                                        )
                                        i++
                                        next()
                                    }
                                    // A silent single reply ends the whole run; no further items
                                    // or batches are sent, and accepted counts only confirmed
                                    // items.
                                    Reply.Silent -> finish(oneCall)
                                }
                            }
                        }
                        next()
                    }
                    Reply.Silent -> finish(manyCall)
                }
            }
        }

        runBatch(0)
    }

    // Holds back a key for a time that grows with each repeated failure of the same hash.
    class Quarantine(
        private val holdMs: Long = 120_000,
        private val growth: List<Int> = listOf(1, 5, 30),
    ) {
        private class Held(val hash: String, val untilMs: Long, val error: String, val times: Int)

        private val held = HashMap<String, Held>()

        fun put(key: String, hash: String, error: String, nowMs: Long) {
            /**
             * The failure count grows only while the stored hash matches; a new hash starts again
             * at 1.
             */
            val times = ((held[key]?.takeIf { it.hash == hash })?.times ?: 0) + 1
            /**
             * With the defaults, the first failure holds the key for 120 s, the second for 600 s,
             * and the third and every later one for 3600 s.
             */
            val mult = growth[minOf(times, growth.size) - 1]
            held[key] = Held(hash, nowMs + holdMs * mult, error, times)
        }

        fun holds(key: String, hash: String, nowMs: Long): Boolean {
            val h = held[key] ?: return false
            // A changed hash drops the entry, so the key is released at once.
            if (h.hash != hash) { held.remove(key); return false }
            return nowMs < h.untilMs
        }

        fun waiting(nowMs: Long) = held.values.count { nowMs < it.untilMs }

        fun keep(keys: Set<String>) {
            // Entries for keys missing from the given set are dropped.
            held.keys.retainAll(keys)
        }

        fun clear() = held.clear()

        fun firstError(nowMs: Long) = held.values.firstOrNull { nowMs < it.untilMs }?.error
    }

    class LayerGate {
        enum class State { UNASKED, ASKING, READY, NONE }

        var state = State.UNASKED
            private set
        var layerId: String? = null
            private set

        val settled: Boolean get() = state == State.READY || state == State.NONE

        /**
         * Only the first call made in UNASKED can return true; mute goes straight to NONE, so no
         * lookup is made.
         */
        fun shouldAsk(mute: Boolean): Boolean {
            if (state != State.UNASKED) return false
            if (mute) { state = State.NONE; return false }
            state = State.ASKING
            return true
        }

        fun answered(id: String?) {
            if (state != State.ASKING) return
            // Answers count only while ASKING; a null or empty id settles the gate as NONE.
            if (!id.isNullOrEmpty()) { layerId = id; state = State.READY } else state = State.NONE
        }

        fun lost() { layerId = null; state = State.NONE }

        /**
         * Unlike lost, reset lets shouldAsk start a new lookup.
         */
        fun reset() { layerId = null; state = State.UNASKED }
    }


    data class Refused<T>(
        val item: T,
        val error: String,
        val tooLarge: Boolean,
        val layerMissing: Boolean,
        val noTouch: Boolean = false,
    )

    sealed class Reply {
        object Ok : Reply()
        object Silent : Reply()
        data class Failed(val code: String, val text: String) : Reply() {
            /**
             * Trimmed, so an empty code or text leaves no stray space.
             */
            val label get() = "$code $text".trim()
        }
    }

    data class Result<T>(
        val silent: Boolean,
        val silentCall: String?,
        val refused: List<Refused<T>>,
        val accepted: Int,
    ) {
        val tooLarge get() = refused.any { it.tooLarge }
        val layerMissing get() = refused.any { it.layerMissing }
    }
}
