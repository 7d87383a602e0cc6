/*
 * Draws a ring whose coloured arc shows how much of a byte allowance remains, and keeps a spoken
 * description in step for accessibility tools.
 */
package co.zw.niaxatechnologies.client

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

class BalanceRing(context: Context, private var remaining: Long, private var total: Long, private val color: Int, private val track: Int) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        contentDescription = "${NativeFormat.bytes(remaining)} remaining of ${NativeFormat.bytes(total)}"
    }

    /**
     * Replaces both values, refreshes the description, and invalidates the view so onDraw runs
     * again with the new fraction.
     */
    fun update(value: Long, limit: Long) {
        remaining = value
        total = limit
        contentDescription = "${NativeFormat.bytes(remaining)} remaining of ${NativeFormat.bytes(total)}"
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The stroke is 9 dp, so 27 px at density 3; the bounds are inset by that width so the
        // round caps stay inside the view.
        val stroke = 9f * resources.displayMetrics.density
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        paint.strokeCap = Paint.Cap.ROUND
        val bounds = RectF(stroke, stroke, width - stroke, height - stroke)
        paint.color = track
        // The full track circle is drawn first so the arc paints over it; the arc starts at -90°,
        // the top, and sweeps clockwise by 360 times the fraction, so half remaining gives 180°.
        canvas.drawArc(bounds, 0f, 360f, false, paint)
        paint.color = color
        canvas.drawArc(bounds, -90f, 360f * NativeFormat.fraction(remaining, total), false, paint)
        paint.style = Paint.Style.FILL
    }
}
