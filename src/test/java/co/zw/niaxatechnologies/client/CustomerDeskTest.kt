/*
 * Robolectric tests for the signed-in service screens of WifiActivity: devices, statistics, site
 * activity, transfers, rewards, invitations, phone contact, feedback, coverage, live speeds, the
 * speed test and session renewal. Each test signs in through the helper, moves with go(), which
 * settles after every tap, and then compares the screen, the native API requests the server logged
 * and the server's state() tables. Clock-driven behaviour such as polling and auto refresh is
 * tested by advancing the main looper with idleFor.
 */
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

    /**
     * Waits up to 20 seconds for the home screen and a saved token, then settles so no request is
     * still running.
     */
    private fun signIn(email: String = "alice@example.com", password: String = "alice-pass-1"): WifiActivity {
        val a = Host.launch(WifiActivity::class.java)
        Host.tap(a, "Sign in"); Host.type(a, "Phone number or email *", email); Host.type(a, "Password *", password); Host.tap(a, "Sign in")
        assertTrue(Host.text(a), Host.until(20_000) { a.screen == "home" && a.vault.get("token").isNotEmpty() }); settle(a)
        return a
    }

    /** Waits until the running request has answered (the status line no longer shows "…"). */
    private fun settle(a: WifiActivity) { Host.pause(150); Host.until { !a.status.text.endsWith("…") }; Host.pause(150) }
    /**
     * Settles after each tap, so the next label is looked up on the screen that the previous
     * request produced.
     */
    private fun go(a: WifiActivity, vararg labels: String) = labels.forEach { Host.tap(a, it); settle(a) }
    /**
     * Every hub entry is reached from More through Access statistics.
     */
    private fun hub(a: WifiActivity, entry: String) = go(a, "More", "Access statistics", entry)
    private fun check(a: WifiActivity, vararg texts: String) = texts.forEach { assertTrue("\"$it\" missing:\n${Host.text(a)}", Host.shows(a, it)) }
    private fun views(v: android.view.View): List<android.view.View> = listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun spinner(a: WifiActivity, label: String, position: Int) { views(Host.root(a)).filterIsInstance<Spinner>().first { it.contentDescription == label }.setSelection(position); Host.idle() }
    /**
     * Sets the first visible checkbox directly rather than clicking it.
     */
    private fun tick(a: WifiActivity) { views(Host.root(a)).filterIsInstance<CheckBox>().first { it.isShown }.isChecked = true }
    /**
     * Paths are given without the /api/native/ prefix.
     */
    private fun sent(path: String) = server.requests().filter { it.optString("path") == "/api/native/$path" }
    /**
     * Parses the newest request to the path; it throws when none was sent.
     */
    private fun body(path: String) = JSONObject(sent(path).last().optString("body"))
    private fun rows(table: String) = server.state().getJSONArray(table).let { t -> (0 until t.length()).map { t.getJSONObject(it) } }
    /**
     * Reads the next started activity as a chooser, takes the wrapped EXTRA_INTENT and returns its
     * shared text.
     */
    private fun shared(a: WifiActivity) = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)

    @Test
    fun devicesDetailRenameAndPerDeviceViews() {
        val a = signIn()
        go(a, "More", "Devices")
        val device = rows("devices").first { it.optString("customer_id") == "c-100" && Host.shows(a, it.optString("label")) }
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

    @Test
    fun transferReviewConfirmAndPoll() {
        val a = signIn(); go(a, "More", "Transfer data", "Share unused data")
        check(a, "Week 5 GB"); assertTrue(!Host.shows(a, "Day Unlimited"))
        go(a, "Week 5 GB"); Host.type(a, "Recipient email / Skylink username *", "brian@example.com"); views(Host.root(a)).filterIsInstance<android.widget.EditText>().first { it.contentDescription == "Transfer data (MB) * amount" }.setText("10"); go(a, "Review transfer")
        check(a, "Transfer 10 MB?", "To Brian Ncube"); go(a, "Transfer")
        assertEquals("b-100a", body("transfer").getString("source"))
        check(a, "Sent to Brian Ncube · 10 MB", "Confirming transfer")
        val before = rows("bundles").first { it.optString("ref") == "b-100a" }.getLong("remaining_bytes")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); settle(a)
        check(a, "completed"); assertTrue(!Host.shows(a, "Confirming transfer"))
        assertEquals(before - 10 * 1048576L, rows("bundles").first { it.optString("ref") == "b-100a" }.getLong("remaining_bytes"))
    }

    @Test
    fun rewardsRedeemAtChosenGateway() {
        synchronized(server) { server.state().getJSONArray("reward_ledger").put(JSONObject().put("id", "r-t${System.nanoTime()}").put("customer_id", "c-100").put("amount", 1000).put("description", "Test top-up").put("created_at", System.currentTimeMillis() / 1000)) }
        val a = signIn(); hub(a, "Rewards")
        val credits = Regex("([0-9.]+) Wi-Fi credits").find(Host.text(a))!!.groupValues[1].toDouble()
        spinner(a, "Reward gateway", 1); go(a, "Redeem Wi-Fi reward"); check(a, "Redeem 10 credits?"); go(a, "Redeem")
        assertEquals(rows("routers").first { it.optString("name") == "Borrowdale Cafe AP" }.getInt("id"), body("redeem").getInt("router_id"))
        check(a, "${credits - 10} Wi-Fi credits", "Redeemed 120 minutes at Borrowdale Cafe AP")
    }

    @Test
    fun inviteShareAndCopy() {
        val a = signIn(); go(a, "More", "Invite a friend")
        val code = rows("customers").first { it.optString("id") == "c-100" }.getString("invite_code")
        go(a, "Copy invitation"); assertEquals("Invitation copied.", a.status.text.toString())
        assertEquals("https://hotspot.acme.example/start?invite=$code", a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        go(a, "Share invitation"); assertEquals("https://hotspot.acme.example/start?invite=$code", shared(a))
    }

    @Test
    fun whatsappConsentCodeAndOptOut() {
        val a = signIn(); go(a, "More", "WhatsApp")
        val phone = "+26377${(1000000..9999999).random()}"
        Host.type(a, "WhatsApp number *", phone); go(a, "Send verification code")
        assertEquals("Agree to verification and WhatsApp notifications.", a.status.text.toString())
        tick(a); go(a, "Send verification code"); check(a, "Verify WhatsApp")
        val code = rows("contact_challenges").first { it.optString("phone") == phone }.getString("code")
        Host.type(a, "Six-digit code *", if (code == "000000") "111111" else "000000"); go(a, "Verify number"); assertTrue(a.status.text.startsWith("This code is wrong."))
        Host.type(a, "Six-digit code *", code); go(a, "Verify number")
        check(a, phone.take(4) + "•••" + phone.takeLast(3), "Verified · notifications allowed")
        go(a, "Stop WhatsApp notifications", "Stop"); check(a, "Notifications disabled")
        assertEquals(0, rows("customers").first { it.optString("id") == "c-100" }.getJSONObject("contact").getInt("opt_in"))
    }

    @Test
    fun ratingsMyFeedbackAndMakePrivate() {
        val a = signIn(); go(a, "More", "Feedback & ratings")
        check(a, "Wi-Fi ratings", " / 5 · ", "Good speeds"); assertTrue(!Host.shows(a, "Operator: null"))
        go(a, "My feedback & replies"); check(a, "My feedback", "Operator: Thank you, Alice!")
        go(a, "Make private")
        val id = body("feedback-withdraw").getString("id")
        assertEquals(0, rows("feedback").first { it.optString("id") == id }.getInt("publish_consent")); assertEquals("wifi-community", a.screen); check(a, "My feedback")
    }

    @Test
    fun feedbackFromTheChromeButtonSignedIn() {
        val a = signIn(); go(a, "Send feedback")
        assertEquals("wifi-feedback-editor", a.screen); assertTrue(Host.text(a), Host.text(a).contains("[Display name *: Alice]"))
        go(a, "Submit feedback"); assertTrue(a.status.text.toString(), a.status.text.startsWith("Write 1 to 2000 characters."))
        val text = "Rating ${System.nanoTime()}"
        Host.type(a, "Your message *", text); spinner(a, "Feedback or rating", 5); tick(a); go(a, "Submit feedback")
        assertEquals("Feedback saved.", a.status.text.toString()); check(a, "My feedback", text, "5 / 5")
        val row = rows("feedback").first { it.optString("body") == text }
        assertEquals(listOf("Alice", "rating", 5, 1), listOf(row.getString("alias"), row.getString("kind"), row.getInt("stars"), row.getInt("publish_consent")))
    }

    @Test
    fun guestFeedbackIsPrivate() {
        val a = Host.launch(WifiActivity::class.java); go(a, "Send feedback")
        check(a, "Private feedback", "Sign in to rate Wi-Fi"); assertTrue(Host.text(a).contains("[Display name *: Guest]"))
        assertTrue(views(Host.root(a)).filterIsInstance<CheckBox>().none { it.isShown })
        val text = "Guest note ${System.nanoTime()}"
        Host.type(a, "Your message *", text); go(a, "Submit feedback")
        assertEquals("Feedback saved.", a.status.text.toString()); assertEquals("wifi-community", a.screen)
        val request = sent("guest-feedback").last(); val sentBody = JSONObject(request.optString("body"))
        assertTrue(request.optString("bearer").isEmpty() && sentBody.getString("installation").matches(Regex("[a-f0-9]{64}")))
        assertEquals(listOf("feedback", 0), rows("feedback").first { it.optString("body") == text }.let { listOf(it.getString("kind"), it.getInt("publish_consent")) })
    }

    @Test
    fun coverageSearchAndShare() {
        val a = signIn(); hub(a, "Coverage")
        check(a, "Avondale Library", "Borrowdale Cafe", "offline")
        Host.type(a, "Search venues", "Mutare"); go(a, "Find venues")
        check(a, "Mutare Bus Terminus", "Sakubva, Mutare"); assertTrue(!Host.shows(a, "Avondale Library"))
        val site = rows("sites").first { it.optString("name") == "Mutare Bus Terminus" }.getInt("id")
        go(a, "Share venue"); assertEquals("https://hotspot.acme.example/start?site=$site", shared(a))
        Host.type(a, "Search venues", "Nowhere ${System.nanoTime()}"); go(a, "Find venues"); check(a, "No published venues match your search.")
    }

    @Test
    fun liveSpeedsRefreshAndAutoRefresh() {
        val a = signIn(); hub(a, "Live speeds")
        check(a, "Your live connection", "Avondale Library AP", "↓ 48.20 / ↑ 12.10 Mbps")
        val count = sent("speeds").size
        go(a, "Refresh"); assertEquals(count + 1, sent("speeds").size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); settle(a); assertEquals(count + 2, sent("speeds").size)
        go(a, "More"); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); settle(a); assertEquals(count + 2, sent("speeds").size)
    }

    @Test
    fun speedTestConsentMeasureAndCancelOnLeave() {
        val a = signIn(); hub(a, "Speed test")
        val speed = { server.requests().count { it.optString("host") == "speedtest.example" } }
        val before = speed()
        go(a, "Start test"); assertEquals("Confirm the data allowance before starting.", a.status.text.toString())
        tick(a); Host.tap(a, "Start test")
        assertTrue(a.status.text.toString(), Host.until(30_000) { a.status.text.startsWith("Complete") })
        assertEquals(before + 17, speed()); assertTrue(body("speed-start").getBoolean("consent"))
        check(a, "Latency ", "Download: ", "Upload: ", "Transferred: 6.29 MB"); assertTrue(!Host.shows(a, "— Mbps"))
        val started = sent("speed-start").size
        tick(a); Host.tap(a, "Start test"); Host.tap(a, "More"); Host.pause(3000)
        assertEquals(started + 1, sent("speed-start").size); assertTrue(speed() < before + 34); assertEquals("more", a.screen)
    }

    @Test
    fun expiredSessionIsResumedFromTheIdentity() {
        val a = signIn(); val old = a.vault.get("token"); val links = sent("auth/identity").size
        synchronized(server) { server.state().getJSONObject("tokens").remove(old) }
        go(a, "More", "Devices")
        assertTrue(Host.until { a.vault.get("token").let { it.isNotEmpty() && it != old } }); assertEquals(links + 1, sent("auth/identity").size)
    }
}
