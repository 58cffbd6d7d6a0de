package ch.dravalix.volantisops.pilot.pilot

/**
 * Dà il testo delle parole che finiscono a schermo.
 */
interface OpsWords {

    /**
     * Il testo di [word], con gli argomenti [args].
     */
    fun say(word: OpsWord, vararg args: Any?): String
}
