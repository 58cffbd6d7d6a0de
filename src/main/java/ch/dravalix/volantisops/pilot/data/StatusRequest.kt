package ch.dravalix.volantisops.pilot.data

import java.net.URI
import java.util.Locale

/**
 * Composant pur de requête et de suiveur de redirections.
 */
object StatusRequest {
    const val VOLANTIS_NAME = "Volantis"
    const val VOLANTIS_ADDRESS = "https://traffic-status.example/api/traffic/status"

    private const val VOLANTIS_SITE = "traffic-status.example"
    private const val VOLANTIS_PATH = "/api/traffic/status"
    const val MIN_LIMIT = 16
    const val MAX_LIMIT = 100

    /**
     * true si `address` désigne l'adresse fixe du service : HTTPS, site et
     * chemin attendus, port par défaut, sans identifiants, requête ni fragment.
     */
    fun isVolantis(address: String): Boolean {
        return try {
            val u = URI(address)
            "https".equals(u.scheme, ignoreCase = true) &&
                site(u.host ?: "") == VOLANTIS_SITE &&
                isDefaultPort("https", u.port) &&
                u.rawPath == VOLANTIS_PATH &&
                u.rawUserInfo == null && u.rawQuery == null && u.rawFragment == null
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Requête de statut : position, altitude et cap s'ils sont valables, puis
     * âge maximal et limite bornée à [MAX_LIMIT].
     */
    fun url(address: String, query: StatusQuery): String {
        require(isVolantis(address)) { "not the Volantis address" }
        val parts = mutableListOf<String>()
        val lat = query.lat
        val lon = query.lon
        if (lat != null && lon != null && validPosition(lat, lon)) {
            parts.add("lat=${fixed(lat, 6)}")
            parts.add("lon=${fixed(lon, 6)}")
            query.altM?.let { if (it.isFinite()) parts.add("alt_m=${fixed(it, 1)}") }
            query.trackDeg?.let { if (it.isFinite()) parts.add("track_deg=${fixed(((it % 360.0) + 360.0) % 360.0, 1)}") }
        }
        parts.add("max_age_s=${query.maxAgeS}")
        parts.add("limit=${query.limit.coerceIn(1, MAX_LIMIT)}")
        return "$address?${parts.joinToString("&")}"
    }

    /**
     * Limite d'une requête : quatre fois le nombre de cibles, bornée entre
     * [MIN_LIMIT] et [MAX_LIMIT], ou [MAX_LIMIT] sinon.
     *
     * @param allSourcesShown true si toutes les sources sont affichées.
     */
    fun limit(maxTargets: Int, allSourcesShown: Boolean): Int =
        if (allSourcesShown) (maxTargets * 4).coerceIn(MIN_LIMIT, MAX_LIMIT) else MAX_LIMIT

    /**
     * Cible d'une redirection, acceptée si et seulement si elle reste strictement
     * HTTPS, sans identifiants dans l'autorité, ni fragment, ni port différent,
     * et si son hôte canonisé prouve qu'elle sert le même site que l'adresse
     * demandée. Le chemin servi doit être identique au chemin demandé, et
     * l'adresse obtenue doit différer de la demande et rester celle du service.
     *
     * @return l'adresse à demander ensuite, ou null si elle doit être refusée.
     */
    fun redirectedAddress(requestUrl: String, location: String?): String? {
        if (location.isNullOrBlank()) return null
        return try {
            val requested = URI(requestUrl)
            val target = requested.resolve(location.trim())
            val fromScheme = requested.scheme?.lowercase() ?: return null
            val toScheme = target.scheme?.lowercase() ?: return null
            if (fromScheme != "https" || toScheme != "https") return null
            val targetSite = site(target.host ?: "")
            if (targetSite.isEmpty() || targetSite != site(requested.host ?: "")) return null
            if (target.rawUserInfo != null || target.rawFragment != null) return null
            // Le port d'une redirection doit rester celui de la demande.
            if (effectivePort(requested.port) != effectivePort(target.port)) return null
            val requestedPath = requested.rawPath ?: ""
            val targetPath = target.rawPath ?: ""
            if (targetPath.trimEnd(*charArrayOf()) != requestedPath.trimEnd(*charArrayOf())) return null
            if (target.rawQuery != null && target.rawQuery != requested.rawQuery) return null
            val authority = target.rawAuthority ?: return null
            "https://$authority${requestedPath.trimEnd(*charArrayOf())}"
                .takeIf {
                    it != "https://${requested.rawAuthority}${requestedPath.trimEnd(*charArrayOf())}" && isVolantis(it)
                }
        } catch (_: Exception) {
            null
        }
    }

    fun validPosition(lat: Double, lon: Double): Boolean =
        lat.isFinite() && lon.isFinite() && lat in -90.0..90.0 && lon in -180.0..180.0 &&
            !(lat == 0.0 && lon == 0.0)

    /** Hôte comparable : minuscules, préfixe retiré. */
    internal fun site(host: String): String {
        var h = host.lowercase().trimEnd(*charArrayOf())
        if (h.startsWith("www.")) h = h.substring(4)
        return h
    }

    /** true si le port est absent ou celui par défaut du schéma. */
    internal fun isDefaultPort(scheme: String, port: Int): Boolean =
        port < 0 || port == (if (scheme == "https") 443 else 80)

    /** Port explicite, ou 443 par défaut. */
    internal fun effectivePort(port: Int): Int = if (port < 0) 443 else port

    internal fun fixed(value: Double, digits: Int): String =
        java.lang.String.format(Locale.ROOT, "%.${digits}f", value)
}
