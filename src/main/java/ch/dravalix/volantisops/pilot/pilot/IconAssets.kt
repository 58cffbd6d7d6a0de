/*
 * Copies the plugin icon files from the app assets into a local folder on a background thread,
 * then hands that folder to an IconUploadQueue on the main thread. The queue's transport lists
 * remote files and pushes each icon through the SDK's FileTransferManager. Until the copy
 * finishes, `dir` is null and every push fails with NO_FILE. A session counter bumped by start and
 * reset drops the result of a copy thread that ends after a newer start or a reset.
 */
package ch.dravalix.volantisops.pilot.pilot

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import ch.dravalix.volantisops.pilot.data.TrafficKind
import dji.open.pilot.client.manager.file.FileTransferManager
import java.io.File
import java.io.FileOutputStream

/**
 * Copia le icone del plugin dagli asset in una cartella locale e le carica nel Pilot
 * tramite una coda di invio, che tiene lo stato di quelle già disponibili.
 */
object IconAssets {
    private const val TAG = "IconAssets"

    private const val QUERY = "queryFileListFromRemote"
    private const val PUSH = "pushFileToRemote"
    /**
     * Timeouts in milliseconds for one remote listing and for one file push.
     */
    private const val QUERY_TIMEOUT_MS = 4_000L
    private const val PUSH_TIMEOUT_MS = 10_000L

    /**
     * The queue's scheduled actions, early push failures and the post-copy step all run on the
     * main thread through this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Null until a copy finishes, and stays null if the copy throws; `push` reads it on every
     * attempt.
     */
    @Volatile private var dir: File? = null
    private var listener: ((IconUploadQueue.Snapshot) -> Unit)? = null
    /**
     * Each start or reset bumps this; a copy thread compares its captured token against it before
     * touching the queue.
     */
    private var session = 0

    private val transport = object : IconUploadQueue.Transport {
        override fun listRemote(done: (List<String>?) -> Unit) {
            val call = PilotCalls.paramNoDeadline<List<String>>(
                QUERY, "", QUERY_TIMEOUT_MS,
            ) { names, answer ->
                done(if (answer.isOk) names.orEmpty() else null)
            }
            try {
                FileTransferManager.getInstance().queryFileListFromRemote(call)
            } catch (error: Exception) {
                // A synchronous SDK exception goes to the call's thrown handler instead of
                // escaping to the queue.
                call.thrown(error)
            }
        }

        override fun push(name: String, done: (IconUploadQueue.Outcome) -> Unit) {
            val directory = dir
            if (directory == null) {
                // Cartella locale non pronta: l'invio fallisce senza toccare il Pilot.
                main.post { done(IconUploadQueue.Outcome.Failed("NO_FILE", "")) }
                return
            }
            val path = File(directory, name).absolutePath
            val call = PilotCalls.upload(PUSH, name, PUSH_TIMEOUT_MS) { answer ->
                done(
                    when (answer) {
                        PilotCalls.Answer.Ok -> IconUploadQueue.Outcome.Ok
                        is PilotCalls.Answer.Failed ->
                            IconUploadQueue.Outcome.Failed(answer.code, answer.text)
                        // A Silent answer is reported to the queue as a TIMEOUT failure.
                        PilotCalls.Answer.Silent -> IconUploadQueue.Outcome.Failed(IconUploadQueue.TIMEOUT, "")
                    },
                )
            }
            try {
                FileTransferManager.getInstance().pushFileToRemote(path, call)
            } catch (error: Exception) {
                call.thrown(error)
            }
        }
    }

    /**
     * Schedule returns a lambda that removes the posted runnable, so the queue can cancel a
     * pending action.
     */
    private val queue = IconUploadQueue(
        names = IconCatalog.all,
        transport = transport,
        scheduler = { delay, action ->
            val task = Runnable { action() }
            main.postDelayed(task, delay)
            IconUploadQueue.Cancellable { main.removeCallbacks(task) }
        },
        onChange = { snapshot ->
            if (!snapshot.working) {
                // Only snapshots with `working` false are logged.
                Log.i(TAG, "icone in Pilot: ${snapshot.available}/${snapshot.total} " +
                    "(caricate ora ${snapshot.uploaded})")
            }
            listener?.invoke(snapshot)
        },
    )

    fun mapIcon(kind: TrafficKind, alarm: Int): String = IconCatalog.mapIcon(kind, alarm)

    const val AR_TARGET = IconCatalog.AR_TARGET
    const val AR_RING = IconCatalog.AR_RING
    const val PLUGIN_ICON = IconCatalog.PLUGIN_ICON

    fun getStatus(): IconUploadQueue.Snapshot = queue.snapshot

    /** Vero quando l'icona è nota caricata nel Pilot. */
    fun available(name: String): Boolean = queue.snapshot.isAvailable(name)

    fun start(context: Context, onChange: (IconUploadQueue.Snapshot) -> Unit) {
        listener = onChange
        // For example, start makes session 1 and a reset before the copy ends makes it 2; token 1
        // no longer matches, so the queue is not started.
        val token = ++session
        val appContext = context.applicationContext
        // La copia degli asset è lavoro su disco: si fa fuori dal thread principale.
        Thread(
            {
                val directory = try {
                    materialize(appContext)
                } catch (error: Exception) {
                    Log.e(TAG, "copia delle icone fallita: $error")
                    // The queue still starts after a failed copy, and its pushes then fail with
                    // NO_FILE.
                    null
                }
                main.post {
                    if (token != session) return@post
                    dir = directory
                    queue.start()
                }
            },
            "icon-copy",
        ).start()
    }

    fun reset() {
        // Bumping the session discards any copy still in flight; `dir` keeps its last value.
        session++
        queue.stop()
        listener = null
    }

    private fun materialize(context: Context): File {
        // Uses external app storage when available and falls back to internal files.
        val out = context.getExternalFilesDir(null) ?: context.filesDir
        if (!out.exists()) out.mkdirs()
        for (name in IconCatalog.all) {
            // Each catalog name is read from `plugin/` in the assets and overwrites any same-named
            // file, so one missing asset aborts the whole copy.
            context.assets.open("plugin/$name").use { input ->
                FileOutputStream(File(out, name)).use { input.copyTo(it) }
            }
        }
        return out
    }
}
