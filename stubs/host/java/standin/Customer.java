// Stand-in for the Acme hotspot native API, customer side (https://hotspot.acme.example/api/native/…):
// sign-in link, home, catalogue, quote/pay/orders, connect, usage, account settings and the customer
// desk. Answers are computed from the stand-in state (see StandIn.java); payments stay pending.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;

final class Customer extends Base {
    private static final String[] PREFS = {"email_enabled", "receipts", "depletions", "rewards", "service", "marketing", "grace"};

    Customer(StandIn s) { super(s.db); }

    Object handle(Call c, String p) throws Exception {
        switch (p) {
            case "auth/start": {
                if (!c.b("challenge").matches("[A-Za-z0-9_-]{43}") || c.b("client_id").isEmpty()) throw invalid("challenge", "The sign-in request is malformed.");
                JSONObject r = o("id", "ar_" + hex(16), "client_id", c.b("client_id"), "challenge", c.b("challenge"), "state", c.b("state"), "created_at", now());
                arr("auth_requests").put(r);
                return o("request", r.optString("id"), "expires_at", now() + 600);
            }
            case "auth/identity": return authIdentity(c);
            case "auth/exchange": {
                JSONObject r = authRequest(c);
                if (r.optString("approved_customer").isEmpty()) return o("pending", true);
                remove("auth_requests", r);
                return o("access_token", issue("access", o("customer", r.optString("approved_customer")), 0));
            }
            case "plans": return plans(c);
            case "plan-filters": {
                List<JSONObject> items = c.q("kind").equals("router") ? map(rows("routers"), r -> pick(r, "id", "name"))
                    : map(rows("groups", g -> !rows("plans", x -> x.optInt("active") == 1 && x.optInt("group_id") == g.optInt("id")).isEmpty()), g -> pick(g, "id", "name"));
                items.removeIf(r -> !like(r.optString("name"), c.q("q")));
                return page(items, c.page(), 10);
            }
            case "custom-rules": return page(rows("custom_rules", r -> r.optInt("active") == 1), r -> o("id", r.optInt("id"), "name", r.optString("name"), "access_label", r.optString("access_label"),
                "settings", pick(r, "min_mb", "min_days", "max_mb", "max_days", "per_mb", "per_day")), c.page(), 10);
            case "join-card": { JSONObject card = find("sharing_cards", "id", c.q("id")); if (card == null || card.optInt("active") != 1) throw fail(404, "This invitation is no longer active."); return card(card); }
            case "ratings": {
                List<JSONObject> approved = newest("feedback", "created_at", f -> f.optString("state").equals("approved") && f.optInt("publish_consent") == 1 && f.optString("kind").equals("rating"));
                JSONObject out = page(approved, this::review, c.page(), 10);
                put(out, "summary", o("average", approved.isEmpty() ? "—" : String.format(Locale.ROOT, "%.1f", approved.stream().mapToInt(f -> f.optInt("stars")).average().orElse(0)), "count", approved.size()));
                return out;
            }
            case "coverage": return coverage(c);
            case "guest-feedback": return feedback(c, null);
        }
        JSONObject me = me(c);
        String id = me.optString("id");
        switch (p) {
            case "me": return home(c, me);
            case "logout":
                obj("tokens").remove(c.bearer);
                if (c.bt("disconnect_wifi")) {
                    for (JSONObject x : rows("sessions", x -> mine(x, me) && x.isNull("closed_at"))) x.put("closed_at", now());
                    JSONObject d = find("devices", "mac", obj("wifi").optString("mac"));
                    if (d != null && mine(d, me)) obj("wifi").put("captive", true);
                }
                return o("ok", true);
            case "notices": return page(newest("notices", "created_at", n -> mine(n, me)), c.page(), 10);
            case "notice-read": { JSONObject n = ownRow("notices", "id", c.b("id"), me, "Notice"); if (n.isNull("read_at")) n.put("read_at", now()); return o("ok", true); }
            case "preferences": return preferences(c, me);
            case "connect": return connect(c, me);
            case "sharing-scan": { JSONObject card = find("sharing_cards", "id", c.b("id")); if (card == null || card.optInt("active") != 1) throw fail(404, "This invitation is no longer active."); card.put("scans", card.optInt("scans") + 1); return o("ok", true); }
            case "quote": return quote(c, me);
            case "pay": return pay(c, me);
            case "order": return orderView(ownRow("orders", "id", c.q("id"), me, "Order"));
            case "order-progress": return orderView(ownRow("orders", "id", c.b("id"), me, "Order").put("checked_at", now()));
            case "orders": return page(newest("orders", "created_at", r -> mine(r, me)), r -> pick(r, "id", "name", "currency", "amount", "status", "created_at"), c.page(), 10);
            case "devices": return page(rows("devices", d -> mine(d, me)), this::device, c.page(), 10);
            case "device-name": {
                JSONObject d = ownRow("devices", "id", c.b("id"), me, "Device");
                String name = c.b("name").trim();
                if (name.isEmpty() || name.length() > 40) throw invalid("name", "Use 1 to 40 characters.");
                if (c.bi("version", -1) != d.optInt("label_version")) throw fail(409, "This device was renamed elsewhere. Reload and try again.");
                d.put("label", name).put("label_version", d.optInt("label_version") + 1);
                return o("ok", true, "label_version", d.optInt("label_version"));
            }
            case "usage": return c.q.containsKey("balance_state") ? o("balances", page(bundles(me, c.q("balance_state")), this::owned, Math.max(1, c.qi("balance_page", 1)), 10)) : usage(c, me);
            case "speed-start": {
                if (!c.bt("consent")) throw invalid("consent", "Confirm the data allowance before starting.");
                if (rows("speed_tests", r -> mine(r, me) && r.optLong("created_at") > now() - 3600).size() >= db.optInt("speed_tests_per_hour", 3)) throw fail(429, "You have used this hour's speed tests. Try again later.");
                arr("speed_tests").put(o("customer_id", id, "created_at", now()));
                return o("token", issue("speed", o("customer", id, "chunk_bytes", 524288), 600), "chunk_bytes", 524288);
            }
            case "transfer-review": return transferCheck(c.q("source"), c.q("recipient"), c.q("mb"), me).optJSONObject("review");
            case "transfer": {
                JSONObject t = replay("transfers", c.b("request_key"));
                if (t == null) {
                    if (!c.bt("confirmed")) throw invalid("confirmed", "Confirm the transfer.");
                    JSONObject check = transferCheck(c.b("source"), c.b("recipient"), c.b("mb"), me);
                    t = o("id", "t-" + hex(4), "customer_id", id, "recipient_id", check.optJSONObject("to").optString("id"), "source", c.b("source"), "requested_mb", check.optJSONObject("review").optInt("mb"),
                        "state", "waiting", "created_at", now(), "request_key", c.b("request_key"), "polls", 0, "last_error", null);
                    arr("transfers").put(t);
                }
                return pick(t, "id", "state");
            }
            case "transfers": return transfers(c, me);
            case "device-desk": return deviceDesk(c, me);
            case "statistics": { long[] r = range(c);
                return statistics(rows("sessions", x -> mine(x, me) && x.optLong("opened_at") >= r[0] && x.optLong("opened_at") < r[1] && (c.q("bundle").isEmpty() || c.q("bundle").equals(x.optString("bundle_ref")))
                    && (c.q("device_id").isEmpty() || c.q("device_id").equals(x.optString("device_id")))), c.q("group"), c.q("metric"), c.q("direction").equals("asc"), c.page()); }
            case "sites": { long[] r = range(c);
                return sites(rows("site_visits", v -> mine(v, me) && v.optLong("last_seen") >= r[0] && v.optLong("first_seen") < r[1] && like(v.optString("site"), c.q("q"))
                    && (c.q("device_id").isEmpty() || c.q("device_id").equals(v.optString("device_id")))), c.q("view").equals("history"), c.page()); }
            case "rewards": {
                JSONObject out = page(newest("reward_ledger", "created_at", r -> mine(r, me)), r -> pick(r, "id", "amount", "description", "created_at"), c.page(), 10);
                put(out, "credits", credits(me)); put(out, "cost", db.optInt("reward_cost")); put(out, "minutes", db.optInt("reward_minutes"));
                put(out, "routers", list(map(rows("routers", r -> r.optString("state").equals("online")), r -> pick(r, "id", "name"))));
                return out;
            }
            case "redeem": return redeem(c, me);
            case "invites": {
                List<JSONObject> invited = rows("customers", x -> eq(x.opt("invited_by"), id));
                long qualified = invited.stream().filter(x -> !rows("orders", r -> mine(r, x) && r.optString("status").equals("paid")).isEmpty()).count(), units = 0;
                for (JSONObject r : rows("reward_ledger", r -> mine(r, me) && r.optString("description").startsWith("Invitation reward"))) units += r.optLong("amount");
                return o("summary", o("invited", invited.size(), "qualified", qualified, "reward_units", units), "reward_credits", db.optInt("invite_reward_credits"),
                    "minimum_usd", db.optString("invite_minimum_usd"), "url", "https://hotspot.acme.example/start?invite=" + me.optString("invite_code"));
            }
            case "receipts": return page(newest("orders", "paid_at", r -> mine(r, me) && r.optString("status").equals("paid")), r -> o("number", r.optString("receipt"), "state", r.optString("receipt_state"),
                "created_at", r.optLong("paid_at"), "order_id", r.optString("id"), "currency", r.optString("currency"), "amount", r.optString("amount")), c.page(), 10);
            case "receipt": return receipt(ownRow("orders", "id", c.q("id"), me, "Order"), me);
            case "contact": { JSONObject k = me.optJSONObject("contact"); return o("ready", db.optBoolean("whatsapp_ready"), "contact", k == null ? null : o("masked_phone", mask(k.optString("phone")), "opt_in", k.optInt("opt_in"), "version", k.optInt("version"))); }
            case "contact-opt-out": {
                JSONObject k = me.optJSONObject("contact");
                if (k == null) throw fail(404, "No WhatsApp number is saved.");
                if (c.bi("version", -1) != k.optInt("version")) throw fail(409, "Your WhatsApp settings changed. Reload and retry.");
                k.put("opt_in", 0).put("version", k.optInt("version") + 1);
                return o("ok", true);
            }
            case "contact-begin": {
                if (!db.optBoolean("whatsapp_ready")) throw fail(409, "WhatsApp delivery has not been activated by your operator.");
                JSONObject k = replay("contact_challenges", c.b("request_key"));
                if (k == null) {
                    String phone = c.b("phone").replaceAll("[\\s()-]", "");
                    if (!phone.matches("\\+?\\d{9,15}")) throw invalid("phone", "Enter a WhatsApp number such as +263771234567.");
                    if (!c.bt("consent")) throw invalid("consent", "Consent is required.");
                    k = o("id", "wc-" + hex(6), "customer_id", id, "phone", phone, "code", String.format("%06d", RANDOM.nextInt(1_000_000)), "expires_at", now() + 600, "request_key", c.b("request_key"));
                    arr("contact_challenges").put(k);
                }
                return pick(k, "id", "expires_at");
            }
            case "contact-verify": {
                JSONObject k = ownRow("contact_challenges", "id", c.b("id"), me, "Verification");
                if (k.optLong("expires_at") < now()) throw fail(410, "This code has expired. Request a new one.");
                if (!k.optString("code").equals(c.b("code").trim())) throw invalid("code", "This code is wrong.");
                JSONObject old = me.optJSONObject("contact");
                me.put("contact", o("phone", k.optString("phone"), "opt_in", 1, "version", (old == null ? 0 : old.optInt("version")) + 1, "verified_at", now()));
                remove("contact_challenges", k);
                return o("ok", true);
            }
            case "feedback": return c.method.equals("POST") ? feedback(c, me) : page(newest("feedback", "created_at", f -> mine(f, me)), this::review, c.page(), 10);
            case "feedback-withdraw": {
                JSONObject f = ownRow("feedback", "id", c.b("id"), me, "Feedback");
                f.put("publish_consent", 0).put("version", f.optInt("version") + 1);
                if (f.optString("state").equals("approved")) f.put("state", "hidden");
                return o("ok", true);
            }
            case "speeds": {
                JSONObject open = newest("sessions", "opened_at", x -> mine(x, me) && x.isNull("closed_at")).stream().findFirst().orElse(null);
                long seconds = open == null ? 1 : Math.max(60, now() - open.optLong("opened_at"));
                return o("mine", open == null ? o("download_bps", null) : o("download_bps", open.optLong("downloaded") * 8 / seconds, "upload_bps", open.optLong("uploaded") * 8 / seconds, "sampled_at", now()),
                    "routers", list(map(rows("routers"), r -> o("name", r.optString("name"), "download_bps", r.opt("download_bps"), "upload_bps", r.opt("upload_bps"),
                        "sessions", rows("sessions", x -> x.optInt("router_id") == r.optInt("id") && x.isNull("closed_at")).size()))));
            }
            case "sharing": return page(newest("sharing_cards", "created_at", r -> mine(r, me)), r -> { JSONObject profile = find("sharing_profiles", "id", r.optInt("profile_id"));
                return o("id", r.optString("id"), "ssid", profile == null ? null : profile.optString("ssid"), "scans", r.optInt("scans"), "active", r.optInt("active")); }, c.page(), 10);
            case "sharing-revoke": ownRow("sharing_cards", "id", c.b("id"), me, "Sharing card").put("active", 0); return o("ok", true);
            case "sharing-profiles": return page(rows("sharing_profiles"), r -> pick(r, "id", "name", "ssid"), c.page(), 10);
            case "sharing-create": {
                int profile = c.bi("profile_id", 0);
                if (profile != 0) need("sharing_profiles", "id", profile, "Guest Wi-Fi profile");
                JSONObject card = o("id", hex(24), "customer_id", id, "profile_id", profile, "scans", 0, "active", 1, "created_at", now());
                arr("sharing_cards").put(card);
                return pick(card, "id");
            }
            case "sharing-card": {
                JSONObject card = ownRow("sharing_cards", "id", c.q("id"), me, "Sharing card");
                if (card.optInt("active") != 1) throw fail(410, "This card was revoked.");
                return card(card);
            }
        }
        throw fail(404, "Unknown endpoint /api/native/" + p);
    }

    static boolean mine(JSONObject row, JSONObject me) { return eq(row.opt("customer_id"), me.optString("id")); }

    // ---- sign-in link --------------------------------------------------------------------------------

    private JSONObject authRequest(Call c) throws Exception {
        JSONObject r = find("auth_requests", "id", c.b("request"));
        if (r == null || r.optLong("created_at") < now() - 600) throw fail(410, "This sign-in request has expired. Start again.");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(c.b("verifier").getBytes(StandardCharsets.UTF_8));
        if (!r.optString("client_id").equals(c.b("client_id")) || !Base64.getUrlEncoder().withoutPadding().encodeToString(digest).equals(r.optString("challenge")))
            throw fail(400, "Sign-in verification failed. Start again.");
        return r;
    }

    private Object authIdentity(Call c) throws Exception {
        JSONObject request = authRequest(c);
        JSONObject t = token(c.b("identity_token"), "identity"), account = t == null ? null : find("accounts", "id", t.optString("account"));
        if (account == null) throw new Fail(401, "Your Acme Account session has expired. Sign in again.", null, o("identity_token", c.b("identity_token")));
        JSONObject customer = find("customers", "id", account.optString("customer_id"));
        boolean created = customer == null;
        if (created) {
            customer = o("id", "c-" + hex(4), "name", account.optString("name"), "email", account.optString("email"), "phone", account.optString("phone"), "device_limit", 2, "blocked", false,
                "wifi_control_version", 1, "policy", "", "invite_code", hex(4), "created_at", now());
            arr("customers").put(customer);
            account.put("customer_id", customer.optString("id"));
        }
        String policy = db.optString("policy_version");
        if (!customer.optString("policy").equals(policy)) {
            if (!c.bt("accept_terms") || !c.b("policy_version").equals(policy)) return o("requires_terms", true, "policy_version", policy);
            customer.put("policy", policy);
        }
        JSONObject card = find("sharing_cards", "id", c.b("referral_card"));
        if (card != null && card.optInt("active") == 1 && !mine(card, customer)) {
            card.put("scans", card.optInt("scans") + 1);
            if (created) customer.put("invited_by", card.optString("customer_id"));
        }
        remove("auth_requests", request);
        return o("access_token", issue("access", o("customer", customer.optString("id"), "account", account.optString("id")), 0), "customer_id", customer.optString("id"));
    }

    // ---- home, catalogue, quote and pay ---------------------------------------------------------------

    private Object home(Call c, JSONObject me) {
        List<JSONObject> current = bundlesOf(me.optString("id"), st -> Set.of("Available", "Depleted", "Locked").contains(st));
        current.sort(Comparator.comparing((JSONObject b) -> !bundleState(b).equals("Available")).thenComparingLong(b -> b.optLong("expires_at")));
        JSONObject account = find("accounts", "customer_id", me.optString("id")), ops = account == null ? null : account.optJSONObject("ops");
        return o("id", me.optString("id"), "name", me.optString("name"), "email", me.optString("email"), "connected", rows("sessions", r -> mine(r, me) && r.isNull("closed_at")).size(),
            "device_limit", me.optInt("device_limit"), "credits", credits(me), "blocked", me.optBoolean("blocked"), "balances", page(current, this::owned, c.page(), 5),
            "scheduled", o("items", list(map(bundlesOf(me.optString("id"), "Scheduled"::equals), b -> o("id", b.optString("ref"), "name", b.optString("name"), "state", "Scheduled",
                "last_error", b.opt("last_error"), "starts_at", b.optLong("starts_at"))))),
            "pending", list(map(newest("orders", "created_at", r -> mine(r, me) && Set.of("pending", "review", "initiating").contains(status(r))), r -> pick(r, "id", "name", "status", "currency", "amount"))),
            "admin_available", ops != null && (ops.optBoolean("platform") || ops.optBoolean("owner") || ops.optJSONArray("actions") != null));
    }

    double credits(JSONObject me) { long sum = 0; for (JSONObject r : rows("reward_ledger", r -> mine(r, me))) sum += r.optLong("amount"); return sum / 100.0; }

    private List<JSONObject> bundles(JSONObject me, String state) {
        List<JSONObject> all = rows("bundles", b -> mine(b, me) && (state.equals("all") || bundleState(b).equalsIgnoreCase(state)));
        all.sort(Comparator.comparingLong((JSONObject b) -> b.optLong("starts_at")).reversed());
        return all;
    }

    private Object plans(Call c) {
        int group = c.qi("group_id", 0), router = c.qi("router_id", 0);
        List<JSONObject> plans = rows("plans", r -> r.optInt("active") == 1 && (group == 0 || r.optInt("group_id") == group) && (router == 0 || r.optInt("router_id") == 0 || r.optInt("router_id") == router)
            && like(r.optString("name") + " " + groupName(r.optInt("group_id")), c.q("q")));
        Comparator<JSONObject> price = Comparator.comparingDouble(r -> num(r.optString("price")));
        plans.sort(c.q("sort").equals("price_asc") ? price : c.q("sort").equals("price_desc") ? price.reversed() : c.q("sort").equals("name") ? Comparator.comparing(r -> r.optString("name")) : Comparator.comparingInt(r -> r.optInt("featured")));
        return page(plans, r -> o("id", r.optInt("id"), "name", r.optString("name"), "price", r.optString("price"), "group", groupName(r.optInt("group_id")), "router_name", routerName(r.optInt("router_id")),
            "limits", pick(r, "total_mb", "validity_minutes", "shared_users", "download_kbps", "upload_kbps")), c.page(), 6);
    }

    String groupName(int id) { JSONObject g = find("groups", "id", id); return g == null ? "" : g.optString("name"); }

    private Object quote(Call c, JSONObject me) throws Exception {
        if (me.optBoolean("blocked")) throw fail(403, "This Wi-Fi account is blocked. Contact support.");
        int minutes = c.qi("minutes", 0);
        if (minutes != 0 && (minutes < 30 || minutes > 43200)) throw invalid("minutes", "Choose between 30 minutes and 30 days.");
        JSONObject spec; boolean flexible; double usd;
        if (!c.q("plan_id").isEmpty()) {
            JSONObject plan = need("plans", "id", c.qi("plan_id", -1), "Bundle");
            if (plan.optInt("active") != 1) throw fail(409, "This bundle is not on sale right now.");
            spec = copy(plan).put("plan_id", plan.optInt("id"));
            usd = num(plan.optString("price")); flexible = plan.optInt("flexible") == 1;
            if (minutes > 0 && !flexible) throw invalid("minutes", "This bundle has a fixed validity.");
            if (minutes > 0) { usd = usd * minutes / plan.optInt("validity_minutes"); spec.put("validity_minutes", minutes); }
        } else {
            JSONObject rule = need("custom_rules", "id", c.q("rule_id"), "Custom bundle rule");
            int mb = c.qi("mb", -1), days = c.qi("days", -1);
            if (rule.optInt("active") != 1) throw fail(409, "Custom bundles are paused.");
            if (mb < rule.optInt("min_mb") || mb > rule.optInt("max_mb")) throw invalid("mb", "Choose between " + rule.optInt("min_mb") + " and " + rule.optInt("max_mb") + " MB.");
            if (days < rule.optInt("min_days") || days > rule.optInt("max_days")) throw invalid("days", "Choose between " + rule.optInt("min_days") + " and " + rule.optInt("max_days") + " days.");
            long validity = minutes > 0 ? minutes : days * 1440L;
            usd = num(rule.optString("per_mb")) * mb + num(rule.optString("per_day")) * validity / 1440.0;
            spec = o("name", rule.optString("name") + " " + mb + " MB", "total_mb", mb, "validity_minutes", validity, "shared_users", 1, "router_id", rule.optInt("router_id"), "plan_id", 0, "rule_id", rule.optInt("id"));
            flexible = true;
        }
        usd = Math.max(0.10, Math.round(usd * 100) / 100.0);
        JSONArray options = new JSONArray();
        for (JSONObject m : rows("payment_methods", r -> r.optInt("enabled") == 1)) {
            JSONObject option = o("currency", m.optString("currency"), "label", m.optString("name"), "amount", money(usd * num(m.optString("rate"))), "method", m.optString("method"));
            options.put(option.put("token", issue("quote", copy(option).put("customer", me.optString("id")).put("spec", spec).put("usd", money(usd)).put("plan_id", spec.optInt("plan_id")), 900)));
        }
        long validity = spec.optLong("validity_minutes");
        JSONObject out = o("plan_name", spec.optString("name"), "base_amount", money(usd), "plan_id", spec.optInt("plan_id"), "options", options,
            "limit_summary", summary(spec.optInt("total_mb"), validity, spec.optInt("shared_users", 1), spec.optInt("download_kbps")),
            "access_policy", "Valid at " + (spec.optInt("router_id") == 0 ? "all Acme sites" : routerName(spec.optInt("router_id")) + " only") + ". Validity starts when payment is confirmed.");
        return flexible ? out.put("duration", o("minutes", validity)) : out;
    }

    private Object pay(Call c, JSONObject me) throws Exception {
        JSONObject done = replay("orders", c.b("request_key"));
        if (done != null && mine(done, me)) return orderView(done);
        JSONObject q = token(c.b("quote_token"), "quote");
        if (q == null || !eq(q.opt("customer"), me.optString("id")) || c.bi("plan_id", -1) != q.optInt("plan_id")) throw fail(409, "This price has expired. Review the bundle again.");
        JSONObject order = order(me.optString("id"), q, c.b("phone").trim(), c.b("payer_account").trim(), c.b("request_key"));
        if (order.optString("method").equals("nit") && !order.optString("payer_account").isEmpty() && find("accounts", "email", order.optString("payer_account").toLowerCase(Locale.ROOT)) == null)
            throw invalid("payer_account", "No NiT wallet matches this account.");
        obj("tokens").remove(c.b("quote_token"));
        arr("orders").put(order);
        return orderView(order);
    }

    /** A pending order from a quote token (customer pay and assisted sale-pay). */
    static JSONObject order(String customer, JSONObject q, String phone, String payer, String key) {
        String method = q.optString("method"), id = hex(16), price = q.optString("currency") + " " + q.optString("amount");
        if (method.equals("mobile") && !phone.replaceAll("[\\s+()-]", "").matches("\\d{9,15}")) throw invalid("phone", "Enter the mobile money number, for example 0771234567.");
        return o("id", id, "customer_id", customer, "request_key", key, "plan_id", q.optInt("plan_id"), "spec", q.optJSONObject("spec"), "name", q.optJSONObject("spec").optString("name"),
            "currency", q.optString("currency"), "amount", q.optString("amount"), "usd", q.optString("usd"), "method", method, "provider", q.optString("label"), "status", "pending",
            "phone", phone, "payer_account", payer, "created_at", now(), "error", null,
            "instructions", method.equals("mobile") ? "Approve the " + price + " prompt sent to " + phone + "." : method.equals("nit") ? "Approve " + price + " in your NiT wallet." : "Complete the payment of " + price + " in your browser.",
            "approval_url", method.equals("mobile") ? null : method.equals("nit") ? "https://wallet.vendor.example/approve?order=" + id : "https://paynow.co.zw/payment/confirm/" + id);
    }

    /** Pending orders lapse after two hours without approval. */
    static String status(JSONObject order) {
        if (order.optString("status").equals("pending") && order.optLong("created_at") < now() - 7200) { put(order, "status", "expired"); put(order, "error", "The payment was not approved in time. No money was taken."); }
        return order.optString("status");
    }

    static JSONObject orderView(JSONObject r) {
        status(r);
        JSONObject view = pick(r, "id", "name", "currency", "amount", "status", "instructions", "error", "approval_url", "created_at", "paid_at", "provider");
        if (view.isNull("error")) view.remove("error");
        return view;
    }

    /** Marks an order paid, grants its bundle, signs its receipt (StandIn.setPaid and cash sales). */
    JSONObject settle(JSONObject order) throws Exception {
        if (order.optString("status").equals("paid")) return order;
        JSONObject spec = order.optJSONObject("spec");
        if (spec == null) spec = copy(need("plans", "id", order.optInt("plan_id"), "Bundle")).put("plan_id", order.optInt("plan_id"));
        String customer = order.optString("customer_id");
        order.put("status", "paid").put("paid_at", now()).put("error", JSONObject.NULL).put("approval_url", JSONObject.NULL).put("instructions", "Paid with " + order.optString("provider") + ".")
            .put("receipt", "RC-" + LocalDate.now(SAST).getYear() + "-" + String.format("%06d", rows("orders", r -> r.has("receipt")).size() + 1)).put("receipt_state", "signed");
        order.put("bundle_ref", grant(customer, spec, 0, order.optString("id")).optString("ref"));
        notice(customer, "receipt", "Receipt " + order.optString("receipt"), "Your " + order.optString("name") + " payment of " + order.optString("currency") + " " + order.optString("amount") + " is confirmed.");
        JSONObject buyer = find("customers", "id", customer);
        if (buyer != null && buyer.has("invited_by") && num(order.optString("usd")) >= num(db.optString("invite_minimum_usd")) && rows("orders", r -> mine(r, buyer) && r.optString("status").equals("paid")).size() == 1)
            arr("reward_ledger").put(o("id", "r-" + hex(4), "customer_id", buyer.optString("invited_by"), "amount", db.optInt("invite_reward_credits") * 100, "description", "Invitation reward: " + buyer.optString("name"), "created_at", now()));
        return order;
    }

    // ---- connect, usage, preferences -----------------------------------------------------------------

    private Object connect(Call c, JSONObject me) throws Exception {
        JSONObject context = c.body == null ? null : c.body.optJSONObject("context");
        String mac = context == null ? "" : context.optString("mac").toUpperCase(Locale.ROOT);
        if (!mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}")) throw invalid("context", "Connect to Acme Wi-Fi first.");
        JSONObject router = need("routers", "id", context.optInt("router_id"), "This hotspot");
        if (me.optBoolean("blocked")) throw fail(403, "This Wi-Fi account is blocked. Contact support.");
        List<JSONObject> usable = bundlesOf(me.optString("id"), "Available"::equals);
        usable.removeIf(b -> b.optInt("router_id") != 0 && b.optInt("router_id") != router.optInt("id"));
        usable.sort(Comparator.comparingLong(b -> b.optLong("expires_at")));
        if (usable.isEmpty()) throw fail(409, "You have no available bundle for " + router.optString("name") + ". Buy a bundle to connect.");
        JSONObject device = find("devices", "mac", mac);
        if (device == null) {
            if (rows("devices", d -> mine(d, me) && d.optString("state").equals("active")).size() >= me.optInt("device_limit", 2)) throw fail(409, "You already use " + me.optInt("device_limit", 2) + " devices. Remove one first.");
            device = o("id", "d-" + hex(4), "customer_id", me.optString("id"), "mac", mac, "label", "New device", "label_version", 1, "router_id", router.optInt("id"), "state", "active", "signal", -65, "policy_version", 1, "first_seen", now());
            arr("devices").put(device);
        }
        if (!mine(device, me)) device.put("customer_id", me.optString("id"));
        if (device.optString("state").equals("blocked")) throw fail(403, "This device is blocked on Acme Wi-Fi.");
        device.put("last_seen", now());
        if (!router.optString("state").equals("online")) return o("ready", false);
        JSONObject login = o("username", "acme-" + hex(3), "password", hex(6), "customer_id", me.optString("id"), "device_id", device.optString("id"), "router_id", router.optInt("id"),
            "bundle_ref", usable.get(0).optString("ref"), "used", false, "expires_at", now() + 300);
        arr("gateway_logins").put(login);
        return o("ready", true, "login", o("url", "https://login.hotspot.acme.example/login", "username", login.optString("username"), "password", login.optString("password")));
    }

    private Object usage(Call c, JSONObject me) {
        long[] r = range(c);
        List<JSONObject> sessions = newest("sessions", "opened_at", x -> mine(x, me) && x.optLong("opened_at") >= r[0] && x.optLong("opened_at") < r[1]);
        long down = 0, up = 0, online = 0;
        JSONArray daily = new JSONArray();
        for (long day = r[0]; day < r[1]; day += 86400) {
            long d = 0, u = 0; boolean seen = false;
            for (JSONObject x : sessions) if (x.optLong("opened_at") >= day && x.optLong("opened_at") < day + 86400) { d += x.optLong("downloaded"); u += x.optLong("uploaded"); seen = true; }
            daily.put(o("day", day, "observed", seen, "downloaded", d, "uploaded", u));
        }
        for (JSONObject x : sessions) { down += x.optLong("downloaded"); up += x.optLong("uploaded"); online += (x.isNull("closed_at") ? now() : x.optLong("closed_at")) - x.optLong("opened_at"); }
        return o("summary", o("downloaded", down, "uploaded", up, "online_seconds", online), "daily", daily,
            "sessions", o("items", list(map(sessions.subList(0, Math.min(20, sessions.size())), x -> o("router_name", routerName(x.optInt("router_id")), "opened_at", x.optLong("opened_at"), "downloaded", x.optLong("downloaded"))))));
    }

    private Object preferences(Call c, JSONObject me) throws Exception {
        JSONObject prefs = me.optJSONObject("prefs");
        if (prefs == null) me.put("prefs", prefs = o("email_enabled", 1, "receipts", 1, "depletions", 1, "rewards", 1, "service", 1, "marketing", 0, "grace", 1, "summary", "off"));
        if (c.method.equals("POST")) {
            for (String k : PREFS) if (c.body.has(k)) prefs.put(k, c.bt(k) ? 1 : 0);
            if (c.body.has("summary") && !Set.of("off", "daily", "weekly").contains(c.b("summary"))) throw invalid("summary", "Choose off, daily or weekly.");
            if (c.body.has("summary")) prefs.put("summary", c.b("summary"));
        }
        return copy(prefs);
    }

    // ---- customer desk -------------------------------------------------------------------------------

    JSONObject device(JSONObject d) {
        JSONObject out = pick(d, "id", "label", "mac", "state", "last_seen", "first_seen", "label_version");
        int dbm = d.optInt("signal");
        put(out, "router_name", routerName(d.optInt("router_id")));
        put(out, "signal_label", (dbm >= -60 ? "Excellent" : dbm >= -70 ? "Good" : dbm >= -80 ? "Fair" : "Weak") + " (" + dbm + " dBm)");
        put(out, "connected", !rows("sessions", x -> eq(x.opt("device_id"), d.optString("id")) && x.isNull("closed_at")).isEmpty());
        return out;
    }

    private JSONObject transferCheck(String source, String recipient, String mbText, JSONObject me) {
        JSONObject bundle = ownRow("bundles", "ref", source, me, "Bundle");
        if (!bundleState(bundle).equals("Available") || bundle.optInt("total_mb") <= 1) throw fail(409, "Only available capped data bundles can be shared.");
        long left = bundle.optLong("remaining_bytes") / 1048576, mb;
        try { mb = Long.parseLong(mbText.trim()); } catch (Exception e) { mb = -1; }
        if (mb < 10 || mb >= left) throw invalid("mb", "Choose between 10 and " + Math.max(10, left - 1) + " MB.");
        String who = recipient.trim().toLowerCase(Locale.ROOT);
        JSONObject to = null;
        for (JSONObject x : rows("customers")) if (!who.isEmpty() && (who.equals(x.optString("email").toLowerCase(Locale.ROOT)) || who.equals(x.optString("phone")))) to = x;
        if (to == null || eq(to.opt("id"), me.optString("id"))) throw invalid("recipient", "No other Acme Wi-Fi user matches this email or number.");
        return o("to", to, "review", o("mb", mb, "recipient_name", to.optString("name"), "expires_at", bundle.optLong("expires_at"),
            "notice", "They get " + mb + " MB with the same sites, expiry and speeds. You keep " + (left - mb) + " MB."));
    }

    /** Waiting transfers complete on the second read of the list (the screen polls every 4 s). */
    private Object transfers(Call c, JSONObject me) throws Exception {
        for (JSONObject t : rows("transfers", t -> mine(t, me) && t.optString("state").equals("waiting"))) {
            if (!Operations.due(t)) continue;
            JSONObject source = find("bundles", "ref", t.optString("source"));
            long bytes = t.optInt("requested_mb") * 1048576L;
            if (source == null || !bundleState(source).equals("Available") || source.optLong("remaining_bytes") < bytes) { t.put("state", "failed").put("last_error", "Not enough unused data remained. Nothing was moved."); continue; }
            source.put("remaining_bytes", source.optLong("remaining_bytes") - bytes);
            grant(t.optString("recipient_id"), pick(source, "shared_users", "download_kbps", "upload_kbps", "router_id").put("name", "Transfer from " + me.optString("name"))
                .put("total_mb", t.optInt("requested_mb")).put("plan_id", 0).put("validity_minutes", (source.optLong("expires_at") - now()) / 60), 0, null);
            t.put("state", "completed");
            notice(t.optString("recipient_id"), "reward", "You received " + t.optInt("requested_mb") + " MB", me.optString("name") + " shared " + t.optInt("requested_mb") + " MB with you.");
        }
        String id = me.optString("id");
        return page(newest("transfers", "created_at", t -> eq(t.opt("customer_id"), id) || eq(t.opt("recipient_id"), id)), t -> {
            JSONObject out = pick(t, "id", "state", "requested_mb", "created_at", "last_error");
            put(out, "direction", eq(t.opt("customer_id"), id) ? "Sent to " + customerName(t.optString("recipient_id")) : "Received from " + customerName(t.optString("customer_id")));
            return out;
        }, c.page(), 10);
    }

    private JSONObject session(JSONObject x) {
        JSONObject out = o("opened_at", x.optLong("opened_at"), "bytes_in", x.optLong("uploaded"), "bytes_out", x.optLong("downloaded"),
            "uptime_seconds", (x.isNull("closed_at") ? now() : x.optLong("closed_at")) - x.optLong("opened_at"), "state", x.isNull("closed_at") ? "open" : "closed");
        if (!x.isNull("closed_at")) put(out, "closed_at", x.optLong("closed_at"));
        return out;
    }

    private Object deviceDesk(Call c, JSONObject me) {
        int page = c.page();
        if (c.q("device_id").isEmpty()) { JSONObject out = page(rows("devices", d -> mine(d, me)), this::device, page, 10); put(out, "devices", out.optJSONArray("items")); return out; }
        JSONObject d = ownRow("devices", "id", c.q("device_id"), me, "Device");
        String section = c.q("section");
        List<JSONObject> sessions = newest("sessions", "opened_at", x -> eq(x.opt("device_id"), d.optString("id")));
        Set<String> refs = new HashSet<>(); for (JSONObject x : sessions) refs.add(x.optString("bundle_ref"));
        List<JSONObject> bundles = rows("bundles", b -> refs.contains(b.optString("ref")));
        JSONObject out = o("device", device(d), "devices", list(List.of(device(d))), "adjustments", new JSONArray(), "outages", new JSONArray(),
            "balances", page(section.equals("bundles") ? bundles : bundles.subList(0, 0), this::owned, page, 10));
        switch (section) {
            case "overview": case "": put(out, "sessions", list(map(sessions.subList(0, Math.min(5, sessions.size())), this::session)));
                put(out, "balances", o("items", list(map(bundles, this::owned)))); break;
            case "sessions": put(out, "sessions", page(sessions, this::session, page, 10).optJSONArray("items")); break;
            case "payments": put(out, "orders", page(newest("orders", "created_at", r -> refs.contains(r.optString("bundle_ref")) || bundles.stream().anyMatch(b -> eq(b.opt("order_id"), r.optString("id")))),
                r -> o("created_at", r.optLong("created_at"), "paid_at", r.opt("paid_at"), "status", status(r), "provider", r.optString("provider"), "settlement_currency", r.optString("currency"),
                    "settlement_cents", Math.round(num(r.optString("amount")) * 100)), page, 10).optJSONArray("items")); break;
            case "history":
                put(out, "adjustments", list(map(rows("adjustments", a -> refs.contains(a.optString("ref"))), a -> pick(a, "created_at", "seconds", "reason"))));
                put(out, "outages", list(map(rows("incidents", i -> i.optInt("router_id") == d.optInt("router_id") && i.optString("kind").equals("incident")), i -> o("started_at", i.optLong("started_at"),
                    "recovered_at", i.opt("recovered_at"), "state", i.optString("state"), "reason", i.optString("title"))))); break;
        }
        return out;
    }

    /** Usage grouped by devices, bundles, routers, bundle types or users (also used by operations). */
    JSONObject statistics(List<JSONObject> sessions, String group, String metric, boolean ascending, int page) {
        Map<String, JSONObject> groups = new LinkedHashMap<>();
        long down = 0, up = 0, online = 0;
        for (JSONObject x : sessions) {
            JSONObject bundle = find("bundles", "ref", x.optString("bundle_ref")), dev = find("devices", "id", x.optString("device_id"));
            String bundleName = bundle == null ? "Unknown bundle" : bundle.optString("name");
            String[] g = group.equals("bundles") ? new String[] {x.optString("bundle_ref"), bundleName} : group.equals("routers") ? new String[] {x.optString("router_id"), routerName(x.optInt("router_id"))}
                : group.equals("bundle_types") ? new String[] {bundleName, bundleName} : group.equals("users") ? new String[] {x.optString("customer_id"), customerName(x.optString("customer_id"))}
                : new String[] {x.optString("device_id"), dev == null ? "Unknown device" : dev.optString("label")};
            long seconds = (x.isNull("closed_at") ? now() : x.optLong("closed_at")) - x.optLong("opened_at");
            JSONObject row = groups.computeIfAbsent(g[0], k -> o("name", g[1], "router_name", routerName(x.optInt("router_id")), "downloaded", 0, "uploaded", 0, "online_seconds", 0));
            put(row, "downloaded", row.optLong("downloaded") + x.optLong("downloaded")); put(row, "uploaded", row.optLong("uploaded") + x.optLong("uploaded"));
            put(row, "online_seconds", row.optLong("online_seconds") + seconds); put(row, "traffic", row.optLong("downloaded") + row.optLong("uploaded"));
            down += x.optLong("downloaded"); up += x.optLong("uploaded"); online += seconds;
        }
        String by = Set.of("downloaded", "uploaded", "online_seconds").contains(metric) ? metric : "traffic";
        List<JSONObject> ranked = new ArrayList<>(groups.values());
        ranked.sort(Comparator.comparingLong((JSONObject r) -> r.optLong(by)));
        if (!ascending) Collections.reverse(ranked);
        ranked = ranked.subList(0, Math.min(100, ranked.size()));
        for (int i = 0; i < ranked.size(); i++) put(ranked.get(i), "rank", i + 1);
        JSONObject out = page(ranked, page, 10);
        put(out, "summary", o("downloaded", down, "uploaded", up, "online_seconds", online));
        put(out, "total_groups", groups.size());
        return out;
    }

    /** Observed sites (grouped) or raw observations (history) (also used by operations). */
    JSONObject sites(List<JSONObject> visits, boolean history, int page) {
        visits.sort(Comparator.comparingLong((JSONObject v) -> v.optLong("last_seen")).reversed());
        Map<String, JSONObject> by = new LinkedHashMap<>();
        for (JSONObject v : visits) {
            JSONObject dev = find("devices", "id", v.optString("device_id")), row = pick(v, "site", "protocol", "evidence", "connections", "first_seen", "last_seen", "bundle_ref");
            if (history) { put(row, "mac", dev == null ? null : dev.optString("mac")); by.put(v.optString("id"), row); continue; }
            row.remove("bundle_ref");
            JSONObject g = by.putIfAbsent(v.optString("site"), row);
            if (g != null) { put(g, "connections", g.optInt("connections") + v.optInt("connections")); put(g, "first_seen", Math.min(g.optLong("first_seen"), v.optLong("first_seen"))); }
        }
        return page(new ArrayList<>(by.values()), page, 10);
    }

    private Object redeem(Call c, JSONObject me) throws Exception {
        JSONObject done = replay("reward_ledger", c.b("request_key"));
        if (done != null) return o("ok", true, "ref", done.optString("ref"));
        JSONObject router = need("routers", "id", c.bi("router_id", -1), "Wi-Fi site");
        int cost = db.optInt("reward_cost"), minutes = db.optInt("reward_minutes");
        if (!router.optString("state").equals("online")) throw fail(409, router.optString("name") + " is offline. Choose another site.");
        if (credits(me) < cost) throw fail(409, "You need " + cost + " credits to redeem Wi-Fi.");
        JSONObject bundle = grant(me.optString("id"), o("name", "Reward " + minutes + " minutes", "total_mb", 0, "validity_minutes", minutes, "router_id", router.optInt("id"), "plan_id", 0), 0, null);
        arr("reward_ledger").put(o("id", "r-" + hex(4), "customer_id", me.optString("id"), "amount", -cost * 100, "description", "Redeemed " + minutes + " minutes at " + router.optString("name"),
            "created_at", now(), "request_key", c.b("request_key"), "ref", bundle.optString("ref")));
        return o("ok", true, "ref", bundle.optString("ref"));
    }

    private Object receipt(JSONObject order, JSONObject me) {
        if (!order.optString("status").equals("paid") || !order.optString("receipt_state").equals("signed")) throw fail(409, "The signed receipt is not ready yet.");
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 780 Td 18 TL");
        for (String line : new String[] {"Acme Wi-Fi receipt " + order.optString("receipt"), "Customer: " + me.optString("name"), "Bundle: " + order.optString("name"),
            "Amount: " + order.optString("currency") + " " + order.optString("amount"), "Order: " + order.optString("id")}) text.append(" (").append(line.replaceAll("[^ -'*-~]", "?")).append(") Tj T*");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>", "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>", "<< /Length " + (text.length() + 3) + " >>\nstream\n" + text + " ET\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) { xref.append(String.format("%010d 00000 n \n", pdf.length())); pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n"); }
        int start = pdf.length();
        byte[] bytes = pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n").toString().getBytes(StandardCharsets.ISO_8859_1);
        String sha = StandIn.sha256(bytes);
        return o("number", order.optString("receipt"), "pdf_base64", Base64.getEncoder().encodeToString(bytes), "certificate", o("receipt", order.optString("receipt"), "order_id", order.optString("id"),
            "document_sha256", sha, "signed_at", order.optLong("paid_at"), "signer", "Acme Receipts CA", "signature", StandIn.sha256((sha + order.optString("id")).getBytes(StandardCharsets.UTF_8))));
    }

    static String mask(String phone) { return phone.length() < 6 ? "•••" : phone.substring(0, 4) + "•••" + phone.substring(phone.length() - 3); }

    private JSONObject review(JSONObject f) {
        JSONObject out = pick(f, "id", "alias", "body", "created_at", "reply", "state", "kind");
        put(out, "stars", f.optString("kind").equals("rating") ? (Object) f.optInt("stars") : null);
        if (f.isNull("reply")) out.remove("reply");
        return out;
    }

    private Object feedback(Call c, JSONObject me) {
        JSONObject done = replay("feedback", c.b("request_key"));
        if (done != null) return pick(done, "id");
        String body = c.b("body").trim(), kind = me == null ? "feedback" : c.b("kind");
        int stars = kind.equals("rating") ? c.bi("stars", 0) : 0;
        if (body.isEmpty() || body.length() > 2000) throw invalid("body", "Write 1 to 2000 characters.");
        if (!Set.of("feedback", "rating").contains(kind)) throw invalid("kind", "Choose feedback or rating.");
        if (kind.equals("rating") && (stars < 1 || stars > 5)) throw invalid("stars", "Choose 1 to 5 stars.");
        if (me == null && !c.b("installation").matches("[a-f0-9]{64}")) throw invalid("installation", "This app installation is not recognised.");
        JSONObject f = o("id", "f-" + hex(4), "customer_id", me == null ? null : me.optString("id"), "installation", c.b("installation"), "alias", c.b("alias").trim().isEmpty() ? "Member" : c.b("alias").trim(),
            "kind", kind, "stars", stars, "body", body, "publish_consent", me != null && c.bt("publish_consent") ? 1 : 0, "state", "pending", "reply", null, "created_at", now(), "version", 1, "request_key", c.b("request_key"));
        arr("feedback").put(f);
        return pick(f, "id");
    }

    private Object coverage(Call c) {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject r : rows("routers")) {
            JSONObject site = find("sites", "id", r.optInt("site_id"));
            if (site == null || site.optInt("published") != 1 || !like(site.optString("name") + " " + site.optString("city") + " " + site.optString("location"), c.q("q"))) continue;
            JSONObject row = pick(site, "id", "name", "description", "lat", "lon");
            put(row, "location", site.optString("location") + ", " + site.optString("city")); put(row, "ssid", r.optString("ssid"));
            put(row, "health", o("state", r.optString("state"))); put(row, "share_url", "https://hotspot.acme.example/start?site=" + site.optInt("id"));
            items.add(row);
        }
        return page(items, c.page(), 10);
    }

    private JSONObject card(JSONObject card) {
        JSONObject profile = find("sharing_profiles", "id", card.optInt("profile_id"));
        String link = "https://hotspot.vendor.example/join?card=" + card.optString("id");
        JSONObject out = o("reference", card.optString("id").substring(0, 10).toUpperCase(Locale.ROOT), "link", link, "shared_by", customerName(card.optString("customer_id")), "ssid", null);
        if (profile == null) return out;
        boolean wpa = profile.optString("security").equals("WPA");
        JSONObject boot = o("v", 1, "ssid", profile.optString("ssid"), "security", wpa ? "WPA" : "nopass");
        if (wpa) put(boot, "password", profile.optString("password"));
        put(out, "ssid", profile.optString("ssid"));
        put(out, "combined", link + "#nitwifi=" + Base64.getUrlEncoder().withoutPadding().encodeToString(boot.toString().getBytes(StandardCharsets.UTF_8)));
        put(out, "wifi", "WIFI:T:" + (wpa ? "WPA" : "nopass") + ";S:" + profile.optString("ssid") + ";" + (wpa ? "P:" + profile.optString("password") + ";;" : ";"));
        return out;
    }
}
