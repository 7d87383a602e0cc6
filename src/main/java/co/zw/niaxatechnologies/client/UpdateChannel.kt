/*
 * Decides whether update checks should bypass Google Play and sends users to a store. check skips
 * Play installs; otherwise it reports the installed build and SDK level to the update endpoint.
 * openPlay and openStore each fall back when their store app is absent.
 */
package co.zw.niaxatechnologies.client

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import org.json.JSONObject

object UpdateChannel {
    private const val play = "com.android.vending"
    private const val store = "com.example.appstore"
    val appId get() = "hotspot"

    /**
     * Any failure, such as an unknown package, yields false, so the caller treats the app as not
     * installed from Play.
     */
    fun usesPlay(context: Context, pkg: String = context.packageName): Boolean {
        return runCatching {
            val manager = context.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                manager.getInstallSourceInfo(pkg).installingPackageName == play
            } else {
                @Suppress("DEPRECATION") manager.getInstallerPackageName(pkg) == play
            }
        }.getOrDefault(false)
    }

    fun check(context: Context, id: String = appId, pkg: String = context.packageName): JSONObject? {
        if (usesPlay(context, pkg)) return null
        val metadata = context.packageManager.getPackageInfo(pkg, 0)
        // longVersionCode exists from API 28; older devices widen the int versionCode, so build is
        // always a Long.
        val build = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) metadata.longVersionCode else @Suppress("DEPRECATION") metadata.versionCode.toLong()
        val response = NativeApi.request("/api/app-store/update?app=$id&platform=android&build=$build&sdk=${Build.VERSION.SDK_INT}")
        // A missing or false available flag returns null; getJSONObject throws if available is
        // true but release is absent.
        return if (response.optBoolean("available")) response.getJSONObject("release") else null
    }

    fun openPlay(context: Context, pkg: String) {
        val uri = Uri.parse("https://play.google.com/store/apps/details").buildUpon().appendQueryParameter("id", pkg).build()
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // Tries the Play app first by pinning its package on a copy of the intent; if that app is
        // missing, the unpinned intent opens the same URL in any handler.
        try { context.startActivity(Intent(intent).setPackage(play)) } catch (_: ActivityNotFoundException) { context.startActivity(intent) }
    }

    fun openStore(context: NativeActivity, id: String) {
        val deep = Uri.parse("https://store.example/app-store").buildUpon().appendQueryParameter("id", id).build()
        val intent = Intent(Intent.ACTION_VIEW, deep).setPackage(store)
        // When the store app is missing, a dialog offers its website instead.
        try { context.startActivity(intent) } catch (_: ActivityNotFoundException) {
            AlertDialog.Builder(context).setTitle("Vendor App Store is required").setMessage("Install Vendor App Store to manage Vendor releases.").setNegativeButton("Later", null).setPositiveButton("Open store website") { _, _ -> context.external("https://store.example/app-store?id=nit-store") }.show()
        }
    }

    val canInstall get() = false
}
