/*
 * Wraps the system clock as a callable source of epoch milliseconds.
 */
package ch.dravalix.volantisops.pilot.pilot

/** Orologio di sistema in millisecondi. */
internal object CurrentTimeMillis : Function0<Long> {
    override operator fun invoke(): Long {
        return System.currentTimeMillis()
    }
}
