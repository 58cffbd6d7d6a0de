/*
 * Keeps the plugin's settings in one private SharedPreferences file. Every property reads or
 * writes that file directly, with no cached copy, so a getter returns what the last `apply()`
 * wrote. Numeric settings are clamped both when written and when read, so a value stored out of
 * range still comes back inside it. `mergeSettings` copies five of these values into a
 * `MergeSettings` object. The listener methods let callers react when a key changes, and the keys
 * are the companion constants.
 */
package ch.dravalix.volantisops.pilot.core

import android.content.Context
import android.content.SharedPreferences

import ch.dravalix.volantisops.pilot.data.MergeSettings

/**
 * Trvalá nastavení pluginu (SharedPreferences `volantisops_plugin`).
 */
class AppPrefs(context: Context) {

    /**
     * Using the application context means an `AppPrefs` built from an Activity does not keep that
     * Activity alive.
     */
    private val sp = context.applicationContext
        .getSharedPreferences("volantisops_plugin", Context.MODE_PRIVATE)

    /**
     * The token is trimmed when written but not when read; a missing key or a null stored value
     * both read as an empty string.
     */
    var authToken: String
        get() = sp.getString(KEY_TOKEN, "") ?: ""
        set(value) = sp.edit().putString(KEY_TOKEN, value.trim()).apply()

    /** Výchozí 1000 ms (1 Hz), omezeno na [MIN_POLL_MS, MAX_POLL_MS]. */
    var pollIntervalMs: Int
        get() = sp.getInt(KEY_POLL_MS, DEFAULT_POLL_MS).coerceIn(MIN_POLL_MS, MAX_POLL_MS)
        set(value) = sp.edit().putInt(KEY_POLL_MS, value.coerceIn(MIN_POLL_MS, MAX_POLL_MS)).apply()

    /**
     * Defaults to true, like every boolean here except `mapLabelsOnly`, which defaults to false.
     */
    var monitoringEnabled: Boolean
        get() = sp.getBoolean(KEY_MONITORING, true)
        set(value) = sp.edit().putBoolean(KEY_MONITORING, value).apply()

    // ── AR výstup ──

    var arEnabled: Boolean
        get() = sp.getBoolean(KEY_AR, true)
        set(value) = sp.edit().putBoolean(KEY_AR, value).apply()

    var arTextEnabled: Boolean
        get() = sp.getBoolean(KEY_AR_TEXT, true)
        set(value) = sp.edit().putBoolean(KEY_AR_TEXT, value).apply()

    var mapEnabled: Boolean
        get() = sp.getBoolean(KEY_MAP, true)
        set(value) = sp.edit().putBoolean(KEY_MAP, value).apply()

    /** Výchozí false. */
    var mapLabelsOnly: Boolean
        get() = sp.getBoolean(KEY_MAP_LABELS, false)
        set(value) = sp.edit().putBoolean(KEY_MAP_LABELS, value).apply()

    var panelEnabled: Boolean
        get() = sp.getBoolean(KEY_PANEL, true)
        set(value) = sp.edit().putBoolean(KEY_PANEL, value).apply()

    // ── Lokální signalizace ──

    var videoAlertsEnabled: Boolean
        get() = sp.getBoolean(KEY_VIDEO_ALERTS, true)
        set(value) = sp.edit().putBoolean(KEY_VIDEO_ALERTS, value).apply()

    var soundEnabled: Boolean
        get() = sp.getBoolean(KEY_SOUND, true)
        set(value) = sp.edit().putBoolean(KEY_SOUND, value).apply()

    // ── Zdroje merge modelu ──

    var showAdsl: Boolean
        get() = sp.getBoolean(KEY_SHOW_ADSL, true)
        set(value) = sp.edit().putBoolean(KEY_SHOW_ADSL, value).apply()

    var showRid: Boolean
        get() = sp.getBoolean(KEY_SHOW_RID, true)
        set(value) = sp.edit().putBoolean(KEY_SHOW_RID, value).apply()

    var showAdsb: Boolean
        get() = sp.getBoolean(KEY_SHOW_ADSB, true)
        set(value) = sp.edit().putBoolean(KEY_SHOW_ADSB, value).apply()

    /**
     * The range is 1 to `MAX_TARGETS` and the default is 8; for example, 0 is stored and read as
     * 1, and 40 as 16.
     */
    var maxTargets: Int
        get() = sp.getInt(KEY_MAX_TARGETS, DEFAULT_MAX_TARGETS).coerceIn(1, MAX_TARGETS)
        set(value) = sp.edit().putInt(KEY_MAX_TARGETS, value.coerceIn(1, MAX_TARGETS)).apply()

    /**
     * The bounds 5 and 600 are literals, not companion constants, and the default is 60; for
     * example, 1000 becomes 600 and 2 becomes 5.
     */
    var maxAgeS: Int
        get() = sp.getInt(KEY_MAX_AGE_S, DEFAULT_MAX_AGE_S).coerceIn(5, 600)
        set(value) = sp.edit().putInt(KEY_MAX_AGE_S, value.coerceIn(5, 600)).apply()

    /**
     * Each getter is read at call time, so the result is a snapshot with values already clamped;
     * later changes to the settings need a new call.
     */
    fun mergeSettings(): MergeSettings = MergeSettings(
        showAdsl = showAdsl,
        showRid = showRid,
        showAdsb = showAdsb,
        maxAgeS = maxAgeS,
        maxTargets = maxTargets,
    )

    // ── Vzdušný prostor ──

    var airspaceEnabled: Boolean
        get() = sp.getBoolean(KEY_AIRSPACE, true)
        set(value) = sp.edit().putBoolean(KEY_AIRSPACE, value).apply()

    /**
     * Stored separately from `airspaceEnabled`; nothing here ties the two flags together.
     */
    var airspaceMapEnabled: Boolean
        get() = sp.getBoolean(KEY_AIRSPACE_MAP, true)
        set(value) = sp.edit().putBoolean(KEY_AIRSPACE_MAP, value).apply()

    /** Poloměr v km; výchozí 5, omezeno na [MIN_RADIUS_KM, MAX_RADIUS_KM]. */
    var airspaceRadiusKm: Int
        get() = sp.getInt(KEY_AIRSPACE_RADIUS_KM, DEFAULT_RADIUS_KM).coerceIn(MIN_RADIUS_KM, MAX_RADIUS_KM)
        set(value) = sp.edit().putInt(KEY_AIRSPACE_RADIUS_KM, value.coerceIn(MIN_RADIUS_KM, MAX_RADIUS_KM)).apply()

    // ── Letové plány ──

    var plansEnabled: Boolean
        get() = sp.getBoolean(KEY_PLANS, true)
        set(value) = sp.edit().putBoolean(KEY_PLANS, value).apply()

    /** Id vybraného plánu; prázdné = nic nevybráno. */
    var planChoice: String
        get() = sp.getString(KEY_PLAN_CHOICE, "") ?: ""
        set(value) = sp.edit().putString(KEY_PLAN_CHOICE, value).apply()

    /**
     * SharedPreferences keeps only a weak reference to the listener, so the caller must hold a
     * strong reference to it or it may stop receiving callbacks.
     */
    fun registerListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        sp.registerOnSharedPreferenceChangeListener(listener)

    /**
     * Pass the same listener instance that was registered, or it will not be removed.
     */
    fun unregisterListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        sp.unregisterOnSharedPreferenceChangeListener(listener)

    /**
     * Renaming a key string orphans the value already stored under the old name, and the getter
     * then falls back to its default.
     */
    companion object {
        const val KEY_TOKEN = "auth_token"
        const val KEY_POLL_MS = "poll_ms"
        const val KEY_MONITORING = "monitoring"
        const val KEY_AR = "ar_enabled"
        const val KEY_AR_TEXT = "ar_text_enabled"
        const val KEY_MAP = "map_enabled"
        const val KEY_MAP_LABELS = "map_labels_only"
        const val KEY_PANEL = "panel_enabled"
        const val KEY_VIDEO_ALERTS = "video_alerts_enabled"
        const val KEY_SOUND = "sound_enabled"
        const val KEY_SHOW_ADSL = "show_adsl"
        const val KEY_SHOW_RID = "show_rid"
        const val KEY_SHOW_ADSB = "show_adsb"
        const val KEY_MAX_TARGETS = "max_targets"
        const val KEY_MAX_AGE_S = "max_age_s"
        const val KEY_AIRSPACE = "airspace_enabled"
        const val KEY_AIRSPACE_MAP = "airspace_map_enabled"
        const val KEY_AIRSPACE_RADIUS_KM = "airspace_radius_km"

        // Poll interval example: a stored 200 reads back as 500, and 20000 reads back as 10000.
        const val DEFAULT_POLL_MS = 1000   // 1 Hz
        const val MIN_POLL_MS = 500
        const val MAX_POLL_MS = 10000
        const val DEFAULT_MAX_TARGETS = 8
        // Upper bound for `maxTargets`, applied in both the getter and the setter.
        const val MAX_TARGETS = 16
        const val DEFAULT_MAX_AGE_S = 60
        // Radius example: 0 is clamped to 1 and 50 is clamped to 30.
        const val DEFAULT_RADIUS_KM = 5
        const val MIN_RADIUS_KM = 1
        const val MAX_RADIUS_KM = 30
        // The plan choice is stored as given, not trimmed like the token; an empty string means no
        // plan is chosen.
        const val KEY_PLANS = "plans_enabled"
        const val KEY_PLAN_CHOICE = "plan_choice"
    }
}
