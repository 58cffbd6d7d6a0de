/*
 * Derives a traffic target's vertical offset from own position, the altitude at which to plot it
 * in 3D, and the altitude readings to show for it. Every input is checked with isFinite, so NaN or
 * infinite values behave the same as null. pointAltitude reads upM from a TrafficView instead of
 * calling estimate itself.
 */
package ch.dravalix.volantisops.pilot.data

object Vertical {

    /** Vertical separation of target vs own in metres (negative = below), or null. Only the RTK
     *  path is implemented: target HAE minus own HAE. Without both finite values the result is
     *  UNKNOWN. */
    data class Estimate(val upM: Double?, val source: VerticalSource)

    val UNKNOWN = Estimate(null, VerticalSource.UNKNOWN)

    fun estimate(target: TrafficTarget, ownHaeM: Double?): Estimate {
        /**
         * Example: target HAE 450.0 and own HAE 430.0 give upM 20.0 with source RTK; if either is
         * NaN the shared UNKNOWN instance is returned.
         */
        val tHae = target.altHaeM?.takeIf { it.isFinite() } ?: return UNKNOWN
        val own = ownHaeM?.takeIf { it.isFinite() } ?: return UNKNOWN
        return Estimate(tHae - own, VerticalSource.RTK)
    }

    /** Altitude to plot the 3D point at: own HAE + estimated vertical; without own HAE the
     *  target's HAE; with own HAE but no vertical estimate, own HAE. */
    fun pointAltitude(v: TrafficView, ownHaeM: Double?): Double? {
        val own = ownHaeM?.takeIf { it.isFinite() }
        val up = v.upM?.takeIf { it.isFinite() }
        return when {
            own != null && up != null -> own + up
            // Without a usable own HAE, the target's own HAE is returned and any upM is ignored.
            own == null -> v.target.altHaeM?.takeIf { it.isFinite() }
            else -> own
        }
    }

    // ---- Altitude display parts, one per measured reference. A qnhHpa that is present but
    // non-finite is treated as missing; there is no AGL part. ----
    sealed class AltitudePart {
        data class Gnss(val m: Double) : AltitudePart()
        data class BaroQnh(val m: Double, val qnhHpa: Double?, val from: String?) : AltitudePart()
        data class Pressure(val m: Double) : AltitudePart()
        object NoQnh : AltitudePart()
    }

    fun altitudeParts(t: TrafficTarget): List<AltitudePart> {
        val parts = mutableListOf<AltitudePart>()
        val hae = t.altHaeM?.takeIf { it.isFinite() }
        // Only one HAE part is added: BaroQnh when altKind is BARO_QNH, otherwise Gnss.
        if (hae != null) parts += if (t.altKind == AltKind.BARO_QNH)
            AltitudePart.BaroQnh(hae, t.qnhHpa?.takeIf { it.isFinite() }, t.qnhFrom)
        else AltitudePart.Gnss(hae)
        // This is added independently of the HAE part, so a target with both values yields two
        // parts.
        t.altBaroM?.takeIf { it.isFinite() }?.let { parts += AltitudePart.Pressure(it) }
        // NoQnh appears only when no finite HAE exists and altKind is BARO.
        if (hae == null && t.altKind == AltKind.BARO) parts += AltitudePart.NoQnh
        return parts
    }
}
