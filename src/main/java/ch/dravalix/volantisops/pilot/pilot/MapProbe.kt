/*
 * Builds a fixed test plan of map shapes (filled and unfilled polygons, circles, plain and dashed
 * polylines, very dense polygons, layered shapes) laid out on a grid around a centre point. Each
 * shape carries its own colours, stroke width and flags, so a renderer can show which variants
 * actually get painted. plan places every cell with offset, which turns metre offsets into
 * latitude and longitude. ring, zigzag and wavy supply the vertices. afterBatch turns the outcome
 * of a batch attempt into the next step. The object holds no mutable state.
 */
package ch.dravalix.volantisops.pilot.pilot

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Probatorio "scuola di dipintura": un piano fisso di forme di prova
 * (poligoni, cerchi, linee) disposte su una griglia attorno a un centro,
 * per verificare quali forme vengono davvero dipinte sulla mappa.
 *
 * Prove:
 * A rosso con fill · B giallo no-fill · C viola trasparente · D cerchio fill ·
 * E cerchio NO fill tratteggiato · F zigzag verde · G zigzag arancio
 * tratteggiato · H poligono 500 vertici · I poligono 2000 vertici ·
 * L poligono in layer · M cerchio in layer.
 */
object MapProbe {

    /** Coordinate grezze WGS84. */
    data class Point(val lat: Double, val lon: Double)

    /** Forma della dipintura di prova. */
    enum class Kind { POLYGON, CIRCLE, LINE }

    /**
     * POLYGON and LINE shapes use points and pass radiusM 0.0, while CIRCLE shapes pass an empty
     * points list and use center with radiusM; stroke and fill are ARGB ints.
     */
    data class Shape(
        val letter: String,
        val kind: Kind,
        val points: List<Point>,
        val center: Point,
        val radiusM: Double,
        val stroke: Int,
        val fill: Int,
        val widthPx: Float,
        val dashed: Boolean = false,
        /** Opacità separata dal colore di fill (default null = nessuna). */
        val alpha: Float? = null,
        /** true → la forma va dipinta dentro un layer. */
        val inLayer: Boolean = false,
    )

    /**
     * Result of afterBatch, telling the caller which step comes next.
     */
    enum class Next { DONE, ONE_BY_ONE, PLAIN }

    // Colori ARGB espliciti (opachi).
    const val RED = 0xFFD92D20.toInt()
    const val YELLOW = 0xFFF5B301.toInt()
    const val VIOLET = 0xFF7C3AED.toInt()
    const val GREEN = 0xFF16A34A.toInt()
    const val ORANGE = 0xFFEA580C.toInt()
    const val BLUE = 0xFF1D4ED8.toInt()
    const val CYAN = 0xFF0891B2.toInt()
    /**
     * Zero has alpha 0, so this fill is fully transparent.
     */
    const val NO_FILL = 0

    const val SIZE_M = 55.0          // dimensione della forma
    /**
     * Cells are 160 m apart and shapes reach at most 55 m from their centre, so neighbouring
     * shapes keep at least 50 m of free space between them.
     */
    const val PITCH_M = 160.0        // passo della griglia

    // Carichi di vertici per i poligoni pesanti.
    const val MANY_POINTS = 500
    const val VERY_MANY_POINTS = 2000

    /**
     * Griglia 3×4 attorno a [center]: la cella (x, y) sta a
     * ((x − 1) × PITCH_M) m a est e ((1.5 − y) × PITCH_M) m a nord.
     * - A (0,0) esagono rosso con fill · B (1,0) quadrato giallo no-fill ·
     *   C (2,0) triangolo viola con alpha 0.35 · D (0,1) cerchio blu con fill ·
     *   E (1,1) cerchio blu no-fill tratteggiato · F (2,1) zigzag verde ·
     *   G (0,2) zigzag arancio tratteggiato · H (1,2) poligono 500 vertici ·
     *   I (2,2) poligono 2000 vertici · L (0,3) pentagono ciano in layer ·
     *   M (1,3) cerchio ciano in layer.
     */
    fun plan(center: Point): List<Shape> {
        // Example: p(0, 0) lies 160 m west and 240 m north of center. Rows y = 0..3 give north
        // offsets 240, 80, −80 and −240, which centres the four rows on center.
        fun p(x: Int, y: Int) = offset(center, (x - 1) * PITCH_M, (1.5 - y) * PITCH_M)
        // withOpacity(…, 85) gives fills at 85/255, about one third opaque. Cell (2, 3) stays
        // empty.
        return listOf(
            Shape("A", Kind.POLYGON, ring(p(0, 0), 6) { SIZE_M }, p(0, 0), 0.0, RED, withOpacity(RED, 85), 4f),
            Shape("B", Kind.POLYGON, ring(p(1, 0), 4) { SIZE_M }, p(1, 0), 0.0, YELLOW, NO_FILL, 4f),
            Shape("C", Kind.POLYGON, ring(p(2, 0), 3) { SIZE_M }, p(2, 0), 0.0, VIOLET, VIOLET, 4f, alpha = 0.35f),
            Shape("D", Kind.CIRCLE, emptyList(), p(0, 1), SIZE_M, BLUE, withOpacity(BLUE, 85), 4f),
            Shape("E", Kind.CIRCLE, emptyList(), p(1, 1), SIZE_M, BLUE, NO_FILL, 4f, dashed = true),
            Shape("F", Kind.LINE, zigzag(p(2, 1)), p(2, 1), 0.0, GREEN, NO_FILL, 6f),
            Shape("G", Kind.LINE, zigzag(p(0, 2)), p(0, 2), 0.0, ORANGE, NO_FILL, 6f, dashed = true),
            Shape("H", Kind.POLYGON, ring(p(1, 2), MANY_POINTS) { wavy(it, 12) }, p(1, 2), 0.0, GREEN, withOpacity(GREEN, 85), 3f),
            Shape("I", Kind.POLYGON, ring(p(2, 2), VERY_MANY_POINTS) { wavy(it, 24) }, p(2, 2), 0.0, ORANGE, withOpacity(ORANGE, 85), 3f),
            Shape("L", Kind.POLYGON, ring(p(0, 3), 5) { SIZE_M }, p(0, 3), 0.0, CYAN, withOpacity(CYAN, 85), 4f, inLayer = true),
            Shape("M", Kind.CIRCLE, emptyList(), p(1, 3), SIZE_M, CYAN, withOpacity(CYAN, 85), 4f, inLayer = true),
        )
    }

    /** Nessuna risposta → PLAIN · risposta ok → DONE · risposta ko → ONE_BY_ONE. */
    fun afterBatch(answered: Boolean, ok: Boolean): Next = when {
        // This case is checked first, so ok is ignored when there was no answer.
        !answered -> Next.PLAIN
        ok -> Next.DONE
        else -> Next.ONE_BY_ONE
    }

    /** Sostituisce il canale alpha di [color] con [opacity] (limitata a 0..255). */
    fun withOpacity(color: Int, opacity: Int): Int =
        (color and 0x00FFFFFF) or (opacity.coerceIn(0, 255) shl 24)

    fun offset(from: Point, eastM: Double, northM: Double): Point {
        val dLat = northM / M_PER_DEG_LAT
        // A degree of longitude shrinks with the cosine of the latitude of from. At 60° latitude,
        // 100 m east is 100 / (111320 × 0.5) ≈ 0.0018°.
        val dLon = eastM / (M_PER_DEG_LAT * cos(from.lat * PI / 180.0))
        return Point(from.lat + dLat, from.lon + dLon)
    }

    /** [n] vertici su circonferenza, raggio variabile via [radiusM]. */
    private fun ring(c: Point, n: Int, radiusM: (angle: Double) -> Double): List<Point> =
        (0 until n).map { i ->
            val a = 2 * PI * i / n
            val r = radiusM(a)
            // Angles are measured clockwise from north, because sin gives the east offset and cos
            // the north offset. With n = 4, the vertices fall N, E, S, W, which draws a diamond.
            offset(c, r * sin(a), r * cos(a))
        }

    /** Raggio ondulato 43 ± 8 m con [waves] cicli. */
    private fun wavy(angle: Double, waves: Int): Double =
        43.0 + 8.0 * sin(waves * angle)

    /** Zig-zag di 5 punti a passo SIZE_M / 2. */
    private fun zigzag(c: Point): List<Point> =
        (0 until 5).map { i ->
            offset(c, -SIZE_M + i * SIZE_M / 2.0, if (i % 2 == 0) -SIZE_M / 2.0 else SIZE_M / 2.0)
        }

    /**
     * Metres per degree of latitude; offset also uses it as the length of a degree of longitude at
     * the equator.
     */
    private const val M_PER_DEG_LAT = 111_320.0
}
