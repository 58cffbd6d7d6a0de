/*
 * Drives the debuggable main screen through its map, AR and video test buttons. Each effect is
 * checked twice: once in the host managers (map widgets and layers, AR points, camera-view
 * polygons) and once in the card text and button states. Setup fixes the aircraft position,
 * takeoff altitude, compass heading and map state before the screen opens, because the draw and
 * place actions read them. After each press the main looper is idled so that posted work lands
 * before the asserts. The three tests run in turn on one screen: map, then AR, then video.
 */
package ch.dravalix.volantisops.pilot

import android.view.View
import ch.dravalix.volantisops.pilot.core.PluginCore
import dji.open.pilot.base.manager.OpenLocation
import dji.open.pilot.base.manager.map.MapState
import dji.open.pilot.client.manager.ui.ARManager
import dji.open.pilot.client.manager.ui.CameraViewDrawingManager
import dji.open.pilot.client.manager.ui.MapWidgetManager
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.v5.manager.KeyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration

/** Job 11: the map, AR and video test buttons reach the host stand-ins and report on the screen. */
@RunWith(RobolectricTestRunner::class)
class TestActionsTest {

    @Test
    fun testButtonsDrawPlaceAndPaintThroughTheHostAndReportOnScreen() {
        val main = JobHost.connect()
        PluginCore.setMonitoring(false) // no traffic polling: nothing real may interrupt the video test
        JobHost.aircraftAt(46.95, 7.44, 30.0)
        JobHost.takeoffAltitude(500.0)
        // A heading of 90 makes the AR point go due east, so its latitude stays 46.95 and only its
        // longitude grows.
        KeyManager.getInstance().setValue(KeyTools.createKey(FlightControllerKey.KeyCompassHeading), 90.0)
        MapWidgetManager.getInstance().setMapState(MapState(true, OpenLocation(46.9, 7.4, 0.0)))
        // Lets the posted state changes settle before the screen opens.
        main.idle()

        val b = JobHost.openMain()
        // The debuggable build shows the test cards; each button is pressed only as shown.
        fun press(button: View) = assertTrue(button.isShown).also { button.performClick() }

        // Map test: draw, hide the layer, remove.
        val map = MapWidgetManager.getInstance()
        // Copies the matching widgets while holding the widgets map's monitor. Only names with the
        // maptest: prefix count, so any other widgets on the map leave the numbers alone.
        fun ours() = synchronized(map.widgets) { map.widgets.values.filter { it.name?.startsWith("maptest:") == true } }
        press(b.btnMapTestDraw)
        main.idle()
        assertTrue(PluginCore.mapTest.value!!.drawn)
        assertEquals(22, ours().size) // 11 shapes + 11 labels
        // single fails if the layer is missing or present twice.
        val layer = map.layers.values.single { it.name == "volantisops-maptest" }
        // Only two of the 22 widgets carry the layer's id; the rest are placed outside it.
        assertEquals(2, ours().count { it.layerId == layer.id })
        val text = b.tvMapTest.text.toString()
        // The centre is the aircraft position set above (46.95, 7.44), not the map centre 46.9,
        // 7.4.
        assertTrue(text, text.contains("Centre at the aircraft: 46.95000, 7.44000"))
        assertTrue(text, text.contains("queryMapWidgets: 22 of 22 listed"))
        assertTrue(b.btnMapTestLayer.isEnabled)

        press(b.btnMapTestLayer)
        main.idle()
        // Hiding the layer changes both the host's layer and the published test state.
        assertFalse(layer.isVisible)
        assertFalse(PluginCore.mapTest.value!!.layerVisible)

        press(b.btnMapTestRemove)
        main.idle()
        assertTrue(ours().isEmpty())
        // Removing also deletes the layer itself, not only its widgets.
        assertFalse(map.layers.containsKey(layer.id))
        assertTrue(b.tvMapTest.text.endsWith("Test shapes removed"))
        // Draw becomes pressable again once the shapes are gone.
        assertTrue(b.btnMapTestDraw.isEnabled)

        // AR test: a point 40 m ahead (heading 90°: due east) at 500 + 30 m, then removed.
        val ar = ARManager.getInstance()
        press(b.btnArTestPlace)
        main.idle()
        // single fails if the point is missing or was placed twice.
        val point = ar.points.values.single { it.name == "artest:1" }
        assertEquals(46.95, point.location.latitude, 1e-6)
        assertTrue(point.location.longitude > 7.44)
        // 530 is the takeoff altitude of 500 plus the aircraft's 30 m above it.
        assertEquals(530.0, point.location.altitude, 1e-9)
        assertTrue(PluginCore.arTest.value!!.placed)
        assertTrue(b.tvArTest.text.toString(), b.tvArTest.text.contains("Point listed by Pilot"))
        assertTrue(b.btnArTestRemove.isEnabled)

        press(b.btnArTestRemove)
        main.idle()
        assertTrue(ar.points.values.none { it.name == "artest:1" })
        assertTrue(b.tvArTest.text.endsWith("Test point removed"))

        // Video test: the red step is painted on the camera view, then the run ends.
        val camera = CameraViewDrawingManager.getInstance()
        press(b.btnVideoTest)
        main.idle()
        assertTrue(PluginCore.videoTest.value!!.running)
        // While a run lasts, its button stays disabled.
        assertFalse(b.btnVideoTest.isEnabled)
        // The first colour step has already drawn polygons on the camera view.
        assertTrue(camera.polygons.isNotEmpty())
        assertTrue(b.tvVideoTest.text.toString(), b.tvVideoTest.text.startsWith("red: "))
        // Advancing the clock by 20 s lets every timed step run; the run must be over by then.
        main.idleFor(Duration.ofSeconds(20))
        assertFalse(PluginCore.videoTest.value!!.running)
        assertTrue(b.tvVideoTest.text.toString(), b.tvVideoTest.text.endsWith("Video test done"))
        assertTrue(b.btnVideoTest.isEnabled)
    }
}
