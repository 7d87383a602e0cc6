package co.zw.niaxatechnologies.client

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Host
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OperationsTest {
    private val state get() = Host.server.state()

    /** Signs in from the start, accepts the Wi-Fi terms when asked, and waits for the operations landing. */
    private fun signIn(email: String, password: String): WifiActivity {
        val a = Host.launch(WifiActivity::class.java)
        Host.tap(a, "Sign in")
        Host.type(a, "Phone number or email *", email); Host.type(a, "Password *", password)
        Host.tap(a, "Sign in"); Host.until { a.screen != "signin" }
        if (a.screen == "consent") { Host.tap(a, "I have read and accept the current Wi-Fi terms and privacy notice"); Host.tap(a, "Accept & continue") }
        assertTrue(Host.until { a.screen.startsWith("operations-live") || a.screen == "wifi-operations" })
        Host.pause(500)
        return a
    }

    /** Taps and lets the stand-in answer. */
    private fun go(a: WifiActivity, vararg labels: String) = labels.forEach { Host.tap(a, it); Host.pause(700) }
    private fun shows(a: WifiActivity, text: String) = Host.until(5000) { Host.shows(a, text) }
    private fun asked(path: String) = Host.until(5000) { Host.server.log().any { it.contains(path) } }

    private fun spinners(view: View): List<Spinner> = if (view is Spinner) listOf(view) else if (view is ViewGroup) (0 until view.childCount).flatMap { spinners(view.getChildAt(it)) } else emptyList()
    private fun choose(a: WifiActivity, index: Int, value: String) = spinners(Host.root(a))[index].let { s ->
        s.setSelection((0 until s.adapter.count).first { s.adapter.getItem(it).toString() == value }); Host.idle() }

    private fun find(collection: String, key: String, value: Any): JSONObject {
        val all = state.getJSONArray(collection)
        return (0 until all.length()).map { all.getJSONObject(it) }.first { it.opt(key).toString() == value.toString() }
    }

    @Test
    fun adminLandsOnLiveWhichSearchesPollsAndOpensMenu() {
        val a = signIn("admin@acme.example", "admin-pass-1")
        assertEquals("operations-live", a.screen)
        assertTrue(shows(a, "2 live connections"))
        Host.type(a, "Find user or device", "Brian"); go(a, "Search")
        assertTrue(shows(a, "1 live connections")); assertTrue(Host.shows(a, "Brian Ncube")); assertFalse(Host.shows(a, "Alice Moyo"))
        Host.server.clearLog()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(asked("/operations/live?page=1&q=Brian"))
        go(a, "Open user")
        assertEquals("operations-customer", a.screen); assertTrue(shows(a, "brian@example.com"))
        go(a, "More", "Admin & site controls")
        assertEquals("operations-live", a.screen)
        go(a, "Reports & settings")
        assertEquals("wifi-operations", a.screen)
        for (item in listOf("Platform administration", "Equipment & queues", "Customers", "Billing", "Configuration", "Community & campaigns", "Data pools")) assertTrue(item, Host.shows(a, item))
    }
}
