package co.zw.niaxatechnologies.client

import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.widget.CheckBox
import android.widget.Spinner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Host
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CustomerDeskTest {
    private val server get() = Host.server

    private fun signIn(email: String = "alice@example.com", password: String = "alice-pass-1"): WifiActivity {
        val a = Host.launch(WifiActivity::class.java)
        Host.tap(a, "Sign in"); Host.type(a, "Phone number or email *", email); Host.type(a, "Password *", password); Host.tap(a, "Sign in")
        assertTrue(Host.text(a), Host.until(20_000) { a.screen == "home" && a.vault.get("token").isNotEmpty() }); settle(a)
        return a
    }

    /** Waits until the running request has answered (the status line no longer shows "…"). */
    private fun settle(a: WifiActivity) { Host.pause(150); Host.until { !a.status.text.endsWith("…") }; Host.pause(150) }
    private fun go(a: WifiActivity, vararg labels: String) = labels.forEach { Host.tap(a, it); settle(a) }
    private fun hub(a: WifiActivity, entry: String) = go(a, "More", "Access statistics", entry)
    private fun check(a: WifiActivity, vararg texts: String) = texts.forEach { assertTrue("\"$it\" missing:\n${Host.text(a)}", Host.shows(a, it)) }
    private fun views(v: android.view.View): List<android.view.View> = listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun spinner(a: WifiActivity, label: String, position: Int) { views(Host.root(a)).filterIsInstance<Spinner>().first { it.contentDescription == label }.setSelection(position); Host.idle() }
    private fun tick(a: WifiActivity) { views(Host.root(a)).filterIsInstance<CheckBox>().first { it.isShown }.isChecked = true }
    private fun sent(path: String) = server.requests().filter { it.optString("path") == "/api/native/$path" }
    private fun body(path: String) = JSONObject(sent(path).last().optString("body"))
    private fun rows(table: String) = server.state().getJSONArray(table).let { t -> (0 until t.length()).map { t.getJSONObject(it) } }
    private fun shared(a: WifiActivity) = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)

    @Test
    fun devicesDetailRenameAndPerDeviceViews() {
        val a = signIn()
        go(a, "More", "Devices")
        val device = rows("devices").first { it.optString("label_version").isNotEmpty() && Host.shows(a, it.optString("label")) }
        go(a, device.getString("label"))
        check(a, "Device details", "Wi-Fi address: ${device.getString("mac")}", "Signal:", "Overview", "Extensions & outages")
        go(a, "Connections"); assertTrue(sent("device-desk").last().optString("query").contains("section=sessions"))
        val name = "Desk ${System.nanoTime() % 100000}"
        Host.tap(a, "Rename device"); Host.type(a, "Device name *", name); go(a, "Save")
        check(a, name); assertEquals(name, rows("devices").first { it.opt("id") == device.opt("id") }.getString("label"))
        go(a, "Access statistics"); assertTrue(sent("statistics").last().optString("query").contains("device_id=${device.getString("id")}"))
        Host.back(a); go(a, "More", "Devices", name, "Site activity"); assertTrue(sent("sites").last().optString("query").contains("device_id=${device.getString("id")}"))
    }

    @Test
    fun statisticsGroupMetricOrderAndInvalidRange() {
        val a = signIn(); hub(a, "Access statistics")
        check(a, "Top 100 · ", "1 · ")
        spinner(a, "Group usage", 2); spinner(a, "Usage metric", 3); go(a, "Toggle ascending / descending", "Apply date range")
        val query = sent("statistics").last().optString("query")
        assertTrue(query, query.contains("group=routers") && query.contains("metric=online_seconds") && query.contains("direction=asc"))
        check(a, "Router", "Avondale Library AP")
        val count = sent("statistics").size
        Host.type(a, "From *", "2020-01-01"); go(a, "Apply date range")
        assertEquals("Choose valid dates within one year.", a.status.text.toString()); assertEquals(count, sent("statistics").size)
    }

    @Test
    fun sitesSearchAndHistory() {
        val a = signIn(); hub(a, "Site activity")
        check(a, "whatsapp.net", "github.com")
        Host.type(a, "Search site", "wiki"); go(a, "Apply filters")
        check(a, "wikipedia.org"); assertTrue(!Host.shows(a, "github.com"))
        go(a, "Switch totals / connection history")
        assertTrue(sent("sites").last().optString("query").contains("view=history&"))
        check(a, "wikipedia.org", "Device address")
    }

    @Test
    fun servicesHubOpensEachScreen() {
        val a = signIn()
        mapOf("Devices & activity" to "wifi-device-desk", "Access statistics" to "wifi-statistics", "Site activity" to "wifi-sites", "Receipts" to "wifi-receipts",
            "Rewards" to "wifi-rewards", "Invite a friend" to "wifi-invites", "Share Wi-Fi QR" to "wifi-sharing", "WhatsApp" to "wifi-contact",
            "Feedback & ratings" to "wifi-community", "Coverage" to "wifi-coverage", "Live speeds" to "wifi-speeds", "Speed test" to "wifi-speed-test")
            .forEach { (entry, screen) -> hub(a, entry); assertEquals(entry, screen, a.screen) }
    }
}
