/*
 * Maps each supported app id to a display title, an installer package name and a fixed signer
 * string, and checks installer details before a download is accepted. Each lookup throws
 * IllegalArgumentException for an id it does not know, so validate fails on unknown ids before any
 * other check. It also decides whether a saved file can be reused and turns DownloadManager status
 * codes into user-facing messages.
 */
package co.zw.niaxatechnologies.client

import android.app.DownloadManager

internal object DownloadPolicy {
    private val packages = mapOf(
        "nit-delivery" to "co.zw.niaxatechnologies.delivery",
        "hotspot" to "co.zw.niaxatechnologies.hotspot",
        "nit-store" to "co.zw.niaxatechnologies.store",
        "market" to "co.zw.niaxatechnologies.market"
    )
    private val certificates = mapOf(
        "nit-delivery" to "D62C4D04E2DA099E0C3D1B5CE181EE4CEB2F711E1AABF5BAC2CD486C861AFF71",
        "hotspot" to "5BE400CEB7E4B3117B5667E8A3FA61B386C8F05C48A366AD0F44EE81DD6A69DA",
        "nit-store" to "41DB505AB33C33ED0D144B2076BA173BA65D5CF55C53BBA2C3E066CD0C86EEE8",
        "market" to "ACC03A0FBA288D6C478EDF81E5B032986F61FDECBEED7059AE711CEA492037A8"
    )
    fun title(id: String) = when (id) { "nit-delivery" -> "NiT Delivery"; "hotspot" -> "NiT Wi-Fi"; "nit-store" -> "NiT App Store"; "market" -> "Valley Market"; else -> throw IllegalArgumentException("This native app has no registered display name.") }
    fun packageName(id: String) = packages[id] ?: throw IllegalArgumentException("This native app has no registered installer identity.")
    fun certificate(id: String) = certificates[id] ?: throw IllegalArgumentException("The installer signer is not registered.")
    /**
     * Calls packageName first only so an unknown id is rejected. The remaining rules are:
     * NativePolicy.installer must accept the URL; sha must be exactly 64 lowercase hex characters,
     * so uppercase is rejected; size must be 16 to 134,217,728 bytes inclusive (128 MiB), so
     * 134,217,729 fails; and build must be positive.
     */
    fun validate(id: String, url: String, sha: String, size: Long, build: Long) {
        packageName(id)
        require(NativePolicy.installer(url) && sha.matches(Regex("[a-f0-9]{64}")) && size in 16..(128L * 1024 * 1024) && build > 0) { "Invalid installer details." }
    }
    /**
     * Size and hash must both match, and the hash comparison is case-sensitive.
     */
    fun reusable(expectedSize: Long, actualSize: Long, expectedHash: String, actualHash: String) =
        expectedSize == actualSize && expectedHash == actualHash
    /**
     * Mixes DownloadManager pause and error constants with the HTTP statuses 404 and 410, which
     * DownloadManager reports as the reason for failed HTTP transfers. Any other code is shown as
     * a number.
     */
    fun reason(code: Int) = when (code) {
        DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "Waiting for a network"
        DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "The destination already exists"
        DownloadManager.ERROR_CANNOT_RESUME -> "Android could not resume this transfer; retry is required"
        DownloadManager.ERROR_INSUFFICIENT_SPACE -> "Not enough storage"
        DownloadManager.PAUSED_WAITING_TO_RETRY -> "Android will retry shortly"
        DownloadManager.ERROR_DEVICE_NOT_FOUND -> "Storage is unavailable"
        DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "Waiting for Wi-Fi"
        404, 410 -> "This release was withdrawn"
        else -> "Download interrupted (code $code)"
    }
}
