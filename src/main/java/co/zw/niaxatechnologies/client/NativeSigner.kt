/*
 * Shows signature marks in a native Android screen. valid accepts a proof object only if it is
 * marked signed, has a hex SHA-256 digest, and carries a verification URL on one fixed HTTPS host
 * and path that repeats that digest; badge draws a tappable mark only for such proofs.
 * embeddedIdentity checks a bundled identity file: an ECDSA signature made with the embedded key,
 * the expected package, app id and build, and the installed APK signing certificate. It caches the
 * result in two process-wide maps. own shows a mark for that identity with a dialog to check
 * status online or share the bundled file.
 */
package co.zw.niaxatechnologies.client

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

object NativeSigner {
    /**
     * Holds verified identities by package and build; it is shared across activities, so it uses a
     * concurrent map.
     */
    private val embedded = ConcurrentHashMap<String, JSONObject>()
    /**
     * Holds keys already tried; a key is added before checking, so a failed or throwing attempt is
     * not repeated in this process and later calls get null.
     */
    private val attempted = ConcurrentHashMap.newKeySet<String>()

    private const val EMBEDDED_ANDROID_PUBLIC_KEY_BASE64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEyAUS/cfd7iEZapb5CHt2ojnoV722ntVXQ9fzqP7YtY/NCegz/wMpGvFPaOvZDLjcgr//x/XOUEaxqXxPlK+mFg=="

    fun valid(proof: JSONObject?): Boolean {
        if (proof == null || proof.optString("state") != "signed") return false
        // The digest must be exactly 64 lowercase hex characters, so uppercase hex is rejected.
        val digest = proof.optString("sha256"); if (!Regex("[a-f0-9]{64}").matches(digest)) return false
        val uri = runCatching { Uri.parse(proof.getString("verification_url")) }.getOrNull() ?: return false
        // A port of -1 means none is written, so an explicit port such as 443 fails. The verify
        // value must be 48 lowercase hex characters, and the URL's sha256 must equal the proof's
        // digest, so a link for one file cannot stand for another.
        return uri.scheme == "https" && uri.host == "www.signer-publisher.example" && uri.path == "/signer" && uri.port == -1 && uri.userInfo == null &&
            Regex("[a-f0-9]{48}").matches(uri.getQueryParameter("verify").orEmpty()) && uri.getQueryParameter("sha256") == proof.optString("sha256")
    }

    fun badge(a: NativeActivity, parent: LinearLayout, proof: JSONObject?, compact: Boolean = false): TextView? {
        if (!valid(proof)) return null
        // Compact mode drops the label and keeps only the tinted icon.
        val view = a.text(if (compact) "" else "NiT Signer", 11f, if (a.dark) 0xff80bbff.toInt() else 0xff1264ad.toInt())
        // mutate gives this drawable its own state, so tinting it leaves other users of the
        // resource unchanged.
        val icon = a.getDrawable(R.drawable.bi_patch_check_fill)?.mutate()?.apply { setTint(view.currentTextColor); setBounds(0, 0, a.dp(15), a.dp(15)) }; view.setCompoundDrawablesRelative(icon, null, null, null)
        view.compoundDrawablePadding = a.dp(4); view.setPadding(a.dp(4), a.dp(3), a.dp(4), a.dp(3))
        // The non-null assertion holds because valid returned true above.
        view.contentDescription = "Signed by NiT Signer. ${proof!!.optString("platform")} ${proof.optString("version")}. Verify installer authenticity"; view.isFocusable = true; view.minimumHeight = a.dp(24)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) view.tooltipText = view.contentDescription
        // Opens the URL that valid already checked.
        view.setOnClickListener { a.external(proof.getString("verification_url")) }
        parent.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return view
    }

    // Verifies the bundled build identity against the embedded key and the APK signing certificate; tried once per package and build.
    internal fun embeddedIdentity(a: NativeActivity): JSONObject? {
        // Joins the package name with the build code that the payload must declare below.
        val key = a.packageName + ":27"
        embedded[key]?.let { return it }
        // add returns false if any earlier or concurrent call claimed the key, so a second caller
        // gets null instead of waiting.
        if (!attempted.add(key)) return null
        return runCatching {
            // A return inside runCatching leaves embeddedIdentity with null; exceptions such as a
            // missing asset, bad JSON or bad Base64 also end as null via getOrNull.
            if (EMBEDDED_ANDROID_PUBLIC_KEY_BASE64.isBlank()) return null
            val text = a.assets.open("nit-build-identity.json").bufferedReader().use { it.readText() }
            // Rejects oversized text before parsing.
            if (text.length > 32000) return null
            val packaged = JSONObject(text).getJSONObject("android_proof")
            // The bundled key string must equal the embedded constant, but only the embedded
            // constant is used to verify.
            if (packaged.optString("algorithm") != "ES256-DER" || packaged.optString("spki_base64") != EMBEDDED_ANDROID_PUBLIC_KEY_BASE64) return null
            val payload = Base64.decode(packaged.getString("payload_base64"), Base64.DEFAULT)
            val signature = Base64.decode(packaged.getString("signature_base64"), Base64.DEFAULT)
            val publicKey = java.security.KeyFactory.getInstance("EC").generatePublic(java.security.spec.X509EncodedKeySpec(Base64.decode(EMBEDDED_ANDROID_PUBLIC_KEY_BASE64, Base64.DEFAULT)))
            val verifier = java.security.Signature.getInstance("SHA256withECDSA"); verifier.initVerify(publicKey); verifier.update(payload)
            if (!verifier.verify(signature)) return null
            // Fields are read only from the verified payload bytes, not from the unsigned outer
            // file.
            val identity = JSONObject(payload.toString(Charsets.UTF_8))
            if (identity.optString("schema") != "nit-build-identity/v1" || identity.optString("package_name") != a.packageName || identity.optString("app_id") != UpdateChannel.appId || identity.optString("platform") != "android" || identity.optInt("build_code") != 27 || identity.optString("version") != "3.0.1") return null
            // API 28 and later read signers through signingInfo; older releases use the deprecated
            // signatures field.
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) a.packageManager.getPackageInfo(a.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") a.packageManager.getPackageInfo(a.packageName, PackageManager.GET_SIGNATURES).signatures
            val expected = identity.optString("signing_certificate_sha256")
            // Hashes each signer certificate to lowercase hex; at least one must equal the signed
            // value.
            if (signatures.isNullOrEmpty() || signatures.none { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { byte -> "%02x".format(byte) } == expected }) return null
            // Caches only on full success.
            identity.also { embedded[key] = it }
        }.getOrNull()
    }

    fun own(a: NativeActivity, parent: LinearLayout) {
        val identity = embeddedIdentity(a) ?: return
        val view = a.text("", 11f, if (a.dark) 0xff80bbff.toInt() else 0xff1264ad.toInt())
        val icon = a.getDrawable(R.drawable.bi_patch_check_fill)?.mutate()?.apply { setTint(view.currentTextColor); setBounds(0, 0, a.dp(16), a.dp(16)) }; view.setCompoundDrawablesRelative(icon, null, null, null)
        view.setPadding(a.dp(5), a.dp(4), a.dp(5), a.dp(4)); view.minimumHeight = a.dp(24); view.isFocusable = true
        view.contentDescription = "NiT Signer shipped origin. ${identity.getJSONObject("publisher").optString("name")}. Tap for certificate and current status."
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) view.tooltipText = view.contentDescription
        view.setOnClickListener {
            AlertDialog.Builder(a).setTitle("NiT Signer - shipped origin")
                .setMessage("${identity.getJSONObject("publisher").optString("name")}\n3.0.1 - ${a.packageName}\n\nThis build includes the signed publisher-origin certificate and its mark works offline. Check current status for later warnings or revocation. A signature does not guarantee software safety.")
                .setPositiveButton("Current status") { _, _ -> a.executor.execute {
                    // Runs on the activity's executor off the UI thread; a failed request or a
                    // missing field gives null.
                    val verifyUrl = runCatching { NativeApi.request("/api/app-store/apps/${UpdateChannel.appId}/signature?platform=android&build=27").optJSONObject("signature")?.optString("verification_url") }.getOrNull()
                    // Uses the server URL only if it starts with the expected verification prefix,
                    // else a fixed page; it returns to the UI thread first.
                    a.runOnUiThread { a.external(verifyUrl?.takeIf { it.startsWith("https://www.signer-publisher.example/signer?verify=") } ?: "https://www.signer-publisher.example/apps-api/v1/apps/nit-signer/trust-console#certificates") }
                } }
                .setNeutralButton("Save certificate") { _, _ -> runCatching {
                    // getUriForFile throws unless a provider with that authority serves this cache
                    // path; runCatching swallows it, and the button then does nothing.
                    val dir = java.io.File(a.cacheDir, "signer").apply { mkdirs() }
                    val file = java.io.File(dir, "nit-build-identity.json")
                    a.assets.open("nit-build-identity.json").use { input -> file.outputStream().use { input.copyTo(it) } }
                    // The read-grant flag lets the chosen app open the content URI.
                    a.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "application/json"; putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(a, a.packageName + ".files", file)); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }, "Save signed app identity"))
                } }
                .setNegativeButton("Close", null).show()
        }
        parent.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}
