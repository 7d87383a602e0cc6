/*
 * Gives a cache lifetime for a market path, or null when the path is not cached.
 */
package co.zw.niaxatechnologies.client

internal object MarketCachePolicy {
    fun ttl(path: String, authenticated: Boolean): Long? {
        val route = path.substringBefore('?')
        // Catalog routes match by prefix and are cached even without sign-in.
        if (route.startsWith("/apps/nit-market/catalog")) return 60
        if (!authenticated) return null
        // The other listed routes must match the path exactly, with the query removed.
        return when (route) {
            "/apps/nit-market/customer/workspace",
            "/apps/nit-market/tickets",
            "/apps/nit-market/orders/me",
            "/apps/nit-market/receipts" -> 30
            "/apps/nit-market/dispatch/cases",
            "/apps/nit-market/dispatch/insights" ->
                if (path.substringAfter('?', "").split(*charArrayOf()).contains("scope=customer")) 30 else null
            "/apps/nit-market/recommendations" -> 30
            else -> null
        }
    }
}
