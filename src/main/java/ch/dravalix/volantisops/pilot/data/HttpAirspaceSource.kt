/*
 * Fetches the airspace around a point from the plugin API and turns the JSON into the Airspace
 * model. read builds the query with params, lets the shared VolantisApi run the GET and the
 * isAirspace shape check, then parses. A parse failure after that check surfaces as
 * LinkError.NOT_STATUS.
 */
package ch.dravalix.volantisops.pilot.data

/**
 * `GET /api/plugin/airspace` over the shared [VolantisApi], with the radius and the
 * point count clamped to the ranges below.
 */
class HttpAirspaceSource(private val api: VolantisApi) : AirspaceSource {

    override fun read(token: String, q: AirspaceQuery): Airspace {
        val json = api.getJson(
            "/api/plugin/airspace",
            params(q),
            token,
            AirspaceParser::isAirspace,
        )
        return try {
            AirspaceParser.parse(json)
        } catch (e: Exception) {
            // Passed the shape check but doesn't parse into the model.
            throw StatusException(LinkError.NOT_STATUS)
        }
    }

    companion object {
        const val MIN_RADIUS_M = 200
        const val MAX_RADIUS_M = 30_000
        const val MIN_POINTS = 200
        const val MAX_POINTS = 20_000
        const val DEFAULT_POINTS = 4_000

        fun params(q: AirspaceQuery): List<Pair<String, String>> = ArrayList<Pair<String, String>>(4).apply {
            add("lat" to VolantisApi.number(q.lat, 6))
            add("lon" to VolantisApi.number(q.lon, 6))
            // Out-of-range radii are pulled to the nearest bound rather than refused: 50 is sent
            // as 200, and 50_000 as 30000.
            add("radius_m" to q.radiusM.coerceIn(MIN_RADIUS_M, MAX_RADIUS_M).toString())
            q.maxPoints?.let { add("max_points" to it.coerceIn(MIN_POINTS, MAX_POINTS).toString()) }
        }
    }
}
