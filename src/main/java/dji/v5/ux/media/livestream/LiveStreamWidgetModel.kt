/*
 * Connects a live-stream gateway to LiveData that the UI can observe. setup registers listeners
 * for status and for the camera list. startStream and stopStream forward to the gateway, and every
 * state transition is routed through the Dispatcher, so currentState is only changed inside
 * dispatched blocks. Configuration values are cached here and forwarded to the gateway, and bound
 * surfaces are tracked so cleanup can detach them. A generation counter, bumped by start, stop,
 * cleanup and the empty-camera-list stop, lets late operation callbacks still notify their caller
 * without overriding newer state.
 */
package dji.v5.ux.media.livestream

import android.view.Surface
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.common.utils.CallbackUtils
import dji.v5.lib.codec.model.FrameInfo
import dji.v5.manager.datacenter.livestream.LiveStreamSettings
import dji.v5.manager.datacenter.livestream.LiveStreamStatus
import dji.v5.manager.datacenter.livestream.LiveStreamStatusListener
import dji.v5.manager.datacenter.livestream.LiveVideoBitrateMode
import dji.v5.manager.datacenter.livestream.StreamQuality
import dji.v5.manager.interfaces.ICameraStreamManager
import dji.v5.utils.common.LogUtils
import dji.v5.ux.media.livestream.config.LiveStreamRuntimeConfig
import dji.v5.ux.media.livestream.internal.DefaultLiveStreamGateway
import dji.v5.ux.media.livestream.internal.LiveStreamGateway
import dji.v5.ux.media.livestream.model.LiveStreamError
import dji.v5.ux.media.livestream.model.LiveStreamState

/**
 * Logic layer for LiveStream wiring. Owns configuration state, drives
 * lifecycle/listener wiring against the [LiveStreamGateway], exposes
 * UI-observable LiveData and manages camera surface attach/detach.
 *
 * Threading:
 * - Status callbacks and stream operation results are handed to the
 *   [Dispatcher] before any state change or emission.
 *
 * Generation counter:
 * - Every [startStream]/[stopStream] increments [generation]. Operation
 *   callbacks capture the generation and skip the state change (but still
 *   fire the caller's callback) if it differs from the current value.
 *
 * Listener identity guard:
 * - Dispatched status callbacks check that the model is still set up and
 *   that their listener is still the registered one before acting.
 */
open class LiveStreamWidgetModel internal constructor(
    private val gateway: LiveStreamGateway,
    private val dispatcher: Dispatcher = MainThreadDispatcher
) {
    /**
     * Uses the default gateway with the default MainThreadDispatcher; the primary constructor lets
     * another gateway or dispatcher be supplied.
     */
    constructor() : this(DefaultLiveStreamGateway)

    private companion object {
        private const val TAG = "LiveStreamWidgetModel"
        // Message for the synthetic error posted when a status push reports the stream not running
        // while this model expects it to be starting or streaming.
        private const val UNKNOWN_INTERRUPTION_DETAIL = "live stream interrupted"
    }

    // region Observable state
    private val _state = MutableLiveData(LiveStreamState.IDLE)
    /**
     * Updated through postValue, so observers are notified on the main thread, and a quick burst
     * of transitions may reach them as only the last value.
     */
    open val state: LiveData<LiveStreamState> = _state

    /**
     * Holds the last streaming status push; it is set to null when a push says the stream is not
     * running, and on reset, stop or failure.
     */
    private val _status = MutableLiveData<LiveStreamStatus?>()
    open val status: LiveData<LiveStreamStatus?> = _status

    private val _error = MutableLiveData<LiveStreamError?>()
    open val error: LiveData<LiveStreamError?> = _error

    /**
     * Filled only by the camera listener, so it has no value until the first camera-list update
     * arrives.
     */
    private val _availableCameras = MutableLiveData<List<ComponentIndexType>>()
    open val availableCameras: LiveData<List<ComponentIndexType>> = _availableCameras
    // endregion

    // region Configuration
    var currentCameraIndex: ComponentIndexType = ComponentIndexType.LEFT_OR_MAIN
        /**
         * Changed only through setCameraIndex, which onAvailableCamerasChanged also calls to
         * switch to the first listed camera.
         */
        private set

    var quality: StreamQuality = StreamQuality.HD
        private set

    var bitrateMode: LiveVideoBitrateMode = LiveVideoBitrateMode.AUTO
        private set

    /**
     * Only cached here; it reaches the gateway when putCameraStreamSurface binds a surface, so a
     * change does not affect surfaces that are already bound.
     */
    var cameraStreamScaleType: ICameraStreamManager.ScaleType =
        ICameraStreamManager.ScaleType.CENTER_INSIDE
        private set

    var liveStreamScaleType: ICameraStreamManager.ScaleType =
        ICameraStreamManager.ScaleType.CENTER_CROP
        private set
    // endregion

    // region Internal state
    private var isSetup = false
    /**
     * Operation callbacks compare their captured value with this one. For example, start captures
     * 1, then stop makes it 2, so start's late onSuccess only fires its callback and leaves
     * STOPPING or IDLE in place.
     */
    private var generation = 0
    /**
     * True when the current ERROR came from an interruption that a later streaming push may clear;
     * onStatusUpdate reads it to decide whether to leave ERROR.
     */
    private var recoverableInterruption = false
    /**
     * Mirror of the state that handlers read synchronously, because the LiveData value lags behind
     * postValue.
     */
    private var currentState = LiveStreamState.IDLE

    /**
     * Surfaces that putCameraStreamSurface bound successfully, so cleanup can detach each one.
     */
    private val boundSurfaces = mutableSetOf<Surface>()

    /**
     * Kept so that removal uses the same instance, and so that dispatched callbacks can tell
     * whether their listener was replaced or removed.
     */
    private var statusListener: LiveStreamStatusListener? = null
    private var cameraListener: ICameraStreamManager.AvailableCameraUpdatedListener? = null
    // endregion

    open fun setup() {
        // Repeated calls are ignored until cleanup resets the flag.
        if (isSetup) return
        isSetup = true

        // Pushes the cached index so the gateway matches it, including after a cleanup and setup
        // cycle.
        gateway.setCameraIndex(currentCameraIndex)

        val listener = object : LiveStreamStatusListener {
            override fun onLiveStreamStatusUpdate(status: LiveStreamStatus?) {
                dispatcher.dispatch {
                    // Inside the lambda, this is the listener object, so a callback queued before
                    // cleanup or a new setup finds a different or null statusListener and is
                    // dropped.
                    if (!isSetup || this !== statusListener) return@dispatch
                    onStatusUpdate(status)
                }
            }

            override fun onError(error: IDJIError?) {
                dispatcher.dispatch {
                    if (!isSetup || this !== statusListener) return@dispatch
                    onRuntimeError(error)
                }
            }
        }
        statusListener = listener
        gateway.addStatusListener(listener)

        val camListener = object : ICameraStreamManager.AvailableCameraUpdatedListener {
            override fun onAvailableCameraUpdated(availableCameraList: List<ComponentIndexType>) {
                // Not dispatched, so this runs on whatever thread the gateway calls it on.
                onAvailableCamerasChanged(availableCameraList)
            }

            override fun onCameraStreamEnableUpdate(cameraStreamEnableMap: Map<ComponentIndexType, Boolean>) {
                // no-op
            }
        }
        cameraListener = camListener
        gateway.addAvailableCameraListener(camListener)
    }

    open fun cleanup() {
        if (!isSetup) return
        isSetup = false
        // Bumping the generation makes any pending start or stop callback skip its state change
        // and only notify its caller.
        generation++

        statusListener?.let { gateway.removeStatusListener(it) }
        statusListener = null
        cameraListener?.let { gateway.removeAvailableCameraListener(it) }
        cameraListener = null

        // Stops without a callback; the IDLE reset below does not wait for the result.
        if (gateway.isStreaming()) {
            gateway.stopStream(null)
        }
        // Iterates a copy and then clears the set, detaching every surface this model recorded.
        boundSurfaces.toList().forEach { gateway.removeCameraStreamSurface(it) }
        boundSurfaces.clear()

        // The reset runs through the dispatcher, like every other transition, and only after the
        // listeners have been removed.
        dispatcher.dispatch {
            resetErrorAndStatus()
            recoverableInterruption = false
            updateState(LiveStreamState.IDLE)
        }
    }

    open fun startStream(callback: CommonCallbacks.CompletionCallback?) {
        // The new generation is captured first, so any callback from an earlier start or stop is
        // already stale.
        val operation = ++generation
        // With MainThreadDispatcher on the main thread this runs inline, so STARTING is set before
        // the gateway call; from another thread it is posted and runs later.
        dispatcher.dispatch {
            resetErrorAndStatus()
            recoverableInterruption = false
            updateState(LiveStreamState.STARTING)
        }
        gateway.startStream(object : CommonCallbacks.CompletionCallback {
            override fun onSuccess() {
                dispatcher.dispatch {
                    if (operation != generation) {
                        CallbackUtils.onSuccess(callback)
                        return@dispatch
                    }
                    // If a runtime error from the status listener arrived before this success, the
                    // state stays ERROR instead of being overwritten by STREAMING.
                    if (currentState != LiveStreamState.ERROR) {
                        updateState(LiveStreamState.STREAMING)
                    }
                    CallbackUtils.onSuccess(callback)
                }
            }

            override fun onFailure(error: IDJIError) {
                dispatcher.dispatch {
                    if (operation != generation) {
                        CallbackUtils.onFailure(callback, error)
                        return@dispatch
                    }
                    applyOperationFailure(error)
                    CallbackUtils.onFailure(callback, error)
                }
            }
        })
    }

    open fun stopStream(callback: CommonCallbacks.CompletionCallback?) {
        val operation = ++generation
        // Unlike startStream, error and status are not cleared here; they are cleared only when
        // the stop succeeds.
        dispatcher.dispatch { updateState(LiveStreamState.STOPPING) }
        gateway.stopStream(object : CommonCallbacks.CompletionCallback {
            override fun onSuccess() {
                dispatcher.dispatch {
                    if (operation != generation) {
                        CallbackUtils.onSuccess(callback)
                        return@dispatch
                    }
                    resetErrorAndStatus()
                    recoverableInterruption = false
                    updateState(LiveStreamState.IDLE)
                    CallbackUtils.onSuccess(callback)
                }
            }

            override fun onFailure(error: IDJIError) {
                dispatcher.dispatch {
                    if (operation != generation) {
                        CallbackUtils.onFailure(callback, error)
                        return@dispatch
                    }
                    applyOperationFailure(error)
                    CallbackUtils.onFailure(callback, error)
                }
            }
        })
    }

    /**
     * Asks the gateway directly instead of reading currentState, so the result can differ from
     * state while transitions are pending.
     */
    open fun isStreaming(): Boolean = gateway.isStreaming()

    // region Configuration setters
    open fun setCameraIndex(cameraIndex: ComponentIndexType) {
        currentCameraIndex = cameraIndex
        // Forwarded without checking the available list; if a later camera-list update lacks this
        // index, onAvailableCamerasChanged replaces it.
        gateway.setCameraIndex(cameraIndex)
    }

    open fun setQuality(quality: StreamQuality) {
        this.quality = quality
        gateway.setQuality(quality)
    }

    open fun setLiveStreamScaleType(scaleType: ICameraStreamManager.ScaleType) {
        liveStreamScaleType = scaleType
        gateway.setLiveStreamScaleType(scaleType)
    }

    open fun setCameraStreamScaleType(scaleType: ICameraStreamManager.ScaleType) {
        cameraStreamScaleType = scaleType
    }

    open fun setBitrateMode(mode: LiveVideoBitrateMode) {
        bitrateMode = mode
        gateway.setBitrateMode(mode)
    }

    open fun setBitrate(bitrate: Int) {
        // Not cached, unlike the other settings, so no property here reflects it.
        gateway.setBitrate(bitrate)
    }

    open fun applyRuntimeConfig(config: LiveStreamRuntimeConfig) {
        // The gateway first turns the runtime config into settings and then applies them.
        gateway.applySettings(gateway.buildSettings(config))
    }

    open fun applySettings(settings: LiveStreamSettings) {
        gateway.applySettings(settings)
    }
    // endregion

    // region Surface management
    open fun putCameraStreamSurface(surface: Surface, width: Int, height: Int) {
        // With an UNKNOWN index nothing is bound and the surface is not recorded.
        if (currentCameraIndex == ComponentIndexType.UNKNOWN) return
        try {
            gateway.putCameraStreamSurface(
                currentCameraIndex,
                surface,
                width,
                height,
                cameraStreamScaleType,
            )
            // Recorded only after the gateway call returns, so a surface whose binding threw is
            // not removed again by cleanup.
            boundSurfaces.add(surface)
        } catch (e: Exception) {
            LogUtils.e(TAG, "putCameraStreamSurface failed", e)
        }
    }

    open fun removeCameraStreamSurface(surface: Surface) {
        // Forwarded to the gateway even if this model never recorded the surface.
        boundSurfaces.remove(surface)
        gateway.removeCameraStreamSurface(surface)
    }
    // endregion

    open fun getAircraftStreamFrameInfo(cameraIndex: ComponentIndexType): FrameInfo? {
        return gateway.getAircraftStreamFrameInfo(cameraIndex)
    }

    // region Internal handlers
    /**
     * Maps a status push to host-visible state.
     *
     * - null / not streaming -> clear status. Not-streaming during
     *   STREAMING/STARTING is reported as a RECOVERABLE interruption
     *   (ERROR + recoverableInterruption=true); a late pushed signal before
     *   any stream reads as "no status".
     * - IDLE / STOPPING -> hold (never escalates to ERROR from idle).
     * - ERROR -> ignore further streaming pushes ONLY while non-recoverable; a
     *   recoverable interruption re-enters STREAMING on recovery.
     */
    private fun onStatusUpdate(status: LiveStreamStatus?) {
        if (status == null) {
            _status.postValue(null)
            return
        }
        if (!status.isStreaming()) {
            _status.postValue(null)
            // Example: in STREAMING, a push with isStreaming false sets status to null, posts the
            // interruption error, marks it recoverable and moves to ERROR. A later streaming push
            // then passes the checks below, clears the error and returns to STREAMING.
            if (currentState == LiveStreamState.STREAMING ||
                currentState == LiveStreamState.STARTING
            ) {
                _error.postValue(LiveStreamError(message = UNKNOWN_INTERRUPTION_DETAIL))
                recoverableInterruption = true
                updateState(LiveStreamState.ERROR)
            }
            return
        }
        // Covering STOPPING means pushes that arrive between a stop request and its result cannot
        // bring back STREAMING.
        if (currentState == LiveStreamState.IDLE || currentState == LiveStreamState.STOPPING) return
        // An operation failure, or a runtime error that is not recoverable, stays ERROR until
        // startStream, a successful stop or cleanup resets it.
        if (currentState == LiveStreamState.ERROR && !recoverableInterruption) return

        if (recoverableInterruption) {
            _error.postValue(null)
            recoverableInterruption = false
        }

        _status.postValue(status)
        updateState(LiveStreamState.STREAMING)
    }

    private fun onRuntimeError(error: IDJIError?) {
        // Errors during IDLE or STOPPING are dropped, so stopping a stream never ends in ERROR
        // through this path.
        if (currentState == LiveStreamState.IDLE || currentState == LiveStreamState.STOPPING) return
        _status.postValue(null)
        _error.postValue(LiveStreamError(error = error))
        // Example: a LIVE_STREAM_CONNECTION_LOST code sets the flag, so a later streaming push can
        // restore STREAMING; any other code, or a null error, leaves ERROR fixed.
        recoverableInterruption = isRecoverableInterruption(error)
        updateState(LiveStreamState.ERROR)
    }

    private fun applyOperationFailure(error: IDJIError) {
        _status.postValue(null)
        _error.postValue(LiveStreamError(error = error))
        // Operation failures are never recoverable, so status pushes cannot lift this ERROR.
        recoverableInterruption = false
        updateState(LiveStreamState.ERROR)
    }

    private fun isRecoverableInterruption(error: IDJIError?): Boolean {
        // A null error gives a null code and falls into the else branch.
        return when (error?.errorCode()) {
            "LIVE_STREAM_NETWORK_UNAVAILABLE",
            "LIVE_STREAM_CONNECTION_LOST" -> true
            else -> false
        }
    }

    private fun onAvailableCamerasChanged(list: List<ComponentIndexType>) {
        _availableCameras.postValue(list)
        when {
            // An empty list leaves no camera to stream from, so any running stream is stopped.
            list.isEmpty() -> stopLiveIfStreaming()
            // Example: with list [A, B] and current camera C, the index switches to A; if C is in
            // the list, nothing changes.
            !list.contains(currentCameraIndex) -> setCameraIndex(list.first())
        }
    }

    private fun stopLiveIfStreaming() {
        if (!gateway.isStreaming()) return
        // Invalidates pending start and stop callbacks, as cleanup does; the result of this stop
        // is not observed.
        generation++
        gateway.stopStream(null)
        dispatcher.dispatch {
            resetErrorAndStatus()
            recoverableInterruption = false
            updateState(LiveStreamState.IDLE)
        }
    }

    private fun resetErrorAndStatus() {
        _error.postValue(null)
        _status.postValue(null)
    }

    /**
     * The single mutation point for [currentState].
     */
    private fun updateState(next: LiveStreamState) {
        // Written synchronously, unlike the LiveData, so the next check in the same or a later
        // dispatched block sees the new value at once.
        currentState = next
        _state.postValue(next)
    }
    // endregion
}
