/*
 * Lists, shows and edits a user's saved delivery places. list builds a searchable screen with
 * Active/Archived modes that loads one slice at a time from the parcel API, stepping the offset by
 * ten, and passes each response to render. render draws one card per place with use, directions,
 * edit and archive/restore actions. edit opens a dialog that mirrors its fields into a per-user
 * draft in the vault after every change, so an unfinished add or edit survives closing the dialog.
 * Saving needs all three text fields and a pin, then clears the draft. Archive and restore refresh
 * through activity.refreshAction, which list sets to rebuild itself with the same arguments.
 */
package co.zw.niaxatechnologies.client

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONObject

class ParcelPlaces(private val activity: NativeActivity) {
    fun list(query: String = "", archived: Boolean = false, offset: Int = 0, back: () -> Unit, picked: ((JSONObject) -> Unit)? = null) {
        activity.page("Saved places", "parcel-detail")
        (activity as? ParcelMapHost)?.parcelBack(back); activity.refreshAction = { list(query, archived, offset, back, picked) }
        // Changing the Active/Archived mode reloads from offset 0 with the typed value.
        val search = ParcelPresentation(activity).search(query, if (archived) 1 else 0, "Search saved places", listOf("Active", "Archived"), true) { value, mode -> list(value, mode == 1, 0, back, picked) }
        activity.secondary(activity.body, "Add a place") { edit { list(query, archived, offset, back, picked) } }
        val list = activity.column(activity.body)
        // Each load call takes the next generation number as its token. If loads for offsets 0 and
        // 10 are both in flight, only the one with token 2 may draw.
        var generation = 0
        fun load(value: String, startAt: Int) {
            // Only the most recent request may replace the list contents
            val token = ++generation; activity.work("Loading saved places…", { NativeApi.parcel("places&offset=$startAt&archived=${if (archived) 1 else 0}&search=${NativeApi.encode(value)}") }) { response ->
                if (token != generation) return@work
                // After an edit is saved, the list reloads with whatever the search box now holds,
                // at the same offset.
                list.removeAllViews(); render(list, response, picked) { record -> edit(record) { load(search.text.toString().trim(), startAt) } }
                val actions = activity.row(list)
                // The offset goes back by ten but never below zero: 10 gives 0, and 5 also gives
                // 0.
                if (startAt > 0) activity.secondary(actions, "Previous") { load(value, (startAt - 10).coerceAtLeast(0)) }
                // More appears only when the response sets its more flag.
                if (response.optBoolean("more")) activity.secondary(actions, "More") { load(value, startAt + 10) }
            }
        }
        // Debounced search: reload shortly after typing stops, unless the screen changed meanwhile
        search.addTextChangedListener(object : TextWatcher { var pending: Runnable? = null
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) {}
            // Each keystroke cancels the earlier pending runnable, so only text left unchanged for
            // 350 ms triggers a load, which starts from offset 0.
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) { pending?.let(activity.handler::removeCallbacks); val token = activity.generation; Runnable { if (activity.generation == token) load(value.toString().trim(), 0) }.also { pending = it; activity.handler.postDelayed(it, 350) } }
            override fun afterTextChanged(value: Editable?) {}
        }); load(query, offset)
    }

    internal fun render(parent: LinearLayout, response: JSONObject, picked: ((JSONObject) -> Unit)?, edit: (JSONObject) -> Unit) {
        val items = response.getJSONArray("items")
        // An empty items array shows a placeholder instead of cards. getJSONArray throws if the
        // key is missing.
        if (items.length() == 0) return activity.empty(parent, "No saved places", "Add a location to use it in future deliveries.", R.drawable.bi_bookmark)
        for (index in 0 until items.length()) {
            val place = items.getJSONObject(index); val row = activity.card(parent)
            val line = activity.row(row); line.addView(activity.icon(R.drawable.bi_house_door, "Saved location", activity.blue, 24)); val text = activity.column(line).apply { setPadding(activity.dp(12), 0, 0, 0); layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) }
            activity.title(text, place.getString("name"), 18f); activity.caption(text, place.getString("area")); activity.iconButton(line, R.drawable.bi_sliders, "Edit saved place") { edit(place) }; activity.caption(row, place.getString("address"))
            // Use this place appears only for active places, and only when a picked callback was
            // given. Directions opens the map with a "lat,lon" string.
            val actions = activity.row(row); if (place.getInt("active") == 1 && picked != null) activity.button(actions, "Use this place") { picked(place) }; activity.secondary(actions, "Directions") { ParcelScreens(activity).openMap("${place.getDouble("lat")},${place.getDouble("lon")}") }
            // The active flag decides between archive and restore. A successful call reruns
            // refreshAction to redraw the list.
            activity.secondary(actions, if (place.getInt("active") == 1) "Archive" else "Restore") { AlertDialog.Builder(activity).setTitle(if (place.getInt("active") == 1) "Archive this place?" else "Restore this place?").setNegativeButton("Cancel", null).setPositiveButton("Confirm") { _, _ -> activity.work("Updating saved place…", { NativeApi.parcel(if (place.getInt("active") == 1) "place-archive" else "place-restore", JSONObject().put("id", place.getString("id"))) }, true) { activity.refreshAction?.invoke() } }.show() }
        }
    }

    private fun edit(seed: JSONObject? = null, done: () -> Unit) {
        // A missing or unparsable profile gives an empty id, so the dialog never opens and only a
        // status message is shown.
        val userId = runCatching { JSONObject(activity.vault.get("profile")).getString("id") }.getOrDefault(""); if (userId.isBlank()) return run { activity.status.text = "Open Account to refresh your profile." }
        // A new place gets one random id, stored under creationKey, so reopening Add reuses that
        // id and its draft until a save succeeds. An existing place uses its seed id.
        val creationKey = "parcel-place-new:$userId"; val id = seed?.getString("id") ?: activity.vault.get(creationKey).ifBlank { NativeApi.random().also { activity.vault.put(creationKey, it) } }; val draftKey = "parcel-place-draft:$userId:$id"
        // A stored draft takes priority. Otherwise the draft is a copy of the seed, so the seed is
        // not changed, or a fresh object holding only the id.
        val draft = runCatching { JSONObject(activity.vault.get(draftKey)) }.getOrElse { seed?.let { JSONObject(it.toString()) } ?: JSONObject().put("id", id) }
        val body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(activity.dp(18), 0, activity.dp(18), activity.dp(8)) }
        val name = activity.input(body, "Place name *", draft.optString("name")).apply { hint = "Home, office or depot" }; val area = activity.input(body, "Town or area *", draft.optString("area")); val address = activity.input(body, "Address *", draft.optString("address"))
        val requiredViews = listOf(name, area, address)
        val pinState = activity.text("", 13f, activity.muted); body.addView(pinState)
        // Copies the three fields into the draft, persists it and updates the pin label.
        fun rememberDraft() { draft.put("name", name.text.toString()).put("area", area.text.toString()).put("address", address.text.toString()); activity.vault.put(draftKey, draft.toString()); pinState.text = if (draft.has("lat") && draft.has("lon")) "Location pin selected" else "Choose a location pin" }
        // Editing the address invalidates the chosen pin
        requiredViews.forEach { field -> field.addTextChangedListener(object : TextWatcher { override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) {}; override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) { if (field == address) { draft.remove("lat"); draft.remove("lon") } }; override fun afterTextChanged(value: Editable?) = rememberDraft() }) }
        // The map opens at the saved pin if there is one. The picked address is set before the
        // coordinates are stored, because setText fires the address watcher, which removes lat and
        // lon. The final rememberDraft sets the pin label at start.
        activity.secondary(body, "Choose location") { val start = if (draft.has("lat")) draft.getDouble("lat") to draft.getDouble("lon") else null; DispatchMap(activity).address("Location", start, address.text.toString()) { latitude, longitude, selectedAddress -> selectedAddress?.let { address.setText(it) }; draft.put("lat", latitude).put("lon", longitude); rememberDraft() } }; rememberDraft()
        val scrollView = ScrollView(activity).apply { addView(body) }
        // Save gets no listener here, so it can be replaced once the dialog is shown and can keep
        // the dialog open when validation fails.
        val dialog = AlertDialog.Builder(activity).setTitle(if (seed == null) "Add saved place" else "Edit saved place").setView(scrollView).setNegativeButton("Cancel", null).setPositiveButton("Save", null).create()
        dialog.setOnDismissListener { rememberDraft() }
        dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The first blank required field gets an error, and the save stops.
            requiredViews.firstOrNull { it.text.isNullOrBlank() }?.let { it.error = "Required"; return@setOnClickListener }
            if (!draft.has("lat") || !draft.has("lon")) return@setOnClickListener run { pinState.text = "Choose the location pin before saving." }
            // The payload is copied before dismiss, whose listener writes the draft again. Success
            // clears the draft and, for a new place, the creation id, so the next Add starts
            // fresh.
            rememberDraft(); val payload = JSONObject(draft.toString()); dialog.dismiss(); activity.work("Saving place…", { NativeApi.parcel("place-save", payload) }, true) { activity.vault.put(draftKey, ""); if (seed == null) activity.vault.put(creationKey, ""); done() }
        } }; dialog.show()
    }
}
