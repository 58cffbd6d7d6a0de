/*
 * Turns the traffic markers the controller wants and the ones it believes are displayed into plain
 * data decisions, with no map SDK involved. look chooses an icon by name or falls back to a text
 * label, and diff compares those looks and signatures key by key to produce lists of keys to
 * remove, add or update. A key listed in both remove and add stands for a recreation. reconcile
 * separately compares the controller's key-to-remote-id map with the remote collection to find
 * dangling references and unreferenced marker ids.
 */
package ch.dravalix.volantisops.pilot.pilot

import ch.dravalix.volantisops.pilot.data.TrafficKind

/**
 * Planer PUR d'affichage TCAS — zéro SDK, zéro Android : l'état observé de la carte s'y reflète
 * sous forme de données, et tout ce qui ressemble à un diff de carte est testable sans carte.
 *
 * Règle : on ne RECRÉE une entité que si son APPARENCE (icône + texte + niveau + compagnie) a
 *         changé ; autrement on la POUSSE en place (UPDATE).
 */
object MapPlan {

    /** Apparence d'un marqueur. [text] non null = étiquette seule ; sinon [icon] (marqueur normal
     *  ou, en compagnie, icône de compagnie). [alarm] = niveau de menace de l'étiquette (0..3). */
    data class Look(val icon: String?, val text: String?, val alarm: Int, val company: Boolean = false)

    /** Apparence DÉSIRÉE d'une cible + sa SIGNATURE (tout le reste qui la rend :
     *  un changement de signature pousse l'entité SANS la recréer). */
    data class Wanted(val key: String, val look: Look, val signature: String)

    /** Apparence AFFICHÉE (ce que l'entité a, état précédent du contrôleur). */
    data class Shown(val look: Look, val signature: String)

    /**
     * -------- Entité carte ↔ type --------
     * Icône selon le type [kind] (ou icône de compagnie si [company]) et le niveau [alarm]. Si
     * [labelsOnly] est demandé ou si l'icône n'est pas disponible ([available]), le marqueur
     * s'affiche en ÉTIQUETTE seule ([text], « ? » si vide) avec le niveau borné à 0..3.
     */
    fun look(
        kind: TrafficKind, alarm: Int, text: String, labelsOnly: Boolean,
        company: Boolean = false,
        available: (String) -> Boolean,
    ): Look {
        /**
         * The icon name is resolved first because availability is checked by that name. A company
         * marker takes the company icon whatever its kind.
         */
        val icon = if (company) IconCatalog.companyIcon(alarm) else IconCatalog.mapIcon(kind, alarm)
        /**
         * Here alarm only feeds the icon lookup, so the Look stores 0 and company false. Two icon
         * looks are therefore equal exactly when their icon names are.
         */
        if (!labelsOnly && available(icon)) return Look(icon = icon, text = null, alarm = 0)
        /**
         * Example: alarm 5 with blank text gives Look(null, "?", 3, company), and alarm -1 is
         * stored as 0.
         */
        return Look(icon = null, text = text.ifBlank { "?" }, alarm = alarm.coerceIn(0, 3), company = company)
    }

    data class Diff(val remove: List<String>, val add: List<String>, val update: List<String>) {
        /** Clean = rien à faire (idempotent). */
        val isEmpty: Boolean get() = remove.isEmpty() && add.isEmpty() && update.isEmpty()
    }

    /** Le diff de carte, PUR : par clé (ordre de [wanted], désirée sans doublon). Jamais trouvée
     *  → ADD. Apparence ≠ affichée → REMOVE+ADD ; sinon signature seule change → UPDATE (push,
     *  pas de recréation). Trouvée, non désirée → REMOVE. */
    fun diff(shown: Map<String, Shown>, wanted: List<Wanted>): Diff {
        val remove = mutableListOf<String>()
        val add = mutableListOf<String>()
        val update = mutableListOf<String>()
        // Tracks wanted keys already handled, both to skip duplicates and to find shown keys that
        // are no longer wanted.
        val seen = HashSet<String>()
        for (w in wanted) {
            if (!seen.add(w.key)) continue   // clé dupliquée : la 1re occurrence gagne
            val s = shown[w.key]
            when {
                s == null -> add.add(w.key)
                s.look != w.look -> { remove.add(w.key); add.add(w.key) }   // apparence → recréation
                s.signature != w.signature -> update.add(w.key)             // données seules → PUSH
                else -> Unit                                                // clean
            }
        }
        // Stale keys are appended after any recreation removals, in the map's iteration order.
        // Example: shown {a, b} and wanted [a with the same look but a new signature, c] give
        // remove [b], add [c], update [a].
        for (k in shown.keys) if (k !in seen) remove.add(k)
        return Diff(remove, add, update)
    }

    /** Une ligne de la collection distante (lecture seule). */
    data class Remote(val id: String, val name: String?)

    /**
     * -------- Réconciliation d'état --------
     * Le contrôleur garde l'id distant de chaque marqueur affiché. [lost] = références qui
     * pointent dans le vide (id absent de la collection), [orphans] = nos marqueurs (nom au
     * [prefix] donné) présents dans la collection mais non référencés.
     */
    data class Reconcile(val lost: List<String>, val orphans: List<String>) {
        val isClean: Boolean get() = lost.isEmpty() && orphans.isEmpty()
    }

    /** [shown] = clé → id distant que le contrôleur croit afficher ; [remote] = la collection
     *  (id + nom) ; [prefix] = préfixe de nos noms de marqueurs. */
    fun reconcile(shown: Map<String, String>, remote: List<Remote>, prefix: String): Reconcile {
        val remoteIds = remote.mapTo(HashSet()) { it.id }
        val referenced = shown.values.toHashSet()
        // The lost list holds controller keys, not remote ids.
        val lost = shown.filterValues { it !in remoteIds }.keys.toList()
        // Entries with a null name or without the prefix never count as orphans, even when
        // unreferenced. A duplicated remote id is listed once per occurrence.
        val orphans = remote
            .filter { it.name?.startsWith(prefix) == true && it.id !in referenced }
            .map { it.id }
        return Reconcile(lost, orphans)
    }
}
