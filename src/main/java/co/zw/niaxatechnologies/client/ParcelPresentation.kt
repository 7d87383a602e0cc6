/*
 * Builds the parcel screens from views added onto the host activity's layouts: a search field with
 * a filter dialog or inline filter chips, parcel summary cards with a four-step progress track, an
 * event timeline, and a route map with road distance. Each method appends to the given parent or
 * to activity.body using the activity's row, column, caption, title, rounded and dp helpers, so
 * rows appear in the order the caller invokes them. Callbacks run from click and editor handlers.
 * The only state kept is the fixed states and filters lists, whose indexes line up so a parcel
 * state picks its display label.
 */
package co.zw.niaxatechnologies.client

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.DateFormat
import java.util.Date
import java.util.Locale

class ParcelPresentation(private val activity: NativeActivity) {
    /**
     * states and filters share indexes, so index 0 pairs the empty state with "All parcels" and
     * "collected" at index 3 pairs with "On the way"; shipment and the filter index passed to
     * submit both depend on this alignment.
     */
    val states = listOf("", "open", "claimed", "collected", "delivered", "cancelled")
    private val filters = listOf("All parcels", "Finding a courier", "Courier assigned", "On the way", "Delivered", "Cancelled")

    /**
     * selected is captured when the views are built and the chips or caption are not updated here,
     * so every path just calls submit with the trimmed text and an index and leaves rebuilding to
     * the caller; the field is returned so the caller can read or focus it.
     */
    fun search(query: String, selected: Int, hint: String = "Search area or parcel reference", choices: List<String> = filters, inline: Boolean = false, submit: (String, Int) -> Unit): EditText {
        val controls = activity.row(activity.body)
        val field = EditText(activity).apply {
            isSingleLine = true
            textSize = 15f
            this.hint = hint
            contentDescription = hint
            setTextColor(activity.ink)
            setHintTextColor(activity.muted)
            setText(query)
            setPadding(activity.dp(16), 0, activity.dp(8), 0)
            background = activity.rounded(activity.surface, 26)
            imeOptions = android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH
            setOnEditorActionListener { _, actionId, event ->
                val enter = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
                if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH || enter) {
                    submit(text.toString().trim(), selected)
                    true
                } else false
            }
        }
        val searchRow = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = activity.rounded(activity.surface, 26)
        }
        // The search pill takes all remaining width (weight 1), leaving room for the 48dp filter
        // button and its 8dp margin.
        controls.addView(searchRow, LinearLayout.LayoutParams(0, activity.dp(48), 1f))
        searchRow.addView(field, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        activity.iconButton(searchRow, R.drawable.bi_search, "Search") {
            submit(field.text.toString().trim(), selected)
        }
        activity.iconButton(controls, R.drawable.bi_sliders, "Filter results") {
            // Choosing an item dismisses the dialog and submits at once with the new index; Close
            // submits nothing.
            AlertDialog.Builder(activity)
                .setTitle("Filter")
                .setSingleChoiceItems(choices.toTypedArray(), selected) { dialog, index ->
                    dialog.dismiss()
                    submit(field.text.toString().trim(), index)
                }
                .setNegativeButton("Close", null)
                .show()
        }.apply {
            layoutParams = LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)).apply { marginStart = activity.dp(8) }
            // The filter button is drawn inverted: an ink fill with a surface-coloured icon and a
            // ripple in the line colour.
            background = RippleDrawable(ColorStateList.valueOf(activity.line), activity.rounded(activity.ink, 24), null)
            imageTintList = ColorStateList.valueOf(activity.surface)
        }
        // Inline mode lists every choice as a scrollable chip row; otherwise only a caption naming
        // the active filter is added, and none for index 0.
        if (inline) {
            val scroll = HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false }
            activity.body.addView(scroll)
            val row = LinearLayout(activity).also { scroll.addView(it) }
            choices.forEachIndexed { index, label ->
                activity.secondary(row, label) { submit(field.text.toString().trim(), index) }.apply {
                    isSelected = index == selected
                    if (isSelected) {
                        setTextColor(activity.surface)
                        // compoundDrawablesRelative[0] is the start drawable, tinted to stay
                        // visible on the ink background when the chip has one.
                        compoundDrawablesRelative[0]?.setTint(activity.surface)
                        background = activity.rounded(activity.ink, 24)
                    }
                }
            }
        } else if (selected > 0) activity.caption(activity.body, choices[selected])
        return field
    }

    /**
     * current is the zero-based index of the stage reached; markers and labels at or before it are
     * drawn as done. With four labels and current 1, markers 1 and 2 are blue and label 2 is bold.
     * Each track cell and each label share weight 1, so labels sit under their markers.
     */
    fun stages(parent: LinearLayout, current: Int, labels: List<String>) {
        val track = activity.row(parent).apply { setPadding(0, activity.dp(14), 0, activity.dp(2)) }
        val labelRow = activity.row(parent)
        labels.forEachIndexed { index, label ->
            val cell = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
            track.addView(cell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // The segment before a marker is hidden on the first stage and blue when that stage is
            // reached.
            cell.addSegment(activity, index > 0, index <= current)
            activity.text((index + 1).toString(), 12f, if (index <= current) activity.surface else activity.muted).apply {
                gravity = Gravity.CENTER
                background = activity.rounded(if (index <= current) activity.blue else activity.surface, 15, if (index <= current) activity.blue else activity.line)
                setPadding(0, 0, 0, 0)
                // The numbered circles are skipped by accessibility services; the label row
                // carries the readable text.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                cell.addView(this, LinearLayout.LayoutParams(activity.dp(26), activity.dp(26)))
            }
            // The segment after a marker is hidden on the last stage and blue only before current,
            // so with current 1 the line between markers 2 and 3 stays grey.
            cell.addSegment(activity, index < labels.lastIndex, index < current)
            activity.text(label, 12f, if (index <= current) activity.ink else activity.muted).apply {
                gravity = Gravity.CENTER
                if (index == current) typeface = Typeface.DEFAULT_BOLD
                labelRow.addView(this, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
        }
    }

    // Connector line on one side of a stage marker; hidden segments keep the spacing.
    private fun LinearLayout.addSegment(activity: NativeActivity, visible: Boolean, complete: Boolean) {
        addView(View(activity).apply { setBackgroundColor(if (complete) activity.blue else activity.line); visibility = if (visible) View.VISIBLE else View.INVISIBLE }, LinearLayout.LayoutParams(0, activity.dp(2), 1f))
    }

    fun listHeader(query: String, filter: Int, searchParcels: (String, Int) -> Unit, send: () -> Unit) {
        search(query, filter, inline = true, submit = searchParcels)
        activity.secondary(activity.body, "Send a parcel", send)
    }

    @Throws(JSONException::class)
    fun recent(parent: LinearLayout, items: JSONArray, open: (JSONObject) -> Unit) {
        // A single parcel is drawn full width instead of in a carousel; an empty array falls
        // through to an empty scroll row.
        if (items.length() == 1) {
            val item = items.getJSONObject(0)
            return shipment(parent, item) { open(item) }
        }
        val scroll = HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false }
        parent.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val row = LinearLayout(activity).also { scroll.addView(it) }
        // Card width in dp is the screen width minus 60, clamped to 180..400; a 360dp screen gives
        // 300dp cards.
        val width = (activity.resources.configuration.screenWidthDp - 60).coerceIn(180, 400)
        // At most the first ten items are shown.
        for (index in 0 until items.length().coerceAtMost(10)) {
            val item = items.getJSONObject(index)
            val card = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            row.addView(card, LinearLayout.LayoutParams(activity.dp(width), ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = activity.dp(8) })
            shipment(card, item) { open(item) }
        }
    }

    @Throws(JSONException::class)
    fun shipment(parent: LinearLayout, parcel: JSONObject, action: () -> Unit) {
        val card = activity.card(parent)
        val state = parcel.getString("state")
        // An unknown state gives index -1, getOrNull returns null and the raw state text is shown.
        val status = filters.getOrNull(states.indexOf(state)) ?: state
        val header = activity.row(card)
        val text = activity.column(header).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) }
        val vehicle = parcel.getString("vehicle").replaceFirstChar { it.uppercase() }
        activity.chip(text, vehicle, activity.blue)
        activity.iconButton(header, R.drawable.bi_chevron_right, "Track delivery", action)
        val body = activity.row(card).apply { setPadding(0, activity.dp(4), 0, 0) }
        activity.column(body).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) }.apply {
            activity.title(this, status, 22f)
            activity.caption(this, parcel.getString("ref"))
        }
        // The artwork is added only for vans, matched case-insensitively.
        if (vehicle.equals("van", true)) body.addView(ImageView(activity).apply { setImageResource(R.drawable.parcel_artwork); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }, LinearLayout.LayoutParams(activity.dp(96), activity.dp(60)))
        // subList(1, 5) is open, claimed, collected and delivered, so cancelled or unknown parcels
        // get no track; subtracting 1 maps open to stage 0 and delivered to stage 3.
        if (state in states.subList(1, 5)) stages(card, states.indexOf(state) - 1, listOf("Requested", "Assigned", "In transit", "Delivered"))
        val details = activity.row(card).apply { setPadding(0, activity.dp(12), 0, 0) }
        addFact(activity, details, "Pickup area", parcel.getString("area"))
        // Timestamps are seconds, compared with currentTimeMillis / 1000 and multiplied by 1000
        // for Date. An open parcel with a future ready_at shows its pickup time; anything else
        // shows the last update.
        val waiting = state == "open" && parcel.optLong("ready_at") > System.currentTimeMillis() / 1000
        val at = parcel.optLong(if (waiting) "ready_at" else "updated")
        // optLong yields 0 for a missing key, and the at > 0 check then leaves the fact out.
        if (at > 0) addFact(activity, details, if (waiting) "Pickup time" else "Last update", DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(at * 1000)))
        // The whole card triggers the same action as the chevron button.
        card.isFocusable = true
        card.setOnClickListener { action() }
    }

    private fun addFact(activity: NativeActivity, parent: LinearLayout, label: String, value: String) {
        activity.column(parent).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) }.apply {
            activity.caption(this, label)
            activity.title(this, value, 15f)
        }
    }

    fun timeline(parent: LinearLayout, events: JSONArray, limit: Int = 10) {
        // Keys cover both action verbs and state names; an action missing here is shown with
        // hyphens replaced by spaces.
        val labels = mapOf(
            "open" to "Delivery requested",
            "claim" to "Courier assigned",
            "collect" to "Parcel collected",
            "deliver" to "Delivered",
            "cancel" to "Cancelled",
            "release" to "Assignment released",
            "courier-invited" to "Courier invited",
            "claimed" to "Courier assigned",
            "collected" to "Parcel collected",
            "delivered" to "Delivered",
            "cancelled" to "Cancelled",
        )
        if (events.length() == 0) {
            activity.caption(parent, "No updates yet")
            return
        }
        // Newest first, showing at most `limit` events.
        for (index in events.length() - 1 downTo maxOf(0, events.length() - limit)) {
            val event = events.getJSONObject(index)
            val row = activity.row(parent).apply { setPadding(0, activity.dp(8), 0, activity.dp(8)) }
            // Only the last array entry gets the blue check icon; older entries use the muted
            // arrow.
            row.addView(activity.icon(if (index == events.length() - 1) R.drawable.bi_check_circle else R.drawable.bi_arrow_clockwise, "", if (index == events.length() - 1) activity.blue else activity.muted, 21))
            activity.column(row).apply { setPadding(activity.dp(12), 0, 0, 0); layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) }.apply {
                activity.title(this, labels[event.getString("action")] ?: event.getString("action").replace('-', ' '), 15f)
                activity.caption(this, activity.date(event.getLong("at")))
            }
        }
        // The button clears every view in parent before redrawing with ten more events, so parent
        // must hold nothing but this timeline.
        if (events.length() > limit) activity.secondary(parent, "Show earlier updates") {
            parent.removeAllViews()
            timeline(parent, events, limit + 10)
        }
    }

    @Throws(JSONException::class)
    fun route(route: JSONObject, position: JSONObject?) {
        // Pickup and destination carry numbers 1 and 2; the courier point is added unnumbered and
        // only when a position is given.
        val stops = mutableListOf(
            MarketMapPoint(route.getDouble("lat"), route.getDouble("lon"), "Pickup", "pickup", 1),
            MarketMapPoint(route.getDouble("drop_lat"), route.getDouble("drop_lon"), "Destination", "dropoff", 2),
        )
        if (position != null) stops.add(MarketMapPoint(position.getDouble("lat"), position.getDouble("lon"), "Courier", "driver"))
        val road = route.optJSONObject("road")
        // Map height is 42% of the screen height in dp, clamped to 220..420; a 640dp screen gives
        // 268dp.
        val mapHeight = (activity.resources.configuration.screenHeightDp * 0.42f).toInt().coerceIn(220, 420)
        (activity as? ParcelMapHost)?.parcelMap(activity.body, mapHeight)?.apply {
            show(stops, road?.optString("polyline").orEmpty())
        }
        if (road != null) {
            // Seconds are rounded up to whole minutes with a floor of 1, so 61 s shows 2 min and 0
            // s shows 1 min; null seconds leave the duration out.
            val duration = if (road.isNull("seconds")) "" else " · ${((road.getLong("seconds") + 59) / 60).coerceAtLeast(1)} min"
            // Metres become kilometres with one decimal, so 12345 shows "12.3 km".
            activity.caption(activity.body, String.format(Locale.getDefault(), "%.1f km by road", road.getInt("meters") / 1000.0) + duration + " · Google Maps")
        } else activity.caption(activity.body, route.optString("road_warning").ifBlank { "Road distance unavailable" })
    }
}
