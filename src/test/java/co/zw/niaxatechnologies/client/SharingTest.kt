/*
 * Drives WifiActivity under Robolectric against the shared Host.server to check Wi-Fi QR sharing
 * cards, invitation links, card printing and anonymous report exports. Each test acts on the
 * screen through Host, then reads the server's state and request log to confirm what the app sent.
 * Helpers must run in order: billingReport signs in as admin, accepts the terms if they are shown,
 * opens Billing and waits for records, and only then can select tick them. Printed output is read
 * back as PDF text from the last StandInPrinting job.
 */
package co.zw.niaxatechnologies.client

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.print.PrintAttributes
import android.util.Base64
import android.widget.CheckBox
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Host
import standin.StandInPrinting
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SharingTest {
    private fun launch(intent: Intent? = null) = Host.launch(WifiActivity::class.java, intent)
    /**
     * Counts logged requests whose "path" starts with the prefix, so query strings still match:
     * "/api/native/join-card?x=1" counts for "/api/native/join-card".
     */
    private fun hits(path: String) = Host.server.requests().count { it.optString("path").startsWith(path) }
    /**
     * Copies the server's sharing_cards array into a list while holding the server's monitor, so a
     * test reads one snapshot. The tests treat last() as the newest card.
     */
    private fun cards() = synchronized(Host.server) { Host.server.state().getJSONArray("sharing_cards").let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }

    /**
     * The first "Sign in" tap opens the form and the second submits it. The wait passes only once
     * the screen is no longer "sign-in" and the password field is gone, and the 500 ms pause
     * follows that.
     */
    private fun signIn(a: WifiActivity, email: String, password: String) {
        Host.tap(a, "Sign in")
        Host.type(a, "Phone number or email *", email)
        Host.type(a, "Password *", password)
        Host.tap(a, "Sign in")
        assertTrue(Host.until { a.screen != "sign-in" && !Host.shows(a, "Password *") })
        Host.pause(500)
    }

    /** The PDF the print stand-in saved: its text and its page count. */
    private fun printed(): Pair<String, Int> {
        val job = StandInPrinting.jobs.last()
        assertEquals(null, job.failure)
        // ISO-8859-1 maps each byte to exactly one char, so binary PDF streams survive the
        // conversion and text markers can still be searched.
        val pdf = job.file.readBytes().toString(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF-"))
        // Pages are counted as "/Type /Page" objects. The \b stops "/Type /Pages" (the page tree)
        // from matching, so a one-page file gives 1 even though it also holds /Pages.
        return pdf to Regex("/Type /Page\\b").findAll(pdf).count()
    }

    @Test
    fun qrJoinLinkStopsAtTheInvitationPattern() {
        // The invitation is a small JSON body, Base64-encoded URL-safe with no padding or line
        // wraps, and it travels in the link fragment after "#nitwifi=".
        val boot = Base64.encodeToString("""{"v":1,"ssid":"Acme Wi-Fi","security":"nopass"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // Takes the id of a card the server lists as active (active == 1).
        val card = cards().first { it.optInt("active") == 1 }.getString("id")
        val a = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://hotspot.example/join?card=$card#nitwifi=$boot")))
        // NativePolicy.invitationCard (hidden pattern) refuses the code: nothing is saved or asked.
        assertTrue(Host.until { a.status.text.toString() == "This Wi-Fi invitation is invalid." })
        assertEquals("", a.vault.get("referral-card"))
        assertEquals(0, hits("/api/native/join-card"))
    }

    @Test
    fun sharingCardsListCreateRevoke() {
        val a = launch()
        signIn(a, "alice@example.com", "alice-pass-1")
        Host.tap(a, "More"); Host.tap(a, "Wi-Fi QR cards")
        // Waits for the seeded card row with reference 3f9a1c7e5b, then confirms that a revoked
        // card also lists.
        assertTrue(Host.until { Host.shows(a, "Reference 3f9a1c7e5b · ") })
        assertTrue(Host.shows(a, "Revoked"))
        // Counted after the list has loaded, so each create below must add exactly one card.
        val before = cards().size
        Host.tap(a, "Create sharing card")
        assertTrue(Host.until { Host.shows(a, "Borrowdale-Cafe") })
        Host.tap(a, "Borrowdale-Cafe")
        assertTrue(Host.until { Host.shows(a, "Invitation reference ") })
        val made = cards().last()
        assertEquals(before + 1, cards().size)
        // Choosing Borrowdale-Cafe must store profile_id 2. Choosing "Invitation only" later
        // stores 0.
        assertEquals(2, made.getInt("profile_id"))
        // The invitation reference is the first 10 characters of the card id, upper-cased. For
        // example, an id starting "3f9a1c7e5b" shows as "3F9A1C7E5B". The list rows use the same
        // 10 characters without upper-casing.
        assertTrue(Host.shows(a, "Invitation reference ${made.getString("id").take(10).uppercase()}"))
        Host.tap(a, "More"); Host.tap(a, "Wi-Fi QR cards")
        Host.tap(a, "Create sharing card"); Host.tap(a, "Invitation only")
        assertTrue(Host.until { cards().size == before + 2 && Host.shows(a, "Skylink Wi-Fi") })
        assertEquals(0, cards().last().getInt("profile_id"))
        Host.tap(a, "More"); Host.tap(a, "Wi-Fi QR cards")
        assertTrue(Host.until { Host.shows(a, "Reference ${cards().last().getString("id").take(10)}") })
        // The revoke button on that card (cards made in the same second may list in any order).
        val row = ArrayList<android.view.View>().also { a.body.findViewsWithText(it, "Reference ${cards().last().getString("id").take(10)}", android.view.View.FIND_VIEWS_WITH_TEXT) }.single().parent as android.view.View
        ArrayList<android.view.View>().also { row.findViewsWithText(it, "Revoke card", android.view.View.FIND_VIEWS_WITH_TEXT) }.single().performClick()
        // The second tap confirms the revoke in the dialog.
        Host.tap(a, "Revoke")
        assertTrue(Host.until { cards().last().getInt("active") == 0 })
        // The revoke must go out as a POST to sharing-revoke, and its log line must contain the
        // full card id, not only the 10-character reference.
        assertTrue(Host.server.log().any { it.startsWith("POST") && it.contains("/api/native/sharing-revoke") && it.contains(cards().last().getString("id")) })
    }

    @Test
    fun printSaveAndShareTheQrCard() {
        val a = launch()
        signIn(a, "alice@example.com", "alice-pass-1")
        Host.tap(a, "More"); Host.tap(a, "Wi-Fi QR cards")
        Host.tap(a, "Create sharing card")
        assertTrue(Host.until { Host.shows(a, "Acme Wi-Fi") })
        Host.tap(a, "Acme Wi-Fi")
        assertTrue(Host.until { Host.shows(a, "Print / save PDF card") })
        // The reference is captured before printing, upper-cased the way the card prints it.
        val reference = cards().last().getString("id").take(10).uppercase()
        Host.tap(a, "Print / save PDF card")
        val (pdf, pages) = printed()
        assertEquals(1, pages)
        assertTrue(pdf.contains("NiT Wi-Fi") && pdf.contains("Invitation $reference"))
        // The print job name joins the app name and the reference with " · ".
        assertEquals("NiT Wi-Fi · $reference", StandInPrinting.jobs.last().name)
        Host.tap(a, "Share invitation link")
        // Share goes through a chooser. The started intent carries the real send intent in
        // EXTRA_INTENT, and that intent's EXTRA_TEXT is the link.
        val shared = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The link must carry the full card id as the card query and the invitation after
        // "#nitwifi=".
        assertTrue(shared.startsWith("https://hotspot.vendor.example/join?card=${cards().last().getString("id")}#nitwifi="))
    }

    @Test
    fun expiredSessionIsRenewedAndSignedOutGoesToSignIn() {
        val signedOut = launch()
        Host.tap(signedOut, "More"); Host.tap(signedOut, "Wi-Fi QR cards")
        // With no session, opening the QR cards page shows the sign-in form instead.
        assertTrue(Host.shows(signedOut, "Password *"))
        val a = launch()
        signIn(a, "alice@example.com", "alice-pass-1")
        // Swaps in the token "acc_expired" while the stored identity stays. Clearing the log
        // afterwards leaves only the requests made from this point.
        a.vault.put("token", "acc_expired")
        Host.server.clearLog()
        Host.tap(a, "More"); Host.tap(a, "Wi-Fi QR cards")
        // The 401 drops the token; the stored Acme identity links again for a fresh one.
        assertTrue(Host.until { a.vault.get("token").let { it.isNotEmpty() && it != "acc_expired" } })
        // The first request after the clear must be the page-1 sharing fetch, which comes before
        // the identity link.
        assertTrue(Host.server.log().first().contains("/api/native/sharing?page=1"))
        assertTrue(Host.server.log().any { it.contains("/api/native/auth/identity") })
    }

    @Test
    fun bundleShareLinkIsRefusedByPublicLink() {
        val a = launch()
        Host.tap(a, "Bundles")
        // The button may be found by its text or only by its content description, so either one
        // passes.
        assertTrue(Host.until { Host.shows(a, "Share bundle QR") || a.window.decorView.findViewsWith("Share bundle QR") })
        Host.tap(a, "Share bundle QR")
        assertEquals("This link is private and cannot be shared.", a.status.text.toString())
    }

    /**
     * Matches content descriptions, not visible text, and only reports whether any view matched.
     */
    private fun android.view.View.findViewsWith(text: String) = ArrayList<android.view.View>().also { findViewsWithText(it, text, android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.isNotEmpty()

    /**
     * Walks More, Admin & site controls, Reports & settings and then the item, waiting for each
     * label before tapping it.
     */
    private fun opsPage(a: WifiActivity, item: String) {
        Host.tap(a, "More")
        assertTrue(Host.until { Host.shows(a, "Admin & site controls") })
        Host.tap(a, "Admin & site controls")
        assertTrue(Host.until { Host.shows(a, "Reports & settings") })
        Host.tap(a, "Reports & settings")
        assertTrue(Host.until { Host.shows(a, item) })
        Host.tap(a, item)
    }

    private fun billingReport(): WifiActivity {
        val a = launch()
        signIn(a, "admin@acme.example", "admin-pass-1")
        // The terms step appears only when shown. The checkbox must be ticked before "Accept &
        // continue".
        if (Host.shows(a, "Accept & continue")) {
            Host.tap(a, "I have read and accept the current Wi-Fi terms and privacy notice")
            Host.tap(a, "Accept & continue")
            assertTrue(Host.until { !Host.shows(a, "Accept & continue") })
        }
        opsPage(a, "Billing")
        loaded(a)
        return a
    }

    /** Clears the stored selection (which reloads the list) and waits for the records. */
    private fun loaded(a: WifiActivity) {
        Host.tap(a, "Clear selection")
        // The records count as loaded once a view described "Select" exists and the status line is
        // empty.
        assertTrue(Host.until { a.body.findViewsWith("Select") && a.status.text.isEmpty() })
    }

    private fun select(a: WifiActivity, count: Int) {
        // Collects the "Select record" checkboxes in view order and clicks the first count of
        // them. If fewer exist, take clicks them all.
        val boxes = ArrayList<android.view.View>().also { a.body.findViewsWithText(it, "Select record", android.view.View.FIND_VIEWS_WITH_TEXT) }.filterIsInstance<CheckBox>()
        boxes.take(count).forEach { it.performClick() }
        Host.idle()
    }

    @Test
    fun exportAnonymousJsonFromAReport() {
        val a = billingReport()
        Host.tap(a, "Export anonymous JSON")
        // With nothing selected, the export only sets this status.
        assertEquals("Select records first.", a.status.text.toString())
        select(a, 2)
        assertTrue(Host.shows(a, "2 selected"))
        Host.tap(a, "Export anonymous JSON")
        // Export opens the system document creator for a result. Request code 725 is what routes
        // the returned location back to the export.
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(725, request.requestCode)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        assertEquals("application/json", request.intent.type)
        assertEquals("NiT-anonymous-report.json", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        // The document picker's part: a chosen location whose stream lands in a file.
        val target = File(a.cacheDir, "report.json").apply { delete() }
        val chosen = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Areport.json")
        // Robolectric's content resolver hands out a stream into target whenever this URI is
        // opened for writing.
        shadowOf(a.contentResolver).registerOutputStreamSupplier(chosen) { target.outputStream() }
        // Delivering RESULT_OK with the chosen URI is what starts the write.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(chosen))
        // On failure, the message shows the status and the current screen.
        assertTrue(a.status.text.toString() + a.screen, Host.until { a.status.text.toString() == "File saved." })
        val saved = JSONObject(target.readText())
        assertEquals("nit-anonymous-report-v1", saved.getString("format"))
        assertEquals(2, saved.getJSONArray("records").length())
        // No "@" anywhere in the file shows that no email address was exported.
        assertFalse(target.readText().contains("@"))
        // The configuration listings carry the same bar.
        opsPage(a, "Configuration")
        Host.tap(a, "Payment integrations")
        loaded(a)
        select(a, 1)
        Host.tap(a, "Export anonymous JSON")
        // The same URI is reused, so the file is overwritten. One record proves the second export
        // wrote it.
        val again = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(again.intent, Activity.RESULT_OK, Intent().setData(chosen))
        assertTrue(Host.until { a.status.text.toString() == "File saved." })
        assertEquals(1, JSONObject(target.readText()).getJSONArray("records").length())
    }

    @Test
    fun printAnonymousPdfFromAReport() {
        val a = billingReport()
        Host.tap(a, "Print / save anonymous PDF")
        assertEquals("Select records first.", a.status.text.toString())
        select(a, 3)
        Host.tap(a, "Print / save anonymous PDF")
        val (pdf, pages) = printed()
        // The pages counted in the PDF must equal the page count in the print job's document info.
        assertEquals(StandInPrinting.jobs.last().info!!.pageCount, pages)
        assertTrue(pdf.contains("ExL Wi-Fi") && pdf.contains("Wi-Fi report") && pdf.contains("3 selected records"))
        // "1 / N" is the first page's footer number, with N the total page count.
        assertTrue(pdf.contains("Record 1") && pdf.contains("Record 3") && pdf.contains("1 / $pages"))
        // A printer with half-inch margins still gets the footer and page number inside the page's content.
        StandInPrinting.margins = PrintAttributes.Margins(500, 500, 500, 500)
        Host.tap(a, "Print / save anonymous PDF")
        val (margined, count) = printed()
        assertTrue(margined.contains("ExL Wi-Fi") && margined.contains("Developed by Example Labs") && margined.contains("1 / $count"))
    }
}
