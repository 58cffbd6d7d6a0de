/*
 * Turns the alert scene chosen by VideoAlert into drawings on the camera view and into an alarm
 * row for the floating panel, and tracks whether the panel accepts them. Calls to update and to
 * the tick runnable pass a scene to refresh, which updates the row and calls push. push builds the
 * desired Drawing and decides whether it must be sent. send issues the polygon call and the text
 * call together, waits for both answers, then sets the support status and calls push again. An
 * epoch counter, bumped by reset, drops answers and delayed pushes from an earlier run; nothing is
 * drawn until start has been called.
 */
package ch.dravalix.volantisops.pilot.pilot

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import ch.dravalix.volantisops.pilot.R
import ch.dravalix.volantisops.pilot.core.AppPrefs
import ch.dravalix.volantisops.pilot.data.CompanyKind
import ch.dravalix.volantisops.pilot.data.TrafficKind
import ch.dravalix.volantisops.pilot.data.TrafficState
import ch.dravalix.volantisops.pilot.data.TrafficTarget
import ch.dravalix.volantisops.pilot.data.TrafficView
import dji.open.pilot.base.manager.intelligent.OpenPoint
import dji.open.pilot.base.ui.cameraview.DrawingPolygonInfo
import dji.open.pilot.base.ui.cameraview.DrawingTextInfo
import dji.open.pilot.client.manager.ui.CameraViewDrawingManager

/**
 * Drives the camera-view paint. The timing lives in [VideoAlert]; this turns its decision into the OSD.
 *
 * The amber look has no frame, only a line of text at the top of the OSD.
 * Calls are labelled with their own prefix (“video:”).
 * If the panel does not support it, do not resend every second.
 * One push at a time.
 */
class VideoAlertLayer(private val context: Context, private val prefs: AppPrefs) {

    /**
     * Support state plus the label of the failure that made it NO; error is only filled in when a
     * call fails.
     */
    data class Status(val support: Support = Support.UNKNOWN, val error: String? = null)

    /** Whether the panel draws: UNKNOWN not yet known, YES works, NO rejects, SILENT answers nothing. */
    enum class Support { UNKNOWN, YES, NO, SILENT }

    /** One text line on the video: size, colour and vertical anchor (fraction of the height). */
    data class Line(val text: String, val sizeSp: Float, val color: Int, val y: Double)

    /** What should be on screen: an optional frame colour (null = no frame) and text lines. */
    data class Drawing(val frameColor: Int?, val lines: List<Line>) {
        /**
         * The empty drawing: no frame and no lines. push sends it to clear the view, and never
         * repeats or retries it.
         */
        companion object { val EMPTY = Drawing(null, emptyList()) }
    }

    /**
     * Changed only by setStatus, which skips equal values, and by reset, which always notifies.
     */
    var status: Status = Status()
        private set

    var onStatus: ((Status) -> Unit)? = null

    /** The test report: per step, what each call answered. */
    var report: Report = Report()
        private set

    var onReport: ((Report) -> Unit)? = null

    data class Report(
        /** Whether a test is running. */
        val running: Boolean = false,
        val lines: List<String> = emptyList(),
    )

    /** The alarm row for the current scene, real or test (null = none). */
    var onRow: ((FloatingPanel.Alarm?) -> Unit)? = null
    /**
     * Last row given to onRow; refresh compares against it so that onRow fires only on a change.
     */
    private var row: FloatingPanel.Alarm? = null

    private val alert = VideoAlert()

    /**
     * Runs the delayed first push and the tick.
     */
    private val main = Handler(Looper.getMainLooper())

    private var connected = false

    /** The current scene; [sent] is what the panel last accepted. */
    private var scene: VideoAlert.Scene? = null
    /**
     * Set back to null after any failed or silent push, so the next push resends even an unchanged
     * drawing.
     */
    private var sent: Drawing? = null

    /** When [sent] was pushed (elapsedRealtime): for the periodic repeat. */
    private var sentAtMs = 0L

    /** True while both calls of a push are awaiting their answers. */
    private var busy = false

    /** Last value we tried, so as not to hammer the panel while it fails. */
    private var lastTried: Drawing? = null
    private var lastTryMs = 0L

    private var demo = false

    /** Bumped on reset so that late callbacks and delayed pushes from an earlier run are dropped. */
    private var epoch = 0

    /** Test step already written to the report. */
    private var reportedStep: Int? = null

    /** Consecutive silent pushes; [MUTE_AFTER] of them mean SILENT. */
    private var silentStreak = 0

    /** Lines of the test report. */
    private val testLines = ArrayList<String>()

    /**
     * Converts FRAME_DP into pixels for the frame stroke.
     */
    private val density = context.resources.displayMetrics.density

    /** Connects; the first push follows after [FIRST_CLEAR_MS]. */
    fun start() {
        if (connected) return
        connected = true
        // With sent null, the first push sends even an empty drawing (EMPTY != null), clearing
        // whatever the view still shows.
        sent = null
        val e = epoch
        // Delayed first push; dropped if reset in the meantime.
        main.postDelayed({ if (e == epoch && connected) push(now()) }, FIRST_CLEAR_MS)
    }

    /**
     * Disconnects and restores every field to its initial state; with connected false, update,
     * push and tick do nothing until start is called again.
     */
    fun reset() {
        connected = false
        // Invalidates callbacks and delayed pushes still in flight.
        epoch++
        main.removeCallbacks(tick)
        alert.reset()
        scene = null

        sent = null
        lastTried = null
        lastTryMs = 0L
        // Cleared here because the answers of a push in flight fail the epoch check and would
        // never clear it.
        busy = false
        silentStreak = 0
        // Support is unknown again until the next push answers.
        status = Status()
        onStatus?.invoke(status)
        testLines.clear()
        reportedStep = null
        report = Report()
        onReport?.invoke(report)
        // The panel is told that a shown row is gone.
        if (row != null) { row = null; onRow?.invoke(null) }
    }

    /**
     * Ignored before start. demo is refreshed on each update and read by draw and rowFor.
     */
    fun update(state: TrafficState, news: List<TrafficView>) {
        if (!connected) return
        demo = Labels.isDemo(state)
        refresh(alert.update(state.targets, news, now()))
    }

    /** Repaints right away after a settings change. */
    fun onPrefsChanged() { if (connected) push(now()) }

    /** Starts the test sequence; reports why if it is off or cannot start. */
    fun startTest() {
        // A second request while a test runs is dropped without a report.
        if (!connected || alert.testRunning) return
        testLines.clear()
        reportedStep = null
        if (!prefs.videoAlertsEnabled) {
            testLines.add(context.getString(R.string.vtest_off))
            publishReport(running = false)
            return
        }
        val nowMs = now()
        if (!alert.startTest(nowMs)) {
            testLines.add(context.getString(R.string.vtest_busy))
            publishReport(running = false)
            return
        }
        publishReport(running = true)
        // Paints the first test step at once rather than on the next update or tick.
        refresh(alert.current(nowMs))
    }

    /** Re-evaluates the current scene every [TICK_MS] while something is shown. */
    private val tick = Runnable { if (connected) refresh(alert.current(now())) }

    /**
     * Order: close the report if the test ended, update the row, push, then reschedule the tick.
     */
    private fun refresh(next: VideoAlert.Scene?) {
        scene = next
        // An interrupted test ends the report.
        if (alert.testInterrupted) {
            // Clearing the flag makes the interruption reported exactly once.
            alert.clearInterrupted()

            testLines.add(context.getString(R.string.vtest_interrupted))
            publishReport(running = false)
        } else if (report.running && !alert.testRunning) {
            // The test ran through all its steps.
            testLines.add(context.getString(R.string.vtest_done))
            publishReport(running = false)
        }

        // The row follows the scene even when video alerts are off; only push checks that setting.
        val shown = next?.let { rowFor(it) }
        if (shown != row) { row = shown; onRow?.invoke(shown) }
        push(now())

        // Keep ticking only while a scene or a test is active.
        main.removeCallbacks(tick)
        // With no scene and no test the tick stops, and the next update starts it again.
        if (next != null || alert.testRunning) main.postDelayed(tick, TICK_MS)
    }

    /**
     * Example: for an unchanged non-empty drawing accepted 4 s ago, push returns; at 10 s it
     * resends. With support NO, a changed non-test drawing 30 s after the last try waits until 60
     * s have passed.
     */
    private fun push(nowMs: Long) {
        // Skipped while a push is in flight; answered calls push again once both calls have
        // answered, so the latest scene still goes out.
        if (!connected || busy) return
        // With video alerts turned off, an empty drawing clears what is shown.
        val shown = if (prefs.videoAlertsEnabled) scene else null
        val desired = shown?.let { draw(it) } ?: Drawing.EMPTY

        // A non-empty drawing is resent every [REPEAT_MS] even when unchanged.
        val repeat = desired != Drawing.EMPTY && nowMs - sentAtMs >= REPEAT_MS
        // Covers an unchanged drawing that is empty or not yet due for its repeat.
        if (desired == sent && !repeat) return
        // Without support, only retry now and then.
        if (status.support == Support.NO || status.support == Support.SILENT) {
            // Nothing to clear on a panel that does not draw.
            if (desired == Drawing.EMPTY) return
            // A new test drawing is tried at once; otherwise wait [RETRY_MS] between tries.
            if (!(shown is VideoAlert.Scene.Test && desired != lastTried) && nowMs - lastTryMs < RETRY_MS) return
        }

        send(desired, nowMs)
    }

    /**
     * Sends one drawing as two calls. Only one push can be in flight, because busy blocks push
     * until both answers are in.
     */
    private fun send(d: Drawing, nowMs: Long) {
        busy = true
        lastTryMs = nowMs
        lastTried = d
        // Answers carrying an older epoch are ignored.
        val e = epoch
        // Test step this push belongs to, for the report.
        val stepNow = (scene as? VideoAlert.Scene.Test)?.step

        // Both calls must answer before the push counts.
        var pending = 2
        // Keeps the first failure; its label becomes the status error.
        var firstFailure: PilotCalls.Answer.Failed? = null
        var silent = false
        val calls = ArrayList<String>()

        fun answered(name: String, a: PilotCalls.Answer, started: Long) {
            // Dropped answers also skip the countdown, so busy stays as reset left it.
            if (e != epoch) return
            when (a) {
                is PilotCalls.Answer.Failed -> if (firstFailure == null) firstFailure = a
                PilotCalls.Answer.Silent -> silent = true
                PilotCalls.Answer.Ok -> Unit
            }
            // Entries are in answer order, not call order.
            calls.add("${name.removePrefix(CALL_PREFIX)} → ${outcome(a, started)}")
            // The first answer only records itself; the second decides the result.
            if (--pending > 0) return

            busy = false
            // A failure outranks silence: one failed and one silent call give NO.
            firstFailure?.let {
                sent = null
                silentStreak = 0
                setStatus(Status(Support.NO, it.label))
            } ?: run {
                if (silent) {
                    // No answer: retry later, and only count SILENT after [MUTE_AFTER] in a row.
                    sent = null
                    // With MUTE_AFTER = 2, the first silent push leaves the status as it was and
                    // the second in a row turns it SILENT; an accepted or failed push resets the
                    // streak.
                    if (++silentStreak >= MUTE_AFTER) setStatus(Status(Support.SILENT))
                } else {
                    // sentAtMs is stamped when the answers arrive, so REPEAT_MS counts from
                    // acceptance rather than from sending.
                    sent = d
                    sentAtMs = now()
                    silentStreak = 0
                    setStatus(Status(Support.YES))
                }
            }

            // First answer for a test step: add its line to the report.
            stepNow?.takeIf { it != reportedStep && report.running }?.let {
                reportedStep = it
                // Only the first push of each step is reported, with both call results joined.
                testLines.add(context.getString(R.string.vtest_step, stepName(it), calls.joinToString(" · ")))
                publishReport(running = true)
            }
            // Picks up any scene change that arrived while busy blocked push.
            push(now())
        }

        // Readable description of both calls for the report.
        val (frameDetail, textDetail) = describe(d)

        // Built before either call so that both calls show the same drawing.
        val polygons = polygons(d)
        val texts = texts(d)

        // Each call gets its own start time, so outcome shows its own latency.
        val frameStarted = SystemClock.elapsedRealtime()
        val frameCall = PilotCalls.completion(FRAME, frameDetail) { a -> answered(FRAME, a, frameStarted) }
        // An exception is handed to the completion instead of escaping, and the text call is still
        // issued.
        try {
            CameraViewDrawingManager.getInstance().updateDrawingPolygonInfo(polygons, frameCall)
        } catch (ex: Exception) {
            frameCall.thrown(ex)
        }

        val textStarted = SystemClock.elapsedRealtime()
        val textCall = PilotCalls.completion(TEXT, textDetail) { a -> answered(TEXT, a, textStarted) }
        try {
            CameraViewDrawingManager.getInstance().updateDrawingTextInfo(texts, textCall)
        } catch (ex: Exception) {
            textCall.thrown(ex)
        }
    }

    /**
     * DANGER draws a frame with a title and a detail line, CAUTION draws one combined line, and
     * COMPANY draws a title and a detail line without a frame.
     */
    private fun draw(s: VideoAlert.Scene): Drawing? = when (s.look) {
        // Red frame with title and detail.
        VideoAlert.Look.DANGER -> {
            val (m, o) = target(s); val test = s is VideoAlert.Scene.Test
            Drawing(RED, listOf(
                Line(Labels.videoTitle(context, VideoAlert.Look.DANGER, demo, test), 28f, RED, Y_TITLE),
                Line(Labels.videoDetail(context, m, o), 18f, WHITE, Y_DETAIL),
            ))
        }

        // Amber: one line at the top, no frame.
        VideoAlert.Look.CAUTION -> {
            val (m, o) = target(s); val test = s is VideoAlert.Scene.Test
            val t = Labels.videoTitle(context, VideoAlert.Look.CAUTION, demo, test)
            Drawing(null, listOf(Line("$t · ${Labels.videoDetail(context, m, o)}", 18f, ORANGE, Y_TITLE)))
        }

        // Company traffic: blue title and detail, no frame.
        VideoAlert.Look.COMPANY -> {
            val (m, o) = target(s); val test = s is VideoAlert.Scene.Test
            Drawing(null, listOf(
                Line(Labels.videoTitle(context, VideoAlert.Look.COMPANY, demo, test), 24f, BLUE, Y_TITLE),
                Line(Labels.videoDetail(context, m, o), 18f, WHITE, Y_DETAIL_COMPANY),
            ))
        }
    }

    /** The alarm row for the floating panel, tinted by look. */
    private fun rowFor(s: VideoAlert.Scene): FloatingPanel.Alarm {
        val (m, o) = target(s)
        val title = Labels.videoTitle(context, s.look, demo, s is VideoAlert.Scene.Test)
        val tint = when (s.look) {
            VideoAlert.Look.DANGER -> RED
            VideoAlert.Look.CAUTION -> ORANGE
            VideoAlert.Look.COMPANY -> BLUE
        }
        return FloatingPanel.Alarm(Labels.videoRow(context, title, m, o), tint)
    }

    /**
     * Returns the main target and the count of other targets.
     */
    private fun target(s: VideoAlert.Scene): Pair<TrafficView, Int> = when (s) {
        is VideoAlert.Scene.Danger -> s.main to s.others
        is VideoAlert.Scene.Company -> s.main to s.others
        // A test shows a made-up target for its look.
        is VideoAlert.Scene.Test -> sample(s.look) to 0
    }

    /**
     * Builds a fixed target for the test. COMPANY uses the RID kind and a cooperative target; the
     * other looks use ADSB.
     */
    private fun sample(look: VideoAlert.Look): TrafficView {
        val company = look == VideoAlert.Look.COMPANY
        val target = TrafficTarget(
            kind = if (company) TrafficKind.RID else TrafficKind.ADSB,
            key = "video-test", label = "TEST", lat = null, lon = null,
            altHaeM = null, gspeedMps = null, trackDeg = null,
            vrateMps = if (company) 0.0 else -2.0,
            ageMs = 1_000L, emergency = false, own = company,
            null, null, null, null, null, 0,
        )
        return when (look) {
            VideoAlert.Look.DANGER -> TrafficView(target, distM = 420.0, bearingDeg = null, relBearingDeg = 60.0, upM = 40.0, alarm = 3)
            VideoAlert.Look.CAUTION -> TrafficView(target, distM = 1200.0, bearingDeg = null, relBearingDeg = 60.0, upM = 60.0, alarm = 2)
            // Company sample: no threat, fleet member.
            VideoAlert.Look.COMPANY -> TrafficView(target, distM = 650.0, bearingDeg = null, relBearingDeg = -60.0, upM = -20.0, alarm = 0, company = CompanyKind.FLEET)
        }
    }

    /** Only the frame is drawn as a polygon. */
    private fun polygons(d: Drawing): List<DrawingPolygonInfo> = buildList {
        // Without a frame colour the list is empty.
        d.frameColor?.let { color ->
            add(DrawingPolygonInfo().apply {
                // Corners in fractions of the view, from FRAME_LEFT to FRAME_RIGHT and from
                // FRAME_TOP to FRAME_BOTTOM.
                points = listOf(
                    OpenPoint(FRAME_LEFT, FRAME_TOP), OpenPoint(FRAME_RIGHT, FRAME_TOP),
                    OpenPoint(FRAME_RIGHT, FRAME_BOTTOM), OpenPoint(FRAME_LEFT, FRAME_BOTTOM),
                )
                fillColor = TRANSPARENT
                strokeColor = color
                // Example: at density 2.0, 6 dp gives a 12 px stroke.
                strokeWidth = FRAME_DP * density
            })
        }
    }

    private fun texts(d: Drawing): List<DrawingTextInfo> = d.lines.map { l ->
        DrawingTextInfo().apply {
            // x = 0.5 centres each line; y is the line's fraction of the height.
            anchor = OpenPoint(0.5, l.y)
            text = l.text
            textSize = l.sizeSp
            textColor = l.color
            // Translucent dark band behind the text for legibility.
            backgroundColor = BAND
            horizontalAlignment = 1
        }
    }

    /** Readable summary of a drawing: whether it has a frame, and its text lines. */
    private fun describe(d: Drawing): Pair<String, String> {
        // Becomes the description passed to PilotCalls.completion for the polygon call.
        val marks =
            if (d.frameColor != null) context.getString(R.string.vcall_frame) else context.getString(R.string.vcall_none)
        val rows =
            if (d.lines.isEmpty()) context.getString(R.string.vcall_none) else d.lines.joinToString(" / ") { it.text }
        return marks to rows
    }

    /**
     * step indexes VideoAlert.TEST_LOOKS, so it must lie within that list.
     */
    private fun stepName(step: Int): String = context.getString(
        when (VideoAlert.TEST_LOOKS[step]) {
            VideoAlert.Look.DANGER -> R.string.vtest_red
            VideoAlert.Look.CAUTION -> R.string.vtest_orange
            VideoAlert.Look.COMPANY -> R.string.vtest_blue
        }
    )

    /** What a call answered and how long it took. */
    private fun outcome(a: PilotCalls.Answer, started: Long): String {
        // Elapsed time since that call was issued; a silent answer is shown without it.
        val ms = " ${SystemClock.elapsedRealtime() - started} ms"
        return when (a) {
            PilotCalls.Answer.Ok -> context.getString(R.string.call_ok) + ms
            is PilotCalls.Answer.Failed -> context.getString(R.string.call_error) + ms + ": ${a.label}"
            PilotCalls.Answer.Silent -> context.getString(R.string.call_silent)
        }
    }

    /**
     * Notifies only on a real change, so a repeat success does not fire onStatus every REPEAT_MS.
     */
    private fun setStatus(next: Status) {
        if (next == status) return
        status = next
        onStatus?.invoke(next)
    }

    private fun publishReport(running: Boolean) {
        // Copies the lines, so later additions do not change a report already published.
        val next = Report(running, testLines.toList())
        report = next
        onReport?.invoke(next)
    }

    /**
     * Monotonic clock used for every timing here, unaffected by changes to the wall clock.
     */
    private fun now() = SystemClock.elapsedRealtime()

    companion object {
        // Marks the call names; answered strips it again for the report.
        private const val CALL_PREFIX = "video:"
        private const val FRAME = CALL_PREFIX + "updateDrawingPolygonInfo"
        private const val TEXT = CALL_PREFIX + "updateDrawingTextInfo"

        private const val RED = 0xFFFF3B30.toInt()
        private const val ORANGE = 0xFFFF8100.toInt()
        private const val BLUE = 0xFF42A5F5.toInt()
        private const val WHITE = 0xFFFFFFFF.toInt()
        private const val TRANSPARENT = 0

        // Edges of the danger frame as fractions of the view.
        private const val FRAME_LEFT = 0.008
        private const val FRAME_TOP = 0.060
        private const val FRAME_RIGHT = 0.992
        private const val FRAME_BOTTOM = 0.940
        /** Frame stroke width, in dp. */
        private const val FRAME_DP = 6f

        // Vertical anchors of the title and detail lines.
        private const val Y_TITLE = 0.170
        private const val Y_DETAIL = 0.235
        private const val Y_DETAIL_COMPANY = 0.233
        private const val BAND = 0x8C000000.toInt()    // behind the text
        /** Silent pushes in a row before the status turns SILENT. */
        private const val MUTE_AFTER = 2

        /** Delay before the first push after [start]. */
        private const val FIRST_CLEAR_MS = 2000L
        /** Re-evaluation interval. */
        private const val TICK_MS = 1000L
        /** Resend interval for an unchanged drawing. */
        private const val REPEAT_MS = 10_000L
        /** Wait between tries while the panel does not support drawing. */
        private const val RETRY_MS = 60_000L
    }

}
