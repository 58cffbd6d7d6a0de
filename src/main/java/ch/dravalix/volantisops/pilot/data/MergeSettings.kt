package ch.dravalix.volantisops.pilot.data

import ch.dravalix.volantisops.pilot.core.AppPrefs

/**
 * Which traffic sources merge onto the map, and how old and how many targets
 * are shown. Every source is on by default.
 */
data class MergeSettings(
    val showAdsl: Boolean = true,
    val showRid: Boolean = true,
    val showAdsb: Boolean = true,
    val maxAgeS: Int = AppPrefs.DEFAULT_MAX_AGE_S,
    val maxTargets: Int = AppPrefs.DEFAULT_MAX_TARGETS,
) {
    val allSourcesShown: Boolean get() = showAdsl && showRid && showAdsb
}
