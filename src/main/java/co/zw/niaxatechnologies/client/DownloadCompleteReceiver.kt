/*
 * Receives DownloadManager completion broadcasts and passes the job id to AppDownloads.completion
 * on a background thread, keeping the broadcast open until that work ends.
 */
package co.zw.niaxatechnologies.client

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.Executors

class DownloadCompleteReceiver : BroadcastReceiver() {
    companion object {
        /**
         * One shared thread runs completions one at a time, off the main thread, because
         * completion reads preferences and may hash the whole file.
         */
        private val worker = Executors.newSingleThreadExecutor()
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        if (id < 0) return
        // goAsync lets onReceive return while the work continues; finish in the finally block
        // releases the broadcast on every path, including errors.
        val pending = goAsync()
        worker.execute {
            try {
                AppDownloads.completion(context.applicationContext, id)
            } catch (_: Exception) {
                // The completion notice is best-effort; failures are ignored.
            } finally {
                pending.finish()
            }
        }
    }
}
