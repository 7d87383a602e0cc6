/*
 * Runs three map-based flows: a dialog for picking a coordinate, a screen for inviting nearby
 * couriers, and the pin rows of a pickup and destination form. pick, address and the stops buttons
 * all open the same dialog built by pickAddress. It returns coordinates, plus an address only
 * while the latitude and longitude fields still hold the coordinates that address was found for.
 * Geocoder calls run on a shared two-thread pool and post back to the UI thread, where a revision
 * counter drops stale answers. nearby loads one page of couriers and calls itself again after an
 * invitation, a cancellation or a page change, so the screen redraws from fresh server data.
 */
package co.zw.niaxatechnologies.client

import android.app.AlertDialog
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

@Suppress("DEPRECATION")
internal class DispatchMap(private val activity: NativeActivity) {
    private companion object {
        /**
         * Shared by every DispatchMap instance so geocoder work stays off the UI thread; nothing
         * here shuts it down.
         */
        val geocoding = Executors.newFixedThreadPool(2)
    }

    fun pick(title: String, initial: Pair<Double, Double>?, onPick: (Double, Double) -> Unit) {
        // Same dialog as address, but any address found is dropped and only the coordinates reach
        // onPick.
        pickAddress(title, initial, "") { latitude, longitude, _ -> onPick(latitude, longitude) }
    }

    fun address(title: String, initial: Pair<Double, Double>?, address: String, picked: (Double, Double, String?) -> Unit) {
        pickAddress(title, initial, address, picked)
    }

    /**
     * Builds the search box, result list, status line, optional map and manual coordinate fields,
     * then wires search, reverse lookup and map taps to placePin. onPick runs only from the
     * positive button, and only with coordinates that MarketCustomerRules.point accepts.
     */
    private fun pickAddress(title: String, initial: Pair<Double, Double>?, initialAddress: String, onPick: (Double, Double, String?) -> Unit) {
        val context: Context = activity
        val form = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val geocoder = Geocoder(context, Locale.getDefault())
        val searchText = activity.input(form, "Search address", initialAddress)
        val searchRow = activity.row(form)
        val resultsColumn = activity.column(form)
        val status = activity.text("", 13f, activity.muted).also(form::addView)

        val mapHost = activity as? ParcelMapHost
        val map = mapHost?.parcelMap(form)
        // The fallback only centres the map; the fields stay empty unless initial is given, so Use
        // pin is rejected until a pin is placed.
        val fallback = initial ?: (-17.8252 to 31.0335)
        map?.centre(fallback.first, fallback.second)

        val manualFields = activity.column(form)
        val latitudeText = activity.input(manualFields, "Latitude", initial?.first?.toString().orEmpty())
        val longitudeText = activity.input(manualFields, "Longitude", initial?.second?.toString().orEmpty())
        if (map != null) {
            manualFields.visibility = View.GONE
            activity.secondary(form, "Enter coordinates") { manualFields.visibility = View.VISIBLE }
        } else {
            activity.caption(form, "Find an address or enter coordinates. Road directions open in Google Maps.")
        }

        val scroll = ScrollView(context).apply { addView(form) }
        // The positive button gets no listener here; one is attached in the show listener so
        // invalid input keeps the dialog open instead of closing it.
        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setView(scroll)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Use pin", null)
            .create()

        // Bumped on every lookup or result pick so that late geocoder results are dropped.
        var revision = 0
        // The address is only handed back while the fields still hold the coordinates it was found for.
        var matchedAddress: String? = null
        // Holds the exact field text written by placePin, so typing in a field, even the same
        // value written differently, breaks the match.
        var matchedCoordinates: Pair<String, String>? = null

        fun placePin(latitude: Double, longitude: Double, address: String?, centre: Boolean) {
            latitudeText.setText("%.6f".format(Locale.US, latitude))
            longitudeText.setText("%.6f".format(Locale.US, longitude))
            matchedAddress = address
            matchedCoordinates = latitudeText.text.toString() to longitudeText.text.toString()
            map?.show(listOf(MarketMapPoint(latitude, longitude, title, "pickup")))
            if (centre) map?.centre(latitude, longitude, 15)
        }

        // Each call takes a new revision number. If lookup A gets 1 and lookup B gets 2, A's
        // answer is ignored because 1 no longer equals revision. Answers are also ignored once the
        // dialog is closed. Any exception from the query counts as no results.
        fun lookup(status: TextView, query: () -> List<Address>, onResult: (List<Address>) -> Unit) {
            if (!Geocoder.isPresent()) {
                status.text = "Address lookup is unavailable. Tap the map or enter coordinates."
                return
            }
            val current = ++revision
            status.text = "Looking up address…"
            resultsColumn.removeAllViews()
            geocoding.execute {
                val results = try { query() } catch (_: Throwable) { emptyList() }
                activity.runOnUiThread {
                    if (!dialog.isShowing || current != revision) return@runOnUiThread
                    status.text = if (results.isEmpty()) "No address found. Try a town, landmark, or map pin." else ""
                    onResult(results)
                }
            }
        }

        // Places the pin at once with no address, which clears matchedAddress, then asks for one
        // address. The answer is adopted only if the fields still equal matchedCoordinates, so an
        // edit made while waiting keeps it out.
        fun reverse(latitude: Double, longitude: Double) {
            placePin(latitude, longitude, null, false)
            lookup(status, { @Suppress("DEPRECATION") geocoder.getFromLocation(latitude, longitude, 1).orEmpty() }) {
                it.firstOrNull()?.getAddressLine(0)?.takeIf(String::isNotBlank)?.let { name ->
                    if (matchedCoordinates == (latitudeText.text.toString() to longitudeText.text.toString())) {
                        matchedAddress = name
                        status.text = name
                    }
                }
            }
        }

        // A blank query only sets an error. Otherwise up to five matches are listed, skipping any
        // without both coordinates.
        activity.secondary(searchRow, "Find address") {
            val query = searchText.text.toString().trim()
            if (query.isBlank()) {
                searchText.error = "Enter an address or landmark"
                return@secondary
            }
            lookup(status, { @Suppress("DEPRECATION") geocoder.getFromLocationName(query, 5).orEmpty() }) {
                it.forEach { address ->
                    if (!address.hasLatitude() || !address.hasLongitude()) return@forEach
                    // Name falls back from the first address line to the feature name to the typed
                    // query.
                    val name = address.getAddressLine(0) ?: address.featureName ?: query
                    activity.menuItem(resultsColumn, R.drawable.bi_link_45deg, name) {
                        // Bumping the revision makes any pending map-tap lookup drop its answer,
                        // so it cannot overwrite this chosen address.
                        revision += 1
                        placePin(address.latitude, address.longitude, name, true)
                        status.text = name
                        resultsColumn.removeAllViews()
                    }
                }
            }
        }

        activity.secondary(searchRow, "Find pin address") {
            val latitude = latitudeText.text.toString().toDoubleOrNull()
            val longitude = longitudeText.text.toString().toDoubleOrNull()
            // Validates the typed fields before reverse lookup; reverse then rewrites them to six
            // decimals.
            if (latitude == null || longitude == null || !MarketCustomerRules.point(latitude, longitude)) {
                latitudeText.error = "Enter valid coordinates"
            } else reverse(latitude, longitude)
        }
        map?.onPoint = { latitude, longitude -> reverse(latitude, longitude) }

        // The initial address counts as matching the initial coordinates; a blank one becomes
        // null.
        if (initial != null) placePin(fallback.first, fallback.second, initialAddress.takeIf(String::isNotBlank), false)
        dialog.setOnShowListener {
            // Buttons exist only once the dialog is shown, so the listener is replaced here.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val latitude = latitudeText.text.toString().toDoubleOrNull()
                val longitude = longitudeText.text.toString().toDoubleOrNull()
                if (latitude == null || longitude == null || !MarketCustomerRules.point(latitude, longitude)) {
                    latitudeText.error = "Tap the map or enter valid coordinates"
                } else {
                    // The address is passed only if the field text is unchanged since it was
                    // matched; editing "1.500000" to "1.5" sends null.
                    onPick(latitude, longitude, matchedAddress.takeIf { matchedCoordinates == (latitudeText.text.toString() to longitudeText.text.toString()) })
                    dialog.dismiss()
                }
            }
        }
        dialog.show()
    }

    /**
     * refreshAction and every reload call this again with the same id and back, so the screen
     * always redraws from a new request.
     */
    fun nearby(id: String, offset: Int = 0, back: () -> Unit) {
        activity.page("Nearby couriers", "parcel-detail")
        (activity as? ParcelMapHost)?.parcelBack(back)
        activity.refreshAction = { nearby(id, offset, back) }
        activity.work("Finding couriers…", {
            // The id is URL-encoded before it goes into the query string.
            NativeApi.parcel("nearby-couriers&id=${NativeApi.encode(id)}&offset=$offset")
        }) { result ->
            val route = result.getJSONObject("route")
            val offer = result.optJSONObject("offer")
            val source = result.getJSONArray("items")
            val couriers = List(source.length()) { source.getJSONObject(it) }
            val mapHost = activity as? ParcelMapHost
            val map = mapHost?.parcelMap(activity.body)
            val pickup = MarketMapPoint(route.getDouble("lat"), route.getDouble("lon"), "Pickup", "pickup")
            // Labels count across pages, so offset 10 and index 0 give "Courier 11".
            val courierPoints = couriers.mapIndexed { index, courier -> MarketMapPoint(courier.getDouble("lat"), courier.getDouble("lon"), "Courier ${offset + index + 1}", "driver") }
            map?.show(listOf(pickup) + courierPoints)
            if (map == null) activity.secondary(activity.body, "Pickup on Google Maps") {
                ParcelScreens(activity).openMap("${pickup.latitude},${pickup.longitude}")
            }
            // After confirmation, sends the parcel id and the chosen courier's id, then reloads
            // the same page to show the new offer state.
            fun invite(index: Int) {
                val courier = couriers[index]
                AlertDialog.Builder(activity)
                    .setTitle("Invite ${courierPoints[index].label}?")
                    .setMessage("The courier has 3 minutes to accept. A new invitation replaces the previous one.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Invite") { _, _ ->
                        activity.work("Inviting courier…", {
                            NativeApi.parcel("offer-courier", JSONObject().put("id", id).put("courier", courier.getString("id")))
                        }, true) { nearby(id, offset, back) }
                    }.show()
            }
            // A present offer adds a pending chip and a cancel button that reloads the page once
            // the cancel request completes.
            if (offer != null) {
                activity.chip(activity.body, "Invitation pending")
                activity.secondary(activity.body, "Cancel invitation") {
                    activity.work("Cancelling…", { NativeApi.parcel("cancel-offer", JSONObject().put("id", id)) }, true) {
                        nearby(id, offset, back)
                    }
                }
            }
            // Marker 0 is the pickup; couriers follow it.
            map?.onMarker = { markerIndex -> if (markerIndex > 0) invite(markerIndex - 1) }
            // An empty page still draws the map and the pager.
            if (couriers.isEmpty()) activity.caption(activity.body, "No available couriers cover both legs.")
            couriers.forEachIndexed { index, courier ->
                activity.menuItem(activity.body, R.drawable.bi_person_circle, courierPoints[index].label,
                    "${courier.getString("vehicle")} · ${courier.getDouble("pickup_km")} km to pickup") { invite(index) }
            }
            // If the server omits "more", a full page of exactly 10 items is taken to mean more
            // may follow; 10 or 0 is handed to the pager, whose callback reloads at the new
            // offset.
            ParcelScreens(activity).pager(offset, if (result.optBoolean("more", source.length() == 10)) 10 else 0) {
                nearby(id, it, back)
            }
        }
    }

    /**
     * Either value null gives "Pin required"; otherwise five decimals, e.g. 1.2345678 becomes
     * "1.23457".
     */
    internal fun label(view: TextView, latitude: Double?, longitude: Double?) {
        view.text = if (latitude == null || longitude == null) "Pin required"
        else "%.5f, %.5f".format(Locale.US, latitude, longitude)
    }

    /**
     * fields must hold "pickup" and "destination" whose parents are LinearLayouts, or getValue or
     * the cast throws. Each gets a coordinate label and a button that opens pickAddress and stores
     * the result in draft.
     */
    fun stops(fields: Map<String, EditText>, draft: JSONObject, addressPicked: (String, String) -> Unit, save: () -> Unit) {
        listOf(Triple("Pickup pin", "lat", "lon"), Triple("Destination pin", "drop_lat", "drop_lon")).forEach { (label, latitudeKey, longitudeKey) ->
            val kind = if (latitudeKey == "lat") "pickup" else "destination"
            val row = activity.row(fields.getValue(kind).parent as LinearLayout)
            val coordinate = activity.text("", 12f, activity.muted).also { row.addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }
            // The watcher reads the draft, not the typed text, so the label shows the stored pin
            // whenever the field is edited.
            fields.getValue(kind).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(value: Editable?) {
                    val point = point(draft, latitudeKey, longitudeKey)
                    label(coordinate, point?.first, point?.second)
                }
            })
            point(draft, latitudeKey, longitudeKey).let { label(coordinate, it?.first, it?.second) }
            activity.secondary(row, label) {
                // A destination without a pin starts from the pickup.
                val current = point(draft, latitudeKey, longitudeKey)
                    ?: if (latitudeKey == "drop_lat" && draft.has("lat")) draft.optDouble("lat") to draft.optDouble("lon") else null
                // The dialog's search starts from the draft's text for this stop. A found address
                // is forwarded through addressPicked before the coordinates are written and saved.
                pickAddress(label, current, draft.optString(kind)) { latitude, longitude, address ->
                    address?.let { addressPicked(kind, it) }
                    draft.put(latitudeKey, latitude).put(longitudeKey, longitude)
                    save()
                    label(coordinate, latitude, longitude)
                }
            }
        }
    }

    private fun point(json: JSONObject, latitudeKey: String, longitudeKey: String): Pair<Double, Double>? {
        // optDouble gives NaN for a missing or non-numeric key, which fails isFinite, so both keys
        // must hold finite numbers.
        val latitude = json.optDouble(latitudeKey).takeIf(Double::isFinite) ?: return null
        val longitude = json.optDouble(longitudeKey).takeIf(Double::isFinite) ?: return null
        return latitude to longitude
    }
}
