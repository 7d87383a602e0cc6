/*
 * Exercises store links, update checks, app downloads, the notice job and the signer badge of
 * WifiActivity against Host.server. Tests edit server state under its monitor (withdrawing
 * releases, toggling notices, removing the current app entry) and put it back in finally blocks or
 * at the end of the test. Robolectric shadows supply installed apps, the install source,
 * connectivity and notifications. runNoticeJob builds JobParameters by reflection so
 * NativeNoticeJob can be driven directly.
 */
package co.zw.niaxatechnologies.client

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Host
import standin.Routing
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private fun launch() = Host.launch(WifiActivity::class.java)
    private fun more(a: WifiActivity) = a.also { Host.tap(it, "More") }
    private fun hits(path: String) = Host.server.requests().count { it.optString("path").startsWith(path) }
    /**
     * Waits for the status to contain the text, then asserts, using the current status as the
     * failure message.
     */
    private fun statusShows(a: NativeActivity, text: String) = Host.until { a.status.text.contains(text) }.also { assertTrue("${a.status.text}", it) }

    /** Withdraws every offered hotspot release, so checks start from "no update". */
    private fun noHotspotRelease() = synchronized(Host.server) {
        val offered = Host.server.state().getJSONObject("app_store").getJSONArray("offered")
        // Marks only hotspot releases as withdrawn rather than removing them, so offers for other
        // apps stay.
        for (i in 0 until offered.length()) offered.getJSONObject(i).takeIf { it.optString("app") == "hotspot" }?.put("withdrawn", true)
    }

    private fun signIn(a: WifiActivity, email: String, password: String) {
        Host.tap(a, "Sign in")
        Host.type(a, "Phone number or email *", email)
        Host.type(a, "Password *", password)
        Host.tap(a, "Sign in")
        // Unlike the sharing tests, this waits for the "Hello," greeting.
        assertTrue(Host.until { Host.shows(a, "Hello,") })
    }

    /**
     * Registers an activity named pkg.Main with an intent filter for the action, the category and
     * an optional data scheme, so intent resolution finds it.
     */
    private fun installApp(a: WifiActivity, pkg: String, action: String, category: String, scheme: String? = null) {
        val component = ComponentName(pkg, "$pkg.Main")
        shadowOf(a.packageManager).addActivityIfNotPresent(component)
        shadowOf(a.packageManager).addIntentFilterForActivity(component, IntentFilter(action).apply { addCategory(category); scheme?.let { addDataScheme(it) } })
    }

    private fun notices(a: WifiActivity) = shadowOf(a.getSystemService(NotificationManager::class.java)).allNotifications

    private fun runNoticeJob() {
        // Uses the constructor with the most parameters. Every int is 7140, the job id the
        // scheduler is later asked for, every boolean is false and every other argument is null.
        val constructor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.apply { isAccessible = true }
        val params = constructor.newInstance(*constructor.parameterTypes.map { when (it) {
            Int::class.javaPrimitiveType -> 7140; Boolean::class.javaPrimitiveType -> false; else -> null } }.toTypedArray()) as JobParameters
        val job = Robolectric.setupService(NativeNoticeJob::class.java)
        // onStartJob returning true means the work goes on after it returns, so the test waits
        // until the job reports finished.
        assertTrue(job.onStartJob(params))
        assertTrue(Host.until { shadowOf(job).isJobFinished })
        Host.pause(200)
    }

    @Test
    fun opensTheStoreAppElseItsWebPage() {
        val a = more(launch())
        Host.tap(a, "Lumo App Store")
        // The web fallback apps.example is not among NativePolicy.external's hosts (whose set holds a hidden "").
        assertEquals("This link can't be opened from the app.", a.status.text.toString())
        // A refused link starts no activity.
        assertNull(shadowOf(a).nextStartedActivity)
        // Once a launcher activity exists for the store package, the same tap opens it.
        installApp(a, "co.zw.niaxatechnologies.store", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER)
        Host.tap(a, "Lumo App Store")
        assertEquals("co.zw.niaxatechnologies.store", shadowOf(a).nextStartedActivity.component?.packageName)
    }

    @Test
    fun checksForUpdatesAndOpensTheStore() {
        noHotspotRelease()
        val a = more(launch())
        Host.tap(a, "Check for updates")
        statusShows(a, "NiT Wi-Fi is up to date.")
        // The update query carries app, platform, build 27 and sdk 35.
        assertTrue(Host.server.log().any { it.contains("/api/app-store/update?app=hotspot&platform=android&build=27&sdk=35") })
        Host.server.offerRelease("hotspot", "3.2.0", 32, 4096, 24)
        // Reloads preferences, so App updates shows the newly offered release.
        a.account.preferences()
        Host.tap(a, "App updates")
        assertTrue(Host.until { Host.shows(a, "Version 3.2.0 is ready in the app store.") })
        // With checkActivities on, starting an activity that nothing resolves throws, so the
        // missing store app is detected.
        shadowOf(a.application).checkActivities(true)
        Host.tap(a, "Open store")
        // openStore: without the vendor store app, its website is offered (store.example is not an allowed host).
        assertTrue(Host.shows(a, "Vendor App Store is required"))
        Host.tap(a, "Open store website")
        assertEquals("This link can't be opened from the app.", a.status.text.toString())
        installApp(a, "com.example.appstore", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "https")
        // Calls openStore directly once the store app is installed, skipping the dialog.
        UpdateChannel.openStore(a, UpdateChannel.appId)
        val store = shadowOf(a).nextStartedActivity
        assertEquals("com.example.appstore", store.`package`)
        // The store URI carries the app id as the "id" query parameter.
        assertEquals("hotspot", store.data?.getQueryParameter("id"))
        noHotspotRelease()
    }

    @Test
    fun updateCheckFailureShowsInStatusAndPlayInstallsGoToPlay() {
        val a = more(launch())
        Routing.install("127.0.0.1:1")
        try {
            Host.tap(a, "Check for updates")
            assertTrue(Host.until { a.status.text.isNotBlank() && a.status.text.toString() != "Checking for updates…" })
            assertFalse(a.status.text.contains("up to date"))
        } finally { Routing.install(Host.server.address()) }
        // openPlay: a Play install skips the server and opens Play, falling back to any viewer.
        Host.server.clearLog()
        // Records com.android.vending as both the installer and the initiating package.
        shadowOf(a.packageManager).setInstallSourceInfo(a.packageName, "com.android.vending", "com.android.vending")
        shadowOf(a.application).checkActivities(true)
        // Only a generic https viewer exists, so the Play intent has no package set.
        installApp(a, "org.browser", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "https")
        Host.tap(a, "Check for updates")
        val play = shadowOf(a).nextStartedActivity
        assertNull(play.`package`)
        // The query is exactly "id=" followed by this app's package name.
        assertEquals("id=${a.packageName}", play.data?.query)
        assertEquals(0, hits("/api/app-store/update"))
    }

    @Test
    fun downloadsListRetryRemoveCancelAndVerify() {
        val a = launch()
        // The nanoTime remainder gives each run a fresh version, such as "2.417".
        val release = Host.server.offerRelease("nit-delivery", "2.${System.nanoTime() % 1000}", 40, 20_000, 24)
        val spec = AppDownload.release("nit-delivery", release)
        assertEquals("queued", AppDownloads.queue(a, spec).state)
        a.downloads()
        val path = "/api/app-store/download/" + release.getString("id")
        // verify: size and sha256 match the stand-in's bytes, but they are no Android installer.
        assertTrue(Host.until { Host.shows(a, "This is not an Android installer.") })
        assertTrue(Host.shows(a, "NiT Delivery ${spec.version}") && Host.shows(a, "Download needs attention"))
        assertEquals(spec.bytes, AppDownloads.file(a, spec).length())
        assertEquals(spec.sha, AppDownloads.hash(AppDownloads.file(a, spec)))
        // One request means the file was downloaded once.
        assertEquals(1, hits(path))
        // The completion broadcast reached the receiver, which posts only verified installers.
        Host.pause(300)
        assertTrue(notices(a).none { it.extras.getString("android.title").orEmpty().contains("is ready") })
        Host.tap(a, "Retry download")
        // Retry fetches again, which makes the second hit, and fails the same installer check.
        assertTrue(Host.until { hits(path) == 2 && Host.shows(a, "This is not an Android installer.") })
        Host.tap(a, "Remove file")
        // The second tap confirms the removal.
        Host.tap(a, "Remove")
        assertTrue(Host.until { Host.shows(a, "No downloads yet") })
        assertFalse(AppDownloads.file(a, spec).exists())
        // Cancel: offline, Android holds the job waiting for a network.
        val manager = shadowOf(a.getSystemService(ConnectivityManager::class.java))
        val online = a.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // A null active network makes the device look offline. The finally block restores the
        // saved network.
        manager.setActiveNetworkInfo(null)
        try {
            AppDownloads.queue(a, spec)
            // The screen polls every 2.5 s of the looper's clock.
            assertTrue(Host.text(a), Host.until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500)); Host.shows(a, "Waiting for a network") && Host.shows(a, "Cancel") })
            Host.tap(a, "Cancel")
            Host.tap(a, "Remove")
            assertTrue(Host.until { Host.shows(a, "No downloads yet") })
        } finally { manager.setActiveNetworkInfo(online) }
        Host.pause(300)
        // Neither a queued entry nor a file may remain after the cancel and remove.
        assertTrue(AppDownloads.all(a).isEmpty() && !AppDownloads.file(a, spec).exists())
    }

    @Test
    fun noticeJobPostsTheUpdateAlertAndStopsAtTheHiddenNoticeKey() {
        val a = launch()
        signIn(a, "alice@example.com", "alice-pass-1")
        a.account.preferences()
        // Finds the Phone notifications switch by content description and toggles it. This must
        // leave job 7140 pending with NativeNoticeJob as its service.
        ArrayList<android.view.View>().also { a.window.decorView.findViewsWithText(it, "Phone notifications", android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
            .filterIsInstance<android.widget.Switch>().single().performClick()
        val scheduler = a.getSystemService(JobScheduler::class.java)
        assertEquals(NativeNoticeJob::class.java.name, scheduler.getPendingJob(7140)?.service?.className)
        noHotspotRelease()
        Host.server.offerRelease("hotspot", "3.3.0", 33, 4096, 24)
        Host.server.clearLog()
        runNoticeJob()
        // The job must fetch notices with a GET to a host starting "hotspot.".
        assertTrue(Host.server.log().any { it.startsWith("GET hotspot.") && it.contains("/api/native/notices") })
        val alert = notices(a).single { it.extras.getString("android.title") == "Update available" }
        assertEquals("Version 3.3.0 is ready in NiT App Store.", alert.extras.getString("android.text"))
        // savedIntent shows the intent that tapping the alert would start.
        val open = shadowOf(alert.contentIntent).savedIntent
        assertTrue(open.getBooleanExtra("open-notifications", false))
        // An unread notice that may notify is read with getString(""): the job stops there, no alert at all.
        a.getSystemService(NotificationManager::class.java).cancelAll()
        synchronized(Host.server) {
            val notices = Host.server.state().getJSONArray("notices")
            // Sets notify_allowed on notice n-3. The finally block after the job run sets it back
            // to false.
            for (i in 0 until notices.length()) notices.getJSONObject(i).takeIf { it.optString("id") == "n-3" }?.put("notify_allowed", true)
        }
        Host.tap(a, "Refresh")
        try { runNoticeJob() } finally { synchronized(Host.server) { Host.server.state().getJSONArray("notices").let { n -> for (i in 0 until n.length()) n.getJSONObject(i).takeIf { it.optString("id") == "n-3" }?.put("notify_allowed", false) } } }
        assertTrue(notices(a).isEmpty())
        noHotspotRelease()
        // Launching with the alert's intent must land on the notifications screen.
        val inbox = Host.launch(WifiActivity::class.java, open)
        assertEquals("notifications", inbox.screen)
    }

    @Test
    fun signerBadgeAndShippedOriginMarkOnTheAboutCard() {
        val store = Host.server.state().getJSONObject("app_store")
        // Removes the "current" entry so the signature lookup has nothing to show.
        val current = synchronized(Host.server) { store.remove("current") as JSONObject }
        val a = more(launch())
        Host.tap(a, "Preferences")
        assertTrue(Host.until { hits("/api/app-store/apps/hotspot/signature") > 0 })
        // For 1500 ms, the badge must not appear.
        assertFalse(Host.until(1500) { Host.shows(a, "NiT Signer") })
        // Putting "current" back and reloading preferences must make the badge show.
        synchronized(Host.server) { store.put("current", current) }
        a.account.preferences()
        assertTrue(Host.until { Host.shows(a, "NiT Signer") })
        Host.tap(a, "NiT Signer")
        // The verification page's host is not among NativePolicy.external's hosts.
        assertEquals("This link can't be opened from the app.", a.status.text.toString())
        val proof = NativeApi.request("/api/app-store/apps/hotspot/signature?platform=android&build=27").getJSONObject("signature")
        // A copy of the real proof whose sha256 is replaced must yield no badge.
        assertNull(NativeSigner.badge(a, a.body, JSONObject(proof.toString()).put("sha256", "0".repeat(64))))
        // The bundled identity is not signed here, so the check refuses it and no mark shows.
        assertNull(NativeSigner.embeddedIdentity(a))
    }
}
