/*
 * Builds the customer Wi-Fi screens: bundle detail and history, data transfers, devices, usage
 * statistics, site activity, rewards, invites, receipts, WhatsApp consent, feedback, coverage,
 * live speeds and QR sharing cards. Each screen calls activity.page to start a fresh page, usually
 * hands a request lambda to activity.work, and draws cards from the returned JSON in the trailing
 * callback. All server calls here go through request, which adds the native API prefix and the
 * token stored in the activity vault. signed sends the user to sign-in instead of drawing when
 * that token is empty. List screens pass the response and current page to pagination, whose
 * buttons call the same screen again with a shifted page.
 */
package co.zw.niaxatechnologies.client

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.InputFilter
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Holds no state of its own beyond the activity reference. Every screen reads and writes through
 * that activity: its vault, prefs, handler, status line and body.
 */
class WifiCustomerScreens(private val activity: WifiActivity) {
    /**
     * Prepends "/api/native/" to the path, which may already carry a query string, and sends the
     * vault token with every call. A null payload is passed through unchanged. Callers encode
     * query values themselves, and only where they call NativeApi.encode.
     */
    private fun request(path: String, payload: JSONObject? = null): JSONObject = NativeApi.request("/api/native/$path", activity.vault.get("token"), payload)

    /**
     * Guards account-only screens. When the stored token is empty, sign-in is opened and the
     * action is not run here, so the screen has to be opened again after signing in.
     */
    private fun signed(action: () -> Unit) {
        if (activity.vault.get("token").isEmpty()) activity.account.signIn() else action()
    }

    /**
     * Places the text on the system clipboard as a plain-text clip under the label and reports it
     * on the status line. For example, copy("Invitation", url) shows "Invitation copied.".
     */
    private fun copy(label: String, text: String) {
        (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(label, text))
        activity.status.text = "$label copied."
    }

    /**
     * Wraps an ACTION_SEND plain-text intent in a chooser, so the user picks the target app on
     * each share.
     */
    private fun share(text: String) {
        activity.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
                "Share Skylink Wi-Fi"
            )
        )
    }

    /**
     * Draws one bundle from a JSON item that is already loaded, so no network call happens here.
     * Only the Usage, Receipts and Transfer actions lead to screens that call the server. The
     * heading uses getString("name"), so an item without a name fails here even though the page
     * title falls back to "Bundle".
     */
    fun bundle(item: JSONObject) {
        activity.page(item.optString("name", "Bundle"), "wifi-bundle-detail")
        WifiVisual.heading(activity, activity.body, item.getString("name"), item.optString("router_name"))
        activity.card().run {
            activity.chip(this, item.optString("state")); activity.title(this, WifiVisual.remaining(activity, item), 28f)
            activity.caption(this, "Remaining data · last measured ${activity.date(item.optLong("sampled_at"))}")
            // The stale flag marks a measurement saved earlier. The caption tells the user to
            // reconnect rather than offering a refresh.
            if (item.optBoolean("stale")) activity.caption(this, "Saved measurement. Reconnect to this hotspot to refresh usage.")
        }
        activity.card().apply {
            activity.title(this, "Validity & allowance", 17f)
            facts(this, item, listOf("expires_at" to "Expires", "remaining_online_seconds" to "Online time left", "uploaded" to "Uploaded", "downloaded" to "Downloaded", "shared_users" to "Devices online at once"))
            // Speeds arrive in kbps and are shown as Mbps by dividing by 1,000, so 2500 shows "2.5
            // Mbps". A value of 0, or a missing key (optLong gives 0), shows "Unlimited".
            listOf("upload_kbps" to "Upload speed", "download_kbps" to "Download speed").forEach { activity.caption(this, "${it.second}: ${if (item.optLong(it.first) == 0L) "Unlimited" else "${item.optLong(it.first) / 1_000.0} Mbps"}") }
        }
        activity.card().apply {
            activity.menuItem(this, R.drawable.bi_bar_chart, "Usage & activity", "Usage for this bundle across your devices") { statistics(bundle = item.getString("ref")) }
            activity.menuItem(this, R.drawable.bi_credit_card, "Receipts", "Payment times, exact amounts and signed documents") { receipts() }
            // Transfer is offered only when total_mb is above 1 and the state is not Depleted,
            // Expired or Locked. transferChoices applies the same filter, so both entry points
            // agree on which bundles can be split.
            if (item.optInt("total_mb") > 1 && item.optString("state") !in listOf("Depleted", "Expired", "Locked")) {
                activity.secondary(this, "Transfer unused data") { transferForm(item) }
            }
        }
        activity.secondary(activity.body, "My Wi-Fi") { activity.home() }
    }

    /**
     * Requests balances of every state for the given page. refreshAction is set before the
     * request, so a refresh reloads this same page number. Tapping an item opens bundle with the
     * very JSON object drawn here.
     */
    fun bundleHistory(pageNumber: Int = 1): Unit = signed {
        activity.page("Bundle history", "wifi-bundle-history")
        activity.refreshAction = { bundleHistory(pageNumber) }
        activity.work("Loading your bundle history…", { request("usage?balance_state=all&balance_page=$pageNumber") }) { data ->
            val balances = data.getJSONObject("balances")
            val items = balances.getJSONArray("items")
            if (items.length() == 0) activity.empty(activity.body, "No bundles yet", "Your purchased and complimentary bundles will appear here.", R.drawable.bi_wifi)
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                WifiVisual.owned(activity, activity.body, item) { bundle(item) }
            }
            // Paging reads the more flag from the nested balances object, not from the top-level
            // response.
            pagination(balances, pageNumber) { bundleHistory(it) }
        }
    }

    /**
     * Lists transfers and, when the vault holds a saved transfer, offers to check it again. The
     * list loads in its own work call after the action card is drawn, so the buttons appear above
     * the transfer cards.
     */
    fun transfers(page: Int = 1): Unit = signed {
        activity.page("Bundle transfers", "wifi-transfers")
        activity.refreshAction = { transfers(page) }
        activity.card().apply {
            activity.button(this, "Share unused data") { transferChoices() }
            (activity.vault.get("transfer-retry")).takeIf(String::isNotEmpty)?.let {
                // The vault entry is the exact confirm payload saved by transferForm, including
                // its request_key and confirmed flag. Resending it repeats the same request rather
                // than creating a new one. The entry is cleared in the completion callback, which
                // then reloads the list at page 1.
                activity.secondary(this, "Check last transfer") { activity.work("Checking saved transfer…", { request("transfer", JSONObject(it)) }, true) { activity.vault.put("transfer-retry", ""); transfers() } }
            }
        }
        activity.work("Loading transfers…", { request("transfers?page=$page") }) { data ->
            val items = data.getJSONArray("items")
            if (items.length() == 0) activity.empty(activity.body, "No transfers yet", "Share unused capped data with another Wi-Fi user.")
            // Set when any transfer on this page is in the "waiting" state. The chip shows that
            // state as "Confirming transfer" and passes every other state through unchanged.
            var processing = false
            for (index in 0 until items.length()) {
                val transfer = items.getJSONObject(index)
                if (transfer.getString("state") == "waiting") processing = true
                activity.card().run {
                    activity.title(this, "${transfer.getString("direction")} · ${transfer.getInt("requested_mb")} MB", 17f)
                    activity.chip(this, if (transfer.getString("state") == "waiting") "Confirming transfer" else transfer.getString("state"))
                    activity.caption(this, activity.date(transfer.getLong("created_at")))
                    // isNull is true both for a missing key and for a JSON null, so the error line
                    // appears only when last_error holds a real value.
                    if (!transfer.isNull("last_error")) activity.caption(this, transfer.getString("last_error"))
                }
            }
            pagination(data, page) { transfers(it) }
            // Poll again while a transfer is still being confirmed and this screen is still current.
            if (processing) {
                // Snapshot of the page generation taken when this page drew. The 4-second callback
                // redraws only if the activity is foreground and the generation is unchanged.
                // Otherwise nothing reschedules, so polling stops once the user leaves. Each
                // redraw that still finds a waiting transfer schedules the next check.
                val generation = activity.generation
                activity.handler.postDelayed({ if (activity.foreground && activity.generation == generation) transfers(page) }, 4_000)
            }
        }
    }

    /**
     * Loads balances from the "me" endpoint and lists only bundles that can be split. The filter
     * runs per page, so one page can show none while a later page has some. That is why the
     * message says "on this page" and pagination is still drawn.
     */
    private fun transferChoices(page: Int = 1) {
        activity.page("Choose your bundle", "wifi-transfer-choice")
        activity.work("Loading your allowance…", { request("me?page=$page") }) { data ->
            val balances = data.getJSONObject("balances")
            val items = balances.getJSONArray("items")
            var available = false
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                if (item.optInt("total_mb") <= 1 || item.optString("state") in listOf("Depleted", "Expired", "Locked")) continue
                available = true
                // A new card is created for each eligible bundle and passed straight to menuItem,
                // so each choice sits in its own card.
                activity.menuItem(activity.card(), R.drawable.bi_wifi, item.getString("name"), "${activity.amount(item, "remaining_bytes")} · ${item.optString("router_name")}") { transferForm(item) }
            }
            if (!available) activity.caption(activity.body, "No capped data bundle on this page can be split. Uncapped and time-only bundles cannot be transferred.")
            pagination(balances, page) { transferChoices(it) }
        }
    }

    /**
     * Runs a two-step transfer. First a GET review sends the source ref, recipient and MB in the
     * query. Then a POST confirms with the same values. The dialog shows the MB, recipient name,
     * expiry and notice returned by the review, not the typed text. mb is sent as the raw text of
     * the field.
     */
    private fun transferForm(bundle: JSONObject) {
        activity.page("Transfer unused data", "wifi-transfer-form")
        activity.card().apply {
            activity.title(this, bundle.getString("name"), 20f)
            activity.caption(this, "Same site, expiry, speeds and access rules. Source access briefly pauses for final usage confirmation.")
            val identity = activity.input(this, "Recipient email / Skylink username *")
            val amount = activity.input(this, "Transfer data (MB) *", "100", true)
            activity.button(this, "Review transfer") {
                // Built once per press of Review. The same object is later extended for the
                // confirm POST, so the review and the confirmation carry identical source,
                // recipient and mb values.
                val payload = JSONObject().put("source", bundle.getString("ref")).put("recipient", identity.text.toString()).put("mb", amount.text.toString())
                // Each value is taken back out of the payload and percent-encoded. The query and
                // the later POST body therefore come from one source.
                val path = "transfer-review?source=${NativeApi.encode(payload.getString("source"))}&recipient=${NativeApi.encode(payload.getString("recipient"))}&mb=${NativeApi.encode(payload.getString("mb"))}"
                activity.work(
                    "Checking source and recipient…",
                    {
                        request(path)
                    }
                ) { review ->
                    AlertDialog.Builder(activity)
                        .setTitle("Transfer ${review.getInt("mb")} MB?")
                        .setMessage("To ${review.getString("recipient_name")}\nExpires ${activity.date(review.getLong("expires_at"))}\n${review.getString("notice")}\nIf confirmation fails, source access is restored.")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Transfer") { _, _ ->
                            payload.put("request_key", NativeApi.random()).put("confirmed", true)
                            // Kept so an interrupted transfer can be checked again with the same request key.
                            activity.vault.put("transfer-retry", payload.toString())
                            // The saved retry entry is cleared in the success callback, and the
                            // user lands on transfers page 1. If that callback is never reached,
                            // the entry stays for "Check last transfer" on the transfers screen.
                            activity.work("Confirming transfer…", { request("transfer", payload) }, true) { activity.vault.put("transfer-retry", ""); transfers() }
                        }.show()
                }
            }
            activity.secondary(this, "View transfers") { transfers() }
        }
    }

    /**
     * Previous appears only from page 2 onward. Next appears only when the JSON has more=true, and
     * a missing flag counts as false. Buttons go into activity.body below whatever the caller
     * drew. Example: page 1 with more=true shows only Next, which calls next(2).
     */
    private fun pagination(data: JSONObject, page: Int, next: (Int) -> Unit) {
        if (page > 1) activity.secondary(activity.body, "Previous") { next(page - 1) }
        if (data.optBoolean("more")) activity.secondary(activity.body, "Next") { next(page + 1) }
    }

    /**
     * Renders a raw JSON value. A missing value or JSONObject.NULL becomes "Not reported",
     * booleans become Yes or No, and anything else uses toString, so 3 shows "3" and 1.5 shows
     * "1.5".
     */
    private fun value(item: Any?): String = when (item) { null, JSONObject.NULL -> "Not reported"; is Boolean -> if (item) "Yes" else "No"; else -> item.toString() }

    /**
     * Writes one "Label: value" caption for each listed field the row contains, in list order, and
     * skips absent keys without notice. Fields ending in "_at", plus first_seen and last_seen, are
     * formatted by activity.date. A null timestamp reaches it as optLong's 0. Non-null "_seconds"
     * fields are divided into whole minutes before NativeFormat.duration, so 3599 becomes 59. A
     * null "_seconds" value falls through to value and shows "Not reported". Known byte fields go
     * through activity.amount.
     */
    private fun facts(parent: LinearLayout, row: JSONObject, fields: List<Pair<String, String>>) = fields.forEach { (field, label) ->
        if (row.has(field)) activity.caption(parent, "$label: ${when {
            field.endsWith("_at") || field in listOf("first_seen", "last_seen") -> activity.date(row.optLong(field))
            field.endsWith("_seconds") && !row.isNull(field) -> NativeFormat.duration((row.optLong(field) / 60).toInt())
            field in listOf("uploaded", "downloaded", "traffic", "bytes_in", "bytes_out", "remaining_bytes") -> activity.amount(row, field)
            else -> value(row.opt(field))
        }}")
    }

    /**
     * Needs no sign-in itself. Each entry calls a screen that does its own check where it has one:
     * coverage and public ratings open for guests, while devices, statistics and others use
     * signed. All entries share one card and one grid icon. Speed test opens a WifiSpeedTest
     * instead of a screen from this class.
     */
    fun menu() {
        activity.page("Wi-Fi services", "wifi-services")
        activity.card().run {
            listOf<Triple<String, String, () -> Unit>>(
                Triple("Devices & activity", "Connections, signal and device history") { devices() },
                Triple("Access statistics", "Dates, devices, bundles and routers") { statistics() },
                Triple("Site activity", "Observed connections, not browser page views") { sites() },
                Triple("Receipts", "Signed payment receipts and certificates") { receipts() },
                Triple("Rewards", "View credits and redeem Wi-Fi") { rewards() },
                Triple("Invite a friend", "Earn credits after a qualifying purchase") { invites() },
                Triple("Share Wi-Fi QR", "Create, print or revoke your sharing cards") { sharing() },
                Triple("WhatsApp", "Verify a number and manage consent") { contact() },
                Triple("Feedback & ratings", "Send feedback and view approved ratings") { community() },
                Triple("Coverage", "Find published Wi-Fi venues") { coverage() },
                Triple("Live speeds", "Your latest measured traffic") { speeds() },
                Triple("Speed test", "Measure latency, download and upload") { WifiSpeedTest(activity).show() }
            ).forEach { (title, subtitle, action) -> activity.menuItem(this, R.drawable.bi_grid, title, subtitle, action) }
        }
    }

    /**
     * Pages through registered devices; each row opens device with that device's id. The chip
     * prefers "Connected" over the reported state whenever the connected flag is true.
     */
    fun devices(page: Int = 1): Unit = signed {
        activity.page("Devices & activity", "wifi-device-desk")
        activity.refreshAction = { devices(page) }
        activity.work("Loading your devices…", { request("device-desk?section=devices&page=$page") }) { data ->
            val items = data.getJSONArray("devices")
            if (items.length() == 0) activity.empty(activity.body, "No devices yet", "Connect through a managed hotspot to register this phone.", R.drawable.bi_router)
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                activity.card().run {
                    activity.menuItem(this, R.drawable.bi_router, item.getString("label"), "${item.optString("router_name")} · ${item.optString("signal_label")}") { device(item.getString("id")) }
                    activity.chip(this, if (item.optBoolean("connected")) "Connected" else item.optString("state"))
                }
            }
            pagination(data, page) { devices(it) }
        }
    }

    /**
     * Reuses the device-desk endpoint with a device_id and a section key. The section chooses what
     * the server returns, and this code draws every record list present in the response. Section
     * links call device(id, key), so page resets to 1. Rename posts the new name with the
     * label_version read when this page loaded, then redraws the same section and page.
     */
    private fun device(id: String, section: String = "overview", page: Int = 1) {
        activity.page("Device details", "wifi-device-detail")
        activity.refreshAction = { device(id, section, page) }
        activity.work("Loading device activity…", { request("device-desk?device_id=${NativeApi.encode(id)}&section=$section&page=$page") }) { data ->
            val details = data.getJSONObject("device")
            activity.card().run {
                activity.title(this, details.getString("label"), 21f)
                facts(this, details, listOf("mac" to "Wi-Fi address", "state" to "State", "first_seen" to "First seen", "last_seen" to "Last seen"))
                // Signal comes from the first entry of the devices array. An empty array gives
                // null here and the line is skipped.
                data.getJSONArray("devices").optJSONObject(0)?.let { activity.caption(this, "Signal: ${it.optString("signal_label")}") }
                activity.secondary(this, "Rename device") {
                    // The rename dialog needs its own padded vertical container, because the input
                    // helper adds fields to a parent layout. The 16 dp side padding keeps the
                    // field off the dialog edges.
                    val layout = android.widget.LinearLayout(activity).apply { orientation = android.widget.LinearLayout.VERTICAL; setPadding(activity.dp(16), 0, activity.dp(16), 0) }
                    val name = activity.input(layout, "Device name *", details.getString("label"))
                    AlertDialog.Builder(activity).setTitle("Rename device").setView(layout)
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Save") { _, _ -> activity.work("Saving name…", { request("device-name", JSONObject().put("id", id).put("name", name.text.toString()).put("version", details.optInt("label_version"))) }, true) { device(id, section, page) } }.show()
                }
            }
            activity.card().run {
                listOf("overview" to "Overview", "bundles" to "Bundles", "sessions" to "Connections", "payments" to "Payments", "history" to "Extensions & outages").forEach { (key, title) -> activity.menuItem(this, R.drawable.bi_chevron_right, title) { device(id, key) } }
                activity.menuItem(this, R.drawable.bi_bar_chart, "Access statistics") { statistics(device = id) }
                activity.menuItem(this, R.drawable.bi_grid, "Site activity") { sites(id) }
            }
            // Each named array is optional: a missing one is skipped, and an empty one draws
            // neither heading nor cards. One shared field list is used for every kind of row, and
            // facts prints only the keys a row carries, so each card shows just its own fields.
            listOf("sessions" to "Connections", "orders" to "Related payments", "adjustments" to "Extensions", "outages" to "Outages").forEach { (field, title) ->
                val rows = data.optJSONArray(field) ?: return@forEach
                if (rows.length() > 0) activity.section(title)
                for (index in 0 until rows.length()) { val row = rows.getJSONObject(index); facts(activity.card(), row, listOf("opened_at" to "Connected", "closed_at" to "Disconnected", "paid_at" to "Paid", "expires_at" to "Expires", "created_at" to "Recorded", "bytes_in" to "Uploaded", "bytes_out" to "Downloaded", "uptime_seconds" to "Online seconds", "status" to "Status", "provider" to "Method", "settlement_currency" to "Payment currency", "settlement_cents" to "Amount in cents", "seconds" to "Extension seconds", "reason" to "Reason", "started_at" to "Offline since", "recovered_at" to "Recovered", "state" to "State")) }
            }
            // balances is read with getJSONObject, so this screen expects it in every device-desk
            // response. Each bundle card shows only name, state, remaining data and expiry.
            data.getJSONObject("balances").let { balances ->
                for (index in 0 until balances.getJSONArray("items").length()) { val bundle = balances.getJSONArray("items").getJSONObject(index)
                    activity.card().apply { activity.title(this, bundle.optString("name"), 18f); activity.chip(this, bundle.optString("state")); facts(this, bundle, listOf("remaining_bytes" to "Remaining", "expires_at" to "Expires")) } }
            }
            if (page > 1) activity.secondary(activity.body, "Previous records") { device(id, section, page - 1) }
            // Next appears when sessions or orders returns exactly 10 rows, or when balances
            // reports more. Previous uses the same section with page minus one.
            if (data.optJSONArray("sessions")?.length() == 10 || data.optJSONArray("orders")?.length() == 10 || data.getJSONObject("balances").optBoolean("more")) activity.secondary(activity.body, "Next records") { device(id, section, page + 1) }
        }
    }

    /**
     * Adds From and To fields prefilled with today minus six days through today in the
     * Africa/Johannesburg zone: a seven-day inclusive window. The fields are not focusable, so the
     * keyboard cannot edit them. Only the picker changes their text, always as zero-padded
     * yyyy-MM-dd, the same pattern as the prefill.
     */
    private fun dates(parent: android.widget.LinearLayout): Pair<android.widget.EditText, android.widget.EditText> {
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("Africa/Johannesburg") }
        val calendar = Calendar.getInstance(formatter.timeZone)
        val to = formatter.format(calendar.time)
        calendar.add(Calendar.DAY_OF_YEAR, -6)
        val from = formatter.format(calendar.time)
        val start = activity.input(parent, "From *", from); val end = activity.input(parent, "To *", to)
        listOf(start, end).forEach { field ->
            field.isFocusable = false
            field.setOnClickListener {
                val now = Calendar.getInstance(formatter.timeZone)
                // month + 1 converts the picker's 0-based month, so March arrives as 2 and is
                // written as 03. The picker opens on today rather than on the field's current
                // value. maxDate blocks dates after the device's current time.
                android.app.DatePickerDialog(activity, { _, year, month, day -> field.setText(String.format("%04d-%02d-%02d", year, month + 1, day)) }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).apply { datePicker.maxDate = System.currentTimeMillis() }.show()
            }
        }
        return start to end
    }

    /**
     * Builds the filter form once, plus a nested load that clears and refills only the results
     * column, so filter values survive paging. Spinner positions index into parallel lists: "Time
     * spent" at position 3 sends metric=online_seconds, and "Routers" at 2 sends group=routers.
     * device and bundle default to empty strings and are still sent, encoded, as empty parameters.
     */
    fun statistics(device: String = "", bundle: String = "") = signed {
        activity.page("Access statistics", "wifi-statistics")
        activity.card().apply {
            val (start, end) = dates(this); val groups = listOf("devices", "bundles", "routers", "bundle_types")
            val group = android.widget.Spinner(activity).apply { adapter = android.widget.ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, listOf("Devices", "Bundles", "Routers", "Bundle types")); contentDescription = "Group usage" }
            addView(group)
            val metrics = listOf("traffic", "downloaded", "uploaded", "online_seconds")
            val metric = android.widget.Spinner(activity).apply { adapter = android.widget.ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, listOf("Total data", "Downloads", "Uploads", "Time spent")); contentDescription = "Usage metric" }
            addView(metric)
            // The toggle changes only a captured variable and the status text. The new order takes
            // effect at the next load started by Apply or a paging button.
            var direction = "desc"; activity.secondary(this, "Toggle ascending / descending") { direction = if (direction == "desc") "asc" else "desc"; activity.status.text = "Order: $direction" }
            // The results column is added to body after the form card, so loaded rows appear below
            // the form and are the only views load removes.
            val results = activity.column(activity.body)
            fun load(page: Int) {
                // Invalid dates stop the load before the old results are cleared, so the previous
                // results stay visible alongside the status message.
                if (!NativeFormat.validDates(start.text.toString(), end.text.toString())) { activity.status.text = "Choose valid dates within one year."; return }
                results.removeAllViews()
                activity.work("Loading measured statistics…", { request("statistics?bundle=${NativeApi.encode(bundle)}&group=${groups[group.selectedItemPosition]}&metric=${metrics[metric.selectedItemPosition]}&direction=$direction&range=top100&page=$page&from=${start.text}&to=${end.text}&device_id=${NativeApi.encode(device)}") }) { data ->
                    val summary = data.getJSONObject("summary")
                    val overview = activity.card(results).apply { activity.title(this, "Top 100 · ${data.optInt("total_groups")} groups", 18f); facts(this, summary, listOf("downloaded" to "Downloaded", "uploaded" to "Uploaded", "online_seconds" to "Online seconds")) }
                    val rows = data.getJSONArray("items")
                    if (rows.length() == 0) activity.caption(overview, "No measured traffic in this date range.")
                    for (index in 0 until rows.length()) { val row = rows.getJSONObject(index); activity.card(results).apply { activity.title(this, "${row.optInt("rank")} · ${row.optString("name")}", 17f); facts(this, row, listOf("router_name" to "Router", "downloaded" to "Downloaded", "uploaded" to "Uploaded", "online_seconds" to "Online seconds")) } }
                    if (page > 1) activity.secondary(results, "Previous") { load(page - 1) }
                    if (data.optBoolean("more")) activity.secondary(results, "Next") { load(page + 1) }
                }
            }
            // The first load runs immediately with the spinners at position 0 (devices, traffic)
            // and descending order. Later loads start only from Apply or the paging buttons.
            activity.button(this, "Apply date range") { load(1) }; load(1)
        }
    }

    /**
     * Follows the same form-and-results split as statistics. The history flag chooses view=history
     * or view=sites. The switch button flips it and reloads from page 1, while Apply keeps the
     * current view. The search text is encoded, and an empty search still sends an empty q.
     */
    fun sites(device: String = "") = signed {
        activity.page("Site activity", "wifi-sites")
        activity.card().apply {
            activity.caption(this, "Observed network connections and DNS candidates. Encrypted browser pages are not visible.")
            val (start, end) = dates(this); val search = activity.input(this, "Search site")
            val results = activity.column(activity.body); var history = false
            fun load(page: Int) {
                if (!NativeFormat.validDates(start.text.toString(), end.text.toString())) { activity.status.text = "Choose valid dates within one year."; return }
                results.removeAllViews()
                activity.work("Loading observed site activity…", { request("sites?view=${if (history) "history" else "sites"}&page=$page&from=${start.text}&to=${end.text}&q=${NativeApi.encode(search.text.toString())}&device_id=${NativeApi.encode(device)}") }) { data ->
                    val rows = data.getJSONArray("items")
                    if (rows.length() == 0) activity.empty(results, "No observed connections", "Try another date range or search.", R.drawable.bi_search)
                    for (index in 0 until rows.length()) { val row = rows.getJSONObject(index); activity.card(results).apply { activity.title(this, row.optString("site"), 17f); facts(this, row, listOf("connections" to "Connections", "evidence" to "Evidence", "first_seen" to "First observed", "last_seen" to "Last observed", "mac" to "Device address", "bundle_ref" to "Bundle", "protocol" to "Protocol")) } }
                    if (page > 1) activity.secondary(results, "Previous") { load(page - 1) }
                    if (data.optBoolean("more")) activity.secondary(results, "Next") { load(page + 1) }
                }
            }
            activity.secondary(this, "Switch totals / connection history") { history = !history; load(1) }; activity.button(this, "Apply filters") { load(1) }; load(1)
        }
    }

    /**
     * Shows the credit balance as a double, while transaction amounts are divided by 100, so 250
     * shows "2.5 credits". The redeem key is drawn once per drawing of this screen, so repeated
     * confirmations reuse it. Success redraws rewards at page 1, which draws a fresh key. Redeem
     * is offered only when the routers array is non-empty.
     */
    fun rewards(page: Int = 1): Unit = signed {
        activity.page("Rewards", "wifi-rewards")
        activity.work("Loading your credits…", { request("rewards?page=$page") }) { data ->
            activity.card().run {
                activity.title(this, "${data.optDouble("credits")} Wi-Fi credits", 25f)
                activity.caption(this, "${data.optInt("cost")} credits redeem ${data.optInt("minutes")} minutes. Wi-Fi credits are separate from Skylink Points.")
                val routers = data.getJSONArray("routers")
                if (routers.length() > 0) {
                    val gateway = android.widget.Spinner(activity).apply { adapter = android.widget.ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, (0 until routers.length()).map { routers.getJSONObject(it).getString("name") }); contentDescription = "Reward gateway" }
                    addView(gateway)
                    val key = NativeApi.random()
                    // The selected spinner position indexes the routers array directly, because
                    // the adapter was built from that array in the same order.
                    activity.button(this, "Redeem Wi-Fi reward") { AlertDialog.Builder(activity).setTitle("Redeem ${data.optInt("cost")} credits?").setMessage("Credits will be exchanged for this Wi-Fi allowance.").setNegativeButton("Cancel", null).setPositiveButton("Redeem") { _, _ -> activity.work("Redeeming reward…", { request("redeem", JSONObject().put("router_id", routers.getJSONObject(gateway.selectedItemPosition).getInt("id")).put("request_key", key)) }, true) { rewards() } }.show() }
                }
            }
            val transactions = data.getJSONArray("items")
            for (index in 0 until transactions.length()) { val item = transactions.getJSONObject(index); activity.card().apply { activity.title(this, "${item.optLong("amount") / 100.0} credits", 18f); activity.caption(this, item.optString("description")); activity.caption(this, activity.date(item.optLong("created_at"))) } }
            pagination(data, page) { rewards(it) }
        }
    }

    /**
     * reward_units is divided by 100 to show credits, so 500 shows "5.0 credits earned". Share and
     * Copy both use the same url from the response.
     */
    fun invites() = signed {
        activity.page("Invite a friend", "wifi-invites")
        activity.work("Loading your invitation…", { request("invites") }) { data ->
            activity.card().run {
                activity.title(this, "Share more possibilities", 21f); val summary = data.getJSONObject("summary")
                activity.caption(this, "${summary.optInt("invited")} invited · ${summary.optInt("qualified")} qualifying purchases · ${summary.optInt("reward_units") / 100.0} credits earned")
                activity.caption(this, "Earn ${data.optInt("reward_credits")} Wi-Fi credits after your friend's first qualifying purchase of at least USD ${data.optString("minimum_usd")}.")
                activity.button(this, "Share invitation") { share(data.getString("url")) }
                activity.secondary(this, "Copy invitation") { copy("Invitation", data.getString("url")) }
            }
        }
    }

    /**
     * Download buttons appear only for state "signed"; other states show a note to check later.
     * This screen sets no refreshAction, so checking again means reopening it or re-entering
     * through pagination.
     */
    fun receipts(page: Int = 1): Unit = signed {
        activity.page("Signed receipts", "wifi-receipts")
        activity.work("Loading receipts…", { request("receipts?page=$page") }) { data ->
            val items = data.getJSONArray("items")
            if (items.length() == 0) activity.empty(activity.body, "No receipts yet", "Verified payments produce a Skylink Signer receipt.", R.drawable.bi_credit_card)
            for (index in 0 until items.length()) { val item = items.getJSONObject(index)
                activity.card().run { activity.title(this, item.getString("number"), 17f); activity.chip(this, item.optString("state")); activity.caption(this, activity.date(item.optLong("created_at")))
                    if (item.optString("state") == "signed") { activity.button(this, "Save PDF receipt") { saveReceipt(item, false) }; activity.secondary(this, "Save signature certificate") { saveReceipt(item, true) } }
                    else activity.caption(this, "Still being prepared. Refresh to check again.") } }
            pagination(data, page) { receipts(it) }
        }
    }

    /**
     * Fetches the full receipt by order_id on each press rather than caching it. Certificate mode
     * pretty-prints the certificate object with an indent of 2 as UTF-8 JSON. PDF mode
     * Base64-decodes pdf_base64. The file name is the receipt number plus ".signature.json" or
     * ".pdf", with the matching MIME type.
     */
    private fun saveReceipt(item: JSONObject, certificate: Boolean) = activity.work("Loading signed receipt…", { request("receipt?id=${item.getString("order_id")}") }) { detail ->
        val bytes = if (certificate) detail.getJSONObject("certificate").toString(2).toByteArray(Charsets.UTF_8) else Base64.decode(detail.getString("pdf_base64"), Base64.DEFAULT)
        activity.saveDocument("${detail.getString("number")}${if (certificate) ".signature.json" else ".pdf"}", if (certificate) "application/json" else "application/pdf", bytes)
    }

    /**
     * Shows any saved contact, with opt-out offered only when opt_in is 1. Opt-out sends the saved
     * version with the request. The enrolment form appears only when ready is true. Its request
     * key is drawn once per drawing, so repeated presses of Send reuse it until contact redraws.
     * The verify page posts the challenge id from the begin response with the typed code.
     */
    fun contact(): Unit = signed {
        activity.page("WhatsApp notifications", "wifi-contact")
        activity.work("Loading contact preferences…", { request("contact") }) { data ->
            activity.card().apply {
                data.optJSONObject("contact")?.let { saved -> activity.title(this, saved.optString("masked_phone"), 20f); activity.caption(this, if (saved.optInt("opt_in") == 1) "Verified · notifications allowed" else "Notifications disabled")
                    if (saved.optInt("opt_in") == 1) activity.secondary(this, "Stop WhatsApp notifications") { AlertDialog.Builder(activity).setTitle("Stop WhatsApp notifications?").setMessage("Inbox and your other channel preferences remain available.").setNegativeButton("Cancel", null).setPositiveButton("Stop") { _, _ -> activity.work("Saving consent…", { request("contact-opt-out", JSONObject().put("version", saved.optInt("version"))) }, true) { contact() } }.show() } }
                if (!data.optBoolean("ready")) activity.caption(this, "WhatsApp delivery has not been activated by your operator.")
                else {
                    val phone = activity.input(this, "WhatsApp number *").apply { inputType = android.text.InputType.TYPE_CLASS_PHONE; hint = "+263771234567" }
                    val consent = android.widget.CheckBox(activity).apply { text = "Send a verification code and Wi-Fi notifications to this WhatsApp number"; setTextColor(activity.ink) }
                    addView(consent)
                    val key = NativeApi.random()
                    activity.button(this, "Send verification code") {
                        // An unchecked consent box only sets a status message; no request is made
                        // and consent is otherwise always sent as "1".
                        if (!consent.isChecked) activity.status.text = "Agree to verification and WhatsApp notifications."
                        else activity.work("Requesting verification…", { request("contact-begin", JSONObject().put("phone", phone.text.toString()).put("consent", "1").put("request_key", key)) }, true) { challenge ->
                            activity.page("Verify WhatsApp", "wifi-contact-code")
                            activity.card().apply { val code = activity.input(this, "Six-digit code *", numeric = true); activity.button(this, "Verify number") { activity.work("Verifying number…", { request("contact-verify", JSONObject().put("id", challenge.getString("id")).put("code", code.text.toString())) }, true) { contact() } } }
                        }
                    }
                }
            }
        }
    }

    /**
     * Public ratings need no sign-in, but mine=true sends a signed-out user to sign-in first. One
     * function serves both modes, choosing the endpoint, title and toggle label. The toggle calls
     * itself with mine flipped and page reset to 1. Make private withdraws an item and reloads the
     * same page in mine mode.
     */
    fun community(page: Int = 1, mine: Boolean = false) {
        if (mine && activity.vault.get("token").isEmpty()) { activity.account.signIn(); return }
        activity.page(if (mine) "My feedback" else "Wi-Fi ratings", "wifi-community")
        val results = activity.card().apply {
            activity.button(this, "Send feedback or a rating") { feedback() }
            activity.secondary(this, if (mine) "Public ratings" else "My feedback & replies") { community(mine = !mine) }
        }
        activity.work("Loading feedback…", { request((if (mine) "feedback" else "ratings") + "?page=$page") }) { data ->
            data.optJSONObject("summary")?.takeUnless { mine }?.let { activity.caption(results, "${it.optString("average", "—")} / 5 · ${it.optInt("count")} approved ratings") }
            val items = data.getJSONArray("items")
            if (items.length() == 0) activity.caption(results, "No ${if (mine) "feedback" else "approved ratings"} yet.")
            // The stars chip appears only for non-null stars, and the operator reply only when
            // non-empty.
            for (index in 0 until items.length()) { val item = items.getJSONObject(index); activity.card().apply { activity.title(this, item.optString("alias"), 17f); if (!item.isNull("stars")) activity.chip(this, "${item.optInt("stars")} / 5"); addView(activity.text(item.optString("body"))); activity.caption(this, activity.date(item.optLong("created_at"))); if (item.optString("reply").isNotEmpty()) activity.caption(this, "Operator: ${item.getString("reply")}")
                if (mine) activity.secondary(this, "Make private") { activity.work("Updating publication permission…", { request("feedback-withdraw", JSONObject().put("id", item.getString("id"))) }, true) { community(page, true) } } } }
            pagination(data, page) { community(it, mine) }
        }
    }

    /**
     * Guests see only "Private feedback", while signed-in users also get 1 to 5 stars. The spinner
     * position doubles as the star count: position 0 sends kind feedback with stars 0, and
     * position 3 sends kind rating with stars 3. The publish box is hidden for guests, whose
     * unchecked box still sends "0".
     */
    fun feedback() {
        activity.page("Send Wi-Fi feedback", "wifi-feedback-editor")
        // runCatching covers a missing or malformed profile, so the alias falls back to "Guest".
        // substringBefore keeps only the first word of a stored name.
        val container = activity.card(); val signedIn = activity.vault.get("token").isNotEmpty(); val name = runCatching { JSONObject(activity.vault.get("profile")).optString("name") }.getOrDefault("").substringBefore(' ')
        val alias = activity.input(container, "Display name *", name.ifEmpty { "Guest" })
        val body = activity.input(container, "Your message *").apply { setSingleLine(false); minLines = 3; maxLines = 7; filters = arrayOf(InputFilter.LengthFilter(2_000)) }
        val kinds = if (signedIn) listOf("Private feedback", "1 star", "2 stars", "3 stars", "4 stars", "5 stars") else listOf("Private feedback")
        val type = android.widget.Spinner(activity).apply { adapter = android.widget.ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, kinds); contentDescription = "Feedback or rating" }
        container.addView(type)
        val publish = android.widget.CheckBox(activity).apply { text = "Allow publication of my rating and display name after approval"; setTextColor(activity.ink); textSize = 13f; visibility = if (signedIn) View.VISIBLE else View.GONE }
        container.addView(publish)
        // A new request key is drawn only when the submitted content changes, so resubmits stay idempotent.
        var submitted = ""; var requestKey = ""
        activity.button(container, "Submit feedback") {
            // The comparison happens before request_key is added, so it covers only the user's
            // content. Pressing Submit twice with the same text reuses the key. Editing any field
            // draws a new key of up to 32 characters.
            val payload = JSONObject().put("alias", alias.text.toString()).put("body", body.text.toString()).put("kind", if (type.selectedItemPosition == 0) "feedback" else "rating").put("stars", type.selectedItemPosition).put("publish_consent", if (publish.isChecked) "1" else "0"); if (payload.toString() != submitted) { submitted = payload.toString(); requestKey = NativeApi.random().take(32) }; payload.put("request_key", requestKey)
            // A guest installation id is created on the first guest submission, stored in prefs
            // under "feedback-installation", and reused on later guest submissions.
            if (!signedIn) payload.put("installation", activity.prefs.getString("feedback-installation", "").orEmpty().ifEmpty { NativeApi.random().also { value -> activity.prefs.edit().putString("feedback-installation", value).apply() } })
            // On success, drafts are cleared and the user lands on their own feedback if signed
            // in, or on public ratings as a guest. The status text is set after that redraw.
            activity.work("Saving feedback…", { request(if (signedIn) "feedback" else "guest-feedback", payload) }, true) { activity.clearPrivateDrafts(); community(mine = signedIn); activity.status.text = "Feedback saved." }
        }
        if (!signedIn) activity.secondary(container, "Sign in to rate Wi-Fi") { activity.account.signIn() }
    }

    /**
     * Needs no sign-in. Find redraws the screen with the typed query at page 1, and pagination
     * passes the query along so every page keeps the search. Each venue must carry a health object
     * with a state.
     */
    fun coverage(page: Int = 1, query: String = "") {
        activity.page("Wi-Fi coverage", "wifi-coverage")
        val search = activity.card().run { val value = activity.input(this, "Search venues", query); activity.button(this, "Find venues") { coverage(query = value.text.toString()) }; this }
        activity.work("Loading published venues…", { request("coverage?page=$page&q=${NativeApi.encode(query)}") }) { data ->
            val items = data.getJSONArray("items")
            if (items.length() == 0) activity.caption(search, "No published venues match your search.")
            for (index in 0 until items.length()) { val item = items.getJSONObject(index); activity.card().apply { activity.title(this, item.getString("name"), 18f); activity.caption(this, item.optString("location")); activity.caption(this, "Wi-Fi: ${item.optString("ssid")}"); activity.chip(this, item.getJSONObject("health").getString("state")); activity.caption(this, item.optString("description")); activity.secondary(this, "Share venue") { share(item.getString("share_url")) } } }
            pagination(data, page) { coverage(it, query) }
        }
    }

    /**
     * Converts bps to Mbps by dividing by 1,000,000 and rounds to two decimals, so 12,345,678
     * shows "12.35". A missing "mine" object or a null download_bps shows the no-sample caption
     * instead.
     */
    fun speeds(): Unit = signed {
        activity.page("Live speeds", "wifi-speeds")
        activity.refreshAction = { speeds() }
        activity.work("Loading measured network speeds…", { request("speeds") }) { data ->
            val layout = activity.card().apply {
                activity.title(this, "Your live connection", 20f); data.optJSONObject("mine")?.takeUnless { it.isNull("download_bps") }?.also { mine ->
                    activity.title(this, "↓ ${"%.2f".format(mine.optLong("download_bps") / 1_000_000.0)} Mbps", 27f); activity.caption(this, "↑ ${"%.2f".format(mine.optLong("upload_bps") / 1_000_000.0)} Mbps · ${activity.date(mine.optLong("sampled_at"))}") } ?: activity.caption(this, "No fresh traffic sample. Refresh while connected.")
            }
            data.getJSONArray("routers").let { routers -> for (index in 0 until routers.length()) { val router = routers.getJSONObject(index); activity.card().apply { activity.title(this, router.optString("name"), 17f); activity.caption(this, "↓ ${"%.2f".format(router.optLong("download_bps") / 1_000_000.0)} / ↑ ${"%.2f".format(router.optLong("upload_bps") / 1_000_000.0)} Mbps · ${router.optInt("sessions")} sessions") } } }
            activity.caption(layout, "Traffic samples measure current usage, not maximum line capacity.")
            // Auto-refresh runs every 15 seconds unless the "auto-refresh" pref is false; it
            // defaults to true. Each redraw schedules the next. The generation and foreground
            // checks stop the chain once the user leaves.
            val generation = activity.generation; if (activity.prefs.getBoolean("auto-refresh", true)) activity.handler.postDelayed({ if (activity.foreground && activity.generation == generation) speeds() }, 15_000)
        }
    }

    /**
     * The Create button is drawn before the list loads, so it stays at the top. Revoked cards show
     * only their status chip. The reference shows the first 10 characters of the id.
     */
    fun sharing(page: Int = 1): Unit = signed {
        activity.page("Share Wi-Fi", "wifi-sharing")
        activity.refreshAction = { sharing(page) }
        activity.button(activity.body, "Create sharing card") { sharingProfiles() }
        activity.work("Loading your sharing cards…", { request("sharing?page=$page") }) { data ->
            val items = data.getJSONArray("items")
            if (items.length() == 0) activity.empty(activity.body, "Share your Wi-Fi", "Create a printable card that keeps your invitation reference.", R.drawable.bi_wifi)
            for (index in 0 until items.length()) { val item = items.getJSONObject(index)
                // optString returns the text "null" for a JSON null, so both that text and an
                // empty value fall back to "Skylink invitation".
                activity.card().run { activity.title(this, item.optString("ssid").takeUnless { it == "null" || it.isEmpty() } ?: "Skylink invitation", 18f); activity.caption(this, "Reference ${item.getString("id").take(10)} · ${item.optInt("scans")} recorded scans"); activity.chip(this, if (item.optInt("active") == 1) "Active" else "Revoked")
                    if (item.optInt("active") == 1) {
                        activity.button(this, "Show / print QR card") { sharingCard(item.getString("id")) }
                        activity.secondary(this, "Revoke card") { AlertDialog.Builder(activity).setTitle("Revoke this QR card?").setMessage("Existing printed copies will stop attributing new invitations.").setNegativeButton("Cancel", null).setPositiveButton("Revoke") { _, _ -> activity.work("Revoking card…", { request("sharing-revoke", JSONObject().put("id", item.getString("id"))) }, true) { sharing(page) } }.show() }
                    } } }
            pagination(data, page) { sharing(it) }
        }
    }

    /**
     * "Invitation only" creates a card with profile 0; each listed profile creates a card with its
     * own id.
     */
    private fun sharingProfiles(page: Int = 1) {
        activity.page("Choose shared Wi-Fi", "wifi-sharing-profiles")
        activity.button(activity.body, "Invitation only") { createCard(0) }
        activity.work("Loading published guest Wi-Fi…", { request("sharing-profiles?page=$page") }) { data ->
            data.getJSONArray("items").let { items -> for (index in 0 until items.length()) { val item = items.getJSONObject(index); activity.menuItem(activity.card(), R.drawable.bi_wifi, item.getString("ssid"), item.getString("name")) { createCard(item.getInt("id")) } } }
            pagination(data, page) { sharingProfiles(it) }
        }
    }

    /**
     * Posts the chosen profile_id and opens the new card using the id from the response.
     */
    private fun createCard(profile: Int) = activity.work("Creating sharing reference…", { request("sharing-create", JSONObject().put("profile_id", profile)) }, true) { sharingCard(it.getString("id")) }

    /**
     * The QR payload is "combined" when present, otherwise "link"; the same value goes to print
     * and share. A missing or "null" wifi value reaches print as an empty string. The SSID falls
     * back to "Skylink Wi-Fi".
     */
    private fun sharingCard(id: String) {
        activity.page("Wi-Fi QR card", "wifi-sharing-card")
        activity.work("Preparing QR card…", { request("sharing-card?id=${NativeApi.encode(id)}") }) { card ->
            val wifi = card.optString("wifi").takeIf { it.isNotEmpty() && it != "null" }
            val ssid = card.optString("ssid").takeIf { it.isNotEmpty() && it != "null" } ?: "Skylink Wi-Fi"
            activity.card().apply {
                activity.title(this, ssid, 23f); activity.caption(this, "Invitation reference ${card.getString("reference")}")
                // The list holds one entry, so one QR is drawn under a "Connect to Wi-Fi" heading.
                listOf("Connect to Wi-Fi" to card.optString("combined", card.getString("link"))).forEach { (label, value) ->
                    activity.section(label); val image = android.widget.ImageView(activity).apply { setImageBitmap(WifiSharingPrint.qr(value)); contentDescription = "$label QR code" }
                    // The QR spans the card at a fixed height of 260 dp.
                    addView(image, android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(260)))
                }
                activity.button(this, "Print / save PDF card") { WifiSharingPrint.print(activity, ssid, card.getString("reference"), card.optString("combined", card.getString("link")), wifi.orEmpty()) }
                activity.secondary(this, "Share invitation link") { share(card.optString("combined", card.getString("link"))) }
            }
        }
    }
}
