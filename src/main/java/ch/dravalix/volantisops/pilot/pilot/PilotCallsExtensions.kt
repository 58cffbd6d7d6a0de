/*
 * Helpers: send runs an SDK call so an exception becomes a Failed answer, and outcome maps an
 * Answer to a PilotSync.Outcome named by call.
 */
package ch.dravalix.volantisops.pilot.pilot

/** Esegue la chiamata; un'eccezione va a [PilotCalls.Guarded.thrown]. */
fun <C : PilotCalls.Guarded> C.send(call: C.() -> Unit) {
    try {
        call()
    } catch (e: Exception) {
        thrown(e)
    }
}

/** Converte una risposta nell'esito di una sync. */
fun PilotCalls.Answer.outcome(call: String): PilotSync.Outcome = when (this) {
    PilotCalls.Answer.Ok -> PilotSync.Outcome.Ok
    is PilotCalls.Answer.Failed -> PilotSync.Outcome.Failed(call, label)
    PilotCalls.Answer.Silent -> PilotSync.Outcome.Silent(call)
}
