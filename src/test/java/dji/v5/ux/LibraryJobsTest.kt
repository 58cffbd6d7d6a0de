/*
 * Robolectric tests that drive the library layer the way a caller would. They cover a POI mission,
 * a waypoint mission that is generated as KMZ, uploaded and flown, rejected waypoint input, the
 * live stream's settings-before-start order, and round trips of an obstacle callback and wpmz
 * values. The main looper is idled after each asynchronous call so posted results land before the
 * asserts. RenamingOs replaces Os.rename for every test in the class, so renames through it
 * actually move the file.
 */
package dji.v5.ux

import android.os.Looper
import android.system.Os
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.sdk.wpmz.value.mission.ActionLandingRecordParam
import dji.sdk.wpmz.value.mission.CameraLensType
import dji.sdk.wpmz.value.mission.WaylineExecuteCoordinateMode
import dji.sdk.wpmz.value.mission.WaylineTemplateLargeAreaSplitInfo
import com.dji.wpmzsdk.compat.WpmzCompat
import com.dji.wpmzsdk.common.utils.kml.model.WaypointActionType
import dji.v5.common.error.SimpleError
import dji.v5.manager.aircraft.waypoint3.WaypointMissionManager
import dji.v5.manager.intelligent.IntelligentFlightManager
import dji.v5.manager.intelligent.poi.POITarget
import dji.v5.ux.core.panel.listitem.obstacleavoidance.SetObstacleActionTypeCallback
import dji.v5.ux.flight.intelligent.IntelligentFlightModel
import dji.v5.ux.flight.waypoint.WaypointActionInput
import dji.v5.ux.flight.waypoint.WaypointFormInput
import dji.v5.ux.flight.waypoint.WaypointInputMapper
import dji.v5.ux.flight.waypoint.WaypointMissionModel
import dji.v5.ux.flight.waypoint.WaypointPositionInput
import dji.v5.ux.flight.waypoint.WaypointSettingsInput
import dji.v5.ux.media.livestream.LiveStreamWidgetModel
import dji.v5.ux.media.livestream.config.LiveStreamRuntimeConfig
import dji.v5.ux.media.livestream.model.LiveStreamState
import io.reactivex.rxjava3.core.Completable
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Jobs 14–17: the library layer as a caller drives it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LibraryJobsTest.RenamingOs::class])
class LibraryJobsTest {
    /** Robolectric's Os.rename does nothing; the device renames the file. */
    @Implements(Os::class)
    class RenamingOs {
        companion object {
            @JvmStatic @Implementation
            fun rename(from: String, to: String) { check(File(from).renameTo(File(to))) }
        }
    }

    /**
     * Runs every task queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun intelligentFlightRunsPoiMission() {
        val model = IntelligentFlightModel(IntelligentFlightManager())
        // Listeners are set up before the mission starts, so its state updates reach poiInfo.
        model.initListener()
        model.poi.startPOIMission(POITarget(1, LocationCoordinate3D(47.0, 8.0, 30.0)))
        idle()
        assertTrue(model.poiInfo.value!!.isRunning)
        model.poi.stopPOIMission()
        idle()
        assertFalse(model.poiInfo.value!!.isRunning)
    }

    @Test
    fun waypointMissionIsGeneratedUploadedAndFlown() {
        // A single waypoint at index 0, carrying one take-photo action.
        val draft = WaypointInputMapper.map(
            WaypointFormInput(WaypointPositionInput(0, 47.0, 8.0), actions = listOf(WaypointActionInput(WaypointActionType.START_TAKE_PHOTO))),
        )
        val settings = WaypointInputMapper.mapSettings(WaypointSettingsInput())
        val kmz = File(Files.createTempDirectory("wp").toFile(), "m.kmz")
        val model = WaypointMissionModel()
        model.files.generate(kmz.path, settings, listOf(draft))
        // The written KMZ reads back with a single wayline, id 0.
        assertEquals(listOf(0), WpmzCompat.getWaylineIds(kmz.path, null))

        model.pushKMZFileToAircraft(kmz.path)
        idle()
        assertEquals("Mission Upload Success", model.missionUploadState.value!!.message)
        val results = mutableListOf<String>()
        // The mission id is derived from the file path.
        val id = model.gateway.missionId(kmz.path)
        // On success, the callback records the manager's state at that moment; on failure it
        // records "failed".
        val done = object : dji.v5.common.callback.CommonCallbacks.CompletionCallback {
            override fun onSuccess() { results += WaypointMissionManager.getInstance().state.name }
            override fun onFailure(error: dji.v5.common.error.IDJIError) { results += "failed" }
        }
        model.gateway.startMission(id, done)
        model.gateway.pauseMission(done)
        model.gateway.resumeMission(done)
        model.gateway.stopMission(id, done)
        idle()
        // The states show that each call ran in order: start, pause, resume, stop.
        assertEquals(listOf("EXECUTING", "PAUSED", "EXECUTING", "READY"), results)
    }

    @Test
    fun waypointInputIsRejectedWhenNotANumber() {
        // runCatching captures the exception, so the message can be compared.
        val failure = runCatching {
            WaypointInputMapper.map(WaypointFormInput(WaypointPositionInput(0, 47.0, 8.0, height = "high")))
        }.exceptionOrNull()
        assertEquals("Height must be a finite number", failure?.message)
    }

    @Test
    fun liveStreamNeedsSettingsThenStartsAndStops() {
        val model = LiveStreamWidgetModel()
        model.setup()
        // Starting before any settings are applied ends in ERROR.
        model.startStream(null)
        idle()
        assertEquals(LiveStreamState.ERROR, model.state.value)

        // Once a stream address is applied, start reaches STREAMING, and stop returns to IDLE.
        model.applyRuntimeConfig(LiveStreamRuntimeConfig("rtmp://localhost/live/drone"))
        model.startStream(null)
        idle()
        assertEquals(LiveStreamState.STREAMING, model.state.value)
        model.stopStream(null)
        idle()
        assertEquals(LiveStreamState.IDLE, model.state.value)
    }

    @Test
    fun obstacleCallbackAndWpmzValuesRoundTrip() {
        // onFailure turns any error into a Completable error with a fixed message; onSuccess
        // completes it.
        val failed = Completable.create { SetObstacleActionTypeCallback(it).onFailure(SimpleError("E", "x")) }
            .test()
        failed.assertError { it.message == "setObstacleAvoidanceType failed!" }
        Completable.create { SetObstacleActionTypeCallback(it).onSuccess() }.test().assertComplete()

        val param = ActionLandingRecordParam(2, false, listOf(CameraLensType.WIDE, CameraLensType.IR), "land", 12.5)
        val copy = ActionLandingRecordParam()
        // Reads the bytes back from offset 0. The JSON round trip and a second toBytes must match
        // as well.
        copy.fromBytes(param.toBytes(), 0)
        assertEquals(param, copy)
        assertEquals(param, ActionLandingRecordParam.fromJson(param.toJson().toString()))
        assertArrayEquals(param.toBytes(), copy.toBytes())

        // An unknown code leaves the shared UNKNOWN's own code alone; null split parameters read back.
        assertEquals(WaylineExecuteCoordinateMode.UNKNOWN, WaylineExecuteCoordinateMode.find(9))
        assertEquals(65535, WaylineExecuteCoordinateMode.UNKNOWN.value())
        val split = WaylineTemplateLargeAreaSplitInfo()
        // A default split info round-trips through JSON even though its parameters are null.
        assertEquals(split, WaylineTemplateLargeAreaSplitInfo.fromJson(split.toJson().toString()))
    }
}
