/*
 * Turns loosely typed report maps into a restricted form. row keeps only keys from fixed
 * allowlists whose values pass a type or range check, recurses into a few named nested maps, and
 * replaces identifier fields with values from alias. Aliases are keyed HMAC-SHA256 digests, so one
 * instance maps the same input to the same alias, while instances with different seeds give
 * unrelated aliases.
 */
package co.zw.niaxatechnologies.client

import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs

/**
 * Without a seed, 32 random bytes are drawn, so aliases can only be compared within one instance.
 */
internal class PrivateReport(seed: ByteArray = ByteArray(32).also(SecureRandom()::nextBytes)) {
    /**
     * Copying means later changes to the caller's array do not alter the key.
     */
    private val key = seed.copyOf()

    fun alias(value: String): String {
        // A new Mac per call keeps concurrent calls from sharing Mac state.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return "record-" + mac.doFinal(value.toByteArray())
            .take(8)
            .joinToString("") { "".format(it) }
    }

    fun row(value: Map<String, Any?>, depth: Int = 0): Map<String, Any> {
        // Past five levels of nesting this yields an empty map, which the enclosing call then
        // drops.
        if (depth > 5) return emptyMap()
        return value.mapNotNull { (rawKey, item) ->
            val key = rawKey.lowercase()
            when {
                // Identifier values of any type are replaced by the alias of their toString(), so
                // raw identifiers never reach the output; null ones are dropped.
                key in references && item != null -> key to alias(item.toString())
                // This bound rejects NaN and infinite doubles, because NaN fails every comparison
                // and infinity exceeds MAX_VALUE.
                key in numbers && item is Number && abs(item.toDouble()) <= Double.MAX_VALUE -> key to item
                // Timestamps are truncated to Long and kept only within 1..4102444800, so 0 and
                // negative values are dropped and 12.7 is stored as 12.
                key in dates && item is Number && item.toLong() in 1..4102444800 -> key to item.toLong()
                key in setOf("day", "date", "from", "") && item is String && item.matches(Regex("")) -> key to item
                key == "currency" && item is String && item.matches(Regex("")) -> key to item
                // Status-like values are checked against enums case-insensitively, but they keep
                // their original casing.
                key in setOf("state", "status", "method", "gateway", "provider", "mode") && item is String &&
                    item.lowercase() in enums -> key to item
                key in setOf("limits", "totals", "summary", "usage", "health") && item is Map<*, *> -> {
                    // Only entries with String keys are passed one level deeper.
                    val map = row(item.entries.filter { it.key is String }.associate { it.key as String to it.value }, depth + 1)
                    if (map.isEmpty()) null else key to map
                }
                else -> null
            }
        }.toMap()
    }

    private companion object {
        val numbers = setOf(
            "count", "records", "connections", "sessions", "devices", "users", "bundles", "routers", "payments",
            "attempts", "scans", "uploaded", "downloaded", "received", "sent", "bytes_in", "bytes_out", "bytes",
            "total_bytes", "remaining_bytes", "used_bytes", "online_seconds", "uptime_seconds", "duration_seconds",
            "remaining_online_seconds", "total_mb", "upload_mb", "download_mb", "uptime_minutes", "validity_minutes", "session_minutes", "shared_users",
            "download_kbps", "upload_kbps", "burst_download_kbps", "burst_upload_kbps", "min_download_kbps",
            "min_upload_kbps", "priority", "amount_cents", "price_cents", "settlement_cents", "gross_cents",
            "net_cents", "refund_cents", "gross_usd_cents", "net_usd_cents", "refunded_usd_cents", "credits", "reward_units", "total", "used",
            "remaining", "active", "enabled", "sort_order", "rating", "stars", "signal_dbm", "signal", "rssi", "tx_rate", "rx_rate",
            "latency_ms", "download_mbps", "upload_mbps", "purchases", "counter_resets", "late_reports"
        )
        val dates = setOf(
            "created_at", "updated_at", "paid_at", "expires_at", "completed_at", "opened_at", "closed_at",
            "last_seen", "sampled_at", "submitted_at", "occurred_at"
        )
        val references = setOf("", "ref", "access_ref", "user_id", "customer_id", "device_id", "router_id", "plan_id", "bundle_id", "grant_id", "order_id")
        val enums = setOf(
            "active", "inactive", "pending", "paid", "cancelled", "refunded", "depleted", "expired", "locked",
            "blocked", "revoked", "suspended", "failed", "completed", "waiting", "queued", "submitted", "received",
            "unknown", "cash", "paynow", "", "ecocash", "onemoney", "innbucks", "mobile", "web",
            "all", "allow", "deny", "include", "exclude", "online", "offline", "healthy", "warning", "critical", "available", "unavailable",
            "disputed", "enabled", "disabled"
        )
    }
}
