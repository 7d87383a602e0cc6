/*
 * Handles a shared Wi-Fi invitation link: it checks the invitation code, stores it, and offers to
 * add the network described in the link or returned by the server. open() first tries to read the
 * network from the link's "nitwifi=" fragment and only asks NativeApi for the join card when the
 * fragment is missing or invalid. Either way, the network must pass validate() before the join
 * buttons appear. save() hands the network to Android's add-network screen, and result() handles
 * the answer. The saving flag stays set between those two calls.
 */
package co.zw.niaxatechnologies.client

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.widget.ImageView
import android.widget.LinearLayout
import org.json.JSONObject

/**
 * Holds no state of its own except the saving flag; all UI, storage and navigation go through the
 * owning activity.
 */
internal class WifiQrJoin(private val activity: WifiActivity) {
    fun open(uri: Uri) {
        // A null code means the invitation is rejected before anything is stored or shown.
        val code = NativePolicy.invitationCard(uri.toString())
        if (code == null) {
            activity.status.text = "This Wi-Fi invitation is invalid."
            return
        }
        activity.vault.put("referral-card", code)
        // The time is stored in whole Unix seconds, so 1700000000123 ms becomes "1700000000".
        activity.vault.put("referral-card-at", (System.currentTimeMillis() / 1000).toString())
        activity.page("Join shared Wi-Fi", "wifi-qr-join")
        // The link is parsed before the background work, so a valid fragment avoids the network
        // request entirely.
        val offline = bootstrap(uri)
        // For offline links a local response is built with an empty shared_by, so the caption
        // later falls back to the saved invitation code.
        activity.work("Reading your Wi-Fi invitation...", {
            if (offline != null) JSONObject()
                .put("ssid", offline.getString("ssid"))
                .put("combined", uri.toString())
                .put("shared_by", "")
                .put("offline", true)
            else NativeApi.request("/api/native/join-card?id=$code")
        }) { response ->
            val bootstrap = if (response.optBoolean("offline")) offline
            else Uri.parse(response.optString("combined")).let(::bootstrap)
            val card = activity.card()
            // Replaces a missing SSID, or the literal text "null", with the default name.
            activity.title(card, response.optString("ssid", "NiT Wi-Fi").takeUnless { it == "null" } ?: "NiT Wi-Fi", 23f)
            activity.caption(
                card,
                if (response.optString("shared_by").isNotEmpty()) "Shared by ${response.getString("shared_by")}"
                else "Invitation ${code.take(10)} saved"
            )
            activity.caption(
                card,
                "Your invitation follows you through NiT sign-in. Rewards apply to qualifying new customers."
            )
            // Without usable network data, the card only leads to sign-in so the saved invitation
            // can still apply.
            if (bootstrap == null) {
                activity.button(card, "Continue to NiT Account") { activity.account.signIn() }
                return@work
            }
            // Throws on network data that breaks the rules, so the join buttons below are only
            // added for a network that passes.
            validate(bootstrap)
            activity.button(card, "Join this Wi-Fi") { save(bootstrap) }
            activity.secondary(card, "Continue to sign in") {
                // Signed-out users go to sign-in; users with a token resume the QR connection
                // flow.
                if (activity.vault.get("token").isNullOrEmpty()) activity.account.signIn() else activity.resumeQrConnection()
            }
            activity.secondary(card, "Wi-Fi settings") { activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }
            activity.caption(
                card,
                "Android may ask you to approve adding this network. The app will then reconnect your valid bundles."
            )
            // On Android R and later the add-network prompt opens at once, without waiting for a
            // tap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                save(bootstrap)
            } else {
                activity.caption(card, "On this Android version, use the phone's Wi-Fi QR scanner or Wi-Fi settings.")
                // Escapes the characters that are special in the WIFI: QR format, so the SSID a;b
                // is written as a\;b.
                fun wifiEscape(value: String) = value
                    .replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                    .replace(":", "\\:").replace("\"", "\\\"")
                val security = bootstrap.getString("security")
                val value = buildString {
                    append("WIFI:T:").append(security).append(";S:")
                        .append(wifiEscape(bootstrap.getString("ssid"))).append(';')
                    // A WPA network named Cafe with password secret12 gives
                    // WIFI:T:WPA;S:Cafe;P:secret12;; while an open network gives
                    // WIFI:T:nopass;S:Cafe;;
                    if (bootstrap.getString("security") == "WPA") {
                        append("P:").append(wifiEscape(bootstrap.getString("password"))).append(";;")
                    } else append(';')
                }
                card.addView(
                    ImageView(activity).apply {
                        setImageBitmap(WifiSharingPrint.qr(value))
                        contentDescription = "Join Wi-Fi QR"
                    },
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(260))
                )
            }
        }
    }

    // Reads the network carried in the "nitwifi=" URI fragment, or null if it is absent or invalid.
    private fun bootstrap(uri: Uri): JSONObject? = runCatching {
        // The early return exits bootstrap itself with null, and any failure below is turned into
        // null by runCatching.
        val fragment = uri.encodedFragment ?: return null
        require(fragment.startsWith("nitwifi=") && fragment.length <= 3072)
        val encoded = fragment.removePrefix("nitwifi=")
        // Only unpadded URL-safe Base64 characters are accepted before decoding.
        require(encoded.matches(Regex("[A-Za-z0-9_-]+")))
        val bytes = Base64.decode(encoded, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        JSONObject(String(bytes, Charsets.UTF_8)).also(::validate)
    }.getOrNull()

    private fun validate(value: JSONObject) {
        val ssid = value.getString("ssid")
        // optInt yields 0 when "v" is absent, so a payload must carry version 1 explicitly.
        require(value.optInt("v") == 1) { "Invalid Wi-Fi name in the QR code." }
        // The SSID must be 1 to 32 UTF-8 bytes with no control characters or DEL.
        require(ssid.toByteArray().size in 1..32 && ssid.all { it.code >= 32 && it.code != 127 }) {
            "Invalid Wi-Fi name in the QR code."
        }
        val security = value.getString("security")
        require(security in listOf("nopass", "WPA")) { "Unsupported Wi-Fi security." }
        if (security == "WPA") {
            val password = value.getString("password")
            // A password is either 8 to 63 bytes, so "short" fails, or exactly 64 hex digits.
            require(password.toByteArray().size in 8..63 || password.matches(Regex("[A-Fa-f0-9]{64}"))) {
                "Invalid guest Wi-Fi password."
            }
        }
    }

    /**
     * Set while the add-network screen is open, so repeated taps do not launch it twice; result()
     * or a failed launch clears it.
     */
    private var saving = false

    private fun save(value: JSONObject) {
        if (saving) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            return
        }
        try {
            // If building the suggestion throws, saving is never set and the catch reports the
            // error.
            val suggestion = WifiNetworkSuggestion.Builder().setSsid(value.getString("ssid"))
            if (value.getString("security") == "WPA") {
                @Suppress("DEPRECATION")
                suggestion.setWpa2Passphrase(value.getString("password"))
            }
            saving = true
            activity.startActivityForResult(
                Intent(Settings.ACTION_WIFI_ADD_NETWORKS).putParcelableArrayListExtra(
                    Settings.EXTRA_WIFI_NETWORK_LIST,
                    arrayListOf(suggestion.build())
                ),
                REQUEST
            )
        } catch (e: Exception) {
            saving = false
            activity.status.text = "Android could not add this network. Use the Wi-Fi settings or the ordinary Wi-Fi QR code."
        }
    }

    /**
     * Any result other than RESULT_OK, including a cancelled screen, counts as not added.
     */
    fun result(code: Int, data: Intent?) {
        saving = false
        if (code != Activity.RESULT_OK) {
            activity.status.text = "Wi-Fi was not added. Tap Join this Wi-Fi to try again."
            return
        }
        val values = data?.getIntegerArrayListExtra(Settings.EXTRA_WIFI_NETWORK_RESULT_LIST)
        // A missing or empty result list counts as failure, and every entry must be either success
        // or already-existing.
        val saved = values != null && values.isNotEmpty() && values.all {
            it == Settings.ADD_WIFI_RESULT_SUCCESS ||
                it == Settings.ADD_WIFI_RESULT_ALREADY_EXISTS
        }
        if (!saved) {
            activity.status.text = "Android could not save the Wi-Fi network. Retry or use Wi-Fi settings."
            return
        }
        activity.status.text = "Wi-Fi saved. Waiting for Android to connect..."
        // Clears the auto-pause flag before resuming, so the connection flow is not held back.
        activity.prefs.edit().putBoolean("wifi-auto-paused", false).apply()
        activity.resumeQrConnection()
    }

    companion object {
        /**
         * Request code used with startActivityForResult for the add-network screen.
         */
        const val REQUEST = 0x3a6
    }
}
