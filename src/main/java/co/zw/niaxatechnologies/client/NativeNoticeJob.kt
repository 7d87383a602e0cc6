/*
 * Runs a background job that reads the stored token, fetches notices, and posts an alert for each
 * unread notice that allows notification. It then posts an update alert when UpdateChannel.check
 * returns a release. The work runs on a single-thread executor, and onStartJob returns while that
 * work is still going. jobFinished in the finally block ends the job whether the work succeeds or
 * throws. onStopJob cancels the running future, and onDestroy shuts the executor down.
 */
package co.zw.niaxatechnologies.client

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class NativeNoticeJob : JobService() {
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Holds the last submitted task so onStopJob can cancel it.
     */
    private var running: Future<*>? = null

    override fun onStartJob(params: JobParameters): Boolean {
        running = worker.submit {
            try {
                val vault = TokenVault(this)
                // The vault is set on NativeApi before the request is made.
                NativeApi.sessionVault = vault
                val token = vault.get("token")
                // An empty token skips the notices, but the update check below still runs.
                if (token.isNotEmpty()) {
                    val data = NativeApi.request("/api/native/notices", token)
                    val items = data.getJSONArray("items")
                    // Walks the list from last to first, so three items are handled in the order
                    // 2, 1, 0.
                    for (i in items.length() - 1 downTo 0) {
                        val item = items.getJSONObject(i)
                        // A missing notify_allowed counts as false.
                        if (item.isNull("read_at") && item.optBoolean("notify_allowed", false)) {
                            NativeAlerts.post(this, item.getString(""), item.getString("subject"), item.getString("body"))
                        }
                    }
                }
                // The alert id holds the build code, so build 42 gives "update-<appId>-42".
                UpdateChannel.check(this)?.let { release ->
                    NativeAlerts.post(
                        this,
                        "update-" + UpdateChannel.appId + "-" + release.getInt("build_code"),
                        "Update available",
                        "Version " + release.getString("version") + " is ready in NiT App Store."
                    )
                }
            } catch (_: Exception) {
                // Failures are ignored; the job is still marked finished below.
            } finally {
                // Passing false asks for no reschedule. This runs after success or after a caught
                // exception.
                jobFinished(params, false)
            }
        }
        // True tells the system the work goes on in another thread.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // cancel(true) interrupts the worker thread, and returning true asks for a reschedule.
        running?.cancel(true); return true
    }

    override fun onDestroy() { worker.shutdownNow(); super.onDestroy() }
}
