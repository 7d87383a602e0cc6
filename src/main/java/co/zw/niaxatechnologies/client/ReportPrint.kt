/*
 * Turns a JSON array of records into a paged PDF report and hands it to the Android print
 * framework. The print method builds a PrintDocumentAdapter. Its onLayout flattens each record
 * into "Heading: value" lines, wraps them to the page content width and groups them into pages
 * through ReportLayout.pages, keeping the attributes and pages in adapter fields. onWrite reads
 * those fields to draw a header, shaded section titles and a footer on each requested page, then
 * streams the PDF to the destination. onWrite only draws the pages computed by the latest layout.
 */
package co.zw.niaxatechnologies.client

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.print.pdf.PrintedPdfDocument

import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

object ReportPrint {
    /**
     * Treats value as seconds since the epoch, which is why it is multiplied by 1000, and formats
     * it in Africa/Johannesburg time with a fixed "SAST" suffix; for example, 0 gives "01 Jan 1970
     * 02:00:00 SAST".
     */
    fun stamp(value: Long): String {
        val formatter = SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.UK)
        formatter.timeZone = TimeZone.getTimeZone("Africa/Johannesburg")
        return "${formatter.format(Date(value * 1000))} SAST"
    }

    fun print(activity: Activity, title: String, records: JSONArray) {
        // Captured once per print call, so every page and every re-layout shows the same
        // generation time.
        val generated = stamp(System.currentTimeMillis() / 1000)
        val manager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
        // The first argument is the job name; the attributes passed last request ISO A4 in colour
        // as the starting settings.
        manager.print("ExL anonymous report", object : PrintDocumentAdapter() {
            // Set by onLayout and read by onWrite, which builds its document from them.
            private var attrs: PrintAttributes? = null
            private var pages: List<List<ReportSection>> = emptyList()

            // Visits keys in sorted order and recurses into nested objects with a "label / "
            // prefix; for example, {"net":{"rssi_dbm":-60}} yields "Net / rssi dbm: -60".
            private fun fields(row: JSONObject, prefix: String = ""): List<String> = row.keys()
                .asSequence().sorted().flatMap { key ->
                    val label = prefix + key.replace('_', ' ')
                    when (val value = row.opt(key)) {
                        is JSONObject -> fields(value, "$label / ").asSequence()
                        else -> {
                            val heading = label.replaceFirstChar(Char::uppercase)
                            // Keys ending in "_at", and last_seen, are printed as epoch-second
                            // stamps; a missing or non-numeric value becomes 0 and prints the
                            // epoch.
                            val display = if (key.endsWith("_at") || key in listOf("last_seen", "sampled_at")) {
                                stamp((value as? Number)?.toLong() ?: 0L)
                            } else {
                                value.toString()
                            }
                            sequenceOf("$heading: $display")
                        }
                    }
                }.toList()

            // Opens a PrintedPdfDocument only to measure the content rect for these attributes,
            // and always closes it in finally.
            private fun layout(attributes: PrintAttributes) {
                val document = PrintedPdfDocument(activity, attributes)
                try {
                    val width = document.pageContentRect.width().toFloat()
                    // A content area narrower than 240 or shorter than 330 points throws here, and
                    // onLayout reports that as a failed layout.
                    require(width >= 240f && document.pageContentRect.height() >= 330)
                    // Reserves 174 points for the header and footer and allows 18 per line; a
                    // content height of 770 gives (770-174)/18 = 33 lines, never fewer than 6.
                    val linesPerPage = maxOf(6, (document.pageContentRect.height() - 174) / 18)
                    val paint = Paint().apply { textSize = 10f }
                    val sections = (0 until records.length()).map { index ->
                        val expanded = ArrayList<String>()
                        fields(records.getJSONObject(index)).forEach { line ->
                            expanded.addAll(layoutWrap(paint, width, line))
                        }
                        // Sections are numbered from 1, and a record with no fields still gets one
                        // placeholder line.
                        ReportSection("Record ${index + 1}", expanded.ifEmpty { listOf("No exportable metrics.") })
                    }
                    pages = ReportLayout.pages(sections, linesPerPage)
                } finally {
                    document.close()
                }
            }

            // Splits a line to fit the content width, preferring to break at a space.
            private fun layoutWrap(paint: Paint, width: Float, label: String): List<String> = buildList {
                // An empty label produces no pieces, and the trailing ifEmpty turns that into one
                // blank line.
                var remaining = label
                while (remaining.isNotEmpty()) {
                    // Measures against the width minus 16 points.
                    var count = paint.breakText(remaining, true, width - 16f, null)
                    // At least one character is taken so the loop always advances, even when a
                    // single glyph does not fit.
                    count = maxOf(1, count)
                    if (count < remaining.length) {
                        // Breaks at the last fitting space only if it lies past half the fitted
                        // length; otherwise the word is split, so with 40 fitting characters and
                        // the last space at 12 the cut is at 40.
                        val space = remaining.lastIndexOf(' ', count - 1)
                        if (space > count / 2) count = space
                    }
                    add(remaining.take(count))
                    // Removes the space left at the start of the next piece; a remainder made only
                    // of spaces becomes empty and ends the loop.
                    remaining = remaining.drop(count).trimStart()
                }
            }.ifEmpty { listOf("") }

            // Any exception during layout, including the size check, is reported through
            // onLayoutFailed, and the content is marked changed whenever the attributes differ
            // from the previous ones.
            override fun onLayout(
                old: PrintAttributes?,
                next: PrintAttributes,
                cancel: CancellationSignal,
                callback: LayoutResultCallback,
                extras: Bundle?,
            ) {
                if (cancel.isCanceled) {
                    callback.onLayoutCancelled()
                    return
                }
                try {
                    attrs = next
                    layout(next)
                    callback.onLayoutFinished(
                        PrintDocumentInfo.Builder("ExL-anonymous-report.pdf")
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(pages.size)
                            .build(),
                        old != next,
                    )
                } catch (e: Exception) {
                    callback.onLayoutFailed("The report could not be laid out.")
                }
            }

            override fun onWrite(
                ranges: Array<PageRange>,
                destination: ParcelFileDescriptor,
                cancel: CancellationSignal,
                callback: WriteResultCallback,
            ) {
                // If write runs before any layout, it uses default attributes.
                val attributes = attrs ?: PrintAttributes.Builder().build()
                val document = PrintedPdfDocument(activity, attributes)
                val written = mutableListOf<PageRange>()
                try {
                    // Page indices are 0-based, like PageRange. Only pages inside a requested
                    // range are drawn.
                    pages.forEachIndexed { index, sections ->
                        if (cancel.isCanceled) {
                            callback.onWriteCancelled()
                            // Returns from onWrite itself, and finally still closes the document.
                            return
                        }
                        if (ranges.any { index in it.start..it.end }) {
                            val page = document.startPage(index)
                            val canvas = page.canvas
                            val clip = document.pageContentRect
                            // The page canvas already starts at the content rect's top-left
                            // corner and is clipped to it, so drawing coordinates below are
                            // relative to that corner.
                            val width = clip.width().toFloat()
                            val heightLimit = clip.height().toFloat()
                            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                            paint.color = 0xff1268c3.toInt()
                            paint.textSize = 20f; paint.isFakeBoldText = true
                            // The header uses fixed baselines from 23 to 75, then a rule at 83 to
                            // 85, and sections begin at 107.
                            canvas.drawText("ExL Wi-Fi", 0f, 23f, paint)
                            paint.textSize = 12f
                            canvas.drawText(title, 0f, 44f, paint)
                            paint.isFakeBoldText = false
                            paint.textSize = 9f; paint.color = Color.DKGRAY
                            canvas.drawText("Anonymous report • ${records.length()} selected records", 0f, 61f, paint)
                            canvas.drawText(generated, 0f, 75f, paint)
                            paint.color = 0xff28a678.toInt()
                            canvas.drawRect(0f, 83f, width, 85f, paint)
                            var y = 107f
                            sections.forEach { section ->
                                paint.color = 0xffe9f0f8.toInt()
                                // Shades a band from 13 above the title baseline to 4 below it.
                                canvas.drawRect(0f, y - 13, width, y + 4, paint)
                                paint.color = 0xff17304f.toInt(); paint.textSize = 11f; paint.isFakeBoldText = true
                                canvas.drawText(section.title, 6f, y, paint)
                                paint.isFakeBoldText = false; y += 18f; paint.textSize = 10f
                                // Each line advances 18 points, the same spacing that linesPerPage
                                // assumes.
                                section.lines.forEach { line -> canvas.drawText(line, 6f, y, paint); y += 18f }
                            }
                            paint.textSize = 8f; paint.color = Color.DKGRAY
                            // Footer baselines sit 31 and 14 points above the bottom of the
                            // content area, and the page number is placed 44 points in from the
                            // right edge.
                            canvas.drawText("Names, contact details, network addresses and secrets excluded.", 0f, heightLimit - 31, paint)
                            canvas.drawText("Developed by Example Labs", 0f, heightLimit - 14, paint)
                            canvas.drawText("${index + 1} / ${pages.size}", width - 44, heightLimit - 14, paint)
                            document.finishPage(page)
                            // Each drawn page is reported as its own single-page range.
                            written += PageRange(index, index)
                        }
                    }
                    // The document is written only after all pages are drawn, and cancellation is
                    // checked again afterwards.
                    FileOutputStream(destination.fileDescriptor).use { document.writeTo(it) }
                    if (cancel.isCanceled) callback.onWriteCancelled()
                    else callback.onWriteFinished(written.toTypedArray())
                } catch (e: Exception) {
                    callback.onWriteFailed("The report could not be printed. Retry.")
                } finally {
                    document.close()
                }
            }
        }, PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .build())
    }
}
