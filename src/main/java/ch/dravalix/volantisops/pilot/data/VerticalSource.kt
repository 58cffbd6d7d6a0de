/*
 * Tags an Estimate's origin; Vertical.estimate yields only RTK or UNKNOWN.
 */
package ch.dravalix.volantisops.pilot.data

enum class VerticalSource { RTK, SERVICE, UNKNOWN }
