/*
 * A fixed set of three company kinds; NONE has ordinal 0.
 */
package ch.dravalix.volantisops.pilot.data

enum class CompanyKind { NONE, FLEET, OPERATOR }
