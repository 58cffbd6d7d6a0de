/*
 * Turns an OpsWord constant into text for the user by looking up a string resource through the
 * given Context. Callers go through say, which asks the private id table for the resource ID and
 * then reads the string, formatting it only when arguments are passed. Nothing is cached, so each
 * call reads the resource again under the Context's current configuration, including its locale.
 * The class holds no state besides the Context, and the table pairs each constant with its own
 * resource.
 */
package ch.dravalix.volantisops.pilot.pilot

import android.content.Context
import ch.dravalix.volantisops.pilot.R

/**
 * The pilot's words, read from the app's string resources.
 *
 * Each [OpsWord] maps to one string resource; [say] formats it with `args`
 * when any are given.
 */
class AndroidOpsWords(private val context: Context) : OpsWords {

    /**
     * Example: say(OpsWord.OPS_ZONE_NONE) returns the text of ops_zone_none as stored, while
     * say(OpsWord.OPS_MOVED, 3) hands 3 to that resource's format placeholders. Android formats
     * through Java's Formatter, which ignores extra arguments but throws when a placeholder has no
     * matching argument.
     */
    override fun say(word: OpsWord, vararg args: Any?): String {
        // An unmapped constant cannot reach this point at run time, because the when in id must
        // cover every OpsWord for the code to compile.
        val id = id(word)
        // The branch without arguments returns the raw text untouched, so a literal percent sign
        // in a resource with no placeholders is not parsed as a format specifier. The spread
        // operator passes the vararg array on as separate format arguments.
        return if (args.isEmpty()) context.getString(id) else context.getString(id, *args)
    }

    /**
     * The when is an expression with no else branch, so it must name every OpsWord constant.
     * Adding a constant without a row here stops compilation. Deleting a string from the default
     * resources removes its R.string field and breaks its row.
     */
    private fun id(word: OpsWord): Int = when (word) {
        // Each row names its resource as the constant in lower case. A new entry should follow the
        // same pattern and needs a string under that key in the app's resources.
        OpsWord.OPS_INSIDE_COND -> R.string.ops_inside_cond
        OpsWord.OPS_INSIDE_COND_MORE -> R.string.ops_inside_cond_more
        OpsWord.OPS_INSIDE_IDLE -> R.string.ops_inside_idle
        OpsWord.OPS_AWAY -> R.string.ops_away
        OpsWord.OPS_AWAY_IDLE -> R.string.ops_away_idle
        OpsWord.OPS_ZONE_NONE -> R.string.ops_zone_none
        OpsWord.OPS_DABS_INSIDE -> R.string.ops_dabs_inside
        OpsWord.OPS_DABS_INSIDE_MORE -> R.string.ops_dabs_inside_more
        OpsWord.OPS_DABS_ALSO_UNLOCATED -> R.string.ops_dabs_also_unlocated
        OpsWord.OPS_DABS_UNLOCATED -> R.string.ops_dabs_unlocated
        OpsWord.OPS_DABS_NONE -> R.string.ops_dabs_none
        OpsWord.OPS_MOVED -> R.string.ops_moved
        OpsWord.OPS_MISS_NO_KEY -> R.string.ops_miss_no_key
        OpsWord.OPS_MISS_NO_POSITION -> R.string.ops_miss_no_position
        OpsWord.OPS_MISS_WAITING -> R.string.ops_miss_waiting
        OpsWord.OPS_UNAVAILABLE_WHY -> R.string.ops_unavailable_why
        OpsWord.OPS_WHY_KEY -> R.string.ops_why_key
        OpsWord.OPS_WHY_PRO -> R.string.ops_why_pro
        OpsWord.OPS_WHY_NOT_ACTIVE -> R.string.ops_why_not_active
        OpsWord.OPS_WHY_RATE -> R.string.ops_why_rate
        OpsWord.OPS_WHY_NETWORK -> R.string.ops_why_network
        OpsWord.OPS_WHY_SERVICE -> R.string.ops_why_service
        OpsWord.OPS_MISS_OUTSIDE -> R.string.ops_miss_outside
        OpsWord.OPS_MISS_NO_FILE -> R.string.ops_miss_no_file
        OpsWord.OPS_MISS_DABS_NONE -> R.string.ops_miss_dabs_none
        OpsWord.OPS_MISS_DABS_NOT_PUBLISHED -> R.string.ops_miss_dabs_not_published
        OpsWord.OPS_MISS_DABS_UNAVAILABLE -> R.string.ops_miss_dabs_unavailable
        OpsWord.OPS_OFF -> R.string.ops_off
        // The short and _LONG variant of each condition map to separate resources, so their texts
        // can differ and are translated independently.
        OpsWord.OPS_COND_PROHIBITED -> R.string.ops_cond_prohibited
        OpsWord.OPS_COND_OVER250 -> R.string.ops_cond_over250
        OpsWord.OPS_COND_OVER250_120 -> R.string.ops_cond_over250_120
        OpsWord.OPS_COND_OTHER -> R.string.ops_cond_other
        OpsWord.OPS_COND_PROHIBITED_LONG -> R.string.ops_cond_prohibited_long
        OpsWord.OPS_COND_OVER250_LONG -> R.string.ops_cond_over250_long
        OpsWord.OPS_COND_OVER250_120_LONG -> R.string.ops_cond_over250_120_long
        OpsWord.OPS_COND_OTHER_LONG -> R.string.ops_cond_other_long
        OpsWord.OPS_STATUS_POSITION -> R.string.ops_status_position
        OpsWord.OPS_ORIGIN_AIRCRAFT -> R.string.ops_origin_aircraft
        OpsWord.OPS_ORIGIN_CONTROLLER -> R.string.ops_origin_controller
        OpsWord.OPS_ORIGIN_TEST -> R.string.ops_origin_test
        OpsWord.OPS_ORIGIN_NONE -> R.string.ops_origin_none
        OpsWord.OPS_STATUS_DATA -> R.string.ops_status_data
        OpsWord.OPS_STATUS_STALE -> R.string.ops_status_stale
        OpsWord.OPS_STATUS_MOVED -> R.string.ops_status_moved
        OpsWord.OPS_LIST_ZONES -> R.string.ops_list_zones
        OpsWord.OPS_LIST_DABS -> R.string.ops_list_dabs
        OpsWord.OPS_ROW_INSIDE -> R.string.ops_row_inside
        OpsWord.OPS_ROW_NOT_ACTIVE -> R.string.ops_row_not_active
        OpsWord.OPS_ROW_ACTIVE -> R.string.ops_row_active
        OpsWord.OPS_ROW_ENDED -> R.string.ops_row_ended
        OpsWord.OPS_ROW_UNLOCATED -> R.string.ops_row_unlocated
        OpsWord.OPS_D_HEIGHT -> R.string.ops_d_height
        OpsWord.OPS_H_GROUND -> R.string.ops_h_ground
        OpsWord.OPS_H_AGL -> R.string.ops_h_agl
        OpsWord.OPS_H_AMSL -> R.string.ops_h_amsl
        OpsWord.OPS_H_UNLIMITED -> R.string.ops_h_unlimited
        OpsWord.OPS_D_PERMANENT -> R.string.ops_d_permanent
        OpsWord.OPS_D_VALID -> R.string.ops_d_valid
        OpsWord.OPS_D_DAILY -> R.string.ops_d_daily
        OpsWord.OPS_D_REASON -> R.string.ops_d_reason
        OpsWord.OPS_D_AUTHORITY -> R.string.ops_d_authority
        OpsWord.OPS_D_PHONE -> R.string.ops_d_phone
        OpsWord.OPS_D_CONTACT -> R.string.ops_d_contact
        OpsWord.OPS_D_LIMITS -> R.string.ops_d_limits
        OpsWord.OPS_D_TIMES -> R.string.ops_d_times
        OpsWord.OPS_D_PERIODS -> R.string.ops_d_periods
        OpsWord.OPS_D_TIMES_UNKNOWN -> R.string.ops_d_times_unknown
        OpsWord.OPS_D_TEXT -> R.string.ops_d_text
        OpsWord.OPS_D_CIRCLE -> R.string.ops_d_circle
        OpsWord.OPS_D_ENTRY_PROHIBITED -> R.string.ops_d_entry_prohibited
        OpsWord.OPS_FOOT_DABS -> R.string.ops_foot_dabs
        OpsWord.OPS_FOOT_DABS_FAILED -> R.string.ops_foot_dabs_failed
        OpsWord.OPS_FOOT_UNREAD -> R.string.ops_foot_unread
        OpsWord.OPS_FOOT_ZONES -> R.string.ops_foot_zones
        OpsWord.OPS_FOOT_ZONES_NONE -> R.string.ops_foot_zones_none
        OpsWord.OPS_FOOT_TRUNCATED -> R.string.ops_foot_truncated
        OpsWord.OPS_NOTICE -> R.string.ops_notice
        OpsWord.OPS_MAP_OFF -> R.string.ops_map_off
        OpsWord.OPS_MAP_SHOWN -> R.string.ops_map_shown
        OpsWord.OPS_MAP_REFUSED -> R.string.ops_map_refused
        OpsWord.OPS_MAP_ERROR -> R.string.ops_map_error
        OpsWord.OPS_MAP_NOT_READY -> R.string.ops_map_not_ready
        OpsWord.OPS_MAP_PLAIN -> R.string.ops_map_plain
        OpsWord.OPS_MAP_NO_LAYER -> R.string.ops_map_no_layer
        OpsWord.OPS_TRIAL_SOURCES -> R.string.ops_trial_sources
        // OPS_YES and OPS_NO also come from resources rather than fixed text, so they follow the
        // same locale as every other word here.
        OpsWord.OPS_YES -> R.string.ops_yes
        OpsWord.OPS_NO -> R.string.ops_no
        OpsWord.OPS_PLAN_HEAD -> R.string.ops_plan_head
        OpsWord.OPS_PLAN_INSIDE -> R.string.ops_plan_inside
        OpsWord.OPS_PLAN_OUTSIDE -> R.string.ops_plan_outside
        OpsWord.OPS_PLAN_DRAFT_MARK -> R.string.ops_plan_draft_mark
        OpsWord.OPS_PLAN_NONE_CHOSEN -> R.string.ops_plan_none_chosen
        OpsWord.OPS_PLAN_UNKNOWN -> R.string.ops_plan_unknown
        OpsWord.OPS_PLAN_NO_DATA -> R.string.ops_plan_no_data
        OpsWord.OPS_PLANS_DATA -> R.string.ops_plans_data
        OpsWord.OPS_PLANS_STALE -> R.string.ops_plans_stale
        OpsWord.OPS_PLANS_NONE -> R.string.ops_plans_none
        OpsWord.OPS_PLANS_TRUNCATED -> R.string.ops_plans_truncated
        OpsWord.OPS_PLANS_DRONE_KNOWN -> R.string.ops_plans_drone_known
        OpsWord.OPS_PLANS_DRONE_UNKNOWN -> R.string.ops_plans_drone_unknown
        OpsWord.OPS_PLANS_DRONE_NONE -> R.string.ops_plans_drone_none
        OpsWord.OPS_PLANS_OFF -> R.string.ops_plans_off
        OpsWord.OPS_PLANS_TITLE -> R.string.ops_plans_title
        OpsWord.OPS_PLAN_ROW_CHOSEN -> R.string.ops_plan_row_chosen
        OpsWord.OPS_PLAN_ROW_PROPOSED -> R.string.ops_plan_row_proposed
        OpsWord.OPS_PLAN_ROW_FLOWN -> R.string.ops_plan_row_flown
        OpsWord.OPS_PLAN_ROW_ABORTED -> R.string.ops_plan_row_aborted
        OpsWord.OPS_PLAN_ROW_IN_PROGRESS -> R.string.ops_plan_row_in_progress
        OpsWord.OPS_PLAN_ROW_MINE -> R.string.ops_plan_row_mine
        OpsWord.OPS_PLAN_ROW_NO_AREA -> R.string.ops_plan_row_no_area
        OpsWord.OPS_PLAN_D_STATUS -> R.string.ops_plan_d_status
        OpsWord.OPS_PLAN_D_AUTH -> R.string.ops_plan_d_auth
        OpsWord.OPS_PLAN_D_TIME -> R.string.ops_plan_d_time
        OpsWord.OPS_PLAN_D_PLACE -> R.string.ops_plan_d_place
        OpsWord.OPS_PLAN_D_PILOT -> R.string.ops_plan_d_pilot
        OpsWord.OPS_PLAN_D_DRONE -> R.string.ops_plan_d_drone
        // OPS_PLAN_D_* rows are resources distinct from the OPS_D_* rows above even where the
        // suffix matches, as with OPS_D_HEIGHT and this one, so editing one leaves the other as it
        // was.
        OpsWord.OPS_PLAN_D_HEIGHT -> R.string.ops_plan_d_height
        OpsWord.OPS_PLAN_D_POLYGON -> R.string.ops_plan_d_polygon
        OpsWord.OPS_PLAN_D_CORRIDOR -> R.string.ops_plan_d_corridor
        // Several plan detail words come as a pair, a plain variant and another one, each with its
        // own resource, so changing one text leaves its partner unaffected.
        OpsWord.OPS_PLAN_D_CORRIDOR_PLAIN -> R.string.ops_plan_d_corridor_plain
        OpsWord.OPS_PLAN_D_CONTINGENCY -> R.string.ops_plan_d_contingency
        OpsWord.OPS_PLAN_D_CONTINGENCY_PLAIN -> R.string.ops_plan_d_contingency_plain
        OpsWord.OPS_PLAN_D_GROUND_RISK -> R.string.ops_plan_d_ground_risk
        OpsWord.OPS_PLAN_D_GROUND_RISK_PLAIN -> R.string.ops_plan_d_ground_risk_plain
        OpsWord.OPS_PLAN_D_GROUND_RISK_NONE -> R.string.ops_plan_d_ground_risk_none
        OpsWord.OPS_PLAN_D_GROUND_RISK_AREA -> R.string.ops_plan_d_ground_risk_area
        OpsWord.OPS_PLAN_D_GROUND_RISK_NO -> R.string.ops_plan_d_ground_risk_no
        OpsWord.OPS_PLAN_D_DISTANCE -> R.string.ops_plan_d_distance
        OpsWord.OPS_PLAN_D_LOGS -> R.string.ops_plan_d_logs
        OpsWord.OPS_PLAN_D_TAKEOFF -> R.string.ops_plan_d_takeoff
        OpsWord.OPS_PLAN_D_ROUTE -> R.string.ops_plan_d_route
        OpsWord.OPS_PLAN_D_DRAFT -> R.string.ops_plan_d_draft
        OpsWord.OPS_PLAN_D_NO_AREA -> R.string.ops_plan_d_no_area
        OpsWord.OPS_PLAN_CHOSEN -> R.string.ops_plan_chosen
        OpsWord.OPS_PLAN_CHOSEN_PROPOSED -> R.string.ops_plan_chosen_proposed
        OpsWord.OPS_PLAN_CHOSEN_NONE -> R.string.ops_plan_chosen_none
        OpsWord.OPS_PLAN_CHOSEN_UNKNOWN -> R.string.ops_plan_chosen_unknown
        OpsWord.OPS_PLAN_DROPPED -> R.string.ops_plan_dropped
        OpsWord.OPS_PLAN_AREA_NOTE -> R.string.ops_plan_area_note
        // The OPS_KML_WHY_* rows are separate from the OPS_WHY_* rows earlier in the table, so
        // editing one reason text does not change the other.
        OpsWord.OPS_KML_WORKING -> R.string.ops_kml_working
        OpsWord.OPS_KML_SAVED -> R.string.ops_kml_saved
        OpsWord.OPS_KML_SAVED_LOCAL -> R.string.ops_kml_saved_local
        OpsWord.OPS_KML_FAILED -> R.string.ops_kml_failed
        OpsWord.OPS_KML_WHY_GONE -> R.string.ops_kml_why_gone
        OpsWord.OPS_KML_WHY_NO_AREA -> R.string.ops_kml_why_no_area
        OpsWord.OPS_KML_WHY_NOT_ACTIVE -> R.string.ops_kml_why_not_active
        OpsWord.OPS_KML_WHY_NOT_KML -> R.string.ops_kml_why_not_kml
        OpsWord.OPS_KML_WHY_STORAGE -> R.string.ops_kml_why_storage
        OpsWord.OPS_KML_FLYING -> R.string.ops_kml_flying
        OpsWord.OPS_KML_ROUTES_FAILED -> R.string.ops_kml_routes_failed
        // The menu rows include pairs for two states, key set or missing and monitoring on or off,
        // and each state has its own resource.
        OpsWord.OPS_MENU_LOGS -> R.string.ops_menu_logs
        OpsWord.OPS_MENU_KEY_SET -> R.string.ops_menu_key_set
        OpsWord.OPS_MENU_KEY_MISSING -> R.string.ops_menu_key_missing
        OpsWord.OPS_MENU_MONITORING_ON -> R.string.ops_menu_monitoring_on
        OpsWord.OPS_MENU_MONITORING_OFF -> R.string.ops_menu_monitoring_off
        OpsWord.OPS_LOGS_OFF -> R.string.ops_logs_off
        OpsWord.OPS_PLAN_MAP_SHORT -> R.string.ops_plan_map_short
        OpsWord.OPS_PLAN_MAP_TAKEOFF -> R.string.ops_plan_map_takeoff
        // This row closes the table, and nothing after it acts as a fallback, so any new constant
        // needs its own row somewhere in the when.
        OpsWord.OPS_PLAN_MAP_TAKEOFF_TITLE -> R.string.ops_plan_map_takeoff_title
    }
}
