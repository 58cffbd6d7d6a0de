package ch.dravalix.volantisops.pilot

import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import ch.dravalix.volantisops.pilot.core.PluginCore
import dji.v5.ux.util.RemoteLangUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * Job 13 with the device (host) language set to Italian: the menu switches pages, the menu words
 * fall back to the only string resources there are (English), and the traffic labels come out in
 * Italian where the code has Italian (compass points, decimal comma).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "it")
class MenuLabelsTest {

    @Test
    fun menuSwitchesPagesAndLabelsFollowTheLanguage() {
        JobHost.connect()
        assertSame(PluginCore.app, RemoteLangUtils.context) // the host's language helper got the app
        JobHost.aircraftAt(46.95, 7.44, 30.0)
        val b = JobHost.openMain()
        val pages = listOf(b.pageHome, b.pagePlans, b.pageAirspace, b.pageLogs, b.pageSettings)
        fun visible() = pages.filter { it.visibility == View.VISIBLE }

        assertEquals(listOf(b.pageHome), visible())
        assertEquals(View.GONE, b.rowPage.visibility)
        assertEquals("Settings\nNo key · monitoring on", b.tvNavSettings.text.toString())
        val entry = b.tvNavSettings.text as Spanned // only the title is bold
        assertEquals("Settings".length, entry.getSpanEnd(entry.getSpans(0, entry.length, StyleSpan::class.java).single()))

        for ((tile, page, title) in listOf(
            Triple(b.navPlans, b.pagePlans, "Flight plans"),
            Triple(b.navAirspace, b.pageAirspace, "Airspace"),
            Triple(b.navLogs, b.pageLogs, "Logs"),
            Triple(b.navSettings, b.pageSettings, "Settings"),
        )) {
            tile.performClick()
            assertEquals(listOf(page), visible())
            assertEquals(View.VISIBLE, b.rowPage.visibility)
            assertEquals(title, b.tvPageTitle.text.toString())
            b.btnMenu.performClick()
            assertEquals(listOf(b.pageHome), visible())
            assertEquals(View.GONE, b.rowPage.visibility)
        }

        // Demo traffic: the demo drone flies about 1 km west: "1,0 km O" in Italian, "1.0 km W" in English.
        b.swDemo.performClick()
        JobHost.waitUntil(Duration.ofMillis(100)) { PluginCore.trafficState.value!!.targets.isNotEmpty() }
        val rows = b.tvTargets.text.toString()
        assertTrue(rows, Regex("\\b1,\\d km O\\b").containsMatchIn(rows))
    }
}
