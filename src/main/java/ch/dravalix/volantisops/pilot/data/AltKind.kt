/*
 * Lists three kinds and parses free text into one, case-insensitively after trimming, so " Baro "
 * yields BARO and "x" yields null.
 */
package ch.dravalix.volantisops.pilot.data

enum class AltKind {
    GNSS,
    BARO_QNH,
    BARO;

    companion object {
        /** Liest den Namen getrimmt und ohne Gross-/Kleinschreibung; unbekannt oder null → null. */
        fun of(s: String?): AltKind? = when (s?.trim()?.lowercase()) {
            "gnss" -> GNSS
            "baro_qnh" -> BARO_QNH
            "baro" -> BARO
            else -> null
        }
    }
}
