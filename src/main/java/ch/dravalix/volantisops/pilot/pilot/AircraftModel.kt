/*
 * Turns a raw aircraft product type into a display name. Input is trimmed first. Blank input,
 * UNRECOGNIZED, UNKNOWN or anything starting with NOT_SUPPORTED gives null. A type listed in the
 * table gets its table name, and any other type is shown as is with underscores turned into
 * spaces.
 */
package ch.dravalix.volantisops.pilot.pilot

/**
 * Nomi leggibili dei modelli di aeromobile, dedotti dal tipo di prodotto. Una tabella
 * dei più diffusi copre il caso comune; per i modelli non catalogati si mostra il tipo
 * così com'è, trasformando i trattini bassi in spazi.
 */
object AircraftModel {

    /** Nomi noti per i tipi grezzi. */
    private val KNOWN = mapOf(
        "DJI_MATRICE_400" to "DJI Matrice 400",
        "DJI_MATRICE_4_SERIES" to "DJI Matrice 4 Series",
        "DJI_MATRICE_4D_SERIES" to "DJI Matrice 4D Series",
        "DJI_MATRICE_5_T" to "DJI Matrice 5T",
        "DJI_MATRICE_5_SERIES" to "DJI Matrice 5 Series",
        "DJI_MAVIC_3_ENTERPRISE_SERIES" to "DJI Mavic 3 Enterprise Series",
        "M30_SERIES" to "DJI Matrice 30 Series",
        "M300_RTK" to "DJI Matrice 300 RTK",
        "M350_RTK" to "DJI Matrice 350 RTK",
    )

    /**
     * Nome leggibile per il tipo indicato, oppure null se non c'è nulla di utile da
     * mostrare (modello assente, irriconoscibile o non supportato).
     */
    fun display(typeName: String?): String? {
        // A null type becomes an empty string, so null and blank input both take the null return
        // below.
        val type = typeName?.trim().orEmpty()
        if (type.isEmpty() ||
            type == "UNRECOGNIZED" ||
            type == "UNKNOWN" ||
            type.startsWith("NOT_SUPPORTED")
        ) return null
        // For example, M300_RTK gives DJI Matrice 300 RTK from the table, while an unlisted
        // MY_NEW_DRONE becomes MY NEW DRONE.
        return KNOWN[type] ?: type.replace('_', ' ')
    }
}
