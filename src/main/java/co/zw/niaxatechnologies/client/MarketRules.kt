/*
 * Stateless checks and normalisers for market input: money strings become two-decimal amounts,
 * ids, in-app paths and product links are matched against fixed patterns, and payment codes and
 * checkout keys are resolved.
 */
package co.zw.niaxatechnologies.client

object MarketRules {
    /**
     * Rounds half up to cents and rejects negatives or anything above 999999999.99, so "1.005"
     * becomes "1.01"; a non-numeric string throws NumberFormatException.
     */
    fun money(value: String): String = java.math.BigDecimal(value).setScale(2, java.math.RoundingMode.HALF_UP).also {
        require(it.signum() >= 0 && it <= java.math.BigDecimal("999999999.99"))
    }.toPlainString()

    /**
     * Each price goes through money before multiplying, so [("2.5", 3)] gives "7.50" and an empty
     * list gives "0.00"; a quantity outside 1..10000 throws.
     */
    fun total(lines: List<Pair<String, Int>>): String = lines.fold(java.math.BigDecimal.ZERO) { sum, (price, quantity) ->
        require(quantity in 1..10_000)
        sum + java.math.BigDecimal(money(price)).multiply(java.math.BigDecimal(quantity))
    }.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()

    fun id(value: String) = value.length in 1..128 && value.matches(Regex("[a-zA-Z0-9._:-]+"))
    fun path(value: String) = runCatching {
        val uri = java.net.URI(value)
        value.startsWith("/apps/nit-market/") && uri.scheme == null && uri.rawAuthority == null && '\\' !in value && ".." !in value && value.none { it.code < 32 } && value.length < 2048
    }.getOrDefault(false)
    fun productLink(value: String) = runCatching {
        val uri = java.net.URI(value)
        // Accepts only https on market.example at path /market with the default or 443 port, and
        // the single product= value must pass id.
        if (uri.scheme != "https" || uri.host != "market.example" || uri.userInfo != null || uri.port !in listOf(-1, 443) || uri.path != "/market") return@runCatching null
        uri.rawQuery?.split('&')?.singleOrNull { it.startsWith("product=") }?.substringAfter('=')?.takeIf(::id)
    }.getOrNull()
    fun paymentUrl(value: String): Boolean {
        return runCatching {
            val uri = java.net.URI(value)
            NativePolicy.external(value) && uri.host in setOf("market.example", "www.market.example", "www.paynow.co.zw", "paynow.co.zw")
        }.getOrDefault(false)
    }
    fun state(paid: Int) = when (paid) { 2 -> "Paid"; 1 -> "Cash awaiting confirmation"; -1 -> "Cancelled"; -2 -> "Refunded"; else -> "Payment pending" }
    /**
     * Reuses the saved key only when it has the market-hex shape and the selection is unchanged or
     * the earlier outcome is uncertain; otherwise calls fresh.
     */
    fun checkoutKey(saved: String, sameSelection: Boolean, uncertain: Boolean, fresh: () -> String) = if (saved.matches(Regex("market-[a-f0-9]{32,128}")) && (sameSelection || uncertain)) saved else fresh()
}
