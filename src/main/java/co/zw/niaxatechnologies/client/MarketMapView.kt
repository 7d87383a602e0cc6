/*
 * Draws a pannable tile map in 256-unit tiles, with a route line and markers, and turns taps,
 * drags and d-pad keys into marker picks, coordinate picks or a moved centre. Callers supply data
 * through update or show; show decodes an encoded polyline into the [lng, lat] JSON pairs that
 * update reads, then may refit the zoom once the view has a size. onDraw, screenPosition and the
 * touch and key handlers all convert through MarketCustomerRules.mapPixel and mapPoint at the
 * current zoom, drawing one world unit as one dp. The single Paint carries state between drawing
 * steps, so a step that changes the filter, style, path effect or alignment resets it afterwards.
 */
package co.zw.niaxatechnologies.client

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import org.json.JSONArray
import kotlin.math.floor
import kotlin.math.pow

class MarketMapView(context: Context) : View(context), ParcelRoadMap {
    private val density = resources.displayMetrics.density
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * downX and downY keep the press position for the 8 dp tap-or-drag test, while lastX and lastY
     * follow each move so that panning applies only the latest increment.
     */
    private var downX = 0f; private var downY = 0f; private var lastX = 0f; private var lastY = 0f; private var moved = false
    var latitude = -17.8252; private set
    var longitude = 31.0335; private set
    var zoom = 12; private set
    var points: List<MarketMapPoint> = emptyList(); private set
    /**
     * Holds (latitude, longitude) pairs that update has already sampled and filtered; onDraw joins
     * them into one path.
     */
    private var route: List<Pair<Double, Double>> = emptyList()
    /**
     * Built once on first use and applied to tiles only while parcelOverview is true;
     * setSaturation(0f) removes colour before the fixed matrix is concatenated.
     */
    private val mutedTiles by lazy {
        ColorMatrix().apply {
            setSaturation(0f)
            postConcat(ColorMatrix(floatArrayOf(
                0.7f, 0f, 0f, 0f, 72f,
                0f, 0.7f, 0f, 0f, 72f,
                0f, 0f, 0.7f, 0f, 72f,
                0f, 0f, 0f, 1f, 0f
            )))
        }.let { ColorMatrixColorFilter(it) }
    }
    var parcelOverview = false
    var selected: ((Double, Double) -> Unit)? = null
    /**
     * Reads and writes selected, so onPoint and selected are one shared callback.
     */
    override var onPoint: ((Double, Double) -> Unit)? get() = selected; set(value) { selected = value }
    override var onMarker: ((Int) -> Unit)? = null

    init {
        isFocusable = true
        isClickable = true
        contentDescription = "Delivery locations map. Drag to pan, use zoom controls, or enter coordinates below."
        minimumHeight = (240 * density).toInt()
        setBackgroundColor(0xFFF0F2F8.toInt())
    }

    override fun centre(lat: Double, lng: Double, level: Int) {
        // Coordinates rejected by MarketCustomerRules.point leave the view unchanged; an accepted
        // call clamps the zoom, so a level of 20 becomes 18.
        if (!MarketCustomerRules.point(lat, lng)) return
        latitude = lat; longitude = lng; zoom = level.coerceIn(2, 18); invalidate()
    }
    /**
     * Goes through centre, so the clamp applies: zoomBy(1) at zoom 18 stays at 18.
     */
    fun zoomBy(amount: Int) = centre(latitude, longitude, zoom + amount)

    fun update(markers: List<MarketMapPoint>, coordinates: JSONArray = JSONArray(), fit: Boolean = false) {
        points = markers.filter { MarketCustomerRules.point(it.latitude, it.longitude) }
        // Samples at most about 1500 route points: 4500 coordinates give a step of 3, covering
        // indices 0, 3 … 4497, while 1000 give 0, which is raised to 1.
        val step = (coordinates.length() / 1500).coerceAtLeast(1)
        route = buildList {
            for (index in 0 until coordinates.length() step step) {
                // Each entry is read as [longitude, latitude]; entries that are not arrays are
                // skipped, and pairs rejected by MarketCustomerRules.point are dropped.
                val item = coordinates.optJSONArray(index) ?: continue
                val lng = item.optDouble(0)
                val lat = item.optDouble(1)
                if (MarketCustomerRules.point(lat, lng)) add(lat to lng)
            }
        }
        if (fit && points.isNotEmpty()) {
            latitude = points.map { it.latitude }.average(); longitude = points.map { it.longitude }.average()
            val span = maxOf(points.maxOf { it.latitude } - points.minOf { it.latitude }, points.maxOf { it.longitude } - points.minOf { it.longitude })
            // The zoom comes from the larger of the latitude and longitude spreads: a spread of
            // 0.5 degrees gives zoom 10, and a spread of 0.1 gives 13.
            zoom = when { span > 5 -> 5; span > 1 -> 8; span > 0.2 -> 10; else -> 13 }
        }
        invalidate()
    }
    /** Stops with a sequence are a parcel overview, fitted to the view; the road is a Google encoded polyline. */
    override fun show(points: List<MarketMapPoint>, encodedRoad: String) {
        val road = JSONArray()
        var index = 0; var lat = 0; var lng = 0
        // Decodes pairs of variable-length values, latitude first, each a delta from the previous
        // pair.
        while (index < encodedRoad.length) {
            val delta = IntArray(2)
            for (part in 0..1) {
                var shift = 0; var value = 0
                // Each character minus 63 gives six bits: the low five are data, shifted in five
                // bits further per character, and 0x20 means another character follows.
                do { val byte = encodedRoad[index++].code - 63; value = value or ((byte and 0x1f) shl shift); shift += 5 } while (byte >= 0x20 && index < encodedRoad.length)
                // Undoes the sign folding: an odd value 3 becomes (3 shr 1).inv() = -2, and an
                // even value 4 becomes 2.
                delta[part] = if (value and 1 != 0) (value shr 1).inv() else value shr 1
            }
            lat += delta[0]; lng += delta[1]
            // Running totals are in units of 1e-5 degrees and are stored longitude first, the
            // order update expects.
            road.put(JSONArray().put(lng / 1e5).put(lat / 1e5))
        }
        parcelOverview = points.any { it.sequence != null }
        // Fitting by average only happens with two or more points, because a single point has no
        // spread.
        update(points, road, fit = points.size > 1)
        // Before layout the width is 0, so the fit is posted to run after the view is measured; it
        // then replaces the zoom that update picked.
        if (parcelOverview) { if (width > 0) fitParcelStops() else post { fitParcelStops() } }
    }

    fun fitParcelStops() {
        if (width == 0 || height == 0 || points.isEmpty()) return
        // Tries zoom levels from 16 down and keeps the first at which the stops' pixel box fits
        // inside the view, less 88 dp across and 80 dp down; zoom 2 is accepted as the fallback.
        for (candidate in 16 downTo 2) {
            val pixels = points.map { MarketCustomerRules.mapPixel(it.latitude, it.longitude, candidate) }
            val minX = pixels.minOf { it.first }
            val maxX = pixels.maxOf { it.first }
            val minY = pixels.minOf { it.second }
            val maxY = pixels.maxOf { it.second }
            if ((maxX - minX < width / density - 88 && maxY - minY < height / density - 80) || candidate == 2) {
                // Centres on the middle of the pixel box rather than on the average of the
                // coordinates; centre can still reject this point.
                val centre = MarketCustomerRules.mapPoint((minX + maxX) / 2, (minY + maxY) / 2, candidate)
                centre(centre.first, centre.second, candidate); return
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centre = MarketCustomerRules.mapPixel(latitude, longitude, zoom)
        // The number of tiles per axis: 4096 at zoom 12.
        val tileCount = 2.0.pow(zoom).toInt()
        // The top-left corner of the view in world units; dividing pixels by density makes one
        // unit one dp.
        val originX = centre.first - width / 2.0 / density
        val originY = centre.second - height / 2.0 / density
        if (parcelOverview) pen.colorFilter = mutedTiles
        val firstX = floor(originX / 256.0).toInt()
        val lastX = floor((originX + width / density) / 256.0).toInt()
        val firstY = floor(originY / 256.0).toInt()
        val lastY = floor((originY + height / density) / 256.0).toInt()
        for (tileX in firstX..lastX) for (tileY in firstY..lastY) {
            // Rows above or below the map are skipped, while columns wrap around horizontally.
            if (tileY !in 0 until tileCount) continue
            // Keeps the column index non-negative: at zoom 2, tile column -1 wraps to ((-1 % 4) +
            // 4) % 4 = 3.
            val wrappedX = ((tileX % tileCount) + tileCount) % tileCount
            // The callback requests another frame through postInvalidate, but only while the view
            // is still attached.
            val tile = MarketTiles.get(context, zoom, wrappedX, tileY) { if (isAttachedToWindow) postInvalidate() }
            val left = tileX * 256
            val top = tileY * 256
            val target = RectF(
                ((left - originX) * density).toFloat(),
                ((top - originY) * density).toFloat(),
                ((left + 256 - originX) * density).toFloat(),
                ((top + 256 - originY) * density).toFloat()
            )
            if (tile != null) canvas.drawBitmap(tile, null, target, pen)
            else {
                // A tile that is not available is drawn as a thin outline, and the style is set
                // back to FILL.
                pen.color = 0xFFDCE1EB.toInt(); pen.style = Paint.Style.STROKE; pen.strokeWidth = density
                canvas.drawRect(target, pen); pen.style = Paint.Style.FILL
            }
        }
        // Clears the muting filter so that lines and markers keep their colours.
        pen.colorFilter = null
        if (parcelOverview && points.size >= 2) {
            val first = screenPosition(originX, originY, points[0].latitude, points[0].longitude)
            val last = screenPosition(originX, originY, points[1].latitude, points[1].longitude)
            pen.color = 0xFFAA450F.toInt()
            pen.strokeWidth = density * 2.5f
            pen.pathEffect = DashPathEffect(floatArrayOf(density * 5f, density * 5f), 0f)
            canvas.drawLine(first.first, first.second, last.first, last.second, pen)
            pen.pathEffect = null
        }
        // A path needs at least two points, and the first point starts it with moveTo.
        if (route.size > 1) {
            val path = Path()
            route.forEachIndexed { index, item ->
                val position = screenPosition(originX, originY, item.first, item.second)
                if (index == 0) path.moveTo(position.first, position.second) else path.lineTo(position.first, position.second)
            }
            pen.color = 0xFF3E4095.toInt(); pen.strokeWidth = 3 * density; pen.style = Paint.Style.STROKE
            canvas.drawPath(path, pen); pen.style = Paint.Style.FILL
        }
        points.forEach { point ->
            val position = screenPosition(originX, originY, point.latitude, point.longitude)
        if (parcelOverview) {
            // The pin's circle sits 14 dp above the location, and the triangle's tip rests on the
            // location itself.
            val baseY = position.second - (14 * density)
            pen.color = if (point.kind == "driver") 0xFFAA450F.toInt() else 0xFF000000.toInt()
            val pin = Path().apply {
                moveTo(position.first - 6 * density, baseY + 7 * density)
                lineTo(position.first, position.second)
                lineTo(position.first + 6 * density, baseY + 7 * density)
                close()
            }
            canvas.drawPath(pin, pen)
            canvas.drawCircle(position.first, baseY, 12 * density, pen)
            pen.color = 0xFFFFFFFF.toInt()
            pen.textSize = 12 * density
            pen.textAlign = Paint.Align.CENTER
            // Stops without a sequence are labelled "C".
            val label = point.sequence?.toString() ?: "C"
            // Since ascent is negative, subtracting half of ascent plus descent centres the glyphs
            // vertically on baseY.
            canvas.drawText(label, position.first, baseY - (pen.ascent() + pen.descent()) / 2f, pen)
            pen.textAlign = Paint.Align.LEFT
            return@forEach
        }
            pen.color = 0xFFFFFFFF.toInt(); canvas.drawCircle(position.first, position.second, 9 * density, pen)
            // Any kind not listed falls through to the last colour.
            pen.color = when (point.kind) { "pickup" -> 0xFF3E4095.toInt(); "driver" -> 0xFFDD8413.toInt(); "last_known" -> 0xFF7B8797.toInt(); else -> 0xFF008447.toInt() }
            canvas.drawCircle(position.first, position.second, 7 * density, pen)
            point.sequence?.let {
                pen.color = 0xFFFFFFFF.toInt(); pen.textSize = 8 * density; pen.textAlign = Paint.Align.CENTER
                canvas.drawText(it.toString(), position.first, position.second - (pen.ascent() + pen.descent()) / 2f, pen)
                pen.textAlign = Paint.Align.LEFT
            }
        }
        // Drawn last, so the attribution strip covers any markers near the bottom edge.
        pen.color = 0xE6FFFFFF.toInt(); canvas.drawRect(0f, height - 21 * density, width.toFloat(), height.toFloat(), pen)
        pen.color = 0xFF303858.toInt(); pen.textSize = 10 * resources.displayMetrics.scaledDensity
        canvas.drawText("© OpenStreetMap contributors", 8 * density, height - 7 * density, pen)
    }

    /**
     * Uses the current zoom, so the origin passed in must have been computed at that same zoom.
     */
    private fun screenPosition(originX: Double, originY: Double, lat: Double, lng: Double): Pair<Float, Float> {
        val position = MarketCustomerRules.mapPixel(lat, lng, zoom)
        return ((((position.first - originX) * density).toFloat()) to (((position.second - originY) * density).toFloat()))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Stops parent scroll containers from taking over the drag, and returning true keeps
            // the following events coming to this view.
            MotionEvent.ACTION_DOWN -> { parent.requestDisallowInterceptTouchEvent(true); downX = event.x; downY = event.y; lastX = event.x; lastY = event.y; moved = false; return true }
            MotionEvent.ACTION_MOVE -> {
                val centre = MarketCustomerRules.mapPixel(latitude, longitude, zoom)
                // Moves the centre opposite to the finger's movement, so the map appears to follow
                // the finger.
                val panned = MarketCustomerRules.mapPoint(centre.first - (event.x - lastX) / density, centre.second - (event.y - lastY) / density, zoom)
                latitude = panned.first; longitude = panned.second; lastX = event.x; lastY = event.y
                // Measured from the press position using x plus y distance, so a slow drag still
                // counts once it passes 8 dp in total.
                if (kotlin.math.abs(event.x - downX) + kotlin.math.abs(event.y - downY) > 8 * density) moved = true
                invalidate(); return true
            }
            MotionEvent.ACTION_UP -> {
                parent.requestDisallowInterceptTouchEvent(false)
                if (!moved) {
                    performClick()
                    // A tap within 20 dp of a marker picks that marker when a marker listener is set.
                    val origin = MarketCustomerRules.mapPixel(latitude, longitude, zoom).let { it.first - width / 2.0 / density to it.second - height / 2.0 / density }
                    // The first point in list order wins, and the index refers to the filtered
                    // points list rather than to the caller's list.
                    val hit = points.indexOfFirst { val at = screenPosition(origin.first, origin.second, it.latitude, it.longitude); kotlin.math.hypot(at.first - event.x, at.second - event.y) < 20 * density }
                    if (hit >= 0 && onMarker != null) { onMarker?.invoke(hit); return true }
                    val centre = MarketCustomerRules.mapPixel(latitude, longitude, zoom)
                    // Turns the tap's offset from the view's centre into world units to report the
                    // coordinate under the finger.
                    val point = MarketCustomerRules.mapPoint(centre.first + (event.x - width / 2) / density, centre.second + (event.y - height / 2) / density, zoom)
                    selected?.invoke(point.first, point.second)
                }
                return true
            }
            // Hands interception back to the parent without firing a click.
            MotionEvent.ACTION_CANCEL -> { parent.requestDisallowInterceptTouchEvent(false); return true }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean = super.performClick()

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val centre = MarketCustomerRules.mapPixel(latitude, longitude, zoom)
        when (keyCode) {
            // Each arrow key moves the centre by 24 world units at the current zoom, through
            // centre, so its checks apply.
            KeyEvent.KEYCODE_DPAD_LEFT -> MarketCustomerRules.mapPoint(centre.first - 24, centre.second, zoom).let { centre(it.first, it.second, zoom); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> MarketCustomerRules.mapPoint(centre.first + 24, centre.second, zoom).let { centre(it.first, it.second, zoom); return true }
            KeyEvent.KEYCODE_DPAD_UP -> MarketCustomerRules.mapPoint(centre.first, centre.second - 24, zoom).let { centre(it.first, it.second, zoom); return true }
            KeyEvent.KEYCODE_DPAD_DOWN -> MarketCustomerRules.mapPoint(centre.first, centre.second + 24, zoom).let { centre(it.first, it.second, zoom); return true }
            // Reports the current map centre as the chosen point.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { selected?.invoke(latitude, longitude); return true }
        }
        return super.onKeyDown(keyCode, event)
    }
}
