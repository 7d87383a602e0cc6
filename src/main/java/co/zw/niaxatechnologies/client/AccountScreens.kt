/*
 * Builds the account screens for the native activity: sign-in, sign-up, password reset and change,
 * profile editing, notifications, preferences and policy documents. Credentials are sent to
 * identity endpoints through activity.work. A successful response goes to acceptIdentity, which
 * stores the identity token and profile in activity.vault and then either forces a password change
 * or calls link. link exchanges that identity for an access token stored under "token", using a
 * hashed one-time verifier. If the server asks for terms first, consent shows them and keeps a way
 * back in resumeConsent. Secrets live in activity.vault, plain settings in activity.prefs, and
 * signing out blanks the vault keys.
 */
package co.zw.niaxatechnologies.client

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Holds no account data of its own; every screen reads and writes activity.vault and
 * activity.prefs directly, so the only state kept here is the pending-consent action.
 */
internal class AccountScreens(private val activity: NativeActivity) {
    /**
     * Set by consent to rebuild that page with the same policy version, and cleared when link
     * succeeds without needing terms. While it is non-null, legalMenu offers a "Return to
     * acceptance" button.
     */
    private var resumeConsent: (() -> Unit)? = null

    /**
     * Creates a masked text field and moves it into a row with an eye button that switches between
     * hidden and visible text. isSaveEnabled = false keeps the typed password out of the view's
     * saved instance state.
     */
    private fun password(parent: LinearLayout, hint: String): EditText {
        val field = activity.input(parent, hint)
        field.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        field.isSaveEnabled = false
        if (Build.VERSION.SDK_INT >= 26) field.setAutofillHints(View.AUTOFILL_HINT_PASSWORD)
        // Casts the field's parent to LinearLayout, so it throws ClassCastException if
        // activity.input ever places the field in another kind of container.
        val container = field.parent as LinearLayout
        // A view can have only one parent, so the field must be detached before it is added to the
        // new row; addView would otherwise throw IllegalStateException.
        container.removeView(field)
        val line = activity.row(container)
        // Zero width with weight 1 lets the field take all the row width left over beside the icon
        // button.
        line.addView(field, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        activity.iconButton(line, R.drawable.bi_eye, "Show or hide password") {
            val start = field.selectionStart
            // Only the variation bits are compared. For example, a field currently in
            // TYPE_TEXT_VARIATION_PASSWORD is not VISIBLE_PASSWORD, so hidden is true and the next
            // line switches it to visible.
            val hidden = (field.inputType and android.text.InputType.TYPE_MASK_VARIATION) !=
                android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            field.inputType = android.text.InputType.TYPE_CLASS_TEXT or if (hidden) {
                android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // Changing inputType moves the cursor, so the saved position is restored.
            // selectionStart is -1 when the field has no selection, hence the clamp to 0.
            field.setSelection(start.coerceAtLeast(0))
        }
        return field
    }

    /**
     * Builds the sign-in page. On success the password box is cleared, the login name is kept or
     * dropped according to the toggle, and the response is passed to acceptIdentity.
     */
    fun signIn() {
        activity.page("Welcome back", "signin")
        // A ReferenceActivity gets a plain heading and caption; any other activity gets the
        // coloured hero banner.
        if (activity is ReferenceActivity) {
            activity.contentHeading(activity.body, "Sign in to your Lumen Account")
            activity.caption(activity.body, "One account across Lumen Labs.")
        } else {
            activity.hero().apply {
                addView(activity.text("One account. Your Lumen world.", 23f, Color.WHITE))
                addView(activity.text("Wi-Fi, apps and rewards — together.", 14f, 0xffcce1ff.toInt()))
            }
        }
        activity.card().also { card ->
            activity.title(card, "Sign in to Lumen", 22f)
            // Prefilled from "login-name", which is only written after a successful sign-in while
            // "remember-name" is on.
            val login = activity.input(card, "Phone number or email *", activity.prefs.getString("login-name", "").orEmpty())
            login.inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            if (Build.VERSION.SDK_INT >= 26) login.setAutofillHints(View.AUTOFILL_HINT_USERNAME)
            val pass = password(card, "Password *")
            activity.toggle(
                card,
                "Remember my login name",
                "Your password is never saved",
                activity.prefs.getBoolean("remember-name", true),
            ) { checked -> activity.prefs.edit().putBoolean("remember-name", checked).apply() }
            activity.button(card, "Sign in") {
                if (login.text.isNullOrBlank()) {
                    login.error = "Enter your phone number or email"
                    login.requestFocus()
                    return@button
                }
                // The password is checked only for being non-empty and is never trimmed, so a
                // password made only of spaces still passes.
                if ((pass.text?.length ?: 0) == 0) {
                    pass.error = "Enter your password"
                    pass.requestFocus()
                    return@button
                }
                // Both values are copied to strings when the button is tapped, so the request
                // sends exactly what was entered then.
                val identifier = login.text.toString()
                val password = pass.text.toString()
                activity.work("Signing in…", {
                    // The identifier is always sent in the "email" field, whether it holds an
                    // email or a phone number.
                    NativeApi.identity("/auth/login", "", JSONObject().put("email", identifier).put("password", password))
                }, executeSecurely = true) { response ->
                    pass.text?.clear()
                    // "remember-name" is read again when the response arrives, so the toggle state
                    // at that moment decides the outcome. Either branch returns an Editor, and the
                    // trailing apply() commits whichever one ran.
                    if (activity.prefs.getBoolean("remember-name", true)) {
                        activity.prefs.edit().putString("login-name", identifier)
                    } else {
                        activity.prefs.edit().remove("login-name")
                    }.apply()
                    acceptIdentity(response)
                }
            }
            activity.secondary(card, "Forgot password?") { reset() }
        }
        activity.secondary(activity.body, "Create a Lumen Account") { signup() }
        activity.caption(activity.body, "Use your existing Lumen login. Browsing bundles and apps is free.")
    }

    /**
     * Builds the registration page. The password length check and the confirm and consent checks
     * all run on the device before anything is sent.
     */
    fun signup() {
        activity.page("Create your account", "signup")
        activity.card().also { card ->
            activity.title(card, "Join the Lumen community", 22f)
            activity.caption(card, "Your account works across Lumen products.")
            val name = activity.input(card, "Full name *")
            val email = activity.input(card, "Email *")
            email.inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            val pass = password(card, "Password *")
            val confirm = password(card, "Confirm password *")
            activity.caption(card, "Use 12+ characters with upper/lowercase letters, a number and a symbol. Your account policy may require more.")
            // The consent box starts unchecked, and validCreate refuses to submit until it is
            // ticked.
            val consent = CheckBox(activity).apply {
                text = "I agree to the Lumen terms and acknowledge the privacy notice (5 Dec 2026)"
                setTextColor(activity.ink)
                textSize = 13f
            }
            card.addView(consent)
            activity.secondary(card, "Read terms and privacy") {
                // The first two items open external pages; items 2 and 3 load the policy text in
                // the app through legal.
                AlertDialog.Builder(activity)
                    .setTitle("Terms & privacy")
                    .setItems(arrayOf("Lumen platform terms", "Lumen privacy policy", "Wi-Fi terms", "Wi-Fi privacy")) { _, choice ->
                        when (choice) {
                            0 -> activity.external("https://lumen.example/terms-and-conditions")
                            1 -> activity.external("https://lumen.example/privacy-policy")
                            2 -> legal("/terms")
                            else -> legal("/privacy")
                        }
                    }
                    .show()
            }
            // The checks run in order and stop at the first failure, so only one error shows at a
            // time. Consent is the only failure reported in the status line rather than on a
            // field.
            fun validCreate(): Boolean {
                // A null name becomes an empty string, so an empty field fails here. A name like "
                // A " trims to length 1 and is rejected.
                if (name.text?.toString()?.trim().orEmpty().length < 2) {
                    name.error = "Enter your full name"
                    return false
                }
                if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email.text ?: "").matches()) {
                    email.error = "Enter a valid email"
                    return false
                }
                // Needs at least 8 characters, counted before any trimming.
                if ((pass.text?.length ?: 0) < 8) {
                    pass.error = "Enter a longer password"
                    return false
                }
                if (pass.text.toString() != confirm.text.toString()) {
                    confirm.error = "Passwords must match"
                    return false
                }
                if (!consent.isChecked) {
                    activity.status.text = "Review the terms and privacy notice, then confirm agreement."
                    return false
                }
                return true
            }
            activity.button(card, "Create account") {
                if (!validCreate()) return@button
                // Name and email are trimmed but the password is sent exactly as typed.
                // accept_terms can be hard-coded true because validCreate has already required the
                // box to be checked.
                val body = JSONObject()
                    .put("name", name.text.toString().trim())
                    .put("email", email.text.toString().trim())
                    .put("password", pass.text.toString())
                    .put("accept_terms", true)
                    .put("policy_version", "2026-12-05")
                // Both password fields are cleared before acceptIdentity, so the typed secrets do
                // not stay in the form after success.
                activity.work("Creating your Lumen Account…", { NativeApi.identity("/auth/register", "", body) }, executeSecurely = true) { response ->
                    pass.text?.clear()
                    confirm.text?.clear()
                    acceptIdentity(response)
                }
            }
        }
        activity.secondary(activity.body, "Already have an account? Sign in") { signIn() }
    }

    /**
     * Stores a new identity token and profile and handles a change of account. It revokes the
     * refresh token from before, then either opens the password change page or links the account.
     * Sign-in, sign-up, reset and password change all finish here.
     */
    private fun acceptIdentity(response: JSONObject) {
        // Read before the vault is overwritten below, so the earlier session's refresh token can
        // still be revoked in the background.
        val previousRefresh = activity.vault.get("identity-refresh")
        // The earlier account id comes from the stored profile JSON. If that profile is missing,
        // cannot be parsed or has no id, the stored "wifi-customer-id" is used instead.
        val previousAccount = runCatching {
            JSONObject(activity.vault.get("profile")).optString("id")
        }.getOrDefault("").ifEmpty {
            activity.vault.get("wifi-customer-id")
        }
        val incomingAccount = response.optJSONObject("user")?.optString("id").orEmpty()
        // Per-account data is wiped only when both ids are known and differ. For example, "a1"
        // then "b2" wipes it; no earlier profile and no stored Wi-Fi id means nothing is wiped.
        if (previousAccount.isNotEmpty() && incomingAccount.isNotEmpty() && previousAccount != incomingAccount) {
            NativeApi.clearCachedAccount()
            activity.clearPrivateDrafts()
            listOf(
                "token", "payment-draft", "selected-bundle", "return-order",
                "wifi-customer-id", "identity-refresh", "identity-refresh-candidate",
                "identity-device-session",
            ).forEach { activity.vault.put(it, "") }
            NativeAlerts.cancel(activity)
        }
        // getString throws if the response has no "token", after any account wipe above has
        // already run.
        activity.vault.put("identity", response.getString("token"))
        response.optJSONObject("user")?.let { activity.vault.put("profile", it.toString()) }
        // The refresh keys are reset before the optional new refresh token is stored, so values
        // from an earlier session cannot survive a response that carries none.
        activity.vault.put("identity-refresh", "")
        activity.vault.put("identity-refresh-candidate", "")
        activity.vault.put("identity-device-session", "")
        response.optString("refresh_token").takeIf(String::isNotEmpty)
            ?.let { activity.vault.put("identity-refresh", it) }
        // The revoke and ensureSavedIdentity calls run on the activity executor, and runCatching
        // means their failures never reach the user or stop the sign-in.
        activity.executor.execute {
            if (previousRefresh.isNotEmpty()) {
                runCatching {
                    NativeApi.identity(
                        "/auth/device/revoke",
                        token = "",
                        payload = JSONObject().put("refresh_token", previousRefresh),
                    )
                }
            }
            runCatching { NativeApi.ensureSavedIdentity() }
        }
        // A user who must change their password is sent to changePassword. That page's response
        // comes back through this method and only links once the flag is no longer set.
        if (response.optJSONObject("user")?.optBoolean("password_change_required") == true) {
            changePassword()
        } else {
            link(acceptedTerms = false)
        }
    }

    /**
     * Turns the stored identity token into the app's access token in two requests: start with a
     * hashed challenge, then finish with the raw verifier. A successful finish stores "token" and
     * schedules alerts; otherwise the consent page is shown.
     */
    private fun link(acceptedTerms: Boolean, policyVersion: String = "") {
        activity.work("Connecting your Lumen Account…", {
            // The verifier stays on the device until the second request. Only its SHA-256 hash is
            // sent first, so the server can later check that both requests came from the same
            // holder.
            val verifier = NativeApi.random()
            val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())
            // A 32-byte SHA-256 digest in URL-safe Base64 without padding or wrapping gives a
            // 43-character challenge.
            val challenge = Base64.encodeToString(
                digest,
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
            )
            // The start call returns an opaque "request" value that must be echoed back in the
            // identity call below.
            val request = NativeApi.request(
                "/api/native/auth/start",
                "",
                JSONObject()
                    .put("client_id", activity.packageName)
                    .put("challenge", challenge)
                    .put("state", NativeApi.random())
                    .put("label", "Lumen Android"),
            )
            // accept_terms and policy_version are false and empty on a normal link, and true with
            // the server's version when called from the consent page.
            val payload = JSONObject()
                .put("request", request.getString("request")).put("client_id", activity.packageName)
                .put("verifier", verifier).put("identity_token", activity.vault.get("identity"))
                .put("accept_terms", acceptedTerms).put("policy_version", policyVersion)
            // "referral-card-at" holds epoch seconds. A missing or unparseable value becomes 0,
            // which is always too old.
            val cardTime = activity.vault.get("referral-card-at").toLongOrNull() ?: 0L
            val referral =
                if (cardTime > System.currentTimeMillis() / 1_000 - 30 * 24 * 60 * 60) {
                    activity.vault.get("referral-card")
                } else {
                    ""
                }
            NativeApi.request("/api/native/auth/identity", "", payload.put("referral_card", referral))
        }, executeSecurely = true) { response ->
            if (response.optBoolean("requires_terms")) {
                // The server chooses the policy version, and it is carried through consent back
                // into link.
                consent(response.getString("policy_version"))
            } else {
                // On success the pending consent and the referral card are both discarded, so the
                // card is sent to the server at most once per successful link.
                resumeConsent = null
                activity.vault.put("referral-card", "")
                activity.vault.put("referral-card-at", "")
                activity.vault.put("token", response.getString("access_token"))
                NativeAlerts.schedule(activity)
                activity.nativeSignedIn()
            }
        }
    }

    /**
     * Skips re-entering credentials when an identity token is already stored; link then exchanges
     * it again for an access token.
     */
    fun resumeWifi() {
        if (activity.vault.get("identity").isEmpty()) signIn() else link(acceptedTerms = false)
    }

    /**
     * Asks for confirmation and whether to disconnect the Wi-Fi device. Signing out always clears
     * local state, even when the server cannot be reached.
     */
    fun signOut() {
        val removeWifi = CheckBox(activity).apply {
            text = "Disconnect this Wi-Fi device too"
            isChecked = true
            setPadding(activity.dp(20), activity.dp(8), activity.dp(20), activity.dp(8))
        }
        AlertDialog.Builder(activity)
            .setTitle("Sign out?")
            .setMessage("Your bundles, payments and device history are retained.")
            .setNegativeButton("Cancel", null)
            .setView(removeWifi)
            .setPositiveButton("Sign out") { _, _ ->
                activity.work("Signing out…", {
                    // The auto-paused flag is set first, so it holds even if the requests below
                    // fail.
                    activity.prefs.edit().putBoolean("wifi-auto-paused", true).apply()
                    // Failures of revokeSavedIdentity are ignored so they cannot block signing
                    // out.
                    runCatching { NativeApi.revokeSavedIdentity() }
                    val token = activity.vault.get("token")
                    // With no access token there is nothing to log out on the server. A failed
                    // logout request becomes {"offline": true} instead of an error.
                    if (token.isEmpty()) JSONObject().put("ok", true) else runCatching {
                        // The checkbox is read when the request is built, after the user has
                        // confirmed the dialog.
                        NativeApi.request("/api/native/logout", token, JSONObject().put("disconnect_wifi", removeWifi.isChecked))
                    }.getOrNull() ?: JSONObject().put("offline", true)
                }, executeSecurely = true) { response ->
                    clear()
                    // Local data is cleared before leaving for the home route, so the next screen
                    // sees a signed-out vault.
                    activity.homeRoute()
                    if (response.optBoolean("offline")) {
                        activity.status.text = "Signed out of the app. Wi-Fi disconnection could not be confirmed."
                    }
                }
            }
            .show()
    }

    /**
     * Shows the terms acceptance page for a given policy version. Accepting calls link again with
     * acceptedTerms = true.
     */
    private fun consent(policyVersion: String) {
        activity.page("Wi-Fi terms", "consent")
        activity.card().also { card ->
            activity.title(card, "Make yourself at home", 22f)
            activity.caption(card, "Accept the Wi-Fi terms once to link your Lumen Account. Version $policyVersion")
            activity.menuItem(card, R.drawable.bi_shield_check, "Privacy notice") { legal("/privacy") }
            activity.menuItem(card, R.drawable.bi_info_circle, "Wi-Fi terms") { legal("/terms") }
            val consent = CheckBox(activity).apply {
                text = "I have read and accept the current Wi-Fi terms and privacy notice"
                setTextColor(activity.ink)
                textSize = 14f
            }
            card.addView(consent)
            activity.button(card, "Accept & continue") {
                // Without the tick only the status line changes; no request is sent.
                if (!consent.isChecked) {
                    activity.status.text = "Please accept the Wi-Fi terms and privacy notice."
                } else {
                    link(true, policyVersion)
                }
            }
        }
        // Set after the page is built, so legalMenu can offer a way back to this exact version
        // while acceptance is still pending.
        resumeConsent = { consent(policyVersion) }
    }

    /**
     * Builds two cards: one requests a reset code by email, the other submits the code with a new
     * password and signs in on success.
     */
    fun reset() {
        activity.page("Recover your account", "reset")
        // let returns the email field, so the second card can read the same field when the reset
        // is submitted.
        val email = activity.card().let { card ->
            activity.title(card, "Reset your password", 22f)
            activity.caption(card, "Enter your account email to receive a reset code.")
            // The saved login name is reused only if it contains '@'. A remembered phone number
            // leaves the field empty.
            val savedLogin = activity.prefs.getString("login-name", "").orEmpty()
            val email = activity.input(
                card,
                "Email *",
                savedLogin.takeIf { it.contains('@') }.orEmpty(),
            )
            email.inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            activity.button(card, "Send reset code") {
                if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email.text ?: "").matches()) {
                    email.error = "Enter a valid email"
                    return@button
                }
                activity.work("Requesting reset code…", {
                    NativeApi.identity("/auth/password/forgot", "", JSONObject().put("email", email.text.toString()))
                }, executeSecurely = true) { response ->
                    activity.status.text = response.optString("message", "If registered, a reset code has been sent.")
                }
            }
            email
        }
        activity.section("Have a code?")
        activity.card().also { card ->
            val code = activity.input(card, "Reset code *")
            val newPassword = password(card, "New password *")
            val confirm = password(card, "Confirm new password *")
            activity.button(card, "Reset & sign in") {
                if (code.text.isNullOrBlank()) {
                    code.error = "Enter the reset code"
                    return@button
                }
                if (newPassword.text.toString() != confirm.text.toString()) {
                    confirm.error = "Passwords must match"
                    return@button
                }
                activity.work("Resetting password…", {
                    // The email is read from the first card at tap time, so it must still match
                    // the address the code was sent to.
                    NativeApi.identity("/auth/password/reset", "", JSONObject().put("email", email.text.toString()).put("code", code.text.toString()).put("password", newPassword.text.toString()).put("password_confirmation", confirm.text.toString()))
                }, executeSecurely = true) { response ->
                    newPassword.text?.clear(); confirm.text?.clear(); code.text?.clear(); acceptIdentity(response)
                }
            }
        }
    }

    /**
     * Shows the account summary and menu. An identity token or an access token alone is enough to
     * open the page; with neither, sign-in is shown.
     */
    fun account() {
        if (activity.vault.get("identity").isEmpty() && activity.vault.get("token").isEmpty()) return signIn()
        activity.page("Your Lumen Account", "account")
        activity.refreshAction = { account() }
        activity.card().also { card ->
            val profile = runCatching { JSONObject(activity.vault.get("profile")) }.getOrDefault(JSONObject())
            activity.title(card, profile.optString("name", "Lumen member"), 23f)
            activity.caption(card, profile.optString("email", "Your shared Lumen identity"))
            activity.chip(card, "Lumen Account")
            // A fresh profile is fetched only with an identity token. The result replaces the
            // cached profile and redraws this card in place.
            if (activity.vault.get("identity").isNotEmpty()) {
                activity.work("Updating account…", {
                    NativeApi.identity("/identity/profile", activity.vault.get("identity"))
                }) { fresh ->
                    activity.vault.put("profile", fresh.toString())
                    card.removeAllViews()
                    activity.title(card, fresh.optString("name"), 23f)
                    activity.caption(card, fresh.optString("email"))
                    activity.chip(card, "Shared Lumen Account")
                }
            }
        }
        activity.card().also { card ->
            activity.menuItem(card, R.drawable.bi_person_circle, "Edit profile", "Update your name across Lumen") { profile() }
            activity.menuItem(card, R.drawable.bi_shield_check, "Password & security", "Change your Lumen password") { changePassword() }
            activity.menuItem(card, R.drawable.bi_bell, "Notifications", "Receipts, rewards and service messages") { notifications() }
            activity.menuItem(card, R.drawable.bi_sliders, "Preferences", "Make this app your own") { preferences() }
            activity.menuItem(card, R.drawable.bi_info_circle, "Terms & privacy") { legalMenu() }
        }
        activity.secondary(activity.body, "Sign out") { signOut() }
    }

    /**
     * Blanks more keys than an account switch in acceptIdentity does, including the identity
     * token, profile, auth-* values and referral card. Keys are set to "" rather than removed,
     * which readers here treat as absent through isEmpty.
     */
    private fun clear() {
        NativeApi.clearCachedAccount(); activity.clearPrivateDrafts(); listOf(
        "token", "identity", "profile", "identity-refresh", "identity-refresh-candidate",
        "identity-device-session",
            "payment-draft", "context", "auth-verifier", "auth-state", "auth-request",
            "wifi-customer-id", "selected-bundle", "return-order", "configuration-drafts",
            "referral-card", "referral-card-at",
        ).forEach { activity.vault.put(it, "") }
        NativeAlerts.cancel(activity)
    }

    /**
     * Edits the display name with a PATCH to the profile endpoint. The trimmed name must have at
     * least 2 characters.
     */
    private fun profile() {
        if (activity.vault.get("identity").isEmpty()) return signIn()
        activity.page("Edit profile", "profile")
        activity.card().also { card ->
            val profile = runCatching { JSONObject(activity.vault.get("profile")) }.getOrDefault(JSONObject())
            val name = activity.input(card, "Display name *", profile.optString("name"))
            activity.caption(card, "Changes apply to your shared Lumen Account.")
            activity.button(card, "Save name") {
                if (name.text.toString().trim().length < 2) {
                    name.error = "Enter at least 2 characters"
                } else {
                    activity.work("Saving profile…", {
                        NativeApi.identity("/identity/profile", activity.vault.get("identity"), JSONObject().put("name", name.text.toString().trim()), "PATCH")
                    }, executeSecurely = true) { fresh -> activity.vault.put("profile", fresh.toString()); account() }
                }
            }
        }
    }

    /**
     * Sends the current and new passwords. The response goes through acceptIdentity, so it must
     * carry a new identity token and the account is linked again afterwards.
     */
    private fun changePassword() {
        if (activity.vault.get("identity").isEmpty()) return signIn()
        activity.page("Account security", "password")
        activity.card().also { card ->
            val current = password(card, "Current password *")
            val newPassword = password(card, "New password *")
            val confirm = password(card, "Confirm new password *")
            activity.button(card, "Change password") {
                // Only checks that the two new passwords match; any other rules are left to the
                // server.
                if (newPassword.text.toString() != confirm.text.toString()) {
                    confirm.error = "Passwords must match"
                } else {
                    activity.work("Updating password…", {
                        NativeApi.identity("/auth/password/change", activity.vault.get("identity"), JSONObject().put("current_password", current.text.toString()).put("password", newPassword.text.toString()).put("password_confirmation", confirm.text.toString()))
                    }, executeSecurely = true) { response ->
                        current.text?.clear(); newPassword.text?.clear(); confirm.text?.clear(); acceptIdentity(response)
                    }
                }
            }
        }
    }

    /**
     * Shows one page of server notices, with pageNumber starting at 1. Marking a notice read
     * reloads the same page.
     */
    fun notifications(pageNumber: Int = 1) {
        // When productNotifications returns true it has taken over this screen, and nothing below
        // runs.
        if (activity.productNotifications()) return
        activity.page("Notifications", "notifications")
        activity.refreshAction = { notifications(pageNumber) }
        activity.menuItem(
            activity.card(), R.drawable.bi_sliders, "Alert preferences",
            "Phone alerts and message categories",
        ) { preferences() }
        // Without an access token only an empty state and a sign-in button are shown; no request
        // is made.
        if (activity.vault.get("token").isEmpty()) {
            activity.empty(activity.body, "Your updates, in one place", "Sign in for receipts, bundle alerts and rewards.", R.drawable.bi_bell)
            activity.button(activity.body, "Sign in") { signIn() }
            return
        }
        val content = activity.column(activity.body)
        // The loading placeholder is replaced by the results when the response arrives.
        val loading = activity.loading(content)
        activity.work("Loading notifications…", {
            NativeApi.request("/api/native/notices?page=$pageNumber", activity.vault.get("token"))
        }) { response ->
            content.removeView(loading)
            // getJSONArray throws if "items" is missing, so a response without it shows no list.
            val items = response.getJSONArray("items")
            if (items.length() == 0) {
                activity.empty(content, "You're all caught up", "New receipts and service updates will appear here.", R.drawable.bi_bell)
            }
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                activity.card(content).also { card ->
                    activity.chip(card, if (item.isNull("read_at")) "New · ${item.optString("kind")}" else item.optString("kind"))
                    activity.title(card, item.getString("subject"), 17f)
                    activity.caption(card, activity.date(item.getLong("created_at")))
                    activity.caption(card, item.getString("body"))
                    if (item.isNull("read_at")) {
                        activity.secondary(card, "Mark as read") {
                            activity.work("Updating notification…", {
                                NativeApi.request("/api/native/notice-read", activity.vault.get("token"), JSONObject().put("id", item.getString("id")))
                            }, executeSecurely = true) { notifications(pageNumber) }
                        }
                    }
                }
            }
            // Page 1 has no previous link. A next link appears only when the server sets "more",
            // so a page with "more" false ends the list.
            if (pageNumber > 1) activity.secondary(content, "Previous messages") { notifications(pageNumber - 1) }
            if (response.optBoolean("more")) activity.secondary(content, "Next messages") { notifications(pageNumber + 1) }
        }
    }

    /**
     * Builds the local settings. Each toggle writes its pref as soon as it is switched.
     * Server-side message settings are added only when signed in.
     */
    fun preferences() {
        activity.page("Preferences", "settings")
        activity.section("Appearance")
        activity.card().also { card ->
            activity.menuItem(card, R.drawable.bi_moon, "Theme", activity.prefs.getString("theme", activity.defaultTheme) ?: "system") {
                val values = arrayOf("system", "light", "dark")
                // indexOf returns -1 when the stored theme is not one of the three values, so no
                // item is pre-selected. Choosing saves the value and recreates the activity so it
                // takes effect.
                AlertDialog.Builder(activity).setTitle("Theme").setSingleChoiceItems(arrayOf("Follow device", "Light", "Dark"), values.indexOf(activity.prefs.getString("theme", activity.defaultTheme))) { dialog, choice -> activity.prefs.edit().putString("theme", values[choice]).apply(); dialog.dismiss(); activity.recreate() }.show()
            }
            activity.menuItem(card, R.drawable.bi_sliders, "Accent colour", activity.prefs.getString("accent", "blue") ?: "blue") {
                val values = arrayOf("blue", "green", "violet")
                // Works like the theme picker: an unknown stored accent selects nothing, and any
                // choice recreates the activity.
                AlertDialog.Builder(activity).setTitle("Accent colour").setSingleChoiceItems(arrayOf("Lumen blue", "Lumen green", "Violet"), values.indexOf(activity.prefs.getString("accent", "blue"))) { dialog, choice -> activity.prefs.edit().putString("accent", values[choice]).apply(); dialog.dismiss(); activity.recreate() }.show()
            }
            activity.toggle(card, "Compact cards", "Fit more useful information on screen", activity.prefs.getBoolean("compact", true)) { on -> activity.prefs.edit().putBoolean("compact", on).apply() }
            activity.toggle(card, "Contextual help", "Show tooltips for action icons", activity.prefs.getBoolean("help", true)) { on -> activity.prefs.edit().putBoolean("help", on).apply() }
            activity.toggle(card, "Reduce motion", "Disable page transition animations", activity.prefs.getBoolean("reduced-motion", false)) { on -> activity.prefs.edit().putBoolean("reduced-motion", on).apply() }
        }
        activity.section("Loading & alerts")
        activity.card().also { card ->
            activity.toggle(
                card,
                "Saved content",
                "Show cached lists first, then refresh in the background",
                activity.prefs.getBoolean("offline-cache", true),
            ) { on ->
                activity.prefs.edit().putBoolean("offline-cache", on).apply()
                // NativeApi is updated at once rather than on the next launch. Turning the option
                // off also discards content already cached.
                NativeApi.useSavedContent = on
                if (!on) NativeApi.clearCachedAccount()
            }
            // Devices that can install updates get the downloads screen; others get a check
            // against their installation channel.
            if (UpdateChannel.canInstall) {
                activity.menuItem(card, R.drawable.bi_download, "Downloads", "Progress and retained installers", activity::downloads)
            } else {
                activity.menuItem(card, R.drawable.bi_arrow_clockwise, "App updates", "Check your installation channel") {
                    activity.checkAppUpdate()
                }
            }
            activity.toggle(card, "Refresh while open", "Update your dashboard in the background", activity.prefs.getBoolean("auto-refresh", true)) { on -> activity.prefs.edit().putBoolean("auto-refresh", on).apply() }
            activity.toggle(card, "Phone notifications", "Periodic checks; delivery timing is controlled by Android", activity.prefs.getBoolean("notifications", false)) { on ->
                activity.prefs.edit().putBoolean("notifications", on).apply()
                // From API 33 posting notifications needs a runtime permission. It is requested
                // only when turning the option on and not already granted.
                if (on && Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) activity.requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 714)
                // Runs on both on and off, so NativeAlerts is rescheduled each time the pref
                // changes.
                NativeAlerts.schedule(activity)
            }
            activity.menuItem(card, R.drawable.bi_bell, "Android notification settings", "Permission, sound and lock-screen visibility") {
                activity.startActivity(
                    if (Build.VERSION.SDK_INT >= 26) {
                        Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    } else {
                        Intent(
                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            android.net.Uri.parse("package:${activity.packageName}"),
                        )
                    },
                )
            }
        }
        if (activity.vault.get("token").isNotEmpty()) serverPreferences()
        activity.section("About")
        activity.card().also { card ->
            activity.title(card, activity.getString(R.string.app_name), 18f)
            activity.caption(card, "Version 3.0.1")
            NativeSigner.own(activity, card)
            activity.executor.execute {
                val proof = runCatching { NativeApi.request("/api/app-store/apps/${UpdateChannel.appId}/signature?platform=android&build=27").optJSONObject("signature") }.getOrNull()
                activity.runOnUiThread { NativeSigner.badge(activity, card, proof) }
            }
            activity.menuItem(card, R.drawable.bi_shield_check, "Terms & privacy") { legalMenu() }
            activity.menuItem(card, R.drawable.bi_info_circle, "Open-source licences") {
                activity.page("Open-source licences", "licences")
                // Licence texts are read from bundled assets. The second licence is shown only for
                // the flavours listed in the set.
                activity.body.addView(activity.text(activity.assets.open("bootstrap-icons-LICENSE.txt").bufferedReader().use { it.readText() }, 12f))
                if (BuildConfig.FLAVOR in setOf("hotspot", "market")) activity.body.addView(activity.text(activity.assets.open("zxing-LICENSE.txt").bufferedReader().use { it.readText() }, 12f))
            }
        }
    }

    /**
     * Loads the server's message settings into toggles and a summary picker, edits a copy and
     * sends the whole copy back when saved.
     */
    private fun serverPreferences() {
        activity.section("Account messages")
        activity.card().also { card ->
            activity.work("Loading message preferences…", { NativeApi.request("/api/native/preferences", activity.vault.get("token")) }) { response ->
                val working = JSONObject(response.toString())
                // A toggle is on only when the value is exactly 1, and switching writes "1" or "0"
                // into the working copy.
                listOf("email_enabled" to "Email delivery", "receipts" to "Purchase receipts", "depletions" to "Bundle alerts", "rewards" to "Reward updates", "service" to "Service messages", "marketing" to "Offers and promotions", "grace" to "Email grace access").forEach { (key, label) -> activity.toggle(card, label, "", response.optInt(key) == 1) { on -> working.put(key, if (on) "1" else "0") } }
                // All seven keys are rewritten as "1" or "0" strings so that toggles the user
                // never touched are sent in the same format. For example, rewards = 1 becomes "1",
                // and a missing key gives optInt 0 and so "0".
                working.put("email_enabled", if (response.optInt("email_enabled") == 1) "1" else "0"); working.put("receipts", if (response.optInt("receipts") == 1) "1" else "0"); working.put("depletions", if (response.optInt("depletions") == 1) "1" else "0"); working.put("rewards", if (response.optInt("rewards") == 1) "1" else "0"); working.put("service", if (response.optInt("service") == 1) "1" else "0"); working.put("marketing", if (response.optInt("marketing") == 1) "1" else "0"); working.put("grace", if (response.optInt("grace") == 1) "1" else "0")
                val values = arrayOf("off", "daily", "weekly")
                // An unknown or missing "summary" gives index -1, which is clamped to 0,
                // "Summaries off".
                val selector = android.widget.Spinner(activity).apply { adapter = android.widget.ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, arrayOf("Summaries off", "Daily summary", "Weekly summary")); setSelection(values.indexOf(response.optString("summary", "off")).coerceAtLeast(0)) }
                card.addView(selector)
                activity.button(card, "Save message preferences") {
                    // The summary is read from the spinner only at save time.
                    working.put("summary", values[selector.selectedItemPosition])
                    // After saving, preferences is rebuilt, which reloads these settings from the
                    // server.
                    activity.work("Saving preferences…", { NativeApi.request("/api/native/preferences", activity.vault.get("token"), working) }, executeSecurely = true) { Toast.makeText(activity, "Preferences saved", Toast.LENGTH_SHORT).show(); preferences() }
                }
            }
        }
    }

    /**
     * Lists the policy documents. While a consent page is pending, it also offers a button back to
     * it.
     */
    fun legalMenu() {
        activity.page("Terms & privacy", "legal-menu")
        activity.card().also { card ->
            activity.menuItem(card, R.drawable.bi_shield_check, "Wi-Fi privacy notice") { legal("/privacy") }
            activity.menuItem(card, R.drawable.bi_info_circle, "Wi-Fi terms") { legal("/terms") }
            activity.menuItem(card, R.drawable.bi_shield_check, "Lumen platform privacy policy", "Open the full Lumen platform policy") {
                activity.external("https://lumen.example/privacy-policy")
            }
            activity.menuItem(card, R.drawable.bi_info_circle, "Lumen platform terms", "Open the full shared-account terms") {
                activity.external("https://lumen.example/terms-and-conditions")
            }
        }
        resumeConsent?.let { resume -> activity.button(activity.body, "Return to acceptance", resume) }
    }

    /**
     * Fetches a policy as HTML and shows it in a scrollable dialog. The title is "Privacy notice"
     * only for "/privacy"; every other path is titled as the Wi-Fi terms.
     */
    fun legal(path: String) {
        activity.work("Loading current policy…", { NativeApi.document(path) }) { html ->
            val view = activity.text("", 14f).apply {
                setPadding(activity.dp(18), activity.dp(12), activity.dp(18), activity.dp(12))
                // FROM_HTML_MODE_LEGACY turns the HTML into styled text, and LinkMovementMethod
                // makes its links tappable.
                text = android.text.Html.fromHtml(html, android.text.Html.FROM_HTML_MODE_LEGACY)
                movementMethod = android.text.method.LinkMovementMethod.getInstance()
            }
            val scroll = android.widget.ScrollView(activity).apply { addView(view) }
            AlertDialog.Builder(activity)
                .setTitle(if (path == "/privacy") "Privacy notice" else "Wi-Fi terms")
                .setView(scroll)
                .setPositiveButton("Close", null)
                .show()
        }
    }
}
