/*
 * Builds the community administration screens inside a WifiActivity: a menu that leads to
 * notification campaigns and to feedback moderation. Each screen resets the page, sets
 * refreshAction to redraw itself with the same arguments, and loads JSON through api, which sends
 * the stored identity with every request. Every write goes through confirm. It attaches a request
 * key and a confirmed flag, and sends only when the dialog's Confirm button is pressed. The
 * compose screen saves its fields in the vault as the user types, so reopening it restores the
 * draft.
 */
package co.zw.niaxatechnologies.client

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import java.security.MessageDigest
import org.json.JSONObject

class WifiCommunityAdmin(private val activity: WifiActivity) {
    /**
     * The path is appended to a fixed prefix, so "campaigns?page=2" becomes
     * "/api/native/operations/community-campaigns?page=2". Callers must build and encode any query
     * string themselves.
     */
    private fun api(path: String, data: JSONObject? = null) = NativeApi.request("/api/native/operations/community-"+path, activity.vault.get("identity"), data)
    /**
     * Values appear in the order given. Callers restore a selection by its index in an identical
     * list, so the two lists must stay in the same order.
     */
    private fun choice(parent: LinearLayout, label: String, values: List<String>): Spinner { activity.caption(parent, label); val spinner = Spinner(activity); spinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, values); parent.addView(spinner); return spinner }

    fun menu() { activity.page("Community administration", "community-admin"); val layout = activity.card()
        activity.menuItem(layout, R.drawable.bi_bell, "Notification campaigns", "Choose recipients, review, then queue") { campaigns() }
        activity.menuItem(layout, R.drawable.bi_person_circle, "Feedback & ratings", "Review public consent and reply") { feedback() }
    }
    /**
     * The vault slot is keyed by path only, so every action sent to the same endpoint shares one
     * stored request key. Queueing one campaign and then cancelling another replaces the first
     * entry.
     */
    private fun confirm(title: String, message: String, path: String, payload: JSONObject, done: () -> Unit): AlertDialog {
        // The stored request key is reused while the payload is unchanged.
        val raw = payload.toString(); val key="community-request:$path"
        val stored = runCatching { JSONObject(activity.vault.get(key)) }.getOrNull()
        // The comparison is on the serialized string. Reopening the dialog with an identical
        // payload, for example after a failed send, reuses the same request_key. Any changed field
        // produces a fresh random key.
        val id = if (stored?.optString("payload") == raw) stored.getString("request_key") else NativeApi.random()
        activity.vault.put(key, JSONObject().put("payload", raw).put("request_key", id).toString())
        // The payload is copied from its string form, so the caller's object never gains
        // request_key or confirmed. The stored "payload" therefore stays comparable to the next
        // call.
        val confirmedPayload=JSONObject(raw).put("request_key", id).put("confirmed", true)
        // "Review" only closes the dialog. The stored key stays until a confirmed request
        // finishes, and at that point the slot is blanked and done runs.
        return AlertDialog.Builder(activity).setTitle(title).setMessage(message).setNegativeButton("Review", null)
            .setPositiveButton("Confirm") { _, _ -> activity.work("Saving reviewed action…", { api(path, confirmedPayload) }, true) { activity.vault.put(key, ""); done() } }.show()
    }

    /**
     * Search always restarts at page 1. Paging reuses the current query.
     */
    private fun campaigns(page: Int = 1, query: String = "") { activity.page("Notification campaigns", "community-campaigns"); activity.refreshAction = { campaigns(page, query) }
        val layout = activity.card(); val search = activity.input(layout, "Search subject", query)
        activity.button(layout, "Search") { campaigns(1, search.text.toString()) }; activity.secondary(layout, "Create campaign") { compose() }
        // The query is URL-encoded and page is inserted as a plain integer.
        activity.work("Loading campaigns…", { api("campaigns?page=$page&q="+NativeApi.encode(query)) }) {
            val items = it.getJSONArray("items")
            if (items.length() == 0) activity.caption(activity.body, "No matching campaigns.")
            for (i in 0 until items.length()) { val item=items.getJSONObject(i); val layout=activity.card()
                // A missing created_at reads as 0 through optLong before it is formatted.
                activity.menuItem(layout, R.drawable.bi_bell, item.getString("subject"), "${item.getString("state")} · ${item.getInt("recipient_count")} recipients · ${activity.date(item.optLong("created_at"))}") { campaign(item.getString("id")) }
            }
            if (page > 1) activity.secondary(activity.body, "Previous") { campaigns(page-1, query) }
            if (it.optBoolean("more")) activity.secondary(activity.body, "Next") { campaigns(page+1, query) }
        }
    }

    /**
     * Snapshots all six inputs as strings. This object is both the saved draft and the payload
     * later sent to "draft".
     */
    private fun draftValues(subject: EditText, body: EditText, category: Spinner, q: EditText, access: Spinner, connected: Spinner) =
        JSONObject().put("subject", subject.text.toString()).put("body", body.text.toString()).put("category", category.selectedItem.toString()).put("q", q.text.toString()).put("access", access.selectedItem.toString()).put("connected", connected.selectedItem.toString())

    private fun compose() { activity.page("1 · Write & select recipients", "community-compose")
        // The draft is stored under a key derived from the signed-in identity.
        val digest=MessageDigest.getInstance("SHA-256").digest(activity.vault.get("identity").toByteArray())
        // Twelve digest bytes become 24 lowercase hex characters after "community-compose:".
        val draftKey="community-compose:${digest.take(12).joinToString(""){"%02x".format(it)}}"
        // A stored value that cannot be parsed, including a cleared entry, falls back to an empty
        // object, so every field starts blank.
        val draft=runCatching{JSONObject(activity.vault.get(draftKey))}.getOrElse{JSONObject()}
        val layout=activity.card()
        val subject=activity.input(layout, "Subject *", draft.optString("subject")); val body=activity.input(layout, "Message *", draft.optString("body")).apply{setSingleLine(false); setMinLines(4)}
        val category=choice(layout, "Message type", listOf("marketing","service")); val q=activity.input(layout, "Recipient name or email", draft.optString("q"))
        // The leading empty option means "no filter" for that field.
        val access=choice(layout, "Bundle status", listOf("","current","none","exhausted","paid","never_paid")); val connected=choice(layout, "Connected now", listOf("","yes","no"))
        // indexOf returns -1 for a value not in the list, and coerceAtLeast(0) then selects the
        // first entry. Any category other than "service" selects marketing.
        category.setSelection(if(draft.optString("category")=="service")1 else 0); access.setSelection(listOf("","current","none","exhausted","paid","never_paid").indexOf(draft.optString("access")).coerceAtLeast(0)); connected.setSelection(listOf("","yes","no").indexOf(draft.optString("connected")).coerceAtLeast(0))
        // Every keystroke in subject, body or q rewrites the whole draft. Spinner changes are
        // saved only on the next text edit or on Next.
        val watcher=object:TextWatcher{override fun beforeTextChanged(s:CharSequence?,start:Int,count:Int,after:Int){} override fun onTextChanged(s:CharSequence?,start:Int,before:Int,count:Int){activity.vault.put(draftKey,draftValues(subject,body,category,q,access,connected).toString())} override fun afterTextChanged(s:Editable?){}}
        listOf(subject,body,q).forEach{it.addTextChangedListener(watcher)}
        // The draft is saved before the count request, so a failed request does not lose a spinner
        // change.
        activity.button(layout, "Next · preview audience") { val values=draftValues(subject, body, category, q, access, connected); activity.vault.put(draftKey, values.toString())
            // Only the filters are sent. For example q "ann", access "paid" and connected "" give
            // "q=ann&access=paid&connected=".
            val query=listOf("q","access","connected").joinToString("&"){"$it="+NativeApi.encode(values.optString(it))}
            activity.work("Counting recipients…", { api("audience?$query") }) { audience ->
                activity.page("2 · Review campaign", "community-review"); val layout=activity.card()
                activity.title(layout, values.getString("subject"), 20f); activity.caption(layout, values.getString("body"))
                activity.caption(layout, "${audience.getInt("count")} matching accounts · ${values.getString("category")}. Preferences apply when sent.")
                // The full draft values are sent to "draft". On success the local draft is cleared
                // and the campaign list is shown.
                activity.button(layout, "Save draft & freeze recipients") { confirm("Save campaign draft?", "The current matching audience will be frozen. No notifications are sent yet.", "draft", values) { activity.vault.put(draftKey, ""); campaigns() } }
                activity.secondary(layout, "Edit message & filters") { compose() }
            }
        }
        // Discarding blanks the vault entry and then rebuilds the screen, which reloads it as an
        // empty draft.
        activity.secondary(layout, "Reset draft") { AlertDialog.Builder(activity).setTitle("Discard this draft?").setNegativeButton("Keep", null).setPositiveButton("Discard") { _,_ -> activity.vault.put(draftKey, ""); compose() }.show() }
    }

    /**
     * Renders one campaign with a page of its frozen recipients.
     */
    private fun campaign(id: String, page: Int = 1) { activity.page("Campaign review", "community-campaign"); activity.refreshAction = { campaign(id,page) }
        activity.work("Loading frozen recipients…", { api("campaign?id=$id&page=$page") }) { data ->
            val campaign=data.getJSONObject("campaign"); val layout=activity.card(); activity.title(layout, campaign.getString("subject"), 20f); activity.caption(layout, campaign.getString("body")); activity.chip(layout, campaign.getString("state"))
            activity.caption(layout, "${campaign.getInt("recipient_count")} frozen recipients · ${campaign.getString("category")}" ); activity.caption(layout, "Created ${activity.date(campaign.optLong("created_at"))} · queued ${activity.date(campaign.optLong("queued_at"))}")
            // Queueing is offered only for drafts. Both the queue action and the cancel action
            // post to "state" and differ only in the requested state.
            if (campaign.getString("state") == "draft") activity.button(layout, "Queue notifications") { confirm("Send this campaign?", "Queue notifications for ${campaign.getInt("recipient_count")} frozen recipients. Delivery preferences still apply.", "state", JSONObject().put("id", id).put("state", "queued")) { campaign(id) } }
            // Cancel is offered in the draft, queued and completed states.
            if (campaign.getString("state") in setOf("draft","queued","completed")) activity.secondary(layout, "Cancel remaining deliveries") { confirm("Cancel campaign?", "Already sent messages cannot be recalled.", "state", JSONObject().put("id", id).put("state", "cancelled")) { campaign(id) } }
            activity.section("Frozen recipients"); val items=data.getJSONArray("items")
            for (i in 0 until items.length()) { val item=items.getJSONObject(i); val layout=activity.card(); activity.title(layout, item.getString("name"), 16f); activity.caption(layout, item.optString("email")+" · "+item.getString("state")) }
            // Previous appears above page 1, and Next appears when the response sets "more".
            if (page > 1) activity.secondary(activity.body, "Previous") { campaign(id, page-1) }; if (data.optBoolean("more")) activity.secondary(activity.body, "Next") { campaign(id, page+1) }
        }
    }

    /**
     * Lists feedback with an inline reply box and a review-state picker on each item.
     */
    private fun feedback(page: Int = 1, query: String = "") { activity.page("Feedback moderation", "community-feedback"); activity.refreshAction = { feedback(page, query) }
        val layout=activity.card(); val search=activity.input(layout, "Search feedback", query); activity.button(layout, "Search") { feedback(1, search.text.toString()) }
        activity.work("Loading feedback…", { api("feedback?page=$page&q="+NativeApi.encode(query)) }) {
            val items=it.getJSONArray("items"); if(items.length()==0)activity.caption(activity.body,"No matching feedback.")
            // A publish_consent value other than 1, or a missing one, is shown as "no".
            for (i in 0 until items.length()) { val item=items.getJSONObject(i); val layout=activity.card(); activity.title(layout, item.optString("alias","Member"),17f); activity.chip(layout, item.getString("state")); activity.caption(layout, item.getString("body")); activity.caption(layout, activity.date(item.optLong("created_at"))+" · publication consent: "+if(item.optInt("publish_consent")==1)"yes" else "no")
                // "approved" is offered only for ratings whose author consented to publication.
                val reply=activity.input(layout, "Reply", item.optString("reply")); val states=if(item.getString("kind")=="rating" && item.optInt("publish_consent")==1) listOf("pending","approved","hidden","resolved") else listOf("pending","hidden","resolved")
                // If the current state is absent from the list, such as "approved" on an
                // unconsented item, the picker falls back to "pending".
                val status=choice(layout, "Review state", states); status.setSelection(states.indexOf(item.getString("state")).coerceAtLeast(0))
                // The loaded version is sent along with the chosen state and the reply text. On
                // success the same page and query reload.
                activity.button(layout, "Review change") { confirm("Update feedback?", "A new reply will notify its registered author. Only consented ratings can be public.", "moderate", JSONObject().put("id", item.getString("id")).put("version", item.getInt("version")).put("state", status.selectedItem.toString()).put("reply", reply.text.toString())) { feedback(page, query) } }
            }
            // Paging keeps the current search query.
            if(page>1)activity.secondary(activity.body,"Previous"){feedback(page-1,query)}; if(it.optBoolean("more"))activity.secondary(activity.body,"Next"){feedback(page+1,query)}
        }
    }
}
