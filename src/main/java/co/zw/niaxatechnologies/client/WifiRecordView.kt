/*
 * Shows a JSON record as label and value rows on a card. Secret-looking keys and nested objects or
 * arrays are dropped. The remaining keys are sorted by a fixed priority list and formatted by key
 * suffix or name. The first six rows are always visible, and any further rows sit in a hidden
 * column that a button toggles.
 */
package co.zw.niaxatechnologies.client

import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

internal object WifiRecordView {
    // Keys that are never shown to the user.
    private val hidden = Regex("password|token|secret|credential|(^|_)(csrf|request_key|request_hash|creation_key)($|_)|_sealed$|_hash$", RegexOption.IGNORE_CASE)
    /**
     * Keys are sorted by their position here, and unlisted keys follow in alphabetical order.
     */
    private val priority = listOf(
        "state", "status", "last_error", "error", "customer_name", "email", "router_name",
        "device_name", "downloaded", "uploaded", "remaining_bytes", "expires_at", "last_seen",
        "created_at", "currency", "amount"
    )

    fun show(activity: WifiActivity, parent: LinearLayout, item: JSONObject) {
        val keys = item.keys().asSequence().toList().filter {
            !hidden.containsMatchIn(it) && item.opt(it) !is JSONObject && item.opt(it) !is JSONArray
        }.sortedWith(compareBy<String> { priority.indexOf(it).takeIf { index -> index >= 0 } ?: Int.MAX_VALUE }.thenBy { it })

        fun row(container: LinearLayout, key: String) {
            // A key such as last_error becomes "Last error".
            val label = key.replace('_', ' ').replaceFirstChar { it.uppercase() }
            // The first matching branch wins, so a null value or a key ending in _at is never
            // treated as a byte count or a Boolean.
            val value = when {
                item.isNull(key) -> "Not reported"
                key.endsWith("_at") || key in setOf("last_seen", "first_seen", "router_seen") ->
                    activity.date(item.optLong(key))
                // A value of 45 gives "45 seconds"; 150 is cut to 2 whole minutes before
                // formatting.
                key.endsWith("_seconds") -> if (item.optLong(key) < 60) "${item.optLong(key)} seconds" else NativeFormat.duration((item.optLong(key) / 60).toInt())
                // 1250 cents with currency USD gives "12.50 USD"; Locale.ROOT keeps a dot as the
                // decimal mark.
                key.endsWith("_cents") -> "${"%.2f".format(Locale.ROOT, item.optLong(key) / 100.0)}${item.optString("currency").takeIf(String::isNotBlank)?.let { " $it" } ?: ""}"
                key in setOf("uploaded", "downloaded", "traffic", "used_bytes", "remaining_bytes", "total_bytes", "available_bytes") -> NativeFormat.bytes(item.optLong(key))
                item.opt(key) is Boolean -> if (item.optBoolean(key)) "Yes" else "No"
                else -> item.optString(key)
            }
            val line = activity.row(container)
            line.addView(activity.text(label, 11f, activity.contentMuted), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // Layout weights of 1 and 1.3 give the value column more width than the label.
            line.addView(activity.text(value, 12f, activity.contentInk), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.3f))
        }

        keys.take(6).forEach { row(parent, it) }
        if (keys.size > 6) {
            val extra = activity.column(parent).apply { visibility = LinearLayout.GONE }
            keys.drop(6).forEach { row(extra, it) }
            // The button is created with an empty handler and then given its real listener, so the
            // listener can update the button's own text.
            val button = activity.secondary(parent, "All details · ${keys.size}") { }
            button.setOnClickListener {
                extra.visibility = if (extra.visibility == LinearLayout.VISIBLE) LinearLayout.GONE else LinearLayout.VISIBLE
                button.text = if (extra.visibility == LinearLayout.VISIBLE) "Fewer details" else "All details · ${keys.size}"
            }
        }
    }
}
