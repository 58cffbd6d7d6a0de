/*
 * Drives the home page's menu entries and the Logs page. Each entry shows its page's name in bold
 * and below it the summary lines OpsLabels gives for that page, coloured by their tone. showPlans
 * also rebuilds the Logs page, since the logs come with the flight plans.
 */
package ch.dravalix.volantisops.pilot.ui

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import ch.dravalix.volantisops.pilot.R
import ch.dravalix.volantisops.pilot.data.PlansPhase
import ch.dravalix.volantisops.pilot.databinding.ActivityMainBinding
import ch.dravalix.volantisops.pilot.pilot.AirspaceView
import ch.dravalix.volantisops.pilot.pilot.OpsLabels
import ch.dravalix.volantisops.pilot.pilot.PlanView

/**
 * The home menu: one entry for each page, and the Logs page behind it.
 */
class MenuPage(
    private val context: Context,
    private val b: ActivityMainBinding,
    /** Wording for the entries and the Logs page. */
    private val labels: OpsLabels,
) {

    private val density = context.resources.displayMetrics.density

    private val primary = ContextCompat.getColor(context, R.color.text_primary)
    private val secondary = ContextCompat.getColor(context, R.color.text_secondary)
    private val attention = ContextCompat.getColor(context, R.color.attention_text)

    /** The Plans and Logs entries, and the Logs page. */
    fun showPlans(view: PlanView.View) {
        entry(b.tvNavPlans, R.string.nav_plans, listOf(labels.menuPlans(view)))
        entry(b.tvNavLogs, R.string.nav_logs, listOf(labels.menuLogs(view)))

        val off = view.state.phase == PlansPhase.OFF
        b.tvLogsStatus.text = labels.logsStatus(view).joinToString("\n")
        b.tvLogsStatus.setTextColor(
            when {
                !off && (view.stale || view.answer == null && view.state.phase != PlansPhase.WAITING) -> attention
                off -> secondary
                else -> primary
            },
        )
        b.listLogs.removeAllViews()
        labels.logsRows(view).forEach { b.listLogs.addView(logView(it)) }
    }

    internal fun showAirspace(view: AirspaceView.View) {
        entry(b.tvNavAirspace, R.string.nav_airspace, labels.menuAirspace(view))
    }

    fun showSettings(keySet: Boolean, monitoring: Boolean) {
        entry(b.tvNavSettings, R.string.section_settings, listOf(labels.menuSettings(keySet, monitoring)))
    }

    private fun entry(target: TextView, @StringRes title: Int, lines: List<OpsLabels.Line>) {
        val builder = SpannableStringBuilder(context.getString(title))
        builder.setSpan(StyleSpan(Typeface.BOLD), 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        lines.forEach { line ->
            builder.append('\n')
            val start = builder.length
            builder.append(line.text)
            val color = when (line.tone) {
                OpsLabels.Tone.NORMAL -> primary
                OpsLabels.Tone.ATTENTION -> attention
                OpsLabels.Tone.DIM -> secondary
            }
            builder.setSpan(ForegroundColorSpan(color), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        target.text = builder
    }

    /** One plan's row on the Logs page; plans without logs are dimmed. */
    private fun logView(row: OpsLabels.LogRow): TextView {
        val builder = SpannableStringBuilder(row.title)
        builder.setSpan(StyleSpan(Typeface.BOLD), 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.append('\n')
        val subStart = builder.length
        builder.append(row.sub)
        builder.setSpan(ForegroundColorSpan(secondary), subStart, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return TextView(context).apply {
            text = builder
            textSize = 13f
            setTextColor(if (row.linked) primary else secondary)
            setBackgroundResource(R.drawable.bg_field)
            setPadding((8 * density).toInt(), (8 * density).toInt(), (8 * density).toInt(), (8 * density).toInt())
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = (4 * density).toInt()
            }
        }
    }
}
