package ch.dravalix.volantisops.pilot.data

/** Regulatory condition category of a zone. */
enum class ZoneCondition { PROHIBITED, OVER_250G, OVER_250G_ABOVE_120M, OTHER }
