// Stand-in for every server the Acme hotspot client calls, run in-process for tests: the hotspot
// native API, app store, delivery API and policy pages (hotspot.acme.example), the Acme Account
// identity server (acme.example), the captive status document and gateway login
// (login.hotspot.acme.example), the speed test (speedtest.example), map tiles
// (tile.openstreetmap.org), public images (hotspot.portal.example, portal.example) and installer
// downloads (hotspot.vendor.example), the market API (acme.example/apps-api, Market.java) and the
// weather service (api.open-meteo.com, Weather.java).
// Requests arrive as http://127.0.0.1:PORT/<host>/<path>?<query>
// (see Routing.java); every answer is computed from the in-memory state loaded from
// stubs/standin-data.json. Payments and the app store answer unpaid: setPaid() is for tests.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StandIn extends Base {
    private final HttpServer server;
    private final ExecutorService pool;
    private final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<>());
    final Customer customer;
    private final Operations operations;
    private final Delivery delivery;
    private final Market market;
    private final Weather weather;
    private final Map<String, byte[]> installers = new HashMap<>();

    private StandIn(JSONObject db, String host) throws IOException {
        super(db);
        customer = new Customer(this); operations = new Operations(this); delivery = new Delivery(this); market = new Market(this); weather = new Weather(this);
        server = HttpServer.create(new InetSocketAddress(host, 0), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::exchange);
        server.start();
    }

    /** Starts on a free port; state from -Dstandin.data (default stubs/standin-data.json). */
    public static StandIn start() {
        try {
            JSONObject db = seed();
            String address = System.getProperty("standin.address", "127.0.0.1");
            String host = address.contains(":") ? address.substring(0, address.lastIndexOf(':')) : address;
            return new StandIn(db, host.isEmpty() ? "127.0.0.1" : host);
        } catch (IOException | org.json.JSONException e) { throw new IllegalStateException("Stand-in could not start: " + e.getMessage(), e); }
    }

    private static JSONObject seed() throws IOException, org.json.JSONException {
        String file = System.getProperty("standin.data", "stubs/standin-data.json");
        JSONObject db = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        long delta = now() - db.optLong("seed_time", now());
        shift(db, delta); db.put("seed_time", now());
        return db;
    }

    /** Puts the state back to the seed and empties the request log, as at start. */
    public synchronized void reset() {
        try {
            JSONObject seed = seed();
            List<String> old = new ArrayList<>();
            for (Iterator<String> keys = db.keys(); keys.hasNext();) old.add(keys.next());
            for (String key : old) db.remove(key);
            for (Iterator<String> keys = seed.keys(); keys.hasNext();) { String key = keys.next(); db.put(key, seed.get(key)); }
            requests.clear(); installers.clear();
        } catch (IOException | org.json.JSONException e) { throw new IllegalStateException(e); }
    }

    public int port() { return server.getAddress().getPort(); }
    public String address() { return server.getAddress().getAddress().getHostAddress() + ":" + port(); }
    public void stop() { server.stop(0); pool.shutdownNow(); }
    /** The live state; lock on the StandIn while changing it from a test. */
    public JSONObject state() { return db; }
    /** Every received request: {method, host, path, query, body, bearer}. */
    public List<JSONObject> requests() { synchronized (requests) { return new ArrayList<>(requests); } }
    /** The same as "METHOD host path?query body" lines. */
    public List<String> log() {
        List<String> out = new ArrayList<>();
        for (JSONObject r : requests()) out.add(r.optString("method") + " " + r.optString("host") + " " + r.optString("path") + (r.optString("query").isEmpty() ? "" : "?" + r.optString("query")) + (r.optString("body").isEmpty() ? "" : " " + r.optString("body")));
        return out;
    }
    public void clearLog() { requests.clear(); }

    /** Marks a pending order paid (tests only): grants its bundle and signs its receipt. */
    public synchronized JSONObject setPaid(String orderId) {
        try { return customer.settle(need("orders", "id", orderId, "Order")); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Adds an offered app-store release (tests only); size and sha256 match the download bytes. */
    public synchronized JSONObject offerRelease(String app, String version, long buildCode, int bytes, int minimumSdk) {
        JSONObject release = o("id", hex(16), "app", app, "platform", "android", "version", version, "build_code", buildCode, "bytes", bytes, "minimum_sdk", minimumSdk, "withdrawn", false, "created_at", now());
        releaseView(release);
        obj("app_store").optJSONArray("offered").put(release);
        return release;
    }

    static void shift(Object node, long delta) throws org.json.JSONException {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            for (String k : keys(o)) {
                Object v = o.opt(k);
                if (v instanceof Number && (k.endsWith("_at") || k.equals("at") || k.equals("first_seen") || k.equals("last_seen")) && ((Number) v).longValue() > 1_000_000_000L)
                    o.put(k, ((Number) v).longValue() + delta);
                else shift(v, delta);
            }
        } else if (node instanceof JSONArray) for (int i = 0; i < ((JSONArray) node).length(); i++) shift(((JSONArray) node).opt(i), delta);
    }

    // ---- HTTP plumbing ----------------------------------------------------------------------------

    private void exchange(HttpExchange x) throws IOException {
        Reply reply;
        Call call = null;
        try {
            String raw = x.getRequestURI().getRawPath();
            String rest = raw.startsWith("/") ? raw.substring(1) : raw;
            int slash = rest.indexOf('/');
            String host = (slash < 0 ? rest : rest.substring(0, slash)).toLowerCase(Locale.ROOT);
            String path = slash < 0 ? "/" : java.net.URLDecoder.decode(rest.substring(slash).replace("+", "%2B"), "UTF-8");
            Map<String, String> headers = new HashMap<>();
            x.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), v.isEmpty() ? "" : v.get(0)));
            byte[] body = x.getRequestBody().readAllBytes();
            String method = headers.getOrDefault("x-http-method-override", x.getRequestMethod()).toUpperCase(Locale.ROOT);
            String query = x.getRequestURI().getRawQuery();
            requests.add(o("method", method, "host", host, "path", path, "query", query == null ? "" : query,
                "body", headers.getOrDefault("content-type", "").startsWith("application/octet-stream") ? "<" + body.length + " bytes>" : new String(body, StandardCharsets.UTF_8),
                "bearer", headers.getOrDefault("authorization", "").replace("Bearer ", ""), "at", now()));
            call = new Call(method, host, path, query, headers, body);
            Object result;
            synchronized (this) { result = route(call); }
            reply = result instanceof Reply ? (Reply) result : Reply.text(200, "application/json", result.toString());
        } catch (Fail f) {
            JSONObject error = o("message", f.getMessage());
            if (f.details != null) put(error, "details", f.details);
            JSONObject out = o("error", error, "message", f.getMessage());
            if (f.extra != null) for (String k : keys(f.extra)) put(out, k, f.extra.opt(k));
            reply = Reply.text(f.status, "application/json", out.toString());
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, "application/json", o("error", o("message", "Stand-in error: " + e)).toString());
        }
        reply.headers.forEach((k, v) -> x.getResponseHeaders().set(k, v));
        if (reply.type != null) x.getResponseHeaders().set("Content-Type", reply.type + (reply.type.startsWith("application/json") || reply.type.startsWith("text/") ? "; charset=utf-8" : ""));
        boolean empty = reply.body.length == 0 || reply.status == 304 || "HEAD".equals(x.getRequestMethod());
        x.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        if (!empty) try (OutputStream out = x.getResponseBody()) { out.write(reply.body); }
        x.close();
    }

    private Object route(Call c) throws Exception {
        String p = c.path;
        switch (c.host) {
            case "hotspot.acme.example":
                if (p.startsWith("/api/native/operations/")) return operations.handle(c, p.substring(23));
                if (p.startsWith("/api/native/")) return customer.handle(c, p.substring(12));
                if (p.startsWith("/api/app-store/")) return appStore(c, p.substring(15));
                if (p.equals("/delivery-api.php")) return delivery.parcel(c);
                if (p.equals("/privacy") || p.equals("/terms")) return policy(p.substring(1));
                break;
            case "acme.example":
                if (p.startsWith("/api/v1/")) return identity(c, p.substring(7));
                if (p.startsWith("/apps-api/v1/apps/nit-market/")) return market.handle(c, p.substring(29));
                break;
            case "login.hotspot.acme.example":
                if (p.equals("/api")) return captive();
                if (p.equals("/login") && c.method.equals("POST")) return gatewayLogin(c);
                break;
            case "speedtest.example":
                if (p.startsWith("/api/speed/")) return speed(c, p.substring(11));
                break;
            case "tile.openstreetmap.org":
                return tile(c);
            case "hotspot.portal.example": case "portal.example":
                return new Reply(200, "image/png", png(64, 64, Math.abs(p.hashCode()) & 0xffffff)).header("Cache-Control", "max-age=86400");
            case "hotspot.vendor.example":
                if (p.startsWith("/api/app-store/download/")) return installer(p.substring(24));
                break;
            case "api.open-meteo.com":
                if (p.equals("/v1/forecast")) return weather.forecast(c);
                break;
        }
        throw fail(404, "Not found: " + c.host + p);
    }

    // ---- identity server (https://acme.example/api/v1) -----------------------------------------

    private Object identity(Call c, String p) throws Exception {
        JSONObject account;
        switch (p) {
            case "/auth/login": {
                String login = c.b("email").trim().toLowerCase(Locale.ROOT);
                account = null;
                for (JSONObject a : rows("accounts")) if (!login.isEmpty() && (login.equals(a.optString("email").toLowerCase(Locale.ROOT)) || login.equals(a.optString("phone")))) account = a;
                if (account == null || !account.optString("password").equals(c.b("password"))) throw fail(422, "These credentials do not match an Acme Account.");
                if (account.optBoolean("disabled")) throw fail(403, "This Acme Account is disabled.");
                return data(signedIn(account));
            }
            case "/auth/register": {
                String email = c.b("email").trim().toLowerCase(Locale.ROOT), name = c.b("name").trim();
                if (name.length() < 2) throw invalid("name", "Enter your name.");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw invalid("email", "Enter a valid email address.");
                if (find("accounts", "email", email) != null) throw invalid("email", "This email already has an Acme Account.");
                password(c.b("password"), c.body.has("password_confirmation") ? c.b("password_confirmation") : c.b("password"));
                if (!c.bt("accept_terms")) throw invalid("accept_terms", "Accept the terms to continue.");
                account = o("id", "u-" + hex(4), "name", name, "email", email, "password", c.b("password"), "created_at", now(), "accepted_policy", c.b("policy_version"));
                arr("accounts").put(account);
                return data(signedIn(account));
            }
            case "/auth/password/forgot": {
                account = find("accounts", "email", c.b("email").trim().toLowerCase(Locale.ROOT));
                if (account != null) obj("reset_codes").put(account.optString("email"), o("code", String.format("%06d", RANDOM.nextInt(1_000_000)), "expires_at", now() + 900));
                return data(o("message", "If registered, a reset code has been sent."));
            }
            case "/auth/password/reset": {
                String email = c.b("email").trim().toLowerCase(Locale.ROOT);
                JSONObject code = obj("reset_codes").optJSONObject(email);
                account = find("accounts", "email", email);
                if (account == null || code == null || code.optLong("expires_at") < now() || !code.optString("code").equals(c.b("code").trim())) throw invalid("code", "This reset code is wrong or has expired.");
                password(c.b("password"), c.b("password_confirmation"));
                obj("reset_codes").remove(email);
                account.put("password", c.b("password")).put("password_change_required", false);
                signOutEverywhere(account);
                return data(signedIn(account));
            }
            case "/auth/password/change": {
                account = account(c);
                if (!account.optString("password").equals(c.b("current_password"))) throw invalid("current_password", "The current password is wrong.");
                password(c.b("password"), c.b("password_confirmation"));
                if (c.b("password").equals(c.b("current_password"))) throw invalid("password", "Choose a password you have not used here.");
                account.put("password", c.b("password")).put("password_change_required", false);
                revokeTokens("identity", "account", account.optString("id"));
                return data(signedIn(account));
            }
            case "/identity/profile": {
                account = account(c);
                if (!c.method.equals("GET")) {
                    String name = c.b("name").trim();
                    if (name.length() < 2) throw invalid("name", "Enter at least two characters.");
                    account.put("name", name);
                    JSONObject linked = find("customers", "id", account.optString("customer_id"));
                    if (linked != null) linked.put("name", name);
                }
                return data(profile(account));
            }
            case "/auth/device/enroll": {
                account = account(c);
                String secret = c.b("device_secret");
                if (!secret.matches("[a-f0-9]{64}")) throw invalid("device_secret", "The device secret is malformed.");
                JSONObject session = null;
                for (JSONObject s : rows("device_sessions")) if (eq(s.opt("account"), account.optString("id")) && s.optString("secret").equals(secret)) session = s;
                if (session == null) {
                    session = o("id", "ds-" + hex(6), "account", account.optString("id"), "secret", secret, "label", c.b("device_label"), "created_at", now());
                    session.put("refresh", issue("refresh", o("account", account.optString("id"), "session", session.optString("id")), 0));
                    arr("device_sessions").put(session);
                }
                return data(o("refresh_token", session.optString("refresh"), "device_session_id", session.optString("id")));
            }
            case "/auth/device/refresh": {
                JSONObject t = token(c.b("refresh_token"), "refresh");
                account = t == null ? null : find("accounts", "id", t.optString("account"));
                if (account == null) throw fail(401, "This device sign-in has ended. Sign in again.");
                return data(o("token", issue("identity", o("account", account.optString("id")), 3600), "user", profile(account)));
            }
            case "/auth/device/revoke": {
                JSONObject t = token(c.b("refresh_token"), "refresh");
                if (t != null) { obj("tokens").remove(c.b("refresh_token")); JSONObject s = find("device_sessions", "id", t.optString("session")); if (s != null) remove("device_sessions", s); }
                return data(o("revoked", t != null));
            }
        }
        throw fail(404, "Unknown account endpoint.");
    }

    private static JSONObject data(JSONObject value) { return o("data", value); }

    private static void password(String password, String confirmation) {
        if (password.length() < 8) throw invalid("password", "Use at least 8 characters.");
        if (!password.equals(confirmation)) throw invalid("password_confirmation", "The passwords do not match.");
    }

    private void signOutEverywhere(JSONObject account) {
        String id = account.optString("id");
        revokeTokens("identity", "account", id); revokeTokens("refresh", "account", id);
        for (JSONObject s : rows("device_sessions", s -> eq(s.opt("account"), id))) remove("device_sessions", s);
    }

    JSONObject profile(JSONObject a) {
        return o("id", a.optString("id"), "name", a.optString("name"), "email", a.optString("email"), "phone", a.optString("phone"),
            "password_change_required", a.optBoolean("password_change_required"), "created_at", a.optLong("created_at"));
    }

    private JSONObject signedIn(JSONObject account) {
        return o("token", issue("identity", o("account", account.optString("id")), 3600), "token_type", "Bearer", "expires_in", 3600, "user", profile(account));
    }

    // ---- policy pages ------------------------------------------------------------------------------

    private Reply policy(String which) {
        String title = which.equals("privacy") ? "Privacy policy" : "Terms of service";
        return Reply.text(200, "text/html", "<!doctype html><html><head><title>" + title + "</title></head><body><header>Acme Wi-Fi</header><article class=\"policy\" data-version=\""
            + db.optString("policy_version") + "\">" + obj("policies").optString(which) + "<p>Version " + db.optString("policy_version") + "</p></article></body></html>");
    }

    // ---- captive status and gateway login ------------------------------------------------------

    private Reply captive() {
        JSONObject w = obj("wifi");
        JSONObject status = o("captive", w.optBoolean("captive", true),
            "user-portal-url", "https://hotspot.acme.example/portal?mac=" + w.optString("mac") + "&ip=" + w.optString("ip") + "&router=" + w.optInt("router_id"),
            "venue-info-url", "https://hotspot.acme.example/start");
        if (!w.optBoolean("captive", true)) put(status, "seconds-remaining", Math.max(0, w.optLong("until") - now()));
        return Reply.text(200, "application/captive+json", status.toString());
    }

    private Reply gatewayLogin(Call c) throws Exception {
        Map<String, String> form = c.form();
        JSONObject login = null;
        for (JSONObject l : rows("gateway_logins")) if (l.optString("username").equals(form.get("username")) && l.optString("password").equals(form.get("password"))) login = l;
        if (login == null || login.optBoolean("used") || login.optLong("expires_at") < now())
            return Reply.text(403, "text/html", "<!doctype html><p>Login failed: invalid or expired credentials.</p>");
        login.put("used", true);
        JSONObject w = obj("wifi");
        w.put("captive", false).put("until", find("bundles", "ref", login.optString("bundle_ref")).optLong("expires_at"));
        JSONObject device = find("devices", "id", login.optString("device_id"));
        device.put("last_seen", now()).put("router_id", login.optInt("router_id"));
        for (JSONObject s : rows("sessions", s -> eq(s.opt("device_id"), device.optString("id")) && s.isNull("closed_at"))) s.put("closed_at", now());
        arr("sessions").put(o("id", "s-" + hex(4), "customer_id", login.optString("customer_id"), "device_id", device.optString("id"), "router_id", login.optInt("router_id"),
            "bundle_ref", login.optString("bundle_ref"), "opened_at", now(), "closed_at", null, "downloaded", 0, "uploaded", 0));
        String dst = form.getOrDefault("dst", "https://hotspot.acme.example/portal");
        return Reply.text(302, "text/html", "<!doctype html><p>You are logged in.</p>").header("Location", dst);
    }

    // ---- speed test -----------------------------------------------------------------------------------

    private Object speed(Call c, String op) {
        if (token(c.bearer, "access") == null) throw fail(401, "Sign in to run a speed test.");
        JSONObject grant = token(c.headers.getOrDefault("x-speed-token", ""), "speed");
        if (grant == null) throw fail(403, "This speed test has expired. Start a new one.");
        int chunk = grant.optInt("chunk_bytes", 524288);
        switch (op) {
            case "ping": return o("pong", true, "server_time", now());
            case "download": { byte[] bytes = new byte[chunk]; new Random(chunk).nextBytes(bytes); return new Reply(200, "application/octet-stream", bytes).header("Cache-Control", "no-store"); }
            case "upload": if (c.method.equals("POST")) return o("received", c.raw.length); break;
        }
        throw fail(404, "Unknown speed test step.");
    }

    // ---- tiles, images ------------------------------------------------------------------------------

    private Reply tile(Call c) {
        String[] parts = c.path.replace(".png", "").split("/");
        if (parts.length != 4) throw fail(404, "Unknown tile.");
        int z = Integer.parseInt(parts[1]), x = Integer.parseInt(parts[2]), y = Integer.parseInt(parts[3]);
        if (z < 0 || z > 19 || x < 0 || y < 0 || x >= 1 << z || y >= 1 << z) throw fail(404, "Tile out of range.");
        String etag = "\"t" + z + "-" + x + "-" + y + "\"";
        if (etag.equals(c.headers.get("if-none-match"))) return new Reply(304, null, new byte[0]).header("ETag", etag).header("Cache-Control", "max-age=604800");
        // Tiles from tile.openstreetmap.org are rendered map images, but each tile here is a
        // single flat colour. The shade alternates by the parity of x + y like a checkerboard: for
        // example, x=3, y=5 gives (8 % 2) = 0, so shade 200 and RGB (200, 210, 180), while x=3,
        // y=4 gives shade 224.
        int shade = 200 + ((x + y) % 2) * 24;
        return new Reply(200, "image/png", png(256, 256, (shade << 16) | ((shade + 10) << 8) | (shade - 20))).header("ETag", etag).header("Cache-Control", "max-age=604800");
    }

    static byte[] png(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            for (int y = 0; y < height; y++) { pixels.write(0); for (int x = 0; x < width; x++) { pixels.write(rgb >> 16 & 255); pixels.write(rgb >> 8 & 255); pixels.write(rgb & 255); } }
            Deflater deflater = new Deflater(); deflater.setInput(pixels.toByteArray()); deflater.finish();
            ByteArrayOutputStream packed = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
            while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            ByteArrayOutputStream header = new ByteArrayOutputStream(); DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width); h.writeInt(height); h.write(new byte[] {8, 2, 0, 0, 0});
            chunk(out, "IHDR", header.toByteArray()); chunk(out, "IDAT", packed.toByteArray()); chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        CRC32 crc = new CRC32(); crc.update(type.getBytes(StandardCharsets.US_ASCII)); crc.update(data);
        d.writeInt(data.length); d.write(type.getBytes(StandardCharsets.US_ASCII)); d.write(data); d.writeInt((int) crc.getValue());
    }

    // ---- app store, installers -----------------------------------------------------------------------

    private Object appStore(Call c, String p) throws Exception {
        JSONObject store = obj("app_store"), current = store.optJSONObject("current");
        if (p.equals("update")) {
            String app = c.q("app").isEmpty() ? "hotspot" : c.q("app"), platform = c.q("platform").isEmpty() ? "android" : c.q("platform");
            long build = c.qi("build", 0); int sdk = c.qi("sdk", 99);
            JSONObject best = null;
            for (int i = 0; i < store.optJSONArray("offered").length(); i++) {
                JSONObject r = store.optJSONArray("offered").optJSONObject(i);
                if (r.optString("app").equals(app) && r.optString("platform", "android").equals(platform) && !r.optBoolean("withdrawn") && r.optLong("build_code") > build
                    && r.optInt("minimum_sdk", 24) <= sdk && (best == null || r.optLong("build_code") > best.optLong("build_code"))) best = r;
            }
            return o("available", best != null, "release", best == null ? null : releaseView(best), "checked_at", now());
        }
        if (p.matches("apps/[a-z-]+/signature")) {
            if (current == null || !p.equals("apps/" + current.optString("app") + "/signature") || !c.q("platform").equals(current.optString("platform"))
                || c.qi("build", 0) != current.optLong("build_code")) throw fail(404, "No signed build is published for this app.");
            String sha = current.optString("sha256");
            return o("signature", o("state", "signed", "sha256", sha, "platform", current.optString("platform"), "version", current.optString("version"), "build", current.optLong("build_code"),
                "verification_url", "https://www.signer-publisher.example/signer?verify=" + current.optString("verify") + "&sha256=" + sha));
        }
        throw fail(404, "Unknown app store endpoint.");
    }

    private JSONObject releaseView(JSONObject r) {
        try {
            byte[] bytes = installerBytes(r);
            r.put("sha256", sha256(bytes)).put("download_url", "https://hotspot.vendor.example/api/app-store/download/" + r.optString("id"));
            if (!r.has("minimum_sdk")) r.put("minimum_sdk", 24);
            return pick(r, "version", "build_code", "download_url", "sha256", "bytes", "minimum_sdk", "notes", "created_at", "app");
        } catch (org.json.JSONException e) { throw new IllegalStateException(e); }
    }

    private byte[] installerBytes(JSONObject r) {
        return installers.computeIfAbsent(r.optString("id") + ":" + r.optLong("bytes"), k -> {
            byte[] bytes = new byte[(int) Math.max(16, r.optLong("bytes", 4096))];
            new Random(k.hashCode()).nextBytes(bytes);
            // A real APK is a ZIP archive, but these bytes only start with the 4-byte ZIP
            // local-header signature and the rest is random. They pass a size and sha256 check but
            // cannot be opened as an archive.
            System.arraycopy(new byte[] {'P', 'K', 3, 4}, 0, bytes, 0, 4);
            return bytes;
        });
    }

    private Reply installer(String id) {
        if (!id.matches("[a-f0-9]{32}")) throw fail(404, "Unknown download.");
        JSONArray offered = obj("app_store").optJSONArray("offered");
        for (int i = 0; i < offered.length(); i++) {
            JSONObject r = offered.optJSONObject(i);
            if (!r.optString("id").equals(id)) continue;
            if (r.optBoolean("withdrawn")) throw fail(410, "This release was withdrawn.");
            return new Reply(200, "application/vnd.android.package-archive", installerBytes(r))
                .header("Content-Disposition", "attachment; filename=\"" + r.optString("app") + "-" + r.optString("version") + ".apk\"");
        }
        throw fail(404, "Unknown download.");
    }

    static String sha256(byte[] bytes) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) out.append(String.format("%02x", b));
            return out.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
