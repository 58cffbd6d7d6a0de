/*
 * Flips a two-position switch after limit failed reports in a row, while any successful report
 * clears the count. With the default limit of 2, two false reports toggle second.
 */
package ch.dravalix.volantisops.pilot.pilot

/**
 * Alterna fra due vie: [limit] intoppi di fila rovesciano la posizione;
 * un ciclo andato a buon fine azzera il conteggio degli intoppi.
 */
class TwoWays(private val limit: Int = 2) {

    var second = false
        private set

    private var troubles = 0

    fun report(ok: Boolean) {
        if (ok) {
            troubles = 0
        } else if (++troubles >= limit) {
            second = !second
            // After a flip the count restarts, so another limit failures are needed to flip back.
            troubles = 0
        }
    }

    fun reset() {
        second = false
        troubles = 0
    }
}
