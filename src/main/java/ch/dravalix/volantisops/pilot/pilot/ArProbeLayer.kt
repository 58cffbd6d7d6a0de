/*
 * Drives one test AR point through the pilot's ARManager as a chain of asynchronous calls. place
 * queries the point configurations, uploads one if its name is missing, uploads the point, then
 * queries the point list; remove deletes the point and queries again. Each step adds rows to a
 * shared line buffer and publishes a fresh Report snapshot to onReport. start must run before
 * place or remove do anything, and reset ends that by bumping an epoch that every callback
 * compares with the value captured when its chain began. start also deletes points with the test
 * name prefix left from an earlier run.
 */
package ch.dravalix.volantisops.pilot.pilot

import android.content.Context
import android.os.SystemClock
import ch.dravalix.volantisops.pilot.R
import ch.dravalix.volantisops.pilot.core.Geo
import ch.dravalix.volantisops.pilot.data.OwnPosition
import dji.open.pilot.base.manager.OpenLocation
import dji.open.pilot.base.manager.ar.ARFontGravity
import dji.open.pilot.base.manager.ar.ARIconOrthographicConfig
import dji.open.pilot.base.manager.ar.ARIconProjectionType
import dji.open.pilot.base.manager.ar.ARPointConfig
import dji.open.pilot.base.manager.ar.ARPointInfo
import dji.open.pilot.base.manager.ar.ARTextConfig
import dji.open.pilot.client.manager.ui.ARManager
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Places a test AR point near the aircraft through `ARManager`, logs the outcome of every call and removes
 * the point again on request.
 */
class ArProbeLayer(
    private val context: Context,
    private val aircraft: () -> OwnPosition?,
    private val iconInPilot: () -> Boolean,
) {

    /** What the caller shows: whether a call is running, whether the point is placed, and the log lines. */
    data class Report(
        val running: Boolean = false,
        val placed: Boolean = false,
        val lines: List<String> = emptyList(),
    )

    /**
     * Replaced as a whole by publish and reset, never changed in place; its running and placed
     * flags gate both place and remove.
     */
    var report: Report = Report()
        private set

    /**
     * Receives every new Report from publish and reset; null means nobody listens.
     */
    var onReport: ((Report) -> Unit)? = null

    /**
     * Log buffer for the current run: place and reset clear it, while remove appends after the
     * placing rows; publish copies it into each Report.
     */
    private val lines = mutableListOf<String>()

    /** The point as we uploaded it: the fallback for deleting. */
    private var sent: ARPointInfo? = null

    /** The point as the SDK listed it back, never our own object: preferred for deleting. */
    private var listed: ARPointInfo? = null

    /** Whether [start] has run since the last [reset]. */
    private var connected = false

    /** Bumped by [reset]; callbacks started in an older epoch are ignored. */
    private var epoch = 0

    /** Uploads a test point at the spot [ArProbe] picks from the aircraft position. */
    fun place() {
        // Only one chain runs at a time: a running call, an already placed point or a missing
        // start makes this a no-op.
        if (!connected || report.running || report.placed) return
        lines.clear()

        val own = aircraft()
        // The position fields pass through as nullable values; ArProbe decides which missing value
        // means no position and which means no altitude, and either case ends the run through stop
        // without any SDK call.
        val spot = when (val placed = ArProbe.place(own?.lat, own?.lon, own?.altHaeM, own?.trackDeg)) {
            ArProbe.Placement.NoPosition -> return stop(R.string.artest_no_position)
            ArProbe.Placement.NoAltitude -> return stop(R.string.artest_no_altitude)
            is ArProbe.Placement.At -> placed.spot
        }

        // The heading is rounded before the modulo, so 359.6° rounds to 360 and is shown as 0.
        lines += context.getString(
            R.string.artest_where,
            ArProbe.AHEAD_M.roundToInt(),
            spot.headingDeg.roundToInt() % 360,
            "%.6f, %.6f".format(Locale.ROOT, spot.lat, spot.lon),
            Geo.formatAltitude(spot.altHaeM),
        )
        if (!spot.headingKnown) lines += context.getString(R.string.artest_heading_unknown)

        val drawsIcon = iconInPilot()
        lines += context.getString(if (drawsIcon) R.string.artest_icons_yes else R.string.artest_icons_no)

        // One configuration for the icon mode and one for text only.
        val configName = if (drawsIcon) CONFIG_NAME else CONFIG_NAME_TEXT
        // Captured before publish so every callback in this chain can tell whether reset has
        // happened since.
        val epoch = this.epoch
        publish(running = true)

        // Reuse the configuration if the SDK already has it, otherwise upload it first.
        val at = SystemClock.elapsedRealtime()
        val call = PilotCalls.param<List<ARPointConfig>>(QUERY_CONFIG, configName, QUERY_MS) { known, queried ->
            if (epoch != this.epoch) return@param

            // Only a configuration with this exact name and a non-blank id counts as found; a
            // failed query is treated like a missing one, so the configuration is uploaded again.
            val found = if (queried.isOk) {
                known.orEmpty().firstOrNull { it.name == configName }?.id?.takeIf { it.isNotBlank() }
            } else {
                null
            }

            // On a failed query the detail stays empty, because found is null only since nothing
            // was read.
            row(QUERY_CONFIG, outcome(queried, at), if (!queried.isOk) "" else {
                context.getString(if (found != null) R.string.artest_config_found else R.string.artest_config_missing)
            })

            if (found != null) uploadPoint(epoch, spot, found) else uploadConfig(epoch, spot, configName, drawsIcon)
        }
        try {
            // An exception thrown by the call itself is handed to the call object rather than
            // escaping place.
            mgr().queryARPointConfig(call)
        } catch (e: Exception) {
            call.thrown(e)
        }
    }

    /** Uploads the point configuration, then the point under the id it got. */
    private fun uploadConfig(epoch: Int, spot: ArProbe.Spot, name: String, drawsIcon: Boolean) {
        // Text is used in both modes; only the icon mode adds an orthographic icon drawn from the
        // named SVG at ICON_SIZE_PX.
        val config = ARPointConfig.Builder.builder()
            .withName(name)
            .withUseText(true)
            .also { builder ->
                if (drawsIcon) builder
                    .withArProjectionType(ARIconProjectionType.ORTHOGRAPHIC)
                    .withIconOrthographicConfig(
                        ARIconOrthographicConfig.Builder.builder()
                            .withSize(ICON_SIZE_PX)
                            .withIconFileName(IconAssets.AR_RING)
                            .build(),
                    )
                else {
                    // Text only: no icon projection.
                    builder.withArProjectionType(ARIconProjectionType.NONE)
                }
            }
            .withTextConfig(
                ARTextConfig.Builder.builder()
                    .withTextSize(TEXT_SIZE)
                    .withFontGravity(ARFontGravity.BOTTOM)
                    .withShadow(true)
                    .withBackgroundColor(TEXT_BACKGROUND)
                    .build(),
            )
            .build()
        val at = SystemClock.elapsedRealtime()

        val call = PilotCalls.param<String>(UPLOAD_CONFIG, name, CONFIG_MS) { id, uploaded ->
            if (epoch != this.epoch) return@param

            // Prefer the id the SDK returned, else the one on the configuration we built.
            val configId = id?.takeIf { it.isNotBlank() } ?: config.id?.takeIf { it.isNotBlank() }

            // The row shows whichever id will be used, from the answer or from the built
            // configuration.
            row(UPLOAD_CONFIG, outcome(uploaded, at), configId?.let { "id $it" }.orEmpty())

            when {
                // A Failed answer or no usable id ends the run with placed still false.
                uploaded is PilotCalls.Answer.Failed || configId == null -> {
                    // Never reach toward the point: name the failure and stop here.
                    lines += context.getString(R.string.artest_stop_config)
                    publish(running = false)
                }
                else -> {
                    // A Silent answer is not treated as a failure: with a config id in hand the
                    // point upload goes ahead, after a line saying so.
                    if (uploaded == PilotCalls.Answer.Silent) {
                        lines += context.getString(R.string.artest_try_anyway)
                    }
                    uploadPoint(epoch, spot, configId)
                }
            }
        }
        try {
            mgr().uploadARPointConfig(config, call)
        } catch (e: Exception) {
            call.thrown(e)
        }
    }

    private fun uploadPoint(epoch: Int, spot: ArProbe.Spot, configId: String) {
        // The name is NAME_PREFIX plus POINT, which is how queryPoint finds the point and how
        // start recognises leftovers.
        val point = ARPointInfo.Builder.builder()
            .withConfigId(configId)
            .withName(NAME_PREFIX + POINT)
            .withLocation(OpenLocation(spot.lat, spot.lon, spot.altHaeM))
            .withText(ArProbe.TEXT)
            .withTextColor(COLOR)
            .withIconColor(COLOR)
            .withVisible(true)
            .withIconVisible(true)
            .withTextVisible(true)
            .withShowEdgeGuide(true)
            .build()
        val at = SystemClock.elapsedRealtime()

        val call = PilotCalls.param<String>(UPLOAD, POINT) { id, uploaded ->
            if (epoch != this.epoch) return@param

            row(UPLOAD, outcome(uploaded, at), id?.takeIf { it.isNotBlank() }?.let { "id $it" }.orEmpty())
            // A failed upload ends the run with placed still false; its row names the failure.
            if (uploaded is PilotCalls.Answer.Failed) return@param publish(running = false)

            // Kept as the delete fallback in case the query below does not list the point.
            sent = point

            // The point is reported placed only after the follow-up query has answered, so listed
            // is set first whenever that query succeeds.
            queryPoint(epoch) {
                lines += context.getString(R.string.artest_look)
                publish(running = false, placed = true)
            }
        }
        try {
            mgr().uploadARPointInfo(point, call)
        } catch (e: Exception) {
            call.thrown(e)
        }
    }

    /** Looks for our point in the SDK's list and remembers what it finds for deleting. */
    private fun queryPoint(epoch: Int, next: () -> Unit) {
        val at = SystemClock.elapsedRealtime()
        val call = PilotCalls.param<List<ARPointInfo>>(QUERY, POINT, QUERY_MS) { points, queried ->
            if (epoch != this.epoch) return@param
            // On a failed query listed keeps its earlier value, and next still runs.
            if (queried.isOk) {
                // Matched by name only; the first entry with the exact name wins.
                listed = points.orEmpty().firstOrNull { it.name == NAME_PREFIX + POINT }
                lines += context.getString(if (listed != null) R.string.artest_listed_yes else R.string.artest_listed_no)
            } else {
                row(QUERY, outcome(queried, at), "")
            }
            publish()
            next()
        }
        try {
            mgr().queryARPointInfo(call)
        } catch (e: Exception) {
            call.thrown(e)
        }
    }

    /** Deletes our point, preferring the one the SDK listed, then queries again. */
    fun remove() {
        if (!connected || report.running || !report.placed) return
        // With neither a listed nor a sent point there is nothing to hand the SDK, so the removal
        // is only recorded locally.
        val ours = listed ?: sent ?: return finishRemove()
        val epoch = this.epoch
        publish(running = true)

        val at = SystemClock.elapsedRealtime()
        val call = PilotCalls.completion(DELETE, POINT) { deleted ->
            if (epoch != this.epoch) return@completion
            row(DELETE, outcome(deleted, at), "")

            // The answer is not enough: query again before reporting the point as removed.
            queryPoint(epoch) {
                // finishRemove runs after the query whatever it found.
                finishRemove()
            }
        }
        try {
            mgr().deleteARPointInfo(ours, call)
        } catch (e: Exception) {
            call.thrown(e)
        }
    }

    /** Done, but named: deleting the point leaves the configuration behind it in place. */
    private fun finishRemove() {
        // Both references are cleared so the next place starts from nothing.
        sent = null
        listed = null
        lines += context.getString(R.string.artest_removed)
        publish(running = false, placed = false)
    }

    /**
     * Deletes nothing on the SDK side; a point left behind is deleted by the next start through
     * its name prefix. start must run again before place or remove respond.
     */
    fun reset() {
        // A call on the wire may answer after we have left. Bringing its epoch forward silences it.
        connected = false
        epoch++
        sent = null
        listed = null
        lines.clear()
        // Rebuilt from defaults, so running and placed both drop to false.
        report = Report()
        onReport?.invoke(report)
    }

    /** Deletes `artest:` points left over from an earlier run. */
    fun start() {
        // Runs once per connection; only reset allows it again.
        if (connected) return
        connected = true
        val epoch = this.epoch

        val call = PilotCalls.param<List<ARPointInfo>>(QUERY, "", QUERY_MS) { previous, queried ->
            if (epoch != this.epoch || !queried.isOk) return@param

            // Only names starting with NAME_PREFIX are deleted, for example artest:1; each delete
            // is labelled with the rest of the name, here 1, and its answer is ignored.
            previous.orEmpty()
                .filter { it.name?.startsWith(NAME_PREFIX) == true }
                .forEach { point ->
                    val delete = PilotCalls.completion(DELETE, point.name.orEmpty().removePrefix(NAME_PREFIX)) { }
                    try {
                        mgr().deleteARPointInfo(point, delete)
                    } catch (e: Exception) {
                        delete.thrown(e)
                    }
                }
        }
        try {
            mgr().queryARPointInfo(call)
        } catch (e: Exception) {
            call.thrown(e)
        }
    }

    /**
     * Ends a run before any SDK call, leaving placed as it was.
     */
    private fun stop(reason: Int) {
        lines += context.getString(reason)
        publish(running = false)
    }

    /**
     * For example test:deleteARPointInfo with an empty detail becomes deleteARPointInfo → the ok
     * text plus elapsed ms; a non-empty detail follows a middle dot.
     */
    private fun row(call: String, outcome: String, detail: String) {
        val display = call.removePrefix(CALL_PREFIX)
        lines += if (detail.isEmpty()) "$display → $outcome" else "$display → $outcome · $detail"
        publish()
    }

    /**
     * Elapsed time counts from the stamp taken just before the call was made; a Silent answer
     * carries no time.
     */
    private fun outcome(answer: PilotCalls.Answer, at: Long): String {
        val elapsed = " ${SystemClock.elapsedRealtime() - at} ms"
        return when (answer) {
            PilotCalls.Answer.Ok -> context.getString(R.string.call_ok) + elapsed
            PilotCalls.Answer.Silent -> context.getString(R.string.call_silent)
            is PilotCalls.Answer.Failed -> context.getString(R.string.call_error) + elapsed + ": " + answer.label
        }
    }

    /**
     * Defaults keep the current flags; the lines are copied so a Report does not change as the
     * buffer grows.
     */
    private fun publish(running: Boolean = report.running, placed: Boolean = report.placed) {
        report = Report(running = running, placed = placed, lines = lines.toList())
        onReport?.invoke(report)
    }

    /**
     * Looked up on every call rather than held.
     */
    private fun mgr(): ARManager = ARManager.getInstance()

    companion object {
        /** Prefix of every point this layer creates. */
        const val NAME_PREFIX = "artest:"

        // Stripped from the call names in log rows.
        private const val CALL_PREFIX = "test:"

        private const val QUERY_CONFIG = "test:queryARPointConfig"
        private const val UPLOAD_CONFIG = "test:uploadARPointConfig"
        private const val UPLOAD = "test:uploadARPointInfo"
        private const val QUERY = "test:queryARPointInfo"
        private const val DELETE = "test:deleteARPointInfo"

        // Millisecond values passed to PilotCalls with the queries and the configuration upload;
        // the upload gets twice the query value.
        private const val QUERY_MS = 4_000L
        private const val CONFIG_MS = 8_000L

        /** Icon and text-only configurations. */
        private const val CONFIG_NAME = "volantisops_ar_test_v1"
        // Separate names keep the icon and text-only modes from reusing each other's
        // configuration, since lookup is by name.
        private const val CONFIG_NAME_TEXT = "volantisops_ar_test_text_v1"

        private const val ICON_SIZE_PX = 44f
        private const val TEXT_SIZE = 14f

        /** Translucent dark backdrop behind the text. */
        private const val TEXT_BACKGROUND = 0x99141414.toInt()

        /** Light blue for both text and icon. */
        private const val COLOR = 0xFF42A5F5.toInt()

        // Joined with NAME_PREFIX to give the point name artest:1.
        private const val POINT = "1"
    }
}
