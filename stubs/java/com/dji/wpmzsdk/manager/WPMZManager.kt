/*
 * Stand-in for the drone SDK's WPMZ manager, written from the project's callers. It writes a KMZ:
 * a zip holding "wpmz/waylines.wpml", an XML document with the mission's times and settings as
 * attributes and one wayline of the template's waypoints and action groups. JNIWPMZManager reads
 * it back. A KML converts by taking the lon,lat[,alt] tuples of its <coordinates> as waypoints.
 */
package com.dji.wpmzsdk.manager

import android.content.Context
import com.dji.wpmzsdk.common.data.HeightMode
import dji.sdk.wpmz.jni.JNIWPMZManager
import dji.sdk.wpmz.value.mission.KMZInfo
import dji.sdk.wpmz.value.mission.WaylineLocationCoordinate2D
import dji.sdk.wpmz.value.mission.WaylineMission
import dji.sdk.wpmz.value.mission.WaylineMissionConfig
import dji.sdk.wpmz.value.mission.WaylineTemplate
import dji.sdk.wpmz.value.mission.WaylineWaylinesParseInfo
import dji.sdk.wpmz.value.mission.WaylineWaypoint
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class WPMZManager private constructor() {

    /** The context given to init, kept for a run to read back. */
    var context: Context? = null
        private set

    fun init(context: Context) {
        this.context = context
    }

    fun generateKMZFile(path: String, mission: WaylineMission, config: WaylineMissionConfig, template: WaylineTemplate) {
        write(
            path,
            "createTime=\"${mission.createTime}\" updateTime=\"${mission.updateTime}\" " +
                "finishAction=\"${config.finishAction}\" exitOnRCLost=\"${config.exitOnRCLostAction}\" " +
                "globalSpeed=\"${config.globalTransitionalSpeed}\"",
            template,
        )
    }

    /** An unreadable file gives no waylines. */
    fun getKMZInfo(path: String): KMZInfo =
        KMZInfo(JNIWPMZManager.getWaylines(path, null) ?: WaylineWaylinesParseInfo(emptyList()))

    /** False when the KML cannot be read or has no coordinates. */
    fun transKMLtoKMZ(kmlPath: String, kmzPath: String, heightMode: HeightMode): Boolean {
        val kml = File(kmlPath).takeIf { it.isFile }?.readText() ?: return false
        val tuples = Regex("<(?:\\w+:)?coordinates[^>]*>([^<]*)<").findAll(kml)
            .flatMap { it.groupValues[1].trim().split(Regex("\\s+")) }
            .mapNotNull { tuple -> tuple.split(",").map { it.toDoubleOrNull() ?: return@mapNotNull null }.takeIf { it.size >= 2 } }
            .toList()
        if (tuples.isEmpty()) return false
        val waypoints = tuples.mapIndexed { index, tuple ->
            WaylineWaypoint().apply {
                waypointIndex = index
                location = WaylineLocationCoordinate2D(tuple[1], tuple[0])
                height = tuple.getOrElse(2) { 0.0 }
            }
        }
        write(kmzPath, "heightMode=\"$heightMode\"", WaylineTemplate(waypoints, emptyList()))
        return true
    }

    private fun write(path: String, attributes: String, template: WaylineTemplate) {
        val xml = buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<waylines $attributes>\n  <wayline id=\"0\">\n")
            template.waypoints.forEach { w ->
                append("    <waypoint index=\"${w.waypointIndex}\" latitude=\"${w.location?.latitude}\" ")
                append("longitude=\"${w.location?.longitude}\" height=\"${w.height}\" speed=\"${w.speed}\" ")
                append("gimbalPitch=\"${w.gimbalPitchAngle}\"")
                w.yawParam?.let { append(" yawMode=\"${it.yawMode}\"") }
                append("/>\n")
            }
            template.actionGroups.forEach { group ->
                append("    <actionGroup id=\"${group.groupId}\" start=\"${group.startIndex}\" end=\"${group.endIndex}\">\n")
                group.actions.forEachIndexed { index, action ->
                    append("      <action id=\"$index\" type=\"${action.actionType}\" value=\"${action.actionValue}\"/>\n")
                }
                append("    </actionGroup>\n")
            }
            append("  </wayline>\n</waylines>\n")
        }
        ZipOutputStream(FileOutputStream(path)).use { zip ->
            zip.putNextEntry(ZipEntry(JNIWPMZManager.WAYLINES_ENTRY))
            zip.write(xml.toByteArray(Charsets.UTF_8))
            zip.closeEntry()
        }
    }

    companion object {
        private val instance = WPMZManager()

        @JvmStatic
        fun getInstance(): WPMZManager = instance
    }
}
