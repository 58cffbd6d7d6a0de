/*
 * Shows traffic targets as AR points in the Pilot and keeps two AR point configurations ready, one
 * for aircraft and one for RID drones. Each render cycle turns the targets into keyed Shots and
 * MapPlan.Wanted entries and hands the entries to PilotSync. PilotSync then calls back through
 * port to build, upload, update, delete and query ARPointInfo objects. Configurations are prepared
 * by querying the ones in place and then uploading the missing ones one at a time. A session
 * counter makes SDK answers from an earlier session be ignored. Every change ends in publish,
 * which tells onStatus only when the Status value differs.
 */
package ch.dravalix.volantisops.pilot.pilot

import android.content.Context
import android.os.SystemClock

import ch.dravalix.volantisops.pilot.core.AppPrefs
import ch.dravalix.volantisops.pilot.core.Geo
import ch.dravalix.volantisops.pilot.data.TrafficKind
import ch.dravalix.volantisops.pilot.data.TrafficView
import ch.dravalix.volantisops.pilot.data.Vertical

import dji.open.pilot.base.manager.OpenLocation
import dji.open.pilot.base.manager.ar.ARFontGravity
import dji.open.pilot.base.manager.ar.ARIconOrthographicConfig
import dji.open.pilot.base.manager.ar.ARIconProjectionType
import dji.open.pilot.base.manager.ar.ARPointConfig
import dji.open.pilot.base.manager.ar.ARPointInfo
import dji.open.pilot.base.manager.ar.ARTextConfig
import dji.open.pilot.client.manager.ui.ARManager

/**
 * Trafic affiché comme points AR dans le Pilot : une configuration
 * pour les avions, une autre pour les drones (RID).
 *
 * La synchronisation des points est confiée à [PilotSync] ; ici, le
 * traducteur TrafficView → ARPointInfo et la préparation des
 * configurations (relecture, envoi, adoption provisoire).
 */
class ArTrafficLayer(
    private val context: Context,
    private val prefs: AppPrefs,
    ) {
    /**
     * A data class, so publish can compare a new value with the old one by equality.
     */
    data class Status(
        val configured: Boolean = false,
        /** Points actuellement matérialisés dans le Pilot. */
        val points: Int = 0,
        /** Points confirmés par les réponses du SDK. */
        val confirmed: Int = 0,
        /** Erreur en cours, décrite ; null sinon. */
        val error: String? = null,
        /** Erreur à signaler : toute erreur de préparation, et les
            erreurs de synchronisation hors simple requête. */
        val alert: Boolean = false,
        /** Erreur sans texte lisible. */
        val silent: Boolean = false,
        /** Objets à afficher. */
        val wanted: Int = 0,
        /** Objets sans altitude, exclus de l'affichage. */
        val noAltitude: Int = 0,
        /** Trafic présent mais aucun point : attente des icônes
            dans le Pilot. */
        val waitingIcons: Boolean = false,
        /** Points en simples sous-titres, sans icônes. */
        val withoutIcons: Boolean = false,
    )

    /**
     * Written only by publish.
     */
    var status: Status = Status()
        private set

    /**
     * Called with the new Status only when it differs from the previous one.
     */
    var onStatus: ((Status) -> Unit)? = null

    // -- Version présentée de la cible, de quoi construire et
    //    rafraîchir les ARPointInfo.

    private class Shot(
        val view: TrafficView,
        val lat: Double,
        val lon: Double,
        val alt: Double,
        val text: String,
    )

    /**
     * Keyed by target key. port.create reads this map with getValue, so render stores it before it
     * calls sync.render.
     */
    private var shots: Map<String, Shot> = emptyMap()

    // -- Configurations : relues d'abord ; si la lecture échoue, les
    //    ids d'un envoi non confirmé servent provisoirement.

    private var planeConfigId: String? = null
    /**
     * A null config id means the id is not known yet. isReady needs both ids, and a provisional id
     * counts.
     */
    private var ringConfigId: String? = null
    private var showText: Boolean = true
    private var withoutIcons: Boolean = false
    /**
     * Maps a configuration name to the id of an upload that got a Silent answer. It is used only
     * when a later query fails.
     */
    private val unconfirmedConfigs = HashMap<String, String>()
    /**
     * True while an id comes from unconfirmedConfigs. It is cleared by a successful query or by
     * the first Ok or Failed answer to a point upload.
     */
    private var provisional: Boolean = false
    /**
     * Set for a whole preparation chain (query, then uploads), so only one chain runs at a time.
     */
    private var preparing = false
    private var prepareError: PilotSync.Problem? = null
    /**
     * Bumped by useConfigs and reset. Callbacks capture it and return early when it has changed.
     */
    private var session = 0

    /** Trafic connu mais aucun point : attente des icônes dans le
        Pilot, comptée depuis le premier cycle sans elles. */
    private var waitingIcons: Boolean = false
    /**
     * Zero means the wait has not started. Only reset clears it, so once 30 s without icons have
     * elapsed, later cycles without icons count as past the wait at once.
     */
    private var iconWaitFromMs: Long = 0L
    private var wantedCount = 0
    private var noAltitudeCount = 0

    /**
     * Follows the current mode. It is used both to match query results and to name uploads, so a
     * mode switch makes the other pair invisible.
     */
    private val planeName get() = if (withoutIcons) PLANE_CONFIG_TEXT else PLANE_CONFIG
    private val ringName get() = if (withoutIcons) RING_CONFIG_TEXT else RING_CONFIG

    /** Démarre la synchronisation des points. */
    fun start() = sync.start()

    // --------------------------------------------------------------
    // Cycle public
    // --------------------------------------------------------------

    /**
     * Un cycle. [targets] : cibles à afficher ; [ownAltM] : altitude
     * propre, pour placer les cibles en hauteur ; [iconsInPilot] :
     * icônes présentes dans le Pilot.
     */
    fun render(targets: List<TrafficView>, ownAltM: Double?, iconsInPilot: Boolean) {
        // Sans icônes dans le Pilot, on attend un temps avant de passer
        // aux configurations en simples sous-titres.
        val wait = !iconsInPilot && !iconWaitOver()
        // withoutIcons equal to iconsInPilot means the current pair does not fit. For example,
        // from the start state (false) with no icons and the wait over, this switches to
        // text-only; when icons come back (true == true), it switches back.
        if (!wait && withoutIcons == iconsInPilot) useConfigs(withIcons = iconsInPilot)
        // In text-only mode the subtitle is the only thing drawn, so it is shown whatever the
        // preference says.
        showText = prefs.arTextEnabled || withoutIcons
        val next = LinkedHashMap<String, Shot>()
        val wanted = mutableListOf<MapPlan.Wanted>()
        var noAlt = 0
        for (view in targets) {
            val t = view.target
            // Targets without a position are skipped. For a repeated key, only the first
            // occurrence is kept.
            val lat = t.lat ?: continue
            val lon = t.lon ?: continue
            if (next.containsKey(t.key)) continue
            // A null altitude excludes the target and counts it in noAltitude.
            val alt = Vertical.pointAltitude(view, ownAltM)
            if (alt == null) {
                noAlt++
                continue
            }
            val label = labelFor(view)
            next[t.key] = Shot(view, lat, lon, alt, label)
            // The third argument holds every value the point displays (position rounded to 5
            // decimals and to whole metres, label, alarm, text flag). Any visible change therefore
            // gives a different string.
            wanted.add(
                MapPlan.Wanted(
                    t.key,
                    // Drone = configuration bague ; avion = configuration avion.
                    MapPlan.Look(if (t.kind == TrafficKind.RID) RING_CONFIG else PLANE_CONFIG, null, 0),
                    "%.5f,%.5f,%.0f,%s,%d,%s".format(
                        lat, lon, alt, label, view.alarm, if (showText) "T" else "-",
                    ),
                ),
            )
        }
        // Counted even while waiting, so Status shows how many targets are being held back.
        wantedCount = next.size
        noAltitudeCount = noAlt
        // During the icon wait, all points are removed, but the counts are still published.
        if (wait) {
            // En attente des icônes : aucun point, et on le signale.
            waitingIcons = true
            shots = emptyMap()
            sync.clear()
            publish()
            return
        }
        waitingIcons = false
        shots = next
        // Until both ids are known, no points are sent. The shots are kept so the next ready cycle
        // can use them.
        if (!isReady()) {
            prepare()
            publish()
            return
        }
        // Configurations provisoires : relues jusqu'à confirmation.
        if (provisional) prepare()
        sync.render(wanted)
        publish()
    }

    /** Tout retirer ; les configurations restent. */
    fun clear() {
        shots = emptyMap()
        wantedCount = 0
        noAltitudeCount = 0
        waitingIcons = false
        sync.clear()
        publish()
    }

    /** Vrai une fois l'attente des icônes écoulée. */
    private fun iconWaitOver(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (iconWaitFromMs == 0L) iconWaitFromMs = now
        return now - iconWaitFromMs >= ICON_WAIT_MS
    }

    /** Change de paire de configurations et repart de zéro. */
    private fun useConfigs(withIcons: Boolean) {
        withoutIcons = !withIcons
        session++
        preparing = false
        prepareNotBeforeMs = 0L
        prepareError = null
        planeConfigId = null
        ringConfigId = null
        unconfirmedConfigs.clear()
        provisional = false
        sync.clear()
        PilotCalls.event(
            "AR",
            if (withIcons) "icons in Pilot: usual configurations"
            else "icons not in Pilot: text-only points",
        )
    }

    /** Remise à zéro complète : les ARPointInfo de la session
     *  précédente ne servent plus. */
    fun reset() {
        session++
        sync.reset()
        infos.clear()
        givenIds.clear()
        known.clear()
        shots = emptyMap()
        planeConfigId = null
        ringConfigId = null
        unconfirmedConfigs.clear()
        provisional = false
        preparing = false
        prepareNotBeforeMs = 0L
        prepareError = null
        wantedCount = 0
        noAltitudeCount = 0
        iconWaitFromMs = 0L
        waitingIcons = false
        withoutIcons = false
        publish()
    }

    // --------------------------------------------------------------
    // Préparation des configurations AR
    // --------------------------------------------------------------

    /** Relit les configurations en place, puis envoie celles qui
     *  manquent. */
    private fun prepare() {
        // Returns while a chain is in flight or while the back-off delay set by a failure or by
        // the provisional recheck is still running.
        if (preparing || SystemClock.elapsedRealtime() < prepareNotBeforeMs) return
        preparing = true
        val mine = session
        // On success, configs are matched by the current mode's names. Blank ids are skipped, and
        // when a name appears twice, the later entry wins.
        val call = PilotCalls.param(QUERY_CONFIG, timeoutMs = QUERY_MS) { configs: List<ARPointConfig>?,
        result: PilotCalls.Answer ->
            if (mine != session) return@param
            if (result.isOk) {
                var plane: String? = null
                var ring: String? = null
                for (item in configs.orEmpty()) {
                    val configId = item.id?.takeIf(String::isNotBlank) ?: continue
                    when (item.name) {
                        planeName -> plane = configId
                        ringName -> ring = configId
                    }
                }
                // Des ids provisoires que la relecture ne retrouve pas
                // sont oubliés, avec les points tracés d'après eux.
                if (provisional) {
                    provisional = false
                    if (plane != planeConfigId || ring != ringConfigId) {
                        planeConfigId = null
                        ringConfigId = null
                        sync.clear()
                    }
                }
                // Les ids relus remplacent les connus ; les absents
                // seront envoyés.
                plane?.let { planeConfigId = it }
                ring?.let { ringConfigId = it }
                unconfirmedConfigs.clear()
            } else {
                // Lecture échouée : ids d'un envoi non confirmé, à titre
                // provisoire.
                if (planeConfigId == null) {
                    unconfirmedConfigs[planeName]?.let { planeConfigId = it; provisional = true }
                }
                if (ringConfigId == null) {
                    unconfirmedConfigs[ringName]?.let { ringConfigId = it; provisional = true }
                }
            }
            // Runs after a successful query and after a failed one alike. preparing stays true
            // until uploadMissing finishes or prepareFailed runs.
            uploadMissing(mine)
        }
        // A synchronous exception is handed to call instead of escaping into render.
        try {
            ARManager.getInstance().queryARPointConfig(call)
        } catch (e: Exception) {
            call.thrown(e)
        }
    }

    /** Adopte un id non confirmé, à titre provisoire. */
    private fun adoptUnconfirmed(store: () -> Unit) {
        store()
        provisional = true
    }

    /** Envoie la première configuration manquante ; une fois les deux
     *  en place, la préparation est terminée. [my] = session de
     *  l'appel, les réponses d'une autre session sont ignorées. */
    private fun uploadMissing(my: Int) {
        val plane = planeConfigId
        if (plane == null) {
            upload(my, planeName, if (withoutIcons) null else IconAssets.AR_TARGET) { id -> planeConfigId = id }
            return
        }
        val ring = ringConfigId
        if (ring == null) {
            upload(my, ringName, if (withoutIcons) null else IconAssets.AR_RING) { id -> ringConfigId = id }
            return
        }
        // Read before publish, so the event is logged only on the transition to ready.
        val wasConfigured = status.configured
        preparing = false
        prepareError = null
        // Ids provisoires : relecture prévue plus tard.
        if (provisional) prepareNotBeforeMs = SystemClock.elapsedRealtime() + PROVISIONAL_RECHECK_MS
        if (!wasConfigured) {
            PilotCalls.event("AR", if (provisional) "configurations assumed" else "configurations ready")
        }
        publish()
    }

    /**
     * Text is on in every configuration. An orthographic icon is added only when an icon file is
     * given; otherwise the projection is NONE.
     */
    private fun upload(my: Int, name: String, icon: String?, store: (String) -> Unit) {
        val builder = ARPointConfig.Builder.builder()
            .withName(name)
            .withUseText(true)
        if (icon != null) {
            // Icône orthographique de taille fixe, en px.
            builder
                .withArProjectionType(ARIconProjectionType.ORTHOGRAPHIC)
                .withIconOrthographicConfig(
                    ARIconOrthographicConfig.Builder.builder()
                        .withSize(ICON_SIZE_PX)
                        .withIconFileName(icon)
                        .build(),
                )
        } else {
            builder.withArProjectionType(ARIconProjectionType.NONE)
        }
        val config = builder
            .withTextConfig(
                ARTextConfig.Builder.builder()
                    .withTextSize(TEXT_SIZE)
                    .withFontGravity(ARFontGravity.BOTTOM)
                    .withShadow(true)
                    .withBackgroundColor(TEXT_BACKGROUND)
                    .build(),
            )
            .build()
        // The SDK's id is preferred, with the id of the uploaded object as the fallback.
        val call = PilotCalls.param(UPLOAD_CONFIG, name, timeoutMs = CONFIG_MS) { id: String?,
        result: PilotCalls.Answer ->
            if (my != session) return@param
            // Id rendu par le SDK, sinon celui de l'objet envoyé.
            val usableId = (id?.takeIf(String::isNotBlank) ?: config.id).also { value ->
                if (!result.isOk) {
                    // Sans réponse, l'id de l'objet envoyé est retenu
                    // comme candidat non confirmé.
                    if (result == PilotCalls.Answer.Silent) {
                        // Only a Silent answer records a candidate. A Failed answer records
                        // nothing and passes its label as the problem text.
                        config.id?.takeIf(String::isNotBlank)?.let {
                            unconfirmedConfigs[name] = it
                        }
                    }
                    prepareFailed(
                        PilotSync.Problem(
                            UPLOAD_CONFIG,
                            (result as? PilotCalls.Answer.Failed)?.label,
                        ),
                    )
                    return@param
                }
            }
            // Success without any usable id is treated as a failure.
            if (usableId.isNullOrBlank()) {
                prepareFailed(PilotSync.Problem(UPLOAD_CONFIG, "no id"))
                return@param
            }
            // Stores the id, then continues the chain with the next missing configuration.
            store(usableId)
            uploadMissing(my)
        }
        try {
            ARManager.getInstance().uploadARPointConfig(config, call)
        } catch (e: Exception) {
            call.thrown(e)
        }
    }

    /** Pas de nouvelle préparation avant cet instant. */
    private var prepareNotBeforeMs: Long = 0L

    /**
     * render keeps calling prepare while not ready, and this delay spaces out those retries to 10
     * s.
     */
    private fun prepareFailed(problem: PilotSync.Problem) {
        preparing = false
        prepareError = problem
        prepareNotBeforeMs = SystemClock.elapsedRealtime() + PREPARE_RETRY_MS
        publish()
    }

    fun isReady(): Boolean =
        planeConfigId != null && ringConfigId != null

    // --------------------------------------------------------------
    // Publication
    // --------------------------------------------------------------

    private fun publish() {
        // A preparation error takes precedence over the sync problem. silent marks a failure whose
        // text is null.
        val synced = sync.status
        val failure = prepareError ?: synced.problem
        val next = Status(
            configured = isReady(),
            points = synced.shown,
            confirmed = synced.confirmed,
            error = failure?.let { PilotCalls.describe(context, it.call, it.text) },
            // Une erreur de préparation est toujours signalée ; une
            // erreur de synchronisation, sauf sur simple requête.
            alert = prepareError != null || (failure != null && !synced.queryOnly),
            silent = failure != null && failure.text == null,
            wanted = wantedCount,
            noAltitude = noAltitudeCount,
            waitingIcons = waitingIcons,
            withoutIcons = withoutIcons,
        )
        if (next == status) return
        status = next
        onStatus?.invoke(next)
    }

    /** Réponse à un envoi de points : confirme ou invalide les
     *  configurations provisoires. */
    private fun pointsAnswered(out: PilotSync.Outcome) {
        if (!provisional) return
        when (out) {
            PilotSync.Outcome.Ok -> {
                provisional = false
                unconfirmedConfigs.clear()
            }
            is PilotSync.Outcome.Failed -> {
                provisional = false
                unconfirmedConfigs.clear()
                planeConfigId = null
                ringConfigId = null
                prepareNotBeforeMs = SystemClock.elapsedRealtime() + PREPARE_RETRY_MS
            }
            is PilotSync.Outcome.Silent, is PilotSync.Outcome.Sent -> {}
        }
    }

    // --------------------------------------------------------------
    // Traducteur SDK
    // --------------------------------------------------------------

    private val infos = HashMap<Int, ARPointInfo>()
    private var nextHandle = 1
    private val port: PilotSync.Port = object : PilotSync.Port {
        override fun create(wanted: MapPlan.Wanted): Int {
            // Throws if the key is absent from shots. The config id is chosen by kind, like the
            // look in render.
            val shot = shots.getValue(wanted.key)
            val view = shot.view
            val color = colorFor(view)
            val info = ARPointInfo.Builder.builder()
                .withConfigId((if (view.target.kind == TrafficKind.RID) ringConfigId else planeConfigId) ?: "")
                .withName(NAME_PREFIX + wanted.key)
                .withLocation(OpenLocation(shot.lat, shot.lon, shot.alt))
                .withText(shot.text)
                .withTextColor(color)
                .withIconColor(color)
                .withVisible(true)
                .withIconVisible(true)
                .withTextVisible(showText)
                .withShowEdgeGuide(EDGE_GUIDE)
                .build()
            val handle = nextHandle++
            infos[handle] = info
            return handle
        }

        // Changes the stored object in place and leaves its config id unchanged. An unknown handle
        // or key is ignored.
        override fun refresh(handle: Int, wanted: MapPlan.Wanted) {
            val info = infos[handle] ?: return
            val shot = shots[wanted.key] ?: return
            val color = colorFor(shot.view)
            info.location = OpenLocation(shot.lat, shot.lon, shot.alt)
            info.text = shot.text
            info.textColor = color
            info.iconColor = color
            info.isTextVisible = showText
            info.isShowEdgeGuide = EDGE_GUIDE
        }

        // The id returned by the SDK on upload takes precedence over the object's own id.
        override fun idOf(handle: Int): String? = givenIds[handle] ?: infos[handle]?.id

        // The info is moved into known so that removeIds can still delete it later.
        override fun discard(handle: Int) {
            // L'id reste connu, pour un retrait ultérieur par removeIds.
            val id = idOf(handle)
            givenIds.remove(handle)
            val info = infos.remove(handle) ?: return
            if (!id.isNullOrEmpty()) known[id] = info
        }

        override fun add(handles: List<Int>, done: (PilotSync.Outcome) -> Unit) {
            val manager = ARManager.getInstance()
            // Handles discarded in the meantime are filtered out. Each outcome passes through
            // pointsAnswered first, so point uploads are what settle provisional configurations.
            PilotCalls.each(handles.filter(infos::containsKey), UPLOAD, { out: PilotSync.Outcome ->
                pointsAnswered(out)
                done(out)
            }) { handle, onDone ->
                val info = infos.getValue(handle)
                val call = PilotCalls.param(UPLOAD, shortName(info)) { assigned: String?,
                answer: PilotCalls.Answer ->
                    if (answer.isOk && !assigned.isNullOrBlank() && assigned != info.id &&
                        infos.containsKey(handle)
                    ) {
                        givenIds[handle] = assigned
                    }
                    onDone(answer)
                }
                try {
                    manager.uploadARPointInfo(info, call)
                } catch (e: Exception) {
                    call.thrown(e)
                }
            }
        }

        override fun update(handles: List<Int>, done: (PilotSync.Outcome) -> Unit) {
            val manager = ARManager.getInstance()
            // Handles no longer present in infos are dropped silently.
            PilotCalls.each(handles.mapNotNull(infos::get), UPDATE, done) { info, onDone ->
                val call = PilotCalls.completion(UPDATE, shortName(info), done = onDone)
                try {
                    manager.updateARPointInfo(info, call)
                } catch (e: Exception) {
                    call.thrown(e)
                }
            }
        }

        override fun removeIds(ids: List<String>, done: (PilotSync.Outcome) -> Unit) {
            val manager = ARManager.getInstance()
            // Only ids found in known can be deleted. Because known holds at most 64 entries,
            // older ids are dropped from the call.
            PilotCalls.each(ids.mapNotNull(known::get), DELETE, done) { info, onDone ->
                val call = PilotCalls.completion(DELETE, shortName(info), done = onDone)
                try {
                    manager.deleteARPointInfo(info, call)
                } catch (e: Exception) {
                    call.thrown(e)
                }
            }
        }

        // On success every remote point becomes a Remote, including points of other layers. Only
        // this layer's prefixed points are stored in known. On failure the list is null.
        override fun query(done: (List<MapPlan.Remote>?, PilotSync.Outcome) -> Unit) {
            val call = PilotCalls.param(QUERY, timeoutMs = QUERY_MS) {
                    points: List<ARPointInfo>?, answer: PilotCalls.Answer ->
                val remote = if (answer.isOk) {
                    (points ?: emptyList()).map { p ->
                        val id = p.id.orEmpty()
                        // Seuls les points de cette couche sont retenus.
                        if (id.isNotEmpty() && p.name?.startsWith(NAME_PREFIX) == true) {
                            known[id] = p
                        }
                        MapPlan.Remote(id, p.name)
                    }
                } else {
                    null
                }
                done(remote, answer.outcome(QUERY))
            }
            try {
                ARManager.getInstance().queryARPointInfo(call)
            } catch (e: Exception) {
                call.thrown(e)
            }
        }
    }

    /**
     * Maps a handle to the id the SDK assigned on upload, when that id differs from the info's own
     * id.
     */
    private val givenIds = HashMap<Int, String>()

    /** Mémoire bornée des points connus (id → objet complet), pour
     *  les retirer par removeIds. */
    private val known = KnownInfos()

    // -- Mécanique de synchronisation des points.

    private val sync: PilotSync = PilotSync(
        port = port,
        prefix = NAME_PREFIX,
        clock = { SystemClock.elapsedRealtime() },
        onChange = { publish() },
    )

    /**
     * The name without the prefix, used to label SDK calls.
     */
    private fun shortName(info: ARPointInfo): String =
        (info.name ?: "").removePrefix(NAME_PREFIX)

    // --------------------------------------------------------------
    // Apariencia y textos
    // --------------------------------------------------------------

    private fun labelFor(view: TrafficView): String = buildString {
        if (view.isCompany) append(Labels.companyTag(context)).append(' ')
        append(view.target.label)
        view.distM?.let {
            append(' ').append(Geo.formatDistance(it))
            // Rumbo hacia el objetivo, en 8 puntos cardinales.
            view.bearingDeg?.let { brg -> append(' ').append(Geo.compass8(brg)) }
        }
        append(' ').append(Labels.vertical(view))
        if (view.target.emergency) append(" !")
    }

    companion object {
        /** Prefijo del nombre de todos los puntos propios. */
        const val NAME_PREFIX = "traffic:"

        // Deux paires de configurations : avec icône, et en simples
        // sous-titres quand le Pilot n'a pas les icônes.
        private const val PLANE_CONFIG = "volantisops_traffic_aircraft_v1"
        private const val RING_CONFIG = "volantisops_traffic_drone_v1"
        private const val PLANE_CONFIG_TEXT = "volantisops_traffic_aircraft_text_v1"
        private const val RING_CONFIG_TEXT = "volantisops_traffic_drone_text_v1"

        const val COMPANY_COLOR: Int = 0xFF42A5F5.toInt()

        private const val ICON_SIZE_PX = 44f
        /** Attente des icônes avant de passer en simples sous-titres. */
        private const val ICON_WAIT_MS = 30_000L
        private const val EDGE_GUIDE = true

        private const val TEXT_SIZE = 14f
        private const val TEXT_BACKGROUND: Int = 0x99141414.toInt()

        // Noms des appels SDK.
        private const val UPLOAD = "uploadARPointInfo"
        private const val UPDATE = "updateARPointInfo"
        private const val DELETE = "deleteARPointInfo"
        private const val QUERY = "queryARPointInfo"
        private const val UPLOAD_CONFIG = "uploadARPointConfig"
        private const val QUERY_CONFIG = "queryARPointConfig"
        /** Délais des appels SDK (ms). */
        private const val QUERY_MS = 4000L
        private const val CONFIG_MS = 8000L

        /** Délai avant une nouvelle préparation après un échec. */
        private const val PREPARE_RETRY_MS = 10_000L
        /** Délai avant la relecture de configurations provisoires. */
        private const val PROVISIONAL_RECHECK_MS = 30_000L

        /**
         * The company colour overrides alarm levels below 3. For example, a company target at
         * alarm 2 gets COMPANY_COLOR, while at alarm 3 it gets levelColor(3).
         */
        fun colorFor(view: TrafficView): Int = when {
            view.isCompany && view.alarm < 3 -> COMPANY_COLOR
            else -> levelColor(view.alarm)
        }

        /** Couleur par niveau d'alarme. */
        fun levelColor(alarm: Int): Int = when (alarm) {
            1 -> 0xFFFFC107.toInt()
            2 -> 0xFFFF8100.toInt()
            3 -> 0xFFD54941.toInt()
            else -> 0xFFE3EAF0.toInt()
        }
    }
}
