/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: file transfer to the host. Pushed files are kept in [files] (name to bytes read at push
 * time); the remote list is their names. Answers follow HostAnswer.
 */
package dji.open.pilot.client.manager.file

import dji.open.pilot.client.manager.HostAnswer
import dji.v5.common.callback.CommonCallbacks
import java.io.File

class FileTransferManager private constructor() {

    val files = LinkedHashMap<String, ByteArray>()

    fun queryFileListFromRemote(callback: CommonCallbacks.CompletionCallbackWithParam<in List<String>>) {
        HostAnswer.done(callback) { synchronized(files) { files.keys.toList() } }
    }

    /** A file that cannot be read throws; the caller hands that to its callback. */
    fun pushFileToRemote(path: String, callback: CommonCallbacks.CompletionCallbackWithProgress<Double>) {
        if (HostAnswer.silent) return
        val error = HostAnswer.error
        if (error != null) return callback.onFailure(error)
        val file = File(path)
        val bytes = file.readBytes()
        synchronized(files) { files[file.name] = bytes }
        callback.onProgressUpdate(1.0)
        callback.onSuccess()
    }

    companion object {
        private val instance = FileTransferManager()

        @JvmStatic
        fun getInstance(): FileTransferManager = instance
    }
}
