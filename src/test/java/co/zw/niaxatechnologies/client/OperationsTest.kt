/*
 * Robolectric tests sign in to WifiActivity as admin, staff or owner accounts and drive the
 * operations screens: live connections, customers, equipment, billing, configuration, pools, bulk
 * actions, campaigns, logs and device management. Steps go through go and press, which pause after
 * each tap. see, shows and asked poll the screen or the server log for up to five seconds. Checks
 * read the server's state collections through rows and row, which return the stored JSONObjects,
 * so a test can hold one and later watch the server change it. later moves main-looper time
 * forward to fire polling.
 */
package co.zw.niaxatechnologies.client

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
    /**
     * A getter, so each use reads the current state object from Host.server.
     */
    private val state get() = Host.server.state()

    /** Signs in from the start (accepting the Wi-Fi terms when asked) and waits for the operations landing. */
    private fun signIn(email: String = "admin@acme.example"): WifiActivity {
        val a = Host.launch(WifiActivity::class.java)
        Host.tap(a, "Sign in")
        Host.type(a, "Phone number or email *", email); Host.type(a, "Password *", email.substringBefore('@') + "-pass-1")
        Host.tap(a, "Sign in"); Host.until { a.screen != "signin" }
        // Handled only when the screen after sign-in is consent; both the checkbox and the
        // continue button must be tapped.
        if (a.screen == "consent") { Host.tap(a, "I have read and accept the current Wi-Fi terms and privacy notice"); Host.tap(a, "Accept & continue") }
        // Admin accounts land on a screen whose name starts with operations-live; the other roles
        // land on wifi-operations.
        assertTrue(Host.until { a.screen.startsWith("operations-live") || a.screen == "wifi-operations" })
        Host.pause(500)
        return a
    }

    /** Taps and lets the stand-in answer. */
    private fun go(a: WifiActivity, vararg labels: String) = labels.forEach { Host.tap(a, it); Host.pause(700) }
    /**
     * Polls the screen for the text for up to 5000 ms.
     */
    private fun shows(a: WifiActivity, text: String) = Host.until(5000) { Host.shows(a, text) }
    /**
     * The missing text is the assertion message, so a failure names which expected text never
     * appeared.
     */
    private fun see(a: WifiActivity, vararg texts: String) = texts.forEach { assertTrue(it, shows(a, it)) }
    /**
     * Checks once without waiting, so it should follow a step whose results are already showing.
     */
    private fun none(a: WifiActivity, vararg texts: String) = texts.forEach { assertFalse(it, Host.shows(a, it)) }
    /**
     * True once any logged request contains path, polling for up to 5000 ms.
     */
    private fun asked(path: String) = Host.until(5000) { Host.server.log().any { it.contains(path) } }

    /**
     * Depth-first list of the view and all descendants, parent first.
     */
    private fun views(view: View): List<View> = listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
    /** Presses the button with the label (a search field's label may show the same text). */
    private fun press(a: WifiActivity, label: String) { views(Host.root(a)).filterIsInstance<Button>().first { it.text.toString() == label }.performClick(); Host.pause(700) }
    /**
     * index counts spinners in tree order, and value is matched against each adapter item's
     * toString. No match throws NoSuchElementException.
     */
    private fun choose(a: WifiActivity, index: Int, value: String) = views(Host.root(a)).filterIsInstance<Spinner>()[index].let { s ->
        s.setSelection((0 until s.adapter.count).first { s.adapter.getItem(it).toString() == value }); Host.idle() }

    /**
     * Advances the main looper's clock, running any delayed work due within that time.
     */
    private fun later(time: Duration) = shadowOf(Looper.getMainLooper()).idleFor(time)
    /**
     * Compares both sides as text, so the Int 1 matches a stored 1. single throws unless exactly
     * one row matches.
     */
    private fun row(collection: String, key: String, value: Any) = rows(collection) { it.opt(key).toString() == value.toString() }.single()
    private fun rows(collection: String, test: (JSONObject) -> Boolean) = state.getJSONArray(collection).let { all -> (0 until all.length()).map { all.getJSONObject(it) }.filter(test) }

    @Test
    fun adminLandsOnLiveWhichSearchesPollsAndOpensMenu() {
        val a = signIn(); assertEquals("operations-live", a.screen)
        see(a, "live connections"); see(a, "Brian Ncube")
        Host.type(a, "Find user or device", "Brian"); go(a, "Search")
        see(a, "1 live connections"); none(a, "Alice Moyo")
        Host.server.clearLog(); later(Duration.ofSeconds(5))
        assertTrue(asked("/operations/live?page=1&q=Brian"))
        go(a, "Open user")
        assertEquals("operations-customer", a.screen); see(a, "brian@example.com")
        go(a, "More", "Admin & site controls")
        assertEquals("operations-live", a.screen)
        go(a, "Reports & settings")
        assertEquals("wifi-operations", a.screen)
        see(a, "Platform administration", "Equipment & queues", "Customers", "Billing", "Configuration", "Community & campaigns", "Data pools")
    }

    @Test
    fun staffSeesOnlyTheirDutiesExtendsABundleAndSellsForCash() {
        val a = signIn("staff@example.com")
        assertEquals("wifi-operations", a.screen); see(a, "Your assigned duties")
        none(a, "Equipment & queues", "Billing", "Sites & incidents", "Configuration", "Live connections")
        go(a, "Customers"); Host.type(a, "Search", "Alice"); press(a, "Search")
        see(a, "alice@example.com"); none(a, "Brian Ncube")
        go(a, "Alice Moyo")
        assertEquals("operations-customer", a.screen); see(a, "Extend validity")
        none(a, "Hotspot account block / unblock", "Send account recovery", "Give / schedule complimentary bundle", "Block / unblock device", "Selected actions")
        val week = rows("bundles") { it.optString("customer_id") == "c-100" && it.optString("name") == "Week 5 GB" }.single()
        val expiry = week.getLong("expires_at")
        go(a, "Extend validity", "Review & continue", "Continue")
        see(a, "Give a reason."); assertEquals(expiry, week.getLong("expires_at"))
        Host.type(a, "Reason *", "router outage"); go(a, "Review & continue", "Continue")
        assertTrue(Host.until { week.getLong("expires_at") == expiry + 3600 })
        val orders = state.getJSONArray("orders").length()
        go(a, "Buy a bundle for this account", "Day 1 GB")
        assertEquals("operations-purchase", a.screen); none(a, "Customer pays through gateway")
        Host.type(a, "Internal reason *", "walk-in sale"); go(a, "Review cash purchase")
        see(a, "Received USD 1.00"); go(a, "Cash received")
        see(a, "Cash recorded: USD 1.00. Receipt pending.")
        assertEquals(orders + 1, state.getJSONArray("orders").length())
        // The new order sits at the old array length's index, at the end of the array.
        val order = state.getJSONArray("orders").getJSONObject(orders)
        assertEquals("c-100" to "cash", order.getString("customer_id") to order.getString("method"))
    }

    @Test
    fun ownerBlocksAnAccountAndStartsAGatewayPayment() {
        val a = signIn("owner@example.com")
        see(a, "Equipment & queues"); none(a, "Configuration")
        go(a, "Customers", "Walk-in 5C:E9")
        val walkIn = row("customers", "id", "c-103"); val blocked = walkIn.optBoolean("blocked")
        go(a, "Hotspot account block / unblock"); Host.type(a, "Reason *", "abuse report"); go(a, "Review & continue", "Continue")
        assertTrue(Host.until { walkIn.optBoolean("blocked") != blocked })
        go(a, "Send account recovery"); Host.type(a, "Reason *", "lost password"); go(a, "Review & continue", "Continue")
        see(a, "Recovery no_account.")
        go(a, "Buy a bundle for this account", "Week 5 GB", "Customer pays through gateway")
        assertEquals("operations-gateway-payment", a.screen)
        Host.type(a, "Customer EcoCash number", "0771234567"); Host.type(a, "Reason *", "customer asked"); go(a, "Initiate customer-requested payment", "Confirmed")
        assertTrue(Host.until { a.screen == "operations-order" }); see(a, "pending")
    }

    @Test
    fun routerIsEditedPoweredWithTypedConfirmationAndItsQueueResumed() {
        val a = signIn()
        go(a, "Equipment"); see(a, "↓ 48.20 / ↑ 12.10 Mbps")
        val router = row("routers", "id", 1)
        go(a, router.getString("name"), "Edit equipment"); Host.type(a, "Device name *", ""); go(a, "Review & continue", "Continue")
        see(a, "Device name"); assertEquals("operations-form", a.screen)
        val name = "Avondale AP ${System.nanoTime() % 1000}"
        Host.type(a, "Device name *", name); go(a, "Review & continue", "Continue")
        assertTrue(Host.until { a.screen == "operations-router" } && shows(a, name)); assertEquals(name, router.getString("name"))
        go(a, "Restart router"); Host.type(a, "Type $name to confirm *", "Avondale"); go(a, "Review & continue", "Continue")
        see(a, "Type the router name exactly to confirm.")
        Host.type(a, "Type $name to confirm *", name); go(a, "Review & continue", "Continue")
        see(a, "Power request queued. Physical outcome is unverified.")
        assertEquals(1, rows("jobs") { it.getInt("router_id") == 1 && it.getString("kind") == "power.reboot" }.size)
        go(a, "Queue & errors"); see(a, "power.reboot"); see(a, "Router refused the firewall rule: timeout")
        go(a, "Resume unfinished steps"); Host.type(a, "Reason *", "firewall fixed"); Host.type(a, "Type RESUME *", "RESUME"); go(a, "Review & continue", "Continue")
        assertTrue(Host.until { a.screen == "operations-queue" }); assertEquals("pending", row("jobs", "id", "j-2").getString("state"))
    }

    @Test
    fun billingReportAppliesGroupingAndRejectsBadDates() {
        val a = signIn()
        go(a, "Reports & settings", "Billing")
        see(a, "USD values use the exchange rate saved when each payment was made."); see(a, "EcoCash USD")
        choose(a, 0, "method"); press(a, "Apply filters")
        // asked checks the start of the query, and then the newest billing entry must end with
        // group=method.
        assertTrue(asked("/operations/billing?page=1&q=&from=")); assertTrue(Host.server.log().last { "/operations/billing" in it }.endsWith("&group=method"))
        see(a, "mobile"); none(a, "EcoCash USD")
        Host.type(a, "From (YYYY-MM-DD)", "2020-13-01"); Host.server.clearLog(); press(a, "Apply filters")
        see(a, "Choose valid dates within one year."); assertTrue(Host.server.log().none { "/operations/billing" in it })
    }

    @Test
    fun configurationFormIsDraftedSavedAndReadBack() {
        val a = signIn()
        go(a, "Reports & settings", "Configuration", "Bundle display groups")
        see(a, "Venue passes")
        go(a, "Create new"); Host.type(a, "name", "Late night"); Host.type(a, "sort", "9")
        go(a, "More", "Admin & site controls", "Reports & settings", "Configuration", "Bundle display groups", "Create new")
        see(a, "Unfinished draft restored.")
        go(a, "Review & save", "Confirm")
        see(a, "Configuration saved."); see(a, "Late night")
        val group = row("groups", "name", "Late night"); assertEquals(9, group.optInt("sort"))
        go(a, "More", "Admin & site controls", "Reports & settings", "Configuration", "Bundle display & grouping", "Night Owl 3 GB", "Selected: ", "Late night", "Use selection", "Review & save", "Confirm")
        assertTrue(Host.until { row("plans", "id", 16).optInt("group_id") == group.getInt("id") })
    }

    @Test
    fun poolPeriodIsRenewedFromItsSettingsForm() {
        val a = signIn()
        go(a, "Reports & settings", "Data pools", "Settings & sharing controls")
        Host.type(a, "stop_percent", "90"); go(a, "Start new pool period")
        see(a, "Save or reset edited settings before changing the pool state or period.")
        go(a, "Reset draft", "Reset", "Start new pool period", "Confirm"); see(a, "Give the new period's validity in whole days.")
        Host.type(a, "New period validity days amount", "30"); go(a, "Start new pool period", "Confirm"); see(a, "Give a reason.")
        Host.type(a, "reason", "Provider reset"); go(a, "Start new pool period", "Confirm"); see(a, "Configuration saved.")
        val pool = row("pools", "id", "p-1")
        assertEquals(listOf(0L, 95L), listOf(pool.getLong("used_bytes"), pool.getLong("stop_percent")))
        assertTrue(Math.abs(pool.getLong("period_ends_at") - System.currentTimeMillis() / 1000 - 30 * 86400) < 300)
        assertEquals(1, rows("logs") { it.optString("message").endsWith("renew pool p-1: Provider reset") }.size)
        go(a, "More", "Admin & site controls", "Reports & settings", "Data pools")
        // a.date formats the stored end time the way the pools page is expected to show it.
        see(a, "0 B", a.date(pool.getLong("period_ends_at")))
    }

    @Test
    fun catalogueBulkActionIsReviewedConfirmedAndPolledToTheEnd() {
        val a = signIn()
        go(a, "All bundles"); assertEquals("configuration-bundles", a.screen)
        see(a, "Custom rate · All Acme sites")
        for (name in listOf("Student Week 3 GB", "Cafe 2 Hours", "Cafe flexi", "Build your own")) Host.tap(a, "Select $name")
        see(a, "4 selected")
        go(a, "Selected actions"); see(a, "4 selected records")
        press(a, "Review selected records"); see(a, "Give a reason.")
        Host.type(a, "Reason *", "weekend promotion"); press(a, "Review selected records")
        see(a, "activate · catalog"); see(a, "4 records. weekend promotion")
        go(a, "Confirm action", "Confirm")
        see(a, "3 / 4 processed")
        later(Duration.ofMillis(1500))
        see(a, "4 / 4 processed"); assertEquals(1, row("plans", "id", 18).getInt("active"))
        go(a, "More", "Admin & site controls", "Recent bulk action"); see(a, "4 / 4 processed")
        go(a, "More", "Admin & site controls", "All bundles"); see(a, "0 selected"); none(a, "Paused")
    }

    @Test
    fun campaignIsFrozenQueuedAndCancelledAndFeedbackAnswered() {
        val a = signIn()
        go(a, "Reports & settings", "Community & campaigns", "Notification campaigns", "Create campaign")
        val subject = "Outage notice ${System.nanoTime() % 1000}"
        Host.type(a, "Subject *", subject); Host.type(a, "Message *", "Borrowdale is down tonight.")
        go(a, "Next · preview audience")
        val count = Host.server.state().getJSONArray("customers").length()
        see(a, "$count matching accounts · marketing")
        go(a, "Save draft & freeze recipients", "Confirm")
        see(a, "draft · $count recipients")
        go(a, subject, "Queue notifications", "Confirm")
        val campaign = row("campaigns", "subject", subject)
        assertTrue(Host.until { campaign.getString("state") == "queued" }); see(a, "Cancel remaining deliveries")
        go(a, "Cancel remaining deliveries", "Confirm")
        assertTrue(Host.until { campaign.getString("state") == "cancelled" })
        go(a, "More", "Admin & site controls", "Reports & settings", "Community & campaigns", "Feedback & ratings")
        see(a, "publication consent")
        Host.type(a, "Reply", "Thanks, fixed."); press(a, "Review change"); go(a, "Confirm")
        assertTrue(Host.until { rows("feedback") { it.optString("reply") == "Thanks, fixed." }.size == 1 }); see(a, "Thanks, fixed.")
    }

    @Test
    fun logsSitesAndPoolAlertsAreFilteredAndAcknowledged() {
        val a = signIn()
        go(a, "Reports & settings", "Logs & diagnostics"); choose(a, 0, "router"); press(a, "Search logs")
        assertTrue(asked("/operations/logs?page=1&source=router&q="))
        go(a, "More", "Admin & site controls", "Reports & settings", "Sites & incidents", "Incidents"); assertTrue(asked("/operations/city?tab=incidents&page=1"))
        go(a, "More", "Admin & site controls", "Reports & settings", "Data pools", "All allowance alerts")
        val open = rows("pool_alerts") { it.isNull("ack_at") }
        go(a, "Acknowledge", "Acknowledge")
        assertTrue(Host.until { rows("pool_alerts") { it.isNull("ack_at") }.size == open.size - 1 })
        assertEquals("Farai Platform", open.single { !it.isNull("ack_at") }.getString("ack_by"))
    }

    @Test
    fun deviceManagementShowsCredentialsSwitchesLightsAndSavesTheControllerFile() {
        val a = signIn()
        go(a, "Equipment", "Borrowdale Cafe AP", "Device portal, credentials & lights")
        assertEquals("equipment-management", a.screen); see(a, "http://192.168.10.254")
        go(a, "View administrator credentials"); see(a, "Username: admin"); assertTrue(Host.text(a).contains("cu-Borr-2291"))
        go(a, "Close"); assertFalse(Host.text(a).contains("cu-Borr-2291"))
        go(a, "Lights on", "Confirm")
        val actions = row("routers", "id", 2).getJSONObject("management").getJSONArray("actions")
        assertTrue(Host.until { actions.toString().contains("lights:on") }); see(a, "Lights lights:on · queued")
        go(a, "Download local controller configuration", "Rotate & save")
        assertTrue(Host.until { shadowOf(a).peekNextStartedActivityForResult() != null })
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(android.content.Intent.ACTION_CREATE_DOCUMENT to 725, request.intent.action to request.requestCode)
        val file = java.io.ByteArrayOutputStream(); val uri = android.net.Uri.parse("content://documents/controller.json")
        shadowOf(a.contentResolver).registerOutputStream(uri, file)
        shadowOf(a).receiveResult(request.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(uri))
        see(a, "File saved."); assertTrue(file.toString().contains("Site 1 management controller"))
    }

    @Test
    fun fleetControlsChangeIndoorModeAndPollEveryEightSeconds() {
        val a = signIn()
        go(a, "Wi-Fi & lights"); see(a, "Indoor: Hotspot AP")
        go(a, "LTE only", "Confirm"); see(a, "Request sent. The confirmed state updates after device read-back.")
        assertTrue(row("routers", "id", 1).getJSONObject("management").getJSONArray("actions").toString().contains("mode:lte-only"))
        Host.server.clearLog(); later(Duration.ofSeconds(8)); assertTrue(asked("/operations/equipment-controls?page=1"))
        go(a, "Device details"); assertEquals("equipment-management", a.screen)
    }

    @Test
    fun expiredIdentityIsRenewedThroughTheDeviceSignIn() {
        val a = signIn("owner@example.com")
        a.vault.put("identity", "ide_expired")
        go(a, "Equipment & queues")
        see(a, "Borrowdale Cafe AP"); assertTrue(a.vault.get("identity").let { it.isNotEmpty() && it != "ide_expired" })
    }
}
