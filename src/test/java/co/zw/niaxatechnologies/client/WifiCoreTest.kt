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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Host
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WifiCoreTest {
    private val server get() = Host.server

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
}
