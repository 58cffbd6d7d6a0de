/*
 * Checks that each navigation control hands the right NavigateAction to the host's
 * NavigateManager, whose recorded navigations list is read after every click. The plans page's
 * routes button is tried three times in order. The host accepts it and the call log shows ok. The
 * host refuses it through HostAnswer.error, which shows a toast and a log row. Last, with
 * FlightControllerKey.KeyIsFlying set to true, no new navigation is recorded at all.
 */
package ch.dravalix.volantisops.pilot

import ch.dravalix.volantisops.pilot.ui.MainActivity
import dji.open.pilot.base.ui.NavigateAction
import dji.open.pilot.client.manager.HostAnswer
import dji.open.pilot.client.manager.ui.NavigateManager
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.v5.common.error.SimpleError
import dji.v5.manager.KeyManager
import dji.v5.ux.remoteview.RemoteViewHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Job 12: the navigation buttons reach the host's NavigateManager; the routes call is logged on screen. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    @Test
    fun navigationButtonsReachTheHostAndRoutesCallsShowInTheCallLog() {
        val main = JobHost.connect()
        val b = JobHost.openMain()
        val asked = NavigateManager.getInstance().navigations
        // last() pairs the value and target of the newest request, so each assertion sees only the
        // click just made.
        fun last() = asked.last().let { it.value to it.target }

        b.btnBackToPilot.performClick()
        assertEquals(NavigateAction.Value.PILOT_DEFAULT to "", last())
        b.btnPilotMap.performClick()
        assertEquals(NavigateAction.Value.PILOT_MAP to "", last())
        // The floating panel's "App" button opens the plug-in's own screen.
        RemoteViewHelper.floatingBoxHelper.views.values
            .single { it.props["textResId"] == R.string.fb_open_app }.click()
        // The App button is found among the floating panel's views by its textResId prop, and
        // single() fails if it is missing or doubled; its navigation is checked only after the
        // main looper has run.
        main.idle()
        assertEquals(NavigateAction.Value.SELF_DEFINE to MainActivity::class.java.name, last())

        // Routes from the plans page: accepted, then refused by the host, then blocked in flight.
        b.navPlans.performClick()
        b.btnPlanRoutes.performClick()
        // idleFor advances the looper clock by 500 ms, so the routes call and its log row are in
        // place before they are checked.
        main.idleFor(Duration.ofMillis(500))
        assertEquals(NavigateAction.Value.PILOT_WAYPOINT_MISSION_LIST to "", last())
        assertTrue(b.tvCalls.text.toString(), Regex("\\d\\d:\\d\\d:\\d\\d navigateToPage ROUTES ok").containsMatchIn(b.tvCalls.text))

        // The refusal is set only around this click and cleared in finally, so a failing click
        // cannot leave HostAnswer refusing later calls or tests.
        HostAnswer.error = SimpleError("E42", "busy")
        try {
            b.btnPlanRoutes.performClick()
            main.idleFor(Duration.ofMillis(500))
        } finally {
            HostAnswer.error = null
        }
        assertEquals("Routes not opened: E42 busy", ShadowToast.getTextOfLatestToast())
        val rows = b.tvCalls.text.lines()
        assertTrue(rows.toString(), rows.any { it.endsWith("navigateToPage ROUTES E42 busy") })

        // Keeping the size from before the in-flight click proves that no navigation was requested
        // at all, not merely a different one.
        val before = asked.size
        KeyManager.getInstance().setValue(KeyTools.createKey(FlightControllerKey.KeyIsFlying), true)
        b.btnPlanRoutes.performClick()
        main.idle()
        assertEquals(before, asked.size)
        assertEquals("Routes cannot be opened while flying", ShadowToast.getTextOfLatestToast())
    }
}
