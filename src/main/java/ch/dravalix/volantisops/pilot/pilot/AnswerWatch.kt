/*
 * Tracks whether prompts go unanswered: silence() counts misses and answer() sets a flag. mute is
 * recomputed from both on each read, so callers can use the Boolean returns to react only to
 * changes.
 */
package ch.dravalix.volantisops.pilot.pilot

/**
 * Counts prompts that went unanswered.
 *
 * Once [limit] prompts have gone unanswered and none was answered since the
 * last [reset], [mute] turns on; any answer turns it off until the next reset.
 */
class AnswerWatch(private val limit: Int = 1) {

    private var answered = false
    private var silences = 0

    /** True while nothing was answered and the unanswered count reached [limit]. */
    val mute: Boolean get() = !answered && silences >= limit

    /** Records an answer; returns whether [mute] changed. */
    fun answer(): Boolean {
        val before = mute
        answered = true
        return before != mute
    }

    /** Records an unanswered prompt; returns whether [mute] changed. */
    fun silence(): Boolean {
        val before = mute
        // With the default limit of 1, the first silence() turns mute on and returns true.
        silences++
        return before != mute
    }

    fun reset() {
        answered = false
        silences = 0
    }
}
