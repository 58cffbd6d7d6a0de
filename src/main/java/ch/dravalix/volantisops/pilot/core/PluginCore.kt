/*
 * Keeps the plugin's process-wide state in one singleton, which `init` fills once. `init` builds
 * the repositories, the map, AR and video layers, the floating panel and the presenters, routes
 * their callbacks into the LiveData fields the UI observes, and then registers with the DJI Mobile
 * SDK in remote Pilot mode. The server-state callback is posted to the main thread: CONNECTED runs
 * `onConnected`, which starts every part, and any other state runs `onDisconnected`, which stops
 * and resets them; both return early on a repeated state. The public actions do nothing until
 * Pilot is connected. Layer status merges into the single `diag` value through `updateDiag`.
 */
package ch.dravalix.volantisops.pilot.core

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData

import ch.dravalix.volantisops.pilot.R
import ch.dravalix.volantisops.pilot.data.AirspaceState
import ch.dravalix.volantisops.pilot.data.KeyHint
import ch.dravalix.volantisops.pilot.data.KmlFile
import ch.dravalix.volantisops.pilot.data.LatLon
import ch.dravalix.volantisops.pilot.data.OpsRepository
import ch.dravalix.volantisops.pilot.data.SwissDay
import ch.dravalix.volantisops.pilot.data.TrafficRepository
import ch.dravalix.volantisops.pilot.data.TrafficState
import ch.dravalix.volantisops.pilot.pilot.AlertCenter
import ch.dravalix.volantisops.pilot.pilot.AndroidOpsWords
import ch.dravalix.volantisops.pilot.pilot.ArProbeLayer
import ch.dravalix.volantisops.pilot.pilot.ArTrafficLayer
import ch.dravalix.volantisops.pilot.pilot.ArWatch
import ch.dravalix.volantisops.pilot.pilot.FloatingPanel
import ch.dravalix.volantisops.pilot.pilot.IconAssets
import ch.dravalix.volantisops.pilot.pilot.IconUploadQueue
import ch.dravalix.volantisops.pilot.pilot.Labels
import ch.dravalix.volantisops.pilot.pilot.MapProbe
import ch.dravalix.volantisops.pilot.pilot.MapProbeLayer
import ch.dravalix.volantisops.pilot.pilot.MapShapeLayer
import ch.dravalix.volantisops.pilot.pilot.MapTrafficLayer
import ch.dravalix.volantisops.pilot.pilot.OpsLabels
import ch.dravalix.volantisops.pilot.pilot.OpsPresenter
import ch.dravalix.volantisops.pilot.pilot.OwnAircraft
import ch.dravalix.volantisops.pilot.pilot.PilotCalls
import ch.dravalix.volantisops.pilot.pilot.TrafficPresenter
import ch.dravalix.volantisops.pilot.pilot.VideoAlertLayer
import ch.dravalix.volantisops.pilot.service.TrafficService
import ch.dravalix.volantisops.pilot.ui.MainActivity

import dji.open.pilot.base.BuildConfig
import dji.open.pilot.base.manager.PluginAPPConfig
import dji.open.pilot.base.ui.NavigateAction
import dji.open.pilot.client.manager.ServerState
import dji.open.pilot.client.manager.message.MessageHubClient
import dji.open.pilot.client.manager.ui.NavigateManager
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.common.register.DJISDKInitEvent
import dji.v5.common.register.InitSettings
import dji.v5.common.register.SDKLinKMode
import dji.v5.manager.SDKManager
import dji.v5.manager.interfaces.SDKManagerCallback
import dji.v5.utils.inner.SDKConfig
import dji.v5.ux.util.RemoteLangUtils

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Il cuore condiviso del plugin: i repository, i livelli, il pannello, più i LiveData che l'interfaccia osserva.
 * Ogni [init] dopo la prima è ignorata.
 */
object PluginCore {

    private const val TAG = "PluginCore"

    /**
     * Batching window for call-log changes: the first change schedules one increment of `callLog`
     * after this delay, and later changes in the same window add nothing.
     */
    private const val CALL_LOG_TICK_MS = 400L
    /**
     * Delays after connecting at which the versions are read again, at 2 s and 10 s; a read is
     * skipped if Pilot has disconnected by then.
     */
    private val VERSION_READS_MS = longArrayOf(2_000L, 10_000L)

    /** Per quanto un errore di compatibilità appena arrivato resta valido quando Pilot si collega. */
    private const val COMPAT_FRESH_MS = 20_000L

    /** Il nome con cui il registro delle chiamate annota l'apertura delle rotte di Pilot. */
    private const val ROUTES_CALL = "navigateToPage ROUTES"

    /**
     * Read and written only in `init`, which returns early once it is true.
     */
    private var initialized = false

    /** Quando è arrivato l'ultimo errore di compatibilità (tempo di [SystemClock.elapsedRealtime]). */
    private var compatAtMs = 0L

    /**
     * Set by `init`; reading it, or any other lateinit field here, before `init` throws
     * UninitializedPropertyAccessException.
     */
    lateinit var app: Application
        private set

    /**
     * One preferences instance is shared by every layer, presenter and panel built in `init`; the
     * panel toggles write straight into it.
     */
    lateinit var prefs: AppPrefs
        private set

    /**
     * Its listener and demo callback feed `trafficState` and `demo`; `startMonitoring` and
     * `stopMonitoring` start and stop it.
     */
    lateinit var repository: TrafficRepository
        private set

    /**
     * The four layers are started in `onConnected` and reset in `onDisconnected`; the probes only
     * serve the test actions further down.
     */
    private lateinit var arLayer: ArTrafficLayer
    private lateinit var mapLayer: MapTrafficLayer
    private lateinit var mapProbe: MapProbeLayer
    private lateinit var arProbe: ArProbeLayer

    /**
     * Built eagerly because it needs no context; `arNotice` passes it the current time, and it is
     * reset on each disconnect.
     */
    private val arWatch = ArWatch()

    private lateinit var presenter: TrafficPresenter

    /**
     * Its listener publishes to `airspace`, and it saves KML files through the `KmlSaver` given in
     * `init`.
     */
    lateinit var ops: OpsRepository
        private set

    lateinit var opsLabels: OpsLabels
        private set

    private lateinit var shapeLayer: MapShapeLayer

    private lateinit var opsPresenter: OpsPresenter

    /**
     * Starts at OFF and goes back to OFF on every disconnect, so `savePlanKml` finds no chosen
     * plan while disconnected.
     */
    val plans = MutableLiveData<OpsPresenter.PlansPage>(OpsPresenter.PlansPage.OFF)

    /** L’avviso del salvataggio del KML: il testo, se è ancora in corso e se è riuscito. */
    data class KmlNote(val text: String, val busy: Boolean, val ok: Boolean)
    /**
     * Null means no note is shown; a note with busy = true blocks a second save until the result
     * callback replaces it.
     */
    val kml = MutableLiveData<KmlNote?>(null)

    private lateinit var video: VideoAlertLayer

    private lateinit var panel: FloatingPanel

    private lateinit var alerts: AlertCenter

    /**
     * Set with postValue because the SDK callback may arrive off the main thread.
     */
    val serverState = MutableLiveData<ServerState?>(null)

    /** Se la registrazione all’SDK è andata. */
    val registered = MutableLiveData(false)

    /** Lo stato diagnostico del collegamento con Pilot. */
    data class PilotDiag(
        val icons: IconUploadQueue.Snapshot? = null,
        val map: MapTrafficLayer.Status = MapTrafficLayer.Status(),
        val ar: ArTrafficLayer.Status = ArTrafficLayer.Status(),
        val video: VideoAlertLayer.Status = VideoAlertLayer.Status(),
        /** L’ultima notifica di Pilot sull’incompatibilità con l’SDK. */
        val compatError: String? = null,
        val versions: Versions = Versions()
    )
    /**
     * Written only through `updateDiag`, which uses setValue, so each status callback that changes
     * it must run on the main thread.
     */
    val diag = MutableLiveData(PilotDiag())

    /** Cresce a ogni cambio del registro delle chiamate a Pilot, al più una volta ogni [CALL_LOG_TICK_MS]. */
    val callLog = MutableLiveData(0)

    /**
     * True while a delayed increment is pending; compareAndSet lets only one caller schedule it,
     * even when changes come from several threads.
     */
    private val callLogTick = AtomicBoolean(false)

    /**
     * Moves SDK callbacks and delayed work onto the main thread, where the LiveData setValue calls
     * and the connect/disconnect transitions run.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Acceso mentre Pilot è collegato. */
    @Volatile
    var connected: Boolean = false
        /**
         * Volatile so lambdas that read it from other threads see the latest value; only
         * `onConnected` and `onDisconnected` write it, both on the main thread.
         */
        private set

    /** Le versioni di Pilot e dell’SDK, con -1 dove non si sono potute leggere. */
    data class Versions(
        val pilot: String = "",
        val pilotApi: Int = -1,
        val sdk: String = "",
        val sdkApi: Int = -1
    )

    /**
     * The order matters: every field that a callback or lambda reads is set before `initSdk` lets
     * SDK callbacks arrive.
     */
    fun init(application: Application) {
        if (initialized) return
        initialized = true
        app = application
        prefs = AppPrefs(app)

        /**
         * Position and serial are passed as lambdas, so the repository reads them fresh from
         * OwnAircraft on each call instead of keeping the values from init time.
         */
        repository = TrafficRepository(
            prefs = prefs,
            aircraftProvider = { OwnAircraft.position() },
            serialProvider = { OwnAircraft.serial() }
        )
        repository.addListener(object : TrafficRepository.Listener {
            override fun onTrafficState(state: TrafficState) { trafficState.setValue(state) }
        })
        repository.onDemoChanged = { demo.setValue(it) }

        /**
         * Uses postValue because the model-change callback is not guaranteed to run on the main
         * thread.
         */
        OwnAircraft.onModelChanged = { aircraftModel.postValue(OwnAircraft.model()) }
        // Raggruppa i cambi del registro: un solo aggiornamento per intervallo.
        PilotCalls.log.onChange = {
            // Example: changes at 0, 100 and 350 ms give one increment at 400 ms; a change at 450
            // ms schedules another increment at 850 ms.
            if (callLogTick.compareAndSet(false, true)) {
                main.postDelayed({
                    // The flag is cleared before the increment, so a change that arrives while
                    // this runnable executes still schedules the next tick.
                    callLogTick.set(false)
                    callLog.value = (callLog.value ?: 0) + 1
                }, CALL_LOG_TICK_MS)
            }
        }

        arLayer = ArTrafficLayer(app, prefs)
        /**
         * Each layer's status replaces only its own slot in `diag`; `updateDiag` drops updates
         * that change nothing.
         */
        arLayer.onStatus = { s -> updateDiag { it.copy(ar = s) } }
        mapLayer = MapTrafficLayer(app, prefs)
        mapLayer.onStatus = { s -> updateDiag { it.copy(map = s) } }
        /**
         * The position lambda gives null while OwnAircraft has no position, and the second lambda
         * gives the map layer's current `plain` status.
         */
        mapProbe = MapProbeLayer(
            app,
            { OwnAircraft.position()?.let { MapProbe.Point(it.lat, it.lon) } },
            { mapLayer.status.plain }
        )
        mapProbe.onReport = { mapTest.setValue(it) }
        /**
         * Checks whether the AR drone icon asset is available each time it is asked.
         */
        arProbe = ArProbeLayer(
            app,
            { OwnAircraft.position() },
            { IconAssets.available(IconAssets.AR_RING) }
        )
        arProbe.onReport = { arTest.setValue(it) }
        alerts = AlertCenter(prefs)
        video = VideoAlertLayer(app, prefs)
        video.onStatus = { s -> updateDiag { it.copy(video = s) } }
        video.onReport = { videoTest.setValue(it) }

        /**
         * The toggles only flip preference flags; opening the app goes through `navigate`, so it
         * does nothing while Pilot is disconnected.
         */
        panel = FloatingPanel(app, prefs, object : FloatingPanel.Actions {
            override fun onToggleAr() { prefs.arEnabled = !prefs.arEnabled }
            override fun onToggleMap() { prefs.mapEnabled = !prefs.mapEnabled }
            override fun onToggleSound() { prefs.soundEnabled = !prefs.soundEnabled }
            override fun onOpenApp() { navigateToPluginApp() }
        })

        /**
         * Each alarm row from the video layer is also shown on the floating panel.
         */
        video.onRow = { alarm ->
            panel.setAlarm(alarm)
        }
        /**
         * The notice lambda is rebuilt on each call from the current diag, the repository state
         * and a fresh `arNotice` result, so no notice text is cached here.
         */
        presenter = TrafficPresenter(
            prefs, repository, panel, arLayer, mapLayer, alerts, video,
            isConnected = { connected },
            notice = {
                Labels.notice(app, prefs, diag.value ?: PilotDiag(), repository.state, arNotice()) ?: ""
            }
        )

        opsLabels = OpsLabels(AndroidOpsWords(app))
        val saver = KmlSaver(app)
        /**
         * The key hint is derived from whether the traffic repository is running and from its link
         * state.
         */
        ops = OpsRepository(
            prefs,
            { OwnAircraft.position()?.let { p -> LatLon(p.lat, p.lon) } },
            { OwnAircraft.controllerPosition() },
            { KeyHint.of(repository.isRunning, repository.state.link) },
            { OwnAircraft.serial() },
            { file -> saver.save(file) }
        )
        ops.addListener(object : OpsRepository.Listener {
            override fun onAirspace(state: AirspaceState) { airspace.setValue(state) }
        })

        shapeLayer = MapShapeLayer(
            app,
            { mapLayer.status.plain },
            { s -> opsLabels.mapLabel(s.about, s.compact) }
        )
        shapeLayer.onStatus = { opsMap.setValue(it) }
        /**
         * When the shape layer reports that an area is too large to draw, the report goes to the
         * ops repository.
         */
        shapeLayer.onTooLarge = { ops.mapTooLarge() }

        /**
         * `flying` is true only when `flying()` returns exactly true; a null result counts as
         * not flying. `today` is the SwissDay for the current wall-clock time.
         */
        opsPresenter = OpsPresenter(
            prefs, ops, panel, shapeLayer, opsLabels,
            isConnected = { connected },
            aircraft = { OwnAircraft.position()?.let { p -> LatLon(p.lat, p.lon) } },
            flying = { OwnAircraft.flying() == true },
            today = { SwissDay.of(System.currentTimeMillis()) }
        )
        opsPresenter.onPlans = { plans.setValue(it) }

        /**
         * Runs last, so SDK callbacks always find the layers and presenters built.
         */
        initSdk()
    }

    /** Passa a [ArWatch] lo stato attuale del livello AR e ne riceve l’avviso da mostrare. */
    private fun arNotice(): ArWatch.Notice? {
        // Falls back to a default AR status when `diag` holds no value.
        val ar = diag.value?.ar ?: PilotDiag().ar
        return arWatch.check(
            SystemClock.elapsedRealtime(),
            ArWatch.Input(
                enabled = prefs.arEnabled,
                wanted = ar.wanted,
                noAltitude = ar.noAltitude,
                waitingIcons = ar.waitingIcons,
                withoutIcons = ar.withoutIcons,
                configured = ar.configured,
                confirmed = ar.confirmed,
                alert = ar.alert,
                silent = ar.silent,
                error = ar.error
            )
        )
    }

    /**
     * Publishes only when the change gives a value that differs by data-class equality, so
     * observers are not woken for repeated statuses.
     */
    private fun updateDiag(change: (PilotDiag) -> PilotDiag) {
        val cur = diag.value ?: PilotDiag()
        val next = change(cur)
        if (next != cur) diag.setValue(next)
    }

    private fun initSdk() {
        val appConfig = PluginAPPConfig().apply {
            setTitle(app.getString(R.string.dji_open_pilot_plugin_name))
            setIconResFileName(IconAssets.PLUGIN_ICON)
            setHomePageOnClickAction(
                NavigateAction(NavigateAction.Value.SELF_DEFINE, MainActivity::class.java.name)
            )
        }
        // REMOTE_PILOT link mode together with the plugin configuration (title, icon, and the
        // home-page action that opens MainActivity).
        val settings = InitSettings(SDKLinKMode.REMOTE_PILOT).apply {
            setPluginAppConfig(appConfig)
        }

        val callback = object : SDKManagerCallback {
            override fun onInitProcess(event: DJISDKInitEvent, totalProcess: Int) {
                Log.i(TAG, "onInitProcess: $event $totalProcess")
                // The app is registered only once initialization reports INITIALIZE_COMPLETE; the
                // result comes back through onRegisterSuccess or onRegisterFailure.
                if (event == DJISDKInitEvent.INITIALIZE_COMPLETE) {
                    SDKManager.getInstance().registerApp()
                }
            }

            override fun onRemoteServerStateUpdated(state: ServerState) {
                Log.i(TAG, "stato del server Pilot: $state")
                // The raw state is posted right away, while the transition is queued on the main
                // thread, so transitions run in the order the states arrive.
                serverState.postValue(state)
                PilotCalls.event("ServerState", state.toString())
                main.post {
                    // Any state other than CONNECTED counts as a disconnect; the guards in both
                    // methods make repeated states do nothing.
                    if (state == ServerState.CONNECTED) onConnected() else onDisconnected()
                }
            }

            override fun onRemoteServerCompatibleError(error: IDJIError) {
                Log.e(TAG, "versione di Pilot non compatibile: $error")
                // Joins the error code and description, with null parts left empty; when both are
                // missing, the trimmed text is empty and becomes "?".
                val text = "${error.errorCode() ?: ""} ${error.description() ?: ""}"
                    .trim().ifEmpty { "?" }
                PilotCalls.event("RemoteServerCompatibleError", text)
                // Si annota quando è arrivato: vedi COMPAT_FRESH_MS.
                main.post {
                    // The arrival time is stored and the versions read on the main thread, so
                    // `onConnected` compares against the same clock.
                    compatAtMs = SystemClock.elapsedRealtime()
                    updateDiag { it.copy(compatError = text, versions = readVersions()) }
                }
            }

            override fun onRegisterSuccess() {
                Log.i(TAG, "registrazione MSDK riuscita")
                registered.postValue(true)
            }

            override fun onRegisterFailure(error: IDJIError) {
                Log.e(TAG, "registrazione MSDK fallita: $error")
                registered.postValue(false)
            }

            override fun onProductConnect(productId: Int) {
                Log.i(TAG, "onProductConnect: $productId")
            }

            override fun onProductDisconnect(productId: Int) {
                Log.i(TAG, "onProductDisconnect: $productId")
            }

            override fun onProductChanged(productId: Int) {
                Log.i(TAG, "onProductChanged: $productId")
            }

            @Deprecated("Deprecated in SDKManagerCallback")
            override fun onDatabaseDownloadProgress(current: Long, total: Long) {}
        }

        SDKManager.getInstance().init(app, settings, callback)
    }

    private fun onConnected() {
        if (connected) return
        connected = true
        Log.i(TAG, "Pilot collegato")

        // Un errore di compatibilità più vecchio di COMPAT_FRESH_MS non vale più per questo collegamento.
        val stale = SystemClock.elapsedRealtime() - compatAtMs > COMPAT_FRESH_MS
        // Example: an error at 100 000 ms is kept for a connect at 115 000 ms (15 000 ≤ 20 000)
        // and cleared for a connect at 125 000 ms. While `compatAtMs` is still 0, the difference
        // equals the device uptime.
        updateDiag { it.copy(compatError = if (stale) null else it.compatError, versions = readVersions()) }

        // Le versioni si rileggono più tardi, finché si resta collegati.
        VERSION_READS_MS.forEach { delay ->
            main.postDelayed({
                if (connected) updateDiag { it.copy(versions = readVersions()) }
            }, delay)
        }

        // A failure here is only logged; the rest of the connection setup still runs.
        try {
            RemoteLangUtils.init(app)
        } catch (e: Exception) {
            Log.w(TAG, "RemoteLangUtils: $e")
        }

        // OwnAircraft starts before the presenters and layers that read its position, serial and
        // flight state.
        OwnAircraft.start()
        presenter.attach()
        // The panel is built only when the preference allows it; the panel is reset on disconnect
        // either way.
        if (prefs.panelEnabled) panel.build()
        mapLayer.start()
        mapProbe.start()
        arLayer.start()
        arProbe.start()
        video.start()
        shapeLayer.start()
        opsPresenter.attach()
        ops.start()
        // Snapshots that arrive after a disconnect are dropped, so they cannot refill the diag
        // that `onDisconnected` cleared.
        IconAssets.start(app) { snap -> if (connected) updateDiag { it.copy(icons = snap) } }
        // Monitoring resumes only if the saved preference is on, so the user's choice survives a
        // reconnect.
        if (prefs.monitoringEnabled) startMonitoring()
    }

    /**
     * Stops monitoring first, then detaches and resets each part. The monitoring preference is
     * left unchanged, so the next connect restores it.
     */
    private fun onDisconnected() {
        if (!connected) return
        connected = false
        Log.i(TAG, "Pilot scollegato")

        stopMonitoring()
        ops.stop()
        opsPresenter.detach()
        plans.setValue(OpsPresenter.PlansPage.OFF)
        // Un salvataggio ancora in corso non ha più chi lo porti a termine.
        if (kml.value?.busy == true) kml.setValue(null)
        shapeLayer.reset()
        opsMap.setValue(MapShapeLayer.Status())
        presenter.detach()
        OwnAircraft.stop()
        arLayer.reset()
        arProbe.reset()
        video.reset()
        arWatch.reset()
        mapLayer.reset()
        mapProbe.reset()
        panel.reset()
        alerts.reset()
        IconAssets.reset()
        PilotCalls.reset()
        // Restano solo la nota di compatibilità e le versioni.
        updateDiag { PilotDiag(compatError = it.compatError, versions = it.versions) }
    }

    /**
     * Pilot and SDK are read in separate try blocks, so a failure in one still returns the other;
     * a value that could not be read stays "" or -1.
     */
    private fun readVersions(): Versions {
        var pilot = ""
        var pilotApi = -1
        var sdk = ""
        var sdkApi = -1
        try {
            // La versione di Pilot si legge solo se risponde con una versione di API valida.
            pilotApi = MessageHubClient.getInstance().pilotApiVersion
            // Example: if pilotApiVersion returns -1, the Pilot name stays "" even when SDKConfig
            // could supply one.
            if (pilotApi >= 0) {
                pilot = SDKConfig.getInstance().pilotAppVersion?.versionName ?: ""
            }
        } catch (t: Throwable) {
            Log.w(TAG, "versione di Pilot non leggibile: $t")
        }
        try {
            sdk = SDKManager.getInstance().sdkVersion ?: ""
            sdkApi = BuildConfig.OPEN_API_VERSION ?: -1
        } catch (t: Throwable) {
            Log.w(TAG, "versione dell'SDK non leggibile: $t")
        }
        return Versions(pilot.trim(), pilotApi, sdk.trim(), sdkApi)
    }

    /**
     * The repository starts before the service; if the foreground service cannot start, the
     * failure is only logged and the repository keeps running.
     */
    fun startMonitoring() {
        repository.start()
        monitoring.setValue(true)
        try {
            ContextCompat.startForegroundService(app, Intent(app, TrafficService::class.java))
        } catch (e: Exception) {
            Log.w(TAG, "servizio in primo piano non avviato (il polling continua nel processo): $e")
        }
    }

    /**
     * Called on every disconnect regardless of the preference; a failure to stop the service is
     * only logged.
     */
    fun stopMonitoring() {
        repository.stop()
        monitoring.setValue(false)
        try {
            app.stopService(Intent(app, TrafficService::class.java))
        } catch (e: Exception) {
            Log.w(TAG, "stopService: $e")
        }
    }

    /** Si ricorda la scelta e la applica subito solo se si è già collegati. */
    fun setMonitoring(enabled: Boolean) {
        // The preference is saved even while disconnected, and `onConnected` applies it later.
        prefs.monitoringEnabled = enabled
        if (!connected) return
        if (enabled) startMonitoring() else stopMonitoring()
    }

    // La demo accende anche il monitoraggio, se era spento.
    fun setDemo(enabled: Boolean) {
        // Example: demo turned on while monitoring is off and Pilot is disconnected saves
        // monitoring as on, and it starts at the next connect.
        repository.demo = enabled
        if (enabled && !prefs.monitoringEnabled) setMonitoring(true)
    }

    /**
     * This and the other test actions do nothing while disconnected, so the probes are only used
     * between start and reset.
     */
    fun mapTestDraw() {
        if (connected) mapProbe.draw()
    }

    fun mapTestToggleLayer() {
        if (connected) mapProbe.toggleLayer()
    }

    fun mapTestRemove() {
        if (connected) mapProbe.remove()
    }

    val mapTest = MutableLiveData(MapProbeLayer.Report())

    val opsMap = MutableLiveData(MapShapeLayer.Status())

    val airspace = MutableLiveData<AirspaceState>(AirspaceState.OFF)

    val arTest = MutableLiveData(ArProbeLayer.Report())

    val videoTest = MutableLiveData(VideoAlertLayer.Report())

    fun videoTestStart() {
        if (connected) video.startTest()
    }

    fun arTestPlace() {
        if (connected) arProbe.place()
    }

    fun arTestRemove() {
        if (connected) arProbe.remove()
    }

    val monitoring = MutableLiveData(false)

    val demo = MutableLiveData(false)

    val aircraftModel = MutableLiveData<String?>(null)

    val trafficState = MutableLiveData(TrafficState.IDLE)

    /**
     * The empty string is passed as the action's second argument for the Pilot pages; only
     * SELF_DEFINE names a class.
     */
    fun navigateToPilot() = navigate(NavigateAction(NavigateAction.Value.PILOT_DEFAULT, ""))

    fun navigateToPilotMap() = navigate(NavigateAction(NavigateAction.Value.PILOT_MAP, ""))

    fun navigateToPluginApp() =
        navigate(NavigateAction(NavigateAction.Value.SELF_DEFINE, MainActivity::class.java.name))

    /**
     * Apre la lista delle missioni di Pilot. In volo non ci si va; se Pilot rifiuta, [refused] riceve il motivo.
     */
    fun openPilotRoutes(refused: (String) -> Unit) {
        // When disconnected it returns without calling `refused`, so the caller gets no feedback
        // in that case.
        if (!connected) return
        // A null flying state does not block opening the routes; only a confirmed in-flight state
        // does.
        if (OwnAircraft.flying() == true) {
            refused(opsLabels.routesWhileFlying())
            return
        }
        navigate(
            NavigateAction(NavigateAction.Value.PILOT_WAYPOINT_MISSION_LIST, ""),
            logAs = ROUTES_CALL,
            failed = { refused(opsLabels.routesFailed(it)) }
        )
    }

    /**
     * Chiede a Pilot di aprire una pagina. Con [logAs] l’esito finisce nel registro delle chiamate; [failed] riceve
     * l’errore sul thread principale.
     */
    private fun navigate(
        action: NavigateAction,
        logAs: String? = null,
        failed: ((String) -> Unit)? = null
    ) {
        // A call made while disconnected returns silently and never calls `failed`.
        if (!connected) return
        NavigateManager.getInstance().navigateToPage(
            action,
            object : CommonCallbacks.CompletionCallback {
                override fun onSuccess() {
                    // Only calls made with `logAs` appear in the call log, with "ok" on success or
                    // the error text on failure.
                    logAs?.let { PilotCalls.event(it, "ok") }
                }

                override fun onFailure(error: IDJIError) {
                    Log.e(TAG, "navigateToPage fallita: $error")
                    val msg = "${error.errorCode() ?: ""} ${error.description() ?: ""}"
                        .trim().ifEmpty { "?" }
                    logAs?.let { PilotCalls.event(it, msg) }
                    // `failed` is posted to the main thread so it can set LiveData values
                    // directly.
                    failed?.let { callback -> main.post { callback(msg) } }
                }
            }
        )
    }

    /** Salva il KML del piano scelto; un salvataggio alla volta. */
    fun savePlanKml() {
        // Needs a chosen plan with KML data, a connection, and no save already in progress;
        // otherwise nothing changes.
        val chosen = plans.value?.view?.chosen ?: return
        if (!connected || !chosen.hasKml) return
        if (kml.value?.busy == true) return

        // The busy note goes up before the request, which blocks a second tap; the callback
        // assigns with the value setter, so it must arrive on the main thread.
        kml.value = KmlNote(opsLabels.kmlWorking(), busy = true, ok = false)
        val asked = ops.saveKml(chosen.id, KmlFile.fromArea(chosen)) { result ->
            kml.value = when (result) {
                is OpsRepository.KmlResult.Saved ->
                    KmlNote(opsLabels.kmlSaved(result.where, result.local), busy = false, ok = true)
                is OpsRepository.KmlResult.Failed ->
                    KmlNote(opsLabels.kmlFailed(result.problem, result.detail), busy = false, ok = false)
            }
        }
        // If the ops repository does not accept the request, the busy note is removed so that
        // saving is not blocked.
        if (!asked) kml.value = null
    }

    /**
     * Passing null is forwarded unchanged to the presenter.
     */
    fun choosePlan(planId: Long?) {
        if (!connected) return
        opsPresenter.choosePlan(planId)
    }

    /**
     * Ignored while disconnected, because the ops repository is stopped then.
     */
    fun refreshPlans() {
        if (!connected) return
        ops.refreshPlans()
    }
}
