/*
 * Robolectric tests that drive WifiActivity with Host taps and typing, then check both the screen
 * and what the test server recorded, through Host.server's requests() log and state() JSON.
 * Separate tests cover sign-in, account creation, password reset, terms consent, profile, password
 * change, notices, preferences, policies, sign-out and token recovery. Most flows begin with the
 * signIn helper. Tests that change server state do so inside synchronized(server).
 */
package co.zw.niaxatechnologies.client

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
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
import org.robolectric.shadows.ShadowAlertDialog
import standin.Host

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * A getter, so each use reads Host.server again rather than keeping one reference.
     */
    private val server get() = Host.server
    /**
     * Returns the first account whose email matches; first throws NoSuchElementException when none
     * does, which fails the test.
     */
    private fun account(email: String) = server.state().getJSONArray("accounts").let { a -> (0 until a.length()).map(a::getJSONObject).first { it.optString("email") == email } }
    /**
     * Bodies come back in log order, so last() is the newest request to that path; a request
     * without a body parses as an empty object.
     */
    private fun sent(path: String) = server.requests().filter { it.optString("path") == path }.map { JSONObject(it.optString("body").ifEmpty { "{}" }) }
    private fun shown(a: Activity, text: String) = Host.until { Host.shows(a, text) }
    /**
     * Flattens the view tree depth-first with each parent before its children, so first() in the
     * helpers below picks the earliest match in layout order.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Matches either tag or hint, so a field is found by the same label the Host.type calls use.
     */
    private fun field(a: Activity, label: String) = views(Host.root(a)).filterIsInstance<EditText>().first { it.tag == label || it.hint == label }
    private fun switch(a: Activity, title: String) = views(Host.root(a)).filterIsInstance<Switch>().first { it.contentDescription == title }
    private fun box(a: Activity) = views(Host.root(a)).filterIsInstance<CheckBox>().first()
    /**
     * Clicks the row at index in the most recently shown dialog list, then idles so the choice
     * takes effect before the next assertion.
     */
    private fun choose(index: Int) { ShadowAlertDialog.getLatestAlertDialog().listView.performItemClick(null, index, index.toLong()); Host.idle() }

    private fun signIn(email: String, password: String = email.substringBefore('@') + "-pass-1", a: WifiActivity = Host.launch(WifiActivity::class.java)): WifiActivity {
        Host.tap(a, "Sign in")
        Host.type(a, "Phone number or email *", email)
        Host.type(a, "Password *", password)
        Host.tap(a, "Sign in")
        return a
    }

    private fun fill(a: Activity, vararg values: Pair<String, String>) = values.forEach { (label, value) -> Host.type(a, label, value) }

    @Test
    fun signInLinksTheWifiAccessAndEnrolsTheDevice() {
        val a = signIn("alice@example.com")
        assertTrue(Host.text(a), shown(a, "Hello, Alice."))
        val token = server.state().getJSONObject("tokens").getJSONObject(a.vault.get("token"))
        assertEquals("c-100", token.getString("customer"))
        assertEquals(a.vault.get("identity"), sent("/api/native/auth/identity").last().getString("identity_token"))
        assertTrue(Host.until { a.vault.get("identity-refresh").isNotEmpty() })
        assertTrue(server.state().getJSONArray("device_sessions").toString().contains(a.vault.get("identity-device-session")))
    }

    @Test
    fun signInRefusesEmptyFieldsAndShowsTheServersMessage() {
        val a = Host.launch(WifiActivity::class.java)
        Host.tap(a, "Sign in")
        val before = sent("/api/v1/auth/login").size
        Host.tap(a, "Sign in")
        assertEquals("Enter your phone number or email", field(a, "Phone number or email *").error)
        Host.type(a, "Phone number or email *", "alice@example.com")
        Host.tap(a, "Sign in")
        assertEquals("Enter your password", field(a, "Password *").error)
        assertEquals(before, sent("/api/v1/auth/login").size)
        Host.type(a, "Password *", "wrong-pass")
        Host.tap(a, "Sign in")
        assertTrue(shown(a, "These credentials do not match"))
        assertEquals("", a.vault.get("identity"))
    }

    @Test
    fun createAccountNeedsConsentThenLinks() {
        val a = Host.launch(WifiActivity::class.java)
        Host.tap(a, "Create a Lumo Account")
        val email = "new${System.nanoTime()}@example.com"
        fill(a, "Full name *" to "Nyasha Test", "Email *" to email, "Password *" to "Long-pass-123!", "Confirm password *" to "Long-pass-12")
        Host.tap(a, "Create account")
        assertEquals("Passwords must match", field(a, "Confirm password *").error)
        Host.type(a, "Confirm password *", "Long-pass-123!")
        Host.tap(a, "Create account")
        assertTrue(Host.shows(a, "Review the terms and privacy notice"))
        box(a).performClick()
        Host.tap(a, "Create account")
        assertTrue(Host.text(a), shown(a, "Make yourself at home"))
        assertEquals("2026-12-05", account(email).getString("accepted_policy"))
        assertEquals("Nyasha Test", account(email).getString("name"))
    }

    @Test
    fun resetCodeResetsAndSignsIn() {
        val a = Host.launch(WifiActivity::class.java)
        Host.tap(a, "Sign in")
        Host.tap(a, "Forgot password?")
        Host.type(a, "Email *", "brian@example.com")
        Host.tap(a, "Send reset code")
        assertTrue(shown(a, "If registered, a reset code has been sent."))
        val code = server.state().getJSONObject("reset_codes").getJSONObject("brian@example.com").getString("code")
        fill(a, "Reset code *" to "x$code", "New password *" to "brian-pass-1", "Confirm new password *" to "brian-pass-1")
        Host.tap(a, "Reset & sign in")
        assertTrue(shown(a, "This reset code is wrong or has expired."))
        Host.type(a, "Reset code *", code)
        Host.tap(a, "Reset & sign in")
        assertTrue(Host.text(a), shown(a, "Hello, Brian."))
        assertFalse(server.state().getJSONObject("reset_codes").has("brian@example.com"))
    }

    @Test
    fun wifiTermsMustBeAcceptedWithThePolicyText() {
        val a = signIn("chipo@example.com")
        assertTrue(Host.text(a), shown(a, "Make yourself at home"))
        Host.tap(a, "Accept & continue")
        assertTrue(Host.shows(a, "Please accept the Wi-Fi terms and privacy notice."))
        Host.tap(a, "Privacy notice")
        assertTrue(shown(a, "Acme Wi-Fi keeps account, payment and connection records"))
        Host.back(a)
        box(a).performClick()
        Host.tap(a, "Accept & continue")
        assertTrue(Host.text(a), shown(a, "Hello, Chipo."))
        assertEquals(true, sent("/api/native/auth/identity").last().getBoolean("accept_terms"))
        assertEquals("2026-12-05", server.state().getJSONArray("customers").getJSONObject(2).getString("policy"))
    }

    @Test
    fun accountOverviewAndDisplayName() {
        val a = signIn("alice@example.com")
        assertTrue(shown(a, "Hello, Alice."))
        Host.tap(a, "Account")
        assertTrue(shown(a, "Shared Lumen Account"))
        assertTrue(Host.shows(a, "alice@example.com"))
        Host.tap(a, "Edit profile")
        Host.type(a, "Display name *", " A ")
        Host.tap(a, "Save name")
        assertEquals("Enter at least 2 characters", field(a, "Display name *").error)
        Host.type(a, "Display name *", "Alice M. Moyo")
        Host.tap(a, "Save name")
        assertTrue(Host.text(a), Host.until { a.screen == "account" && Host.shows(a, "Alice M. Moyo") })
        assertEquals("Alice M. Moyo", account("alice@example.com").getString("name"))
        Host.tap(a, "Edit profile")
        Host.type(a, "Display name *", "Alice Moyo")
        Host.tap(a, "Save name")
        assertTrue(Host.until { account("alice@example.com").getString("name") == "Alice Moyo" })
    }

    @Test
    fun passwordChangeForcedAfterSignInAndFromTheAccount() {
        synchronized(server) { account("brian@example.com").put("password_change_required", true) }
        val a = signIn("brian@example.com")
        assertTrue(shown(a, "Account security"))
        fill(a, "Current password *" to "not-my-pass", "New password *" to "brian-pass-2", "Confirm new password *" to "brian-pass-2")
        Host.tap(a, "Change password")
        assertTrue(shown(a, "The current password is wrong."))
        Host.type(a, "Current password *", "brian-pass-1")
        Host.tap(a, "Change password")
        assertTrue(Host.text(a), shown(a, "Hello, Brian."))
        assertEquals("brian-pass-2", account("brian@example.com").getString("password"))
        assertFalse(account("brian@example.com").getBoolean("password_change_required"))
        Host.tap(a, "Account")
        Host.tap(a, "Password & security")
        fill(a, "Current password *" to "brian-pass-2", "New password *" to "brian-pass-1", "Confirm new password *" to "brian-pass-x")
        Host.tap(a, "Change password")
        assertEquals("Passwords must match", field(a, "Confirm new password *").error)
        Host.type(a, "Confirm new password *", "brian-pass-1")
        Host.tap(a, "Change password")
        assertTrue(shown(a, "Hello, Brian."))
        assertEquals("brian-pass-1", account("brian@example.com").getString("password"))
    }

    @Test
    fun notificationsArePagedAndMarkedRead() {
        val notices = server.state().getJSONArray("notices")
        synchronized(server) { for (i in 1..10) notices.put(JSONObject().put("id", "n-paged-$i").put("customer_id", "c-101").put("kind", "service").put("subject", "Notice paged-$i").put("body", "Body $i").put("created_at", System.currentTimeMillis() / 1000 + i).put("read_at", JSONObject.NULL)) }
        val a = signIn("brian@example.com")
        assertTrue(shown(a, "Hello, Brian."))
        Host.tap(a, "More")
        Host.tap(a, "Notifications")
        assertTrue(Host.text(a), shown(a, "Notice paged-10"))
        assertFalse(Host.shows(a, "You received 200 MB"))
        Host.tap(a, "Next messages")
        assertTrue(shown(a, "You received 200 MB"))
        Host.tap(a, "Previous messages")
        assertTrue(shown(a, "Notice paged-10"))
        val marks = { views(Host.root(a)).count { it is android.widget.TextView && it.text.toString() == "Mark as read" } }
        assertEquals(10, marks())
        Host.tap(a, "Mark as read")
        assertTrue(Host.until { (0 until notices.length()).map(notices::getJSONObject).first { it.getString("id") == "n-paged-10" }.optLong("read_at") > 0 })
        assertTrue(Host.until { marks() == 9 })
    }

    @Test
    fun preferencesApplyLocallyAndSaveTheServersMessageSettings() {
        // The activity is built through a controller because the accent and theme choices recreate
        // it, and controller.get() then returns the new instance.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        Host.server; Host.joinWifi(app)
        val controller = Robolectric.buildActivity(WifiActivity::class.java, Intent(Intent.ACTION_MAIN).setClassName(app, WifiActivity::class.java.name)).setup()
        Host.pause(800)
        val a = signIn("alice@example.com", a = controller.get())
        assertTrue(shown(a, "Hello, Alice."))
        Host.tap(a, "More")
        Host.tap(a, "Preferences")
        assertTrue(Host.text(a), shown(a, "Offers and promotions"))
        val scheduler = app.getSystemService(JobScheduler::class.java)
        // Turning phone notifications on must store the pref and schedule job 7140; turning them
        // off must cancel that job.
        switch(a, "Phone notifications").performClick()
        assertTrue(a.prefs.getBoolean("notifications", false) && scheduler.getPendingJob(7140) != null)
        switch(a, "Phone notifications").performClick()
        assertEquals(null, scheduler.getPendingJob(7140))
        listOf("Compact cards", "Contextual help", "Reduce motion", "Saved content", "Refresh while open").forEach { switch(a, it).performClick() }
        // The getBoolean defaults are true for every key except reduced-motion, so one click on
        // each switch gives "false false true false". The saved-content switch must clear
        // NativeApi.useSavedContent.
        assertEquals("false false true false", listOf("compact", "help", "reduced-motion", "auto-refresh").joinToString(" ") { a.prefs.getBoolean(it, it != "reduced-motion").toString() })
        assertFalse(NativeApi.useSavedContent)
        val prefs = server.state().getJSONArray("customers").getJSONObject(0).getJSONObject("prefs")
        // offers is the flipped marketing value, so 0 becomes 1 and 1 becomes 0, which one click
        // on the switch should save.
        val offers = 1 - prefs.getInt("marketing")
        switch(a, "Offers and promotions").performClick()
        views(Host.root(a)).filterIsInstance<Spinner>().first().setSelection(1)
        val reads = sent("/api/native/preferences").size
        Host.tap(a, "Save message preferences")
        // The wait requires more than one preference request beyond the earlier count, and the
        // switch showing the flipped value. runCatching covers moments when no such switch is on
        // screen.
        assertTrue(Host.until { sent("/api/native/preferences").size > reads + 1 && runCatching { switch(a, "Offers and promotions").isChecked }.getOrNull() == (offers == 1) })
        assertEquals(offers, prefs.getInt("marketing")); assertEquals("daily", prefs.getString("summary"))
        Host.tap(a, "App updates")
        assertTrue(shown(a, "is up to date"))
        // Row 1 must recreate the activity with the green accent. Theme row 2 must recreate it
        // again with the dark theme, checked through the first LinearLayout that has a plain
        // colour background.
        Host.tap(a, "Accent colour"); choose(1)
        val b = controller.get()
        assertTrue(b !== a && b.prefs.getString("accent", "") == "green")
        Host.tap(b, "More"); Host.tap(b, "Preferences")
        Host.tap(b, "Theme"); choose(2)
        val dark = controller.get()
        assertTrue(dark !== b)
        assertEquals("dark", dark.prefs.getString("theme", ""))
        assertEquals(0xff1c1f26.toInt(), ((dark.window.decorView as ViewGroup).let { views(it) }.filterIsInstance<LinearLayout>().first { it.background is ColorDrawable }.background as ColorDrawable).color)
    }

    @Test
    fun licencesAndPolicies() {
        val a = Host.launch(WifiActivity::class.java)
        Host.tap(a, "Preferences")
        Host.tap(a, "Terms & privacy")
        Host.tap(a, "Wi-Fi terms")
        assertTrue(shown(a, "Bundles are valid at the listed sites"))
        Host.back(a)
        Host.back(a)
        Host.tap(a, "Preferences")
        Host.tap(a, "Open-source licences")
        assertTrue(Host.text(a), Host.shows(a, "Bootstrap") && Host.shows(a, "Apache License"))
    }

    @Test
    fun signOutWithAndWithoutDisconnecting() {
        // The first pass leaves the disconnect option as it is; the second taps it before
        // confirming. Each pass must send a matching disconnect_wifi, revoke the token on the
        // server and clear the vault entries, since their concatenation must be empty.
        for (disconnect in listOf(true, false)) {
            val a = signIn("alice@example.com")
            assertTrue(shown(a, "Hello, Alice."))
            val token = a.vault.get("token")
            Host.tap(a, "Account")
            Host.tap(a, "Sign out")
            if (!disconnect) Host.tap(a, "Disconnect this Wi-Fi device too")
            Host.tap(a, "Sign out")
            assertTrue(Host.until { a.vault.get("identity").isEmpty() && a.screen == "home" })
            assertEquals(disconnect, sent("/api/native/logout").last().getBoolean("disconnect_wifi"))
            assertFalse(server.state().getJSONObject("tokens").has(token))
            assertEquals("", a.vault.get("token") + a.vault.get("profile") + a.vault.get("identity-refresh"))
            assertTrue(shown(a, "Sign in"))
        }
    }

    @Test
    fun firstUnauthorizedResumesTheWifiLink() {
        val a = signIn("alice@example.com")
        assertTrue(shown(a, "Hello, Alice."))
        val old = a.vault.get("token")
        synchronized(server) { server.state().getJSONObject("tokens").remove(old) }
        val links = sent("/api/native/auth/start").size
        Host.tap(a, "Usage")
        assertTrue(Host.until { a.vault.get("token").let { it.isNotEmpty() && it != old } })
        assertEquals(links + 1, sent("/api/native/auth/start").size)
        assertTrue(shown(a, "Hello, Alice."))
        // With the identity gone too, the saved device sign-in renews it; with that gone as well, sign-in shows.
        for (last in listOf(false, true)) {
            val tokens = server.state().getJSONObject("tokens")
            // Each pass removes the server entries for the vault's token and identity. The last
            // pass also removes the identity refresh token.
            synchronized(server) { listOf("token", "identity").plus(if (last) listOf("identity-refresh") else listOf()).forEach { tokens.remove(a.vault.get(it)) } }
            Host.tap(a, "Usage")
            if (!last) assertTrue(Host.until { a.screen == "home" && a.vault.get("token").isNotEmpty() && tokens.has(a.vault.get("identity")) })
        }
        assertTrue(Host.text(a), Host.until { a.screen == "signin" && a.vault.get("identity").isEmpty() })
    }
}
