/*
 * Builds the parcel screens on the host activity's shared page: a four-step booking form, the
 * sender's parcel list, and a tracking view for senders and couriers. The booking form keeps one
 * JSON draft per owner in the vault and saves it on every edit, pin choice or time choice, so
 * rebuilding the form through bookingForm restores all input. showStep switches the four cards and
 * renders the review step, and the Next button ends by posting the draft as a booking and opening
 * detail. detail loads a tracking record, and showTracking adds state-dependent actions that call
 * change, openMap, share and the weather screens.
 */
package co.zw.niaxatechnologies.client

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Both callbacks are optional; the live-location buttons in showTracking appear only when
 * sharePosition is set, and it receives the parcel id.
 */
class ParcelScreens(
    private val activity: NativeActivity,
    private val sharePosition: ((String) -> Unit)? = null,
    private val stopPosition: (() -> Unit)? = null
) {
    /**
     * Spinner positions index straight into this list, so its order is the order shown; openMap
     * treats "bike" specially.
     */
    val vehicles = listOf("bike", "motorcycle", "car", "van", "truck")

    /**
     * Adds a vehicle spinner to the parent and returns it, so callers can set its selection and
     * read selectedItem.
     */
    fun pick(parent: LinearLayout): Spinner = with(activity) {
        Spinner(this).apply {
            contentDescription = "Vehicle"
            adapter = ArrayAdapter(
                this@with, android.R.layout.simple_spinner_dropdown_item, vehicles
            )
            parent.addView(this)
        }
    }

    /**
     * A blank identity sends the user to sign in. Otherwise the owner id comes from the stored
     * profile JSON. A missing, unparsable or blank id shows a status message instead of the form.
     */
    fun send(preferredVehicle: String? = null): Unit = with(activity) {
        if (vault.get("identity").isBlank()) {
            account.signIn()
            return
        }
        runCatching { JSONObject(vault.get("profile")).getString("id") }.getOrNull()
            ?.takeIf { it.isNotBlank() }?.let { bookingForm(it, preferredVehicle) }
            ?: run { status.text = "Open Account to refresh your profile." }
    }

    /**
     * Rebuilds the whole form from the saved draft each time it is called, so other screens return
     * here by calling it again. Keys in the draft are area, pickup, destination, description,
     * contact, vehicle, the pins lat/lon and drop_lat/drop_lon, and ready_at in epoch seconds.
     */
    internal fun bookingForm(owner: String, preferredVehicle: String? = null): Unit = with(activity) {
        page("Send a parcel", "send")
        // The draft is keyed by owner, so each account on the device keeps its own booking in
        // progress.
        val draftKey = "parcel-booking:$owner"
        // A missing or unreadable draft becomes a new one with a fresh random reference.
        val draft = runCatching {
            JSONObject(vault.get(draftKey))
        }.getOrElse { JSONObject().put("reference", NativeApi.random()) }
        // contains is false for null or an unknown name, so only a listed vehicle overrides the
        // draft.
        if (vehicles.contains(preferredVehicle)) draft.put("vehicle", preferredVehicle)
        val fields = LinkedHashMap<String, EditText>()
        val stepLabel = text("", 13F, muted)
        body.addView(stepLabel)
        // Map pins and route previews are on when the host has a map.
        val withMaps = activity is ParcelMapHost
        // The progress strip only exists with maps; without them, stepLabel shows the plain "Step
        // n of 4" text.
        val progress = if (withMaps) column(body) else null
        val routeStep = card()
        row(routeStep).apply {
            addView(icon(R.drawable.bi_link_45deg, "Route", blue, 24))
            column(this).apply {
                setPadding(dp(10), 0, 0, 0)
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                title(this, "Where are we going?", 22f)
                caption(this, "Choose pickup and delivery stops")
            }
            iconButton(this, R.drawable.bi_info_circle, "Booking help") {
                AlertDialog.Builder(activity)
                    .setTitle("Booking help")
                    .setMessage("Select a pin for each address. Choose a vehicle that can carry your parcel. Agree the fare with your courier.")
                    .setPositiveButton("Done", null)
                    .show()
            }
        }
        val parcelStep = card().apply {
            title(this, "What are you sending?", 22f)
            caption(this, "Agree the fare with your courier.")
        }
        caption(parcelStep, "Vehicle *")
        val vehicle = pick(parcelStep)
        // indexOf gives -1 when the draft has no vehicle or an unknown one, which coerces to 0,
        // the first vehicle.
        vehicle.setSelection(vehicles.indexOf(draft.optString("vehicle")).coerceAtLeast(0))
        vehicle.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?, selectedView: View?, position: Int, id: Long
            ) { draft.put("vehicle", vehicles[position]); vault.put(draftKey, draft.toString()) }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // mapOf keeps insertion order, so the inputs appear in this order. description and contact
        // go on the parcel card, and the other three on the route card.
        mapOf(
            "area" to "Pickup town or area",
            "pickup" to "Pickup address",
            "destination" to "Destination address",
            "description" to "Package and approximate size",
            "contact" to "Handover contact"
        ).forEach { (key, hint) ->
            fields[key] = input(
                if (key in setOf("description", "contact")) parcelStep else routeStep,
                "$hint *", draft.optString(key)
            ).apply {
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?, start: Int, count: Int, after: Int
                    ) = Unit
                    override fun onTextChanged(
                        s: CharSequence?, start: Int, before: Int, count: Int
                    ) {
                        // A typed address no longer matches its saved pin.
                        if (key == "pickup") { draft.remove("lat"); draft.remove("lon") }
                        if (key == "destination") {
                            draft.remove("drop_lat"); draft.remove("drop_lon")
                        }
                        // Every keystroke rewrites the whole draft to the vault.
                        draft.put(key, s.toString()); vault.put(draftKey, draft.toString())
                    }
                    override fun afterTextChanged(s: Editable?) = Unit
                })
            }
        }
        // The map gets the inputs and the draft. It writes a chosen address into the field of the
        // given kind, and the last lambda saves the draft after it changes it.
        if (withMaps) DispatchMap(activity).stops(fields, draft, { kind, address -> fields.getValue(kind).setText(address) }) { vault.put(draftKey, draft.toString()) }
        secondary(routeStep, "Saved pickup place") { choosePlace(draftKey, owner, true, draft) }
        secondary(routeStep, "Saved destination place") { choosePlace(draftKey, owner, false, draft) }
        val lastPickupKey = "parcel-last-pickup:$owner"
        // The button only appears after a booking has stored a last pickup for this owner.
        runCatching { JSONObject(vault.get(lastPickupKey)) }.getOrNull()?.let { last ->
            secondary(routeStep, "Use last pickup") {
                fields.getValue("area").setText(last.optString("area"))
                fields.getValue("pickup").setText(last.optString("pickup"))
                // The setText calls above have just removed lat/lon through the text watcher, so
                // the pin is restored after them. The form is rebuilt only when a pin exists, to
                // show it.
                if (last.has("lat") && last.has("lon")) {
                    draft.put("lat", last.getDouble("lat")).put("lon", last.getDouble("lon"))
                    vault.put(draftKey, draft.toString())
                    bookingForm(owner)
                }
            }
        }
        secondary(routeStep, "Preview route on map") {
            val origin = fields.getValue("pickup").text.toString().trim()
            val target = fields.getValue("destination").text.toString().trim()
            if (origin.isBlank() || target.isBlank()) {
                status.text = "Enter both addresses to preview the route."
            } else if (draft.has("lat") && draft.has("drop_lat")) {
                openMap(
                    "${draft.getDouble("drop_lat")},${draft.getDouble("drop_lon")}",
                    "${draft.getDouble("lat")},${draft.getDouble("lon")}",
                    vehicle.selectedItem.toString()
                )
            } else {
                openMap(target, origin, vehicle.selectedItem.toString())
            }
        }
        val pickupStep = card()
        // Shows the saved pickup time, or "As soon as possible" when none is set.
        val pickupTime = text("", 12f, muted).also { pickupStep.addView(it); renderTime(draft, it) }
        secondary(pickupStep, "Choose pickup time") { pickTime(draft, pickupTime, draftKey) }
        secondary(pickupStep, "As soon as possible") { clearTime(draft, pickupTime, owner) }
        val reviewStep = column(body)
        val routeMap = column(reviewStep)
        val summaryCard = card(reviewStep).apply { title(this, "Review delivery", 22f) }
        val summary = column(summaryCard)
        val reviewWeather = column(reviewStep)
        val navigation = row(body)
        val back = secondary(navigation, "Back") {}
        val next = button(navigation, "Next") {}
        val stepKey = "$draftKey:step"
        // IntRef lets the local selectStep, the click listeners and showStep share one mutable
        // step number.
        val currentStep = Ref.IntRef().apply {
            // The saved step is clamped to 0..3, so "7" becomes 3 and a non-number becomes 0. If
            // any route field is blank the form restarts at step 0.
            element = vault.get(stepKey).toIntOrNull()?.coerceIn(0, 3) ?: 0
            if (listOf("area", "pickup", "destination").any { draft.optString(it).isBlank() }) element = 0
        }
        // Holds the signature of the last route and weather drawn on the review step. showStep
        // gets its current value plus a setter, so it can skip redrawing.
        var conditionsKey = ""
        fun selectStep(step: Int) {
            currentStep.element = step
            showStep(
                stepKey, currentStep, progress, stepLabel, withMaps, routeStep, parcelStep, pickupStep,
                reviewStep, back, next, draft, vehicle, conditionsKey, { conditionsKey = it },
                routeMap, reviewWeather, summary, owner
            )
        }
        back.setOnClickListener {
            if (currentStep.element > 0) selectStep(currentStep.element - 1)
        }
        next.setOnClickListener {
            // Only steps 0 and 1 have required inputs; steps 2 and 3 validate nothing here.
            val visibleFields = when (currentStep.element) {
                0 -> listOf("area", "pickup", "destination")
                1 -> listOf("description", "contact")
                else -> emptyList()
            }
            // The first blank required field in list order gets the error and focus.
            val missing = visibleFields.mapNotNull { fields[it] }.firstOrNull { input ->
                input.text.isNullOrBlank()
            }
            if (missing != null) {
                missing.error = "Required"
                missing.requestFocus()
            } else if (currentStep.element == 0 && withMaps &&
                (!draft.has("lat") || !draft.has("lon") || !draft.has("drop_lat") ||
                    !draft.has("drop_lon"))
            ) {
                status.text = "Set the pickup and destination pins."
            } else if (currentStep.element < 3) {
                selectStep(currentStep.element + 1)
            } else {
                // A copy of the draft is sent, with the vehicle taken from the spinner, so adding
                // it does not change the saved draft.
                val request = JSONObject(draft.toString()).put(
                    "vehicle", vehicle.selectedItem.toString()
                )
                val readyAt = request.optLong("ready_at")
                // ready_at is in seconds. A scheduled time that has passed while the form was open
                // sends the user back to the pickup-time step instead of booking.
                if (readyAt > 0 && readyAt <= System.currentTimeMillis() / 1000) {
                    status.text = "The scheduled pickup time has passed. Choose another time."
                    selectStep(2)
                    return@setOnClickListener
                }
                AlertDialog.Builder(activity)
                    .setTitle("Request this delivery?")
                    .setMessage("The courier will see your pickup and destination.")
                    .setNegativeButton("Back", null)
                    .setPositiveButton("Request") { _, _ ->
                        work("Booking parcel…", {
                            NativeApi.parcel("book", request)
                        }, true) { result ->
                            val pickup = JSONObject()
                                .put("area", request.getString("area"))
                                .put("pickup", request.getString("pickup"))
                            // Only coordinates present in the request are kept for "Use last
                            // pickup".
                            listOf("lat", "lon").forEach {
                                if (request.has(it)) pickup.put(it, request.getDouble(it))
                            }
                            vault.put(lastPickupKey, pickup.toString())
                            // Clearing the draft and the saved step means the next booking starts
                            // again from step 0 with a new reference.
                            vault.put(draftKey, "")
                            vault.put(stepKey, "")
                            detail(result.getString("id"), false)
                        }
                    }
                    .show()
            }
        }
        (activity as? ParcelMapHost)?.parcelBack {
            if (currentStep.element > 0) selectStep(currentStep.element - 1) else homeRoute()
        }
        // First render, using the restored step and an empty signature, so the review step draws
        // its route if it opens there.
        showStep(
            stepKey, currentStep, progress, stepLabel, withMaps, routeStep, parcelStep, pickupStep,
            reviewStep, back, next, draft, vehicle, conditionsKey, { conditionsKey = it },
            routeMap, reviewWeather, summary, owner
        )
        secondary(body, "My parcels") { mine() }
    }

    /**
     * Writes a saved place into the draft as an address and pin, then rebuilds the form. Only a
     * pickup place also sets the area.
     */
    private fun choosePlace(
        draftKey: String,
        owner: String,
        pickup: Boolean,
        draft: JSONObject
    ) = with(activity) {
        // Choosing Back in the place list also rebuilds the form, so no edits are lost.
        ParcelPlaces(activity).list(back = { bookingForm(owner) }) { place ->
            val current = runCatching {
                JSONObject(vault.get(draftKey))
            }.getOrElse { JSONObject(draft.toString()) }
            if (pickup) current.put("area", place.getString("area"))
            current.put(if (pickup) "pickup" else "destination", place.getString("address"))
            current.put(
                if (pickup) "lat" else "drop_lat",
                place.getDouble("lat")
            )
            current.put(
                if (pickup) "lon" else "drop_lon",
                place.getDouble("lon")
            )
            vault.put(draftKey, current.toString())
            bookingForm(owner)
        }
    }

    /**
     * ready_at of 0 or missing means no scheduled time.
     */
    private fun renderTime(draft: JSONObject, view: TextView) {
        val value = draft.optLong("ready_at")
        view.text = if (value > 0) formatTime(value) else "As soon as possible"
    }

    /**
     * Opens a date picker and then a time picker. The chosen time is saved to the draft only if it
     * is later than now and no more than seven days ahead.
     */
    private fun pickTime(draft: JSONObject, view: TextView, draftKey: String) = with(activity) {
        val selected = Calendar.getInstance()
        val now = System.currentTimeMillis()
        // A future ready_at preselects that date and time; otherwise the pickers start at the
        // current time.
        if (draft.optLong("ready_at") * 1000 > now)
            selected.timeInMillis = draft.getLong("ready_at") * 1000
        DatePickerDialog(activity, { _, year, month, day ->
            TimePickerDialog(
                activity,
                { _, hour, minute ->
                    selected.set(year, month, day, hour, minute, 0)
                    // Seconds are set to 0 before converting to epoch seconds.
                    val chosen = selected.timeInMillis / 1000
                    val nowSeconds = System.currentTimeMillis() / 1000
                    // 604800 seconds is seven days. For example, with nowSeconds 1,000,000, a
                    // choice of 1,604,801 is rejected and 1,604,800 is kept. The time picker has
                    // no limit, so a past hour on today's date can still be chosen and is caught
                    // here.
                    if (chosen <= nowSeconds || chosen > nowSeconds + 604800) {
                        status.text = "Choose a pickup time within the next seven days."
                    } else {
                        draft.put("ready_at", chosen)
                        vault.put(draftKey, draft.toString())
                        renderTime(draft, view)
                    }
                },
                selected.get(Calendar.HOUR_OF_DAY),
                selected.get(Calendar.MINUTE),
                true
            ).show()
        }, selected.get(Calendar.YEAR),
            selected.get(Calendar.MONTH),
            selected.get(Calendar.DAY_OF_MONTH)
        ).apply {
            // Limits the calendar to today through seven days ahead, in milliseconds, to match the
            // check above.
            datePicker.minDate = now
            datePicker.maxDate = now + 7L * 86400_000L
            show()
        }
    }

    /**
     * Removes the schedule so the booking reads as "As soon as possible", and saves the draft
     * under the owner's booking key.
     */
    private fun clearTime(draft: JSONObject, view: TextView, owner: String) {
        draft.remove("ready_at")
        activity.vault.put("parcel-booking:$owner", draft.toString())
        renderTime(draft, view)
    }

    /**
     * Saves the step, then shows the card for it: 0 route, 1 parcel, 2 pickup time, 3 review. The
     * review step also redraws the route map and pickup weather when needed and rebuilds the
     * summary from the draft.
     */
    private fun showStep(
        stepKey: String,
        step: Ref.IntRef,
        progress: LinearLayout?,
        stepLabel: TextView,
        withMaps: Boolean,
        routeStep: LinearLayout,
        parcelStep: LinearLayout,
        pickupStep: LinearLayout,
        reviewStep: LinearLayout,
        back: Button,
        next: Button,
        draft: JSONObject,
        vehicle: Spinner,
        renderedSignature: String,
        setSignature: (String) -> Unit,
        map: LinearLayout,
        weather: LinearLayout,
        summary: LinearLayout,
        owner: String
    ): Unit = with(activity) {
        // Saving the step lets a rebuilt form reopen on the same step.
        vault.put(stepKey, step.element.toString())
        if (progress != null) {
            progress.removeAllViews()
            ParcelPresentation(activity).stages(
                progress,
                step.element,
                listOf("Route", "Parcel", "Pickup", "Review")
            )
        }
        stepLabel.visibility = if (withMaps) View.GONE else View.VISIBLE
        stepLabel.text = "Step ${step.element + 1} of 4"
        routeStep.visibility = if (step.element == 0) View.VISIBLE else View.GONE
        parcelStep.visibility = if (step.element == 1) View.VISIBLE else View.GONE
        pickupStep.visibility = if (step.element == 2) View.VISIBLE else View.GONE
        reviewStep.visibility = if (step.element == 3) View.VISIBLE else View.GONE
        back.visibility = if (step.element > 0) View.VISIBLE else View.GONE
        next.text = if (step.element == 3) "Request courier" else "Next"
        // The route and weather need all four coordinates, so without maps or pins the review
        // shows only the summary.
        if (step.element == 3 && withMaps &&
            listOf("lat", "lon", "drop_lat", "drop_lon").all(draft::has)
        ) {
            val route = JSONObject(draft.toString())
            // Redraw the route and weather only when the pins or vehicle changed.
            val signature = listOf("lat", "lon", "drop_lat", "drop_lon").map {
                route.getDouble(it)
            }.toString() + vehicle.selectedItem
            // renderedSignature is the value at call time, so the setter must record the new one
            // for the next call to compare against.
            if (renderedSignature != signature) {
                setSignature(signature)
                map.removeAllViews()
                weather.removeAllViews()
                ParcelConditions(activity).route(
                    map,
                    route,
                    vehicle.selectedItem.toString()
                )
                ParcelConditions(activity).weather(
                    weather,
                    route.getDouble("lat"),
                    route.getDouble("lon"),
                    "Pickup · Current weather"
                )
                secondary(weather, "Weather at destination") {
                    showDestinationWeather(route, owner)
                }
            }
        }
        if (step.element == 3) {
            val readyAt = draft.optLong("ready_at")
            // The summary is cleared and rebuilt each time step 3 is shown, so edits from earlier
            // steps appear.
            summary.removeAllViews()
            listOf(
                "Pickup" to draft.optString("pickup"),
                "Destination" to draft.optString("destination"),
                "Vehicle" to draft.optString("vehicle").replaceFirstChar { it.uppercase() },
                "Parcel" to draft.optString("description"),
                "Contact" to draft.optString("contact"),
                "Pickup time" to if (readyAt > 0) formatTime(readyAt)
                    else "As soon as possible"
            ).forEach { (label, value) ->
                caption(summary, label)
                summary.addView(
                    text(value, 15f, ink).apply {
                        setPadding(0, 0, 0, dp(8))
                    }
                )
            }
        }
        // Resets focus and scrolls the page to the top, found as the ScrollView two levels above
        // body.
        body.requestFocus()
        (body.parent?.parent as? ScrollView)?.scrollTo(0, 0)
    }

    /**
     * Replaces the page with destination weather. Refresh redraws this screen, and back rebuilds
     * the booking form from the saved draft.
     */
    private fun showDestinationWeather(route: JSONObject, owner: String) {
        activity.page("Destination weather", "parcel-detail")
        activity.refreshAction = { showDestinationWeather(route, owner) }
        (activity as? ParcelMapHost)?.parcelBack { bookingForm(owner) }
        ParcelConditions(activity).weather(
            activity.body, route.getDouble("drop_lat"), route.getDouble("drop_lon"),
            "Destination · Current weather"
        )
    }

    /**
     * Takes epoch seconds; multiplies by 1000 for Date and formats with a medium date and short
     * time in the device locale.
     */
    private fun formatTime(epoch: Long): String =
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
            .format(Date(epoch * 1000))

    /**
     * Unknown states are shown as their raw value.
     */
    private fun stateLabel(state: String) = when (state) {
        "open" -> "Finding a courier"
        "claimed" -> "Courier assigned"
        "collected" -> "On the way"
        "delivered" -> "Delivered"
        "cancelled" -> "Cancelled"
        else -> state
    }

    /**
     * Opens the system share chooser with the message as plain text.
     */
    private fun share(message: String) {
        activity.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, message),
                "Share delivery update"
            )
        )
    }

    /**
     * Shows a page of the user's parcels, 10 per page as pager assumes. Applying the search
     * restarts at offset 0 with the trimmed query and the spinner position as filter.
     */
    fun mine(offset: Int = 0, query: String = "", filter: Int = 0): Unit = with(activity) {
        if (vault.get("identity").isBlank()) {
            account.signIn()
            return
        }
        page("My parcels", "parcels")
        refreshAction = { mine(offset, query, filter) }
        val presentation = ParcelPresentation(activity)
        val states = presentation.states
        button(body, "Send a parcel") { send() }
        val fieldSearch = input(body, "Search by area or reference", query)
        val box = Spinner(activity).apply {
            contentDescription = "Parcel status"
            // The first status entry is replaced by "All statuses", so the spinner position is
            // also the index into states used in the request.
            adapter = ArrayAdapter(
                activity,
                android.R.layout.simple_spinner_dropdown_item,
                listOf("All statuses") + states.drop(1).map { stateLabel(it) }
            )
            setSelection(filter)
        }
        body.addView(box)
        secondary(body, "Apply search and filter") {
            mine(0, fieldSearch.text.toString().trim(), box.selectedItemPosition)
        }
        // The query is encoded; offset and the state name go in as they are.
        val url = "mine&offset=$offset&search=${NativeApi.encode(query)}&state=${states[filter]}"
        work("Loading parcels…", { NativeApi.parcel(url) }) { data ->
            data.getJSONArray("items").also { items ->
                for (index in 0 until items.length()) {
                    items.getJSONObject(index).let { item ->
                        menuItem(
                            body, R.drawable.bi_bag, item.getString("area"),
                            "${stateLabel(item.getString("state"))} · ${item.getString("vehicle")}"
                        ) { detail(item.getString("id"), false) }
                    }
                }
                // With no search, no filter and offset 0, an empty result means the user has no
                // parcels. Otherwise it offers a reset to the full list.
                if (items.length() == 0) {
                    if (query.isBlank() && filter == 0 && offset <= 0) {
                        empty(
                            body,
                            "No deliveries yet",
                            "Your requested deliveries will appear here.",
                            R.drawable.bi_bag
                        )
                    } else {
                        empty(body, "No matching parcels", "Try another area, reference or status.", R.drawable.bi_search)
                        secondary(body, "Show all parcels") { mine() }
                    }
                }
                pager(offset, items.length()) { mine(it, query, filter) }
            }
        }
    }

    /**
     * Previous steps back 10, clamped at 0, so offset 5 goes to 0. More appears only when a full
     * page of exactly 10 came back.
     */
    fun pager(offset: Int, count: Int, go: (Int) -> Unit): Unit = with(activity) {
        val layout = row(body)
        if (offset > 0) secondary(layout, "Previous") { go((offset - 10).coerceAtLeast(0)) }
        if (count == 10) secondary(layout, "More") { go(offset + 10) }
    }

    /**
     * Adds a button that asks for confirmation, then posts the operation with the parcel id and
     * runs done on success. The button is returned.
     */
    fun change(box: LinearLayout, op: String, id: String, label: String, done: () -> Unit): Button =
        with(activity) {
            secondary(box, label) {
                AlertDialog.Builder(activity).setTitle("$label?")
                    .setNegativeButton("Back", null)
                    .setPositiveButton("Confirm") { _, _ ->
                        work("Updating parcel…", {
                            NativeApi.parcel(op, JSONObject().put("id", id))
                        }, true) { done() }
                    }.show()
            }
        }

    /**
     * Builds a maps directions URL with the destination and, if given, an origin; with no origin
     * the start is left to the map app. Only "bike" uses bicycling; every other vehicle uses
     * driving.
     */
    fun openMap(address: String, origin: String = "", vehicle: String = "") {
        val uri = Uri.parse("https://www.google.com/maps/dir/").buildUpon()
            .appendQueryParameter("api", "1")
            .appendQueryParameter("destination", address)
            .apply { if (origin.isNotBlank()) appendQueryParameter("origin", origin) }
            .appendQueryParameter(
                "travelmode",
                if (vehicle == "bike") "bicycling" else "driving"
            )
            .build()
        // Without an app to open the URL, a status message is shown.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            activity.status.text = "No navigation app available. Use the address shown."
        }
    }

    /**
     * courier selects the courier's view of the parcel. Back leads home for a courier and to the
     * parcel list for a sender, and refresh reloads the same parcel.
     */
    fun detail(id: String, courier: Boolean): Unit = with(activity) {
        page("Parcel tracking", "parcel-detail")
        (activity as? ParcelMapHost)?.parcelBack {
            if (courier) homeRoute() else mine()
        }
        refreshAction = { detail(id, courier) }
        work("Loading parcel…", {
            NativeApi.parcel("track&id=${NativeApi.encode(id)}&road=1")
        }) { track -> showTracking(id, courier, track) }
    }

    /**
     * Draws the tracking card from the server record. details holds the text fields; route, when
     * present, holds the pickup and drop coordinates; position, when present, holds the courier's
     * last point with its time in epoch seconds. Which actions appear depends on courier and on
     * the state.
     */
    internal fun showTracking(id: String, courier: Boolean, track: JSONObject): Unit = with(activity) {
        val details = track.getJSONObject("details")
        val route = track.optJSONObject("route")
        val position = track.optJSONObject("position")
        card().apply {
            chip(this, stateLabel(track.getString("state")), blue)
            title(this, details.getString("description"), 22f)
            // Coordinates are preferred for navigation when the route is known; otherwise the
            // address text is sent to the map app.
            val pickupPoint =
                route?.let { "${it.getDouble("lat")},${it.getDouble("lon")}" }
                    ?: details.getString("pickup")
            val destinationPoint =
                route?.let { "${it.getDouble("drop_lat")},${it.getDouble("drop_lon")}" }
                    ?: details.getString("destination")
            // The stops are numbered 1 for pickup and 2 for destination in round badges.
            listOf("Pickup" to "pickup", "Destination" to "destination").forEachIndexed { index, part ->
                row(this).apply {
                    setPadding(0, dp(8), 0, dp(4))
                    addView(
                        text((index + 1).toString(), 14f, surface).apply {
                            gravity = Gravity.CENTER
                            background = rounded(ink, 18)
                        }, LinearLayout.LayoutParams(dp(32), dp(32))
                    )
                    column(this).apply {
                        setPadding(dp(12), 0, 0, 0)
                        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        caption(this, part.first)
                        title(this, details.getString(part.second), 16f)
                    }
                }
            }
            val contact = details.getString("contact")
            caption(this, "Contact · $contact")
            // The call button shows only for couriers and only for a contact of 7 to 24 characters
            // made of digits, spaces, +, parentheses and hyphens. ACTION_DIAL opens the dialler
            // without placing the call.
            if (courier && contact.matches(Regex("[+0-9 ()-]{7,24}"))) {
                secondary(this, "Call contact") {
                    val uri = Uri.fromParts("tel", contact, null)
                    try {
                        activity.startActivity(Intent(Intent.ACTION_DIAL, uri))
                    } catch (e: ActivityNotFoundException) {
                        status.text = "No dialler is available."
                    }
                }
            }
            caption(this, "Reference · ${track.getString("ref")}")
            val stateName = track.getString("state")
            val readyAt = track.optLong("ready_at")
            // Only open parcels whose ready_at is still in the future show the scheduled chip.
            if (stateName == "open" && readyAt > System.currentTimeMillis() / 1000)
                chip(this, "Scheduled · ${formatTime(readyAt)}")
            if (courier) {
                menuItem(this, R.drawable.bi_link_45deg, "Navigate to pickup") {
                    openMap(pickupPoint, vehicle = track.getString("vehicle"))
                }
                if (stateName == "collected") {
                    // No origin is passed here, so the route starts wherever the map app places
                    // the user.
                    menuItem(this, R.drawable.bi_arrow_clockwise, "Route from current position") {
                        openMap(destinationPoint, vehicle = track.getString("vehicle"))
                    }
                }
            }
            if (courier) {
                menuItem(this, R.drawable.bi_link_45deg, "Pickup to destination") {
                    openMap(destinationPoint, pickupPoint, track.getString("vehicle"))
                }
            } else {
                secondary(this, "Refresh tracking") { detail(id, false) }
            }
            if (!courier && position != null) {
                caption(
                    this,
                    "Courier location updated " + DateFormat.getTimeInstance()
                        .format(Date(position.getLong("at") * 1000))
                )
                secondary(this, "Route to courier's latest position") {
                    openMap("${position.getDouble("lat")},${position.getDouble("lon")}")
                }
            }
            // Live sharing is offered only to the courier of a collected parcel, and only when the
            // screen was built with a share callback.
            if (courier && stateName == "collected" && sharePosition != null) {
                secondary(this, "Share live location") {
                    AlertDialog.Builder(activity)
                        .setTitle("Share your live location?")
                        .setMessage("The sender and anyone with the receiver link can see your approximate location while this screen stays open.")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Share") { _, _ -> sharePosition.invoke(id) }
                        .show()
                }
                secondary(this, "Stop sharing location") {
                    stopPosition?.invoke()
                    status.text = "Location sharing stopped."
                }
            }
            secondary(this, "Share status") {
                share("Swiftdrop · ${stateLabel(stateName)}")
            }
            // Needs a readable profile id. Confirming replaces the owner's booking draft with this
            // parcel's vehicle, area, addresses and, when known, pins, then opens the form through
            // send.
            if (!courier && stateName == "delivered") secondary(this, "Send another on this route") {
                runCatching {
                    JSONObject(vault.get("profile")).getString("id")
                }.getOrNull()?.let { owner ->
                    AlertDialog.Builder(activity)
                        .setTitle("Use this route for a new parcel?")
                        .setMessage("This replaces your current booking draft.")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Use route") { _, _ ->
                            vault.put(
                                "parcel-booking:$owner",
                                JSONObject()
                                    .put("reference", NativeApi.random())
                                    .put("vehicle", track.getString("vehicle"))
                                    .put("area", track.getString("area"))
                                    .put("pickup", details.getString("pickup"))
                                    .put("destination", details.getString("destination"))
                                    .apply {
                                        if (route != null) listOf(
                                            "lat", "lon", "drop_lat", "drop_lon"
                                        ).forEach { put(it, route.getDouble(it)) }
                                    }.toString()
                            )
                            send()
                        }.show()
                }
            }
            // A claimed parcel lets the courier confirm pickup, which reloads this view, or give
            // it up and return home.
            if (courier && stateName == "claimed") {
                change(this, "collect", id, "Confirm pickup") { detail(id, true) }
                change(this, "release", id, "Release assignment") { homeRoute() }
            }
            // The sender sees the handover code until the parcel is cancelled or delivered.
            if (!courier && details.has("handover_code") &&
                stateName !in listOf("cancelled", "delivered")) {
                title(this, "Recipient code · ${details.getString("handover_code")}")
                secondary(this, "Share recipient code") {
                    AlertDialog.Builder(activity)
                        .setTitle("Share with the recipient?")
                        .setMessage("The courier needs this code to confirm handover.")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Share") { _, _ ->
                            share("Your Swiftdrop handover code is ${details.getString("handover_code")}")
                        }.show()
                }
            }
            if (courier && stateName == "collected") {
                val code = input(this, "Recipient handover code *")
                code.inputType = InputType.TYPE_CLASS_NUMBER
                button(this, "Confirm handover") {
                    val entered = code.text.toString()
                    // The code must be exactly eight digits before it is sent with the parcel id.
                    if (!entered.matches(Regex("[0-9]{8}"))) {
                        code.error = "Enter the eight-digit recipient code"
                    } else {
                        work("Confirming handover…", {
                            NativeApi.parcel(
                                "deliver",
                                JSONObject().put("id", id).put("code", entered)
                            )
                        }, true) { detail(id, true) }
                    }
                }
            }
            // Only an open parcel can be cancelled by the sender; after cancelling, the parcel
            // list is shown.
            if (!courier && stateName == "open") {
                change(this, "cancel", id, "Cancel request") { mine() }
                secondary(this, "Nearby couriers") { showNearby(id) }
            }
            if (route != null) secondary(this, "Delivery weather") { showDeliveryWeather(route, id, courier) }
            if (!courier && stateName !in listOf("cancelled", "delivered")) secondary(this, "Share receiver tracking") { shareTracking(id) }
            // Draws the route with the courier position, if any, followed by the event timeline.
            route?.let { ParcelPresentation(activity).route(it, position) }
            section("Delivery timeline")
            card().also {
                ParcelPresentation(activity).timeline(
                    it, track.getJSONArray("events")
                )
            }
        }
    }

    /**
     * The nearby-couriers map returns to this parcel's sender view.
     */
    private fun showNearby(id: String) {
        DispatchMap(activity).nearby(id) { detail(id, false) }
    }

    /**
     * Shows pickup and destination weather on a new page; back and refresh return to the same
     * parcel and view.
     */
    private fun showDeliveryWeather(route: JSONObject, id: String, courier: Boolean) {
        activity.page("Delivery weather", "parcel-detail")
        activity.refreshAction = { showDeliveryWeather(route, id, courier) }
        (activity as? ParcelMapHost)?.parcelBack { detail(id, courier) }
        ParcelConditions(activity).weather(
            activity.body, route.getDouble("lat"), route.getDouble("lon"),
            "Pickup · Current weather"
        )
        ParcelConditions(activity).weather(
            activity.body, route.getDouble("drop_lat"), route.getDouble("drop_lon"),
            "Destination · Current weather"
        )
    }

    /**
     * After confirmation the server creates a tracking token, which is added to the shared
     * receiver link.
     */
    private fun shareTracking(id: String) {
        AlertDialog.Builder(activity).setTitle("Share receiver tracking?")
            .setMessage("The link shows parcel status and any courier location being shared. It expires in 7 days and replaces the previous link.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Create link") { _, _ ->
                activity.work("Creating link…", {
                    NativeApi.parcel("share-tracking", JSONObject().put("id", id))
                }, true) {
                    share("Track your Swiftdrop parcel: https://swiftdrop.example/delivery-track.html#" + it.getString("token"))
                }
            }.show()
    }
}
