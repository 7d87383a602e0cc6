/*
 * Builds a one-page printable Wi-Fi invitation card and sends it to the Android print framework.
 * The card carries a QR code made from the link. `qr` turns the link into a 600×600 bitmap.
 * `print` creates that bitmap once, then hands the system an adapter. The system calls `onLayout`
 * to check the chosen paper and store its attributes, then `onWrite` to draw the card into a PDF
 * using those attributes and write it to the print destination.
 */
package co.zw.niaxatechnologies.client

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.print.pdf.PrintedPdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import java.io.FileOutputStream
import kotlin.io.use

object WifiSharingPrint {
    /**
     * Throws IllegalArgumentException for an empty value or one longer than 3000 characters. Any
     * ZXing encoding error reaches the caller before printing starts.
     */
    fun qr(value: String): Bitmap {
        require(value.length in 1..3000)
        val matrix = MultiFormatWriter().encode(
            value,
            BarcodeFormat.QR_CODE,
            600,
            600,
            mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.MARGIN to 3,
            )
        )
        // The matrix is read in row-major order, so x is index % 600 and y is index / 600; for
        // example, index 601 is the module at (1, 1). Set cells become opaque black and clear
        // cells opaque white.
        return Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).also { bitmap ->
            val pixels = IntArray(600 * 600) { index ->
                if (matrix[index % 600, index / 600]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
            }
            bitmap.setPixels(pixels, 0, 600, 0, 0, 600, 600)
        }
    }

    fun print(
        activity: Activity,
        ssid: String,
        reference: String,
        link: String,
        wifi: String
    ) {
        // Only the bitmap of the first entry is drawn later; it is encoded here once, before the
        // print dialog opens.
        val codes = listOf(Pair("Connect to $ssid - invitation included", qr(link)))

        val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
        val adapter = object : PrintDocumentAdapter() {
            // Set only by a layout that succeeds; `onWrite` falls back to default attributes if
            // this is still null.
            private var attributes: PrintAttributes? = null

            override fun onLayout(
                old: PrintAttributes?,
                next: PrintAttributes,
                cancellationSignal: CancellationSignal,
                callback: LayoutResultCallback,
                extras: Bundle?
            ) {
                if (cancellationSignal.isCanceled) {
                    callback.onLayoutCancelled()
                    return
                }
                // A throwaway PDF document is made just to measure the content rectangle that
                // these attributes leave after margins; it is closed at once.
                val probe = PrintedPdfDocument(activity, next)
                // The card needs a content area of at least 240 by 430 points. For example, a
                // 200-point-wide area is refused.
                val usable = probe.pageContentRect.width() >= 240 && probe.pageContentRect.height() >= 430
                probe.close()
                if (!usable) {
                    callback.onLayoutFailed("Choose A4 or A5 paper with smaller margins.")
                    return
                }
                attributes = next
                // Reports a layout change only when the attributes differ from the previous ones,
                // so unchanged settings need not be re-rendered.
                callback.onLayoutFinished(
                    PrintDocumentInfo.Builder("NiT-WiFi-$reference.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(1)
                        .build(),
                    old != next
                )
            }

            override fun onWrite(
                pages: Array<PageRange>,
                destination: ParcelFileDescriptor,
                cancellationSignal: CancellationSignal,
                callback: WriteResultCallback
            ) {
                if (cancellationSignal.isCanceled) {
                    callback.onWriteCancelled()
                    return
                }
                // Only page 0 exists. If no requested range covers it, nothing is written and an
                // empty page list is reported. ALL_PAGES starts at 0, so it passes this check.
                if (pages.none { it.start <= 0 && it.end >= 0 }) {
                    callback.onWriteFinished(emptyArray())
                    return
                }
                val document = PrintedPdfDocument(activity, attributes ?: PrintAttributes.Builder().build())
                try {
                    val page = document.startPage(0)
                    val canvas = page.canvas
                    val pageWidth = document.pageContentRect.width().toFloat()
                    val pageHeight = document.pageContentRect.height().toFloat()
                    // After this translation, every coordinate below is relative to the top-left
                    // corner of the content area, not of the paper.
                    canvas.translate(document.pageContentRect.left.toFloat(), document.pageContentRect.top.toFloat())

                    val dark = 0xFF17304F.toInt()
                    val muted = 0xFF444444.toInt()
                    val accent = 0xFF1268C3.toInt()
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = accent
                        textSize = 24f
                        isFakeBoldText = true
                    }
                    canvas.drawText("NiT Wi-Fi", 12f, 34f, paint)
                    paint.isFakeBoldText = false
                    paint.textSize = 10f
                    paint.color = muted
                    canvas.drawText("CONNECT • MANAGE • RECHARGE", 12f, 54f, paint)
                    paint.color = 0xFF28A678.toInt()
                    canvas.drawRect(12f, 67f, pageWidth - 12f, 70f, paint)

                    val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = dark
                        textSize = 19f
                        isFakeBoldText = true
                    }
                    // The title width is the content width less 16 points on each side, but never
                    // below 80. Long SSIDs wrap to two centered lines and end in an ellipsis.
                    val titleLayout = StaticLayout.Builder.obtain(
                        ssid,
                        0,
                        ssid.length,
                        titlePaint,
                        (pageWidth - 32f).toInt().coerceAtLeast(80)
                    )
                        .setMaxLines(2)
                        .setEllipsize(TextUtils.TruncateAt.END)
                        .setAlignment(Layout.Alignment.ALIGN_CENTER)
                        .build()
                    canvas.save()
                    canvas.translate(16f, 86f)
                    titleLayout.draw(canvas)
                    canvas.restore()

                    // The QR side is the smallest of three limits, but never under 100. A 500×760
                    // area gives min(452, 460, 285) = 285; the minimum 240×430 area gives min(192,
                    // 130, 285) = 130.
                    val qrSize = minOf(pageWidth - 48f, pageHeight - 300f, 285f).coerceAtLeast(100f)
                    val qrLeft = (pageWidth - qrSize) / 2f
                    // The title is drawn from y = 86, so the code starts 14 points below the
                    // bottom of the title, however many lines the title takes.
                    val qrTop = 100f + titleLayout.height
                    paint.color = 0xFFE9F0F8.toInt()
                    // The light backing panel extends 8 points beyond the code on every side, with
                    // 8-point rounded corners.
                    canvas.drawRoundRect(RectF(qrLeft - 8f, qrTop - 8f, qrLeft + qrSize + 8f, qrTop + qrSize + 8f), 8f, 8f, paint)
                    canvas.drawBitmap(codes[0].second, null, RectF(qrLeft, qrTop, qrLeft + qrSize, qrTop + qrSize), null)
                    // Each step line sits 22 points below the previous one, and the invitation
                    // line follows 10 points below the last step.
                    var textTop = qrTop + qrSize + 33f
                    paint.textSize = 11f
                    paint.color = dark
                    listOf(
                        "1. Scan with the NiT Wi-Fi app.",
                        "2. Approve joining the Wi-Fi network.",
                        "3. Open the app for bundles and account controls."
                    ).forEach {
                        canvas.drawText(it, 20f, textTop, paint)
                        textTop += 22f
                    }
                    paint.textSize = 9f
                    paint.color = muted
                    canvas.drawText("Invitation $reference • referrals stay linked automatically", 20f, textTop + 10f, paint)
                    // The footer is anchored 16 points above the bottom of the content area,
                    // whatever the earlier content height was.
                    canvas.drawText("Developed by Example Works", 12f, pageHeight - 16f, paint)
                    canvas.drawText("1 / 1", pageWidth - 35f, pageHeight - 16f, paint)
                    document.finishPage(page)
                    FileOutputStream(destination.fileDescriptor).use { output -> document.writeTo(output) }
                    // Cancellation is checked again after writing, because a cancel may arrive
                    // while the PDF is being produced.
                    if (cancellationSignal.isCanceled) {
                        callback.onWriteCancelled()
                    } else {
                        callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                    }
                } catch (e: Exception) {
                    // Any exception while drawing or writing is reported as one fixed message.
                    callback.onWriteFailed("The Wi-Fi card could not be printed. Retry.")
                } finally {
                    // Always releases the document, whether the write succeeded, failed or was
                    // cancelled.
                    document.close()
                }
            }
        }

        // Suggests A4 in colour as the starting setting; the user may change it, which triggers
        // `onLayout` again.
        printManager.print(
            "NiT Wi-Fi · $reference",
            adapter,
            PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build()
        )
    }
}
