/*
 * Builds the operations configuration screens: a menu of record kinds, paged lists of records and
 * bundles, and a generated edit form for one record. Menu and list entries lead to edit, which
 * fetches a form description from the server and hands it to render. Render builds views from the
 * field specs into a mutable values object. Every change is written back to a per-identity local
 * draft, so unfinished input survives leaving the screen. Saving turns the values into a payload,
 * hashes it to pick a reusable request key, asks for confirmation, and clears the draft once the
 * server accepts it.
 */
package co.zw.niaxatechnologies.client

import android.app.AlertDialog
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal class WifiConfiguration(private val activity: WifiActivity) {
    /**
     * Labels for each record kind, in menu order; a linked map keeps insertion order. Open accepts
     * only these keys.
     */
    private val kinds = linkedMapOf(
        "plan" to "Bundles",
        "custom" to "Custom bundle rates",
        "acl-group" to "Destination groups",
        "acl-policy" to "Access policies",
        "payment" to "Payment integrations",
        "duty" to "Staff duties",
        "display-group" to "Bundle display groups",
        "display-plan" to "Bundle display & grouping",
        "display-custom" to "Custom bundle display & grouping",
        "pool" to "Data pools",
        "site" to "Wi-Fi sites"
    )

    /**
     * Every call goes below the operations path and passes the stored identity value; with a body
     * it carries that JSON as well.
     */
    private fun api(path: String, body: JSONObject? = null): JSONObject =
        NativeApi.request("/api/native/operations/$path", activity.vault.get("identity"), body)

    /**
     * Draft keys are scoped to the identity: the first 12 bytes of its SHA-256 give 24 hex
     * characters. For kind pool and id 7 the key is those characters followed by ":pool:7", so
     * another identity never sees this draft.
     */
    private fun key(kind: String, id: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(activity.vault.get("identity").toByteArray())
            .take(12)
            .joinToString("") { "%02x".format(it) }
        return "$digest:$kind:$id"
    }

    /**
     * A missing or unparsable stored value yields an empty object instead of an exception, so
     * callers can always read and write drafts.
     */
    private fun drafts(): JSONObject =
        runCatching { JSONObject(activity.vault.get("configuration-drafts")) }.getOrDefault(JSONObject())

    /**
     * Serialises a value the same way each time, for hashing. Object keys are sorted, so
     * {"b":1,"a":"x"} and {"a":"x","b":1} both become {"a":"x", "b":1}. Array order is kept, and
     * strings go through JSON quoting.
     */
    private fun canonical(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().sorted().joinToString(prefix = "{", postfix = "}") {
            JSONObject.quote(it) + ":" + canonical(value.opt(it))
        }
        is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]") { canonical(value.opt(it)) }
        is Number, is Boolean -> value.toString()
        else -> JSONObject.quote(value.toString())
    }

    /**
     * A null value deletes the draft stored under the key; any other value replaces it. The whole
     * map is then written back.
     */
    private fun draft(key: String, value: JSONObject?) {
        val all = drafts()
        if (value == null) all.remove(key) else all.put(key, value)
        // Caps the stored drafts at 20 entries.
        while (all.length() > 20) all.remove(all.keys().next())
        activity.vault.put("configuration-drafts", all.toString())
    }

    /**
     * Entry screen for configuration, with one menu item per kind except custom rates.
     */
    fun menu() {
        activity.page("Configuration", "operations-configuration")
        activity.caption(activity.body, "Current Acme administrator permissions apply to every save.")
        val panel = activity.card()
        kinds.forEach { (kind, label) ->
            if (kind != "custom") {
                activity.menuItem(panel, R.drawable.bi_gear, label) {
                    // Bundles have their own combined catalogue screen. Every other kind uses the
                    // generic paged listing.
                    if (kind == "plan") bundles() else listing(kind)
                }
            }
        }
    }

    /**
     * Pages through ready bundles and custom rates together. The page number and query are kept in
     * the refresh action, so a refresh reloads the same page.
     */
    fun bundles(pageNumber: Int = 1, query: String = "") {
        activity.page("All bundles", "configuration-bundles")
        activity.refreshAction = { bundles(pageNumber, query) }
        val filter = activity.card()
        val search = activity.input(filter, "Search bundle", query)
        // A new search always starts again at page 1.
        activity.button(filter, "Search") { bundles(1, search.text.toString()) }
        // Id "0" asks the server for a blank form for a new record of that kind.
        activity.secondary(filter, "New ready bundle") { edit("plan", "0") }
        activity.secondary(filter, "New custom rate") { edit("custom", "0") }
        val bulk = WifiBulk(activity).also { it.bar(filter, "catalog") }
        activity.work(
            "Loading bundle types\u2026",
            { api("bundle-catalogue?page=$pageNumber&q=${NativeApi.encode(query)}") }
        ) { data ->
            val items = data.getJSONArray("items")
            repeat(items.length()) {
                val item = items.getJSONObject(it)
                val card = activity.card()
                val kind = item.getString("kind")
                val id = item.get("id").toString()
                // Kind and id together form the selection identity, so a ready bundle and a custom
                // rate with the same id stay separate in bulk actions.
                val identity = "$kind:$id"
                bulk.checkbox(card, "catalog", identity, item.getString("name"))
                activity.title(card, item.getString("name"), 18f)
                activity.caption(card, (if (kind == "plan") "Ready bundle" else "Custom rate") + " \u00b7 " + item.getString("router_name"))
                // Only an active value of 1 counts as available; a missing or other value shows
                // Paused.
                activity.chip(card, if (item.optInt("active") == 1) "Available" else "Paused")
                activity.secondary(card, "Edit bundle") { edit(kind, id) }
            }
            if (items.length() == 0) activity.caption(activity.body, "No matching bundles.")
            if (pageNumber > 1) activity.secondary(activity.body, "Previous") { bundles(pageNumber - 1, query) }
            // Next appears only when the server reports more results.
            if (data.optBoolean("more")) activity.secondary(activity.body, "Next") { bundles(pageNumber + 1, query) }
        }
    }

    /**
     * Generic paged list for one kind; unknown kinds fall back to the title Configuration.
     */
    private fun listing(kind: String, page: Int = 1, query: String = "") {
        activity.page(kinds[kind] ?: "Configuration", "operations-config-list")
        activity.refreshAction = { listing(kind, page, query) }
        val filter = activity.card()
        val search = activity.input(filter, "Search", query)
        activity.button(filter, "Search") { listing(kind, 1, search.text.toString()) }
        // The display grouping kinds offer no Create new button, so their records can only be
        // edited.
        if (kind !in setOf("display-plan", "display-custom")) {
            activity.secondary(filter, "Create new") { edit(kind, "0") }
        }
        // The selection key includes the kind, so each kind keeps a separate set of selected
        // records.
        val records = RecordSelection(activity, "configuration-$kind").also { it.bar(filter) }
        activity.work(
            "Loading configuration\u2026",
            { api("configuration?kind=$kind&page=$page&q=${NativeApi.encode(query)}") }
        ) { data ->
            val items = data.getJSONArray("items")
            if (items.length() == 0) activity.caption(activity.body, "No matching records.")
            repeat(items.length()) {
                val item = items.getJSONObject(it)
                val row = activity.card()
                records.row(row, item)
                // Payment rows show currency and enabled state. Other rows show the server's state
                // text, or Available or Paused from the active flag when no state is sent.
                activity.menuItem(
                    row,
                    R.drawable.bi_gear,
                    item.getString("name"),
                    if (kind == "payment") "${item.optString("currency")} \u00b7 ${if (item.optInt("enabled") == 1) "Enabled" else "Paused"}"
                    else item.optString("state", if (item.optInt("active") == 1) "Available" else "Paused")
                ) { edit(kind, item.get("id").toString()) }
            }
            if (page > 1) activity.secondary(activity.body, "Previous") { listing(kind, page - 1, query) }
            if (data.optBoolean("more")) activity.secondary(activity.body, "Next") { listing(kind, page + 1, query) }
        }
    }

    /**
     * Every form is loaded fresh from the server before render runs. Reset and refresh also come
     * back through here.
     */
    private fun edit(kind: String, id: String) {
        activity.work("Loading current settings\u2026", {
            api("configuration-form?kind=$kind&id=${NativeApi.encode(id)}")
        }) { render(it) }
    }

    /**
     * Public entry point; require throws IllegalArgumentException for a kind not in the map.
     */
    fun open(kind: String, id: String) {
        require(kinds.containsKey(kind))
        edit(kind, id)
    }

    /**
     * Only the after-change callback does anything, and it runs once per edit.
     */
    private fun watcher(change: () -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(value: Editable?) = change()
    }

    /**
     * Builds the edit form. Values are seeded from the draft first and then from the server, and
     * every edit mutates values and then persists the draft.
     */
    private fun render(form: JSONObject) {
        val kind = form.getString("kind")
        val id = form.get("id").toString()
        val draftKey = key(kind, id)
        val saved = drafts().optJSONObject(draftKey)
        // The draft values are deep-copied through a string, so edits never change the parsed
        // draft object.
        val values = saved?.optJSONObject("values")?.let { JSONObject(it.toString()) } ?: JSONObject()
        val fields = form.getJSONArray("fields")
        val secretKeys = mutableSetOf<String>()
        val rowFields = mutableMapOf<String, JSONObject>()
        // The hash and request key survive in the draft, so sending an unchanged payload again
        // after leaving the screen reuses the same key.
        var requestHash = saved?.optString("request_hash").orEmpty()
        var requestKey = saved?.optString("request_key").orEmpty()
        activity.page(form.getString("title"), "operations-config:$kind:$id")
        activity.refreshAction = { edit(kind, id) }
        // A stamp that differs from the server's marks the draft as stale. The draft's own stamp
        // keeps being stored and sent until Reset drops the draft.
        if (saved != null) {
            activity.caption(
                activity.body,
                if (saved.optString("stamp") == form.getString("stamp")) "Unfinished draft restored."
                else "The saved configuration changed after this draft. Reset to load current settings before saving."
            )
        }
        repeat(fields.length()) {
            val field = fields.getJSONObject(it)
            val key = field.getString("key")
            if (field.optString("type") == "password") secretKeys += key
            // Server values fill only keys the draft lacks, so draft input wins. Password fields
            // are never in a draft, so they always start from the form. Row arrays are copied, so
            // row edits never change the loaded value that pool state actions compare against.
            if (!values.has(key)) values.put(key, field.opt("value").let { if (it is JSONArray) JSONArray(it.toString()) else it })
            if (field.optString("type") == "rows") rowFields[key] = field
        }
        val lookupButtons = mutableMapOf<String, Button>()
        val dependentFields = mutableListOf<JSONObject>()

        // Empty, "0" and "null" all count as no selection. A label "Router *" gives "Choose
        // router"; otherwise the field's display text is shown, or the raw id if there is none.
        fun selectedName(field: JSONObject): String {
            val selected = values.optString(field.getString("key"))
            if (selected.isEmpty() || selected == "0" || selected == "null") {
                return "Choose " + field.getString("label").replace(" *", "").lowercase()
            }
            return "Selected: " + field.optString("display", selected)
        }

        // Enables a dependent lookup only when its lookups map has an entry for the parent's
        // current value. For example, a parent value "5" needs a "5" key. It must run after every
        // field has been rendered, since buttons are registered during rendering.
        fun updateDependencies() {
            dependentFields.forEach { field ->
                val parentValue = values.optString(field.getString("depends"))
                lookupButtons[field.getString("key")]?.isEnabled = field.getJSONObject("lookups").has(parentValue)
            }
        }

        // Password fields are never written to the stored draft.
        fun persist() {
            // Copies values so stripping secrets leaves the live values untouched.
            val draftValues = JSONObject(values.toString())
            secretKeys.forEach { draftValues.remove(it) }
            draft(
                draftKey,
                JSONObject()
                    .put("stamp", saved?.optString("stamp") ?: form.getString("stamp"))
                    .put("values", draftValues)
                    .put("request_hash", requestHash)
                    .put("request_key", requestKey)
            )
        }

        val sections = mutableMapOf<String, LinearLayout>()
        // Creates one card per section name on first use and reuses it for later fields.
        fun section(name: String): LinearLayout = sections.getOrPut(name) {
            val card = activity.card()
            val body = activity.column(card)
            if (name != "Details") {
                // The body is taken out and added back so it sits below the toggle button.
                // Non-Details sections start collapsed.
                card.removeView(body)
                activity.secondary(card, name) { body.visibility = if (body.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
                card.addView(body)
                body.visibility = View.GONE
            } else {
                activity.title(card, name, 17f)
            }
            body
        }

        // Renders one plain field into target and writes its edits into data. Data is either the
        // form values or one row object, so the same code serves top-level fields and row columns.
        fun scalar(field: JSONObject, data: JSONObject, target: LinearLayout, changed: () -> Unit) {
            val key = field.getString("key")
            val type = field.optString("type", "text")
            val label = field.getString("label")
            // Missing and JSON null both show as empty text.
            val current = data.opt(key).let { if (it == null || it == JSONObject.NULL) "" else it.toString() }
            when (type) {
                "hidden" -> {
                    // Hidden fields get no view. They only get their default value when data lacks
                    // the key, so the value still reaches the payload.
                    if (!data.has(key)) data.put(key, field.opt("value"))
                    return
                }
                "toggle" -> {
                    val checkbox = CheckBox(activity).apply {
                        text = label
                        setTextColor(activity.ink)
                        // "1" and "true" both count as checked, but unchecking and checking always
                        // store "0" and "1".
                        isChecked = current in listOf("1", "true")
                        setOnCheckedChangeListener { _, checked ->
                            data.put(key, if (checked) "1" else "0")
                            changed()
                        }
                    }
                    target.addView(checkbox)
                    return
                }
                "select" -> {
                    activity.caption(target, label)
                    val options = field.getJSONArray("options")
                    val ids = (0 until options.length()).map { options.getJSONObject(it).getString("id") }
                    val names = (0 until options.length()).map { options.getJSONObject(it).getString("name") }
                    target.addView(
                        Spinner(activity).apply {
                            adapter = ArrayAdapter(
                                activity,
                                android.R.layout.simple_spinner_dropdown_item,
                                names
                            )
                            contentDescription = label
                            // A current value that is not among the options selects the first
                            // option.
                            setSelection(ids.indexOf(current).coerceAtLeast(0))
                            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                                override fun onItemSelected(
                                    parent: AdapterView<*>?,
                                    view: View?,
                                    position: Int,
                                    identity: Long
                                ) {
                                    val selected = ids[position]
                                    // Android also reports the initial selection. This check keeps
                                    // that from counting as an edit, except when the current value
                                    // was not an option; then the first option's id is stored.
                                    if (data.optString(key) != selected) {
                                        data.put(key, selected)
                                        // Dependent lookups lose their choice when the field they depend on changes.
                                        dependentFields.filter { it.getString("depends") == key }
                                            .forEach { dependent ->
                                                values.put(dependent.getString("key"), "")
                                                lookupButtons[dependent.getString("key")]?.text = selectedName(dependent)
                                            }
                                        changed()
                                        updateDependencies()
                                    }
                                }

                                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
                            }
                        }
                    )
                    return
                }
            }
            val input = activity.input(target, label, current)
            // Tagged with the field key so the input can be found by key.
            input.tag = key
            if (type == "password") {
                input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                // Password text is kept out of saved view state and, on Android 8 and later, out
                // of autofill.
                input.isSaveEnabled = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    input.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
                }
            }
            if (type == "integer") input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            if (type == "decimal") input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            if (type == "multiline") {
                input.isSingleLine = false
                input.minLines = 3
                input.maxLines = 7
            }
            // Every keystroke stores the raw text, so numeric fields also hold strings.
            input.addTextChangedListener(watcher {
                data.put(key, input.text.toString())
                changed()
            })
        }

        // Redraws all rows from scratch, so rule numbers and remove indexes always match the
        // array's current order.
        fun renderRows(parent: LinearLayout, rows: JSONArray, field: JSONObject) {
            parent.removeAllViews()
            repeat(rows.length()) { index ->
                val row = rows.getJSONObject(index)
                val card = activity.card(parent)
                activity.caption(card, "Rule ${index + 1}")
                val columns = field.getJSONArray("columns")
                repeat(columns.length()) { column ->
                    val spec = columns.getJSONObject(column)
                    // Fills column defaults into the row before drawing it, so a new empty rule
                    // shows each column's default.
                    if (!row.has(spec.getString("key"))) row.put(spec.getString("key"), spec.opt("value"))
                    scalar(spec, row, card, ::persist)
                }
                activity.secondary(card, "Remove rule ${index + 1}") {
                    // Removes the row from the array that values holds, then redraws so the
                    // numbers close up.
                    rows.remove(index)
                    persist()
                    renderRows(parent, rows, field)
                }
            }
            // Add rule is hidden once the count reaches the field's maximum, or 10 when none is
            // given.
            if (rows.length() < field.optInt("maximum", 10)) {
                activity.secondary(parent, "Add rule") {
                    rows.put(JSONObject())
                    persist()
                    renderRows(parent, rows, field)
                }
            }
        }

        // Builds, confirms and submits the payload for a plain save or for a named state action.
        fun save(action: String = "save") {
            // Pool state actions are refused while any setting except reason and renewal days
            // differs from the loaded form. Values are compared by their string form, so an edited
            // rule row also counts as a change.
            if (kind == "pool" && action != "save") {
                val formFields = (0 until fields.length()).map { fields.getJSONObject(it) }
                val dirty = formFields.any { field ->
                    val key = field.getString("key")
                    key !in setOf("reason", "renew_days") && values.opt(key).toString() != field.opt("value").toString()
                }
                if (dirty) {
                    activity.status.text = "Save or reset edited settings before changing the pool state or period."
                    return
                }
            }
            val payload = JSONObject(values.toString())
            // Row fields are sent as one array per column.
            rowFields.forEach { (key, field) ->
                val rows = values.optJSONArray(key) ?: JSONArray()
                val columns = field.getJSONArray("columns")
                repeat(columns.length()) { column ->
                    val name = columns.getJSONObject(column).getString("key")
                    payload.put(
                        name,
                        JSONArray().also { all -> repeat(rows.length()) { all.put(rows.getJSONObject(it).optString(name)) } }
                    )
                }
                payload.remove(key)
            }
            payload.put("kind", kind).put("id", form.get("id"))
                .put("version", form.getInt("version"))
                .put("stamp", saved?.optString("stamp") ?: form.getString("stamp"))
                .put("action", action)
                .put("confirmed", true)
            // The hash is taken before the request key is added, so the key never affects its own
            // hash.
            val hash = MessageDigest.getInstance("SHA-256")
                .digest(canonical(payload).toByteArray())
                .joinToString("") { "%02x".format(it) }
            // A new request key is issued only when the payload changed.
            if (hash != requestHash || requestKey.isEmpty()) {
                requestHash = hash
                requestKey = NativeApi.random()
            }
            payload.put("request_key", requestKey)
            // The new hash and key are stored before the dialog, so cancelling and confirming the
            // same payload later still reuses the key.
            persist()
            AlertDialog.Builder(activity)
                .setTitle(if (action == "save") "Save these settings?" else "Confirm $action?")
                .setMessage(
                    values.optString("name") + "\n" + values.optString("reason") + "\n" + when (action) {
                        "revoke" -> "This user's future actions in this duty will be denied immediately."
                        "renew" -> "Closes the current pool period and starts a fresh allowance for the selected validity days. Customer purchase histories are retained."
                        "pause" -> "Sharing stops for every managed gateway in this pool, affecting current connections."
                        "archive" -> "Archives this pool and removes its gateway assignments and pool stop controls."
                        "resume" -> "Sharing resumes unless the configured expiry or allowance still requires a stop."
                        else -> if (kind == "pool") "Allowance, stop rules and administrator alert settings apply to every selected gateway." else if (kind == "site") "Site ownership and state change. Suspending the site can stop its services." else "New purchases and future actions use the saved configuration."
                    }
                )
                .setNegativeButton("Review", null)
                .setPositiveButton("Confirm") { _, _ ->
                    activity.work("Saving current configuration\u2026", { api("configuration-save", payload) }, true) {
                        draft(draftKey, null)
                        listing(kind)
                        activity.status.text = "Configuration saved."
                    }
                }
                .show()
        }

        // Chooses how each form field is drawn, by its type. This local function shadows the outer
        // render only inside this scope.
        fun render(field: JSONObject) {
            val key = field.getString("key")
            val type = field.optString("type", "text")
            when (type) {
                "dependent", "lookup" -> {
                    activity.caption(section(field.optString("section", "Details")), field.getString("label"))
                    val row = section(field.optString("section", "Details"))
                    val button = activity.secondary(row, selectedName(field)) {
                        // A dependent field takes its lookup name from the parent's current value.
                        // An empty name means no lookup applies, and tapping does nothing.
                        val lookup = if (type == "dependent") field.getJSONObject("lookups").optString(values.optString(field.getString("depends"))) else field.getString("lookup")
                        if (lookup.isNotEmpty()) picker(
                            field.getString("label"),
                            lookup,
                            null,
                            JSONArray(listOf(values.optString(key))),
                            false
                        ) { all, labels ->
                            values.put(key, all.optString(0, "0"))
                            lookupButtons[key]?.text = labels.firstOrNull() ?: "No selection"
                            persist()
                        }
                    }
                    lookupButtons[key] = button
                    // Dependent buttons get enabled or disabled only when updateDependencies runs
                    // after all fields are rendered.
                    if (type == "dependent") dependentFields += field
                    if (field.optBoolean("optional")) {
                        activity.secondary(row, "Clear selection") {
                            values.put(key, "0")
                            button.text = "No selection"
                            persist()
                        }
                    }
                }
                "rows" -> {
                    val card = section(field.optString("section", "Details"))
                    activity.title(card, field.getString("label"), 16f)
                    // The array placed in values is the same instance that renderRows edits, so
                    // row edits reach values and the draft without copying.
                    val rows = values.optJSONArray(key) ?: JSONArray().also { values.put(key, it) }
                    renderRows(activity.column(card), rows, field)
                }
                "multi" -> {
                    activity.caption(section(field.optString("section", "Details")), field.getString("label"))
                    val current = values.optJSONArray(key) ?: JSONArray()
                    // The button text shows how many ids are selected. The picker then replaces
                    // the whole array with its new selection.
                    val button = activity.secondary(section(field.optString("section", "Details")), "${current.length()} selected \u00b7 choose") {
                        picker(
                            field.getString("label"),
                            field.optString("lookup"),
                            field.optJSONArray("options"),
                            values.optJSONArray(key) ?: JSONArray(),
                            true
                        ) { all, _ ->
                            values.put(key, all)
                            lookupButtons[key]?.text = "${all.length()} selected \u00b7 choose"
                            persist()
                        }
                    }
                    lookupButtons[key] = button
                }
                else -> scalar(field, values, section(field.optString("section", "Details")), ::persist)
            }
        }
        // Fields render in server order, and each one creates its section card the first time it
        // is used.
        repeat(fields.length()) { render(fields.getJSONObject(it)) }
        updateDependencies()
        val actions = activity.card()
        activity.caption(actions, "Existing purchases keep their recorded commercial terms.")
        activity.secondary(actions, "Reset draft") {
            AlertDialog.Builder(activity)
                .setTitle("Discard this unfinished draft?")
                .setMessage("Saved server settings are retained. Unsaved input will be removed.")
                .setNegativeButton("Keep draft", null)
                .setPositiveButton("Reset") { _, _ ->
                    draft(draftKey, null)
                    // After discarding the draft, the form is reloaded so every field starts from
                    // the server's current values.
                    edit(kind, id)
                }
                .show()
        }
        activity.button(actions, "Review & save") { save() }
        // Revoke is offered only when the form allows it, and it goes through the same save path
        // with the revoke action.
        if (form.optBoolean("revoke")) activity.secondary(actions, "Revoke duty") { save("revoke") }
        form.optJSONArray("actions")?.let { all ->
            repeat(all.length()) {
                // Each server-listed action gets a button; unknown actions show their raw name as
                // the label.
                val action = all.getString(it)
                activity.secondary(
                    actions,
                    when (action) {
                        "renew" -> "Start new pool period"
                        "archive" -> "Archive pool"
                        "pause" -> "Pause pool sharing"
                        "resume" -> "Resume pool sharing"
                        else -> action
                    }
                ) { save(action) }
            }
        }
    }

    /**
     * Selection dialog for lookup and multi fields. It reports the chosen ids and their names to
     * accepted only when the user confirms.
     */
    private fun picker(
        title: String,
        lookup: String,
        options: JSONArray?,
        initial: JSONArray,
        multiple: Boolean,
        accepted: (JSONArray, List<String>) -> Unit
    ) {
        // The seed skips empty, "0" and "null", matching how selectedName treats no selection. The
        // set keeps insertion order.
        val selected = linkedSetOf<String>().apply {
            repeat(initial.length()) {
                val value = initial.optString(it)
                if (value.isNotEmpty() && value != "0" && value != "null") add(value)
            }
        }
        // Names are collected from every page loaded so far. Ids not seen on any page are reported
        // under their own id.
        val labels = mutableMapOf<String, String>()
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(16), 0, activity.dp(16), activity.dp(8))
        }
        val search = activity.input(body, "Search")
        val count = activity.text("${selected.size} selected", 13f, activity.muted)
        body.addView(count)
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // The list scrolls inside a fixed 300dp area so paging buttons stay within the dialog.
        body.addView(ScrollView(activity).apply { addView(list) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(300)))
        // Increments on every load and on dismiss, so stale results are ignored.
        var generation = 0
        var pending: Runnable? = null
        val sheet = AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(body)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Use selection") { _, _ -> accepted(JSONArray(selected.toList()), selected.map { labels[it] ?: it }) }
            .create()

        fun load(page: Int = 1) {
            // Each load takes a new ticket, so an older request that finishes later is ignored.
            val ticket = ++generation
            val query = search.text.toString()
            list.removeAllViews()
            activity.caption(list, "Loading choices\u2026")

            fun finish(result: JSONObject) {
                if (ticket != generation) return
                list.removeAllViews()
                val items = result.getJSONArray("items")
                if (items.length() == 0) activity.caption(list, "No matching choices.")
                repeat(items.length()) {
                    val item = items.getJSONObject(it)
                    val identity = item.get("id").toString()
                    labels[identity] = item.getString("name")
                    list.addView(
                        CheckBox(activity).apply {
                            text = item.getString("name")
                            setTextColor(activity.ink)
                            isChecked = identity in selected
                            setOnCheckedChangeListener { _, checked ->
                                if (!multiple && checked) {
                                    selected.clear()
                                    selected.add(identity)
                                    finish(result)
                                } else if (checked) {
                                    selected.add(identity)
                                } else {
                                    selected.remove(identity)
                                }
                                count.text = "${selected.size} selected"
                            }
                        }
                    )
                }
                if (page > 1) activity.secondary(list, "Previous") { load(page - 1) }
                if (result.optBoolean("more")) activity.secondary(list, "Next") { load(page + 1) }
            }

            if (options != null) {
                // Fixed options are filtered and paged locally, ten per page.
                val matches = (0 until options.length()).map { options.getJSONObject(it) }
                    .filter { it.getString("name").contains(query, true) }
                val clientPage = JSONArray()
                matches.drop((page - 1) * 10).take(10).forEach { clientPage.put(it) }
                // For example, with 23 matches, page 2 shows matches 11 to 20 and more is true
                // because 23 is greater than 20.
                finish(JSONObject().put("items", clientPage).put("more", matches.size > page * 10))
                return
            }
            activity.work(
                "Loading permitted choices\u2026",
                { api("configuration-choices?lookup=${NativeApi.encode(lookup)}&page=$page&q=${NativeApi.encode(query)}") }
            ) { finish(it) }
        }

        search.addTextChangedListener(watcher {
            // Debounces search by 300 ms. Each keystroke cancels the pending reload, and any new
            // search restarts at page 1.
            pending?.let { activity.handler.removeCallbacks(it) }
            pending = Runnable { load() }
            activity.handler.postDelayed(pending!!, 300)
        })
        sheet.setOnDismissListener {
            // Dismissing bumps the ticket so in-flight results are dropped, and it cancels any
            // pending search.
            generation++
            pending?.let { runnable -> activity.handler.removeCallbacks(runnable) }
        }
        sheet.show()
        // The first page loads right after the dialog appears, with the search box empty.
        load()
    }
}
