/*
 * Keeps at most one traffic snapshot in a mutable field. Callers store it with remember and clear
 * it with forget. Reading it back through recall either yields an age-shifted copy or discards the
 * entry and returns null.
 */
package ch.dravalix.volantisops.pilot.data

/**
 * Remembers the last traffic snapshot so it can be served again for a short while.
 *
 * [recall] compensates each aircraft's target age for the time since the snapshot arrived, so the
 * frozen readout does not understate how old every target is. Entries are remembered only for
 * [graceMs]; after that (or if the clock went backwards) [recall] forgets them and returns null.
 */
class SnapshotMemory(private val graceMs: Long = GRACE_MS) {

    private var last: TrafficSnapshot? = null

    fun remember(snapshot: TrafficSnapshot) {
        last = snapshot
    }

    fun forget() {
        last = null
    }

    fun recall(nowMs: Long): TrafficSnapshot? {
        val snap = last ?: return null
        val age = nowMs - snap.receivedAtMs
        // An age exactly equal to graceMs is still served, because only larger ages expire the
        // entry.
        return if (age < 0 || age > graceMs) {
            last = null
            null
        } else {
            // A target with ageMs 1200 recalled 3000 ms after arrival reports 4200, while the
            // stored snapshot keeps its original ages.
            snap.copy(targets = snap.targets.map { it.copy(ageMs = it.ageMs + age) })
        }
    }

    companion object {
        /** How long a snapshot is served (and its targets aged) before it is dropped. */
        const val GRACE_MS = 10_000L
    }
}
