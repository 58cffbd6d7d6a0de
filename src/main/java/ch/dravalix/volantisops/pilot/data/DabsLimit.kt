package ch.dravalix.volantisops.pilot.data

/**
 * The restriction generating airspace itself as shipped — `text` is the raw
 * headline for display, `m` the MSL floor in metres, `ref` the shape's own cited
 * basis. Any of them may be absent.
 */
data class DabsLimit(val text: String?, val m: Double?, val ref: String?)
