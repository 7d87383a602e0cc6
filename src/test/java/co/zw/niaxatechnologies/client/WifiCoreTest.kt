package co.zw.niaxatechnologies.client

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import standin.Host
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class WifiCoreTest {
    private val server get() = Host.server

    private fun launch(intent: Intent? = null) = Host.launch(WifiActivity::class.java, intent?.setClassName(RuntimeEnvironment.getApplication(), WifiActivity::class.java.name))
    private fun signIn(a: WifiActivity = launch().also { tap(it, "Sign in") }) = a.apply {
        Host.type(a, "Phone number or email *", "alice@example.com"); Host.type(a, "Password *", "alice-pass-1"); tap(a, "Sign in")
    }.also { if (it.vault.get("selected-bundle").isEmpty()) see(it, "Hello, Alice.") }
    private fun see(a: Activity, vararg texts: String) = texts.forEach { t -> assertTrue("no \"$t\" in:\n${Host.text(a)}", Host.until { Host.shows(a, t) }) }
    private fun tap(a: Activity, vararg labels: String) = labels.forEach { Host.until { Host.shows(a, it) }; Host.tap(a, it) }
    /** Waits for the list before tapping its first "Choose" (the heading "Choose your next bundle" shows sooner). */
    private fun chooseFirstBundle(a: WifiActivity) { tap(a, "Bundles"); see(a, " of 7 bundles"); tap(a, "Choose") }
    private fun on(a: WifiActivity, screen: String) = assertTrue("not on $screen but ${a.screen}:\n${Host.text(a)}", Host.until { a.screen == screen })
    private fun later(ms: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); Host.pause(400) }
    /** Runs the action, then waits until the stand-in received a request holding each part. */
    private fun sends(vararg parts: String, action: () -> Unit) {
        val from = server.log().size
        action()
        parts.forEach { part -> assertTrue(part, Host.until { server.log().drop(from).any { part in it } }) }
    }
    private fun <T> edit(block: (JSONObject) -> T): T = synchronized(server) { block(server.state()) }
    private fun rows(name: String) = edit { s -> s.getJSONArray(name).let { array -> (0 until array.length()).map(array::getJSONObject) } }
    private fun all(v: View): Sequence<View> = sequence { yield(v); if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(all(v.getChildAt(i))) }
    private fun <T : View> view(a: Activity, type: Class<T>, test: (T) -> Boolean): T = all(Host.root(a)).filterIsInstance(type).first(test)
    private fun choose(a: Activity, label: String, index: Int) { view(a, Spinner::class.java) { it.contentDescription == label }.setSelection(index); Host.idle() }
    private fun amount(a: Activity, label: String, value: String) { view(a, EditText::class.java) { it.contentDescription == "$label amount" }.setText(value); Host.idle() }

    @Test
    fun dashboardShowsMoreBundlesAndRefreshesBalancesOnTheTimer() {
        val week = rows("bundles").first { it.getString("ref") == "b-100a" }.toString()
        edit { s -> (1..4).forEach { s.getJSONArray("bundles").put(JSONObject(week).put("ref", "b-t1-$it").put("name", "Extra $it")) } }
        try {
            val a = signIn()
            see(a, "My bundles", "Future bundles", "Month 20 GB", "Continue a purchase", "All bundles", "Build my bundle", "Your account")
            val summary = Regex("(\\d+) of (\\d+) bundles")
            assertEquals("5", summary.find(Host.text(a))!!.groupValues[1])
            tap(a, "Show more of my bundles")
            assertTrue(Host.until { summary.find(Host.text(a))!!.groupValues.let { it[1] == it[2] } }); see(a, "Extra 4")
            edit { it.getJSONArray("reward_ledger").put(JSONObject().put("id", "b-t1-credit").put("customer_id", "c-100").put("amount", 7)) }
            val credits = "%.2f".format(Locale.ROOT, rows("reward_ledger").filter { it.optString("customer_id") == "c-100" }.sumOf { it.getLong("amount") } / 100.0)
            Host.pause(15_500) // the saved copy of me lives 15 s of wall time
            sends("/api/native/me?page=1", "/api/native/me?page=2") { later(30_000) }
            assertTrue(Host.until { a.body.findViewWithTag<TextView>("metric:Wi-Fi credits").text == credits } && a.screen == "home")
        } finally {
            edit { s -> for ((name, key) in listOf("bundles" to "ref", "reward_ledger" to "id")) s.getJSONArray(name).let { b -> for (i in b.length() - 1 downTo 0) if (b.getJSONObject(i).getString(key).startsWith("b-t1-")) b.remove(i) } }
        }
    }

    @Test
    fun moreHubOpensEveryEntry() {
        val a = signIn()
        for ((label, screen) in listOf("Bundle history" to "wifi-bundle-history", "Devices" to "wifi-device-desk", "Payments & receipts" to "payments",
            "Wi-Fi QR cards" to "wifi-sharing", "Transfer data" to "wifi-transfers", "Access statistics" to "wifi-services",
            "Rewards & invitations" to "wifi-rewards", "Invite a friend" to "wifi-invites", "Feedback & ratings" to "wifi-community",
            "Notifications" to "notifications", "WhatsApp" to "wifi-contact", "Preferences" to "settings")) {
            tap(a, "More"); on(a, "more"); tap(a, label); on(a, screen)
        }
    }

    @Test
    fun bundleDetailAndHistory() {
        val a = signIn()
        tap(a, "Bundle details"); on(a, "wifi-bundle-detail")
        see(a, "Validity & allowance", "Download speed: 8.0 Mbps", "Upload speed: 3.0 Mbps", "Devices online at once: 1", "Usage & activity")
        tap(a, "Receipts"); on(a, "wifi-receipts")
        sends("/api/native/usage?balance_state=all&balance_page=1") { tap(a, "More", "Bundle history"); on(a, "wifi-bundle-history") }
        see(a, "Scheduled", "Month 20 GB"); tap(a, "Bundle details"); on(a, "wifi-bundle-detail")
    }

    @Test
    fun catalogueSearchPickersOrderShowMoreAndChoose() {
        val a = signIn()
        tap(a, "Bundles"); on(a, "bundles"); see(a, "6 of 7 bundles")
        tap(a, "Show more bundles · 6 shown"); see(a, "7 of 7 bundles")
        sends("sort=price_asc") { choose(a, "Order", 1) }
        sends("q=Night") { Host.type(a, "Find a bundle", "Night"); later(400) }; see(a, "1 of 1 bundles")
        Host.type(a, "Find a bundle", ""); later(400); see(a, "6 of 7 bundles")
        sends("plan-filters?kind=group") { tap(a, "All groups") }
        sends("&group_id=2") { tap(a, "Weekly") }; see(a, "1 of 1 bundles")
        sends("plan-filters?kind=router") { tap(a, "All sites") }
        sends("&group_id=2&router_id=1") { tap(a, "Avondale Library AP") }
        tap(a, "Choose"); on(a, "quote"); see(a, "Week 5 GB", "USD 4.50")
    }

    @Test
    fun customBundleQuoteMinutesAndPayWithApproval() {
        val a = signIn()
        tap(a, "Bundles", "Build my bundle"); see(a, "Build your own")
        amount(a, "MB *", "999999"); tap(a, "Calculate price")
        assertTrue(Host.until { a.status.text.startsWith("Choose between") }) // the server's 422 in the status line
        tap(a, "Bundles", "Build my bundle"); see(a, "Build your own")
        sends("&mb=200&days=2") { amount(a, "MB *", "200"); amount(a, "Validity in days *", "2"); tap(a, "Calculate price") }
        on(a, "quote"); see(a, "Build your own 200 MB")
        sends("&minutes=1440") { amount(a, "Validity in minutes", "1"); tap(a, "Update price") }; see(a, "1 day")
        Host.type(a, "Mobile number *", ""); tap(a, "Pay USD")
        assertEquals("Enter your mobile number", view(a, EditText::class.java) { it.tag == "Mobile number *" }.error?.toString())
        choose(a, "Payment method", 1); see(a, "Paying NiT account (optional)")
        sends("POST hotspot.acme.example /api/native/pay") { tap(a, "Pay USD", "Pay"); on(a, "order") }
        assertEquals("", a.vault.get("payment-draft"))
        assertTrue(shadowOf(a).nextStartedActivity.dataString!!.startsWith("https://wallet.vendor.example/approve?order=")); see(a, "Authorize payment")
    }

    @Test
    fun orderPollsWhilePendingAndConnectsOnceWhenPaid() {
        val a = signIn()
        chooseFirstBundle(a); on(a, "quote")
        Host.type(a, "Mobile number *", "0771234567"); tap(a, "Pay USD 1.00", "Pay"); on(a, "order")
        see(a, "USD 1.00 · pending", "Approve the USD 1.00 prompt sent to 0771234567.")
        assertTrue("null" !in Host.text(a).lines())
        val id = Regex("Reference: ([a-f0-9]{32})").find(Host.text(a))!!.groupValues[1]
        sends("/api/native/order-progress {\"id\":\"$id\"}") { later(8_000) }
        sends("/api/native/order-progress") { tap(a, "Check original payment") }
        server.setPaid(id)
        sends("POST hotspot.acme.example /api/native/connect") { assertTrue(Host.until { later(1_000); a.screen == "connect" }) } // the next poll is timed from the last answer
        assertEquals(id, a.vault.get("auto-connected-order"))
        tap(a, "More", "Payments & receipts", "USD 1.00 · paid")
        see(a, "Payment verified. Your allowance is saved.", "Connect Wi-Fi"); Host.pause(500); assertEquals("order", a.screen)
    }

    @Test
    fun paymentsListAndResumingADraft() {
        val a = signIn()
        val wallet = "wallet${System.nanoTime()}@example.com"
        chooseFirstBundle(a); see(a, "Pay USD"); choose(a, "Payment method", 1); Host.type(a, "Paying NiT account (optional)", wallet)
        tap(a, "Pay USD", "Pay")
        assertTrue(Host.until { a.status.text.contains("No NiT wallet matches this account.") } && a.vault.get("payment-draft").contains(wallet))
        chooseFirstBundle(a); on(a, "payments"); see(a, "A previous request needs confirmation.", "Day 1 GB · USD 1.00 · pending")
        edit { it.getJSONArray("accounts").put(JSONObject().put("id", "u-t9-${System.nanoTime()}").put("email", wallet).put("name", "Wallet")) }
        sends(wallet) { tap(a, "Resume original payment request"); on(a, "order"); see(a, "Approve USD 1.00 in your NiT wallet.") }
        tap(a, "More", "Payments & receipts"); see(a, "Signed receipts & certificates")
        assertTrue(a.vault.get("payment-draft").isEmpty() && !Host.shows(a, "A previous request needs confirmation."))
    }

    @Test
    fun receiptsSaveThePdfAndTheCertificateThroughThePicker() {
        val a = signIn()
        tap(a, "Receipts"); on(a, "wifi-receipts"); see(a, "Still being prepared. Refresh to check again.")
        val number = Regex("RC-\\d{4}-\\d{6}").find(Host.text(a))!!.value
        for ((button, suffix) in listOf("Save PDF receipt" to ".pdf", "Save signature certificate" to ".signature.json")) {
            tap(a, button)
            assertTrue(Host.until { shadowOf(a).peekNextStartedActivityForResult() != null })
            val request = shadowOf(a).nextStartedActivityForResult
            assertEquals("725 $number$suffix", "${request.requestCode} ${request.intent.getStringExtra(Intent.EXTRA_TITLE)}")
            val uri = Uri.parse("content://test.documents/$number$suffix"); val out = ByteArrayOutputStream()
            shadowOf(a.contentResolver).registerOutputStream(uri, out)
            shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
            assertTrue(Host.until { a.status.text == "File saved." })
            assertTrue(if (suffix == ".pdf") out.toString("ISO-8859-1").startsWith("%PDF-") else JSONObject(out.toString("UTF-8")).length() > 0)
        }
    }

    @Test
    fun connectRechecksUntilTheGatewayIsReady() {
        val a = signIn()
        fun router(state: String) = edit { s -> s.getJSONObject("wifi").put("captive", true); rows("routers").first { it.getInt("id") == 1 }.put("state", state) }
        router("offline")
        try {
            sends("login.hotspot.acme.example /api", "POST hotspot.acme.example /api/native/connect") { tap(a, "Connect now"); on(a, "connect") }
            see(a, "The gateway is applying your allowance.")
            router("online")
            sends("POST login.hotspot.acme.example /login") { later(3_000); see(a, "Wi-Fi connected.") }
            assertTrue(!edit { it.getJSONObject("wifi").getBoolean("captive") })
        } finally {
            edit { rows("routers").first { it.getInt("id") == 1 }.put("state", "online") }
        }
    }

    @Test
    fun usageRangeChartLastTenDaysAndAnInvalidRange() {
        val a = signIn()
        val sast = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("Africa/Johannesburg") }
        val today = sast.format(Date())
        sends("to=$today") { tap(a, "Usage"); on(a, "usage") }
        see(a, "Your connection in numbers", "· SAST", "Recent connections"); assertTrue(all(Host.root(a)).any { it is UsageChart })
        Host.type(a, "From", "2020-01-01"); tap(a, "Apply date range")
        assertEquals("Choose valid dates, up to one year apart.", a.status.text.toString())
        val from = sast.format(Date(System.currentTimeMillis() - 14 * 86_400_000L))
        sends("/api/native/usage?from=$from&to=$today") { Host.type(a, "From", from); tap(a, "Apply date range") }
        see(a, "$from — $today · SAST")
        assertEquals(10, Host.text(a).lines().count { it.startsWith("↓ ") || it == "No measured usage" })
    }

    @Test
    fun aRejectedTokenResumesTheStoredIdentity() {
        val a = signIn()
        a.vault.put("token", "expired")
        sends("/api/native/auth/identity") { tap(a, "More", "Payments & receipts") }
        assertTrue(Host.until { a.vault.get("token").let { it.isNotEmpty() && it != "expired" } }); see(a, "Hello, Alice.")
    }

    @Test
    fun captivePortalLaunchLogsInAndSendsTheReferralCard() {
        val card = "3f9a1c7e5b2d8a4c6e0f1b3d5a7c9e2b4d6f8a0c1e3b5d7f"
        fun scans() = rows("sharing_cards").first { it.getString("id") == card }.getInt("scans")
        val before = scans()
        signIn().vault.put("referral-card", card)
        edit { it.getJSONObject("wifi").put("captive", true) }
        lateinit var a: WifiActivity
        sends("POST login.hotspot.acme.example /login") {
            a = launch(Intent(ConnectivityManager.ACTION_CAPTIVE_PORTAL_SIGN_IN).putExtra(ConnectivityManager.EXTRA_NETWORK, ShadowNetwork.newInstance(42)))
        }
        assertTrue(Host.until { scans() == before + 1 } && a.vault.get("referral-card").isEmpty() && !edit { it.getJSONObject("wifi").getBoolean("captive") })
    }

    @Test
    fun startLinkStoresTheContextAndPortalBuyOpensTheQuoteAfterSignIn() {
        fun link(url: String) = launch(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        val context = link("https://hotspot.example/start?mac=AA:BB:CC:00:11:22&ip=10.5.0.99&router=2").vault.get("context")
        assertEquals(JSONObject().put("mac", "AA:BB:CC:00:11:22").put("ip", "10.5.0.99").put("router_id", 2).toString(), context)
        val a = link("https://hotspot.example/portal?buy=13")
        assertEquals("plan_id=13", a.vault.get("selected-bundle"))
        signIn(a); on(a, "quote"); see(a, "Day Unlimited", "USD 2.00")
    }

    @Test
    fun notificationExtraOpensTheInbox() {
        signIn()
        sends("/api/native/notices?page=1") { on(launch(Intent().putExtra("open-notifications", true)), "notifications") }
    }

    @Test
    fun resumeRechecksScopeWifiAndTheOrderOnScreen() {
        signIn()
        val controller = Robolectric.buildActivity(WifiActivity::class.java).setup()
        val a = controller.get()
        see(a, "Continue a purchase"); tap(a, "pending"); on(a, "order")
        Host.pause(2600)
        sends("/api/native/operations/me", "/api/native/order-progress", "login.hotspot.acme.example /api") { controller.pause().resume() }
    }
}
