/*
 * Lets the user tick Wi-Fi records for an anonymous report. The selection is kept in the
 * activity's vault as one JSON object mapping record identifier to record, under a key built from
 * scope. row adds a checkbox per record and updates that object. bar shows the selected count and
 * buttons to export the selection as JSON, print it or clear it.
 */
package co.zw.niaxatechnologies.client

import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import java.security.MessageDigest

class RecordSelection(private val activity: WifiActivity, private val scope: String) {
    private val key = "record-selection:$scope"

    /**
     * Text that fails to parse, including the value written by Clear selection, yields an empty
     * selection.
     */
    private fun records() = runCatching { JSONObject(activity.vault.get(key)) }.getOrDefault(JSONObject())

    fun bar(parent: LinearLayout) {
        val count = activity.text("${records().length()} selected", 13f, activity.muted)
        // The tag equals the vault key, so row and Clear selection can find this label again and
        // update the count.
        count.tag = key
        parent.addView(count)
        activity.caption(
            parent,
            "Shared reports remove names, contact details, device addresses and secrets.",
        )
        activity.secondary(parent, "Export anonymous JSON") {
            val selected = anonymous()
            if (selected.length() == 0) activity.status.text = "Select records first."
            else activity.saveDocument(
                "NiT-anonymous-report.json",
                "application/json",
                JSONObject()
                    .put("format", "nit-anonymous-report-v1")
                    .put("generated_at", System.currentTimeMillis() / 1000)
                    .put("records", selected)
                    .toString(2)
                    .toByteArray(Charsets.UTF_8),
            )
        }
        activity.secondary(parent, "Print / save anonymous PDF") {
            val selected = anonymous()
            if (selected.length() == 0) activity.status.text = "Select records first."
            else ReportPrint.print(activity, "Wi-Fi report", selected)
        }
        activity.secondary(parent, "Clear selection") {
            activity.vault.put(key, "")
            activity.body.findViewWithTag<TextView>(key)?.text = "0 selected"
            activity.refreshAction?.invoke()
        }
    }

    /**
     * Turns org.json trees into Maps and Lists for PrivateReport.row. Each array keeps at most its
     * first 100 items, and JSON null becomes Kotlin null.
     */
    private fun anonymousValue(value: Any?): Any? = when (value) {
        is org.json.JSONObject -> value.keys().asSequence().associateWith {
            this.anonymousValue(value.opt(it))
        }
        is org.json.JSONArray -> (0 until minOf(value.length(), 100)).map {
            this.anonymousValue(value.opt(it))
        }
        JSONObject.NULL -> null
        else -> value
    }

    /**
     * Each stored record is converted and passed through PrivateReport.row, in the order of the
     * stored object's keys.
     */
    private fun anonymous(): org.json.JSONArray = PrivateReport().let { report ->
        records().let { selected ->
            selected.keys().asSequence().map { identifier ->
                this.anonymousValue(selected.getJSONObject(identifier)).let { value ->
                    report.row(value as Map<String, Any?>).let { row -> JSONObject(row) }
                }
            }.toList()
        }.let { rows -> org.json.JSONArray(rows) }
    }

    fun row(parent: LinearLayout, value: JSONObject) {
        // A record without an id is identified by the SHA-256 hex of its JSON text, so identical
        // content gets the same identifier.
        val identifier = value.optString("id").ifEmpty {
            MessageDigest.getInstance("SHA-256")
                .digest(value.toString().toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
        val checkbox = CheckBox(activity).apply {
            text = "Select record"
            contentDescription = "Select " + value.optString("name", value.optString("id", "record"))
            setTextColor(activity.ink)
            isChecked = records().has(identifier)
        }
        parent.addView(checkbox)
        // The record is stored as it was when ticked. Past 100 entries a new tick is undone. That
        // uncheck fires this listener again with selected false, which removes nothing and
        // rewrites the same selection.
        checkbox.setOnCheckedChangeListener { _, selected ->
            val current = records()
            if (selected && current.length() >= 100 && !current.has(identifier)) {
                checkbox.isChecked = false
                activity.status.text = "Select up to 100 records."
            } else {
                if (selected) current.put(identifier, value) else current.remove(identifier)
                activity.vault.put(key, current.toString())
                activity.body.findViewWithTag<TextView>(key)?.text =
                    "${current.length()} selected"
            }
        }
    }
}
