/*
 * Saves a ready KML file's bytes either into the shared Downloads collection through MediaStore or
 * into the app's external files folder, and returns a path string for where it was written. save
 * picks the route by SDK level. On Q and later it tries the shared route first and falls back to
 * the app folder. If both fail, it rethrows the first error. The shared route rewrites an entry
 * that has the same name and folder, or otherwise inserts a pending entry, writes it and then
 * publishes it. The app-folder route writes a ".part" staging file and renames it onto the target.
 */
package ch.dravalix.volantisops.pilot.core

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import ch.dravalix.volantisops.pilot.data.KmlFile
import java.io.File
import java.io.IOException

/**
 * Writes a [KmlFile] to the shared `Download/VolantisOPS` folder through the
 * MediaStore. Below API 29, or when the shared archive fails, the file goes
 * to the app's own external files folder instead.
 */
class KmlSaver(context: Context) {

    /**
     * Every resolver and storage call below goes through this application context rather than the
     * one passed in.
     */
    private val app = context.applicationContext

    /** Saves [file] and returns where the result was written. Throws on failure. */
    fun save(file: KmlFile.Ready): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return inAppFolder(file)
        return try {
            shared(file)
        } catch (e: Exception) {
            // Fall back to the app's own folder; if that fails too, report
            // the original error.
            Log.w(TAG, "archivio dei file: ${e.javaClass.simpleName}")
            try {
                inAppFolder(file)
            } catch (_: Exception) {
                // Rethrows e, the shared-route error, so the caller sees why the preferred
                // location failed, and the fallback's own error is dropped.
                throw e
            }
        }
    }

    // --- Android 10 and later: public Download archive --------------------

    private fun shared(file: KmlFile.Ready): String {
        val resolver = app.contentResolver

        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val folder = "${Environment.DIRECTORY_DOWNLOADS}/${KmlFile.FOLDER}"

        // Same name as an earlier export: overwrite that entry rather than
        // inserting a duplicate.
        existing(collection, folder, file.name)?.let { slot ->
            try {
                // Mode "wt" truncates the old content first, so a shorter new file leaves no tail
                // of earlier bytes.
                write(slot, file.bytes, mode = "wt")
                val saved = displayName(slot) ?: file.name
                // Returning here leaves shared at once, so on success the insert path below is
                // skipped.
                return fromRoot("$folder/$saved")
            } catch (_: Exception) {
                // Rewriting failed: delete the entry and insert a fresh one
                // below.
                try { resolver.delete(slot, null, null) } catch (_: Exception) {}
            }
        }

        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, file.name)
            put(
                MediaStore.Downloads.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("kml")
                    ?: "application/octet-stream",
            )
            put(MediaStore.Downloads.RELATIVE_PATH, folder)
            // The entry stays hidden from other apps until IS_PENDING is cleared once the bytes
            // are written.
            put(MediaStore.Downloads.IS_PENDING, 1) // pending while writing
        }
        val uri = resolver.insert(collection, values) ?: throw IOException("insert")
        try {
            write(uri, file.bytes, mode = "w")
            val done = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
            resolver.update(uri, done, null, null)
        } catch (e: Exception) {
            // Deletes the half-written entry so no pending entry is left behind, then rethrows so
            // save can fall back to the app folder.
            try { resolver.delete(uri, null, null) } catch (_: Exception) {}
            throw e
        }

        // The stored name can differ from the requested one: use the actual
        // one in the returned path.
        val saved = displayName(uri) ?: file.name
        // For example, the folder "Download/VolantisOPS" and a stored name "field.kml" give
        // "<root>/Download/VolantisOPS/field.kml".
        return fromRoot("$folder/$saved")
    }

    private fun write(uri: Uri, bytes: ByteArray, mode: String) {
        // The elvis only fires when openOutputStream returns null, because use returns Unit and
        // that is never null.
        app.contentResolver.openOutputStream(uri, mode)?.use {
            it.write(bytes)
            it.flush()
        } ?: throw IOException("open")
    }

    /** The entry already published with this name in this folder, if any. */
    private fun existing(collection: Uri, folder: String, name: String): Uri? =
        try {
            // Only the first matching row is used if several entries share the name and folder.
            app.contentResolver.query(
                collection,
                arrayOf(MediaStore.Downloads._ID),
                "${MediaStore.Downloads.DISPLAY_NAME}=? AND " +
                    "(${MediaStore.Downloads.RELATIVE_PATH}=? OR ${MediaStore.Downloads.RELATIVE_PATH}=?)",
                // Match the folder with or without a trailing slash.
                arrayOf(name, "$folder/", folder),
                null,
            )?.use { c ->
                if (c.moveToFirst())
                    Uri.withAppendedPath(collection, c.getLong(0).toString())
                else null
            }
        } catch (_: Exception) {
            // A failed query counts as no existing entry, so shared goes on to insert a new one.
            null
        }

    /**
     * Returns null when the query fails, finds no row or reads a blank name, and callers then fall
     * back to the requested name.
     */
    private fun displayName(uri: Uri): String? =
        try {
            app.contentResolver.query(
                uri,
                arrayOf(MediaStore.Downloads.DISPLAY_NAME),
                null, null, null,
            )?.use { c ->
                if (c.moveToFirst()) c.getString(0)?.takeIf { it.isNotBlank() } else null
            }
        } catch (_: Exception) {
            null
        }

    // --- Android 9 and earlier, and fallback: own folder ------------------

    private fun inAppFolder(file: KmlFile.Ready): String {
        val base = app.getExternalFilesDir(null) ?: throw IOException("storage")
        val out = File(base, KmlFile.FOLDER)
        // Goes on when the folder already exists or mkdirs creates it, and fails otherwise.
        if (!out.isDirectory && !out.mkdirs()) throw IOException("mkdirs")

        val target = File(out, file.name)
        val staging = File(out, "${file.name}.part")
        staging.outputStream().use {
            it.write(file.bytes)
            it.flush()
        }
        // Replace only after the new content is fully written, so a failed
        // write leaves the existing file untouched.
        if (target.exists() && !target.delete()) {
            // Removes the staging copy when the old target cannot be deleted, so no ".part" file
            // is left over.
            staging.delete()
            throw IOException("replace")
        }
        // renameTo reports failure by returning false instead of throwing, which is why its result
        // is checked.
        if (!staging.renameTo(target)) {
            staging.delete()
            throw IOException("rename")
        }
        return target.absolutePath
    }

    /** [relative] under the external storage root, or [relative] itself when the root is unknown. */
    @Suppress("DEPRECATION")
    private fun fromRoot(relative: String): String {
        val root = try {
            Environment.getExternalStorageDirectory()?.absolutePath
        } catch (_: Exception) {
            null
        }
        // With no usable root, the bare relative path such as "Download/VolantisOPS/field.kml" is
        // returned.
        return if (root != null && root.isNotBlank())
            "${root.trimEnd('/')}/$relative"
        else relative
    }

    companion object {
        private const val TAG = "KmlSaver"
    }
}
