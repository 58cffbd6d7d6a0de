/*
 * Follows the plug-in's life cycle. Once the main looper runs the application start, the helper is
 * installed and PluginCore is registered. A CONNECTED server state connects the core and fills the
 * floating panel. DISCONNECTED clears the connection and turns monitoring back off.
 */
package ch.dravalix.volantisops.pilot

import android.os.Looper
import ch.dravalix.volantisops.pilot.core.PluginCore
import com.cySdkyc.clx.Helper
import dji.open.pilot.client.manager.ServerState
import dji.v5.manager.SDKManager
import dji.v5.ux.remoteview.RemoteViewHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1: the application starts the plug-in; CONNECTED starts every part, DISCONNECTED resets them. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun applicationRegistersAndServerStateStartsAndStopsTheParts() {
        // Each server state change is followed by main.idle() because its handling is posted to
        // the main looper.
        val main = shadowOf(Looper.getMainLooper())
        main.idle()
        assertTrue(Helper.installed)
        assertEquals(true, PluginCore.registered.value)

        SDKManager.getInstance().setServerState(ServerState.CONNECTED)
        main.idle()
        assertTrue(PluginCore.connected)
        assertTrue(RemoteViewHelper.floatingBoxHelper.views.isNotEmpty())

        val binding = JobHost.openMain()
        assertEquals("v1.0.0", binding.tvVersion.text.toString())

        // Monitoring is turned on directly, so the later DISCONNECTED can be seen to reset it to
        // false.
        PluginCore.setMonitoring(true)
        assertEquals(true, PluginCore.monitoring.value)

        SDKManager.getInstance().setServerState(ServerState.DISCONNECTED)
        main.idle()
        assertFalse(PluginCore.connected)
        assertEquals(false, PluginCore.monitoring.value)
    }
}
