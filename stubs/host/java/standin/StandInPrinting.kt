/*
 * Stands in for Android's printing, device services that do not run under Robolectric: the system
 * print dialog with its "Save as PDF" printer (PrintManager.print), and the Skia PDF backend behind
 * android.graphics.pdf.PdfDocument. print() plays the dialog: it calls the app's own
 * PrintDocumentAdapter (onStart, onLayout with the app's attributes completed as the PDF printer
 * does, onWrite of all pages into a file, onFinish) and keeps each result in `jobs`. PdfDocument's
 * native part turns the text each finished page's canvas drew (Robolectric's legacy canvas records
 * it) into real PDF pages of the page's size, so the file the app wrote can be opened and read. As
 * the real backend does, it places each page's drawing at its content rect and clips it there.
 */
package standin

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.nio.file.Files

@Implements(PrintManager::class)
class StandInPrinting {
    /** One print job as the dialog ended it: the file holds the PDF when written is not null. */
    class Job(val name: String, val file: File) {
        var info: PrintDocumentInfo? = null
        var written: Array<PageRange>? = null
        var failure: CharSequence? = null
    }

    companion object {
        val jobs = mutableListOf<Job>()
        /** The chosen printer's minimum margins: Save as PDF has none, and a test may choose others. */
        var margins: PrintAttributes.Margins = PrintAttributes.Margins.NO_MARGINS
        private val folder: File by lazy { Files.createTempDirectory("standin-print").toFile() }

        @Resetter @JvmStatic fun reset() { jobs.clear(); margins = PrintAttributes.Margins.NO_MARGINS }
    }

    @Implementation
    fun print(printJobName: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        val job = Job(printJobName, File(folder, "job-${jobs.size + 1}.pdf")).also { jobs.add(it) }
        // The printer keeps the app's media and colour and prints at 300 dpi with its own margins
        // (`margins`: none for Save as PDF).
        val chosen = PrintAttributes.Builder()
            .setMediaSize(attributes?.mediaSize ?: PrintAttributes.MediaSize.ISO_A4)
            .setColorMode(attributes?.colorMode?.takeIf { it != 0 } ?: PrintAttributes.COLOR_MODE_COLOR)
            .setResolution(PrintAttributes.Resolution("pdf", "PDF", 300, 300))
            .setMinMargins(margins).build()
        adapter.onStart()
        adapter.onLayout(null, chosen, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                job.info = info
                val out = ParcelFileDescriptor.open(job.file, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE)
                adapter.onWrite(arrayOf(PageRange.ALL_PAGES), out, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                    override fun onWriteFinished(pages: Array<PageRange>) { job.written = pages; runCatching { out.close() }; adapter.onFinish() }
                    override fun onWriteFailed(error: CharSequence?) { job.failure = error ?: "failed"; runCatching { out.close() }; adapter.onFinish() }
                    override fun onWriteCancelled() { job.failure = "cancelled"; runCatching { out.close() }; adapter.onFinish() }
                })
            }
            override fun onLayoutFailed(error: CharSequence?) { job.failure = error ?: "failed"; adapter.onFinish() }
            override fun onLayoutCancelled() { job.failure = "cancelled"; adapter.onFinish() }
        }, Bundle())
        return null
    }
}

@Implements(PdfDocument::class)
class StandInPdf {
    @RealObject lateinit var real: PdfDocument
    private class Page(val width: Int, val height: Int, val text: List<Triple<Float, Float, String>>)
    private val pages = mutableListOf<Page>()

    @ForType(PdfDocument::class)
    interface Real { @Direct fun finishPage(page: PdfDocument.Page) }

    companion object {
        @Implementation @JvmStatic
        fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long =
            ReflectionHelpers.callStaticMethod(Canvas::class.java, "nInitRaster", ClassParameter.from(Long::class.javaPrimitiveType, 0L))
    }

    @Implementation fun nativeCreateDocument(): Long = 1
    @Implementation fun nativeClose(document: Long) {}
    @Implementation fun nativeFinishPage(document: Long) {}

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        // Only the legacy canvas records text; under native graphics the pages stay blank.
        val canvas = Shadow.extract<Any>(page.canvas) as? ShadowLegacyCanvas
        // The canvas's own translation counts from the content rect's corner, and text outside the rect is clipped.
        val area = page.info.contentRect
        val shift = canvas?.let { ReflectionHelpers.getField<Float>(it, "translateX") to ReflectionHelpers.getField<Float>(it, "translateY") } ?: (0f to 0f)
        val text = (0 until (canvas?.textHistoryCount ?: 0)).map { canvas!!.getDrawnTextEvent(it).let { e -> Triple(area.left + shift.first + e.x, area.top + shift.second + e.y, e.text) } }
            .filter { (x, y, _) -> area.contains(x.toInt(), y.toInt()) }
        reflector(Real::class.java, real).finishPage(page)
        pages.add(Page(page.info.pageWidth, page.info.pageHeight, text))
    }

    @Implementation
    fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        val objects = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>", "", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        val kids = pages.map { page ->
            val content = page.text.joinToString("\n") { (x, y, value) ->
                val escaped = value.map { if (it.code in 32..255) it else '?' }.joinToString("").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                "BT /F1 10 Tf ${x.coerceIn(0f, page.width.toFloat())} ${(page.height - y).coerceIn(0f, page.height.toFloat())} Td ($escaped) Tj ET"
            }
            objects.add("<< /Length ${content.toByteArray(Charsets.ISO_8859_1).size} >>\nstream\n$content\nendstream")
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${page.width} ${page.height}] /Resources << /Font << /F1 3 0 R >> >> /Contents ${objects.size} 0 R >>")
            "${objects.size} 0 R"
        }
        objects[1] = "<< /Type /Pages /Kids [${kids.joinToString(" ")}] /Count ${kids.size} >>"
        val pdf = ByteArrayOutputStream()
        pdf.write("%PDF-1.4\n".toByteArray())
        val offsets = objects.mapIndexed { index, body -> pdf.size().also { pdf.write("${index + 1} 0 obj\n$body\nendobj\n".toByteArray(Charsets.ISO_8859_1)) } }
        val xref = pdf.size()
        pdf.write(("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
            "trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray(Charsets.ISO_8859_1))
        out.write(pdf.toByteArray())
    }
}
