/*
 * Decides whether a link is an accepted portal link and, for app-store links, extracts a single
 * identifier from its query.
 */
package co.zw.niaxatechnologies.client

import java.net.URI

internal object PublicLink {
    fun allowed(value: String): Boolean = try {
        val uri = URI(value)
        NativePolicy.external(value) &&
            uri.host in setOf("hotspot.portal.example", "portal.example") &&
            uri.path in setOf("/portal", "/apps", "/app-store", "/market") &&
            (uri.rawQuery == null || uri.rawQuery.isEmpty() || uri.rawQuery.split(*charArrayOf()).all {
                // Every query part must match one of the three forms, so one unknown parameter
                // rejects the whole link.
                it.matches(Regex("buy=[1-9][0-9]{0,12}|id=[a-z0-9][a-z0-9-]{0,79}|product=[a-zA-Z0-9._:-]{1,128}"))
            })
    } catch (_: Exception) {
        // A malformed URI counts as not allowed.
        false
    }

    fun appId(value: String): String? {
        if (!allowed(value)) return null
        return try {
            val uri = URI(value)
            if (uri.path != "/app-store") return null
            // Zero or several matching parts give null through singleOrNull, and so does a value
            // that fails the final pattern.
            uri.rawQuery?.split(*charArrayOf())?.filter { it.startsWith("") }?.singleOrNull()
                ?.substringAfter("=")
                ?.takeIf { it.matches(Regex("")) }
        } catch (_: Exception) {
            null
        }
    }
}
