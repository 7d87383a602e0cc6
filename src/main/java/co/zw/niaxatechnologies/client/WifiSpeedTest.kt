/*
 * Builds a connection speed-test page for a signed-in user and runs a consented, size-capped
 * series of HTTPS transfers on a background worker. show() builds the controls; on start it opens
 * a session through the API, then calls measure five times for latency, up to eight times for
 * download and up to four times for upload. The download and upload phases each stop early once
 * their summed time passes 12 seconds. A shared AtomicBoolean, set by the stop button or by
 * leaving the page, is polled inside measure and turned into a CancellationException. Results go
 * back to the UI only while the page generation is unchanged.
 */
package co.zw.niaxatechnologies.client

import android.os.SystemClock
import android.widget.CheckBox
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import org.json.JSONObject

/** Bounded latency, download and upload test against the speed-test endpoints. */
internal class WifiSpeedTest(private val activity: WifiActivity) {
    fun show() {
        // Without a stored token the sign-in flow runs instead and no page is built.
        if (activity.vault["token"].isEmpty()) return activity.account.signIn()
        activity.page("Connection speed test", "wifi-speed-test")
        // Captured so update can drop results that arrive after the user has moved to another
        // page.
        val generation = activity.generation
        val cancelled = AtomicBoolean(false)
        val panel = activity.card()
        // Leaving the page sets the flag, so a running test stops at its next check inside
        // measure.
        activity.pageLeaveAction = { cancelled.set(true) }
        activity.title(panel, "Test this connection", 22f)
        activity.caption(panel, "Measures the current HTTPS path from this phone to ExampleCo. This uses your data.")
        val latency = activity.text("Latency / jitter: —", 17f)
        panel.addView(latency)
        val download = activity.text("Download: — Mbps", 23f)
        panel.addView(download)
        val upload = activity.text("Upload: — Mbps", 23f)
        panel.addView(upload)
        val transferred = activity.text("Transferred: 0 MB", 13f, activity.muted)
        panel.addView(transferred)
        val consent = CheckBox(activity).apply {
            // Eight downloads and four uploads of 524,288 bytes add up to 6,291,456 bytes, which
            // is the 6.3 MB stated here.
            text = "Use up to 6.3 MB of transfer data"
            setTextColor(activity.ink)
            contentDescription = "Consent to speed test data usage"
        }
        panel.addView(consent)
        // The click handler is attached below because it needs stop and reset, which are defined
        // after this line.
        val start = activity.button(panel, "Start test") {}
        val stop = activity.secondary(panel, "Stop test") {
            cancelled.set(true)
            // Only sets the flag, so the transfer in progress ends at its next buffer check.
            activity.status.setText("Stopping after the current transfer…")
        }.apply { isEnabled = false }
        fun reset() { start.isEnabled = true; stop.isEnabled = false }
        start.setOnClickListener {
            if (!consent.isChecked) { activity.status.setText("Confirm the data allowance before starting."); return@setOnClickListener }
            // The flag is cleared so that a new test can run after an earlier one was stopped.
            cancelled.set(false); start.isEnabled = false; stop.isEnabled = true
            // Runs on the UI thread only while the same page is still shown.
            fun update(block: () -> Unit) = activity.runOnUiThread {
                if (activity.generation == generation && !activity.isFinishing) block()
            }
            activity.work("Preparing bounded speed test…", {
                try {
                    val access = activity.vault["token"]
                    val session = NativeApi.request("/api/native/speed-start", access, JSONObject().put("consent", true))
                    val token = session.getString("token")
                    val chunk = session.getInt("chunk_bytes")
                    // A different chunk size throws IllegalArgumentException, which the Throwable
                    // handler rethrows after resetting the buttons.
                    require(chunk == 512 * 1024)
                    val latencies = mutableListOf<Double>()
                    // Each ping's elapsed nanoseconds are converted to milliseconds.
                    repeat(5) { index ->
                        measure("ping", access, token, chunk, cancelled).nanos.let { latencies.add(it / 1_000_000.0) }
                        update { activity.status.setText("Latency · ${index + 1}/5") }
                    }
                    val average = latencies.average()
                    // Jitter is the mean absolute change between consecutive pings; for example,
                    // 20, 24, 22, 30 and 28 ms give changes of 4, 2, 8 and 2, so the jitter is 4
                    // ms.
                    val jitter = (1 until latencies.size).map { kotlin.math.abs(latencies[it] - latencies[it - 1]) }.average()
                    var totalBytes = 0L
                    update { latency.setText("Latency ${String.format("%.0f", average)} ms · jitter ${String.format("%.0f", jitter)} ms"); }
                    for ((name, count) in listOf("download" to 8, "upload" to 4)) {
                        var nanos = 0L; var bytes = 0L
                        for (index in 0 until count) {
                            val sample = measure(name, access, token, chunk, cancelled)
                            nanos += sample.nanos; bytes += sample.bytes; totalBytes += sample.bytes
                            // bytes × 8,000 / nanoseconds gives megabits per second; for example,
                            // 524,288 bytes in 500,000,000 ns is about 8.39 Mbps. The max guards
                            // against dividing by zero.
                            val mbps = bytes * 8_000.0 / max(1, nanos)
                            val label = name.replaceFirstChar { it.uppercase() }
                            update {
                                if (name == "download") download.setText("$label: ${String.format("%.2f", mbps)} Mbps") else upload.setText("$label: ${String.format("%.2f", mbps)} Mbps")
                                transferred.setText("Transferred: ${String.format("%.2f", totalBytes / 1_000_000.0)} MB")
                                activity.status.setText("$label · ${index + 1}/$count")
                            }
                            // Once the phase has used more than 12 s, its remaining samples are
                            // skipped and the figures shown so far stand.
                            if (nanos > 12_000_000_000) break
                        }
                    }
                    // The returned string is handed to the callback below, which shows it in the
                    // status line.
                    update(::reset); "Complete · measured path to the ExampleCo server."
                } catch (e: CancellationException) { update(::reset); "Test stopped. Partial results are shown." }
                catch (e: Throwable) { update(::reset); throw e }
            }) { activity.status.setText(it) }
        }
        activity.caption(panel, "Network overhead is additional. A maximum of three tests per hour applies. VPNs, distance, server load and Wi-Fi affect results.")
    }

    /**
     * The time measured runs from just before the request is configured until the response body
     * has been read. The byte count returned is the received size for a download, the
     * server-reported count for an upload, and 0 for a ping.
     */
    private fun measure(operation: String, access: String, token: String, chunk: Int, cancelled: AtomicBoolean): Sample {
        require(operation in setOf("ping", "download", "upload") && chunk == 512 * 1024)
        // Checked before any connection is opened, so a stop between samples costs no further
        // data.
        if (cancelled.get() || Thread.currentThread().isInterrupted) throw CancellationException("Test stopped.")
        val connection = URL("https://speedtest.example/api/speed/$operation").openConnection() as HttpURLConnection
        val started = SystemClock.elapsedRealtimeNanos()
        try {
            // Redirects are not followed, so a 3xx response fails the status check below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000; connection.readTimeout = 15_000
            connection.useCaches = false
            connection.setRequestProperty("Authorization", "Bearer $access")
            connection.setRequestProperty("X-Speed-Token", token)
            // Identity encoding keeps the counted body bytes equal to the actual transfer size.
            connection.setRequestProperty("Accept-Encoding", "identity")
            if (operation == "upload") {
                connection.requestMethod = "POST"; connection.doOutput = true
                // Fixed-length streaming sends exactly chunk bytes with a known length instead of
                // buffering the body first.
                connection.setFixedLengthStreamingMode(chunk)
                connection.setRequestProperty("Content-Type", "application/octet-stream")
                val buffer = ByteArray(chunk).also { SecureRandom().nextBytes(it) }
                connection.outputStream.use { output ->
                    var offset = 0
                    while (offset < chunk) {
                        if (cancelled.get()) throw CancellationException("Test stopped.")
                        // Writes 8,192-byte slices, which is 64 writes for 524,288 bytes; minOf
                        // clips the last slice and the flag is checked before each one.
                        output.write(buffer, offset, minOf(8_192, chunk - offset)); offset += 8_192
                    }
                }
            }
            val status = connection.responseCode
            // Any status other than 200 becomes an ApiFailure, and 401 gets a sign-in message.
            if (status != 200) throw ApiFailure(status, if (status == 401) "Sign in to run a speed test." else "Speed test unavailable (HTTP $status). Retry later.")
            var downloaded = 0L
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(8_192)
                var read: Int
                while (true) {
                    if (cancelled.get()) throw CancellationException("Test stopped.")
                    read = input.read(buffer)
                    if (read < 0) break
                    downloaded += read
                    // A download may not exceed chunk bytes, and ping or upload replies may not
                    // exceed 64 KiB.
                    if (downloaded > if (operation == "download") chunk else 64 * 1024) throw IOException("Oversized speed-test response.")
                    // Only ping and upload bodies are kept, because the upload result is parsed as
                    // JSON below.
                    if (operation != "download") output.write(buffer, 0, read)
                }
            }
            // A download must deliver exactly chunk bytes, and for an upload the server's received
            // count must equal chunk.
            val byteCount = when (operation) {
                "download" -> downloaded.also { if (it != chunk.toLong()) throw IOException("Incomplete speed-test download.") }
                "upload" -> JSONObject(output.toString("UTF-8")).getLong("received").also {
                    if (it != chunk.toLong()) throw IOException("Incomplete speed-test upload.")
                }
                else -> 0L
            }
            return Sample(byteCount, SystemClock.elapsedRealtimeNanos() - started)
        } finally { connection.disconnect() }
    }

    /**
     * bytes is the counted payload and nanos is the elapsed time from
     * SystemClock.elapsedRealtimeNanos.
     */
    private data class Sample(val bytes: Long, val nanos: Long)
}
