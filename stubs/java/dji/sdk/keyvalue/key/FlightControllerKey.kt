/*
 * Stand-in for the drone SDK, written from the project's callers: flight controller keys.
 */
package dji.sdk.keyvalue.key

import dji.sdk.keyvalue.value.common.LocationCoordinate2D
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.sdk.keyvalue.value.common.Velocity3D
import dji.sdk.keyvalue.value.flightcontroller.FlightMode

object FlightControllerKey {
    @JvmField val KeyAltitude = DJIKeyInfo<Double>("Altitude")
    @JvmField val KeyAircraftLocation = DJIKeyInfo<LocationCoordinate2D>("AircraftLocation")
    @JvmField val KeyAircraftLocation3D = DJIKeyInfo<LocationCoordinate3D>("AircraftLocation3D")
    @JvmField val KeyHomeLocation = DJIKeyInfo<LocationCoordinate2D>("HomeLocation")
    @JvmField val KeyCompassHeading = DJIKeyInfo<Double>("CompassHeading")
    @JvmField val KeyAircraftVelocity = DJIKeyInfo<Velocity3D>("AircraftVelocity")
    @JvmField val KeyFlightMode = DJIKeyInfo<FlightMode>("FlightMode")
    @JvmField val KeyIsFlying = DJIKeyInfo<Boolean>("IsFlying")
    @JvmField val KeySerialNumber = DJIKeyInfo<String>("SerialNumber")
}
