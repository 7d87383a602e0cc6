/*
 * Groups pure checks and conversions for market customer screens: amount formatting, deep-link
 * parsing, case actions, short references, CSV cells, proof paths and Web Mercator map maths,
 * where mapPixel and mapPoint convert in opposite directions at one zoom.
 */
package co.zw.niaxatechnologies.client

import java.net.URI
import java.net.URLDecoder
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh

internal object MarketCustomerRules {
    val terminalCases = setOf("resolved", "rejected", "refunded")
    fun amount(value: String): String {
        val decimal = value.toBigDecimal()
        // Rejects negatives and extreme precision or scale; values with up to two decimals are
        // padded to two, so "12.5" gives "12.50", while "0.125" stays as it is.
        require(decimal.signum() >= 0 && decimal.precision() <= 36 && decimal.scale() in -10..10)
        return (if (decimal.scale() <= 2) decimal.setScale(2) else decimal.stripTrailingZeros()).toPlainString()
    }
    /**
     * Returns a kind and value pair for an accepted market link, or null when the URI fails to
     * parse or breaks any check.
     */
    fun link(value: String): Pair<String, String>? {
        try {
            val uri = URI(value)
            val allowed = uri.scheme == "https" && uri.host == "market.example" &&
                uri.userInfo == null && uri.port in listOf(-1, 443) && '\\' !in value &&
                value.none { it.code < 32 } && uri.path in setOf(
                    "/market", "/nit-market", "/market/customer", "/nit-market/customer",
                    "/market/support", "/nit-market/support", "/market/receipts",
                )
            if (!allowed) return null
            val queryPairs = uri.rawQuery.orEmpty().split(*charArrayOf())
                .filter { '=' in it }
                .map { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val identifiers = queryPairs.filter { it.first in setOf("product", "order", "case") }
            // Exactly one product, order or case parameter with a valid id is returned; more than
            // one, or an invalid id, gives null.
            if (identifiers.size == 1 && MarketRules.id(identifiers[0].second)) return identifiers[0]
            if (identifiers.isNotEmpty()) return null
            // Without identifiers, the path suffix picks the target, and customer links carry the
            // view parameter or an empty string.
            return when {
                uri.path.endsWith("/support") -> "cases" to ""
                uri.path.endsWith("/receipts") -> "receipts" to ""
                uri.path.endsWith("/customer") -> "customer" to
                    queryPairs.firstOrNull { it.first == "view" }?.second.orEmpty()
                else -> null
            }
        } catch (e: Exception) {
            return null
        }
    }

    fun caseActions(state: String) =
        if (state in terminalCases || state == "processing") emptyList() else listOf("reply", "escalate")

    fun reference(id: String): String {
        // Keeps the last ten characters, uppercased and zero-padded, so "abc" becomes "0000000ABC"
        // and then "0000-000ABC".
        val normal = id.replace(Regex(""), "").takeLast(10).uppercase().padStart(10, '0')
        return "${normal.take(4)}-${normal.drop(4)}"
    }
    /**
     * Latitude stops at the Web Mercator limit, which keeps the logarithm in mapPixel finite.
     */
    fun point(lat: Double, lng: Double) = lat.isFinite() && lng.isFinite() && lat in -85.05112878..85.05112878 && lng in -180.0..180.0
    fun csv(value: String): String {
        // A formula character after any leading whitespace gets an apostrophe, so =SUM(A1) becomes
        // the cell "'=SUM(A1)"; quotes are then doubled.
        val dangerous = value.trimStart().firstOrNull() in listOf('=', '+', '-', '@', '\t', '\r')
        val safe = if (dangerous) "'$value" else value
        return "\"${safe.replace("\"", "\"\"")}\""
    }

    fun proof(path: String): Boolean {
        try {
            val uri = URI(path)
            val queryPairs = uri.rawQuery.orEmpty().split(*charArrayOf())
            // Requires no scheme, authority or fragment, the exact proof route, no ".." and fewer
            // than 1024 characters; parse errors give false.
            return uri.scheme == null && uri.rawAuthority == null && uri.fragment == null &&
                uri.path == "/apps/nit-market/dispatch/partner-proof-file" &&
                queryPairs.size == 2 &&
                queryPairs.map { it.substringBefore('=') }.toSet() == setOf("job_id", "proof_id") &&
                !path.contains("..") && path.length < 1024
        } catch (e: Exception) {
            return false
        }
    }

    fun mapPixel(lat: Double, lng: Double, zoom: Int): Pair<Double, Double> {
        require(point(lat, lng) && zoom in 2..18)
        // World size is 256 pixels times two to the zoom, so zoom 2 gives 1024 and the point 0,0
        // maps to 512,512.
        val world = 2.0.pow(zoom) * 256.0
        val sinLat = sin(Math.toRadians(lat))
        return (lng + 180.0) / 360.0 * world to
            (0.5 - ln((1 + sinLat) / (1 - sinLat)) / (4 * PI)) * world
    }

    fun mapPoint(x: Double, y: Double, zoom: Int): Pair<Double, Double> {
        require(zoom in 2..18)
        val world = 2.0.pow(zoom) * 256.0
        // Clamps y into the world and wraps x, so at zoom 2 an x of 1280 gives longitude -90, the
        // same as an x of 256.
        return Math.toDegrees(atan(sinh((1 - 2 * y.coerceIn(0.0, world) / world) * PI))) to
            (((x / world * 360.0 % 360.0) + 360.0) % 360.0) - 180.0
    }

    fun canReceive(stage: String, canReceive: Boolean, offline: Boolean) =
        stage == "receive" && canReceive && !offline
    fun canCancel(flowPaid: Boolean, canCancel: Boolean, offline: Boolean) =
        !flowPaid && canCancel && !offline
}
