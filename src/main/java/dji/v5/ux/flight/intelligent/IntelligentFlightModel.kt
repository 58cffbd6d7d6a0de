/*
 * Turns intelligent-flight manager callbacks and the flight controller's altitude and location
 * keys into LiveData for the UI, and exposes one controller per mission type that all share a
 * single operations object. initListener creates a ListenerSession, which registers its listeners
 * on the manager, on the POI, fly-to, spotlight and smart-track mission managers, and on the two
 * keys. Each callback converts its payload through IntelligentFlightSnapshots and posts it to the
 * main thread into a private MutableLiveData, whose read-only view is public. cleanListener
 * deactivates the session before unregistering it, so posts already queued are discarded. Both
 * methods are synchronized on the model and return early when there is nothing to do, so at most
 * one session exists at a time.
 */
package dji.v5.ux.flight.intelligent

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.value.common.LocationCoordinate2D
import dji.v5.common.error.IDJIError
import dji.v5.et.create
import dji.v5.et.listen
import dji.v5.manager.KeyManager
import dji.v5.manager.intelligent.AutoSensingInfo
import dji.v5.manager.intelligent.AutoSensingInfoListener
import dji.v5.manager.intelligent.AutoSensingTarget
import dji.v5.manager.intelligent.IMissionCapabilityListener
import dji.v5.manager.intelligent.IMissionInfoListener
import dji.v5.manager.intelligent.IntelligentFlightInfo
import dji.v5.manager.intelligent.IntelligentFlightInfoListener
import dji.v5.manager.intelligent.IntelligentFlightManager
import dji.v5.manager.intelligent.IntelligentModel
import dji.v5.manager.intelligent.flyto.FlyToInfo
import dji.v5.manager.intelligent.flyto.FlyToTarget
import dji.v5.manager.intelligent.poi.POICapability
import dji.v5.manager.intelligent.poi.POIInfo
import dji.v5.manager.intelligent.poi.POITarget
import dji.v5.manager.intelligent.smarttrack.SmartTrackInfo
import dji.v5.manager.intelligent.smarttrack.SmartTrackTarget
import dji.v5.manager.intelligent.spotlight.SpotLightInfo
import dji.v5.manager.intelligent.spotlight.SpotLightTarget
import dji.v5.manager.interfaces.IIntelligentFlightManager

class IntelligentFlightModel @JvmOverloads constructor(
    private val manager: IIntelligentFlightManager = IntelligentFlightManager.getInstance(),
    onOperationResult: ((IntelligentFlightOperationResult) -> Unit)? = null,
) {
    /**
     * Built before the controllers because property initializers run in declaration order; every
     * controller receives this same instance, so all their results reach the one onOperationResult
     * callback.
     */
    val operations = IntelligentFlightOperations(onOperationResult)
    val autoSensing = AutoSensingController(manager, operations)
    /**
     * Mission managers are fetched once here, while ListenerSession calls the same getters again
     * each time it registers or unregisters.
     */
    val poi = POIController(manager.getPOIMissionManager(), operations)
    val flyTo = FlyToController(manager.getFlyToMissionManager(), operations)
    val spotlight = SpotlightController(manager.getSpotLightManager(), operations)
    val smartTrack = SmartTrackController(manager.getSmartTrackMissionManager(), operations)
    private var session: ListenerSession? = null

    /**
     * Each private holder below is paired with a public read-only view, and only ListenerSession
     * writes to them. They keep their last value after cleanListener, so observers still see stale
     * data until a new session publishes.
     */
    private val mutableAircraftHeight = MutableLiveData<Double>()
    val aircraftHeight: LiveData<Double> = mutableAircraftHeight

    private val mutableAircraftLocation = MutableLiveData<LocationCoordinate2D>()
    val aircraftLocation: LiveData<LocationCoordinate2D> = mutableAircraftLocation

    private val mutableFlightInfo = MutableLiveData<IntelligentFlightInfo>()
    val intelligentFlightInfo: LiveData<IntelligentFlightInfo> = mutableFlightInfo

    private val mutableFlightError = MutableLiveData<IDJIError>()
    val intelligentFlightError: LiveData<IDJIError> = mutableFlightError

    private val mutableAutoSensingInfo = MutableLiveData<AutoSensingInfo>()
    val autoSensingInfo: LiveData<AutoSensingInfo> = mutableAutoSensingInfo

    private val mutableTrackingTarget = MutableLiveData<AutoSensingTarget>()
    val trackingTarget: LiveData<AutoSensingTarget> = mutableTrackingTarget

    private val mutableModels = MutableLiveData<List<IntelligentModel>>()
    val intelligentModels: LiveData<List<IntelligentModel>> = mutableModels

    /**
     * Holds the modelId from onRunningIntelligentModelUpdate, unchanged.
     */
    private val mutableModelIndex = MutableLiveData<Int>()
    val runningModelIndex: LiveData<Int> = mutableModelIndex

    private val mutablePOIInfo = MutableLiveData<POIInfo>()
    val poiInfo: LiveData<POIInfo> = mutablePOIInfo

    private val mutablePOITarget = MutableLiveData<POITarget>()
    val poiTarget: LiveData<POITarget> = mutablePOITarget

    private val mutablePOICapability = MutableLiveData<POICapability>()
    val poiCapability: LiveData<POICapability> = mutablePOICapability

    private val mutableFlyToInfo = MutableLiveData<FlyToInfo>()
    val flyToInfo: LiveData<FlyToInfo> = mutableFlyToInfo

    private val mutableFlyToTarget = MutableLiveData<FlyToTarget>()
    val flyToTarget: LiveData<FlyToTarget> = mutableFlyToTarget

    private val mutableSpotlightInfo = MutableLiveData<SpotLightInfo>()
    val spotLightInfo: LiveData<SpotLightInfo> = mutableSpotlightInfo

    private val mutableSpotlightTarget = MutableLiveData<SpotLightTarget>()
    val spotLightTarget: LiveData<SpotLightTarget> = mutableSpotlightTarget

    private val mutableSmartTrackInfo = MutableLiveData<SmartTrackInfo>()
    val smartTrackInfo: LiveData<SmartTrackInfo> = mutableSmartTrackInfo

    private val mutableSmartTrackTarget = MutableLiveData<SmartTrackTarget>()
    val smartTrackTarget: LiveData<SmartTrackTarget> = mutableSmartTrackTarget

    /**
     * LiveData.setValue must run on the main thread, and SDK callbacks may arrive on other
     * threads, so every write is posted through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @Synchronized
    fun initListener() {
        // A second initListener call would otherwise register a second set of listeners and
        // deliver every update twice.
        if (session != null) return
        ListenerSession().also { session = it }.register()
    }

    @Synchronized
    fun cleanListener() {
        // Does nothing when no session is active.
        val current = session ?: return
        // Cleared before unregister so that callbacks firing during removal, and runnables already
        // posted, do not write.
        current.isActive = false
        current.unregister()
        session = null
    }

    /**
     * Keeps one fixed set of listener instances, so unregister can pass the same objects to each
     * remove call. Each initListener builds a fresh session, so an old session can never be
     * reactivated.
     */
    private inner class ListenerSession {
        /**
         * Written under the model's lock on the caller's thread and read on SDK callback threads
         * and the main thread, so it is volatile for cross-thread visibility.
         */
        @Volatile
        var isActive = true

        /**
         * Identity token for both key listens, so cancelListen removes exactly this session's key
         * listeners.
         */
        private val keyOwner = Any()
        private val flightListener = object : IntelligentFlightInfoListener {
            override fun onIntelligentFlightInfoUpdate(info: IntelligentFlightInfo) {
                // The snapshot is taken on the callback thread, so the value posted is fixed when
                // the update arrives, not when the main thread runs.
                publish(mutableFlightInfo, IntelligentFlightSnapshots.flight(info))
            }

            override fun onIntelligentFlightErrorUpdate(error: IDJIError) {
                // Errors are published as received, with no snapshot conversion.
                publish(mutableFlightError, error)
            }
        }
        private val autoListener = object : AutoSensingInfoListener {
            override fun onAutoSensingInfoUpdate(info: AutoSensingInfo) {
                publish(mutableAutoSensingInfo, IntelligentFlightSnapshots.autoSensing(info))
            }

            override fun onTrackingTargetUpdate(target: AutoSensingTarget) {
                publish(mutableTrackingTarget, IntelligentFlightSnapshots.autoTarget(target))
            }

            override fun onIntelligentModelUpdate(models: MutableList<IntelligentModel>) {
                // Each model is converted, and the result is a new list rather than the SDK's
                // mutable one.
                publish(mutableModels, models.map { IntelligentFlightSnapshots.model(it) })
            }

            override fun onRunningIntelligentModelUpdate(modelId: Int) {
                publish(mutableModelIndex, modelId)
            }
        }
        private val poiListener = object : IMissionInfoListener<POIInfo, POITarget> {
            override fun onMissionInfoUpdate(info: POIInfo) {
                publish(mutablePOIInfo, IntelligentFlightSnapshots.poi(info))
            }

            override fun onMissionTargetUpdate(target: POITarget) {
                publish(mutablePOITarget, IntelligentFlightSnapshots.poiTarget(target))
            }
        }
        private val capabilityListener = IMissionCapabilityListener<POICapability> {
            publish(mutablePOICapability, IntelligentFlightSnapshots.poiCapability(it))
        }
        private val flyToListener = object : IMissionInfoListener<FlyToInfo, FlyToTarget> {
            override fun onMissionInfoUpdate(info: FlyToInfo) {
                publish(mutableFlyToInfo, IntelligentFlightSnapshots.flyTo(info))
            }

            override fun onMissionTargetUpdate(target: FlyToTarget) {
                publish(mutableFlyToTarget, IntelligentFlightSnapshots.flyToTarget(target))
            }
        }
        private val spotlightListener = object : IMissionInfoListener<SpotLightInfo, SpotLightTarget> {
            override fun onMissionInfoUpdate(info: SpotLightInfo) {
                publish(mutableSpotlightInfo, IntelligentFlightSnapshots.spotlight(info))
            }

            override fun onMissionTargetUpdate(target: SpotLightTarget) {
                publish(mutableSpotlightTarget, IntelligentFlightSnapshots.spotlightTarget(target))
            }
        }
        private val smartTrackListener = object : IMissionInfoListener<SmartTrackInfo, SmartTrackTarget> {
            override fun onMissionInfoUpdate(info: SmartTrackInfo) {
                publish(mutableSmartTrackInfo, IntelligentFlightSnapshots.smartTrack(info))
            }

            override fun onMissionTargetUpdate(target: SmartTrackTarget) {
                publish(mutableSmartTrackTarget, IntelligentFlightSnapshots.smartTrackTarget(target))
            }
        }

        // Delivers on the main thread; updates arriving after the session was deactivated are dropped.
        fun <T : Any> publish(destination: MutableLiveData<T>, snapshot: T) {
            if (!isActive) return
            mainHandler.post {
                // Runnables run in post order, so observers see values for one LiveData in
                // callback order, though LiveData may hand an inactive observer only the latest.
                if (isActive) destination.value = snapshot
            }
        }

        fun register() {
            // unregister removes exactly these listeners from the same managers, so a listener
            // added here needs a matching removal there.
            manager.addIntelligentFlightInfoListener(flightListener)
            manager.addAutoSensingInfoListener(autoListener)
            manager.getPOIMissionManager().addMissionInfoListener(poiListener)
            manager.getPOIMissionManager().addMissionCapabilityListener(capabilityListener)
            manager.getFlyToMissionManager().addMissionInfoListener(flyToListener)
            manager.getSpotLightManager().addMissionInfoListener(spotlightListener)
            manager.getSmartTrackMissionManager().addMissionInfoListener(smartTrackListener)
            // Null readings are skipped, which leaves the last known altitude in place.
            FlightControllerKey.KeyAltitude.create().listen(keyOwner) { value ->
                value?.let { publish(mutableAircraftHeight, it) }
            }
            // A new LocationCoordinate2D is built from only the latitude and longitude, and null
            // locations are skipped.
            FlightControllerKey.KeyAircraftLocation.create().listen(keyOwner) { location ->
                location?.let { publish(mutableAircraftLocation, LocationCoordinate2D(it.latitude, it.longitude)) }
            }
        }

        fun unregister() {
            manager.removeIntelligentFlightInfoListener(flightListener)
            manager.removeAutoSensingInfoListener(autoListener)
            manager.getPOIMissionManager().removeMissionInfoListener(poiListener)
            manager.getPOIMissionManager().removeMissionCapabilityListener(capabilityListener)
            manager.getFlyToMissionManager().removeMissionInfoListener(flyToListener)
            manager.getSpotLightManager().removeMissionInfoListener(spotlightListener)
            manager.getSmartTrackMissionManager().removeMissionInfoListener(smartTrackListener)
            // One call removes both the altitude and location listens, because both were
            // registered under keyOwner.
            KeyManager.getInstance().cancelListen(keyOwner)
        }
    }
}
