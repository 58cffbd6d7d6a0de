package ch.dravalix.volantisops.pilot.data

import ch.dravalix.volantisops.pilot.core.Geo

/**
 * Fusion de l'état de connexion, de la position propre et des cibles reçues
 * en un état d'écran : alarme globale, cibles d'entreprise et cible de l'avion
 * connecté.
 */
class TrafficMerge {

    /**
     * État complet de l'écran, trié selon [ORDER].
     *
     * @param aircraftSerial numéro de série de l'avion connecté, comparé au
     *   libellé des cibles RID pour reconnaître l'avion et son opérateur.
     */
    fun build(
        snap: TrafficSnapshot?,
        link: LinkState,
        aircraft: OwnPosition?,
        s: MergeSettings,
        nowMs: Long,
        aircraftSerial: String? = null,
    ): TrafficState {
        val source = when {
            aircraft != null -> OwnSource.AIRCRAFT
            else -> OwnSource.NONE
        }
        val maxAgeMs = s.maxAgeS * 1000L
        val usable = (snap?.targets ?: emptyList())
            .filter { it.ageMs <= maxAgeMs && it.lat != null && it.lon != null }
        // Avion connecté : la cible RID la plus récente dont le libellé est le
        // numéro de série.
        val ownSerial = aircraftSerial?.let { normalize(it) }
        val selfTarget = if (ownSerial == null) null
        else usable.filter { it.kind == TrafficKind.RID && normalize(it.label) == ownSerial }
            .minByOrNull { it.ageMs }
        // Opérateurs de l'entreprise : ceux de l'avion connecté et des cibles
        // propres, seulement si un avion est connecté.
        val fleetOperators = buildSet {
            if (ownSerial != null) {
                (listOfNotNull(selfTarget) + usable.filter { it.own })
                    .forEach { normalize(it.operatorId)?.let(::add) }
            }
        }
        val views = usable.mapNotNull { t ->
            // Vue RID de l'avion connecté lui-même : écartée.
            if (selfTarget != null && t.kind == TrafficKind.RID && normalize(t.label) == ownSerial)
                return@mapNotNull null
            // Couches désactivées : ignorées.
            val layerVisible = when (t.kind) {
                TrafficKind.ADSL -> s.showAdsl
                TrafficKind.RID -> s.showRid
                TrafficKind.ADSB -> s.showAdsb
            }
            if (!layerVisible) return@mapNotNull null
            val company = when {
                t.own -> CompanyKind.FLEET
                t.kind == TrafficKind.RID -> {
                    val op = normalize(t.operatorId)
                    if (op != null && op in fleetOperators) CompanyKind.OPERATOR else CompanyKind.NONE
                }
                else -> CompanyKind.NONE
            }
            // Sans avion connecté, une cible d'entreprise peut être l'avion
            // lui-même.
            val maybeSelf = company != CompanyKind.NONE && ownSerial == null
            val lat = t.lat
            val lon = t.lon
            if (lat == null || lon == null) {
                null
            } else if (aircraft != null) {
                // Géométrie recalculée depuis la position de l'avion.
                val rel = Geo.relative(aircraft.lat, aircraft.lon, null, lat, lon, null)
                val vert = Vertical.estimate(t, aircraft.altHaeM)
                val upM = vert.upM ?: 0.0
                TrafficView(
                    target = t,
                    distM = rel.distM,
                    bearingDeg = rel.bearingDeg,
                    relBearingDeg = aircraft.trackDeg?.let { Geo.relBearing(rel.bearingDeg, it) },
                    upM = vert.upM,
                    alarm = companyAlarm(Geo.alarmLevel(rel.distM, upM), company, maybeSelf),
                    company = company,
                    maybeSelf = maybeSelf,
                    vSource = vert.source,
                )
            } else {
                // Sans avion : géométrie et alarme fournies par le service.
                TrafficView(
                    target = t,
                    distM = t.sourceDistM,
                    bearingDeg = t.sourceBearingDeg,
                    relBearingDeg = null,
                    upM = t.sourceRelVM,
                    alarm = companyAlarm(t.sourceAlarm, company, maybeSelf),
                    company = company,
                    maybeSelf = maybeSelf,
                    vSource = if (t.sourceRelVM == null) VerticalSource.UNKNOWN
                    else VerticalSource.SERVICE,
                )
            }
        }.toMutableList()
        views.sortWith(ORDER)
        // L'avion de l'entreprise n'est jamais écarté parce que les N premiers
        // sont pleins d'autres cibles plus proches.
        val kept = if (views.size <= s.maxTargets) views
        else views.subList(0, s.maxTargets) +
            views.subList(s.maxTargets, views.size).filter { it.isCompany }
        val alarm = kept.maxOfOrNull { it.alarm } ?: 0
        // Cibles d'entreprise retenues.
        val fleet = kept.filter { it.isCompany }
        return TrafficState(
            link = link,
            snapshot = snap,
            own = aircraft,
            ownSource = source,
            targets = kept,
            worstAlarm = alarm,
            updatedAtMs = nowMs,
            self = selfTarget,
            company = fleet,
            serialKnown = ownSerial != null,
            // Altitude de l'avion, null sans avion.
            ownPointAltM = aircraft?.altHaeM,
        )
    }

    companion object {
        /** Ordre canonique : plus forte alarme, puis distance croissante, puis âge. */
        val ORDER = compareByDescending<TrafficView> { it.alarm }
            .thenBy { it.distM ?: Double.MAX_VALUE }
            .thenBy { it.target.ageMs }

        /**
         * Niveau d'une cible. Une cible d'entreprise n'alarme qu'au niveau fort
         * (3), et jamais si elle peut être l'avion connecté lui-même ; les autres
         * gardent le niveau géométrique.
         */
        fun companyAlarm(level: Int, company: CompanyKind, maybeSelf: Boolean): Int =
            if (company == CompanyKind.NONE) level
            else if (maybeSelf || level < 3) 0 else 3

        /** Clé canonique d'un identifiant d'entreprise : blancs coupés, majuscules. */
        fun normalize(id: String?): String? = id?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }
    }
}
