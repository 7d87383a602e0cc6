/*
 * Builds the downloads page: a card list paged ten at a time, Previous and More buttons, a range
 * label and an empty-state card. A poll loop calls refresh every 2.5 seconds. refresh loads every
 * status through AppDownloads.all on the activity's executor, then updates the cards on the UI
 * thread. The page index, busy flag and sha-keyed row map are shared by all these lambdas. Each
 * step compares the captured generation with the activity's current one, so a replaced screen
 * stops updating itself.
 */
package co.zw.niaxatechnologies.client

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

internal object DownloadScreens {
    private data class Row(
        val panel: LinearLayout,
        val state: TextView,
        val meter: ProgressBar,
        val detail: TextView,
        val primary: Button,
        val secondary: Button
    )

    /**
     * Passes the same ten pieces of shared state to every refresh call, so clicks, polling and
     * refreshAction all work on one set of rows and one page index.
     */
    fun show(activity: NativeActivity) = with(activity) {
        page("Downloads", "downloads")
        caption(card(), "Transfers continue when you leave the app. Completed installers stay on this device.")
        val container = column(body)
        val pagerRow = row(body)
        val previous = secondary(pagerRow, "Previous") {}
        val next = secondary(pagerRow, "More") {}
        val pageText = text("", 12f, muted)
        body.addView(pageText)
        val emptyCard = card()
        title(emptyCard, "No downloads yet", 18f)
        caption(emptyCard, "Choose an Android release in NiT App Store to start.")
        emptyCard.visibility = View.GONE
        val rows = mutableMapOf<String, Row>()
        /**
         * Single-element arrays let the click listeners and background callbacks change the page
         * and busy flag in place.
         */
        val page = intArrayOf(0)
        val busy = booleanArrayOf(false)
        /**
         * Captures the generation at build time; once the activity moves to another screen the
         * values differ and polling and refreshing stop.
         */
        val session = generation
        previous.setOnClickListener {
            page[0] = (page[0] - 1).coerceAtLeast(0)
            refresh(activity, session, busy, page, rows, container, emptyCard, previous, next, pageText)
        }
        next.setOnClickListener {
            // May step past the last page; refresh pulls it back to the last one that has items.
            page[0] += 1
            refresh(activity, session, busy, page, rows, container, emptyCard, previous, next, pageText)
        }
        /**
         * Lets the activity trigger this screen's refresh through refreshAction.
         */
        refreshAction = { refresh(activity, session, busy, page, rows, container, emptyCard, previous, next, pageText) }
        poll(activity, session, busy, page, rows, container, emptyCard, previous, next, pageText)
    }

    // Refreshes while in the foreground and reschedules itself until the screen is replaced.
    private fun poll(
        activity: NativeActivity,
        session: Int,
        busy: BooleanArray,
        page: IntArray,
        rows: MutableMap<String, Row>,
        container: LinearLayout,
        emptyCard: LinearLayout,
        previous: Button,
        next: Button,
        pageText: TextView
    ) {
        // Returning without posting again ends the loop, so an old screen's handler chain does not
        // outlive it.
        if (activity.generation != session) return
        // While in the background it skips the load but still reschedules, so updates resume on
        // return.
        if (activity.foreground) refresh(activity, session, busy, page, rows, container, emptyCard, previous, next, pageText)
        activity.handler.postDelayed({ poll(activity, session, busy, page, rows, container, emptyCard, previous, next, pageText) }, 2_500)
    }

    private fun refresh(
        activity: NativeActivity,
        session: Int,
        busy: BooleanArray,
        page: IntArray,
        rows: MutableMap<String, Row>,
        container: LinearLayout,
        emptyCard: LinearLayout,
        previous: Button,
        next: Button,
        pageText: TextView
    ) {
        // A refresh that is already running makes later requests return at once; they are dropped,
        // not queued.
        if (busy[0] || activity.generation != session) return
        busy[0] = true
        activity.executor.execute {
            try {
                val statuses = AppDownloads.all(activity)
                activity.runOnUiThread {
                    // Checks again after the background load, because the screen may have been
                    // replaced or the activity closed meanwhile.
                    if (activity.generation != session || activity.isFinishing) return@runOnUiThread
                    with(activity) {
                    // Pages hold 10 downloads each; page 2 shows statuses 21–30. A page past the
                    // last one, left by a removal, moves back to the last page.
                    page[0] = page[0].coerceAtMost(maxOf(0, statuses.size - 1) / 10)
                    val pageStatuses = statuses.drop(page[0] * 10).take(10)
                    // Rows are keyed by sha. Cards whose sha is no longer on this page are removed
                    // from both the container and the map. Iterating over a copy of the keys
                    // allows removal during the loop.
                    val visible = pageStatuses.map { it.spec.sha }.toSet()
                    rows.keys.toList().forEach { sha ->
                        if (sha !in visible) container.removeView(rows.remove(sha)?.panel)
                    }
                    pageStatuses.forEach { status ->
                        val spec = status.spec
                        // Builds a card only the first time a sha appears; later refreshes just
                        // update its text, progress and buttons.
                        val row = rows.getOrPut(spec.sha) {
                            val panel = card(container)
                            title(panel, "${spec.title} ${spec.version}", 17f)
                            val state = text("", 13f, blue)
                            panel.addView(state)
                            val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                                max = 100
                                progressTintList = ColorStateList.valueOf(blue)
                            }
                            panel.addView(progress, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(5)))
                            val detail = text("", 12f, muted)
                            panel.addView(detail)
                            val actions = row(panel)
                            val primaryButton = button(actions, "Install") {}
                            val secondaryButton = secondary(actions, "Remove") {}
                            Row(panel, state, progress, detail, primaryButton, secondaryButton)
                        }
                        row.state.text = when (status.state) {
                            "queued" -> "Queued in Android"
                            "downloading" -> "Downloading"
                            "paused" -> "Waiting · resumes automatically"
                            "ready" -> "Ready to install"
                            "missing" -> "Saved file unavailable"
                            else -> "Download needs attention"
                        }
                        // Negative received counts show as 0. A non-blank reason is added on its
                        // own line.
                        row.detail.text = "${NativeFormat.bytes(status.received.coerceAtLeast(0))} / ${NativeFormat.bytes(spec.bytes)}${if (status.reason.isBlank()) "" else "\n${status.reason}"}"
                        // Received bytes are clamped to 0..spec.bytes and turned into a
                        // percentage. For example, 3,000,000 of 12,000,000 bytes gives 25.
                        row.meter.progress = (status.received.coerceIn(0, spec.bytes) * 100 / spec.bytes).toInt()
                        row.meter.visibility = if (status.state == "ready") View.GONE else View.VISIBLE
                        row.primary.text = when (status.state) {
                            "ready" -> "Install saved APK"
                            "failed", "missing" -> "Retry download"
                            else -> "Check progress"
                        }
                        // Listeners are set again on every refresh, so each one acts on the latest
                        // status and not the one seen when the card was built.
                        row.primary.setOnClickListener {
                            when (status.state) {
                                "ready" -> installSaved(spec)
                                "failed", "missing" -> work("Queuing download…", { AppDownloads.queue(activity, spec) }) {
                                    refresh(activity, session, busy, page, rows, container, emptyCard, previous, next, pageText)
                                }
                                else -> refresh(activity, session, busy, page, rows, container, emptyCard, previous, next, pageText)
                            }
                        }
                        // Active states get Cancel; ready, failed and missing files get Remove
                        // file. Both go through the same confirmation and AppDownloads.remove.
                        row.secondary.text = if (status.state in setOf("queued", "downloading", "paused")) "Cancel" else "Remove file"
                        row.secondary.setOnClickListener {
                            AlertDialog.Builder(activity)
                                .setTitle(if (status.state == "ready") "Remove saved installer?" else "Cancel this download?")
                                .setMessage("${spec.title} ${spec.version}. Installed apps stay unchanged.")
                                .setNegativeButton("Keep", null)
                                .setPositiveButton("Remove") { _, _ ->
                                    work("Removing download…", { AppDownloads.remove(activity, spec) }) {
                                        refresh(activity, session, busy, page, rows, container, emptyCard, previous, next, pageText)
                                    }
                                }
                                .show()
                        }
                    }
                    emptyCard.visibility = if (statuses.isEmpty()) View.VISIBLE else View.GONE
                    previous.isEnabled = page[0] > 0
                    // More is enabled only when items lie beyond this page. With 25 downloads on
                    // page index 1, 25 > 20 enables it; on page index 2, 25 > 30 disables it.
                    next.isEnabled = statuses.size > (page[0] + 1) * 10
                    // Shows a one-based range, such as "11–20 of 25 downloads" for page index 1.
                    pageText.text = if (statuses.isEmpty()) "" else "${page[0] * 10 + 1}–${minOf(statuses.size, (page[0] + 1) * 10)} of ${statuses.size} downloads"
                    // Clears any earlier error message after a successful refresh.
                    status.setText("")
                    }
                }
            } catch (failure: Exception) {
                // Reports a load failure only if this screen is still current, falling back to a
                // fixed message when the exception has none.
                activity.runOnUiThread { if (activity.generation == session) activity.status.setText(failure.message ?: "Downloads could not refresh.") }
            } finally {
                // Clears busy even after a failure, so polling can try again on the next tick.
                busy[0] = false
            }
        }
    }
}

/**
 * Entry point that lets the activity open this screen with downloads().
 */
internal fun NativeActivity.downloads() = DownloadScreens.show(this)
