/*
 * Builds a searchable, filterable and paged list of Wi-Fi bundles inside a parent layout, fetching
 * pages from the native plans endpoint and drawing each plan as a card. show lays out the search
 * field, group and site pickers, an order selector and a show-more button, then keeps local state
 * (sort, group, router, page counters, a generation number, a pending flag) that the nested
 * render, load and pick functions share. load builds its query from that state, and render merges
 * each page into an id-keyed map, so later pages append. Filter choices, order changes and
 * debounced typing all call load with no page, which resets to page one.
 */
package co.zw.niaxatechnologies.client

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONArray
import org.json.JSONObject

/**
 * choose receives a "plan_id=<id>" string when a plan card is picked, and custom runs from the
 * "Build my bundle" button.
 */
class WifiCatalogue(
    private val activity: WifiActivity,
    private val choose: (String) -> Unit,
    private val custom: () -> Unit,
) {
    fun show(parent: LinearLayout, initial: String = "") {
        val card = activity.card(parent)
        card.tag = "wifi-bundle-filters"
        val search = activity.input(card, "Find a bundle", initial); search.hint = "Name, access or group"
        val controls = activity.row(card)
        var sort = "featured"; var group = 0; var router = 0
        // generation rises on every load so stale responses can be spotted, pending blocks
        // extra-page requests while one is in flight, and nextPage is what show-more asks for
        // next.
        var generation = 0; var nextPage = 1; var pending = false; var more = false
        // Holds the page of the last failed load, so show-more retries that page rather than
        // advancing.
        var failedPage: Int? = null
        var debounce: Runnable? = null
        val groupButton = activity.secondary(controls, "All groups") { }
        val siteButton = activity.secondary(controls, "All sites") { }
        val sortPicker = WifiVisual.selector(activity, card, "Order", listOf("Recommended", "Lowest price", "Highest price", "Name")) { }
        activity.secondary(activity.row(card), "Build my bundle", custom)
        val count = activity.text("Loading bundles…", 12f, activity.contentMuted); parent.addView(count)
        val results = activity.column(parent)
        val showMore = activity.secondary(parent, "Show more bundles") { }
        showMore.visibility = View.GONE
        // Insertion order keeps cards in server order across pages, and keying by id means a plan
        // repeated on a later page replaces its earlier entry instead of duplicating it.
        val items = linkedMapOf<Int, JSONObject>()

        fun render(response: JSONObject, reset: Boolean) {
            // Error payloads come from load's catch block; shown items are left as they were and
            // the button becomes a retry.
            if (response.has("_load_error")) {
                failedPage = response.optInt("_failed_page", 1)
                count.text = response.getString("_load_error")
                showMore.visibility = View.VISIBLE; showMore.text = "Retry loading bundles"
                return
            }
            failedPage = null; if (reset) items.clear()
            val entries = response.getJSONArray("items")
            for (i in 0 until entries.length()) items[entries.getJSONObject(i).getInt("id")] = entries.getJSONObject(i)
            val values = items.values.toList()
            // The whole merged list is rebound each time, with each card keyed by its plan id as a
            // string.
            activity.bindCards(results, JSONArray(values), { it.getInt("id").toString() }) { box, plan ->
                WifiVisual.plan(activity, box, plan, { choose("plan_id=${plan.getInt("id")}") }) {
                    val planName = plan.getString("name")
                    LinkQr.show(
                        activity,
                        planName,
                        "https://hotspot.example/portal?buy=${plan.getInt("id")}#bundles",
                    )
                }
            }
            // With "page" 2 in the response, nextPage becomes 3; a missing page counts as 1,
            // giving 2.
            more = response.optBoolean("more"); nextPage = response.optInt("page", 1) + 1
            // For 20 merged items and a count of 57 this reads "20 of 57 bundles", with " · saved"
            // added when the response is flagged offline.
            count.text = "${items.size} of ${response.optInt("count", items.size)} bundles${if (response.optBoolean("_offline")) " · saved" else ""}"
            showMore.visibility = if (more) View.VISIBLE else View.GONE
            showMore.text = "Show more bundles · ${items.size} shown"
            if (items.isEmpty()) activity.empty(results, "No bundles match", "Try another group, site or search.", R.drawable.bi_search)
        }

        fun load(page: Int = 1) {
            // Page-one loads always go ahead and supersede any in-flight request through
            // generation; only extra-page loads are dropped while one is pending.
            if (pending && page > 1) return
            val sequence = ++generation; pending = true; showMore.isEnabled = false
            val url = "/api/native/plans?page=$page&q=${NativeApi.encode(search.text.toString())}&sort=$sort&group_id=$group&router_id=$router"
            // The snapshot gives cached data first, and the network call turns any exception into
            // an error object carrying the page and a message cut to 250 characters.
            activity.cachedWork(
                "Updating bundles…",
                { NativeApi.snapshot(url) },
                {
                    try { NativeApi.request(url) }
                    catch (error: Exception) { JSONObject().put("_failed_page", page).put("_load_error", error.message?.take(250) ?: "Could not refresh bundles. Retry when connected.") }
                },
            ) { response ->
                // Responses of superseded requests are dropped
                if (sequence != generation) return@cachedWork
                // A response that is not superseded clears pending and re-enables the button even
                // when it was an error.
                render(response, page == 1)
                pending = false; showMore.isEnabled = true
            }
        }

        // Opens a dialog of choices of one kind, searchable and paged; selected gets the chosen
        // entry or null for "All", after which the dialog closes and the catalogue reloads from
        // page one.
        fun pick(kind: String, label: String, selected: (JSONObject?) -> Unit) {
            val panel = LinearLayout(activity); panel.orientation = LinearLayout.VERTICAL
            panel.setPadding(activity.dp(16), 0, activity.dp(16), activity.dp(10))
            val filter = activity.input(panel, "Search $label")
            val choices = activity.column(panel)
            val dialog = AlertDialog.Builder(activity).setTitle(label).setView(ScrollView(activity).apply { addView(panel) }).setNegativeButton("Cancel", null).create()
            // filterRequest counts choice requests so only the newest response is drawn.
            var requestedPage = 1; var filterRequest = 0; var pendingSearch: Runnable? = null
            fun filteredChoices(page: Int) {
                val request = ++filterRequest
                activity.work("Loading choices…", {
                    try { NativeApi.request("/api/native/plan-filters?kind=$kind&page=$page&q=${NativeApi.encode(filter.text.toString())}") }
                    catch (error: Exception) { JSONObject().put("_error", error.message?.take(250) ?: "Could not load choices.") }
                }) { payload ->
                    // Only the latest request updates a dialog that is still open
                    if (request != filterRequest || !dialog.isShowing) return@work
                    choices.removeAllViews()
                    if (payload.has("_error")) {
                        activity.caption(choices, payload.getString("_error"))
                        // Retry asks for the same page again.
                        activity.secondary(choices, "Retry") { filteredChoices(page) }
                        return@work
                    }
                    activity.secondary(choices, "All $label") { selected(null); dialog.dismiss(); load() }
                    val pageItems = payload.getJSONArray("items")
                    for (i in 0 until pageItems.length()) {
                        val entry = pageItems.getJSONObject(i)
                        val name = entry.getString("name")
                        activity.menuItem(choices, R.drawable.bi_check_circle, name) { selected(entry); dialog.dismiss(); load() }
                    }
                    if (page > 1) activity.secondary(choices, "Previous") { filteredChoices(page - 1) }
                    if (payload.optBoolean("more")) activity.secondary(choices, "More") { filteredChoices(page + 1) }
                }
            }
            filter.addTextChangedListener(object : TextWatcher {
                // Typing cancels any queued search and schedules a new one 300 ms later, always
                // from page one.
                override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) {}; override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) { pendingSearch?.let(activity.handler::removeCallbacks); pendingSearch = Runnable { requestedPage = 1; filteredChoices(requestedPage) }; activity.handler.postDelayed(pendingSearch!!, 300) }; override fun afterTextChanged(value: Editable?) {}
            })
            dialog.show(); filteredChoices(requestedPage)
        }

        // A choice without an id yields 0, the same value used for all groups.
        groupButton.setOnClickListener { pick("group", "groups") { group = it?.optInt("id") ?: 0; groupButton.text = it?.optString("name") ?: "All groups" } }
        siteButton.setOnClickListener { pick("router", "sites") { router = it?.optInt("id") ?: 0; siteButton.text = it?.optString("name") ?: "All sites" } }
        sortPicker.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Positions map to sort keys in the same order as the selector labels; the initial
                // "Recommended" selection matches the current sort and so does not trigger a
                // reload.
                val selected = listOf("featured", "price_asc", "price_desc", "name")[position]
                if (selected != sort) { sort = selected; load() }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) {}
            // Each keystroke removes the previously posted runnable, so load runs once, 300 ms
            // after typing stops.
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) { debounce?.let(activity.handler::removeCallbacks); debounce = Runnable { load() }; activity.handler.postDelayed(debounce!!, 300) }
            override fun afterTextChanged(value: Editable?) {}
        })
        // A pending failed page takes priority over nextPage.
        showMore.setOnClickListener { load(failedPage ?: nextPage) }
        // Only the refresh action depends on the screen check; it clears pending before reloading,
        // while the trailing load runs every time show is called.
        if (activity.screen == "bundles") activity.refreshAction = { pending = false; load() }; load()
    }
}
