/*
 * A caller's code for the library layer, run on the Robolectric host with the SDK stand-ins from
 * stubs/; it prints what the library computes. Run it with `mvn -B test -Dtest=LibraryExample`.
 */
package dji.v5.ux

import android.os.Looper
import android.system.Os
import com.dji.wpmzsdk.common.utils.kml.model.WaypointActionType
import com.dji.wpmzsdk.compat.WpmzCompat
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.sdk.wpmz.value.mission.ActionLandingRecordParam
import dji.sdk.wpmz.value.mission.CameraLensType
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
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
import io.reactivex.rxjava3.core.Completable
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The shadow listed in Config replaces Os.rename for every test in this class, so the KMZ
 * generation below can move its finished file into place on the host.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LibraryExample.RenamingOs::class])
class LibraryExample {
    /** The KMZ file service renames its finished file into place; Robolectric's Os.rename does not. */
    @Implements(Os::class)
    class RenamingOs {
        companion object {
            /**
             * Implementation marks this as the replacement for the static Os.rename; check throws
             * IllegalStateException when File.renameTo returns false, so a failed move stops the
             * run instead of passing silently.
             */
            @JvmStatic @Implementation
            fun rename(from: String, to: String) { check(File(from).renameTo(File(to))) }
        }
    }

    /**
     * Work posted to the main looper runs only when this drains it, so each step below calls idle
     * before reading the results that callbacks or observers deliver.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each result is printed under the given step name; a failure also prints the error's text
     * form.
     */
    private fun printing(step: String) = object : CommonCallbacks.CompletionCallback {
        override fun onSuccess() = println("  $step: done")
        override fun onFailure(error: IDJIError) = println("  $step: failed, $error")
    }

    /**
     * The sections run in a fixed order: POI flight, waypoint mission, live stream, Wpmz value,
     * obstacle action type.
     */
    @Test
    fun run() {
        println("Intelligent flight, POI mission")
        val flight = IntelligentFlightModel()
        // initListener here and cleanListener after the stop enclose every POI call of this
        // section.
        flight.initListener()
        // Target id 1 at latitude 47.0, longitude 8.0 and altitude 30.0.
        flight.poi.startPOIMission(POITarget(1, LocationCoordinate3D(47.0, 8.0, 30.0)))
        idle()
        // The safe calls print null when nothing has been published yet.
        println("  started: running=${flight.poiInfo.value?.isRunning}, target=${flight.poiTarget.value}")
        flight.poi.stopPOIMission()
        idle()
        println("  stopped: running=${flight.poiInfo.value?.isRunning}")
        flight.cleanListener()

        println("Waypoint mission")
        // Three points give indices 0, 1 and 2 and heights "40", "50" and "60" as text, each with
        // one photo action.
        val drafts = listOf(47.0 to 8.0, 47.001 to 8.001, 47.002 to 8.0).mapIndexed { i, (lat, lng) ->
            val position = WaypointPositionInput(i, lat, lng, height = "${40 + 10 * i}")
            val photo = WaypointActionInput(WaypointActionType.START_TAKE_PHOTO)
            WaypointInputMapper.map(WaypointFormInput(position, actions = listOf(photo)))
        }
        // A new temporary directory each run keeps an earlier survey.kmz from being read back.
        val kmz = File(Files.createTempDirectory("mission").toFile(), "survey.kmz")
        val mission = WaypointMissionModel()
        mission.files.generate(kmz.path, WaypointInputMapper.mapSettings(WaypointSettingsInput()), drafts)
        // use closes the zip after its entries are listed with their sizes.
        val entries = ZipFile(kmz).use { zip -> zip.entries().toList().map { "${it.name} (${it.size} bytes)" } }
        println("  ${kmz.name}: $entries")
        println("  wayline ids: ${WpmzCompat.getWaylineIds(kmz.path, null)}")
        // Both listeners are added before the push, so every upload and mission state it produces
        // is printed.
        mission.missionUploadState.observeForever { println("  upload: $it") }
        mission.gateway.addMissionStateListener { println("  mission state: $it") }
        mission.pushKMZFileToAircraft(kmz.path)
        idle()
        // The mission id is taken from the same path that was pushed, then used for both start and
        // stop.
        val id = mission.gateway.missionId(kmz.path)
        mission.gateway.startMission(id, printing("start $id"))
        idle()
        mission.gateway.stopMission(id, printing("stop $id"))
        idle()
        mission.cleanup()

        println("Live stream")
        val stream = LiveStreamWidgetModel()
        stream.setup()
        // The address has the rtmp scheme and the host localhost, the form
        // DefaultLiveStreamGateway.buildSettings accepts.
        stream.applyRuntimeConfig(LiveStreamRuntimeConfig("rtmp://localhost/live/drone"))
        stream.startStream(printing("start"))
        idle()
        println("  state: ${stream.state.value}, streaming=${stream.isStreaming()}")
        stream.stopStream(printing("stop"))
        idle()
        println("  state: ${stream.state.value}, streaming=${stream.isStreaming()}")
        stream.cleanup()

        println("Wpmz value")
        // One value is checked through two round trips: JSON text and bytes.
        val param = ActionLandingRecordParam(2, false, listOf(CameraLensType.WIDE, CameraLensType.IR), "land", 12.5)
        val json = param.toJson().toString()
        println("  json: $json, read back equal: ${ActionLandingRecordParam.fromJson(json) == param}")
        val bytes = param.toBytes()
        // A fresh default instance is filled from the bytes starting at offset 0, then compared
        // with the original.
        val copy = ActionLandingRecordParam().also { it.fromBytes(bytes, 0) }
        // Each byte prints as two hex digits; a negative byte prints as its unsigned value, so -1
        // prints as ff.
        println("  bytes: ${bytes.joinToString(" ") { "%02x".format(it) }}, read back equal: ${copy == param}")

        println("Obstacle action type")
        // The emitter goes to the callback and onSuccess is called on it directly; whichever
        // completion or error the callback signals on the emitter is printed.
        Completable.create { SetObstacleActionTypeCallback(it).onSuccess() }
            .subscribe({ println("  onSuccess: completed") }, { println("  onSuccess: error ${it.message}") })
    }
}
