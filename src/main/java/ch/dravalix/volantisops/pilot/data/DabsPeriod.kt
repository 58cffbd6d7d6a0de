package ch.dravalix.volantisops.pilot.data

/** The shape's validity window — epoch ms; either end may be open. */
data class DabsPeriod(val fromMs: Long?, val toMs: Long?)
