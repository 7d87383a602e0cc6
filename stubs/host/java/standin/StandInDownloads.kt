/*
 * Stands in for Android's download service (DownloadManager), a device service that does not run
 * under Robolectric: enqueue fetches the request's URL (routed to the stand-in's installer
 * downloads) on a worker thread into the request's destination file, waiting while the phone has
 * no connected network; query reports each job's status, bytes and reason (the HTTP status on a
 * failed fetch); remove cancels jobs and deletes their files; a finished job sends
 * ACTION_DOWNLOAD_COMPLETE as the service does.
 */
package standin

import android.app.DownloadManager
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

@Implements(DownloadManager::class)
class StandInDownloads {
    class Job(val id: Long, val uri: Uri, val file: File, val headers: List<android.util.Pair<String, String>>) {
        @Volatile var status = DownloadManager.STATUS_PENDING
        @Volatile var reason = 0
        @Volatile var bytes = 0L
        @Volatile var total = -1L
        @Volatile var removed = false
    }

    companion object {
        val jobs = ConcurrentHashMap<Long, Job>()
        private val next = AtomicLong(1)

        @Resetter @JvmStatic fun reset() { jobs.values.forEach { it.removed = true }; jobs.clear() }

        private fun online(): Boolean = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            ?.activeNetworkInfo?.isConnected == true

        private fun run(job: Job) {
            try {
                while (!online()) {
                    if (job.removed) return
                    job.status = DownloadManager.STATUS_PAUSED; job.reason = DownloadManager.PAUSED_WAITING_FOR_NETWORK
                    Thread.sleep(100)
                }
                job.status = DownloadManager.STATUS_RUNNING; job.reason = 0
                val connection = URL(job.uri.toString()).openConnection() as HttpURLConnection
                job.headers.forEach { connection.setRequestProperty(it.first, it.second) }
                if (connection.responseCode != 200) {
                    job.status = DownloadManager.STATUS_FAILED; job.reason = connection.responseCode
                } else {
                    job.total = connection.contentLengthLong
                    job.file.parentFile?.mkdirs()
                    connection.inputStream.use { input -> job.file.outputStream().use { out ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0 || job.removed) break
                            out.write(buffer, 0, read); job.bytes += read
                        }
                    } }
                    if (job.removed) { job.file.delete(); return }
                    job.status = DownloadManager.STATUS_SUCCESSFUL
                }
            } catch (e: Exception) {
                job.status = DownloadManager.STATUS_FAILED; job.reason = DownloadManager.ERROR_UNKNOWN
            }
            val app = RuntimeEnvironment.getApplication()
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.packageName).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, job.id))
        }
    }

    @Implementation
    fun enqueue(request: DownloadManager.Request): Long {
        val spec = Shadow.extract<ShadowDownloadManager.ShadowRequest>(request)
        // A request without a set destination fails here, while the real DownloadManager then
        // saves the file into its own download cache.
        val job = Job(next.getAndIncrement(), spec.uri, File(spec.destination.path!!), spec.requestHeaders)
        jobs[job.id] = job
        thread(isDaemon = true, name = "standin-download-${job.id}") { run(job) }
        return job.id
    }

    @Implementation
    fun query(query: DownloadManager.Query): Cursor {
        val ids = Shadow.extract<ShadowDownloadManager.ShadowQuery>(query).ids
        // This stub's cursor has only these seven columns, while the real service's cursor also
        // has others such as COLUMN_TITLE and COLUMN_LOCAL_FILENAME, so looking those up here
        // gives -1.
        val cursor = MatrixCursor(arrayOf(DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
            DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI))
        // Only the query's ids narrow the rows here, so a status filter set on the query is
        // ignored, unlike the real DownloadManager, which applies it.
        jobs.values.filter { ids == null || it.id in ids }.sortedBy { it.id }.forEach {
            cursor.addRow(arrayOf<Any?>(it.id, it.status, it.bytes, it.total, it.reason, it.uri.toString(), Uri.fromFile(it.file).toString()))
        }
        return cursor
    }

    @Implementation
    fun remove(vararg ids: Long): Int = ids.count { id ->
        jobs.remove(id)?.also { it.removed = true; it.file.delete() } != null
    }
}
