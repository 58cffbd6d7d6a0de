/*
 * Builds every plugin icon file name from the TrafficKind values and alarm levels. Gathers them
 * into `all`, the list IconAssets copies and uploads.
 */
package ch.dravalix.volantisops.pilot.pilot

import ch.dravalix.volantisops.pilot.data.TrafficKind

/**
 * Nomi dei file delle icone del plugin: pura aritmetica di stringhe.
 */
object IconCatalog {
    /** Un'icona per ogni tipo di traffico e livello di allarme da 0 a 3. */
    val mapIcons: List<String> = TrafficKind.values().flatMap { kind ->
        (0..3).map { alarm -> mapIcon(kind, alarm) }
    }

    /** Livello 0 e livello 3: gli altri livelli usano una di queste due. */
    val companyIcons: List<String> = listOf(companyIcon(0), companyIcon(3))

    const val AR_TARGET = "volantisops_ar_aircraft.svg"
    const val AR_RING = "volantisops_ar_drone.svg"
    val arIcons: List<String> = listOf(AR_TARGET, AR_RING)

    const val PLUGIN_ICON = "volantisops_plugin_icon.png"

    /** Tutte le icone che il plugin copia e carica nel Pilot. */
    val all: List<String> = arIcons + mapIcons + companyIcons + listOf(PLUGIN_ICON)

    fun mapIcon(kind: TrafficKind, alarm: Int): String =
        "volantisops_map_${kind.name.lowercase()}_${alarm.coerceIn(0, 3)}.png"

    fun companyIcon(alarm: Int): String =
        "volantisops_map_company_${if (alarm >= 3) 3 else 0}.png"
}
