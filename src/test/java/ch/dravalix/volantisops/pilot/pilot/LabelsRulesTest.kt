/*
 * Tests OpsLabels against an OpsWords that echoes each word's name with its arguments in
 * parentheses. Each expected string therefore shows which words and arguments a label used.
 * Geo.compass8 is checked for compass letters that depend on the language.
 */
package ch.dravalix.volantisops.pilot.pilot

import ch.dravalix.volantisops.pilot.core.Geo
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale
import java.util.TimeZone

/** Label rules of job 13: words through OpsWords, language-dependent compass and numbers. */
class LabelsRulesTest {

    private val words = object : OpsWords {
        // Word name, followed by "(a,b)" only when there are arguments.
        override fun say(word: OpsWord, vararg args: Any?) =
            word.name + args.joinToString(",", "(", ")").takeIf { args.isNotEmpty() }.orEmpty()
    }

    @Test
    fun menuSettingsLineNamesKeyAndMonitoring() {
        val labels = OpsLabels(words, TimeZone.getTimeZone("UTC"), Locale.ROOT)
        // A missing key gives the ATTENTION tone. The parts are joined with " · ".
        assertEquals(OpsLabels.Line("OPS_MENU_KEY_MISSING · OPS_MENU_MONITORING_ON", OpsLabels.Tone.ATTENTION),
            labels.menuSettings(keySet = false, monitoring = true))
        assertEquals(OpsLabels.Line("OPS_MENU_KEY_SET · OPS_MENU_MONITORING_OFF", OpsLabels.Tone.NORMAL),
            labels.menuSettings(keySet = true, monitoring = false))
    }

    @Test
    fun routesRefusalShowsTheHostReasonCutOrAQuestionMark() {
        val labels = OpsLabels(words)
        // A blank reason becomes ?. Otherwise the reason is trimmed and cut to 80 characters.
        assertEquals("OPS_KML_ROUTES_FAILED(?)", labels.routesFailed("  "))
        assertEquals("OPS_KML_ROUTES_FAILED(${"x".repeat(80)})", labels.routesFailed(" " + "x".repeat(90)))
        assertEquals("OPS_KML_FLYING", labels.routesWhileFlying())
    }

    @Test
    fun distancesAndCompassFollowTheLanguage() {
        val it = OpsLabels(words, locale = Locale.ITALIAN)
        // Italian uses a decimal comma. Whole kilometres drop the decimals, and 999.6 m rounds to
        // 1000 but stays in metres.
        assertEquals("1,5 km", it.distance(1_500.0))
        assertEquals("3 km", it.distance(3_000.0))
        assertEquals("1000 m", it.distance(999.6))
        assertEquals("?", it.distance(null))
        // 270° gives the west letter of each language. −10° wraps to N, and 22.5° on the boundary
        // goes to NE.
        assertEquals("O", Geo.compass8(270.0, Locale.ITALIAN))
        assertEquals("W", Geo.compass8(270.0, Locale.GERMAN))
        assertEquals("N", Geo.compass8(-10.0, Locale.ENGLISH))
        assertEquals("NE", Geo.compass8(22.5, Locale.ENGLISH))
    }
}
