/*
 * Fetches the flight plans offered to the pilot and parses them into FlightPlans. read sends the
 * query from params through VolantisApi with the isPlans shape check. A parse failure after that
 * check becomes LinkError.NOT_STATUS.
 */
package ch.dravalix.volantisops.pilot.data

/**
 * `GET /api/plugin/flight-plans` over the shared [VolantisApi]. The position and the
 * drone serial are sent only when they are valid.
 */
class HttpPlansSource(private val api: VolantisApi) : PlansSource {

    override fun read(token: String, q: PlansQuery): FlightPlans {
        val json = api.getJson(
            "/api/plugin/flight-plans",
            params(q),
            token,
            PlansParser::isPlans,
        )
        return try {
            PlansParser.parse(json)
        } catch (e: Exception) {
            // Passed the shape check but doesn't parse into the model.
            throw StatusException(LinkError.NOT_STATUS)
        }
    }

    companion object {
        fun params(q: PlansQuery): List<Pair<String, String>> = ArrayList<Pair<String, String>>(3).apply {
            // lat and lon are added together or not at all: a missing position, or one that
            // StatusRequest.validPosition rejects, sends neither.
            q.position
                ?.takeIf { StatusRequest.validPosition(it.lat, it.lon) }
                ?.let {
                    add("lat" to VolantisApi.number(it.lat, 6))
                    add("lon" to VolantisApi.number(it.lon, 6))
                }
            serial(q.serial)?.let { add("drone_sn" to it) }
        }

        // 6 to 40 letters, digits, dots, underscores or dashes.
        private val SERIAL = Regex("""^[A-Za-z0-9._-]{6,40}$""")
        fun serial(raw: String?): String? {
            // Trimming comes first, so " AB-123.x " is sent as AB-123.x. "abc" or a blank string
            // fails the pattern and yields null, which leaves drone_sn out.
            val s = raw?.trim() ?: return null
            return s.takeIf { SERIAL.matches(it) }
        }
    }
}
