/*
 * Stand-in for the drone SDK, written from the project's callers: file name helpers.
 */
package dji.v5.utils.common

import java.io.File

object FileUtils {
    /** Name of an existing file without the given suffix ("/a/m1.kmz", ".kmz" gives "m1"), or null. */
    @JvmStatic
    fun getFileName(path: String, suffix: String): String? =
        File(path).takeIf { it.isFile }?.name?.removeSuffix(suffix)
}
