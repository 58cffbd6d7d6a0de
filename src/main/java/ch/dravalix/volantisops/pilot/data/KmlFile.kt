package ch.dravalix.volantisops.pilot.data

import java.net.URLDecoder
import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min

/**
 * Builds, names and checks the KML files of flight plans.
 *
 * Every decoder is kept separate from the network and from the disk.
 */
object KmlFile {

    /** Refuse anything bigger before storing. */
    const val MAX_BYTES = 2_000_000

    const val MIME = "application/vnd.google-earth.kml+xml"

    private const val EXT = ".kml"

    const val FOLDER = "VolantisOPS"

    /** Checks a downloaded plan and gives it a safe local name. */
    @Throws(StatusException::class)
    fun accept(file: HttpFile, planId: Long): Ready {
        if (!looksLikeKml(file.bytes, file.contentType)) throw StatusException(LinkError.NOT_STATUS)
        return Ready(name(file.disposition, planId), file.bytes)
    }

    /** A local file name from a `Content-Disposition` header, or one from the plan id
     *  when the server said nothing usable. */
    fun name(disposition: String?, planId: Long): String =
        fileName(disposition)
            ?.let { raw ->
                // A name is taken from the wire, so it is never trusted: keep only
                // characters that cannot escape a directory, and cap it.
                raw.replace('\\', '/').substringAfterLast('/')
                    .map { c -> if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '.' || c == '-' || c == '_') c else '_' }
                    .joinToString("")
                    .trim('.', '_', '-')
                    .let { if (it.lowercase(Locale.ROOT).endsWith(EXT)) it.dropLast(EXT.length) else it }
                    .take(MAX_STEM)
                    .trim('.', '_', '-')
                    .takeIf { it.isNotEmpty() }
                    ?.plus(EXT)
            }
            ?: "volantis-plan-$planId$EXT"

    /** The filename a `Content-Disposition` header names, if it names one. The
     *  quoted form is tried first, then the plain one, then the RFC 5987 form
     *  (`filename*`). */
    internal fun fileName(disposition: String?): String? {
        if (disposition.isNullOrBlank()) return null
        QUOTED.find(disposition)?.let { m -> return m.groupValues[1].trim().takeIf { it.isNotEmpty() } }
        PLAIN.find(disposition)?.let { m -> return m.groupValues[1].trim().takeIf { it.isNotEmpty() } }
        EXTENDED.find(disposition)?.let { m -> return decode(m.groupValues[1]).trim().takeIf { it.isNotEmpty() } }
        return null
    }

    /** How much of the file is read to decide whether it is a KML at all — enough
     *  for an XML declaration and the document's root element. */
    private const val HEAD_BYTES = 2048

    private val KML_TAG = Regex("<kml\\b")

    /** What a response was, judged from its first bytes as well as from what the
     *  server called it: an HTML or JSON answer is never a KML. */
    @Suppress("ReturnCount")
    fun looksLikeKml(bytes: ByteArray, contentType: String?): Boolean {
        if (bytes.isEmpty() || bytes.size > MAX_BYTES) return false

        val type = contentType?.lowercase(Locale.ROOT).orEmpty()
        if (type.startsWith("text/html") || type.startsWith("application/json")) return false

        val head = String(bytes, 0, min(bytes.size, HEAD_BYTES), Charsets.ISO_8859_1)
            .removePrefix(BOM)
            .trimStart()
            .lowercase(Locale.ROOT)

        if (!head.startsWith("<?xml") && !head.startsWith("<kml")) return false
        return KML_TAG.containsMatchIn(head)
    }

    /** Keep the name the server gave, quoted or not. */
    private val QUOTED = Regex("""(?i)(?:^|[;\s])filename\s*=\s*"([^"]*)"""")

    private val PLAIN = Regex("""(?i)(?:^|[;\s])filename\s*=\s*([^;"\s]+)""")

    private val EXTENDED = Regex("""(?i)(?:^|[;\s])filename\*\s*=\s*[^']*'[^']*'([^;\s]+)""")

    private fun decode(value: String): String = runCatching {
        URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")
    }.getOrDefault(value)

    /** Why a download did not become a plan. */
    enum class Problem {
        /** No key is saved. */
        NO_KEY,
        /** The key was wrong, or was revoked. */
        KEY_REFUSED,
        /** The plan is not under a Volantis Pro entitlement. */
        NOT_PRO,
        NOT_ACTIVE,
        /** The plan was deleted, or was never a plan. */
        PLAN_GONE,
        /** The plan has no area drawn, so there is nothing to fly over. */
        NO_AREA,
        RATE_LIMITED,
        NO_NETWORK,
        SERVICE,
        /** The server answered with something that was not a KML. */
        NOT_KML,
        /** It arrived, but could not be written out. */
        STORAGE,
    }

    /**
     * Why the server did not give us the file.
     *
     * A refused key means something else when the key is known to work, so
     * [hint] decides between the two answers.
     */
    fun problem(e: StatusException, hint: KeyHint): Problem = when (e.kind) {
        LinkError.NO_KEY -> Problem.NO_KEY
        LinkError.UNAUTHORIZED -> if (hint == KeyHint.WORKS) Problem.NOT_ACTIVE else Problem.KEY_REFUSED
        LinkError.PLAN -> Problem.NOT_PRO
        LinkError.NOT_FOUND -> if (e.detail.isBlank()) Problem.NOT_ACTIVE else Problem.PLAN_GONE
        LinkError.RATE_LIMITED -> Problem.RATE_LIMITED
        LinkError.NETWORK -> Problem.NO_NETWORK
        LinkError.NOT_STATUS -> Problem.NOT_KML
        LinkError.REDIRECT -> Problem.SERVICE
        // A 409 from the server means the plan has no area.
        LinkError.SERVER -> if (e.httpCode == 409) Problem.NO_AREA else Problem.SERVICE
    }

    /** A KML file, ready to be handed to a save dialog. */
    class Ready(val name: String, val bytes: ByteArray)

    /** The plan's largest area as a KML, or null when it has no usable ring. */
    fun fromArea(plan: FlightPlan): Ready? {
        val ring = plan.area
            .map { ring -> ring.outer.filter { it.sane() } }
            .map { ring -> if (ring.size > 1 && ring.first() == ring.last()) ring.dropLast(1) else ring }
            .filter { it.size >= 3 }
            // A multipart outline has more than one ring; only the largest is exported.
            .maxByOrNull { abs(signedArea(it)) }
            ?.takeIf { abs(signedArea(it)) > 0.0 }
            ?: return null

        // The ring is written counter-clockwise.
        val outer = if (signedArea(ring) < 0) ring.reversed() else ring
        val name = plan.name.trim().ifEmpty { "Volantis plan ${plan.id}" }.xml()

        val body = buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n")
            append("<Document>\n")
            append("\t<name>").append(name).append("</name>\n")
            append("\t<Placemark>\n\t\t<name>").append(name).append("</name>\n")
            append("\t\t<Polygon>\n\t\t\t<tessellate>1</tessellate>\n")
            append("\t\t\t<outerBoundaryIs>\n\t\t\t\t<LinearRing>\n")
            append("\t\t\t\t\t<coordinates>")
            (outer + outer.first()).forEach { latLng ->
                append(latLng.lon.degrees()).append(',').append(latLng.lat.degrees()).append(",0").append(' ')
            }
            // Drop the space after the last coordinate.
            setLength(length - 1)
            append("</coordinates>\n")
            append("\t\t\t\t</LinearRing>\n\t\t\t</outerBoundaryIs>\n")
            append("\t\t</Polygon>\n\t</Placemark>\n</Document>\n</kml>\n")
        }

        return Ready(localName(plan), body.toByteArray(Charsets.UTF_8))
    }

    private val MARKS = Regex("\\p{M}+")
    private val NOT_PLAIN = Regex("[^A-Za-z0-9]+")
    private const val MAX_STEM = 80

    /** File name for an exported plan, made from its id and its name. */
    internal fun localName(plan: FlightPlan): String {
        val safe = plan.name
            .let { Normalizer.normalize(it, Normalizer.Form.NFD).replace(MARKS, "") }
            .replace(NOT_PLAIN, "-")
            .trim('-')
            .take(MAX_SLUG)
            .trim('-')
        return "volantis-plan-${plan.id}" + if (safe.isEmpty()) EXT else "-$safe$EXT"
    }

    private const val MAX_SLUG = 60

    /** Shoelace on lon/lat. Positive means counter-clockwise. */
    private fun signedArea(ring: List<LatLon>): Double {
        var sum = 0.0
        for (i in ring.indices) {
            val p = ring[i]
            val q = ring[(i + 1) % ring.size]
            sum += p.lon * q.lat - q.lon * p.lat
        }
        return sum / 2
    }

    private fun Double.degrees(): String = "%.7f".format(Locale.ROOT, this)

    /** Makes a plan name safe to put into the KML as text; control characters become spaces. */
    private fun String.xml(): String = buildString(length + 8) {
        this@xml.forEach { c ->
            when (c) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                '\'' -> append("&apos;")
                else -> if (c.code < 0x20) append(' ') else append(c)
            }
        }
    }

    /** True for an ordinary coordinate. Out-of-range or non-finite ones should not
     *  silently survive into a planned mission's geometry. */
    private fun LatLon.sane(): Boolean =
        lat.isFinite() && lon.isFinite() && abs(lat) <= 90.0 && abs(lon) <= 180.0

    private const val BOM = "\u00EF\u00BB\u00BF"
}
