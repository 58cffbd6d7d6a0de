/*
 * Reads the Pilot API version from MessageHubClient. From NEW_CHANNEL_API on, it takes the private
 * `delegate` field of the MapWidgetManager singleton by reflection. The field lookup happens at
 * most once and is cached. Any failure is turned into -1 or null instead of being thrown.
 */
package ch.dravalix.volantisops.pilot.pilot

import android.util.Log
import dji.open.pilot.base.IMapWidgetManager
import dji.open.pilot.client.manager.message.MessageHubClient
import dji.open.pilot.client.manager.ui.MapWidgetManager
import java.lang.reflect.Field

/**
 * Accesso al gestore della mappa interno all'SDK, letto per riflessione.
 */
object MapLink {
    /** Prima versione di API del Pilot con il nuovo canale. */
    const val NEW_CHANNEL_API = 8

    private const val TAG = "MapLink"

    /**
     * Set before the lookup, so a failing lookup is never retried; linkField stays null and every
     * later call returns null.
     */
    private var linkSearched = false
    private var linkField: Field? = null

    /** Versione di API del Pilot, -1 se non si riesce a leggerla. */
    fun pilotApi(): Int {
        return try {
            MessageHubClient.getInstance().pilotApiVersion
        } catch (expected: Throwable) {
            -1
        }
    }

    /**
     * Il gestore della mappa contenuto nel campo `delegate` di MapWidgetManager.
     *
     * Null se l'API del Pilot è precedente a [NEW_CHANNEL_API] o se il campo non è
     * raggiungibile.
     */
    fun plainRoute(): IMapWidgetManager? {
        // The version is read again on every call, before the cached field is used.
        if (pilotApi() < NEW_CHANNEL_API) {
            return null
        }
        return try {
            if (!linkSearched) {
                linkSearched = true
                linkField = MapWidgetManager::class.java.getDeclaredField("delegate").apply {
                    // Needed to read a non-public field.
                    isAccessible = true
                }
            }
            (linkField?.get(MapWidgetManager.getInstance()) as? IMapWidgetManager)
        } catch (error: Throwable) {
            // Se il campo manca o non è accessibile si degrada a null.
            Log.w(TAG, "collegamento originale con la mappa non raggiungibile: $error")
            null
        }
    }

}
