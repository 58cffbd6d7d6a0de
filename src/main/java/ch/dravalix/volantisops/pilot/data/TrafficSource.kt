package ch.dravalix.volantisops.pilot.data

import org.json.JSONException
import org.json.JSONObject

/**
 * Da dove viene la fotografia del traffico. La lettura blocca, e non si fa
 * sul thread UI.
 */
fun interface TrafficSource {
    /**
     * Il corpo grezzo della risposta.
     *
     * @throws StatusException se il collegamento non va
     */
    @Throws(StatusException::class, JSONException::class)
    fun read(token: String, query: StatusQuery): JSONObject
}
