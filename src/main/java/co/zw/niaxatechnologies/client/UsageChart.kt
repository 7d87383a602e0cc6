/*
 * Draws one stacked bar per day for the last 14 rows at most. Every bar shares a scale set by the
 * largest daily total, which is also drawn as a caption.
 */
package co.zw.niaxatechnologies.client

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min
import org.json.JSONArray

class UsageChart(context: Context, private val rows: JSONArray, private val blue: Int, private val green: Int, private val muted: Int) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        minimumHeight = (190 * resources.displayMetrics.density).toInt()
        contentDescription = "Daily usage chart. Blue: download. Green: upload. Missing measurements are marked with a dash."
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        val d = resources.displayMetrics.density
        val recent = min(14, rows.length())
        if (recent == 0) return
        val points = ((rows.length() - recent) until rows.length()).map { rows.getJSONObject(it) }
        // coerceAtLeast(1) keeps the divisor nonzero when every total is 0.
        val max = points.maxOf { it.optLong("downloaded") + it.optLong("uploaded") }.coerceAtLeast(1).toFloat()
        val bottom = height - 26 * d
        val step = width.toFloat() / recent
        val barWidth = min(step * 0.65f, 26 * d)
        // A full-scale stack tops out 24dp below the view's top, since bottom - plot = 24 * d,
        // clear of the caption's baseline at 13dp.
        val plot = bottom - 24 * d
        paint.textSize = 10 * resources.displayMetrics.scaledDensity
        paint.color = muted
        c.drawText("${NativeFormat.bytes(max.toLong())} max", 0f, 13 * d, paint)
        for ((index, item) in points.withIndex()) {
            // Centres the bar in its slot; barWidth is 65% of the slot, capped at 26dp.
            val x = index * step + (step - barWidth) / 2f
            val download = item.optLong("downloaded") / max * plot
            val upload = item.optLong("uploaded") / max * plot
            paint.color = blue
            c.drawRoundRect(RectF(x, bottom - download, x + barWidth, bottom), 3 * d, 3 * d, paint)
            paint.color = green
            // Upload sits directly on the download bar, so the stack's height matches the day's
            // combined bytes.
            c.drawRect(x, bottom - download - upload, x + barWidth, bottom - download, paint)
            paint.color = muted
            // Unobserved days get a dash; day is in seconds, hence the multiply by 1000.
            val label = if (item.optBoolean("observed")) SimpleDateFormat("dd", Locale.getDefault()).format(Date(item.optLong("day") * 1000)) else "—"
            c.drawText(label, x, height - 7 * d, paint)
        }
    }
}
