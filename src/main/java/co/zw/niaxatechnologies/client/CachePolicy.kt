/*
 * Decides how long a response for a route may be cached, or returns null for no caching; signed-in
 * and anonymous callers get different routes.
 */
package co.zw.niaxatechnologies.client

object CachePolicy {
    fun ttl(path: String, authenticated: Boolean): Long? {
        // Query strings are ignored, so /api/native/me?x=1 is treated as /api/native/me.
        val route = path.substringBefore('?')
        if (route.startsWith("/api/app-store/apps")) return 60
        if (!authenticated && route in setOf("/api/native/plans", "/api/native/custom-rules")) return 30
        // For signed-in users, any route containing /operations/ is never cached.
        if (authenticated && !route.contains("/operations/")) when (route) {
            "/api/native/me" -> return 15
            in setOf("/api/native/statistics", "/api/native/sites", "/api/native/usage") -> return 60
            "/api/native/orders", "/api/native/devices", "/api/native/notices", "/api/app-store/member/library", "/api/app-store/member/reviews" -> return 30
            "/api/native/ratings", "/api/native/receipts", "/api/native/coverage" -> return 300
        }
        return null
    }
}
