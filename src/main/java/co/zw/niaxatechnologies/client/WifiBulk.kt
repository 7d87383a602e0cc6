/*
 * Runs bulk operations for the Wi-Fi screens. Records are ticked across pages into a per-kind JSON
 * selection kept in the activity's vault. An action form then asks the server to review the batch,
 * shows its preview and, on confirmation, starts a run whose progress is polled and paged. The
 * start request is saved before it is sent and cleared once a run id returns, so resume can resend
 * the same token and request key or reopen the last run. When a run completes, only the failed
 * records stay selected for retry.
 */
package co.zw.niaxatechnologies.client

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import java.util.Calendar
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

class WifiBulk(private val activity: WifiActivity) {
    /**
     * Action ids and labels for each record kind. linkedMapOf keeps insertion order, so spinner
     * positions in open line up with the ids list. A kind missing from this map makes open return
     * without drawing a page.
     */
    private val actions = mapOf(
        "customer" to linkedMapOf(
            "complimentary" to "Give a bundle",
            "block" to "Block Wi-Fi",
            "unblock" to "Unblock Wi-Fi",
        ),
        "device" to linkedMapOf(
            "block" to "Block device",
            "unblock" to "Unblock device",
        ),
        "catalog" to linkedMapOf(
            "activate" to "Make available",
            "pause" to "Pause new sales",
        ),
        "router" to linkedMapOf(
            "lights_on" to "Lights on",
            "lights_off" to "Lights off",
        ),
        "access" to linkedMapOf(
            "lock" to "Lock access",
            "unlock" to "Unlock access",
            "revoke" to "Revoke access",
            "extend" to "Extend validity",
        ),
        "scheduled" to linkedMapOf("cancel" to "Cancel future access"),
    )

    /**
     * Every call goes under the operations path and sends the stored identity. A null body is
     * passed through as is, as the status and choices reads do.
     */
    private fun api(path: String, data: JSONObject? = null): JSONObject =
        NativeApi.request("/api/native/operations/$path", activity.vault.get("identity"), data)

    private fun selectionKey(kind: String): String = "bulk-selection:$kind"

    /**
     * The selection maps record id to display name. Anything stored that does not parse as a JSON
     * object, including the value written by Clear selection, reads as an empty selection.
     */
    fun selected(kind: String): JSONObject =
        try {
            JSONObject(activity.vault.get(selectionKey(kind)))
        } catch (e: Throwable) {
            JSONObject()
        }

    fun bar(parent: LinearLayout, kind: String) {
        val count = activity.text("${selected(kind).length()} selected", 13f, activity.muted)
        // The tag lets checkbox listeners on any card find this label in activity.body and update
        // it.
        count.tag = "bulk-count:$kind"
        parent.addView(count)
        activity.secondary(parent, "Selected actions") {
            // The selection is re-read at tap time, so ticks made on other pages after the bar was
            // drawn are included.
            val recipients = selected(kind)
            if (recipients.length() == 0) {
                activity.status.text = "Select one or more records first."
            } else {
                open(kind, recipients)
            }
        }
        activity.secondary(parent, "Clear selection") {
            activity.vault.put(selectionKey(kind), "")
            count.text = "0 selected"
            // Reruns the current screen so its checkboxes redraw unticked.
            activity.refreshAction?.invoke()
        }
    }

    fun checkbox(parent: LinearLayout, kind: String, id: String, name: String) {
        val box = CheckBox(activity)
        box.text = "Select $name"
        box.setTextColor(activity.ink)
        // The initial state is set before the listener is attached, so drawing a row never writes
        // back to the vault.
        box.isChecked = selected(kind).has(id)
        parent.addView(box)
        box.setOnCheckedChangeListener { _, checked ->
            val recipients = selected(kind)
            // Caps a selection at 100. The has(id) test means a stored id can be re-ticked and
            // unticking is always allowed. Resetting the box fires this listener again with
            // checked false, which rewrites the selection unchanged.
            if (checked && recipients.length() >= 100 && !recipients.has(id)) {
                box.isChecked = false
                activity.status.text = "Select up to 100 records."
                return@setOnCheckedChangeListener
            }
            if (checked) recipients.put(id, name) else recipients.remove(id)
            // Saved on every toggle so the selection survives paging.
            activity.vault.put(selectionKey(kind), recipients.toString())
            activity.status.text = "${recipients.length()} selected across pages"
            activity.body.findViewWithTag<TextView>("bulk-count:$kind")?.text = "${recipients.length()} selected"
        }
    }

    fun open(kind: String, recipients: JSONObject) {
        val choices = actions[kind] ?: return
        activity.page("Selected actions", "bulk-action")
        val form = activity.card()
        activity.title(form, "${recipients.length()} selected records", 21f)
        // Parallel to the spinner labels: position 2 for customer maps to "unblock".
        val ids = choices.keys.toList()
        val spinner = Spinner(activity)
        spinner.adapter = ArrayAdapter(
            activity,
            android.R.layout.simple_spinner_dropdown_item,
            choices.values.toList(),
        )
        spinner.contentDescription = "Bulk action"
        activity.caption(form, "Action *")
        form.addView(spinner)
        // Captured by the closures below; 0 means no bundle chosen and 0 for startsAt means start
        // immediately.
        var selectedPlan = 0
        var startsAt = 0L
        // 1440 minutes is one day. Choosing a bundle overwrites it with the bundle's duration.
        val minutes = activity.input(form, "Validity / extra minutes *", "1440", true)
        val plan = activity.secondary(form, "Choose ready bundle") {
            choosePlan { id, label, duration ->
                selectedPlan = id
                minutes.setText(duration.toString())
                activity.status.text = "$label selected · $duration minutes"
            }
        }
        val startAt = activity.secondary(form, "Start now · choose future start") {
            // The picked wall time is read in this fixed zone. Choosing 10:30 on a day gives that
            // instant in this zone, stored as epoch seconds.
            val timezone = TimeZone.getTimeZone("Africa/Johannesburg")
            val calendar = Calendar.getInstance(timezone)
            DatePickerDialog(activity, { _, year, month, day ->
                TimePickerDialog(activity, { _, hour, minute ->
                    calendar.set(year, month, day, hour, minute, 0)
                    startsAt = calendar.timeInMillis / 1000
                    activity.status.text = "Starts ${activity.date(startsAt)}"
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show()
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
        }
        activity.secondary(form, "Clear future start") {
            startsAt = 0
            activity.status.text = "Starts immediately"
        }
        val reason = activity.input(form, "Reason *")
        // Bundle and start-time controls only apply to complimentary access.
        fun visibility() {
            // Positions index ids, so this follows the label shown in the spinner.
            plan.visibility = if (ids[spinner.selectedItemPosition] == "complimentary") View.VISIBLE else View.GONE
            startAt.visibility = plan.visibility
        }
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                visibility()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // The first call matches the controls to the initial action before any selection event
        // fires.
        visibility()
        activity.button(form, "Review selected records") {
            // Every field is sent for every action, with minutes as raw text; plan_id and
            // starts_at stay 0 unless set.
            val payload = JSONObject()
                .put("kind", kind)
                .put("action", ids[spinner.selectedItemPosition])
                .put("ids", JSONArray(recipients.keys().asSequence().toList()))
                .put("reason", reason.text.toString())
                .put("minutes", minutes.text.toString())
                .put("plan_id", selectedPlan)
                .put("starts_at", startsAt)
            // The review response supplies label, count, item names and the token that the start
            // call must present.
            activity.work("Reviewing batch…", { api("bulk-review", payload) }) { preview ->
                activity.page("Review selected action", "bulk-review")
                val confirmCard = activity.card()
                activity.title(confirmCard, preview.getString("label"), 21f)
                activity.caption(confirmCard, "${preview.getInt("count")} records. ${reason.text}")
                val items = preview.getJSONArray("items")
                for (index in 0 until items.length()) {
                    activity.caption(confirmCard, items.getJSONObject(index).getString("name"))
                }
                // The spinner is read again here, when the preview is drawn.
                if (ids[spinner.selectedItemPosition] == "complimentary") {
                    val start = if (startsAt > 0) "Starts ${activity.date(startsAt)}" else "Starts now"
                    activity.caption(confirmCard, "Free access. $start. No payment is recorded.")
                }
                // Built once per preview, so repeated Confirm taps on this screen reuse the same
                // token and request_key.
                val start = JSONObject()
                    .put("token", preview.getString("token"))
                    .put("request_key", NativeApi.random())
                    .put("confirmed", true)
                activity.button(confirmCard, "Confirm action") {
                    AlertDialog.Builder(activity)
                        .setTitle("Apply to ${preview.getInt("count")} records?")
                        .setMessage("Each item is checked independently. Failed items remain available for review.")
                        .setNegativeButton("Review", null)
                        .setPositiveButton("Confirm") { _, _ ->
                            activity.vault.put("bulk-pending-request", start.toString())
                            // The request was stored just before this call. If the app stops
                            // before a response, resume resends this exact body.
                            activity.work("Starting reviewed batch…", { api("bulk-start", start) }, true) { result ->
                                activity.vault.put("bulk-pending-request", "")
                                // The run id is kept so resume can reopen progress later.
                                activity.vault.put("bulk-run", result.getString("id"))
                                // Passing kind and recipients lets progress show names and trim
                                // the selection on completion.
                                progress(result.getString("id"), kind, recipients)
                            }
                        }
                        .show()
                }
            }
        }
    }

    fun resume() {
        val pending = activity.vault.get("bulk-pending-request")
        if (pending.isNotEmpty()) {
            // Replays the saved start body unchanged, with the original token and request_key.
            activity.work("Resuming original confirmation…", { api("bulk-start", JSONObject(pending)) }, true) { result ->
                activity.vault.put("bulk-pending-request", "")
                activity.vault.put("bulk-run", result.getString("id"))
                // Without kind or recipients, rows show item keys and the selection is left
                // untouched.
                progress(result.getString("id"))
            }
            return
        }
        if (activity.vault.get("bulk-run").isNotEmpty()) progress(activity.vault.get("bulk-run"))
        else activity.status.text = "No recent batch on this device."
    }

    private fun progress(id: String, kind: String = "", recipients: JSONObject = JSONObject(), page: Int = 1) {
        activity.page("Batch progress", "bulk-progress")
        // Refresh redraws the same run and page.
        activity.refreshAction = { progress(id, kind, recipients, page) }
        activity.work("Loading saved results…", {
            // Both calls run in one background job; the advance response is discarded and only the
            // status is drawn.
            api("bulk-advance", JSONObject().put("id", id))
            api("bulk-status?id=$id&page=$page")
        }) { data ->
            val counts = data.getJSONObject("counts")
            activity.title(activity.card(), "${counts.getInt("processed")} / ${data.getInt("total")} processed", 20f)
            activity.caption(activity.body, "${counts.getInt("failed")} failed. Each error is retained for review.")
            val items = data.getJSONArray("items")
            for (index in 0 until items.length()) {
                val row = items.getJSONObject(index)
                val card = activity.card()
                // Uses the selected name when known, else the raw item key.
                activity.title(card, recipients.optString(row.getString("item_key"), row.getString("item_key")), 16f)
                activity.chip(card, row.getString("state"))
                // Each row's result is a JSON string that is parsed separately.
                val result = JSONObject(row.getString("result"))
                if (result.has("error")) activity.caption(card, result.getString("error"))
                activity.caption(card, activity.date(row.getLong("created_at")))
            }
            if (page > 1) activity.secondary(activity.body, "Previous results") { progress(id, kind, recipients, page - 1) }
            // With 23 processed on page 2, 23 > 20, so a link to page 3 appears; on page 3, 23 >
            // 30 fails and it does not.
            if (counts.getInt("processed") > page * 10) activity.secondary(activity.body, "More results") { progress(id, kind, recipients, page + 1) }
            if (data.getString("state") == "running") {
                // The generation is taken now; the poll redraws after 1.5 s only if the activity
                // is in the foreground and still on that generation.
                val generation = activity.generation
                activity.handler.postDelayed({
                    if (activity.foreground && activity.generation == generation) progress(id, kind, recipients, page)
                }, 1_500)
            } else if (data.getString("state") == "completed" && kind.isNotEmpty()) {
                // Keep only the failed records selected so they can be retried.
                val failed = List(data.getJSONArray("failed_ids").length()) { data.getJSONArray("failed_ids").getString(it) }.toSet()
                val remaining = selected(kind)
                // Removes records from this run that did not fail. If 5 were sent and 2 failed, 3
                // leave the stored selection. Ids ticked after the run started are not in
                // recipients, so they stay.
                recipients.keys().asSequence().toList().filterNot(failed::contains).forEach(remaining::remove)
                activity.vault.put(selectionKey(kind), remaining.toString())
            }
        }
    }

    /**
     * Opens a searchable dialog of ready bundles. It reports the chosen bundle's id, name and
     * minutes through done, then closes.
     */
    private fun choosePlan(done: (Int, String, Int) -> Unit) {
        val container = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val search = activity.input(container, "Find bundle")
        val list = activity.column(container)
        val dialog = AlertDialog.Builder(activity).setTitle("Ready bundles").setView(container)
            .setNegativeButton("Close", null).create()
        fun load() {
            // Cleared before each search so results do not pile up.
            list.removeAllViews()
            // The query text is URL-encoded into the path.
            activity.work("Finding bundles…", { api("bulk-choices?q=" + NativeApi.encode(search.text.toString())) }) { data ->
                val items = data.getJSONArray("items")
                for (index in 0 until items.length()) {
                    val item = items.getJSONObject(index)
                    activity.secondary(list, item.getString("name")) {
                        done(item.getInt("id"), item.getString("name"), item.getInt("minutes"))
                        dialog.dismiss()
                    }
                }
                if (items.length() == 0) activity.caption(list, "No matching ready bundles.")
            }
        }
        activity.button(container, "Search") { load() }
        dialog.show()
        // Loads once on open, before anything is typed.
        load()
    }
}
