/*
 * Remembers, per target key, when each company plane was last seen airborne. From each snapshot it
 * returns the planes with no such sighting in the past goneMs. The map persists between update
 * calls until reset() clears it.
 */
package ch.dravalix.volantisops.pilot.pilot

import ch.dravalix.volantisops.pilot.data.TrafficView

/**
 * Picks the airborne company planes that were not seen airborne within the last [goneMs],
 * i.e. the ones that have just gone (or come back) into the air.
 */
class CompanyNotice(private val goneMs: Long = GONE_MS) {

    /** target key -> the time it was last seen airborne. */
    private val lastFlying = HashMap<String, Long>()

    /**
     * Returns the planes that count as having just gone airborne. Only a plane explicitly
     * reported as not airborne is skipped; an unknown airborne state counts as airborne.
     */
    fun update(company: List<TrafficView>, nowMs: Long): List<TrafficView> {
        val emerged = ArrayList<TrafficView>()
        for (v in company) {
            // Non-company entries are skipped even if the caller passes them in.
            if (!v.isCompany || v.target.airborne == false) continue
            val key = v.target.key
            val lastSeen = lastFlying[key]
            // With goneMs at ten minutes, a plane seen at 0 and again at 11 minutes is returned
            // again, but not if it is seen again at 9 minutes.
            if (lastSeen == null || nowMs - lastSeen > goneMs) emerged.add(v)
            lastFlying[key] = nowMs
        }
        // Forget planes not seen airborne within goneMs.
        val dead = lastFlying.entries.filter { nowMs - it.value > goneMs }
        dead.forEach { lastFlying.remove(it.key) }
        return emerged
    }

    fun reset() = lastFlying.clear()

    companion object {
        // Ten minutes in milliseconds, i.e. 600000.
        const val GONE_MS = 10 * 60_000L
    }
}
