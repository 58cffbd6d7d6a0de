package ch.dravalix.volantisops.pilot.pilot

import java.util.Locale

/**
 * Le parole che finiscono a schermo. Ognuna è il nome di una risorsa stringa.
 */
enum class OpsWord {

    // --- Dove siamo, e il nome della restrizione ---
    OPS_INSIDE_COND, OPS_INSIDE_COND_MORE, OPS_INSIDE_IDLE, OPS_AWAY, OPS_AWAY_IDLE, OPS_ZONE_NONE,

    // --- Le restrizioni (i DABS) ---
    OPS_DABS_INSIDE, OPS_DABS_INSIDE_MORE, OPS_DABS_ALSO_UNLOCATED, OPS_DABS_UNLOCATED, OPS_DABS_NONE, OPS_MOVED,

    // --- Perché non si sa ---
    OPS_MISS_NO_KEY, OPS_MISS_NO_POSITION, OPS_MISS_WAITING, OPS_UNAVAILABLE_WHY,

    // --- Perché non arrivano: le voci del motivo tecnico ---
    OPS_WHY_KEY, OPS_WHY_PRO, OPS_WHY_NOT_ACTIVE, OPS_WHY_RATE, OPS_WHY_NETWORK, OPS_WHY_SERVICE,

    // --- Perché non si vede l'esito ---
    OPS_MISS_OUTSIDE, OPS_MISS_NO_FILE, OPS_MISS_DABS_NONE, OPS_MISS_DABS_NOT_PUBLISHED, OPS_MISS_DABS_UNAVAILABLE,

    // --- L'esito della valutazione, e il senso di ogni condizione ---
    OPS_OFF, OPS_COND_PROHIBITED, OPS_COND_OVER250, OPS_COND_OVER250_120, OPS_COND_OTHER,
    /**
     * Every constant needs a string resource under its lowercase name, so OPS_COND_OTHER_LONG is
     * looked up as ops_cond_other_long.
     */
    OPS_COND_PROHIBITED_LONG, OPS_COND_OVER250_LONG, OPS_COND_OVER250_120_LONG, OPS_COND_OTHER_LONG,

    // --- Il pannello di stato della posizione ---
    OPS_STATUS_POSITION, OPS_ORIGIN_AIRCRAFT, OPS_ORIGIN_CONTROLLER, OPS_ORIGIN_TEST, OPS_ORIGIN_NONE,
    /**
     * Renaming a constant changes the resource name it points to, so the resource has to be
     * renamed along with it.
     */
    OPS_STATUS_DATA, OPS_STATUS_STALE, OPS_STATUS_MOVED,

    // --- I due elenchi ---
    OPS_LIST_ZONES, OPS_LIST_DABS, OPS_ROW_INSIDE, OPS_ROW_NOT_ACTIVE, OPS_ROW_ACTIVE, OPS_ROW_ENDED, OPS_ROW_UNLOCATED,

    // --- Il dettaglio di una restrizione ---
    OPS_D_HEIGHT, OPS_H_GROUND, OPS_H_AGL, OPS_H_AMSL, OPS_H_UNLIMITED, OPS_D_PERMANENT, OPS_D_VALID, OPS_D_DAILY,
    /**
     * Short parts such as D and H are part of the resource name exactly as written and must match
     * it letter for letter.
     */
    OPS_D_REASON, OPS_D_AUTHORITY, OPS_D_PHONE, OPS_D_CONTACT, OPS_D_LIMITS, OPS_D_TIMES, OPS_D_PERIODS,
    OPS_D_TIMES_UNKNOWN, OPS_D_TEXT, OPS_D_CIRCLE, OPS_D_ENTRY_PROHIBITED,

    // --- I conteggi nel piè di pagina ---
    OPS_FOOT_DABS, OPS_FOOT_DABS_FAILED, OPS_FOOT_UNREAD, OPS_FOOT_ZONES, OPS_FOOT_ZONES_NONE, OPS_FOOT_TRUNCATED,

    // --- Il blocco in fondo: l'avviso, e lo stato del disegno ---
    OPS_NOTICE, OPS_MAP_OFF, OPS_MAP_SHOWN, OPS_MAP_REFUSED, OPS_MAP_ERROR, OPS_MAP_NOT_READY, OPS_MAP_PLAIN, OPS_MAP_NO_LAYER,

    // --- La fonte ---
    OPS_TRIAL_SOURCES,

    // --- Sì e no ---
    OPS_YES, OPS_NO,

    // --- Il piano volo ---
    OPS_PLAN_HEAD, OPS_PLAN_INSIDE, OPS_PLAN_OUTSIDE, OPS_PLAN_DRAFT_MARK, OPS_PLAN_NONE_CHOSEN, OPS_PLAN_UNKNOWN,
    /**
     * Similar names such as OPS_PLAN_CHOSEN and OPS_PLAN_ROW_CHOSEN are separate resources; each
     * lowercase name has to exist on its own.
     */
    OPS_PLAN_NO_DATA, OPS_PLANS_DATA, OPS_PLANS_STALE, OPS_PLANS_NONE, OPS_PLANS_TRUNCATED, OPS_PLANS_DRONE_KNOWN,
    OPS_PLANS_DRONE_UNKNOWN, OPS_PLANS_DRONE_NONE, OPS_PLANS_OFF, OPS_PLANS_TITLE,
    OPS_PLAN_ROW_CHOSEN, OPS_PLAN_ROW_PROPOSED, OPS_PLAN_ROW_FLOWN, OPS_PLAN_ROW_ABORTED, OPS_PLAN_ROW_IN_PROGRESS, OPS_PLAN_ROW_MINE,
    OPS_PLAN_ROW_NO_AREA, OPS_PLAN_D_STATUS, OPS_PLAN_D_AUTH, OPS_PLAN_D_TIME, OPS_PLAN_D_PLACE, OPS_PLAN_D_PILOT, OPS_PLAN_D_DRONE,
    OPS_PLAN_D_HEIGHT, OPS_PLAN_D_POLYGON, OPS_PLAN_D_CORRIDOR, OPS_PLAN_D_CORRIDOR_PLAIN, OPS_PLAN_D_CONTINGENCY,
    OPS_PLAN_D_CONTINGENCY_PLAIN, OPS_PLAN_D_GROUND_RISK, OPS_PLAN_D_GROUND_RISK_PLAIN, OPS_PLAN_D_GROUND_RISK_NONE,
    OPS_PLAN_D_GROUND_RISK_AREA, OPS_PLAN_D_GROUND_RISK_NO, OPS_PLAN_D_DISTANCE, OPS_PLAN_D_LOGS, OPS_PLAN_D_TAKEOFF,
    OPS_PLAN_D_ROUTE, OPS_PLAN_D_DRAFT, OPS_PLAN_D_NO_AREA, OPS_PLAN_CHOSEN, OPS_PLAN_CHOSEN_PROPOSED, OPS_PLAN_CHOSEN_NONE,
    OPS_PLAN_CHOSEN_UNKNOWN, OPS_PLAN_DROPPED, OPS_PLAN_AREA_NOTE,

    // --- Il KML dei voli ---
    OPS_KML_WORKING, OPS_KML_SAVED, OPS_KML_SAVED_LOCAL, OPS_KML_FAILED, OPS_KML_WHY_GONE, OPS_KML_WHY_NO_AREA,
    /**
     * These resolve the same way as all others, for example OPS_KML_FLYING to ops_kml_flying.
     */
    OPS_KML_WHY_NOT_ACTIVE, OPS_KML_WHY_NOT_KML, OPS_KML_WHY_STORAGE, OPS_KML_FLYING, OPS_KML_ROUTES_FAILED,

    // --- Il menu ---
    OPS_MENU_LOGS, OPS_MENU_KEY_SET, OPS_MENU_KEY_MISSING, OPS_MENU_MONITORING_ON, OPS_MENU_MONITORING_OFF, OPS_LOGS_OFF,

    // --- La mappa ---
    OPS_PLAN_MAP_SHORT, OPS_PLAN_MAP_TAKEOFF, OPS_PLAN_MAP_TAKEOFF_TITLE;

    /** Il nome della risorsa stringa: il nome della costante in minuscolo. */
    val resource: String get() =
        name.lowercase(Locale.ROOT)
}
