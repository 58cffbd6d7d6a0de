package ch.dravalix.volantisops.pilot.data

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/**
 * Journée civile suisse (Europe/Zurich), indépendante du fuseau de l'appareil.
 */
object SwissDay {
    private val ZURICH = TimeZone.getTimeZone("Europe/Zurich")

    /** Journée suisse d'une horloge murale donnée. */
    fun of(wallMs: Long): String {
        val cal = GregorianCalendar(ZURICH, Locale.US)
        cal.timeInMillis = wallMs
        return String.format(
            Locale.US, "%04d-%02d-%02d",
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
        )
    }
}
