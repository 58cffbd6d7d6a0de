/*
 * Drives the Plans card on the main screen from an OpsPresenter.PlansPage and an optional
 * PluginCore.KmlNote. On each call, show replaces the page and calls render, which rebuilds the
 * status text, plan rows, chosen-plan lines and action buttons, then ends in renderKml. showKml
 * replaces only the note and refreshes only the KML line and button. The card keeps which row is
 * expanded across renders. Row taps either toggle that row's details or pass the plan id to the
 * caller's Actions.
 */
package ch.dravalix.volantisops.pilot.ui

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import ch.dravalix.volantisops.pilot.R
import ch.dravalix.volantisops.pilot.core.PluginCore
import ch.dravalix.volantisops.pilot.data.PlansPhase
import ch.dravalix.volantisops.pilot.databinding.ActivityMainBinding
import ch.dravalix.volantisops.pilot.pilot.OpsLabels
import ch.dravalix.volantisops.pilot.pilot.OpsPresenter
import ch.dravalix.volantisops.pilot.pilot.PlanView

/**
 * "Plans" card: the status read, the plan list, the chosen-plan lines and the KML share.
 */
class PlansCard(
    private val context: Context,
    private val b: ActivityMainBinding,
    /** Wording for the card's lines. */
    private val labels: OpsLabels,
    /** Actions owned by the caller. Tapping a plan row passes that row's plan id. */
    private val actions: Actions,
) {

    /**
     * These are callbacks into the caller. The card redraws only through show, showKml or a row
     * toggle, so the result of a callback appears once the caller passes in new state.
     */
    interface Actions {
        /** Opens the routes view. */
        fun openRoutes()

        /** Saves the chosen plan's KML. */
        fun saveKml()

        /** Chooses a plan by id, or no plan for null. */
        fun choose(planId: Long?)
    }

    /**
     * Starts as OFF so the render in init has a page before the caller's first show.
     */
    private var page: OpsPresenter.PlansPage = OpsPresenter.PlansPage.OFF
    /**
     * A null note hides the KML line and counts as not busy.
     */
    private var note: PluginCore.KmlNote? = null

    /** Key of the plan row shown with its details. */
    private var expanded: String? = null

    private val primary = ContextCompat.getColor(context, R.color.text_primary)
    private val secondary = ContextCompat.getColor(context, R.color.text_secondary)
    private val attention = ContextCompat.getColor(context, R.color.attention_text)
    private val good = ContextCompat.getColor(context, R.color.badge_ok_text)

    init {
        b.btnPlanNone.setOnClickListener {
            // Clears the open row before choosing, so the next render shows every row collapsed.
            expanded = null
            actions.choose(null)
        }
        b.btnPlanKml.setOnClickListener { actions.saveKml() }
        b.btnPlanRoutes.setOnClickListener { actions.openRoutes() }
        render()
    }

    fun show(next: OpsPresenter.PlansPage) {
        page = next
        render()
    }

    fun showKml(next: PluginCore.KmlNote?) {
        note = next
        renderKml()
    }

    private fun render() {
        val view = page.view
        val off = view.state.phase == PlansPhase.OFF

        // Status lines.
        b.tvPlansStatus.text = labels.plansStatus(view).joinToString("\n")
        // The && binds tighter than ||. With phase WAITING, no answer and not stale, the read is
        // not flagged and shows primary; the same case with stale set shows attention.
        val needsAttention = !off && (view.stale || view.answer == null && view.state.phase != PlansPhase.WAITING)
        b.tvPlansStatus.setTextColor(
            when {
                needsAttention -> attention // stale or missing answer
                off -> secondary
                else -> primary
            },
        )

        // Plan list.
        val rows = labels.planRows(view)
        // Rows are rebuilt from scratch, so the old click listeners and their captured open flags
        // are dropped.
        b.listPlans.removeAllViews()
        b.tvPlansTitle.visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE
        b.tvPlansTitle.text = labels.plansTitle(view)
        // Label row i is paired with view.rows[i], so planRows must keep that order and return no
        // more rows than view.rows holds, or indexing throws.
        rows.forEachIndexed { index, row -> b.listPlans.addView(rowView(row, view.rows[index].plan.id)) }
        b.tvPlansHint.visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE

        // Chosen-plan lines.
        val chosenLines = labels.planChosen(view, page.dropped)
        b.tvPlanChosen.text = chosenLines.joinToString("\n")
        b.tvPlanChosen.visibility = if (chosenLines.isEmpty()) View.GONE else View.VISIBLE
        // The chosen lines turn to the attention colour when page.dropped is set or the selection
        // is Unknown.
        b.tvPlanChosen.setTextColor(if (page.dropped == null && view.selection !is PlanView.Selection.Unknown) primary else attention)

        // The actions row is hidden while plans are off.
        b.rowPlanActions.visibility = if (off) View.GONE else View.VISIBLE
        // Disabled once no plan is chosen, since tapping it again would only repeat choose(null).
        b.btnPlanNone.isEnabled = view.selection !is PlanView.Selection.NoPlan

        renderKml()
    }

    private fun renderKml() {
        val kml = note
        // Saving needs a chosen plan with KML and no save in progress.
        b.btnPlanKml.isEnabled =
            page.view.chosen?.hasKml == true && (kml?.busy != true)

        if (kml == null) {
            b.tvPlanKml.visibility = View.GONE
            return
        }
        b.tvPlanKml.visibility = View.VISIBLE
        b.tvPlanKml.text = kml.text
        b.tvPlanKml.setTextColor(
            when {
                // busy is checked before ok, so a note in progress stays secondary whatever ok
                // holds.
                kml.busy -> secondary
                kml.ok -> primary
                else -> attention
            },
        )
    }

    /** A tappable plan row; tapping a row that is here toggles its details, otherwise it chooses its plan. */
    private fun rowView(row: OpsLabels.Row, planId: Long): TextView {
        // Fixed when the row is built; this is valid because each render rebuilds every row.
        val open = row.key == expanded
        return rowView(context, rowText(row, open, if (row.here) good else secondary, secondary), primary) {
            if (row.here) {
                // Toggle the details; a proposed choice is confirmed by this tap, else re-render.
                this@PlansCard.expanded = if (open) null else row.key
                // expanded is already updated here, so whichever path runs next draws the new
                // open state.
                val chosen = page.view.selection as? PlanView.Selection.Chosen
                // For a proposed choice, the tap also confirms it through choose. Otherwise
                // the card re-renders itself, because nothing else would redraw the toggled
                // row.
                if (chosen?.proposed == true) {
                    actions.choose(planId)
                } else {
                    render()
                }
            } else {
                // Tapping a row that is not here collapses any open row and chooses that row's
                // plan.
                this@PlansCard.expanded = null
                actions.choose(planId)
            }
        }
    }

    companion object {
        /** A full-width tappable row on the field background, at least 48dp high. */
        internal fun rowView(context: Context, content: CharSequence, color: Int, onClick: () -> Unit): TextView {
            // Converts dp sizes to pixels: at density 2.0, the 8dp row padding becomes 16 px.
            val density = context.resources.displayMetrics.density
            return TextView(context).apply {
                text = content
                textSize = 13f
                setTextColor(color)
                setLineSpacing(2f * density, 1f)
                setBackgroundResource(R.drawable.bg_field)
                setPadding((8 * density).toInt(), (8 * density).toInt(), (8 * density).toInt(), (8 * density).toInt())
                minHeight = (48 * density).toInt()
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    topMargin = (4 * density).toInt()
                }
                setOnClickListener { onClick() }
            }
        }

        /**
         * A row's display: marker in [markerColor] and bold title, the sub line if any and, when open,
         * the detail lines.
         */
        internal fun rowText(row: OpsLabels.Row, open: Boolean, markerColor: Int, secondary: Int): CharSequence {
            val builder = SpannableStringBuilder()
            // ● marks a plan that is here, ○ one that is not.
            val markerStart = builder.length
            builder.append(if (row.here) "● " else "○ ")
            builder.setSpan(ForegroundColorSpan(markerColor), markerStart, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            val titleStart = builder.length
            builder.append(row.title)
            builder.setSpan(StyleSpan(Typeface.BOLD), titleStart, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Dimmed rows draw their title in the secondary colour while keeping it bold.
            if (row.dim) {
                builder.setSpan(ForegroundColorSpan(secondary), titleStart, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // A row with an empty sub adds no extra line, so the details follow the title directly.
            if (row.sub.isNotEmpty()) {
                builder.append('\n')
                val subStart = builder.length
                builder.append(row.sub)
                builder.setSpan(ForegroundColorSpan(secondary), subStart, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            if (open && row.details.isNotEmpty()) {
                builder.append('\n')
                val detailsStart = builder.length
                builder.append(row.details.joinToString("\n"))
                // Details are drawn at 92% size, so the 13sp row text becomes about 12sp. They are
                // added only when the row is open and has details.
                builder.setSpan(RelativeSizeSpan(0.92f), detailsStart, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return builder
        }
        }
}
