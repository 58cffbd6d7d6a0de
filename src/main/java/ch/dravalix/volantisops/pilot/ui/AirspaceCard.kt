/*
 * Drives the Airspace page on the main screen from an AirspaceState. show turns the state into an
 * AirspaceView.View, keeps it as current and calls render, which rebuilds the status text, the
 * FOCA and DABS lines, both lists and the footer. showMap refreshes only the map line. The card
 * keeps which row is expanded across renders; tapping a row toggles its details.
 */
package ch.dravalix.volantisops.pilot.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import ch.dravalix.volantisops.pilot.R
import ch.dravalix.volantisops.pilot.data.AirspacePhase
import ch.dravalix.volantisops.pilot.data.AirspaceState
import ch.dravalix.volantisops.pilot.databinding.ActivityMainBinding
import ch.dravalix.volantisops.pilot.pilot.AirspaceView
import ch.dravalix.volantisops.pilot.pilot.MapShapeLayer
import ch.dravalix.volantisops.pilot.pilot.OpsLabels
import ch.dravalix.volantisops.pilot.pilot.ShapeBatches

/**
 * "Airspace" card: the status read, the FOCA and DABS lines, the map line, the zone and DABS
 * lists and the footer.
 */
class AirspaceCard(
    private val context: Context,
    private val b: ActivityMainBinding,
    /** Wording for the card's lines. */
    private val labels: OpsLabels,
) {

    /** The view last shown; the home menu reads it after each show. */
    internal var current: AirspaceView.View = AirspaceView.of(AirspaceState.OFF)
        private set

    /** Key of the row shown with its details. */
    private var expanded: String? = null

    private val primary = ContextCompat.getColor(context, R.color.text_primary)
    private val secondary = ContextCompat.getColor(context, R.color.text_secondary)
    private val attention = ContextCompat.getColor(context, R.color.attention_text)

    init {
        render()
    }

    fun show(state: AirspaceState) {
        current = AirspaceView.of(state)
        render()
    }

    /** The map line; [on] is the airspace-map switch. */
    fun showMap(status: MapShapeLayer.Status, on: Boolean) {
        b.tvAirspaceMap.text = labels.mapLines(
            on, status.ready, status.wanted, status.shown, status.confirmed, status.refused,
            status.error, status.plain, status.layer == ShapeBatches.LayerGate.State.NONE,
        ).joinToString("\n")
        b.tvAirspaceMap.setTextColor(if (on && (status.refused > 0 || status.error != null)) attention else secondary)
    }

    private fun render() {
        val view = current
        val off = view.state.phase == AirspacePhase.OFF

        // Status lines.
        b.tvAirspaceStatus.text = labels.status(view).joinToString("\n")
        val needsAttention = !off && (view.stale || view.past || view.answer == null && view.state.phase != AirspacePhase.WAITING)
        b.tvAirspaceStatus.setTextColor(
            when {
                needsAttention -> attention
                off -> secondary
                else -> primary
            },
        )

        // The two lines; both are hidden while the airspace is off.
        line(b.tvAirspaceZone, labels.zoneLine(view))
        line(b.tvAirspaceDabs, labels.dabsLine(view))

        // Lists.
        val zones = labels.zoneRows(view)
        val dabs = labels.dabsRows(view)
        list(b.tvZonesTitle, b.listZones, labels.zonesTitle(view), zones)
        list(b.tvDabsTitle, b.listDabs, labels.dabsTitle(view), dabs)
        b.tvAirspaceHint.visibility = if (zones.isEmpty() && dabs.isEmpty()) View.GONE else View.VISIBLE

        b.tvAirspaceFooter.text = labels.footer(view).joinToString("\n")
    }

    private fun line(target: TextView, line: OpsLabels.Line?) {
        if (line == null) {
            target.visibility = View.GONE
            return
        }
        target.visibility = View.VISIBLE
        target.text = line.text
        target.setTextColor(
            when (line.tone) {
                OpsLabels.Tone.NORMAL -> primary
                OpsLabels.Tone.ATTENTION -> attention
                OpsLabels.Tone.DIM -> secondary
            },
        )
    }

    private fun list(title: TextView, list: LinearLayout, text: String, rows: List<OpsLabels.Row>) {
        title.visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE
        title.text = text
        list.removeAllViews()
        rows.forEach { list.addView(rowView(it)) }
    }

    /** A tappable row; tapping it toggles its details. */
    private fun rowView(row: OpsLabels.Row): TextView {
        val open = row.key == expanded
        return PlansCard.rowView(context, PlansCard.rowText(row, open, row.color, secondary), primary) {
            expanded = if (open) null else row.key
            render()
        }
    }
}
