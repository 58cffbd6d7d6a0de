/*
 * Caches the aircraft's own telemetry from DJI key listeners registered in start(): each listener
 * writes one volatile field, and the public getters read those fields and derive values on demand.
 * position() combines the 3D location with the RTK takeoff altitude, and flying() falls back on
 * altitude() when no flight state has arrived. All listeners share one holder object, so stop()
 * cancels them in one call and then clears every field. Serial and product type changes are
 * reported through callbacks, which run inside the listeners and also from stop() when a non-null
 * value is cleared.
 */
package ch.dravalix.volantisops.pilot.pilot

import android.util.Log
import ch.dravalix.volantisops.pilot.data.LatLon
import ch.dravalix.volantisops.pilot.data.OwnPosition
import ch.dravalix.volantisops.pilot.data.StatusRequest
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.ProductKey
import dji.sdk.keyvalue.key.RemoteControllerKey
import dji.sdk.keyvalue.key.RtkMobileStationKey
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.v5.et.create
import dji.v5.et.listen
import dji.v5.manager.KeyManager

/**
 * Stato dell'**aeromobile stesso**, letto in locale tramite listener sulle
 * chiavi DJI: posizione, rotta, quota di decollo dell'RTK, stato di volo,
 * numero di serie, posizione del radiocomando e tipo di prodotto.
 */
object OwnAircraft {

    private const val TAG = "OwnAircraft"
    /**
     * Shared listener owner: every listen call in start() registers under this object, which lets
     * stop() remove all of them with a single cancelListen.
     */
    private val holder = Any()

    @Volatile private var location: LocationCoordinate3D? = null
    @Volatile private var heading: Double? = null
    /**
     * Set before any registration, so after a partial failure start() does not register again
     * until stop() clears it.
     */
    @Volatile private var listening = false

    /**
     * Quota di decollo dell'RTK e la sua validità. Alimentano
     * [Altitude.rtkTakeoffM] e [position].
     */
    @Volatile private var rtkTakeoffAltM: Double? = null
    /**
     * Null means unknown; position() rejects the RTK altitude only on an explicit false, so null
     * still lets it through.
     */
    @Volatile private var rtkTakeoffValid: Boolean? = null

    /** Se **l'RTK è in uso**, o `null` se non noto. */
    @Volatile private var rtkInUse: Boolean? = null

    /**
     * Numero di serie del drone, ripulito dagli spazi; `null` se vuoto.
     * [onSerialChanged] viene chiamato a ogni cambio.
     */
    @Volatile private var serial: String? = null
    /**
     * Invoked only when the trimmed serial differs from the cached one, including changes to or
     * from null.
     */
    @Volatile var onSerialChanged: (() -> Unit)? = null

    /**
     * Stato di volo dal flight controller. Se manca, [flying] ricade sulla
     * quota relativa.
     */
    @Volatile private var flying: Boolean? = null

    /** Posizione del **radiocomando**, se valida. */
    @Volatile private var controller: LatLon? = null

    /**
     * Quota del drone: quella relativa al decollo ([relM]) e, separata,
     * la quota di decollo dell'RTK ([rtkTakeoffM]) con la sua validità.
     */
    data class Altitude(
        val relM: Double,
        val rtkTakeoffM: Double?,
        val rtkTakeoffValid: Boolean? = null
    )

    /** Idempotente: non fa nulla se l'ascolto è già avviato. */
    fun start() {
        if (listening) return
        listening = true
        /**
         * The first three keys share this try block, so an exception on any of them skips the
         * remaining ones and the success log; each later key has its own try, so its failure does
         * not affect the others.
         */
        try {
            FlightControllerKey.KeyAircraftLocation3D.create()
                .listen(holder, false) { loc -> location = loc }
            FlightControllerKey.KeyCompassHeading.create()
                .listen(holder, false) { h -> heading = h }
            // Quota di decollo dell'RTK + validità. Da qui escono sia `altitude().rtkTakeoffM`
            // sia la quota della posizione del drone.
            RtkMobileStationKey.KeyRTKTakeoffAltitudeInfo.create()
                .listen(holder, false) { info ->
                    rtkTakeoffAltM = info?.altitude?.takeIf { !it.isNaN() }
                    // A NaN altitude is stored as null while the flag is stored as given, so a
                    // valid flag can sit beside a missing altitude.
                    rtkTakeoffValid = info?.valid
                }
            Log.i(TAG, "ascolto delle chiavi avviato")
        } catch (e: Exception) {
            Log.e(TAG, "impossibile registrare le chiavi: $e")
        }
        // Stato dell'RTK.
        try {
            RtkMobileStationKey.KeyIsRTKBeingUsed.create()
                .listen(holder, false) { v -> rtkInUse = v }
        } catch (e: Exception) {
            Log.w(TAG, "stato dell'RTK non disponibile: $e")
        }
        // Numero di serie: notifica solo quando cambia.
        try {
            FlightControllerKey.KeySerialNumber.create()
                .listen(holder, false) { s ->
                    val v = s?.trim()?.takeIf { it.isNotEmpty() }
                    // Blank serials become null; for example "  ABC " caches "ABC", and a later
                    // "ABC" triggers no callback.
                    if (v != serial) { serial = v; onSerialChanged?.invoke() }
                }
        } catch (e: Exception) {
            Log.w(TAG, "numero di serie non disponibile: $e")
        }
        // Stato di volo. Se non c'è, `flying()` ricade sulla quota.
        try {
            FlightControllerKey.KeyIsFlying.create()
                .listen(holder, false) { v -> flying = v }
        } catch (e: Exception) {
            Log.w(TAG, "stato di volo non disponibile: $e")
        }
        // Posizione del radiocomando: scartata se marcata non valida o impossibile.
        try {
            RemoteControllerKey.KeyRcGPSInfo.create()
                .listen(holder, false) { g ->
                    val ll = g?.location
                    val lat = ll?.latitude
                    val lon = ll?.longitude
                    // A null isValid counts as valid; only an explicit false, missing coordinates
                    // or a failed validPosition check clears the stored position.
                    controller = if ((g?.isValid != false) && lat != null && lon != null &&
                        StatusRequest.validPosition(lat, lon)
                    ) LatLon(lat, lon) else null
                }
        } catch (e: Exception) {
            Log.w(TAG, "posizione del radiocomando non disponibile: $e")
        }
        // Tipo di prodotto: notifica solo quando cambia.
        try {
            ProductKey.KeyProductType.create()
                .listen(holder, false) { t ->
                    val v = t?.name
                    // Caches the type's name; model() turns it into a display name through
                    // AircraftModel.
                    if (v != productType) { productType = v; onModelChanged?.invoke() }
                }
        } catch (e: Exception) {
            Log.w(TAG, "tipo di aeromobile non disponibile: $e")
        }
    }

    /**
     * Declared after start() but initialized with the object, so it is null before any listener
     * runs.
     */
    @Volatile private var productType: String? = null
    @Volatile var onModelChanged: (() -> Unit)? = null

    /** Ferma l'ascolto e azzera lo stato, notificando i cambi di serie e modello. */
    fun stop() {
        if (!listening) return
        listening = false
        // A failing cancel is only logged; the state below is cleared regardless.
        try { KeyManager.getInstance().cancelListen(holder) } catch (e: Exception) {
            Log.w(TAG, "cancelListen: $e")
        }
        location = null
        heading = null
        rtkTakeoffAltM = null
        rtkTakeoffValid = null
        rtkInUse = null
        flying = null
        controller = null
        // Callbacks fire only when a value was actually held, so stopping without a known serial
        // or model stays silent.
        if (serial != null) {
            serial = null
            onSerialChanged?.invoke()
        }
        if (productType != null) {
            productType = null
            onModelChanged?.invoke()
        }
    }

    /** Nome leggibile del modello. */
    fun model(): String? = AircraftModel.display(productType)

    /** Se l'RTK è in uso, o null se non noto. */
    fun rtkInUse(): Boolean? = rtkInUse

    /** Lunghezza del numero di serie, o null se non noto. */
    fun serialLength(): Int? = serial?.length

    /** Numero di serie ripulito, o null se non noto. */
    fun serial(): String? = serial

    /**
     * Se il drone vola. Senza stato di volo ricade sulla quota relativa
     * sopra [FLYING_ABOVE_M]; `null` se mancano entrambi.
     */
    fun flying(): Boolean? {
        val f = flying
        // An explicit flight-controller value always wins over the altitude heuristic.
        if (f != null) return f
        val alt = altitude() ?: return null
        // Strictly above 2.0 m counts as flying: relM 2.0 gives false, 2.5 gives true.
        return alt.relM > FLYING_ABOVE_M
    }

    /** Se lo stato di volo arriva dal flight controller. */
    fun flyingKnown(): Boolean = flying != null

    /** Punto del radiocomando, se c'è. */
    fun controllerPosition(): LatLon? = controller

    /** Quota relativa oltre la quale, senza stato di volo, il drone si considera in volo. */
    private const val FLYING_ABOVE_M = 2.0

    /** Quota del drone; `null` senza posizione o con quota non valida. */
    fun altitude(): Altitude? {
        val loc = location ?: return null
        val rel = loc.altitude
        // A NaN altitude makes the whole result null, which also makes flying() null when no
        // flight state exists.
        if (rel.isNaN()) return null
        return Altitude(rel, rtkTakeoffAltM, rtkTakeoffValid)
    }

    /**
     * Posizione del drone. `null` con coordinate mancanti o impossibili,
     * e con `0,0`.
     */
    fun position(): OwnPosition? {
        val loc = location ?: return null
        val lat = loc.latitude
        val lon = loc.longitude
        if (lat.isNaN() || lon.isNaN()) return null
        // Exactly 0,0 is treated as no fix.
        if (lat == 0.0 && lon == 0.0) return null
        // Bounds are inclusive: latitude 90 or longitude -180 still pass.
        if (lat < -90 || lat > 90 || lon < -180 || lon > 180) return null
        // Quota assoluta solo se la quota di decollo dell'RTK non è marcata non valida.
        val rel = loc.altitude
        val rtkAlt = rtkTakeoffAltM?.takeIf { rtkTakeoffValid != false }
        // Absolute altitude is the RTK takeoff altitude plus the relative altitude: takeoff 450.0
        // and relative 30.0 give 480.0; without a usable takeoff altitude it stays null while the
        // relative value is still returned.
        val alt = rtkAlt?.let { it + rel }
        return OwnPosition(lat, lon, alt, rel, heading)
    }
}
