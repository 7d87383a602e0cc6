/*
 * Builds the staff operations screens of the Wi-Fi client: each screen clears the page, fetches
 * JSON from the operations API with the stored identity, and fills cards with rows, buttons and
 * paging. `menu` must run first, because its "me" response sets `platformAdmin` and
 * `capabilities`, and every later screen reads them through `allowed`. Before that call both stay
 * at their defaults, so every gate is closed. Lists share `searchList` and `next` for searching
 * and paging. Changes go through `form`, which shows a review dialog before posting, and most
 * screens set `refreshAction` so a refresh rebuilds them with the same arguments.
 */
package co.zw.niaxatechnologies.client

import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class WifiOperationsScreens(private val activity: WifiActivity) {
    /**
     * Set only from the "platform" flag of the "me" response; it opens every `allowed` check and
     * adds the bulk-selection controls.
     */
    private var platformAdmin = false
    /**
     * Capability strings from the last response that carried them: `menu` fills them from "me",
     * and `customer` replaces them with that account's action list.
     */
    private var capabilities = setOf<String>()
    private val bulk by lazy { WifiBulk(activity) }

    /**
     * Platform administrators pass every check; anyone else needs the exact key, so "network.view"
     * does not match "network.view.extra".
     */
    private fun allowed(key: String) = platformAdmin || key in capabilities
    /**
     * Every call is prefixed with the operations path and carries the stored identity; a payload
     * is passed only for actions that send a body.
     */
    private fun request(path: String, payload: JSONObject? = null) =
        NativeApi.request("/api/native/operations/$path", activity.vault.get("identity"), payload)

    /**
     * `showLive` is false only when the live screen calls back here, so administrators can still
     * reach the menu instead of being sent straight back to live connections.
     */
    fun menu(showLive: Boolean = true) {
        // Without a stored identity nothing can be fetched, so the user is sent to sign in
        // instead.
        if (activity.vault.get("identity").isEmpty()) return activity.account.signIn()
        activity.page("Operations", "wifi-operations")
        activity.refreshAction = { menu() }
        activity.work("Checking your current duties…", { request("me") }) { data ->
            platformAdmin = data.optBoolean("platform")
            val items = data.optJSONArray("actions") ?: JSONArray()
            // The JSON array becomes a set, so duplicate action strings collapse and a missing
            // array gives an empty set.
            capabilities = List(items.length()) { items.getString(it) }.toSet()
            if (platformAdmin && showLive) return@work live()
            val card = activity.card()
            activity.title(card, if (data.optBoolean("platform")) "Platform administration" else "Your assigned duties", 21f)
            activity.caption(card, data.optString("name"))
            if (allowed("network.view")) activity.menuItem(card, R.drawable.bi_router, "Equipment & queues", "Live speeds, remote settings and recovery") { equipment() }
            if (allowed("support.view")) activity.menuItem(card, R.drawable.bi_person_circle, "Customers", "Devices, bundles, assisted payments and cash") { customers() }
            if (allowed("billing.view")) activity.menuItem(card, R.drawable.bi_credit_card, "Billing", "Gateways, methods, currencies and saved USD values") { report("billing", "Billing") }
            // Sites are offered to administrators, account owners, and anyone holding a "city."
            // capability or "network.view".
            if (platformAdmin || data.optBoolean("owner") || capabilities.any { it.startsWith("city.") || it == "network.view" })
                activity.menuItem(card, R.drawable.bi_grid, "Sites & incidents", "Published venues, maintenance and availability") { city() }
            // Everything below is for platform administrators only; it checks the response flag,
            // which matches `platformAdmin` set a few lines above.
            if (data.optBoolean("platform")) {
                activity.menuItem(card, R.drawable.bi_router, "Wi-Fi & lights") { WifiEquipment(activity).controls() }
                activity.menuItem(card, R.drawable.bi_router, "Live connections") { live() }
                activity.menuItem(card, R.drawable.bi_grid, "All bundles") { WifiConfiguration(activity).bundles() }
                activity.menuItem(card, R.drawable.bi_check_circle, "Recent bulk action") { bulk.resume() }
                activity.menuItem(card, R.drawable.bi_bell, "Community & campaigns", "Recipient review, feedback and ratings") { WifiCommunityAdmin(activity).menu() }
                activity.menuItem(card, R.drawable.bi_gear, "Configuration", "Bundles, access policies, gateways and staff duties") { WifiConfiguration(activity).menu() }
                activity.menuItem(card, R.drawable.bi_bar_chart, "Usage aggregates", "Top100 devices, users, bundles and routers") { report("statistics", "Usage aggregates") }
                activity.menuItem(card, R.drawable.bi_search, "Site activity", "Observed connections and site totals") { report("sites", "Site activity") }
                activity.menuItem(card, R.drawable.bi_shield_check, "Logs & diagnostics", "Detailed redacted errors and router state") { logs() }
                activity.menuItem(card, R.drawable.bi_bar_chart, "Data pools", "Provider allowance and stop warnings") { pools() }
            }
        }
    }

    /**
     * Shows live connections with shortcuts to the other screens; `page` and `query` go into the
     * request and are kept for the refresh action and the paging buttons.
     */
    private fun live(page: Int = 1, query: String = "") {
        activity.page("Live connections", "operations-live")
        activity.refreshAction = { live(page, query) }
        val actions = activity.card()
        if (platformAdmin) activity.secondary(actions, "Wi-Fi & lights") { WifiEquipment(activity).controls() }
        activity.secondary(actions, "Users & access") { customers() }
        activity.secondary(actions, "Equipment") { equipment() }
        activity.secondary(actions, "All bundles") { WifiConfiguration(activity).bundles() }
        activity.secondary(actions, "Reports & settings") { menu(false) }
        activity.secondary(actions, "Recent bulk action") { bulk.resume() }
        val searchCard = activity.card(); val search = activity.input(searchCard, "Find user or device", query)
        // A new search calls `live` with page left at its default of 1, so results start from the
        // first page.
        activity.button(searchCard, "Search") { live(query = search.text.toString()) }
        // The results column is kept apart from the cards above it, so each timed reload can clear
        // and refill it without rebuilding the search field.
        val list = activity.column(activity.body)
        // A local function, so the delayed post below can call it again with the same page, query
        // and list.
        fun load() {
            activity.work("Loading current connections...", { request("live?page=$page&q=${NativeApi.encode(query)}") }) { data ->
                list.removeAllViews(); val top = activity.card(list)
                activity.title(top, "${data.getJSONObject("summary").optInt("connections")} live connections", 20f)
                val items = data.getJSONArray("items")
                if (items.length() == 0) activity.caption(list, "No fresh connections in this scope.")
                for (index in 0 until items.length()) {
                    val item = items.getJSONObject(index); val card = activity.card(list)
                    activity.title(card, item.optString("customer_name", "Recognized device"), 17f)
                    activity.caption(card, "${item.optString("device_name")} - ${item.getString("router_name")}")
                    activity.caption(card, "Download ${NativeFormat.bytes(item.optLong("downloaded"))} / Upload ${NativeFormat.bytes(item.optLong("uploaded"))}")
                    activity.caption(card, "Seen ${activity.date(item.getLong("last_seen"))}")
                    if (!item.isNull("customer_id")) activity.secondary(card, "Open user") { customer(item.getString("customer_id"), item.getInt("router_id")) }
                }
                if (page > 1) activity.secondary(list, "Previous") { live(page - 1, query) }
                if (data.optBoolean("more")) activity.secondary(list, "Next") { live(page + 1, query) }
                // Reload every five seconds while this screen is still the one in front.
                val generation = activity.generation
                activity.handler.postDelayed({ if (activity.foreground && activity.generation == generation) load() }, 5_000)
            }
        }
        load()
    }

    /**
     * All record details are drawn by `WifiRecordView.show`, so screens here only choose which
     * JSON object goes into which card.
     */
    private fun facts(parent: LinearLayout, data: JSONObject) = WifiRecordView.show(activity, parent, data)

    /**
     * "Previous" appears from page 2 onwards, and "Next" only when the server sets "more"; each
     * button hands the new page number to `load`.
     */
    private fun next(parent: LinearLayout, data: JSONObject, page: Int, load: (Int) -> Unit) {
        if (page > 1) activity.secondary(parent, "Previous") { load(page - 1) }
        if (data.optBoolean("more")) activity.secondary(parent, "Next") { load(page + 1) }
    }

    /**
     * Shared search-and-page list. `open` runs when a row is tapped, and `retry` rebuilds the
     * screen for a new page or query, so the caller keeps its own arguments.
     */
    private fun searchList(title: String, path: String, page: Int, query: String, open: (JSONObject) -> Unit, retry: (Int, String) -> Unit) {
        activity.page(title, "operations-list"); val searchCard = activity.card()
        val search = activity.input(searchCard, "Search", query)
        activity.button(searchCard, "Search") { retry(1, search.text.toString()) }
        // The path "customers" gives the "customer" bulk scope; any other path gives "router".
        val scope = if (path == "customers") "customer" else "router"
        if (platformAdmin) bulk.bar(searchCard, scope)
        // The separator depends on the path: "equipment" becomes "equipment?page=1&q=…", while a
        // path that already holds "?" gets "&page=…".
        activity.work("Loading ${title.lowercase()}…", { request("$path${if ('?' in path) "&" else "?"}page=$page&q=${NativeApi.encode(query)}") }) { data ->
            val items = data.getJSONArray("items")
            if (items.length() == 0) activity.empty(activity.body, "No matching records", "Your current permission scope applies.", R.drawable.bi_search)
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index); val card = activity.card()
                // The row id is read with `get` and `toString`, so numeric and string ids both
                // become text keys for the bulk selection.
                if (platformAdmin) bulk.checkbox(card, scope, item.get("id").toString(), item.optString("name"))
                activity.menuItem(card,
                    R.drawable.bi_chevron_right,
                    item.optString("name", item.optString("customer_name", item.optString("label", "Record"))),
                    item.optString("site_name", item.optString("email", item.optString("router_name")))) { open(item) }
                item.optJSONObject("health")?.let { health ->
                    activity.chip(card, health.optString("state"))
                    // Speeds arrive in bits per second and are shown in megabits: 12,500,000 bps
                    // divided by 1,000,000 shows as "12.50".
                    activity.caption(card, if (health.isNull("download_bps")) "No fresh speed sample" else "↓ ${"%.2f".format(health.optLong("download_bps") / 1_000_000.0)} / ↑ ${"%.2f".format(health.optLong("upload_bps") / 1_000_000.0)} Mbps")
                }
            }
            next(activity.body, data, page) { retry(it, query) }
        }
    }

    /**
     * Opening an equipment row needs a numeric "id"; paging and searching call `equipment` again
     * with the new values.
     */
    private fun equipment(page: Int = 1, query: String = ""): Unit = searchList("Equipment", "equipment", page, query, { router(it.getInt("id")) }) { value, text -> equipment(value, text) }
    private fun customers(page: Int = 1, query: String = ""): Unit = searchList("Customers", "customers", page, query, { item ->
        customer(item.optString("customer_id", item.optString("id")), item.optInt("router_id"))
    }) { value, text -> customers(value, text) }

    /**
     * Generic confirm-and-submit form. `fields` holds the JSON key, the visible label and the
     * starting text; `extra` holds fixed values that the user cannot edit.
     */
    private fun form(title: String, fields: List<Triple<String, String, String>>, path: String, extra: JSONObject = JSONObject(), done: (JSONObject) -> Unit) {
        activity.page(title, "operations-form"); val card = activity.card(); val inputs = linkedMapOf<String, android.widget.EditText>()
        for ((name, label, value) in fields) { inputs[name] = activity.input(card, label, value) }
        // Made once when the form is built, so every "Continue" from this form sends the same
        // request_key, even after a cancel and a second try.
        val key = NativeApi.random()
        // `extra` is copied by parsing its text again, so adding the typed fields never changes
        // the caller's object; each typed value then goes under its field name.
        activity.button(card, "Review & continue") { val payload = JSONObject(extra.toString()).put("request_key", key); inputs.forEach { (name, input) -> payload.put(name, input.text.toString()) }
            // The dialog lists each label with the current text; only "Continue" sends the
            // request, and `done` gets the server's reply.
            android.app.AlertDialog.Builder(activity).setTitle(title).setMessage(fields.joinToString("\n") { "${it.second}: ${inputs[it.first]?.text}" }).setNegativeButton("Cancel", null).setPositiveButton("Continue") { _, _ -> activity.work("Applying requested action…", { request(path, payload) }, true, done) }.show() }
    }

    /**
     * Router detail screen; which controls appear depends on the keys in the response's "actions"
     * object and its "management_allowed" flag.
     */
    private fun router(id: Int) {
        activity.page("Router settings", "operations-router")
        activity.refreshAction = { router(id) }
        activity.work("Loading current gateway state…", { request("router?router_id=$id") }) { data ->
            val router = data.getJSONObject("router"); val top = activity.card(); activity.title(top, router.getString("name"), 22f); facts(top, router)
            val actions = data.getJSONObject("actions"); val controls = activity.card()
            if (data.optBoolean("management_allowed")) activity.menuItem(controls, R.drawable.bi_gear, "Device portal, credentials & lights") { WifiEquipment(activity).open(id) }
            if (actions.has("device.edit")) activity.menuItem(controls, R.drawable.bi_sliders, "Edit equipment") {
                // The edit form starts from the current values and sends id, settings_version and
                // site_id along with the edited name, model and notes.
                form("Edit equipment", listOf(Triple("name", "Device name *", router.getString("name")), Triple("model", "Model", router.optString("model")), Triple("management_notes", "Notes", router.optString("management_notes"))),
                    "router-save", JSONObject().put("id", id).put("version", router.optInt("settings_version")).put("site_id", router.optInt("site_id"))) { router(id) }
            }
            // One entry is added for each power action whose "device.<name>" key is present: for
            // example, only "device.reboot" gives "Restart router" alone.
            for ((name, title) in listOf("reboot" to "Restart router", "shutdown" to "Shut down router")) if (actions.has("device.$name")) activity.menuItem(controls, R.drawable.bi_arrow_clockwise, title) {
                // The confirm field starts empty and asks for the router's name; the typed text is
                // sent as "confirm" with the router id and the action name.
                form(title, listOf(Triple("confirm", "Type ${router.getString("name")} to confirm *", "")), "power", JSONObject().put("router_id", id).put("action", name)) {
                    // After the call the screen reloads first, and then the status line shows the
                    // state the server returned.
                    router(id); activity.status.text = "Power request ${it.optString("state")}. Physical outcome is unverified."
                }
            }
            activity.menuItem(controls, R.drawable.bi_arrow_clockwise, "Queue & errors") { queue(id) }
            activity.menuItem(controls, R.drawable.bi_bar_chart, "Router billing") { report("billing", "Router billing", id) }
            activity.menuItem(controls, R.drawable.bi_grid, "Maintenance & incidents") { city(id) }
            activity.section("Measured health"); val card = activity.card(); facts(card, data.getJSONObject("health"))
        }
    }

    /**
     * Shows a router's unfinished jobs in two sections, "items" and "attention", above a summary
     * card.
     */
    private fun queue(id: Int) {
        activity.page("Router queue", "operations-queue")
        activity.refreshAction = { queue(id) }
        activity.work("Loading unfinished work…", { request("queue?router_id=$id") }) { data ->
            val summary = activity.card(); facts(summary, data.getJSONObject("summary"))
            for ((collection, label) in listOf("items" to "Pending work", "attention" to "Needs attention")) {
                activity.section(label); val rows = data.getJSONArray(collection)
                if (rows.length() == 0) activity.caption(activity.body, "No records.")
                // Each job needs "kind" and "id"; "progress" and "can_resume" are optional and
                // only add a caption or a resume button.
                for (index in 0 until rows.length()) { val row = rows.getJSONObject(index); val card = activity.card(); activity.title(card, row.getString("kind"), 17f); facts(card, row)
                    row.optJSONObject("progress")?.let { activity.caption(card, "${it.optInt("completed")} / ${it.optInt("total")} steps confirmed") }
                    if (row.optBoolean("can_resume")) activity.secondary(card, "Resume unfinished steps") {
                        // Resuming sends the job id with the typed reason and confirm text, then
                        // reloads this queue.
                        form("Resume unfinished work", listOf(Triple("reason", "Reason *", ""), Triple("confirm", "Type RESUME *", "")), "queue-resume", JSONObject().put("job_id", row.getString("id"))) { queue(id) }
                    }
                }
            }
            // This button is added whatever the response holds; the form posts the router id to
            // "queue-recover".
            activity.secondary(activity.body, "Recover stuck work (platform admin)") {
                form("Recover stuck work", listOf(Triple("reason", "Reason *", ""), Triple("confirm", "Type RECOVER *", "")), "queue-recover", JSONObject().put("router_id", id)) { queue(id) }
            }
        }
    }

    /**
     * Customer account screen; `section` and `page` go into the request, so the server chooses
     * what the lower collections hold.
     */
    private fun customer(id: String, router: Int, section: String = "overview", page: Int = 1) {
        activity.page("Customer account", "operations-customer")
        activity.refreshAction = { customer(id, router, section, page) }
        activity.work("Loading scoped customer…", { request("customer?id=${NativeApi.encode(id)}&router_id=$router&section=$section&page=$page") }) { data ->
            val actions = data.optJSONArray("actions") ?: JSONArray()
            // Replaces the capabilities set by `menu`, so `allowed` checks on this screen, and on
            // screens opened from it, use this account's action list.
            capabilities = List(actions.length()) { actions.getString(it) }.toSet()
            val account = data.getJSONObject("customer")
            val top = activity.card(); activity.title(top, account.getString("name"), 21f); facts(top, account)
            val devices = data.getJSONArray("devices")
            // Picks the router for sales and controls: the passed router if it is above 0, else
            // the first device's router_id, else 0. With router 0 and a first device on router 7,
            // the result is 7.
            val saleRouter = router.takeIf { it > 0 } ?: devices.optJSONObject(0)?.optInt("router_id") ?: 0
            // The bulk dialog is given a JSON object that maps this one customer id to its name.
            if (platformAdmin) activity.secondary(top, "Give / schedule complimentary bundle") { bulk.open("customer", JSONObject().put(id, account.getString("name"))) }
            if (allowed("sales.cash") || allowed("sales.purchase")) activity.button(top, "Buy a bundle for this account") { selectPlan(id, saleRouter) }
            if (allowed("support.account_control")) activity.secondary(top, "Hotspot account block / unblock") {
                // The "blocked" field starts at the opposite of the current state: an account with
                // wifi_blocked 1 is given "0" to unblock, and any other value is given "1".
                form("Account Wi-Fi control", listOf(Triple("blocked", "Blocked: 1 = yes, 0 = no *", if (account.optInt("wifi_blocked") == 1) "0" else "1"), Triple("reason", "Reason *", "")),
                    "control", JSONObject().put("kind", "account").put("customer_id", id).put("router_id", saleRouter).put("version", account.optInt("wifi_control_version"))) { customer(id, saleRouter) }
            }
            if (allowed("support.recovery")) activity.secondary(top, "Send account recovery") { form("Account recovery", listOf(Triple("reason", "Reason *", "")), "recovery", JSONObject().put("customer_id", id).put("router_id", saleRouter)) { customer(id, saleRouter); activity.status.text = "Recovery ${it.optString("state")}." } }
            val sections = activity.card()
            for ((key, title) in listOf("overview" to "Overview", "devices" to "Devices", "bundles" to "Bundles", "payments" to "Payments", "sites" to "Site history", "rewards" to "Rewards", "messages" to "Messages", "history" to "Extensions"))
                // Each section entry reloads the screen at page 1 with the router chosen above.
                activity.menuItem(sections, R.drawable.bi_chevron_right, title) { customer(id, saleRouter, key) }
            if (platformAdmin && devices.length() > 0) bulk.bar(activity.card(), "device")
            for (index in 0 until devices.length()) { val item = devices.getJSONObject(index); val card = activity.card()
                activity.title(card, item.optString("label"), 17f)
                if (platformAdmin) bulk.checkbox(card, "device", item.getString("id"), item.optString("label"))
                facts(card, item)
                // Non-admins get no device control unless that device's own "actions" list holds
                // "support.device_control"; the `!= true` also covers a device with no list.
                if (!platformAdmin && item.optJSONArray("actions")?.let { list -> (0 until list.length()).any { list.getString(it) == "support.device_control" } } != true) continue
                activity.secondary(card, "Block / unblock device") {
                    // Like the account form, the state field starts at the opposite of the
                    // device's current state, and the device's policy_version is sent with it.
                    form("Device Wi-Fi control", listOf(Triple("state", "State: active or blocked *", if (item.optString("state") == "blocked") "active" else "blocked"), Triple("reason", "Reason *", "")),
                        "control", JSONObject().put("kind", "device").put("device", item.getString("id")).put("router_id", item.getInt("router_id")).put("version", item.optInt("policy_version"))) { customer(id, saleRouter, "devices") }
                }
            }
            val balances = data.getJSONObject("balances").getJSONArray("items")
            if (platformAdmin && balances.length() > 0) bulk.bar(activity.card(), "access")
            for (index in 0 until balances.length()) { val item = balances.getJSONObject(index); val card = activity.card(); activity.title(card, item.optString("name"), 18f)
                if (platformAdmin) bulk.checkbox(card, "access", item.getString("ref"), item.optString("name"))
                facts(card, item)
                if (allowed("support.extend")) activity.secondary(card, "Extend validity") {
                    // Sends the bundle ref and its current expires_at as expected_expiry; after
                    // saving, the screen reloads on the bundles section.
                    form("Extend bundle", listOf(Triple("minutes", "Extra minutes (maximum 10080) *", "60"), Triple("reason", "Reason *", "")), "extend", JSONObject().put("ref", item.getString("ref")).put("expected_expiry", item.optLong("expires_at"))) { customer(id, saleRouter, "bundles") }
                }
            }
            val scheduled = data.optJSONObject("scheduled")?.optJSONArray("items")
            // The section heading and bulk bar appear only when the optional "scheduled" list has
            // entries.
            if (scheduled != null && scheduled.length() > 0) { activity.section("Future access"); if (platformAdmin) bulk.bar(activity.card(), "scheduled")
                for (index in 0 until scheduled.length()) { val item = scheduled.getJSONObject(index); val card = activity.card(); activity.title(card, item.getString("name"), 17f)
                    if (platformAdmin) bulk.checkbox(card, "scheduled", item.getString("id"), item.getString("name")); facts(card, item) }
            }
            // Each optional collection gets a heading from its name with the first letter raised,
            // so "orders" becomes "Orders"; a missing array is skipped without a heading.
            for (collection in listOf("orders", "rewards", "messages", "adjustments")) { val rows = data.optJSONArray(collection) ?: continue; if (rows.length() > 0) activity.section(collection.replaceFirstChar(Char::uppercaseChar)); for (index in 0 until rows.length()) facts(activity.card(), rows.getJSONObject(index)) }
            data.optJSONObject("site_activity")?.optJSONObject("history")?.getJSONArray("items")?.let { rows -> for (index in 0 until rows.length()) facts(activity.card(), rows.getJSONObject(index)) }
            if (page > 1) activity.secondary(activity.body, "Previous records") { customer(id, saleRouter, section, page - 1) }
            // A list with exactly 10 rows is taken as a full page: if devices, balances, orders or
            // messages has 10 entries, "Next records" is offered, even when no more remain.
            if (devices.length() == 10 || balances.length() == 10 || data.optJSONArray("orders")?.length() == 10 || data.optJSONArray("messages")?.length() == 10) activity.secondary(activity.body, "Next records") { customer(id, saleRouter, section, page + 1) }
        }
    }

    /**
     * Builds "plans?router_id=<router>" so `searchList` appends "&page=…"; for router 5 the
     * request is "plans?router_id=5&page=1&q=…".
     */
    private fun selectPlan(id: String, router: Int, page: Int = 1, query: String = ""): Unit = searchList("Choose a bundle", "plans&router_id=$router".replace("plans&", "plans?"), page, query, { plan -> purchase(id, plan) }) { value, text -> selectPlan(id, router, value, text) }

    private fun purchase(id: String, plan: JSONObject) {
        activity.page("Assisted purchase", "operations-purchase"); val card = activity.card(); activity.title(card, plan.getString("name"), 21f)
        // The caption formats in the device locale, but the editable amount below uses
        // `Locale.ROOT`, so the field always gets a dot: 1250 cents becomes "12.50".
        activity.caption(card, "USD ${"%.2f".format(plan.getInt("price_cents") / 100.0)} · ${plan.optString("router_name")}")
        val amount = activity.input(card, "Cash amount in USD *", "%.2f".format(Locale.ROOT, plan.getInt("price_cents") / 100.0))
        // The reason typed here is used by both payment paths; the gateway path passes it on as
        // the starting text of its own reason field.
        val reason = activity.input(card, "Internal reason *"); val reference = activity.input(card, "Cash reference (optional)")
        if (allowed("sales.cash")) activity.button(card, "Review cash purchase") {
            val body = JSONObject().put("customer_id", id).put("plan_id", plan.getInt("id")).put("amount", amount.text.toString()).put("reason", reason.text.toString()).put("reference", reference.text.toString())
            // Cash needs two steps: "cash-review" returns a quote and a token, and only the
            // dialog's "Cash received" sends that token to "cash-complete".
            activity.work("Reviewing exact cash figures…", { request("cash-review", body) }) { completion ->
                val quote = completion.getJSONObject("quote")
                android.app.AlertDialog.Builder(activity).setTitle("Confirm cash received")
                    .setMessage("${completion.getString("name")}\n${quote.getString("plan_name")}\nReceived USD ${"%.2f".format(quote.getInt("paid_cents") / 100.0)}\nDiscount USD ${"%.2f".format(quote.getInt("discount_cents") / 100.0)}\nRecords and receipt use this exact amount.")
                    .setNegativeButton("Cancel", null).setPositiveButton("Cash received") { _, _ ->
                        activity.work("Recording this cash collection…", { request("cash-complete", JSONObject().put("token", completion.getString("token")).put("received", true)) }, true) {
                            // Returns to the customer's payments section on the plan's own router,
                            // then shows the amount and currency the server recorded.
                            customer(id, plan.getInt("router_id"), "payments"); activity.status.text = "Cash recorded: ${it.optString("currency")} ${it.optString("amount")}. Receipt pending."
                        }
                    }.show()
            }
        }
        if (allowed("sales.purchase")) activity.secondary(card, "Customer pays through gateway") {
            // The "sale-review" reply, holding the customer, the plan, the context and the payment
            // options, is the only input to the gateway screen.
            activity.work("Preparing assisted payment…", { request("sale-review", JSONObject().put("customer_id", id).put("plan_id", plan.getInt("id"))) }) { review -> gatewayPayment(review, reason.text.toString()) }
        }
    }

    /**
     * Shows the payment options from the review and sends the chosen option's token with the
     * phone, payer and reason to "sale-pay".
     */
    private fun gatewayPayment(review: JSONObject, reason: String) {
        activity.page("Customer gateway payment", "operations-gateway-payment")
        val card = activity.card(); activity.title(card, review.getString("customer_name"), 20f)
        val options = review.getJSONObject("options").getJSONArray("options")
        // With no options there is nothing to choose, so the screen stops after this caption and
        // has no fields or button.
        if (options.length() == 0) return activity.caption(card, "No payment option is available.")
        val selector = Spinner(activity)
        // The labels are built in the same order as `options`, so the spinner position later picks
        // the matching option object.
        selector.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, List(options.length()) { "${options.getJSONObject(it).getString("currency")} ${options.getJSONObject(it).getString("amount")} · ${options.getJSONObject(it).getString("label")}" })
        selector.contentDescription = "Customer payment option"; card.addView(selector)
        val phone = activity.input(card, "Customer EcoCash number"); val payer = activity.input(card, "ExampleCo payer wallet (optional)"); val authorizedReason = activity.input(card, "Reason *", reason)
        activity.button(card, "Initiate customer-requested payment") {
            android.app.AlertDialog.Builder(activity).setTitle("Customer requested this payment?").setMessage("Only confirm with the customer's authorization.")
                .setNegativeButton("Cancel", null).setPositiveButton("Confirmed") { _, _ ->
                    val option = options.getJSONObject(selector.selectedItemPosition)
                    // "confirmed" is sent as "1" only from the positive button of the
                    // authorization dialog.
                    activity.work("Initiating original payment…", { request("sale-pay", JSONObject().put("customer_id", review.getString("customer_id")).put("plan_id", review.getInt("plan_id")).put("context", review.getString("context")).put("token", option.getString("token")).put("phone", phone.text.toString()).put("payer", payer.text.toString()).put("reason", authorizedReason.text.toString()).put("confirmed", "1")) }, true) {
                        // Opens the order screen, then the approval link if the reply has one; the
                        // check also rejects the text "null", which `optString` can return for a
                        // JSON null.
                        assistedOrder(it.getString("id")); it.optString("approval_url").takeIf { url -> url.isNotEmpty() && url != "null" }?.let(activity::external)
                    }
                }.show()
        }
    }

    /**
     * Shows one assisted order's details, with a button for its approval link when there is one;
     * refresh loads it again to check progress.
     */
    private fun assistedOrder(id: String) {
        activity.page("Assisted payment", "operations-order")
        activity.refreshAction = { assistedOrder(id) }
        activity.work("Checking assisted payment…", { request("support-order?id=${NativeApi.encode(id)}") }) { order ->
            facts(activity.card(), order); order.optString("approval_url").takeIf { it.isNotEmpty() && it != "null" }?.let { activity.button(activity.body, "Open payment authorization") { activity.external(it) } }
        }
    }

    /**
     * Report screen used for billing, statistics and sites; `router` above 0 limits the report to
     * one router.
     */
    private fun report(api: String, title: String, router: Int = 0, page: Int = 1, query: String = "") {
        activity.page(title, "operations-report"); activity.refreshAction = { report(api, title, router, page, query) }
        val controls = activity.card(); val search = activity.input(controls, "Search", query)
        // The default range is the last seven calendar days: "from" is six days of milliseconds
        // before now, and "to" is today.
        val from = activity.input(controls, "From (YYYY-MM-DD)", java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(java.util.Date(System.currentTimeMillis() - 6L * 86_400_000)))
        val to = activity.input(controls, "To (YYYY-MM-DD)", java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(java.util.Date()))
        // Each report type offers its own grouping values; any api other than billing or
        // statistics gets "sites" and "history".
        val options = if (api == "billing") listOf("gateway", "method", "currency") else if (api == "statistics") listOf("users", "devices", "bundles", "bundle_types", "routers") else listOf("sites", "history")
        val grouping = Spinner(activity); grouping.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, options); grouping.contentDescription = "Report grouping"; controls.addView(grouping)
        val selection = RecordSelection(activity, "report-$api"); selection.bar(controls)
        val results = activity.column(activity.body)
        // Paging calls `load` in place, so the filters and the selection bar stay, and only the
        // results column is cleared and refilled.
        fun load(newPage: Int) {
            // Dates are checked before the column is cleared, so bad input keeps the earlier
            // results and only changes the status line.
            if (!NativeFormat.validDates(from.text.toString(), to.text.toString())) { activity.status.text = "Choose valid dates within one year."; return }
            // The sites report takes its grouping under "view"; the others take it under "group".
            results.removeAllViews(); val groupParameter = if (api == "sites") "view" else "group"
            // The search, dates and grouping are read when `load` runs, not when the screen is
            // built, so "Next" uses whatever the fields hold at that moment.
            activity.work("Loading report…", { request("$api?page=$newPage&q=${NativeApi.encode(search.text.toString())}&from=${from.text}&to=${to.text}&$groupParameter=${options[grouping.selectedItemPosition]}${if(router>0)"&router_id=$router" else ""}") }) { data ->
                data.optJSONObject("totals")?.let { facts(activity.card(results), it) }
                data.optJSONObject("summary")?.let { facts(activity.card(results), it) }
                // Shows "rate_basis" when present, else "source", else an empty caption.
                activity.caption(results, data.optString("rate_basis", data.optString("source")))
                data.optString("correction_notice").takeIf { it.isNotEmpty() }?.let { activity.caption(results, it) }
                val items = data.getJSONArray("items")
                if (items.length() == 0) activity.caption(results, "No matching measurements.")
                for (index in 0 until items.length()) { val card = activity.card(results); val item = items.getJSONObject(index); selection.row(card, item); facts(card, item) }
                next(results, data, newPage, ::load)
            }
        }
        // The button restarts at page 1, while the first load uses the `page` passed in.
        activity.button(controls, "Apply filters") { load(1) }; load(page)
    }

    private fun logs(page: Int = 1, source: String = "application", query: String = "") {
        activity.page("Logs & diagnostics", "operations-logs")
        val controls = activity.card(); val message = activity.input(controls, "Search message or reference", query)
        val sources = listOf("application", "router", "audit", "notifications", "worker")
        // A source not in the list gives index -1, which is raised to 0, so the spinner shows
        // "application".
        val chooser = Spinner(activity); chooser.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, sources); chooser.setSelection(sources.indexOf(source).coerceAtLeast(0)); chooser.contentDescription = "Log source"; controls.addView(chooser)
        // A new search leaves page at its default, so results start from page 1 with the chosen
        // source.
        activity.button(controls, "Search logs") { logs(query = message.text.toString(), source = sources[chooser.selectedItemPosition]) }
        activity.work("Loading redacted diagnostics…", { request("logs?page=$page&source=$source&q=${NativeApi.encode(query)}") }) { data ->
            val items = data.getJSONArray("items"); if (items.length() == 0) activity.caption(activity.body, "No matching events.")
            for (index in 0 until items.length()) facts(activity.card(), items.getJSONObject(index))
            next(activity.body, data, page) { logs(it, source, query) }
        }
    }

    /**
     * Tabs rebuild the screen at page 1 with the same router, so switching tabs never keeps the
     * old page.
     */
    private fun city(router: Int = 0, tab: String = "sites", page: Int = 1) {
        activity.page("Sites & network operations", "operations-city"); val tabs = activity.card()
        for (name in listOf("fleet", "sites", "maintenance", "incidents", "availability"))
            activity.menuItem(tabs, R.drawable.bi_grid, name.replaceFirstChar(Char::uppercaseChar)) { city(router, name) }
        activity.work("Loading scoped ${tab}…", { request("city?tab=$tab&page=$page${if(router>0)"&router_id=$router" else ""}") }) { data ->
            val items = data.getJSONArray("items")
            if (items.length() == 0) activity.caption(activity.body, "No records in this scope.")
            for (index in 0 until items.length()) facts(activity.card(), items.getJSONObject(index))
            next(activity.body, data, page) { city(router, tab, it) }
        }
    }

    private fun pools(page: Int = 1) {
        activity.page("Data pools", "operations-pools")
        activity.refreshAction = { pools(page) }
        // The create button opens the pool editor with id "0".
        val actions = activity.card(); activity.button(actions, "Create pool") { WifiConfiguration(activity).open("pool", "0") }
        activity.secondary(actions, "All allowance alerts") { poolAlerts() }
        activity.work("Loading private allowance controls…", { request("pools?page=$page") }) { data ->
            val items = data.getJSONArray("items")
            if (items.length() == 0) activity.caption(activity.body, "No data pools configured.")
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                val card = activity.card(); activity.title(card, item.optString("name"), 18f)
                facts(card, item)
                item.optJSONObject("status")?.let { facts(card, it) }
                activity.secondary(card, "Settings & sharing controls") { WifiConfiguration(activity).open("pool", item.getString("id")) }
                activity.secondary(card, "Pool alerts") { poolAlerts(item.getString("id")) }
            }
            next(activity.body, data, page) { pools(it) }
        }
    }

    /**
     * `pool` is sent as given; "All allowance alerts" calls this with the empty default, while a
     * pool card passes its own id.
     */
    private fun poolAlerts(pool: String = "", page: Int = 1, query: String = "", unacknowledged: Boolean = true) {
        activity.page("Allowance alerts", "operations-pool-alerts")
        activity.refreshAction = { poolAlerts(pool, page, query, unacknowledged) }
        val controls = activity.card()
        val search = activity.input(controls, "Search alerts", query)
        // The checkbox starts from the current filter, and its state is read only when "Apply
        // filters" is pressed.
        val pending = android.widget.CheckBox(activity).apply { text = "Unacknowledged only"; setTextColor(activity.ink); isChecked = unacknowledged }
        controls.addView(pending)
        activity.button(controls, "Apply filters") { poolAlerts(pool, 1, search.text.toString(), pending.isChecked) }
        activity.work("Loading private allowance warnings…", {
            request("pool-alerts?pool=${NativeApi.encode(pool)}&page=$page&q=${NativeApi.encode(query)}&unacknowledged=${if (unacknowledged) 1 else 0}")
        }) { data ->
            val items = data.getJSONArray("items")
            if (items.length() == 0) activity.caption(activity.body, "No matching allowance alerts.")
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                val card = activity.card(); activity.title(card, item.getString("pool_name"), 18f)
                facts(card, item)
                // Only alerts with a null "ack_at" get this button; after acknowledging, the
                // screen reloads with the same pool, page and filters.
                if (item.isNull("ack_at")) activity.secondary(card, "Acknowledge") {
                    android.app.AlertDialog.Builder(activity).setTitle("Acknowledge this warning?")
                        .setMessage("Sharing limits and automatic stop rules stay in effect.")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Acknowledge") { _, _ ->
                            activity.work("Recording acknowledgement…", { request("pool-alert-acknowledge", JSONObject().put("id", item.getString("id"))) }, true) { poolAlerts(pool, page, query, unacknowledged) }
                        }.show()
                }
            }
            next(activity.body, data, page) { poolAlerts(pool, it, query, unacknowledged) }
        }
    }
}
