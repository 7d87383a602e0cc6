package co.zw.niaxatechnologies.client

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
    private val app get() = RuntimeEnvironment.getApplication()

    private fun signIn(): WifiActivity {
        val a = Host.launch(WifiActivity::class.java)
        if (a.vault.get("token").isEmpty()) {
            Host.tap(a, "Sign in")
            Host.type(a, "Phone number or email *", "alice@example.com")
            Host.type(a, "Password *", "alice-pass-1")
            Host.tap(a, "Sign in")
        }
        see(a, "Hello, Alice.")
        return a
    }

    private fun see(a: Activity, text: String) = assertTrue("no \"$text\" in:\n${Host.text(a)}", Host.until { Host.shows(a, text) })
    private fun on(a: WifiActivity, screen: String) = assertTrue("not on $screen but ${a.screen}:\n${Host.text(a)}", Host.until { a.screen == screen })
    private fun later(ms: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); Host.pause(400) }
    private fun mark() = server.log().size
    private fun sent(from: Int, part: String) = Host.until { server.log().drop(from).any { part in it } }
    private fun <T> edit(block: (JSONObject) -> T): T = synchronized(server) { block(server.state()) }
    private fun rows(name: String) = edit { s -> s.getJSONArray(name).let { array -> (0 until array.length()).map(array::getJSONObject) } }
    private fun alice() = { row: JSONObject -> row.optString("customer_id") == "c-100" }
    private fun all(v: View): Sequence<View> = sequence { yield(v); if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(all(v.getChildAt(i))) }
    private fun <T : View> view(a: Activity, type: Class<T>, test: (T) -> Boolean): T = all(Host.root(a)).filterIsInstance(type).first(test)
    private fun choose(a: Activity, label: String, index: Int) { view(a, Spinner::class.java) { it.contentDescription == label }.setSelection(index); Host.idle() }
    private fun amount(a: Activity, label: String, value: String) { view(a, EditText::class.java) { it.contentDescription == "$label amount" }.setText(value); Host.idle() }
    private fun field(a: Activity, label: String) = view(a, EditText::class.java) { it.tag == label }

    @Test
    fun a1DashboardPagesOwnedBundlesAndRefreshesBalancesOnTheTimer() {
        val extra = edit { s -> val b = s.getJSONArray("bundles"); val week = JSONObject(rows("bundles").first { it.getString("ref") == "b-100a" }.toString())
            (1..4).map { JSONObject(week.toString()).put("ref", "b-t1-$it").put("name", "Extra $it").also(b::put) } }
        try {
            val a = signIn()
            listOf("My bundles", "Future bundles", "Month 20 GB", "Continue a purchase", "All bundles", "Build my bundle", "Your account").forEach { see(a, it) }
            val summary = Regex("(\\d+) of (\\d+) bundles")
            val first = summary.find(Host.text(a))!!.groupValues
            assertEquals("5", first[1])
            Host.tap(a, "Show more of my bundles")
            assertTrue(Host.until { summary.find(Host.text(a))!!.groupValues.let { it[1] == it[2] } })
            see(a, "Extra 4")
            edit { it.getJSONArray("reward_ledger").put(JSONObject().put("id", "r-t1-${System.nanoTime()}").put("customer_id", "c-100").put("amount", 7).put("created_at", 0)) }
            val credits = "%.2f".format(java.util.Locale.ROOT, rows("reward_ledger").filter(alice()).sumOf { it.getLong("amount") } / 100.0)
            val start = mark()
            Host.pause(15_500) // the saved copy of me lives 15 s of wall time
            later(30_000)
            assertTrue(Host.until { a.body.findViewWithTag<TextView>("metric:Wi-Fi credits").text == credits })
            assertTrue(sent(start, "/api/native/me?page=2"))
            assertEquals("home", a.screen)
        } finally {
            edit { s -> val b = s.getJSONArray("bundles"); for (i in b.length() - 1 downTo 0) if (b.getJSONObject(i).getString("ref").startsWith("b-t1-")) b.remove(i) }
        }
    }

    @Test
    fun a2MoreHubOpensEveryEntry() {
        val a = signIn()
        val entries = listOf("Bundle history" to "wifi-bundle-history", "Devices" to "wifi-device-desk", "Payments & receipts" to "payments",
            "Wi-Fi QR cards" to "wifi-sharing", "Transfer data" to "wifi-transfers", "Access statistics" to "wifi-services",
            "Rewards & invitations" to "wifi-rewards", "Invite a friend" to "wifi-invites", "Feedback & ratings" to "wifi-community",
            "Notifications" to "notifications", "WhatsApp" to "wifi-contact", "Preferences" to "settings")
        for ((label, screen) in entries) {
            Host.tap(a, "More"); on(a, "more")
            Host.tap(a, label); on(a, screen)
        }
    }

    @Test
    fun a3a4BundleDetailAndHistory() {
        val a = signIn()
        Host.tap(a, "Bundle details"); on(a, "wifi-bundle-detail")
        listOf("Validity & allowance", "Download speed: 8.0 Mbps", "Upload speed: 3.0 Mbps", "Devices online at once: 1", "Usage & activity").forEach { see(a, it) }
        Host.tap(a, "Receipts"); on(a, "wifi-receipts")
        val start = mark()
        Host.tap(a, "More"); Host.tap(a, "Bundle history"); on(a, "wifi-bundle-history")
        assertTrue(sent(start, "/api/native/usage?balance_state=all&balance_page=1"))
        see(a, "Scheduled"); see(a, "Month 20 GB")
        Host.tap(a, "Bundle details"); on(a, "wifi-bundle-detail")
    }

    @Test
    fun a5CatalogueSearchPickersOrderShowMoreAndChoose() {
        val a = signIn()
        Host.tap(a, "Bundles"); on(a, "bundles"); see(a, "6 of 7 bundles")
        Host.tap(a, "Show more bundles · 6 shown"); see(a, "7 of 7 bundles")
        var start = mark()
        choose(a, "Order", 1)
        assertTrue(sent(start, "sort=price_asc")); see(a, "of 7 bundles")
        start = mark()
        Host.type(a, "Find a bundle", "Night"); later(400)
        assertTrue(sent(start, "q=Night")); see(a, "1 of 1 bundles")
        Host.type(a, "Find a bundle", ""); later(400)
        start = mark()
        Host.tap(a, "All groups"); assertTrue(sent(start, "plan-filters?kind=group"))
        see(a, "Weekly"); Host.tap(a, "Weekly"); see(a, "Week 5 GB")
        assertTrue(sent(start, "group_id=") && Host.shows(a, "1 of 1 bundles"))
        start = mark()
        Host.tap(a, "All sites"); assertTrue(sent(start, "plan-filters?kind=router"))
        see(a, "Avondale Library AP"); Host.tap(a, "Avondale Library AP")
        assertTrue(sent(start, "router_id=1"))
        see(a, "Week 5 GB"); Host.tap(a, "Choose"); on(a, "quote"); see(a, "Week 5 GB"); see(a, "USD 4.50")
    }

    @Test
    fun a6a7CustomBundleQuoteMinutesAndPayWithApproval() {
        val a = signIn()
        Host.tap(a, "Bundles"); Host.tap(a, "Build my bundle"); on(a, "custom"); see(a, "Build your own")
        var start = mark()
        amount(a, "MB *", "999999"); Host.tap(a, "Calculate price")
        assertTrue(Host.until { a.status.text.startsWith("Choose between") })
        Host.tap(a, "Bundles"); Host.tap(a, "Build my bundle"); see(a, "Build your own")
        amount(a, "MB *", "200"); amount(a, "Validity in days *", "2"); Host.tap(a, "Calculate price")
        on(a, "quote"); see(a, "Build your own 200 MB")
        assertTrue(sent(start, "&mb=200&days=2"))
        start = mark()
        amount(a, "Validity in minutes", "1"); Host.tap(a, "Update price"); see(a, "1 day")
        assertTrue(sent(start, "&minutes=1440"))
        Host.type(a, "Mobile number *", ""); Host.tap(a, "Pay USD")
        assertEquals("Enter your mobile number", field(a, "Mobile number *").error?.toString())
        choose(a, "Payment method", 1); see(a, "Paying NiT account (optional)")
        start = mark()
        Host.tap(a, "Pay USD"); Host.tap(a, "Pay"); on(a, "order")
        assertTrue(sent(start, "POST hotspot.acme.example /api/native/pay"))
        assertEquals("", a.vault.get("payment-draft"))
        assertTrue(shadowOf(a).nextStartedActivity.dataString!!.startsWith("https://wallet.vendor.example/approve?order="))
        see(a, "Authorize payment")
    }

    @Test
    fun a8OrderPollsWhilePendingAndConnectsOnceWhenPaid() {
        val a = signIn()
        Host.tap(a, "Bundles"); Host.tap(a, "Choose"); on(a, "quote")
        Host.type(a, "Mobile number *", "0771234567"); Host.tap(a, "Pay USD 1.00"); Host.tap(a, "Pay"); on(a, "order")
        see(a, "USD 1.00 · pending"); see(a, "Approve the USD 1.00 prompt sent to 0771234567.")
        assertFalse(Host.text(a).lines().contains("null"))
        val id = Regex("Reference: ([a-f0-9]{32})").find(Host.text(a))!!.groupValues[1]
        var start = mark()
        later(8_000); assertTrue(sent(start, "/api/native/order-progress {\"id\":\"$id\"}"))
        start = mark()
        Host.tap(a, "Check original payment"); assertTrue(sent(start, "/api/native/order-progress"))
        server.setPaid(id)
        start = mark()
        later(8_000); on(a, "connect")
        assertTrue(sent(start, "POST hotspot.acme.example /api/native/connect"))
        assertEquals(id, a.vault.get("auto-connected-order"))
        Host.tap(a, "More"); Host.tap(a, "Payments & receipts"); Host.tap(a, "USD 1.00 · paid")
        see(a, "Payment verified. Your allowance is saved."); see(a, "Connect Wi-Fi")
        Host.pause(500); assertEquals("order", a.screen)
    }

    @Test
    fun a9PaymentsListAndResumingADraft() {
        val a = signIn()
        val wallet = "wallet${System.nanoTime()}@example.com"
        Host.tap(a, "Bundles"); Host.tap(a, "Choose"); on(a, "quote"); see(a, "Pay USD")
        choose(a, "Payment method", 1); Host.type(a, "Paying NiT account (optional)", wallet)
        Host.tap(a, "Pay USD"); Host.tap(a, "Pay")
        assertTrue(Host.until { a.status.text.contains("No NiT wallet matches this account.") })
        assertTrue(a.vault.get("payment-draft").contains(wallet))
        Host.tap(a, "Bundles"); Host.tap(a, "Choose"); on(a, "payments")
        see(a, "A previous request needs confirmation."); see(a, "Day 1 GB · USD 1.00 · pending")
        edit { it.getJSONArray("accounts").put(JSONObject().put("id", "u-t9-${System.nanoTime()}").put("email", wallet).put("name", "Wallet")) }
        val start = mark()
        Host.tap(a, "Resume original payment request"); on(a, "order"); see(a, "Approve USD 1.00 in your NiT wallet.")
        assertTrue(sent(start, wallet))
        assertEquals("", a.vault.get("payment-draft"))
        Host.tap(a, "More"); Host.tap(a, "Payments & receipts"); see(a, "Signed receipts & certificates")
        assertFalse(Host.shows(a, "A previous request needs confirmation."))
    }

    @Test
    fun a10ReceiptsSaveThePdfAndTheCertificateThroughThePicker() {
        val a = signIn()
        Host.tap(a, "Receipts"); on(a, "wifi-receipts"); see(a, "Still being prepared. Refresh to check again.")
        val number = Regex("RC-\\d{4}-\\d{6}").find(Host.text(a))!!.value
        for ((button, suffix) in listOf("Save PDF receipt" to ".pdf", "Save signature certificate" to ".signature.json")) {
            Host.tap(a, button)
            assertTrue(Host.until { shadowOf(a).peekNextStartedActivityForResult() != null })
            val request = shadowOf(a).nextStartedActivityForResult
            assertEquals(725, request.requestCode)
            assertEquals(number + suffix, request.intent.getStringExtra(Intent.EXTRA_TITLE))
            val uri = Uri.parse("content://test.documents/$number$suffix")
            val out = ByteArrayOutputStream()
            shadowOf(a.contentResolver).registerOutputStream(uri, out)
            shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
            assertTrue(Host.until { a.status.text == "File saved." })
            if (suffix == ".pdf") assertTrue(out.toString(Charsets.ISO_8859_1.name()).startsWith("%PDF-"))
            else assertTrue(JSONObject(out.toString("UTF-8")).length() > 0)
        }
    }

    @Test
    fun a11ConnectRechecksUntilTheGatewayIsReady() {
        val a = signIn()
        fun router(state: String) = edit { s -> s.getJSONObject("wifi").put("captive", true); rows("routers").first { it.getInt("id") == 1 }.put("state", state) }
        router("offline")
        try {
            var start = mark()
            Host.tap(a, "Connect now"); on(a, "connect"); see(a, "The gateway is applying your allowance.")
            assertTrue(sent(start, "login.hotspot.acme.example /api") && sent(start, "POST hotspot.acme.example /api/native/connect"))
            router("online")
            start = mark()
            later(3_000); see(a, "Wi-Fi connected.")
            assertTrue(sent(start, "POST login.hotspot.acme.example /login"))
            assertFalse(edit { it.getJSONObject("wifi").getBoolean("captive") })
        } finally {
            edit { rows("routers").first { it.getInt("id") == 1 }.put("state", "online") }
        }
    }

    @Test
    fun a12UsageRangeChartLastTenDaysAndAnInvalidRange() {
        val a = signIn()
        val sast = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("Africa/Johannesburg") }
        val today = sast.format(Date())
        var start = mark()
        Host.tap(a, "Usage"); on(a, "usage"); see(a, "Your connection in numbers"); see(a, "· SAST"); see(a, "Recent connections")
        assertTrue(sent(start, "to=$today"))
        assertTrue(all(Host.root(a)).any { it is UsageChart })
        Host.type(a, "From", "2020-01-01"); Host.tap(a, "Apply date range")
        assertEquals("Choose valid dates, up to one year apart.", a.status.text.toString())
        val from = sast.format(Date(System.currentTimeMillis() - 14 * 86_400_000L))
        start = mark()
        Host.type(a, "From", from); Host.tap(a, "Apply date range")
        assertTrue(sent(start, "/api/native/usage?from=$from&to=$today")); see(a, "$from — $today · SAST")
        assertEquals(10, Host.text(a).lines().count { it.startsWith("↓ ") || it == "No measured usage" })
    }

    @Test
    fun aRejectedTokenResumesTheStoredIdentity() {
        val a = signIn()
        a.vault.put("token", "expired")
        val start = mark()
        Host.tap(a, "More"); Host.tap(a, "Payments & receipts")
        assertTrue(sent(start, "/api/native/auth/identity"))
        assertTrue(Host.until { a.vault.get("token").let { it.isNotEmpty() && it != "expired" } })
        see(a, "Hello, Alice.")
    }

    @Test
    fun c1c2CaptivePortalLaunchLogsInAndSendsTheReferralCard() {
        val first = signIn()
        val card = "3f9a1c7e5b2d8a4c6e0f1b3d5a7c9e2b4d6f8a0c1e3b5d7f"
        fun scans() = rows("sharing_cards").first { it.getString("id") == card }.getInt("scans")
        val before = scans()
        first.vault.put("referral-card", card)
        edit { it.getJSONObject("wifi").put("captive", true) }
        val start = mark()
        val network = ShadowNetwork.newInstance(42)
        val a = Host.launch(WifiActivity::class.java, Intent(ConnectivityManager.ACTION_CAPTIVE_PORTAL_SIGN_IN).setClassName(app, WifiActivity::class.java.name)
            .putExtra(ConnectivityManager.EXTRA_NETWORK, network))
        assertTrue(sent(start, "POST login.hotspot.acme.example /login"))
        assertTrue(Host.until { scans() == before + 1 })
        assertEquals("", a.vault.get("referral-card"))
        assertEquals(network, NativeApi.preferredNetwork)
        assertFalse(edit { it.getJSONObject("wifi").getBoolean("captive") })
    }

    @Test
    fun c3StartLinkStoresTheContextAndPortalBuyOpensTheQuoteAfterSignIn() {
        fun link(url: String) = Host.launch(WifiActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClassName(app, WifiActivity::class.java.name))
        val context = link("https://hotspot.example/start?mac=AA:BB:CC:00:11:22&ip=10.5.0.99&router=2").vault.get("context")
        assertEquals(JSONObject().put("mac", "AA:BB:CC:00:11:22").put("ip", "10.5.0.99").put("router_id", 2).toString(), context)
        val a = link("https://hotspot.example/portal?buy=13")
        assertEquals("plan_id=13", a.vault.get("selected-bundle"))
        Host.type(a, "Phone number or email *", "alice@example.com"); Host.type(a, "Password *", "alice-pass-1"); Host.tap(a, "Sign in")
        on(a, "quote"); see(a, "Day Unlimited"); see(a, "USD 2.00")
    }

    @Test
    fun c6NotificationExtraOpensTheInbox() {
        signIn()
        val start = mark()
        val a = Host.launch(WifiActivity::class.java, Intent(app, WifiActivity::class.java).putExtra("open-notifications", true))
        on(a, "notifications"); assertTrue(sent(start, "/api/native/notices?page=1"))
    }

    @Test
    fun c7ResumeRechecksScopeWifiAndTheOrderOnScreen() {
        signIn()
        val controller = Robolectric.buildActivity(WifiActivity::class.java).setup()
        val a = controller.get()
        see(a, "Continue a purchase"); Host.tap(a, "pending"); on(a, "order")
        Host.pause(2600)
        val start = mark()
        controller.pause().resume()
        assertTrue(sent(start, "/api/native/operations/me")); assertTrue(sent(start, "/api/native/order-progress")); assertTrue(sent(start, "login.hotspot.acme.example /api"))
    }
}
