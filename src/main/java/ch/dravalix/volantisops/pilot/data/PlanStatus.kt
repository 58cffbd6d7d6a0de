package ch.dravalix.volantisops.pilot.data

/** A flight plan's status as the server reports it; unknown text is OTHER. */
enum class PlanStatus { IN_PROGRESS, SCHEDULED, DRAFT, ABORTED, COMPLETED, OTHER }
