package ch.dravalix.volantisops.pilot.data

/**
 * Which traffic sources merge onto the map, and how old and how many targets
 * are shown. Every source is on by default.
 */
data class MergeSettings(
    val showAdsl: Boolean = true,
    val showRid: Boolean = true,
    val showAdsb: Boolean = true,
    val maxAgeS: Int = 60,
    val maxTargets: Int = 8,
) {
    val allSourcesShown: Boolean get() = showAdsl && showRid && showAdsb
}
