package ch.dravalix.volantisops.pilot

import android.os.Looper
import ch.dravalix.volantisops.pilot.core.AppPrefs
import ch.dravalix.volantisops.pilot.core.PluginCore
import ch.dravalix.volantisops.pilot.data.HttpTransport
import ch.dravalix.volantisops.pilot.data.UrlConnectionTransport
import ch.dravalix.volantisops.pilot.databinding.ActivityMainBinding
import ch.dravalix.volantisops.pilot.ui.MainActivity
import dji.open.pilot.client.manager.ServerState
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.key.RtkMobileStationKey
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.sdk.keyvalue.value.rtkmobilestation.RTKTakeoffAltitudeInfo
import dji.v5.manager.KeyManager
import dji.v5.manager.SDKManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration

/** The setup the job tests share: ops server, settings, host connection, aircraft, MainActivity, waiting. */
object JobHost {

    val main: ShadowLooper get() = shadowOf(Looper.getMainLooper())

    /** Runs [body] with the ops server replacement listening (where the proxy sends the plug-in). */
    fun withOpsServer(body: () -> Unit) {
        val server = opsserver.OpsServer.start(18443, File("stubs/opsserver"))
        try {
            body()
        } finally {
            server.stop()
        }
    }

    /**
     * Runs [body] behind the key check: the plug-in's traffic, plans, airspace and KML requests go
     * (pointed by reflection, a seam of the tests alone) to the replacement's answers on the data
     * given, over plain HTTP and without the key check. A fresh key clears the gate's earlier refusals.
     */
    fun behindTheKeyCheck(traffic: String = "{}", plans: String = "{}", zones: String = "{}", body: () -> Unit) =
        opsserver.OpenOps(traffic, plans, zones).use { open ->
            val api = field(PluginCore.ops, "api")
            val site = field(api, "base") as String
            val toOpen = HttpTransport { url, key -> UrlConnectionTransport().get(url.replace(site, open.base()), key) }
            point(field(PluginCore.repository, "http"), "transport", toOpen)
            point(api, "base", open.base())
            PluginCore.prefs.authToken = "fresh-key"
            body()
        }

    /** One plan 1 km north of the asking position (of [origin] for its KML), all day, for [behindTheKeyCheck]. */
    const val PLANS = """{"origin": {"lat": 47.0, "lon": 8.0}, "plans": [{"id": 101, "name": "Bridge inspection",
        "status": "scheduled", "drone": {"model": "Mavic 3E", "serial": "1581F5FHD23A0012"},
        "north_m": 1000, "east_m": 0, "half_m": 150, "height_m": 120, "start": "00:00", "end": "23:59"}]}"""

    private fun field(owner: Any, name: String): Any =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    private fun point(owner: Any, name: String, value: Any) =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)

    /** Once the app's start has run: settings with a key the ops server refuses, and the switches as given. */
    fun refusedKey(monitoring: Boolean, plans: Boolean = false, airspace: Boolean = false): AppPrefs {
        main.idle()
        return AppPrefs(RuntimeEnvironment.getApplication()).apply {
            monitoringEnabled = monitoring
            plansEnabled = plans
            airspaceEnabled = airspace
            authToken = "some-key"
        }
    }

    /** The host stand-in reports CONNECTED, with the main looper idled before and after. */
    fun connect(): ShadowLooper {
        main.idle()
        SDKManager.getInstance().setServerState(ServerState.CONNECTED)
        main.idle()
        return main
    }

    fun aircraftAt(lat: Double, lon: Double, altM: Double) = KeyManager.getInstance().setValue(
        KeyTools.createKey(FlightControllerKey.KeyAircraftLocation3D), LocationCoordinate3D(lat, lon, altM))

    fun takeoffAltitude(m: Double) = KeyManager.getInstance().setValue(
        KeyTools.createKey(RtkMobileStationKey.KeyRTKTakeoffAltitudeInfo), RTKTakeoffAltitudeInfo(m, true))

    /** Opens MainActivity and binds its page. */
    fun openMain(): ActivityMainBinding {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return ActivityMainBinding.bind(activity.findViewById<android.view.View>(R.id.scrollPage)!!)
    }

    /**
     * Idles the main looper (all that is due, or [tick] of its clock a round) until [done] holds or
     * [limitS] seconds have passed; says which.
     */
    fun waitUntil(tick: Duration? = null, limitS: Long = 10, pauseMs: Long = 20, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + limitS * 1000
        while (true) {
            if (tick == null) main.idle() else main.idleFor(tick)
            if (done()) return true
            if (System.currentTimeMillis() >= end) return false
            Thread.sleep(pauseMs)
        }
    }

    /** [waitUntil] [get] gives a value, and that value; fails when it never comes. */
    fun <T : Any> waitFor(tick: Duration? = null, get: () -> T?): T {
        var got: T? = null
        if (!waitUntil(tick) { get().also { got = it } != null }) throw AssertionError("timed out")
        return got!!
    }
}
