/*
 * Stand-in for the drone SDK's native WPMZ parser, written from the project's callers. It reads
 * the waylines document that WPMZManager writes ("wpmz/waylines.wpml" inside a KMZ zip): each
 * <wayline id> with its <actionGroup id start end> and their <action type value>.
 */
package dji.sdk.wpmz.jni

import dji.sdk.wpmz.value.mission.Wayline
import dji.sdk.wpmz.value.mission.WaylineActionGroup
import dji.sdk.wpmz.value.mission.WaylineActionInfo
import dji.sdk.wpmz.value.mission.WaylineActionType
import dji.sdk.wpmz.value.mission.WaylineWaylinesParseInfo
import org.w3c.dom.Element
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory

object JNIWPMZManager {
    const val WAYLINES_ENTRY = "wpmz/waylines.wpml"

    /**
     * Waylines of the KMZ at wpmzFilePath or, when that is no readable KMZ, of waylines.wpml in
     * the unpacked directory wpmzDirPath; null when neither can be read.
     */
    @JvmStatic
    fun getWaylines(wpmzFilePath: String, wpmzDirPath: String?): WaylineWaylinesParseInfo? {
        val document = readArchive(wpmzFilePath)
            ?: wpmzDirPath?.let { File(it, "waylines.wpml") }?.takeIf { it.isFile }?.readBytes()
            ?: return null
        return try {
            parse(document)
        } catch (e: Exception) {
            null
        }
    }

    private fun readArchive(path: String): ByteArray? = try {
        ZipFile(path).use { zip -> zip.getEntry(WAYLINES_ENTRY)?.let { entry -> zip.getInputStream(entry).use { it.readBytes() } } }
    } catch (e: IOException) {
        null
    }

    private fun Element.children(tag: String): List<Element> =
        getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }

    private fun Element.int(name: String): Int = getAttribute(name).toInt()

    private fun parse(document: ByteArray): WaylineWaylinesParseInfo {
        val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(document.inputStream()).documentElement
        val waylines = root.children("wayline").map { line ->
            val groups = line.children("actionGroup").map { group ->
                val actions = group.children("action").map { action ->
                    WaylineActionInfo().apply {
                        actionType = WaylineActionType.values().firstOrNull { it.name == action.getAttribute("type") }
                            ?: WaylineActionType.UNKNOWN
                        actionValue = action.int("value")
                    }
                }
                WaylineActionGroup(group.int("id"), group.int("start"), group.int("end"), actions)
            }
            Wayline(line.int("id"), groups)
        }
        return WaylineWaylinesParseInfo(waylines)
    }
}
