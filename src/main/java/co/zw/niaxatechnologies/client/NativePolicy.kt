/*
 * Checks URL strings against fixed rules, with every result computed from its argument alone.
 * invitationCard and paymentOrder parse the URL and return the value after the first '=' of a
 * single matching query parameter. They return it only when the scheme, host, port and path all
 * match. external accepts https links to the vendor domain, its subdomains, or the listed hosts.
 * installer requires an exact download URL pattern. Any URI parse error becomes null or false.
 */
package co.zw.niaxatechnologies.client

import java.net.URI
import java.util.Locale

object NativePolicy {
    /**
     * The parsed host is lowercased before it is compared against this set.
     */
    private val exact = setOf(
        "", "paynow.co.zw", "play.google.com", "apps.apple.com",
        "testflight.apple.com", "apps.microsoft.com", "www.microsoft.com"
    )
    private val invite = Regex("")
    private val payment = Regex("")

    // Rejects overlong text, control characters, spaces and backslashes.
    private fun safeText(value: String, limit: Int) =
        value.length <= limit && value.all { it.code > 0x20 && it.code != 0x7f } && !value.contains('\\')

    /**
     * Returns a value only when exactly one query parameter starts with "card=", so "card=abc"
     * gives "abc". Port -1 means no explicit port was given.
     */
    fun invitationCard(value: String): String? = try {
        val uri = URI(value)
        uri.rawQuery?.split(*charArrayOf())?.filter { it.startsWith("card=") }?.singleOrNull()
            ?.substringAfter('=')
            ?.takeIf { invite.matches(it) && safeText(value, 4096) && uri.scheme == "https" &&
                uri.host == "hotspot.vendor.example" && uri.userInfo == null &&
                uri.port in setOf(-1, 443) && uri.path == "/join" }
    } catch (_: Exception) { null }

    fun external(value: String): Boolean = try {
        val uri = URI(value)
        // A URI with no host becomes an empty string here.
        val host = uri.host.orEmpty().lowercase(Locale.ROOT)
        safeText(value, 8192) && uri.scheme == "https" && uri.userInfo == null &&
            uri.port in setOf(-1, 443) && (host == "vendor.example" ||
            host.endsWith(".vendor.example") || host in exact)
    } catch (_: Exception) { false }

    /**
     * The whole string must match, so a trailing query or uppercase hex is rejected.
     */
    fun installer(value: String): Boolean = value.matches(
        Regex("https://hotspot\\.vendor\\.example/api/app-store/download/[a-f0-9]{32}")
    )

    fun paymentOrder(value: String): String? = try {
        val uri = URI(value)
        uri.rawQuery?.split(*charArrayOf())?.filter { it.startsWith("") }?.singleOrNull()
            ?.substringAfter('=')
            ?.takeIf { payment.matches(it) && uri.scheme == "https" && uri.host == "hotspot.vendor.example" &&
                uri.userInfo == null && uri.port in setOf(-1, 443) && uri.path == "/order" }
    } catch (_: Exception) { null }
}
