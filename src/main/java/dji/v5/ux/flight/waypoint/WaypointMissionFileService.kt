/*
 * Reads, converts and writes KMZ waypoint mission archives through the WPMZ manager singleton,
 * which initialize sets up with the application context. generate and writeWPML both go through
 * withReplacement. The new archive is built in a temporary file in the destination directory, and
 * validateArchive checks that it has the waylines entry. Only then is the temporary file renamed
 * over the target, and all of this runs under one lock shared by every instance.
 */
package dji.v5.ux.flight.waypoint

import android.content.Context
import android.system.Os
import com.dji.wpmzsdk.common.data.HeightMode
import com.dji.wpmzsdk.manager.WPMZManager
import dji.sdk.wpmz.value.mission.Wayline
import dji.sdk.wpmz.value.mission.WaylineActionType
import dji.v5.utils.common.LogUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.text.Charsets

class WaypointMissionFileService {

    fun initialize(context: Context) {
        WPMZManager.getInstance().init(context.applicationContext)
    }

    fun parseWaylines(path: String): List<Wayline> =
        WPMZManager.getInstance()
            .getKMZInfo(path)
            .waylineWaylinesParseInfo
            .waylines

    /**
     * Returns true as soon as any action in any group is a megaphone or searchlight; a wayline
     * with no action groups gives false.
     */
    fun containsSpecialActions(wayline: Wayline): Boolean =
        wayline.actionGroups.any { group ->
            group.actions.any {
                it.actionType == WaylineActionType.MEGAPHONE ||
                    it.actionType == WaylineActionType.SEARCHLIGHT
            }
        }

    fun convertKML(path: String, outputPath: String, heightMode: HeightMode): Boolean =
        WPMZManager.getInstance().transKMLtoKMZ(path, outputPath, heightMode)

    fun generate(
        path: String,
        settings: WaypointMissionSettings,
        drafts: List<WaypointDraft>,
    ) {
        // Empty drafts fail here with IllegalArgumentException, before any temporary file is
        // created.
        require(drafts.isNotEmpty()) { "At least one waypoint is required" }
        // Making the path absolute gives a relative name like "m.kmz" a non-null parentFile, which
        // withReplacement requires.
        val destination = File(path).absoluteFile
        destination.withReplacement {
            WPMZManager.getInstance().generateKMZFile(
                it.path,
                WaypointTemplateBuilder.createWaylineMission(),
                WaypointTemplateBuilder.createMissionConfig(settings),
                WaypointTemplateBuilder.createTemplate(drafts),
            )
            // Validation runs on the temporary file before the rename, so an archive without
            // waylines throws and the existing destination is left untouched.
            it.validateArchive()
        }
    }

    fun readWPML(path: String): String {
        ZipFile(path).use { zip ->
            val entry = zip.getEntry(WAYLINES_ENTRY)
                ?: throw IOException("KMZ is missing $WAYLINES_ENTRY")
            // Because use is inline, this return exits readWPML directly.
            return zip.getInputStream(entry).bufferedReader().use { it.readText() }
        }
    }

    fun writeWPML(path: String, content: String) {
        val destination = File(path).absoluteFile
        destination.withReplacement { replacement ->
            ZipFile(destination).use { sourceArchive ->
                require(sourceArchive.getEntry(WAYLINES_ENTRY) != null) {
                    "KMZ is missing $WAYLINES_ENTRY"
                }
                ZipOutputStream(
                    FileOutputStream(replacement).buffered()
                ).use { output ->
                    // Copy every entry, swapping in the new waylines content
                    sourceArchive.entries().asSequence().forEach { entry ->
                        val copy = ZipEntry(entry.name).apply {
                            time = entry.time
                            comment = entry.comment
                            extra = entry.extra
                        }
                        output.putNextEntry(copy)
                        // Only the waylines entry gets new bytes; every other entry is streamed
                        // unchanged in its original order.
                        if (entry.name == WAYLINES_ENTRY) {
                            output.write(content.toByteArray(Charsets.UTF_8))
                        } else {
                            sourceArchive.getInputStream(entry).use { input -> input.copyTo(output) }
                        }
                        output.closeEntry()
                    }
                }
            }
            replacement.validateArchive()
        }
    }

    private fun File.validateArchive() {
        ZipFile(this).use { zip ->
            require(zip.getEntry(WAYLINES_ENTRY) != null) {
                "Generated KMZ is missing $WAYLINES_ENTRY"
            }
        }
    }

    // Writes into a temporary file next to the destination, then renames it over the destination
    private fun File.withReplacement(write: (File) -> Unit) {
        // The lock lives in the companion object, so writes from all instances are serialized.
        synchronized(WRITE_LOCK) {
            val directory = requireNotNull(parentFile)
            require(directory.isDirectory) {
                "Mission directory does not exist: $directory"
            }
            // The temporary file sits in the same directory so that the rename stays on one
            // filesystem, as rename requires.
            val temporary = File.createTempFile("waypoint-", ".kmz", directory)
            try {
                write(temporary)
                Os.rename(temporary.absolutePath, absolutePath)
            } finally {
                // After a successful rename the temporary path no longer exists, so this delete
                // only happens on failure; a failed delete is logged, not thrown.
                if (temporary.exists() && !temporary.delete()) {
                    LogUtils.e("WaypointMissionFileService", "Could not delete $temporary")
                }
            }
        }
    }

    companion object {
        const val WAYLINES_ENTRY = "wpmz/waylines.wpml"
        private val WRITE_LOCK = Any()
    }
}
