/*
 * Stand-in for the drone SDK, written from the project's callers: the parts of a large-area split
 * that the project only carries along. They hold no field the project reads, so their JSON is an
 * empty object, their byte form is empty and all instances of one class are equal.
 */
package dji.sdk.wpmz.value.mission

import dji.sdk.wpmz.jni.JNIProguardKeepTag
import dji.sdk.wpmz.value.ByteStream
import dji.sdk.wpmz.value.base.DJIValue
import org.json.JSONObject

abstract class EmptyWpmzValue : DJIValue, JNIProguardKeepTag, ByteStream {
    override fun toJson(): JSONObject = JSONObject()
    override fun serializedLength(): Int = 0
    override fun toBytes(data: ByteArray, offset: Int): Int = offset
    override fun toBytes(): ByteArray = ByteArray(0)
    override fun fromBytes(data: ByteArray, offset: Int): Int = offset
    override fun equals(other: Any?): Boolean = other != null && other.javaClass == javaClass
    override fun hashCode(): Int = javaClass.name.hashCode()
    override fun toString(): String = toJson().toString()

    companion object {
        /** The new value for JSON object text, null for anything else. */
        internal fun <T> parse(json: String, create: () -> T): T? = try {
            JSONObject(json)
            create()
        } catch (e: Exception) {
            null
        }
    }
}

class LargeAreaAutoSplitParam : EmptyWpmzValue() {
    companion object {
        @JvmStatic
        fun fromJson(json: String): LargeAreaAutoSplitParam? = EmptyWpmzValue.parse(json, ::LargeAreaAutoSplitParam)
    }
}

class LargeAreaManualSplitParam : EmptyWpmzValue() {
    companion object {
        @JvmStatic
        fun fromJson(json: String): LargeAreaManualSplitParam? = EmptyWpmzValue.parse(json, ::LargeAreaManualSplitParam)
    }
}

class LargeAreaSubRegion : EmptyWpmzValue() {
    companion object {
        @JvmStatic
        fun fromJson(json: String): LargeAreaSubRegion? = EmptyWpmzValue.parse(json, ::LargeAreaSubRegion)
    }
}

class LargeAreaMergedRegionGroup : EmptyWpmzValue() {
    companion object {
        @JvmStatic
        fun fromJson(json: String): LargeAreaMergedRegionGroup? = EmptyWpmzValue.parse(json, ::LargeAreaMergedRegionGroup)
    }
}
