/*
 * Shows a dialog with a QR code, a tappable link and copy and share actions for an address that
 * PublicLink.allowed accepts; any other address only sets a message on the activity's status text.
 * The QR is drawn from a ZXing bit matrix into a bitmap, and the content is built with the
 * activity's helper methods before being wrapped in a scroll view.
 */
package co.zw.niaxatechnologies.client

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter

internal object LinkQr {
    fun show(activity: NativeActivity, title: String, address: String) {
        // A refused address returns before any encoding or dialog work.
        if (!PublicLink.allowed(address)) {
            activity.status.text = "This link is private and cannot be shared."
            return
        }
        // Margin 4 keeps a quiet zone of modules around the code inside the 600 by 600 matrix.
        val matrix = MultiFormatWriter().encode(
            address, BarcodeFormat.QR_CODE, 600, 600,
            mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.MARGIN to 4,
            ),
        )
        val bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)
        // Row-major fill: index 601 reads column 1 of row 1, which matches the stride of 600
        // passed to setPixels.
        val pixels = IntArray(600 * 600) { index ->
            if (matrix[index % 600, index / 600]) Color.BLACK else Color.WHITE
        }
        bitmap.setPixels(pixels, 0, 600, 0, 0, 600, 600)

        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(18), activity.dp(8), activity.dp(18), activity.dp(12))
        }
        activity.title(content, title, 17f)
        // Caps the image at 250 dp and shrinks it on narrow screens, for example to 210 dp on a
        // screen 300 dp wide.
        val side = activity.dp(minOf(250, activity.resources.configuration.screenWidthDp - 90))
        content.addView(
            ImageView(activity).apply {
                setImageBitmap(bitmap)
                contentDescription = "Scan to open $title"
                setBackgroundColor(Color.WHITE)
            },
            LinearLayout.LayoutParams(side, side).apply { gravity = Gravity.CENTER_HORIZONTAL },
        )
        activity.text(address, 13f, activity.blue).run {
            // The URLSpan covers the whole address, and LinkMovementMethod makes a tap on it open
            // the link.
            text = SpannableString(address).apply {
                setSpan(URLSpan(address), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            movementMethod = LinkMovementMethod.getInstance()
            setPadding(0, activity.dp(10), 0, activity.dp(8))
            content.addView(this)
        }
        activity.caption(content, "Scan with your camera, or tap the link.")
        activity.secondary(content, "Copy link") {
            // Copies the address as plain text, labelled with the title.
            val manager = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            manager.setPrimaryClip(ClipData.newPlainText(title, address))
            Toast.makeText(activity, "Link copied", Toast.LENGTH_SHORT).show()
        }
        activity.secondary(content, "Share link") {
            // Sends the address as plain text through a system chooser.
            activity.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, address),
                    "Share $title",
                ),
            )
        }
        // The scroll view lets the content fit short screens; Done has no listener, so it only
        // dismisses the dialog.
        AlertDialog.Builder(activity)
            .setTitle("Link & QR")
            .setView(ScrollView(activity).apply { addView(content) })
            .setPositiveButton("Done", null)
            .show()
    }
}
