/*
 * Sends every network call for the Android client: JSON requests to the hotspot service, the
 * account identity service and the market service, raw downloads of proof images, receipts and
 * policy pages, and the Wi-Fi captive-portal sign-in. Cacheable GETs go through offlineCache,
 * partitioned by an owner string derived from the bearer token. A shared cacheEpoch is bumped on
 * writes and sign-out, and a response fetched under an older epoch is neither stored nor served as
 * a fallback. A 401 on the saved identity token triggers one refresh through the device refresh
 * token, then a single retry with refresh disabled. The caller assigns sessionVault, offlineCache
 * and preferredNetwork; with no cache, every read goes to the network.
 */
package co.zw.niaxatechnologies.client

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

object NativeApi {
    const val ORIGIN = "https://hotspot.acme.example"
    private const val USER_AGENT = "AcmeClient/Android"
    /**
     * Read and written by string key; when null, every identity lookup here resolves to an empty
     * string and refreshIdentity returns null.
     */
    var sessionVault: TokenVault? = null
    var cacheDirectory: File? = null
    var offlineCache: NativeCache? = null
    /**
     * When set, json opens its connections on this network, and wifiNetwork returns it first if it
     * is still Wi-Fi without VPN.
     */
    @Volatile var preferredNetwork: Network? = null
    /**
     * When false, request, market and snapshot leave ttl null, so they neither read nor store
     * cached entries.
     */
    @Volatile var useSavedContent = true
    /**
     * Bumped on every write, sign-out and market mutation; a call captures it first and stores or
     * falls back to cached data only if it is still unchanged.
     */
    private val cacheEpoch = AtomicLong()
    /**
     * Bumped only by clearCachedAccount; refreshIdentity compares it before saving, so a sign-out
     * during a refresh call wins.
     */
    private val identityEpoch = AtomicLong()
    private val cacheGuard = Any()
    /**
     * Records the last successful refresh, letting a call that still holds the replaced token
     * retry instead of being rejected as superseded; cleared on sign-out.
     */
    @Volatile private var identityRetry: IdentityRetry? = null
    // Identical GET requests in flight share one network call.
    private val flights = ConcurrentHashMap<String, CompletableFuture<JSONObject>>()
    /**
     * Sets the JVM default HTTP agent, so connections here that never set the header still send
     * this value.
     */
    init { System.setProperty("http.agent", USER_AGENT) }

    /**
     * Missing vault, empty profile or malformed JSON all yield "".
     */
    private fun identityAccount() = runCatching { JSONObject(sessionVault?.get("profile") ?: "").optString("id") }.getOrDefault("")

    /**
     * Answers false when no refresh has been recorded; otherwise the recorded IdentityRetry
     * decides, given the failed token and the vault's current identity and account id.
     */
    private fun renewedIdentity(failed: String): Boolean {
        val retry = identityRetry ?: return false
        return retry.matches(failed, sessionVault?.get("identity") ?: "", identityAccount())
    }

    /**
     * Cache partition key. An empty token gives "public". The vault's current token or identity
     * maps to "user:<id>", so both tokens of one account share entries. Any other token gives
     * "bearer:" plus the 64-hex-character SHA-256 of the token, so keys hold a hash instead of the
     * token.
     */
    private fun owner(token: String): String {
        if (token.isEmpty()) return "public"
        val sessionVault = this.sessionVault
        if (sessionVault != null && token in listOf(sessionVault["token"], sessionVault["identity"])) {
            val id = runCatching { JSONObject(sessionVault["profile"]).optString("id") }.getOrDefault("")
                .ifEmpty { sessionVault["wifi-customer-id"] }
            if (id.isNotEmpty()) return "user:$id"
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(token.toByteArray())
        return "bearer:" + digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Bumps both epochs so in-flight requests and refreshes detect they are superseded, then drops
     * the retry record and wipes the whole cache, all under one lock.
     */
    fun clearCachedAccount() {
        synchronized(cacheGuard) {
            identityEpoch.incrementAndGet()
            identityRetry = null
            cacheEpoch.incrementAndGet()
            offlineCache?.clear()
        }
    }

    fun refreshCachedData() {
        offlineCache?.stale()
    }

    /**
     * 32 random bytes as 64 lowercase hex characters; used as the device secret during enrollment.
     */
    fun random() = ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
    fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    /**
     * Steps in order: a fresh cache hit, then joining an identical in-flight GET, then the
     * network, then storing or invalidating, and finally a day-old fallback. Paths outside the two
     * prefixes throw IllegalArgumentException.
     */
    fun request(path: String, token: String = "", payload: JSONObject? = null, forceNetwork: Boolean = false): JSONObject {
        require(path.startsWith("/api/native/") || path.startsWith("/api/app-store/"))
        val epoch = cacheEpoch.get()
        val owner = owner(token)
        // POSTs never get a ttl, so they never read or store cache entries.
        val ttl = if (payload == null && useSavedContent) CachePolicy.ttl(path, token.isNotEmpty()) else null
        // forceNetwork skips only this lookup; the fresh response is still stored below.
        if (ttl != null && !forceNetwork) offlineCache?.get(owner, path, ttl, true)?.let { return it }
        val future = CompletableFuture<JSONObject>()
        // Epoch and owner are part of the key, so calls from different accounts, or from before
        // and after a clear, never share a result.
        val key = "$epoch:$owner:$path"
        // Only GETs are deduplicated. If another call already registered this key, putIfAbsent
        // returns its future and this call only waits on it.
        val existing = if (payload == null) flights.putIfAbsent(key, future) else null
        if (existing != null) {
            // Waits at most 45 s, then throws TimeoutException. The toString round trip gives each
            // waiter its own copy, so later mutations such as adding "_offline" are not shared.
            try { return JSONObject(existing.get(45, TimeUnit.SECONDS).toString()) }
            catch (error: ExecutionException) {
                // Unwraps the leader's failure, so waiters throw the same ApiFailure or
                // IOException.
                throw error.cause as? Exception ?: error
            }
        }
        try {
            // A successful write bumps the epoch and clears this owner's entries. A cacheable GET
            // is stored only if no clear happened meanwhile, and a storage failure is swallowed by
            // runCatching.
            val value = try {
                json(ORIGIN + path, token, payload).also { fresh ->
                    if (payload != null) synchronized(cacheGuard) { cacheEpoch.incrementAndGet(); offlineCache?.clear(owner) }
                    else if (ttl != null) runCatching { synchronized(cacheGuard) { if (cacheEpoch.get() == epoch) offlineCache?.put(owner, path, fresh) } }
                }
            } catch (error: Exception) {
                // On network or server failure, serve a cached copy up to a day old.
                val fallback = if (ttl != null && cacheEpoch.get() == epoch &&
                    (error is IOException || (error is ApiFailure && error.status >= 500))) {
                    // Only I/O errors and 5xx statuses allow the fallback; 4xx failures always
                    // propagate.
                    offlineCache?.get(owner, path, 86400)
                } else null
                // The leader completes the future with the marked copy, so waiters get the offline
                // data too. Otherwise the future fails before the rethrow, so waiters fail as
                // well.
                if (fallback != null) fallback.put("_offline", true) else {
                    future.completeExceptionally(error)
                    throw error
                }
            }
            future.complete(value)
            return value
        } finally {
            // Removes only this call's own future, so a newer flight under the same key survives.
            // For a waiter the future was never inserted, so this does nothing.
            if (payload == null) flights.remove(key, future)
        }
    }

    /**
     * Only the listed auth paths are allowed, and the caller receives just the "data" object.
     * Passing the saved identity as token lets json refresh it on a 401.
     */
    fun identity(path: String, token: String = "", payload: JSONObject? = null, method: String = if (payload == null) "GET" else "POST"): JSONObject {
        require(path in setOf("/auth/login","/auth/register","/auth/password/forgot","/auth/password/reset","/auth/password/change","/identity/profile","/auth/device/enroll","/auth/device/refresh","/auth/device/revoke"))
        return json("https://acme.example/api/v1$path", token, payload, method)
            .optJSONObject("data") ?: throw ApiFailure(503, "Acme Account returned an incomplete response.")
    }

    /**
     * Read-only peek at cached data up to a day old, returning null when saving is off, the path
     * has no ttl, or an authenticated snapshot lacks an identity. Owner and key are built exactly
     * as request and market store them.
     */
    fun snapshot(path: String, token: String = "", market: Boolean = false, authenticated: Boolean = false): JSONObject? {
        if (!useSavedContent || (if (market) MarketCachePolicy.ttl(path, authenticated) else CachePolicy.ttl(path, token.isNotEmpty())) == null) return null
        val bearer = if (market && authenticated) sessionVault?.get("identity") ?: "" else token
        if (authenticated && bearer.isEmpty()) return null
        val owner = if (market && !authenticated) "market-public" else owner(bearer)
        return offlineCache?.get(owner, if (market) "market:$path" else path, 86400)?.put("_snapshot", true)
    }

    /**
     * Needs a saved identity and is never cached; since the bearer is the saved identity, json
     * refreshes it once on a 401.
     */
    fun parcel(operation: String, payload: JSONObject? = null): JSONObject {
        val identity = sessionVault?.get("identity") ?: ""
        if (identity.isEmpty()) throw ApiFailure(401, "Sign in with Acme Account.")
        return json("$ORIGIN/delivery-api.php?op=$operation", identity, payload)
    }

    /**
     * Same cache and fallback rules as request, without in-flight sharing. The response's "data"
     * envelope is unwrapped.
     */
    fun market(path: String, authenticated: Boolean = true, payload: JSONObject? = null, method: String = if (payload == null) "GET" else "POST", forceNetwork: Boolean = false): JSONObject {
        require(MarketRules.path(path))
        val identity = if (authenticated) sessionVault?.get("identity") ?: "" else ""
        if (authenticated && identity.isEmpty()) throw ApiFailure(401, "Sign in with your Acme Account.")
        val epoch = cacheEpoch.get()
        val ttl = if (method == "GET" && payload == null && useSavedContent) MarketCachePolicy.ttl(path, authenticated) else null
        val owner = if (authenticated) owner(identity) else "market-public"
        // The "market:" prefix keeps these entries apart from request paths under the same owner.
        val key = "market:$path"
        if (ttl != null && !forceNetwork) offlineCache?.get(owner, key, ttl, true)?.let { return it }
        try {
            val response = json("https://acme.example/apps-api/v1$path", identity, payload, method)
            // A JSON array becomes {"items": [...]}, so callers always get an object; any other
            // shape is a 503.
            val data = when (val value = response.opt("data")) {
                is JSONObject -> value
                is JSONArray -> JSONObject().put("items", value)
                else -> throw ApiFailure(503, "Market returned incomplete data.")
            }
            response.optJSONObject("meta")?.let { data.put("_meta", it) }
            synchronized(cacheGuard) {
                // If a sign-out or another write happened meanwhile, this call neither stores nor
                // invalidates but still returns its data.
                if (cacheEpoch.get() != epoch) return@synchronized
                if (ttl != null) offlineCache?.put(owner, key, data)
                else if (method != "GET" && path != "/apps/nit-market/activity") {
                    cacheEpoch.incrementAndGet()
                    offlineCache?.clear(owner)
                    offlineCache?.clear("market-public")
                }
            }
            return data
        } catch (error: Exception) {
            // A final 401 or 403, after any refresh, drops this owner's cached market and
            // non-market data.
            if (error is ApiFailure && error.status in setOf(401, 403)) {
                synchronized(cacheGuard) { offlineCache?.clear(owner) }
            }
            val cached = if (ttl != null && cacheEpoch.get() == epoch &&
                    (error is IOException || (error is ApiFailure && error.status >= 500))) {
                offlineCache?.get(owner, key, 86400)
            } else null
            // put returns the same object, so the marked copy is returned; with nothing cached,
            // the original error is rethrown.
            return cached?.put("_offline", true) ?: throw error
        }
    }

    fun marketProof(path: String): ByteArray {
        require(MarketCustomerRules.proof(path))
        return loadMarketProof(path, cacheEpoch.get(), true)
    }

    /**
     * On a 401, refreshes once and recurses with allowRefresh false, passing the original epoch. A
     * refresh alone does not bump cacheEpoch; only a sign-out or write does, and that makes the
     * final check reject the bytes.
     */
    private fun loadMarketProof(path: String, epoch: Long, allowRefresh: Boolean): ByteArray {
        val identity = sessionVault?.get("identity") ?: ""
        if (identity.isBlank()) throw ApiFailure(401, "Sign in to view this proof.")
        val connection = (URL("https://acme.example/apps-api/v1$path").openConnection() as HttpURLConnection)
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("User-Agent", USER_AGENT)
            connection.setRequestProperty("Authorization", "Bearer $identity")
            if (connection.responseCode == 401 && allowRefresh) {
                // Null means no refresh token is saved. refreshIdentity can also throw its own 401
                // ApiFailure when the account changed.
                if (refreshIdentity(identity) == null) throw ApiFailure(401, "Sign in again.")
                return loadMarketProof(path, epoch, false)
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK)
                throw ApiFailure(connection.responseCode, "The delivery proof is unavailable for this account.")
            // Drops parameters, so "image/png; q=1" becomes "image/png"; a missing header gives ""
            // and fails the require.
            val mime = connection.contentType.orEmpty().substringBefore(';')
            require(mime in setOf("image/png", "image/jpeg", "image/webp")) { "Unexpected proof image format." }
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Checked before each write: a total reaching 33,554,433 bytes, one over 32
                    // MiB, throws IllegalArgumentException.
                    require(output.size() + read <= 32 * 1024 * 1024) { "Proof image is too large." }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            if (cacheEpoch.get() != epoch) throw ApiFailure(401, "This account request was superseded.")
            return bytes
        } finally { connection.disconnect() }
    }

    /**
     * The payment id is validated, then URL-encoded into the path; certificate selects the JSON
     * certificate instead of the PDF.
     */
    fun marketDocument(payment: String, certificate: Boolean = false): ByteArray {
        require(MarketRules.id(payment))
        val suffix = if (certificate) "certificate" else "pdf"
        val url = "https://acme.example/apps-api/v1/apps/nit-market/receipts/${encode(payment)}/$suffix"
        return downloadMarketDocument(url, certificate, true)
    }

    private fun downloadMarketDocument(url: String, certificate: Boolean, allowRefresh: Boolean): ByteArray {
        val identity = sessionVault?.get("identity") ?: ""
        if (identity.isEmpty()) throw ApiFailure(401, "Sign in to download your receipt.")
        val connection = (URL(url).openConnection() as HttpURLConnection)
        try { connection.instanceFollowRedirects = false; connection.connectTimeout = 10000; connection.readTimeout = 30000
            connection.setRequestProperty("User-Agent", USER_AGENT)
            connection.setRequestProperty("Authorization", "Bearer $identity")
            // Same single-refresh pattern as loadMarketProof: the retry runs with allowRefresh
            // false.
            if (connection.responseCode == 401 && allowRefresh) {
                if (refreshIdentity(identity) == null) throw ApiFailure(401, "Sign in again.")
                return downloadMarketDocument(url, certificate, false)
            }
            if (connection.responseCode != 200) throw ApiFailure(connection.responseCode, "The signed receipt is not available yet.")
            val mime = connection.contentType.orEmpty()
            // Prefix checks, so a type with parameters such as "application/json; charset=utf-8"
            // still passes.
            if ((certificate && !mime.startsWith("application/json")) || (!certificate && !mime.startsWith("application/pdf"))) {
                throw ApiFailure(503, "Unexpected receipt document.")
            }
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (output.size() + read > 10 * 1024 * 1024) throw ApiFailure(503, "Receipt is too large.")
                    output.write(buffer, 0, read)
                }
            }
            return output.toByteArray()
        } finally { connection.disconnect() }
    }

    @Synchronized fun ensureSavedIdentity() {
        val sessionVault = this.sessionVault ?: return
        val identity = sessionVault["identity"]
        if (identity.isEmpty() || sessionVault["identity-refresh"].isNotEmpty()) return
        // The secret is saved before the network call, so a retry after a failure reuses it; it is
        // cleared only after enrollment is stored.
        val secret = sessionVault["identity-refresh-candidate"].ifEmpty { random().also { sessionVault.put("identity-refresh-candidate", it) } }
        val enrollment = identity("/auth/device/enroll", identity, JSONObject()
            .put("device_secret", secret).put("device_label", "Acme Android · hotspot"))
        // The signed-in account changed meanwhile: discard the new device session.
        if (sessionVault["identity"] != identity) {
            // Revocation failure is ignored, and nothing from this enrollment is saved.
            runCatching { identity("/auth/device/revoke", payload = JSONObject().put("refresh_token", enrollment.getString("refresh_token"))) }
            return
        }
        sessionVault.put("identity-refresh", enrollment.getString("refresh_token"))
        sessionVault.put("identity-device-session", enrollment.getString("device_session_id"))
        sessionVault.put("identity-refresh-candidate", "")
    }

    /**
     * After `failed` got a 401, returns the already-renewed current token if a recorded refresh
     * replaced exactly that token, null when no refresh token is saved, or a newly fetched token.
     * Throws a 401 ApiFailure when the account changed by other means or the refreshed user
     * differs from the saved profile.
     */
    @Synchronized private fun refreshIdentity(failed: String): String? {
        val sessionVault = this.sessionVault ?: return null
        val current = sessionVault["identity"]
        // Example: calls A and B both get 401 with token T1; A refreshes to T2 and records T1→T2.
        // B then enters, sees T2 ≠ T1 and, if renewedIdentity accepts the record, returns T2
        // without a second refresh.
        if (current != failed) {
            if (!renewedIdentity(failed)) throw ApiFailure(401, "This account request was superseded.")
            return current
        }
        val epoch = identityEpoch.get()
        val refresh = sessionVault["identity-refresh"]
        if (refresh.isEmpty()) return null
        // An empty bearer keeps json from attempting a nested refresh if this call gets a 401.
        val response = identity("/auth/device/refresh", payload = JSONObject().put("refresh_token", refresh))
        val user = response.getJSONObject("user")
        if (sessionVault["identity"] != failed)
            throw ApiFailure(401, "This account request was superseded.")
        val currentAccount = runCatching { JSONObject(sessionVault["profile"]).optString("id") }.getOrDefault("")
        // An empty or unreadable saved profile accepts any returned user.
        if (currentAccount.isNotEmpty() && user.getString("id") != currentAccount) throw ApiFailure(401, "Saved account changed. Sign in again.")
        // The final check and the three writes share clearCachedAccount's lock, so a sign-out
        // cannot slip between them.
        synchronized(cacheGuard) {
            if (identityEpoch.get() != epoch || sessionVault["identity"] != failed) {
                throw ApiFailure(401, "This account request was superseded.")
            }
            identityRetry = IdentityRetry(failed, response.getString("token"), user.getString("id"))
            sessionVault.put("profile", user.toString())
            sessionVault.put("identity", response.getString("token"))
        }
        return response.getString("token")
    }

    /**
     * Revokes the device session on the server only; vault entries stay, and failures propagate.
     */
    fun revokeSavedIdentity() {
        val refresh = sessionVault?.get("identity-refresh") ?: ""
        if (refresh.isNotEmpty()) identity("/auth/device/revoke", payload = JSONObject().put("refresh_token", refresh))
    }

    /**
     * Reads the whole body, keeps the first 256 K characters and returns the inner HTML of the
     * first article element, ending at the first closing tag.
     */
    fun document(path: String): String {
        require(path in setOf("/privacy", "/terms"))
        val connection = (URL(ORIGIN + path).openConnection() as HttpURLConnection)
        connection.setRequestProperty("User-Agent", USER_AGENT)
        try { connection.instanceFollowRedirects = false; connection.connectTimeout = 10000; connection.readTimeout = 20000
            if (connection.responseCode != 200) throw ApiFailure(connection.responseCode, "Could not load the current policy.")
            val html = connection.inputStream.bufferedReader().use { it.readText().take(256 * 1024) }
            return Regex("<article[^>]*>([\\s\\S]+?)</article>").find(html)?.groupValues?.get(1)
                ?: throw ApiFailure(503, "Policy content is unavailable.")
        } finally { connection.disconnect() }
    }

    /**
     * Performs one request; any non-2xx status becomes an ApiFailure carrying the server's
     * message. A retry passes allowRefresh false, so each call refreshes at most once.
     */
    private fun json(url: String, token: String, payload: JSONObject?, method: String = if (payload == null) "GET" else "POST", allowRefresh: Boolean = true): JSONObject {
        // Network.openConnection binds the socket to that network instead of the system default.
        val target = preferredNetwork?.openConnection(URL(url)) ?: URL(url).openConnection()
        val connection = target as HttpURLConnection
        connection.setRequestProperty("User-Agent", USER_AGENT)
        return try {
            connection.connectTimeout = 10000
            connection.readTimeout = 30000
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            if (token.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
            connection.requestMethod = method
            if (payload != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(payload.toString().toByteArray()) }
            }
            val status = connection.responseCode
            // Refreshes only when the bearer is the saved identity or a token an earlier refresh
            // replaced; a 401 for any other token falls through to the error path.
            if (status == 401 && allowRefresh && token.isNotEmpty() &&
                (token == sessionVault?.get("identity") || renewedIdentity(token))) {
                val renewedToken = refreshIdentity(token)
                // With no refresh token saved, the 401 body is parsed and thrown below.
                if (renewedToken != null) return json(url, renewedToken, payload, method, false)
            }
            // The identity exchange carries the account token in its body; retry once with a renewed one.
            if (status == 401 && allowRefresh && url == ORIGIN + "/api/native/auth/identity" && payload != null &&
                (payload.optString("identity_token") == sessionVault?.get("identity") ||
                    renewedIdentity(payload.optString("identity_token")))) {
                val freshIdentity = refreshIdentity(payload.getString("identity_token"))
                if (freshIdentity != null)
                    // Retries with a copy of the payload carrying the new token, so the caller's
                    // object stays unchanged; the bearer stays the same.
                    return json(url, token, JSONObject(payload.toString()).put("identity_token", freshIdentity), method, false)
            }
            // A missing error stream yields "{}" and the default message. An empty or non-JSON
            // body of any status becomes a 503 below.
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Bodies over 1 MiB fail with a 503 before being parsed.
                        if (output.size() + read > 1024 * 1024) throw ApiFailure(503, "Response is too large.")
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray().toString(Charsets.UTF_8)
                } ?: "{}"
            val data = try { JSONObject(text) } catch (_: Exception) { throw ApiFailure(503, "Service unavailable. Retry shortly.") }
            if (status !in 200..299) {
                val error = data.optJSONObject("error")
                // Up to five detail keys are appended, e.g.
                // {"error":{"message":"Invalid","details":{"email":"taken"}}} gives
                // "Invalid\nemail: taken".
                val errors = error?.optJSONObject("details") ?: data.optJSONObject("errors")
                val validation = errors?.keys()?.asSequence()?.take(5)
                    ?.joinToString("\n") { "$it: ${errors.opt(it)}" }.orEmpty()
                // Precedence: the nested error message, else the top-level "message", else a
                // top-level "error" string, else the default text.
                val message = error?.optString("message", "Request failed. Retry shortly.") ?: data.optString("message", data.optString("error", "Request failed. Retry shortly."))
                throw ApiFailure(status, message + if (validation.isEmpty()) "" else "\n$validation")
            }
            data
        } finally { connection.disconnect() }
    }

    /**
     * Returns preferredNetwork while it is still listed and is Wi-Fi without VPN; otherwise the
     * first such network in allNetworks order, or null.
     */
    fun wifiNetwork(context: Context): Network? {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        preferredNetwork?.takeIf { it in manager.allNetworks }?.let {
            val capabilities = manager.getNetworkCapabilities(it)
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true &&
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN).not()) return it
        }
        return manager.allNetworks.firstOrNull { network ->
            val capabilities = manager.getNetworkCapabilities(network) ?: return@firstOrNull false
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
    }

    /**
     * Asks the gateway's captive-portal API, over Wi-Fi, whether this device is still captive.
     * Validates the returned portal URL and adds the device MAC, IP and router id under "context".
     */
    fun captive(context: Context): JSONObject {
        val network = wifiNetwork(context) ?: throw ApiFailure(409, "Connect to Acme Wi-Fi first.")
        val connection = (network.openConnection(URL("https://login.hotspot.acme.example/api")) as HttpURLConnection)
        connection.setRequestProperty("User-Agent", USER_AGENT)
        try {
            connection.connectTimeout = 5000
            connection.readTimeout = 7000
            connection.instanceFollowRedirects = false
            if (connection.responseCode != HttpURLConnection.HTTP_OK)
                throw ApiFailure(409, "This Wi-Fi has not provided its Acme sign-in details yet. Retry.")
            val body = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(2048)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // A body over 16 KiB is rejected as an invalid sign-in response.
                    if (output.size() + read > 16 * 1024) throw ApiFailure(503, "Invalid Wi-Fi sign-in response.")
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            val status = JSONObject(body.toString(Charsets.UTF_8))
            require(status.has("captive")) { throw ApiFailure(503, "Incomplete Wi-Fi connection status.") }
            val portal = Uri.parse(status.getString("user-portal-url"))
            // Any other scheme, host, user info, port or path throws IllegalArgumentException.
            require(
                portal.scheme == "https" &&
                portal.host == "hotspot.acme.example" &&
                portal.userInfo == null &&
                portal.port in listOf(-1, 443) &&
                portal.path in listOf("/portal", "/start")
            )
            val mac = portal.getQueryParameter("mac").orEmpty()
            val ip = portal.getQueryParameter("ip").orEmpty()
            val router = portal.getQueryParameter("router")?.toIntOrNull() ?: 0
            // Example: mac "aa:bb:cc:dd:ee:ff" passes and is stored as "AA:BB:CC:DD:EE:FF". The ip
            // check is shape only, digits and dots of 7–15 characters. A missing or non-numeric
            // router becomes 0 and fails.
            require(mac.matches(Regex("(?:[A-Fa-f0-9]{2}:){5}[A-Fa-f0-9]{2}")) && ip.matches(Regex("[0-9.]{7,15}")) && router > 0)
            return status.put("context", JSONObject()
                .put("mac", mac.uppercase(Locale.ROOT)).put("ip", ip).put("router_id", router))
        } finally { connection.disconnect() }
    }

    /**
     * Posts the credentials as a form over the Wi-Fi network, then polls captive until the gateway
     * releases the device. Blocks the calling thread for the requests and up to four 500 ms
     * sleeps.
     */
    fun routerLogin(context: Context, login: JSONObject) {
        val url = URL(login.getString("url"))
        require(url.protocol == "https" && url.userInfo == null)
        val network = wifiNetwork(context) ?: throw ApiFailure(409, "Connect to the hotspot Wi-Fi first.")
        val connection = (network.openConnection(url) as HttpURLConnection)
        connection.setRequestProperty("User-Agent", USER_AGENT)
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 7000
            connection.readTimeout = 10000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { output ->
                output.write(
                    ("username=${encode(login.getString("username"))}" +
                        "&password=${encode(login.getString("password"))}" +
                        "&dst=${encode("$ORIGIN/portal?app=android")}").toByteArray()
                )
            }
            // 3xx counts as success, because redirects are not followed and the gateway may answer
            // with a redirect to dst.
            if (connection.responseCode !in 200..399) throw ApiFailure(503, "The Wi-Fi gateway did not accept the connection. Retry.")
        } finally { connection.disconnect() }
        // Poll until the gateway reports the device as no longer captive.
        repeat(5) {
            // Each poll is a full captive() call, and a failure there ends the loop by throwing.
            // Once released, the system is told this network now has working connectivity.
            if (!captive(context).getBoolean("captive")) {
                context.getSystemService(ConnectivityManager::class.java)
                    .reportNetworkConnectivity(network, true)
                return
            }
            // No sleep after the fifth poll; the error below follows at once.
            if (it < 4) Thread.sleep(500)
        }
        throw ApiFailure(409, "The gateway has not confirmed this device connected. Retry; your bundle is saved.")
    }
}
