/*
 * Stand-in for the drone SDK, written from the project's callers: wayline coordinates. The 3D one
 * has the JSON and byte forms the project's value classes nest it in (latitude, longitude, height;
 * 24 bytes).
 */
package dji.sdk.wpmz.value.mission

import dji.sdk.wpmz.jni.JNIProguardKeepTag
import dji.sdk.wpmz.value.ByteStream
import dji.sdk.wpmz.value.ByteStreamHelper
import dji.sdk.wpmz.value.base.DJIValue
import org.json.JSONObject

data class WaylineLocationCoordinate2D(var latitude: Double = 0.0, var longitude: Double = 0.0)

data class WaylineLocationCoordinate3D(
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var height: Double = 0.0,
) : DJIValue, JNIProguardKeepTag, ByteStream {

    override fun toJson(): JSONObject =
        JSONObject().put("latitude", latitude).put("longitude", longitude).put("height", height)

    override fun serializedLength(): Int = 24

    override fun toBytes(data: ByteArray, offset: Int): Int {
        val index = ByteStreamHelper.doubleToBytes(data, latitude, offset)
        return ByteStreamHelper.doubleToBytes(data, height, ByteStreamHelper.doubleToBytes(data, longitude, index))
    }

    override fun toBytes(): ByteArray = ByteArray(serializedLength()).also { toBytes(it, 0) }

    override fun fromBytes(data: ByteArray, offset: Int): Int {
        latitude = ByteStreamHelper.doubleFromBytes(data, offset).result
        longitude = ByteStreamHelper.doubleFromBytes(data, offset + 8).result
        height = ByteStreamHelper.doubleFromBytes(data, offset + 16).result
        return offset + 24
    }

    companion object {
        /** Null for text that is not JSON with the three numbers. */
        @JvmStatic
        fun fromJson(json: String): WaylineLocationCoordinate3D? = try {
            val jo = JSONObject(json)
            WaylineLocationCoordinate3D(jo.getDouble("latitude"), jo.getDouble("longitude"), jo.getDouble("height"))
        } catch (e: Exception) {
            null
        }
    }
}
