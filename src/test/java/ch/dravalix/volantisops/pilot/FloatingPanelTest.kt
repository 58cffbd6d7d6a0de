/*
 * Connects the host, then clicks the floating panel's buttons. Buttons are found by kind and text
 * resource. The test reads the stored settings back through a fresh AppPrefs on the same
 * application. AR, map and sound start on and turn off on one click. The open-app button leaves a
 * navigation request aimed at MainActivity.
 */
package ch.dravalix.volantisops.pilot

import ch.dravalix.volantisops.pilot.core.AppPrefs
import ch.dravalix.volantisops.pilot.ui.MainActivity
import dji.open.pilot.base.ui.NavigateAction
import dji.open.pilot.client.manager.ui.NavigateManager
import dji.v5.ux.remoteview.RemoteView
import dji.v5.ux.remoteview.RemoteViewHelper
import dji.v5.ux.util.RemoteViewColors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 6: the floating panel is built on CONNECTED; its buttons toggle AR, map, sound and open the app. */
@RunWith(RobolectricTestRunner::class)
class FloatingPanelTest {

    @Test
    fun panelButtonsToggleSettingsAndOpenTheApp() {
        val main = JobHost.connect()
        val prefs = AppPrefs(RuntimeEnvironment.getApplication())
        // Only views of kind "button" count; each one is identified by its textResId prop.
        val buttons = RemoteViewHelper.floatingBoxHelper.views.values.filter { it.kind == "button" }
        fun button(res: Int): RemoteView = buttons.single { it.props["textResId"] == res }

        val toggles = listOf<Pair<Int, () -> Boolean>>(
            R.string.fb_ar to { prefs.arEnabled },
            R.string.fb_map to { prefs.mapEnabled },
            R.string.fb_sound to { prefs.soundEnabled },
        )
        // For each toggle, the button is white while its setting is on. One click turns the
        // setting off and repaints the button at 60 % white.
        for ((res, value) in toggles) {
            val b = button(res)
            assertEquals(RemoteViewColors.WHITE, b.props["textColor"])
            b.click()
            main.idle()
            assertFalse(value())
            // The panel repaints the button as off.
            assertEquals(RemoteViewColors.WHITE_60, b.props["textColor"])
        }

        button(R.string.fb_open_app).click()
        main.idle()
        // last() takes the most recent request, so it is the one the open-app click made.
        val asked = NavigateManager.getInstance().navigations.last()
        assertEquals(NavigateAction.Value.SELF_DEFINE, asked.value)
        assertEquals(MainActivity::class.java.name, asked.target)
    }
}
