/*
 * Derives what the Plans screen shows from the fetched PlansState, the pilot's stored Choice, the
 * aircraft position and a flying flag. `of` builds one row per plan and a Selection, and falls
 * back to `proposal` when no choice exists. It computes `where` only for a Chosen plan while
 * flying with a known position. `settle` runs `keep` to purge choices from another day, or choices
 * whose plan is absent from a live, complete answer, and it reports the id it dropped. A Choice is
 * persisted as an id and a day joined by "|", written by `store` and read back by `parse`.
 */
package ch.dravalix.volantisops.pilot.pilot

import ch.dravalix.volantisops.pilot.data.FlightPlan
import ch.dravalix.volantisops.pilot.data.FlightPlans
import ch.dravalix.volantisops.pilot.data.LatLon
import ch.dravalix.volantisops.pilot.data.PlanArea
import ch.dravalix.volantisops.pilot.data.PlansPhase
import ch.dravalix.volantisops.pilot.data.PlansState

/**
 * What the Plans screen shows, derived from the pilot's deliberate [Choice], the [PlansState]
 * the fetch produced, the live position and whether the aircraft is flying — all in one pure
 * place ([of]).
 */
object PlanView {

    /** The one place the Plans screen's facts are derived. */
    fun of(
        state: PlansState,
        choice: Choice?,
        aircraft: LatLon?,
        flying: Boolean,
    ): View {
        val answer = state.answer
        if (answer == null) {
            // No answer on this screen: a stored id cannot be matched yet.
            val selection = when {
                // Without an answer the stored id cannot be checked, so it stays visible as
                // Unknown rather than being lost.
                choice?.planId != null -> Selection.Unknown(choice.planId)
                choice != null -> Selection.NoPlan(declined = true)
                else -> Selection.NoPlan(declined = false)
            }
            // With no plans there is nothing to compare the position to, so `where` is null.
            return View(state, rows = emptyList(), selection = selection, where = null)
        }

        val selected = when {
            // No choice yet: the proposal is pre-selected for the pilot to confirm.
            choice == null -> proposal(answer)
                ?.let { Selection.Chosen(it, proposed = true) }
                ?: Selection.NoPlan(declined = false)
            // An explicit "none" outranks the proposal, so a declined pilot is never offered a
            // default again that day.
            choice.planId == null -> Selection.NoPlan(declined = true)
            else -> answer.plans.firstOrNull { it.id == choice.planId }
                ?.let { Selection.Chosen(it, proposed = false) }
                ?: Selection.Unknown(choice.planId)
        }

        // Only a Chosen selection, whether proposed or pinned, puts a plan in scope. Unknown and
        // NoPlan leave this null, so no row is marked chosen.
        val chosenPlan = (selected as? Selection.Chosen)?.plan
        val where = if (chosenPlan != null && flying && aircraft != null) {
            PlanArea.where(chosenPlan.area, aircraft)
        } else {
            null
        }

        return View(
            state = state,
            rows = answer.plans.map { Row(it, chosen = chosenPlan != null && it.id == chosenPlan.id) },
            selection = selected,
            where = where,
        )
    }

    /**
     * ONE pre-selected plan, offered for the pilot to CONFIRM: only on today's answer, when
     * exactly one plan matches the drone and is not a draft. Two candidates → no default.
     */
    fun proposal(answer: FlightPlans): FlightPlan? {
        // A proposal is made only on today's answer. For example, two non-draft plans with
        // droneMatch true give a candidates size of 2, so no proposal is made. A null droneMatch
        // does not count as a match.
        if (!answer.today) return null
        val candidates = answer.plans.filter { it.droneMatch == true && !it.draft }
        return if (candidates.size == 1) candidates[0] else null
    }

    /** The day the screen acts on: the answer's own date, else the shift's. */
    fun day(state: PlansState, today: String): String = state.answer?.date ?: today

    /**
     * Purges a choice that can no longer mean anything: another day's, or one whose plan
     * is missing from a live, complete same-day answer. Returns null for "drop it".
     */
    fun keep(choice: Choice?, state: PlansState, today: String): Choice? {
        choice ?: return null
        // With no answer, the only test left is the day: a choice survives only if it is for the
        // shift's date.
        val answer = state.answer ?: return choice.takeIf { it.day == today }
        // The answer's own date wins over the shift date when present.
        if (choice.day != (answer.date ?: today)) return null
        val id = choice.planId
        // Only a live, untruncated answer can prove that a plan is gone. Stale or truncated
        // answers keep the choice, and a "none" choice skips this check.
        if (id != null && state.phase == PlansPhase.LIVE && !answer.truncated) {
            return choice.takeIf { answer.plans.any { it.id == id } }
        }
        return choice
    }

    /**
     * One settle pass for the Plans screen: purges what must not survive, and names a chosen
     * plan that did not survive on a same-day answer.
     */
    fun settle(choice: Choice?, state: PlansState, today: String): Kept {
        val kept = keep(choice, state, today)
        val id = choice?.planId
        val answer = state.answer
        // For example, choice 42 on the answer's day, missing from a live answer, gives kept null
        // and dropped 42. Another day's choice 42 also gives kept null but dropped null.
        val dropped = id.takeIf {
            kept == null && it != null && answer != null && choice?.day == (answer.date ?: today)
        }
        return Kept(choice = kept, droppedPlanId = dropped)
    }

    /**
     * The pilot's deliberate plan selection.
     *
     * Persisted as `<planId>|<day>` (or `none|<day>`). The day is what expires it: another
     * day never inherits the choice.
     */
    data class Choice(
        /** null = the pilot deliberately answered "no plan today". */
        val planId: Long?,
        /** The answer's day (`yyyy-MM-dd`) the choice applies to. */
        val day: String,
    ) {
        /**
         * Gives "42|" plus the day, or "none|" plus the day when planId is null.
         */
        fun store(): String = (planId?.toString() ?: NONE) + SEP + day

        companion object {
            private const val NONE = "none"
            private const val SEP = "|"
            private val DAY = Regex("""^\d{4}-\d{2}-\d{2}$""")

            fun parse(text: String?): Choice? {
                // Null text gives null; otherwise the trimmed text is split on every "|".
                val parts = text?.trim()?.split(SEP) ?: return null
                // Exactly two parts are required, so "1|a|b" is rejected, and the day must be
                // four, two and two digits joined by hyphens.
                if (parts.size != 2 || !DAY.matches(parts[1])) return null
                return when {
                    // Any other first part must parse as a non-negative Long, so "-1" or "x"
                    // yields null.
                    parts[0] == NONE -> Choice(planId = null, day = parts[1])
                    else -> parts[0].toLongOrNull()?.takeIf { it >= 0 }?.let { Choice(it, parts[1]) }
                }
            }
        }
    }

    /**
     * What a settle pass yields. [droppedPlanId] is set only when a chosen plan stopped being
     * valid on a same-day answer.
     */
    data class Kept(val choice: Choice?, val droppedPlanId: Long?)

    /**
     * One row per plan, in the answer's order.
     */
    data class Row(
        val plan: FlightPlan,
        /** True exactly for the row in scope. */
        val chosen: Boolean,
    )

    /**
     * The selection is explicit:
     * - [Chosen] — the pilot pinned this plan, or the single proposal is offered.
     * - [NoPlan] — no plan is in scope; [NoPlan.declined] when the pilot answered "none".
     * - [Unknown] — a chosen id that the answer does not (yet) contain.
     */
    sealed class Selection {
        data class Chosen(val plan: FlightPlan, val proposed: Boolean) : Selection()
        data class NoPlan(val declined: Boolean) : Selection()
        data class Unknown(val planId: Long) : Selection()
    }

    data class View(
        val state: PlansState,
        val rows: List<Row>,
        val selection: Selection,
        /** Where the live position sits relative to the selected plan's area. */
        val where: PlanArea.Where?,
    ) {
        /** What is on screen — null on a day that has never been read. */
        val answer: FlightPlans?
            get() = state.answer

        /** When the data on screen was generated, else when it was received. */
        val dataAtMs: Long?
            get() = answer?.let { it.generatedAtMs ?: state.receivedWallMs }

        /**
         * True only in the STALE phase; the rows still show the held answer.
         */
        val stale: Boolean
            get() = state.phase == PlansPhase.STALE

        /** The one plan in scope right now, when the selection identifies it. */
        val chosen: FlightPlan?
            get() = (selection as? Selection.Chosen)?.plan
    }
}
