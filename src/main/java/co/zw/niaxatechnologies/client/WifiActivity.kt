/*
 * Drives the customer Wi-Fi activity. It draws each menu page, keeps a background captive-portal
 * login going, exchanges a browser sign-in for a token, and takes a purchase from quote to paid
 * order. Values that must outlive a page live in vault, and later steps read what earlier steps
 * stored there: the token, identity, network context, payment draft, return order and selected
 * bundle. Network work runs on executor and comes back through runOnUiThread or work callbacks,
 * while timers posted on handler capture generation and do nothing once it has changed. A network
 * callback keeps NativeApi.preferredNetwork on Wi-Fi and starts a fresh autoWifi on each new
 * network, and onResume repeats the login, the sign-in exchange and the open-order check.
 */
package co.zw.niaxatechnologies.client

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.net.CaptivePortal
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Wi-Fi customer screens. The main menu follows the account pattern:
 * My Wi-Fi, Bundles, Usage, Account and More.
 */
class WifiActivity : ReferenceActivity() {
    /**
     * Helpers built on first use and bound to this activity; qrJoin also receives its add-network
     * result through onActivityResult.
     */
    private val qrJoin by lazy { WifiQrJoin(this) }
    private val customerDesk by lazy { WifiCustomerScreens(this) }
    private val operations by lazy { WifiOperationsScreens(this) }
    /**
     * Id of the order on the order screen. order() compares it with the requested id to choose
     * between a full repaint and a status-card redraw, and onResume re-checks it.
     */
    private var currentOrder = ""
    /**
     * The pending 30-second balance refresh. scheduleBalances removes it before posting a new one,
     * so at most one is queued.
     */
    private var balanceTimer: Runnable? = null
    /**
     * The pending 8-second order poll, removed at the start of every order() call.
     */
    private var orderTimer: Runnable? = null
    /**
     * Set while refreshBalances has a read in flight, so a timer tick or a prefetched update
     * arriving meanwhile returns at once.
     */
    private var balanceReading = false
    /**
     * Number of balance pages the user has expanded on home. refreshBalances re-reads pages 2 up
     * to this count, and home() resets it to 1.
     */
    private var ownedPages = 1
    /**
     * True while a token exchange runs, so onNewIntent, onResume and the 3-second poll cannot
     * start a second one.
     */
    private var exchanging = false
    /**
     * Counts not-ready results in connect; a manual connect resets it and automatic retries stop
     * once it reaches 15.
     */
    private var connectAttempts = 0
    /**
     * Time in milliseconds of the last autoWifi attempt, used to keep attempts at least 2.5
     * seconds apart.
     */
    private var autoAttemptAt = 0L
    /**
     * Set while a background captive check runs. It is volatile because the executor thread clears
     * it and the main thread reads it.
     */
    @Volatile private var autoConnecting = false
    /**
     * Background attempts since the last reset; autoWifi refuses further attempts at 10 until a
     * caller passes reset = true.
     */
    private var autoTries = 0
    /**
     * Raised by every refreshOperationScope call, so only the newest answer may change the admin
     * shortcut.
     */
    private var scopeSequence = 0
    /**
     * Last known admin access. It is read when a page builds the shortcut card, and is volatile
     * because it is shared between threads.
     */
    @Volatile private var operationsAvailable = false
    /**
     * Makes the home page jump to the operations menu at most once per activity instance.
     */
    private var adminLandingShown = false
    /**
     * The registered Wi-Fi callback, kept so onDestroy can unregister it.
     */
    private var wifiCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Bytes waiting for the save-location picker. They are held from saveDocument until
     * onActivityResult, then cleared whatever the outcome.
     */
    private var pendingDocument: ByteArray? = null
    /**
     * True while a stored identity is used to get a new token after an unauthorized response. A
     * second unauthorized response during that resume clears the identity and forces a full
     * sign-in.
     */
    private var resumingIdentity = false
    /**
     * When true, the next home load that draws the page starts one background Wi-Fi login and
     * clears the flag.
     */
    private var connectAfterSignIn = false

    /** Shows the admin shortcut only when the signed-in identity has operations access. */
    private fun refreshOperationScope() {
        // An empty identity hides the shortcut at once, with no network call.
        val session = vault.get("identity")
        // Request number captured before the background call and compared with scopeSequence when
        // the answer returns.
        val request = ++scopeSequence
        if (session.isEmpty()) {
            operationsAvailable = false
            body.findViewWithTag<View>("wifi-ops-shortcut")?.visibility = View.GONE
            return
        }
        // The check runs off the main thread and any failure counts as no access. Access is
        // granted when the payload marks platform or owner, or lists at least one action.
        executor.execute {
            val visible = runCatching {
                val payload = NativeApi.request("/api/native/operations/me", session)
                payload.optBoolean("platform") || payload.optBoolean("owner") || (payload.optJSONArray("actions")?.length() ?: 0) > 0
            }.getOrDefault(false)
            runOnUiThread {
                // Drops the answer if a newer check started or the identity changed in the
                // meantime, for example a sign-out during the call.
                if (request == scopeSequence && session == vault.get("identity")) {
                    operationsAvailable = visible
                    body.findViewWithTag<View>("wifi-ops-shortcut")?.visibility =
                        if (visible) View.VISIBLE else View.GONE
                }
            }
        }
    }

    /** Reconnects after a QR join, then resumes or starts sign-in when no token is stored. */
    fun resumeQrConnection() {
        // The reset restarts the attempt count for the joined network. autoWifi returns at once
        // when no token is stored, so the sign-in branch below covers that case.
        autoWifi(reset = true)
        if (token().isEmpty()) {
            // A stored identity can be resumed without a full sign-in; otherwise sign-in starts
            // from the beginning.
            if (vault.get("identity").isNotEmpty()) account.resumeWifi() else account.signIn()
        }
    }

    /**
     * Asks the gateway whether this Wi-Fi is captive and, if so, logs in in the background.
     * Attempts are spaced and limited, with a short retry while the gateway is not ready.
     */
    private fun autoWifi(reset: Boolean = false) {
        // Without a token there is no account to log in with.
        if (token().isEmpty()) return
        // Skips when the user paused auto-login, when no Wi-Fi network is present, or when an
        // attempt is already running.
        if (prefs.getBoolean("wifi-auto-paused", false) || NativeApi.wifiNetwork(this) == null || autoConnecting) return
        if (reset) autoTries = 0
        // Throttle of one attempt per 2.5 seconds and 10 attempts per reset. After the tenth
        // not-ready result, the 3-second retry returns here until some caller passes reset = true.
        if (System.currentTimeMillis() - autoAttemptAt < 2500 || autoTries >= 10) return
        autoAttemptAt = System.currentTimeMillis()
        // Flag and counter are set on the calling thread before work is queued, so a call arriving
        // before the executor starts is turned away.
        autoConnecting = true
        autoTries++
        executor.execute {
            var retry = false
            try {
                retry = try {
                    // The gateway says whether the network is captive and returns a client
                    // context, which is stored for later connect calls.
                    val state = NativeApi.captive(this)
                    vault.put("context", state.getJSONObject("context").toString())
                    // On a non-captive network the system's captive-portal notice is dismissed, if
                    // this launch carried one.
                    if (!state.getBoolean("captive")) runOnUiThread {
                        intent.getParcelableExtra<CaptivePortal?>(ConnectivityManager.EXTRA_CAPTIVE_PORTAL)
                            ?.reportCaptivePortalDismissed()
                    }
                    // On a captive network the server is asked to connect. When it answers ready,
                    // the app logs in at the router and dismisses the portal. A not-ready answer
                    // or any exception sets retry.
                    if (state.getBoolean("captive")) {
                        val connected = NativeApi.request(
                            "/api/native/connect",
                            vault.get("token"),
                            JSONObject().put("context", state.getJSONObject("context")),
                        )
                        if (connected.optBoolean("ready")) {
                            NativeApi.routerLogin(this, connected.getJSONObject("login"))
                            runOnUiThread { intent.getParcelableExtra<CaptivePortal?>(ConnectivityManager.EXTRA_CAPTIVE_PORTAL)?.reportCaptivePortalDismissed() }
                            false
                        } else true
                    } else false
                } catch (error: Exception) {
                    true
                }
                // Only after a pass with no retry, a saved referral card id of 48 lowercase hex
                // characters is sent once and then cleared. If the send throws, the error is
                // ignored and the card stays saved for the next pass.
                if (!retry) try {
                    val saved = vault.get("referral-card")
                    if (saved.matches(Regex("[a-f0-9]{48}"))) {
                        NativeApi.request("/api/native/sharing-scan", vault.get("token"), JSONObject().put("id", saved))
                        vault.put("referral-card", "")
                        vault.put("referral-card-at", "")
                    }
                } catch (error: Exception) {
                }
            } finally {
                // Cleared in finally, so a failed attempt cannot block later calls.
                autoConnecting = false
                /* Retry shortly while the gateway is unreachable or not ready yet. */
                if (retry) handler.postDelayed({ if (!isFinishing) autoWifi() }, 3000)
            }
        }
    }

    /**
     * Registers a callback for Wi-Fi networks that keeps NativeApi.preferredNetwork on a usable
     * Wi-Fi network and schedules a fresh autoWifi attempt 750 ms after each network appears.
     */
    private fun watchWifi() {
        val manager = getSystemService(ConnectivityManager::class.java)
        wifiCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                NativeApi.preferredNetwork = network
                // The callback runs off the main thread, so the delayed attempt is posted from the
                // UI thread. The reset gives the new network its own set of 10 attempts.
                runOnUiThread { handler.postDelayed({ autoWifi(reset = true) }, 750) }
            }

            override fun onLost(network: Network) {
                // Only when the lost network was the preferred one does the preference fall back
                // to whatever Wi-Fi network remains.
                if (NativeApi.preferredNetwork == network) NativeApi.preferredNetwork = NativeApi.wifiNetwork(this@WifiActivity)
            }

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) {
                // A network that carries Wi-Fi but is not a VPN becomes the preferred route.
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) NativeApi.preferredNetwork = network
            }
        }
        manager.registerNetworkCallback(
            NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
            wifiCallback!!,
        )
    }

    override fun onDestroy() {
        val callback = wifiCallback
        // Unregistering is wrapped so that an error cannot skip super.onDestroy.
        if (callback != null) runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(callback) }
        wifiCallback = null
        super.onDestroy()
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Selects the current Wi-Fi network before the watcher starts, so calls made during the
        // first page load already have a route.
        NativeApi.preferredNetwork = NativeApi.wifiNetwork(this)
        watchWifi()
        // A signed-in user who opens the app on Wi-Fi gets one background connect after home
        // loads.
        connectAfterSignIn = token().isNotEmpty() && NativeApi.preferredNetwork != null
        home()
        // Intent handling runs after home(), so a deep link or a payment return can replace the
        // first page.
        readIntent(intent)
        if (intent.getBooleanExtra("open-notifications", false)) account.notifications()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so later reads of intent, such as the captive-portal extra used to dismiss the
        // notice, see the newest launch.
        setIntent(intent)
        readIntent(intent)
        if (intent.getBooleanExtra("open-notifications", false)) account.notifications()
        // A return from the browser sign-in finishes the token exchange, but only while the
        // activity is in front; otherwise onResume does it.
        if (foreground) finishSignIn()
    }

    /**
     * Bottom menu entries in display order, each mapped to the page it opens.
     */
    override fun navigation() = listOf(
        "My Wi-Fi" to { home() },
        "Bundles" to { bundles() },
        "Usage" to { usage() },
        "Account" to { account.account() },
        "More" to { more() },
    )

    override fun more() {
        page("Wi-Fi services", "more")
        WifiVisual.heading(this, body, "Your Wi-Fi toolkit.", "Account services and network controls in one place.")
        card().apply {
            menuItem(this, R.drawable.bi_wifi, "Bundle history", "Current, depleted and expired allowances") { customerDesk.bundleHistory() }
            menuItem(this, R.drawable.bi_phone, "Devices", "Names, live sessions and device history") { customerDesk.devices() }
            menuItem(this, R.drawable.bi_credit_card, "Payments & receipts", "Track purchases, approvals and signed receipts") { payments() }
            menuItem(this, R.drawable.bi_link_45deg, "Wi-Fi QR cards", "Connect, refer, preview and print") { customerDesk.sharing() }
            menuItem(this, R.drawable.bi_link_45deg, "Transfer data", "Share part of a usable bundle") { customerDesk.transfers() }
            menuItem(this, R.drawable.bi_bar_chart, "Access statistics", "Users, devices, bundles and observed sites") { customerDesk.menu() }
        }
        card().apply {
            menuItem(this, R.drawable.bi_bookmark, "Rewards & invitations", "Credits earned when friends purchase") { customerDesk.rewards() }
            menuItem(this, R.drawable.bi_person_circle, "Invite a friend") { customerDesk.invites() }
            menuItem(this, R.drawable.bi_chat_square_text, "Feedback & ratings") { customerDesk.community() }
            menuItem(this, R.drawable.bi_bell, "Notifications", "Receipts, warnings and channel preferences") { account.notifications() }
            menuItem(this, R.drawable.bi_chat_square_text, "WhatsApp", "Verify your number and manage message consent") { customerDesk.contact() }
        }
        card().apply {
            menuItem(this, R.drawable.bi_sliders, "Preferences", "Appearance, accessibility and background updates") { settings() }
            menuItem(this, R.drawable.bi_app_indicator, "Lumo App Store") { openStore() }
            menuItem(this, R.drawable.bi_arrow_clockwise, "Check for updates") { checkAppUpdate() }
        }
        // Added last and hidden until refreshOperationScope reports access.
        operationsShortcut(body)
    }

    /**
     * Builds the admin card with a tag, so refreshOperationScope can find it and toggle it later.
     * Its first visibility comes from the last known access.
     */
    private fun operationsShortcut(parent: LinearLayout) {
        card(parent).apply {
            tag = "wifi-ops-shortcut"
            visibility = if (operationsAvailable) View.VISIBLE else View.GONE
            menuItem(this, R.drawable.bi_gear, "Admin & site controls", "Live connections, customers, bundles and scoped operations") { operations.menu() }
        }
    }

    override fun feedbackAction(): () -> Unit = { customerDesk.feedback() }

    /**
     * Runs on an unauthorized response. The token is dropped, then one attempt resumes from the
     * stored identity. If that attempt also ends unauthorized, the identity is wiped and a full
     * sign-in starts. nativeSignedIn clears the flag after a success.
     */
    override fun unauthorized() {
        vault.put("token", "")
        if (!resumingIdentity && vault.get("identity").isNotEmpty()) {
            resumingIdentity = true
            account.resumeWifi()
        } else {
            resumingIdentity = false
            vault.put("identity", "")
            account.signIn()
        }
    }

    private fun openStore() {
        // Opens the installed store app when the package manager can launch it; otherwise the
        // store's web page opens.
        packageManager.getLaunchIntentForPackage("co.zw.niaxatechnologies.store")?.let { startActivity(it); return }
        external("https://apps.example/app-store?id=lumo-store")
    }

    private fun token() = vault.get("token")

    /** Handles captive-portal launches and trusted hotspot deep links. */
    private fun readIntent(intent: Intent?) {
        // A system captive-portal launch is handled first. Any deep-link data on the same intent
        // is still checked below.
        when {
            intent != null && intent.action == ConnectivityManager.ACTION_CAPTIVE_PORTAL_SIGN_IN -> {
                /* Prefer the captive network when it is Wi-Fi, then try a background login. */
                intent.getParcelableExtra<Network?>(ConnectivityManager.EXTRA_NETWORK)
                    ?.takeIf { getSystemService(ConnectivityManager::class.java).getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
                    ?.let { NativeApi.preferredNetwork = it }
                autoWifi(reset = true)
            }
        }
        // Deep links are accepted only over https on the expected host, with no user info and with
        // the default port or 443; anything else is ignored.
        val data = intent?.data ?: return
        if (data.scheme != "https" ||
            data.host != "hotspot.example" ||
            data.userInfo != null ||
            data.port !in intArrayOf(-1, 443)
        ) return
        // QR join links go to qrJoin and nothing else.
        if (data.path == "/join") { qrJoin.open(data); return }
        /* Payment return links resume the order, after sign-in when no token is stored. */
        val paymentOrder = NativePolicy.paymentOrder(data.toString())
        if (paymentOrder != null) {
            if (token().isEmpty()) {
                // The order id is kept; nativeSignedIn or finishSignIn reopens it once a token
                // exists.
                vault.put("return-order", paymentOrder)
                home()
            } else order(paymentOrder, true)
            return
        }
        if (data.path in listOf("/portal", "/start")) {
            // A positive numeric buy parameter opens the quote for that plan and stops. For
            // example, buy=12 quotes plan_id=12, while buy=0 or buy=abc falls through.
            data.getQueryParameter("buy")?.toLongOrNull()?.takeIf { it > 0 }?.let {
                quote("plan_id=$it")
                return
            }
            // A portal link without both mac and ip is ignored.
            val mac = data.getQueryParameter("mac") ?: return
            val ip = data.getQueryParameter("ip") ?: return
            // Only a colon-separated six-pair hex MAC and a 7 to 15 character run of digits and
            // dots are stored as the context. The router id defaults to 0 when it is missing or
            // not a number.
            if (mac.matches(Regex("(?:[A-Fa-f0-9]{2}:){5}[A-Fa-f0-9]{2}")) && ip.matches(Regex("[0-9.]{7,15}"))) {
                vault.put("context", JSONObject().put("mac", mac).put("ip", ip)
                    .put("router_id", data.getQueryParameter("router")?.toIntOrNull() ?: 0).toString())
            }
        }
        // A sign-in return finishes only when both its state and its request match the values
        // saved before the browser opened.
        if (data.path == "/native/return" && data.getQueryParameter("state") == vault.get("auth-state") && data.getQueryParameter("request") == vault.get("auth-request")) finishSignIn()
    }

    /**
     * Returns true when a token exists; otherwise it opens sign-in and returns false so the caller
     * stops building its page.
     */
    private fun requireSignIn(): Boolean {
        if (token().isNotEmpty()) return true
        account.signIn()
        return false
    }

    /**
     * Runs after sign-in succeeds. It clears the resume state, rechecks admin access, unpauses
     * auto-login and retries it, then reopens whatever the user was doing.
     */
    override fun nativeSignedIn() {
        resumingIdentity = false
        refreshOperationScope()
        prefs.edit().putBoolean("wifi-auto-paused", false).apply()
        autoWifi(reset = true)
        // Each pending target is read and cleared at once, so it is used at most once.
        val selected = vault.get("selected-bundle")
        vault.put("selected-bundle", "")
        val returnOrder = vault.get("return-order")
        vault.put("return-order", "")
        when {
            // A return order of 32 lowercase hex characters comes before a selected bundle. With
            // neither, home loads and then connects once.
            returnOrder.matches(Regex("[a-f0-9]{32}")) -> order(returnOrder, true)
            selected.isNotEmpty() -> quote(selected)
            else -> {
                connectAfterSignIn = true
                home()
            }
        }
    }

    /**
     * Builds My Wi-Fi. Signed-out users get a landing page. Signed-in users get the account
     * overview, owned bundles with paging, future bundles, pending purchases, the catalogue and
     * account links.
     */
    internal fun home(pageNumber: Int = 1) {
        // Pages of owned bundles expanded earlier are forgotten on each rebuild.
        ownedPages = 1
        page("My Wi-Fi", "home")
        // Until the page has data, refresh rebuilds the whole page; after the first draw it is
        // switched to an in-place balance refresh.
        refreshAction = { home(pageNumber) }
        if (token().isEmpty()) {
            WifiVisual.heading(this, body, "A little connection.\nMore possibilities.", "Your Lumo Account keeps Wi-Fi, bundles and receipts together.")
            card().apply {
                addView(icon(R.drawable.bi_wifi, "Lumo Wi-Fi", contentAccent, 30))
                val actions = row(this)
                button(actions, "Sign in") { account.signIn() }
                secondary(actions, "Explore bundles") { bundles() }
            }
            section("Make yourself at home")
            card().apply {
                menuItem(this, R.drawable.bi_grid, "Explore bundles", "A little data or a whole lot of possibility") { bundles() }
                menuItem(this, R.drawable.bi_person_circle, "Create a Lumo Account", "One identity across your Lumo apps") { account.signup() }
                menuItem(this, R.drawable.bi_router, "Connect to Wi-Fi", "Choose your hotspot in Android settings") {
                    startActivity(Intent(android.provider.Settings.ACTION_WIFI_SETTINGS))
                }
            }
            section("Your Lumo space")
            card().apply {
                menuItem(this, R.drawable.bi_sliders, "Preferences", "Colours, theme and phone alerts") { account.preferences() }
                menuItem(this, R.drawable.bi_app_indicator, "Lumo App Store", "Explore the Lumo family") { openStore() }
            }
            return
        }
        val loading = loading(body)
        var loaded = false
        // cachedWork gets a saved snapshot and a live request, and the callback is written to run
        // more than once. Snapshots have admin_available forced off, so a cached page cannot open
        // the admin menu.
        cachedWork(
            "Updating your Wi-Fi…",
            { NativeApi.snapshot("/api/native/me?page=$pageNumber", token())?.apply { put("admin_available", false) } },
            { NativeApi.request("/api/native/me?page=$pageNumber", token()) },
        ) { data ->
            if (data.optBoolean("admin_available") && !adminLandingShown && !data.optBoolean("_snapshot")) {
                adminLandingShown = true
                autoWifi(reset = true)
                operations.menu()
                return@cachedWork
            }
            if (loaded) {
                /* Later responses update the balances in place instead of repainting the page. */
                refreshBalances(data, pageNumber, data)
                return@cachedWork
            }
            // The first answer draws the page and removes the loading view.
            loaded = true
            body.removeView(loading)
            if (data.optBoolean("admin_available") && !adminLandingShown) {
                adminLandingShown = true
                autoWifi(reset = true)
                operations.menu()
                return@cachedWork
            }
            // The customer id is saved to vault whenever the answer includes one.
            if (data.optString("id").isNotEmpty()) vault.put("wifi-customer-id", data.getString("id"))
            WifiVisual.overview(
                this,
                body,
                data,
                { connect() },
                { customerDesk.devices() },
                { customerDesk.receipts() },
                { usage() },
            )
            operationsShortcut(body)
            if (data.optBoolean("blocked")) empty(
                body,
                "Access needs attention",
                "Contact your Wi-Fi operator to review the account block.",
                R.drawable.bi_shield_check,
            )
            section("My bundles", "Your existing allowance comes first")
            val balances = data.getJSONObject("balances")
            val balanceItems = balances.getJSONArray("items")
            // The one-time connect requested by onCreate or nativeSignedIn.
            if (connectAfterSignIn) {
                connectAfterSignIn = false
                autoWifi(reset = true)
            }
            if (balanceItems.length() == 0) empty(
                body,
                "Ready for your next connection?",
                "Choose a bundle below to get started.",
                R.drawable.bi_wifi,
            )
            // Summary such as 5 of 12 bundles: the items on this page against the server's total
            // count.
            val ownedSummary = text("${balanceItems.length()} of ${balances.optInt("count")} bundles", 13f, muted)
            body.addView(ownedSummary)
            val ownedItems = column(body).apply { tag = "home-owned" }
            // Refs already drawn. A bundle repeated on a later page is skipped, so a list that
            // shifts between pages cannot show it twice.
            val rendered = mutableSetOf<String>()
            fun appendOwned(items: JSONArray) {
                for (index in 0 until items.length()) {
                    val item = items.getJSONObject(index)
                    if (rendered.add(item.getString("ref"))) ownedBundle(ownedItems, item)
                }
            }
            appendOwned(balanceItems)
            val showOwned = secondary(body, "Show more of my bundles") {}
            showOwned.visibility = if (balances.optBoolean("more")) View.VISIBLE else View.GONE
            // Fetches the next page, appends unseen bundles and raises ownedPages so
            // refreshBalances re-reads that page. The summary then counts every drawn bundle, for
            // example 10 of 12.
            showOwned.setOnClickListener {
                val next = ownedPages + 1
                work("Loading more of your bundles…", { NativeApi.request("/api/native/me?page=$next", token()) }) {
                    ownedPages = next
                    val newBalances = it.getJSONObject("balances")
                    val newItems = newBalances.getJSONArray("items")
                    appendOwned(newItems)
                    ownedSummary.text = "${rendered.size} of ${newBalances.optInt("count")} bundles"
                    showOwned.visibility = if (newBalances.optBoolean("more")) View.VISIBLE else View.GONE
                }
            }
            // The future bundles section appears only when the list is not empty. Each entry shows
            // its state, any last error and its start date.
            data.optJSONObject("scheduled")?.optJSONArray("items")?.takeIf { it.length() > 0 }?.let { future ->
                section("Future bundles")
                for (index in 0 until future.length()) future.getJSONObject(index).let { scheduled ->
                    card().apply {
                        title(this, scheduled.getString("name"), 17f)
                        chip(this, scheduled.getString("state").replaceFirstChar { it.uppercase() })
                        if (!scheduled.isNull("last_error")) caption(this, scheduled.getString("last_error"))
                        caption(this, "Starts ${date(scheduled.getLong("starts_at"))}")
                    }
                }
                caption(body, "Future bundles activate automatically at their start time.")
            }
            // Unfinished purchases reopen their order screen.
            val pending = data.getJSONArray("pending")
            if (pending.length() > 0) {
                section("Continue a purchase")
                card().apply {
                    for (index in 0 until pending.length()) pending.getJSONObject(index).let {
                        menuItem(this, R.drawable.bi_credit_card, it.optString("name"), it.optString("status")) { order(it.getString("id")) }
                    }
                }
            }
            section("All bundles", "Choose another bundle without leaving My Wi-Fi")
            bundleCatalog(body)
            section("Your account")
            card().apply {
                menuItem(this, R.drawable.bi_plus_circle, "Add another bundle", "Your current bundles remain available") { bundles() }
                menuItem(this, R.drawable.bi_bar_chart, "Explore your usage", "Daily activity and connection history") { usage() }
                menuItem(this, R.drawable.bi_person_circle, "Lumo Account", "Profile, preferences and security") { account.account() }
            }
            // From here on, refresh updates the balances instead of rebuilding the page.
            refreshAction = { refreshBalances(data, pageNumber) }
            scheduleBalances(data, pageNumber)
        }
    }

    /**
     * reuse is passed through when refreshBalances rebinds existing cards.
     */
    private fun ownedBundle(parent: LinearLayout, item: JSONObject, reuse: Boolean = false) {
        WifiVisual.owned(this, parent, item, reuse) { customerDesk.bundle(item) }
    }

    /**
     * Queues one balance refresh 30 seconds out, unless auto-refresh is off. The tick acts only if
     * the activity is in front, the generation is unchanged and home is still showing.
     */
    private fun scheduleBalances(previous: JSONObject, pageNumber: Int) {
        balanceTimer?.let(handler::removeCallbacks)
        if (!prefs.getBoolean("auto-refresh", true)) return
        val start = generation
        val timer = Runnable {
            if (foreground && start == generation && screen == "home") refreshBalances(previous, pageNumber)
        }
        balanceTimer = timer
        handler.postDelayed(timer, 30_000)
    }

    /**
     * Rereads balances off the main thread, updates the metrics and owned-bundle cards in place,
     * and then schedules the next tick. With prefetched data, such as a later cachedWork answer,
     * the first page is not fetched again.
     */
    private fun refreshBalances(previous: JSONObject, pageNumber: Int, prefetched: JSONObject? = null) {
        if (balanceReading) return
        balanceReading = true
        val start = generation
        executor.execute {
            try {
                val data = prefetched ?: NativeApi.request("/api/native/me?page=1", token())
                val items = data.getJSONObject("balances").getJSONArray("items")
                var more = data.getJSONObject("balances").optBoolean("more")
                var nextPage = 2
                // Pages 2 through ownedPages are appended to the first page's items, so the list
                // matches what the user expanded. For example, ownedPages = 3 fetches pages 2 and
                // 3 while more stays true. The loop stops if the generation changes.
                while (more && nextPage <= ownedPages && generation == start) {
                    val nextBalances = NativeApi.request("/api/native/me?page=$nextPage", token()).getJSONObject("balances")
                    val nextItems = nextBalances.getJSONArray("items")
                    for (index in 0 until nextItems.length()) items.put(nextItems.getJSONObject(index))
                    more = nextBalances.optBoolean("more")
                    nextPage++
                }
                runOnUiThread {
                    // The answer is discarded if the user left or the page changed.
                    if (!foreground || generation != start) return@runOnUiThread
                    for ((label, value) in listOf(
                        "Live sessions" to data.optInt("connected").toString(),
                        "Device limit" to data.optInt("device_limit").toString(),
                        "Wi-Fi credits" to "%.2f".format(Locale.ROOT, data.optDouble("credits")),
                    )) body.findViewWithTag<TextView>("metric:$label")?.text = value
                    body.findViewWithTag<LinearLayout>("home-owned")?.let { owned ->
                        bindCards(owned, items, { it.getString("ref") }) { box, item -> ownedBundle(box, item, true) }
                    }
                    // Offline data shows a note; a live answer clears the status line.
                    status.text = if (data.optBoolean("_offline")) "Saved balances · connect to refresh" else ""
                    scheduleBalances(data, pageNumber)
                }
            } catch (error: Exception) {
                // On failure the shown data stays, and the next tick is scheduled with the
                // previous data.
                runOnUiThread {
                    if (generation != start) return@runOnUiThread
                    status.text = "Saved balances shown · refresh when connected."
                    scheduleBalances(previous, pageNumber)
                }
            } finally {
                // Cleared in finally, so one failure does not stop later refreshes.
                balanceReading = false
            }
        }
    }

    private fun signIn() { account.signIn() }

    /** Exchanges a browser sign-in for an access token, polling while approval is pending. */
    private fun finishSignIn() {
        // Runs only when a browser request is pending, no token is stored and no exchange is
        // already running.
        if (exchanging || vault.get("auth-request").isEmpty() || token().isNotEmpty()) return
        exchanging = true
        executor.execute {
            try {
                // The exchange sends the saved request and verifier, with the package name as
                // client id and no bearer token.
                val result = NativeApi.request(
                    "/api/native/auth/exchange", "",
                    JSONObject().put("request", vault.get("auth-request"))
                        .put("verifier", vault.get("auth-verifier")).put("client_id", packageName),
                )
                // While approval is pending it polls every 3 seconds, and only while in front;
                // onResume starts it again after a return.
                if (result.optBoolean("pending")) runOnUiThread {
                    if (foreground) {
                        status.text = "Approve sign-in in your browser, then return here."
                        handler.postDelayed({ finishSignIn() }, 3000)
                    }
                } else {
                    // Success stores the token and clears the one-time sign-in values, so the
                    // exchange cannot repeat.
                    vault.put("token", result.getString("access_token"))
                    listOf("auth-verifier", "auth-state", "auth-request").forEach { vault.put(it, "") }
                    runOnUiThread {
                        val selected = vault.get("selected-bundle")
                        vault.put("selected-bundle", "")
                        val returnOrder = vault.get("return-order")
                        vault.put("return-order", "")
                        // Resumes in the same order as nativeSignedIn: a valid return order, then
                        // a selected bundle, else home plus a connect when a network context is
                        // known.
                        when {
                            returnOrder.matches(Regex("[a-f0-9]{32}")) -> order(returnOrder, true)
                            selected.isNotEmpty() -> quote(selected)
                            else -> {
                                home()
                                if (vault.get("context").isNotEmpty()) connect()
                            }
                        }
                    }
                }
            } catch (error: Exception) {
                runOnUiThread { if (!isFinishing) status.text = error.message ?: "Sign-in could not finish. Retry." }
                // Status 410 clears the pending sign-in values, so later calls skip the exchange.
                // Other errors keep them for another try.
                if ((error as? ApiFailure)?.status == 410) listOf("auth-verifier", "auth-state", "auth-request")
                    .forEach { vault.put(it, "") }
            } finally {
                exchanging = false
            }
        }
    }

    /**
     * Shows the catalogue on its own page; signed-in users also get a link back to their current
     * bundles.
     */
    internal fun bundles(pageNumber: Int = 1, query: String = "") {
        page("All bundles", "bundles")
        refreshAction = { bundles(1, query) }
        card().apply {
            title(this, "Choose your next bundle", 20f)
            caption(this, "Prices in USD. Pay in your preferred currency at checkout.")
            if (token().isNotEmpty()) secondary(this, "My current bundles") { home() }
        }
        bundleCatalog(body, query)
    }

    /**
     * A bundle picked from the catalogue goes to quote; the custom option opens customBundles.
     */
    private fun bundleCatalog(parent: LinearLayout, query: String = "") {
        WifiCatalogue(
            this,
            { quote(it) },
            { customBundles() },
        ).show(parent, query)
    }

    /**
     * Lists custom rate rules, with the megabyte and day fields prefilled from each rule's
     * minimums (10 MB and 1 day when unset). Calculate passes the encoded entries to quote.
     */
    private fun customBundles(pageNumber: Int = 1) {
        page("Custom bundle", "custom")
        WifiVisual.steps(this, body, 0)
        work("Loading rates…", { NativeApi.request("/api/native/custom-rules?page=$pageNumber") }) { data ->
            val rules = data.getJSONArray("items")
            if (rules.length() == 0) body.addView(text("Custom rates are not available yet."))
            for (index in 0 until rules.length()) rules.getJSONObject(index).let { rule ->
                card().apply {
                    addView(text(rule.getString("name"), 19f))
                    val settings = rule.getJSONObject("settings")
                    addView(text(rule.optString("access_label"), 14f))
                    val megabytes = input(this, "MB *", settings.optInt("min_mb", 10).toString(), true)
                    val days = input(this, "Validity in days *", settings.optInt("min_days", 1).toString(), true)
                    button(this, "Calculate price") {
                        // For example, rule 4 with 500 MB for 7 days quotes
                        // rule_id=4&mb=500&days=7.
                        quote("rule_id=${rule.getInt("id")}&mb=${NativeApi.encode(megabytes.text.toString())}&days=${NativeApi.encode(days.text.toString())}")
                    }
                }
            }
            if (data.optBoolean("more")) button(body, "Next rates") { customBundles(pageNumber + 1) }
        }
    }

    private fun quote(selection: String) {
        // Without a token the selection is saved and sign-in starts; nativeSignedIn or
        // finishSignIn reopens it.
        if (token().isEmpty()) {
            vault.put("selected-bundle", selection)
            account.signIn()
            return
        }
        // A stored payment draft blocks new quotes and sends the user to payments, where the same
        // request can be resent.
        if (vault.get("payment-draft").isNotEmpty()) return payments()
        page("Review & pay", "quote")
        WifiVisual.steps(this, body, 1)
        // The checkout can quote again with a chosen minutes value. Any earlier minutes part is
        // cut off and the new one is appended, so plan_id=3&minutes=30 becomes
        // plan_id=3&minutes=60.
        work("Calculating exact price…", { NativeApi.request("/api/native/quote?$selection", token()) }) { quoteData ->
            WifiCheckout(this).show(
                quoteData,
                { minutes -> quote("${selection.substringBefore("&minutes=")}&minutes=${NativeApi.encode(minutes)}") },
                { option, phone, payer ->
                    if (vault.get("payment-draft").isNotEmpty()) payments() else {
                        // A random request_key is made once and saved with the draft before
                        // sending, so a resent draft carries the same key.
                        val payload = JSONObject().put("plan_id", quoteData.getInt("plan_id"))
                            .put("quote_token", option.getString("token")).put("phone", phone)
                            .put("payer_account", payer).put("request_key", NativeApi.random())
                        vault.put("payment-draft", payload.toString())
                        submitPayment(payload)
                    }
                },
            )
        }
    }

    /** The stored draft is cleared once the server has accepted the request. */
    private fun submitPayment(payload: JSONObject) = work(
        "Submitting this payment request…",
        { NativeApi.request("/api/native/pay", token(), payload) },
        true,
    ) { paid ->
        vault.put("payment-draft", "")
        // On failure the draft stays stored, and payments offers to resend it.
        val orderId = paid.getString("id")
        order(orderId)
        // A pending order with an approval link opens that link outside the app; the literal
        // string null counts as no link.
        paid.optString("approval_url").let { if (it.isNotEmpty() && it != "null" && paid.getString("status") == "pending") external(it) }
    }

    /**
     * Shows or refreshes one order's status. With refresh it asks the server to check progress;
     * otherwise it reads the stored order.
     */
    private fun order(id: String, refresh: Boolean = false) {
        // When the same order is already on screen, the page is kept and only the status card is
        // redrawn.
        val sameOrder = screen == "order" && currentOrder == id
        currentOrder = id
        // Any earlier poll is cancelled, so at most one order poll is queued.
        orderTimer?.let(handler::removeCallbacks)
        if (!sameOrder) {
            page("Payment status", "order")
            WifiVisual.steps(this, body, 2)
        }
        work(
            "Checking payment…",
            {
                if (refresh) NativeApi.request("/api/native/order-progress", token(), JSONObject().put("id", id))
                else NativeApi.request("/api/native/order?id=${NativeApi.encode(id)}", token())
            },
        ) { data ->
            /* Redraw only the status card so repeated checks update in place. */
            val panel = body.findViewWithTag<LinearLayout>("wifi-order-status") ?: card().apply {
                tag = "wifi-order-status"
            }
            panel.removeAllViews()
            panel.addView(text(data.getString("name"), 20f))
            panel.addView(text("${data.getString("currency")} ${data.getString("amount")} · ${data.getString("status")}"))
            panel.addView(text("Reference: $id", 12f))
            data.optString("instructions").takeIf { it.isNotEmpty() }?.let { panel.addView(text(it)) }
            data.optString("error").takeIf { it.isNotEmpty() }?.let { panel.addView(text(it)) }
            // A paid order offers connect and home buttons.
            if (data.getString("status") == "paid") {
                panel.addView(text("Payment verified. Your allowance is saved."))
                button(panel, "Connect Wi-Fi") { connect() }
                button(panel, "My Wi-Fi") { home() }
                /* Connect automatically only once per paid order. */
                if (vault.get("auto-connected-order") != id) {
                    vault.put("auto-connected-order", id)
                    connect()
                }
            } else if (data.getString("status") in listOf("pending", "review", "initiating")) {
                data.optString("approval_url").takeIf { it.isNotEmpty() && it != "null" }?.let { approval ->
                    button(panel, "Authorize payment") { external(approval) }
                }
                button(panel, "Check original payment") { order(id, true) }
                val start = generation
                /* Keep polling the same order while this screen stays in front. */
                val timer = Runnable { if (foreground && start == generation) order(id, true) }
                orderTimer = timer
                handler.postDelayed(timer, 8000)
            }
        }
    }

    /**
     * Lists orders page by page, after offering to resend any stored draft.
     */
    private fun payments(pageNumber: Int = 1) {
        if (!requireSignIn()) return
        page("Payments", "payments")
        secondary(body, "Signed receipts & certificates") { customerDesk.receipts() }
        if (vault.get("payment-draft").isNotEmpty()) {
            body.addView(text("A previous request needs confirmation. Resume it to avoid a second charge."))
            // Resends the stored payload exactly, request_key included.
            button(body, "Resume original payment request") { submitPayment(JSONObject(vault.get("payment-draft"))) }
        }
        work("Loading payments…", { NativeApi.request("/api/native/orders?page=$pageNumber", token()) }) { data ->
            val items = data.getJSONArray("items")
            if (items.length() == 0) body.addView(text("No payments yet."))
            for (index in 0 until items.length()) items.getJSONObject(index).let {
                button(body, "${it.getString("name")} · ${it.getString("currency")} ${it.getString("amount")} · ${it.getString("status")}") { order(it.getString("id")) }
            }
            if (data.optBoolean("more")) button(body, "Next payments") { payments(pageNumber + 1) }
        }
    }

    /**
     * Lists devices page by page; active devices can be renamed.
     */
    private fun devices(pageNumber: Int = 1) {
        if (!requireSignIn()) return
        page("My devices", "devices")
        work("Loading devices…", { NativeApi.request("/api/native/devices?page=$pageNumber", token()) }) { data ->
            val items = data.getJSONArray("items")
            if (items.length() == 0) body.addView(text("No Wi-Fi devices are registered. Open the app from the Wi-Fi sign-in notification."))
            for (index in 0 until items.length()) items.getJSONObject(index).let { device ->
                card().apply {
                    addView(text(device.getString("label"), 19f))
                    addView(text("${device.getString("router_name")} · ${device.getString("state")}\n${device.getString("mac")} · ${date(device.getLong("last_seen"))}", 14f))
                    if (device.getString("state") == "active") button(this, "Rename device") {
                        val form = LinearLayout(this@WifiActivity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), 0, dp(16), 0) }
                        val name = input(form, "Device name *", device.getString("label"))
                        AlertDialog.Builder(this@WifiActivity).setTitle("Rename device").setView(form).setNegativeButton("Cancel", null)
                            .setPositiveButton("Save") { _, _ ->
                                work(
                                    "Saving name…",
                                    {
                                        // The current label_version is sent with the new name, and
                                        // on success the same page reloads.
                                        NativeApi.request(
                                            "/api/native/device-name",
                                            token(),
                                            JSONObject().put("id", device.getString("id")).put("name", name.text.toString()).put("version", device.getInt("label_version")),
                                        )
                                    },
                                ) { devices(pageNumber) }
                            }.show()
                    }
                }
            }
            if (data.optBoolean("more")) button(body, "Next devices") { devices(pageNumber + 1) }
        }
    }

    /**
     * Foreground connect. It unpauses auto-login, refreshes the captive context, asks the server
     * to connect and logs in at the router when the server is ready. Otherwise it retries every 3
     * seconds.
     */
    private fun connect(retry: Boolean = false) {
        if (!requireSignIn()) return
        prefs.edit().putBoolean("wifi-auto-paused", false).apply()
        // A manual connect restarts the retry count.
        if (!retry) connectAttempts = 0
        page("Connect Wi-Fi", "connect")
        val payload = JSONObject()
        // The stored context goes in first and is replaced by the one captive returns before the
        // request is sent.
        vault.get("context").takeIf { it.isNotEmpty() }?.let { payload.put("context", JSONObject(it)) }
        work(
            "Connecting your available bundles…",
            {
                NativeApi.captive(this).getJSONObject("context").also { vault.put("context", it.toString()); payload.put("context", it) }
                val response = NativeApi.request("/api/native/connect", token(), payload)
                if (response.optBoolean("ready")) NativeApi.routerLogin(this, response.getJSONObject("login"))
                response
            },
        ) { result ->
            if (result.optBoolean("ready")) {
                intent.getParcelableExtra<CaptivePortal?>(ConnectivityManager.EXTRA_CAPTIVE_PORTAL)
                    ?.reportCaptivePortalDismissed()
                body.addView(text("Wi-Fi connected. Your bundles and account remain available."))
                button(body, "My Wi-Fi") { home() }
                button(body, "Buy another bundle") { bundles() }
            } else {
                body.addView(text("The gateway is applying your allowance. Your purchased balance is saved."))
                button(body, "Check again") { connect(true) }
                // The count rises before the test, so a manual connect is followed by at most 14
                // automatic retries; Check again still works after that.
                if (++connectAttempts < 15) {
                    val start = generation
                    handler.postDelayed({ if (foreground && start == generation) connect(true) }, 3000)
                }
            }
            button(body, "Wi-Fi settings") { startActivity(Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)) }
        }
    }

    /**
     * Builds a date range form that defaults to today and the six days before it in a fixed time
     * zone, then loads the report.
     */
    internal fun usage() {
        if (!requireSignIn()) return
        page("Your usage", "usage")
        refreshAction = { usage() }
        val rangeCard = card()
        title(rangeCard, "Choose a date range", 17f)
        val timezone = TimeZone.getTimeZone("Africa/Johannesburg")
        val calendarFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { timeZone = timezone }
        val calendar = Calendar.getInstance(timezone)
        val today = calendarFormat.format(calendar.time)
        val toDate = input(rangeCard, "To", today)
        calendar.add(Calendar.DAY_OF_YEAR, -6)
        val fromDate = input(rangeCard, "From", calendarFormat.format(calendar.time))
        val panel = column(body)
        // The fields are not focusable, so a tap opens the date picker instead of the keyboard.
        fromDate.isFocusable = false
        fromDate.setOnClickListener { usagePicker(timezone, fromDate) }
        toDate.isFocusable = false
        toDate.setOnClickListener { usagePicker(timezone, toDate) }
        button(rangeCard, "Apply date range") {
            usageLoad(fromDate, toDate, panel)
        }
        usageLoad(fromDate, toDate, panel)
    }

    /**
     * The picker opens on today and cannot go past the present. Months are zero-based, so month
     * index 0 and day 5 are written as -01-05 after the year.
     */
    private fun usagePicker(timezone: TimeZone, target: EditText) {
        val picked = Calendar.getInstance(timezone)
        DatePickerDialog(this, { _, year, month, day ->
            target.setText("%04d-%02d-%02d".format(year, month + 1, day))
        }, picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH)).apply {
            datePicker.maxDate = System.currentTimeMillis()
        }.show()
    }

    /**
     * Checks the range, then clears the panel and draws totals, a daily chart, the latest days and
     * recent sessions.
     */
    private fun usageLoad(fromDate: EditText, toDate: EditText, panel: LinearLayout) {
        if (!NativeFormat.validDates(fromDate.text.toString(), toDate.text.toString())) {
            status.text = "Choose valid dates, up to one year apart."
            return
        }
        panel.removeAllViews()
        val loading = loading(panel)
        work("Loading usage…", { NativeApi.request("/api/native/usage?from=${fromDate.text}&to=${toDate.text}", token()) }) { report ->
            panel.removeView(loading)
            val summary = report.getJSONObject("summary")
            summary.optString("correction_notice").takeIf { it.isNotEmpty() }?.let { caption(panel, it) }
            card(panel).apply {
                chip(this, "${fromDate.text} — ${toDate.text} · SAST")
                title(this, "Your connection in numbers", 20f)
                title(this, amount(summary, "downloaded"), 29f)
                // online_seconds is shown in whole minutes, so 150 seconds shows as 2 min.
                caption(this, "Downloaded  ·  ↑ ${amount(summary, "uploaded")} uploaded  ·  ${summary.optLong("online_seconds") / 60} min online")
                // With 14 daily entries, the loop below lists indexes 13 down to 4; with 3 entries
                // it lists all three.
                val daily = report.getJSONArray("daily")
                addView(UsageChart(this@WifiActivity, daily, blue, green, muted), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(200)))
                caption(this, "Blue = download · Green = upload · — = no measurement")
                /* Newest days first, at most the last ten. */
                for (index in daily.length() - 1 downTo maxOf(0, daily.length() - 10)) daily.getJSONObject(index).let { day ->
                    card(panel).apply {
                        // Keeps only the text before the first comma of the formatted date.
                        title(this, date(day.getLong("day")).substringBefore(','), 15f)
                        caption(this, if (day.optBoolean("observed")) "↓ ${amount(day, "downloaded")}   ↑ ${amount(day, "uploaded")}" else "No measured usage")
                    }
                }
            }
            val sessions = report.getJSONObject("sessions").getJSONArray("items")
            if (sessions.length() > 0) {
                card(panel).apply {
                    title(this, "Recent connections", 18f)
                    for (index in 0 until sessions.length()) sessions.getJSONObject(index).let {
                        caption(this, "${it.optString("router_name")} · ${date(it.optLong("opened_at"))} · ↓ ${amount(it, "downloaded")}")
                    }
                }
            }
        }
    }

    private fun settings() {
        account.preferences()
    }

    /** Asks the user where to save an in-memory document (PDF or JSON, up to 1 MiB). */
    fun saveDocument(name: String, mime: String, bytes: ByteArray) {
        // Empty or oversized data, or any other type, is rejected before a picker opens.
        if (bytes.size !in 1..1048576 || mime !in setOf("application/pdf", "application/json")) {
            status.text = "File is unavailable."
            return
        }
        // Kept because the chosen location only arrives later, in onActivityResult.
        pendingDocument = bytes
        try {
            startActivityForResult(
                Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE, name),
                725,
            )
        } catch (error: Exception) {
            // Cleared when no app can show the picker.
            pendingDocument = null
            status.text = "No document location is available. Try again."
        }
    }

    @Deprecated("Android compatibility")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        /* WifiQrJoin.REQUEST: the QR join's add-network result, 725: document save location. */
        if (requestCode == WifiQrJoin.REQUEST) {
            qrJoin.result(resultCode, data)
            return
        }
        // The bytes are taken and cleared whatever the outcome. They are written only for an OK
        // result with a chosen location, and a null stream becomes an IOException so that work
        // reports it.
        if (requestCode == 725) {
            val bytes = pendingDocument
            pendingDocument = null
            if (resultCode == RESULT_OK && data?.data != null && bytes != null) work(
                "Saving your receipt…",
                { contentResolver.openOutputStream(data.data!!)?.use { it.write(bytes) } ?: throw IOException("Could not open the selected document location.") },
            ) {
                status.text = "File saved."
            }
        }
    }

    /**
     * On each return the activity rechecks admin access, reselects the Wi-Fi network, and retries
     * auto-login and any pending sign-in exchange.
     */
    override fun onResume() {
        super.onResume()
        refreshOperationScope()
        NativeApi.preferredNetwork = NativeApi.wifiNetwork(this)
        if (!isFinishing) {
            // The reset gives each return a fresh set of 10 attempts.
            autoWifi(reset = true)
            finishSignIn()
            /* Re-check an open order when returning to it. */
            if (screen == "order" && currentOrder.isNotEmpty()) order(currentOrder, true)
        }
    }
}
