/*
 * Streams live aircraft telemetry into LiveData. The home-location and aircraft-location key
 * streams are combined. On each emission the heading, altitude and velocity keys are read,
 * distance to home and horizontal speed are computed, and a WaypointFlightState is posted on the
 * main thread. Nothing is posted until listenFlightControlState is called.
 * cancelListenFlightControlState ends the stream and releases KeyManager listeners held under this
 * instance.
 */
package dji.v5.ux.flight.waypoint

import androidx.lifecycle.MutableLiveData

import dji.sdk.keyvalue.key.DJIKey
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.value.common.LocationCoordinate2D
import dji.sdk.keyvalue.value.common.Velocity3D
import dji.sdk.keyvalue.value.flightcontroller.FlightMode
import dji.v5.common.utils.RxUtil
import dji.v5.et.create
import dji.v5.et.get
import dji.v5.manager.KeyManager

import dji.v5.utils.common.LogUtils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.BiFunction

import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

class WaypointTelemetry {

    companion object {
        private const val TAG = "WaypointTelemetry"
        /**
         * Multiplies the central angle in radians from calculateDistance to give meters.
         */
        private const val EARTH_RADIUS = 6371000.0 // meters
    }

    // State
    val flightControlState = MutableLiveData<WaypointFlightState>()
    /**
     * A non-null, undisposed value means a stream is live.
     */
    private var subscription: Disposable? = null

    // Keys
    var compassHeadKey: DJIKey<Double> = FlightControllerKey.KeyCompassHeading.create()
    var altitudeKey: DJIKey<Double> = FlightControllerKey.KeyAltitude.create()
    var flightSpeed: DJIKey<Velocity3D> = FlightControllerKey.KeyAircraftVelocity.create()
    var flightMode: DJIKey<FlightMode> = FlightControllerKey.KeyFlightMode.create()

    /**
     * Listen telemetry stream
     */
    @Synchronized
    fun listenFlightControlState(): Disposable {
        // Repeated calls share one live stream. A null or disposed subscription falls through and
        // a new one is built; @Synchronized keeps two callers from building two.
        if (subscription?.isDisposed == false) return subscription!!

        // Merge multiple key streams using ReactiveX
        subscription = Flowable.combineLatest(
            RxUtil.addListener(
                KeyTools.createKey(FlightControllerKey.KeyHomeLocation),
                this
            ),
            RxUtil.addListener(
                KeyTools.createKey(FlightControllerKey.KeyAircraftLocation),
                this
            ),
            BiFunction { home: LocationCoordinate2D, aircraft: LocationCoordinate2D ->
                home to aircraft
            }
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { (home, aircraft) ->
                    // Get flight parameters
                    val speed = flightSpeed.get(Velocity3D(0.0, 0.0, 0.0))
                    // Heading, altitude and velocity are one-shot reads taken only when a location
                    // emits, so their changes alone post nothing. A missing value reads as 0.
                    val heading = compassHeadKey.get(0.0).toFloat()
                    val altitude = altitudeKey.get(0.0)

                    // Calculate distance to home point
                    val homeDistance = calculateDistance(
                        home.latitude, home.longitude,
                        aircraft.latitude, aircraft.longitude
                    )

                    // Create updated state
                    val flightMetrics = WaypointFlightMetrics(
                        heading,
                        altitude,
                        homeDistance,
                        sqrt(speed.x * speed.x + speed.y * speed.y)
                    )

                    // LiveData.value must be set on the main thread, which observeOn guarantees.
                    // The speed is horizontal only, and vertical z is ignored: x=3, y=4 gives 5.
                    flightControlState.value = WaypointFlightState(
                        aircraft.longitude,
                        aircraft.latitude,
                        flightMetrics,
                        home
                    )
                },
                { error ->
                    LogUtils.e(TAG, "Telemetry subscription failed", error)
                }
            )

        return subscription!!
    }

    /**
     * Cancel the listener
     */
    @Synchronized
    fun cancelListenFlightControlState() {
        subscription?.dispose()
        // Clearing the field lets the next listen call subscribe afresh.
        subscription = null
        // Drops key listeners registered with this instance as holder, which dispose alone may not
        // remove.
        KeyManager.getInstance().cancelListen(this)
    }

    /**
     * Current flight mode, or UNKNOWN when not available
     */
    @JvmName("getFlightMode_2")
    fun getFlightMode(): FlightMode {
        // @JvmName is needed because the flightMode property already generates a no-argument JVM
        // getFlightMode() getter.
        return flightMode.get(FlightMode.UNKNOWN)
    }

    /**
     * Calculate distance between two geographic coordinates (spherical law of cosines)
     */
    fun calculateDistance(
        latA: Double, lngA: Double, latB: Double, lngB: Double
    ): Double {
        val phi1 = Math.toRadians(latA)
        val phi2 = Math.toRadians(latB)
        // The order of the longitudes doesn't matter, since cosine is even.
        val deltaLambda = Math.toRadians(lngA - lngB)

        // For example, two equator points 1° apart give sin terms of 0 and cos(1°). acos then
        // yields 0.017453 rad, and times 6371000 that is about 111195 m.
        val cosDeltaSigma = sin(phi1) * sin(phi2) +
                cos(phi1) * cos(phi2) * cos(deltaLambda)

        // Clamping stops rounding from pushing the value just past ±1, as can happen with
        // identical points, where acos would return NaN.
        return EARTH_RADIUS * acos(cosDeltaSigma.coerceIn(-1.0, 1.0))
    }

    /**
     * Validate geographic coordinates
     */
    fun isLocationValid(latitude: Double, longitude: Double): Boolean {
        // The bounds are exclusive, so the poles and ±180 fail. A zero latitude or longitude fails
        // on its own: (0.0, 10.0) is invalid.
        return latitude > -90.0 && latitude < 90.0 && longitude > -180.0 && longitude < 180.0 &&
                latitude != 0.0 && longitude != 0.0
    }
}
