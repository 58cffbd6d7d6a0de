/*
 * Stateless flat-earth geometry centred on the own aircraft. `relative` turns two
 * latitude/longitude pairs into north and east offsets in metres, a distance and a bearing.
 * `alarmLevel` maps a distance and a vertical gap to a level from 0 to 3. `compass8`, `clockHour`
 * and `relBearing` turn bearings into labels, and the `format` helpers build display strings.
 */
package ch.dravalix.volantisops.pilot.core

import java.util.Locale

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Geodetické a prostorové výpočty: relativní poloha/bearing, úroveň alarmu a formátování.
 */
object Geo {

    /**
     * Metres per degree of latitude; `relative` also uses it for longitude, scaled by cos(own
     * latitude).
     */
    private const val M_PER_DEG_LAT = 111_320.0

    /** 8 směrů světových stran pro kompasovou růžici (EN). */
    private val COMPASS = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
    /** Stejné směry v italštině (výběr při jazyce "it"). */
    private val COMPASS_IT = arrayOf("N", "NE", "E", "SE", "S", "SO", "O", "NO")

    /**
     * Úroveň alarmu ze vzdálenosti a vertikálního rozestupu (m). 0 = mimo zaměření,
     * 3 = nejbližší.
     */
    const val ALARM1_DIST_M = 3000.0
    const val ALARM1_VERT_M = 500.0
    const val ALARM2_DIST_M = 1500.0
    const val ALARM2_VERT_M = 400.0
    const val ALARM3_DIST_M = 500.0
    const val ALARM3_VERT_M = 300.0

    /**
     * The tightest band is checked first, so a close target gets 3 rather than 1. Example: a
     * distance of 1200 m and up of −350 m fails band 3 (1200 ≥ 500) but passes band 2 (1200 <
     * 1500, 350 < 400), giving 2.
     */
    fun alarmLevel(distM: Double, upM: Double): Int {
        // The sign is dropped, so targets above and below count the same.
        val v = abs(upM)
        return when {
            distM < ALARM3_DIST_M && v < ALARM3_VERT_M -> 3
            distM < ALARM2_DIST_M && v < ALARM2_VERT_M -> 2
            distM < ALARM1_DIST_M && v < ALARM1_VERT_M -> 1
            else -> 0
        }
    }

    /** Relativní pozice a směr od vlastního letadla k cíli. */
    data class Relative(
        val distM: Double,        // vzdálenost v rovině (equirectangular, m)
        val bearingDeg: Double,   // absolutní kompas 0..360 (0 = sever)
        val northM: Double,       // +sever v metrech
        val eastM: Double,        // +východ v metrech
        val upM: Double?,         // cíl − vlastní letadlo (+ = cíl nahoře); null bez výšek
    )

    fun relative(
        ownLat: Double, ownLon: Double, ownAltM: Double?,
        lat: Double, lon: Double, altM: Double?,
    ): Relative {
        val nM = (lat - ownLat) * M_PER_DEG_LAT
        /**
         * A degree of longitude shrinks with cos(latitude); at 46°, 0.01° of longitude is about
         * 1113.2 × 0.695 ≈ 773 m.
         */
        val eM = (lon - ownLon) * M_PER_DEG_LAT * cos(Math.toRadians(ownLat))
        val dist = sqrt(nM * nM + eM * eM)
        /**
         * `atan2(east, north)` gives 0 for north and 90 for east, in the range −180 to 180; for
         * example, due west is −90, which the next line shifts to 270.
         */
        var b = Math.toDegrees(atan2(eM, nM))
        if (b < 0) b += 360.0
        /**
         * Up is null if either altitude is missing.
         */
        val up = if (ownAltM != null && altM != null) altM - ownAltM else null
        return Relative(dist, b, nM, eM, up)
    }

    /** Kompasový směr 8 dílky dle jazyka: it → N NE E SE S SO O NO, jinak N NE E SE S SW W NW. */
    fun compass8(bearingDeg: Double, locale: Locale = Locale.getDefault()): String {
        // Adding 22.5 centres each 45° sector on its direction. For example, 350° gives 372.5 / 45
        // = 8.27, index 8 % 8 = 0, N; −10° first normalises to 350°.
        val i = (((bearingDeg % 360.0 + 360.0) % 360.0 + 22.5) / 45.0).toInt() % 8
        return (if (locale.language == "it") COMPASS_IT else COMPASS)[i]
    }

    /**
     * Hodinový index dle relativního směru (0° přímo vpřed = 12, 30° doprava = 1 …).
     */
    fun clockHour(relBearingDeg: Double): Int {
        // Example: 350° gives 11.67, which rounds to 12, then 12 % 12 = 0, shown as 12; 45° gives
        // 1.5, which rounds up to 2.
        val h = (((relBearingDeg % 360.0 + 360.0) % 360.0) / 30.0).roundToInt() % 12
        return if (h == 0) 12 else h
    }

    /**
     * The comparison happens before rounding, so 999.6 m shows as "1000 m"; the km branch uses the
     * default locale's decimal separator.
     */
    fun formatDistance(m: Double): String =
        if (m < 1000.0) "${m.roundToInt()} m" else String.format(Locale.getDefault(), "%.1f km", m / 1000.0)

    /**
     * Rounding first means −0.4 m shows as "0 m", not "-0 m".
     */
    fun formatVertical(upM: Double): String = when (val r = upM.roundToInt()) {
        0 -> "0 m"
        else -> if (r > 0) "+$r m" else "$r m"
    }

    fun formatAltitude(m: Double, locale: Locale = Locale.getDefault()): String =
        String.format(locale, "%.1f m", m)

    /**
     * Trend výšky z vertikální rychlosti: ↑ stoupá, ↓ klesá, → stabilní (|v| ≤ 0,5 m/s);
     * bez rychlosti prázdný řetězec.
     */
    fun trendArrow(vrateMps: Double?): String = when {
        vrateMps == null -> ""
        // The comparisons are strict, so exactly ±0.5 m/s shows as the stable arrow.
        vrateMps > 0.5 -> "↑"
        vrateMps < -0.5 -> "↓"
        else -> "→"
    }

    /** Relativní směr (směr minus kurz), normalizovaný do (−180, 180]. */
    fun relBearing(bearingDeg: Double, trackDeg: Double): Double {
        // Example: bearing 10 and track 350 give −340, which the loop turns into 20; exactly −180
        // becomes 180.
        var r = bearingDeg - trackDeg
        while (r > 180.0) r -= 360.0
        while (r <= -180.0) r += 360.0
        return r
    }
}
