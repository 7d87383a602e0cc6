// Stand-in for the Acme hotspot native API, operations side (https://hotspot.acme.example/api/native/operations/…),
// called with the Acme Account identity token: duties, live connections, equipment, customers,
// assisted sales, reports, logs, sites, pools, bulk actions, configuration, equipment controls and
// community campaigns. Scope and duties come from the account's "ops" entry in the stand-in state.
package standin;

import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;

final class Operations extends Base {
    private static final List<String> CAPS = List.of("network.view", "support.view", "billing.view", "city.view", "sales.cash", "sales.purchase", "support.account_control", "support.recovery", "support.extend", "support.device_control");
    /** kind -> collection | title | fields (key:label[:type[=argument]] separated by ;). */
    private static final Map<String, String> KINDS = Map.ofEntries(
        Map.entry("plan", "plans|Ready bundle|name:Name;price:Price (USD):decimal;total_mb:Data in MB (0 = uncapped):integer;validity_minutes:Validity in minutes:integer;shared_users:Devices at once:integer;download_kbps:Download kbps (0 = unlimited):integer;upload_kbps:Upload kbps:integer;group_id:Group:lookup=groups;router_id:Router (0 = all sites):lookup=routers;flexible:Buyer may change validity:toggle;active:On sale:toggle"),
        Map.entry("custom", "custom_rules|Custom rate|name:Name;per_mb:Price per MB (USD):decimal;per_day:Price per day (USD):decimal;min_mb:Minimum MB:integer;max_mb:Maximum MB:integer;min_days:Minimum days:integer;max_days:Maximum days:integer;access_label:Access label;router_id:Router (0 = all sites):lookup=routers;active:On sale:toggle"),
        Map.entry("acl-group", "acl_groups|Access group|name:Name;description:Description:multiline;members:Routers:multi=routers"),
        Map.entry("acl-policy", "acl_policies|Access policy|name:Name;group_id:Access group:lookup=acl-groups;rule:Rule:select=allow/Allow,block/Block;hosts:Hosts (one per line):multiline;active:Active:toggle"),
        Map.entry("payment", "payment_methods|Payment gateway|name:Label;currency:Currency:select=USD/USD,ZWG/ZWG;rate:Rate per USD:decimal;method:Method:select=mobile/Mobile money,nit/NiT wallet,web/Card or web;merchant_secret:Merchant secret:password;enabled:Enabled:toggle"),
        Map.entry("duty", "duties|Staff duty|name:Name;account_email:Staff account email;actions:Capabilities:multi=capabilities;routers:Routers:multi=routers"),
        Map.entry("display-group", "groups|Bundle group|name:Name;sort:Sort order:integer"),
        Map.entry("display-plan", "plans|Bundle display|name:Name;group_id:Group:lookup=groups;featured:Featured rank:integer"),
        Map.entry("display-custom", "custom_rules|Custom bundle display|name:Name;access_label:Access label"),
        Map.entry("pool", "pools|Data pool|name:Name;provider:Provider;allowance_mb:Allowance (MB):integer;stop_percent:Stop sharing at %:integer;routers:Routers:multi=routers;active:Active:toggle"),
        Map.entry("site", "sites|Wi-Fi site|name:Name;city:City;location:Location;description:Description:multiline;published:Published:toggle"));
    private static final Map<String, List<String>> BULK = Map.of("customer", List.of("complimentary", "block", "unblock"), "device", List.of("block", "unblock"), "catalog", List.of("activate", "pause"),
        "router", List.of("lights_on", "lights_off"), "access", List.of("lock", "unlock", "revoke", "extend"), "scheduled", List.of("cancel"));
    private final StandIn s;

    Operations(StandIn s) { super(s.db); this.s = s; }

    Object handle(Call c, String p) throws Exception {
        JSONObject acc = account(c);
        boolean admin = platform(acc);
        if (p.equals("me")) return o("platform", admin, "owner", owner(acc), "actions", list(caps(acc)), "name", acc.optString("name"), "routers", list(scope(acc)));
        // "me" is answered before this gate, so an account with no duties can still learn what it
        // may do; every other path is refused for it.
        if (!admin && !owner(acc) && caps(acc).isEmpty()) throw fail(403, "Your Acme Account has no hotspot duties.");
        if (!admin && p.matches("bulk-.*|configuration.*|bundle-catalogue|community-.*|logs|pool.*")) throw fail(403, "Only platform administrators can use this.");
        // The time range is parsed only for the three report paths; for all others r stays null,
        // and only billing, statistics and sites index into it.
        long[] r = p.matches("billing|statistics|sites") ? range(c) : null;
        switch (p) {
            case "live": {
                Set<Integer> scope = scope(acc);
                List<JSONObject> items = new ArrayList<>();
                for (JSONObject x : newest("sessions", "opened_at", x -> x.isNull("closed_at") && scope.contains(x.optInt("router_id")))) {
                    JSONObject d = find("devices", "id", x.optString("device_id"));
                    JSONObject row = pick(x, "customer_id", "router_id", "downloaded", "uploaded");
                    put(row, "customer_name", customerName(x.optString("customer_id"))); put(row, "device_name", d == null ? "Unknown device" : d.optString("label"));
                    put(row, "router_name", routerName(x.optInt("router_id"))); put(row, "last_seen", d == null ? now() : d.optLong("last_seen"));
                    if (like(row.optString("customer_name") + " " + row.optString("device_name") + " " + row.optString("router_name"), c.q("q"))) items.add(row);
                }
                JSONObject out = page(items, c.page(), 10);
                put(out, "summary", o("connections", items.size()));
                return out;
            }
            case "equipment": need(acc, "network.view");
                return page(rows("routers", x -> scope(acc).contains(x.optInt("id")) && like(x.optString("name") + " " + siteName(x) + " " + x.optString("model"), c.q("q"))),
                    x -> o("id", x.optInt("id"), "name", x.optString("name"), "site_name", siteName(x), "model", x.optString("model"), "health", health(x)), c.page(), 10);
            case "customers": need(acc, "support.view");
                return page(customers(acc, x -> like(x.optString("name") + " " + x.optString("email") + " " + x.optString("phone"), c.q("q"))), x -> o("id", x.optString("id"), "customer_id", x.optString("id"),
                    "name", x.optString("name"), "email", x.optString("email"), "router_id", homeRouter(x, acc), "router_name", routerName(homeRouter(x, acc)), "blocked", x.optBoolean("blocked")), c.page(), 10);
            case "plans": {
                if (!can(acc, "sales.cash") && !can(acc, "sales.purchase")) throw fail(403, "You cannot sell bundles.");
                int router = c.qi("router_id", 0);
                return page(rows("plans", x -> x.optInt("active") == 1 && (router == 0 || x.optInt("router_id") == 0 || x.optInt("router_id") == router) && like(x.optString("name"), c.q("q"))),
                    x -> o("id", x.optInt("id"), "name", x.optString("name"), "price_cents", Math.round(num(x.optString("price")) * 100), "router_id", router > 0 ? router : x.optInt("router_id"),
                        "router_name", routerName(router > 0 ? router : x.optInt("router_id"))), c.page(), 10);
            }
            case "router": {
                need(acc, "network.view");
                JSONObject x = scoped(c.qi("router_id", -1), acc), router = pick(x, "id", "name", "model", "serial", "ip", "ssid", "state", "management_notes", "settings_version", "site_id", "last_seen");
                put(router, "site_name", siteName(x));
                return o("router", router, "actions", actions(acc), "management_allowed", admin || owner(acc), "health", health(x));
            }
            case "router-save": {
                JSONObject x = scoped(c.bi("id", -1), acc);
                if (!actions(acc).has("device.edit")) throw fail(403, "You cannot edit this equipment.");
                if (c.bi("version", -1) != x.optInt("settings_version")) throw fail(409, "The router settings changed since you opened them. Reload and retry.");
                x.put("name", c.need("name", "Device name")).put("model", c.b("model").trim()).put("management_notes", c.b("management_notes").trim()).put("settings_version", x.optInt("settings_version") + 1);
                audit(acc, "edited router " + x.optInt("id"));
                return o("ok", true);
            }
            case "power": {
                JSONObject x = scoped(c.bi("router_id", -1), acc), done = replay("jobs", c.b("request_key"));
                if (done != null) return o("state", "queued");
                if (!actions(acc).has("device." + c.b("action"))) throw fail(403, "You cannot " + c.b("action") + " this router.");
                if (!c.b("confirm").trim().equalsIgnoreCase(x.optString("name"))) throw invalid("confirm", "Type the router name exactly to confirm.");
                arr("jobs").put(o("id", "j-" + hex(4), "router_id", x.optInt("id"), "kind", "power." + c.b("action"), "state", "pending", "completed", 0, "total", 1, "created_at", now(), "request_key", c.b("request_key")));
                audit(acc, c.b("action") + " requested for " + x.optString("name"));
                return o("state", "queued");
            }
            case "queue": return queue(scoped(c.qi("router_id", -1), acc));
            case "queue-resume": case "queue-recover": {
                boolean recover = p.equals("queue-recover");
                if (c.b("reason").trim().isEmpty()) throw invalid("reason", "Give a reason.");
                if (!c.b("confirm").trim().equals(recover ? "RECOVER" : "RESUME")) throw invalid("confirm", "Type " + (recover ? "RECOVER" : "RESUME") + " to confirm.");
                if (recover && !admin) throw fail(403, "Only platform administrators can recover stuck work.");
                JSONObject job = recover ? null : need("jobs", "id", c.b("job_id"), "Job");
                int router = recover ? c.bi("router_id", -1) : job.optInt("router_id");
                scoped(router, acc);
                if (job != null && !job.optBoolean("can_resume")) throw fail(409, "This work cannot be resumed.");
                // Resume touches the single named job, while recover sweeps every failed job on
                // the router; both reset polls, so due() starts counting again from zero.
                for (JSONObject j : recover ? rows("jobs", j -> j.optInt("router_id") == router && j.optString("state").equals("failed")) : List.of(job))
                    j.put("state", recover ? "recovered" : "pending").put("can_resume", false).put("last_error", JSONObject.NULL).put("polls", 0);
                audit(acc, p + " on router " + router + ": " + c.b("reason"));
                return o("ok", true);
            }
            case "customer": return customer(c, acc);
            case "control": return control(c, acc);
            case "recovery": {
                need(acc, "support.recovery");
                JSONObject x = customerIn(acc, c.b("customer_id")), account = find("accounts", "customer_id", x.optString("id"));
                if (c.b("reason").trim().isEmpty()) throw invalid("reason", "Give a reason.");
                if (account == null) return o("state", "no_account");
                obj("reset_codes").put(account.optString("email"), o("code", String.format("%06d", RANDOM.nextInt(1_000_000)), "expires_at", now() + 900));
                notice(x.optString("id"), "service", "Account recovery", "Support sent you a password reset code by email.");
                audit(acc, "sent recovery to " + x.optString("name") + ": " + c.b("reason"));
                return o("state", "sent");
            }
            case "extend": {
                need(acc, "support.extend");
                JSONObject b = need("bundles", "ref", c.b("ref"), "Bundle");
                customerIn(acc, b.optString("customer_id"));
                int minutes = c.bi("minutes", -1);
                if (replay("adjustments", c.b("request_key")) != null) return o("ok", true);
                if (minutes < 1 || minutes > 10080) throw invalid("minutes", "Extend by 1 to 10080 minutes.");
                if (c.b("reason").trim().isEmpty()) throw invalid("reason", "Give a reason.");
                if (c.bl("expected_expiry", -1) != b.optLong("expires_at")) throw fail(409, "This bundle's expiry changed since you opened it. Reload and retry.");
                // Minutes become seconds on top of the current expiry: extending by 90 adds 5400,
                // and the earlier expected_expiry check makes a second, stale submit fail with
                // 409.
                b.put("expires_at", b.optLong("expires_at") + minutes * 60L);
                arr("adjustments").put(o("id", "adj-" + hex(4), "ref", b.optString("ref"), "customer_id", b.optString("customer_id"), "seconds", minutes * 60, "reason", c.b("reason").trim(), "by", acc.optString("name"), "created_at", now(), "request_key", c.b("request_key")));
                return o("ok", true);
            }
            case "cash-review": case "cash-complete": return cash(c, acc, p.equals("cash-complete"));
            case "sale-review": {
                need(acc, "sales.purchase");
                JSONObject x = customerIn(acc, c.b("customer_id")), plan = onSale(c.bi("plan_id", -1)), spec = copy(plan).put("plan_id", plan.optInt("id"));
                JSONArray options = new JSONArray();
                for (JSONObject m : rows("payment_methods", m -> m.optInt("enabled") == 1 && !m.optString("method").equals("nit"))) {
                    JSONObject option = o("currency", m.optString("currency"), "amount", money(num(plan.optString("price")) * num(m.optString("rate"))), "label", m.optString("name"), "method", m.optString("method"));
                    options.put(option.put("token", issue("quote", copy(option).put("customer", x.optString("id")).put("spec", spec).put("usd", plan.optString("price")).put("plan_id", plan.optInt("id")), 900)));
                }
                return o("customer_name", x.optString("name"), "customer_id", x.optString("id"), "plan_id", plan.optInt("id"), "options", o("options", options),
                    "context", issue("sale", o("customer", x.optString("id"), "plan_id", plan.optInt("id")), 900));
            }
            case "sale-pay": {
                need(acc, "sales.purchase");
                JSONObject context = token(c.b("context"), "sale"), q = token(c.b("token"), "quote");
                if (context == null || q == null || !eq(context.opt("customer"), c.b("customer_id")) || !eq(q.opt("customer"), c.b("customer_id")) || context.optInt("plan_id") != c.bi("plan_id", -1))
                    throw fail(409, "This assisted sale expired. Start again.");
                if (!c.bt("confirmed") || c.b("reason").trim().isEmpty()) throw invalid("reason", "Give the customer's reason and confirm.");
                JSONObject order = Customer.order(c.b("customer_id"), q, c.b("phone").trim(), c.b("payer").trim(), "").put("assisted_by", acc.optString("id")).put("reason", c.b("reason").trim());
                obj("tokens").remove(c.b("token")); obj("tokens").remove(c.b("context"));
                arr("orders").put(order);
                audit(acc, "started assisted payment " + order.optString("id"));
                return Customer.orderView(order);
            }
            case "support-order": {
                JSONObject order = need("orders", "id", c.q("id"), "Order");
                customerIn(acc, order.optString("customer_id"));
                return Customer.orderView(order).put("customer_name", customerName(order.optString("customer_id"))).put("method", order.optString("method"));
            }
            case "billing": return billing(c, acc, r);
            case "statistics": case "sites": {
                if (!admin && !owner(acc)) need(acc, "network.view");
                Set<Integer> scope = filterScope(c, acc);
                if (p.equals("sites")) return s.customer.sites(rows("site_visits", v -> { JSONObject d = find("devices", "id", v.optString("device_id"));
                    return d != null && scope.contains(d.optInt("router_id")) && v.optLong("last_seen") >= r[0] && v.optLong("first_seen") < r[1] && like(v.optString("site"), c.q("q")); }), c.q("view").equals("history"), c.page());
                JSONObject out = s.customer.statistics(rows("sessions", x -> scope.contains(x.optInt("router_id")) && x.optLong("opened_at") >= r[0] && x.optLong("opened_at") < r[1]
                    && like(customerName(x.optString("customer_id")) + " " + routerName(x.optInt("router_id")), c.q("q"))), c.q("group").isEmpty() ? "users" : c.q("group"), "traffic", false, c.page());
                put(out, "source", "Measured router accounting.");
                return out;
            }
            case "logs": return page(newest("logs", "created_at", l -> (c.q("source").isEmpty() || c.q("source").equals(l.optString("source"))) && like(l.optString("message") + " " + l.optString("reference"), c.q("q"))), c.page(), 10);
            case "city": return city(c, acc);
            case "pools": return page(rows("pools"), x -> {
                long allowance = x.optLong("allowance_mb") * 1048576L, used = x.optLong("used_bytes");
                // With allowance_mb 100 (104857600 bytes) and 83886080 bytes used, percent is 80,
                // which gives "warning" under the default stop_percent of 100 and "stopped" if
                // stop_percent is 80 or lower; a zero allowance always reads as 0 percent.
                int percent = allowance == 0 ? 0 : (int) (100 * used / allowance);
                return with(pick(x, "id", "name", "provider", "allowance_mb", "stop_percent", "active"), "status", with(pick(x, "period_ends_at", "checked_at"), "state", percent >= x.optInt("stop_percent", 100) ? "stopped" : percent >= 75 ? "warning" : "normal",
                    "used_bytes", used, "available_bytes", Math.max(0, allowance - used), "used_percent", percent));
            }, c.page(), 10);
            case "pool-alerts": return page(newest("pool_alerts", "created_at", a -> (c.q("pool").isEmpty() || c.q("pool").equals(a.optString("pool_id"))) && (!c.q("unacknowledged").equals("1") || a.isNull("ack_at"))
                && like(a.optString("message"), c.q("q"))), a -> { JSONObject pool = find("pools", "id", a.optString("pool_id")); return with(copy(a), "pool_name", pool == null ? "Unknown pool" : pool.optString("name")); }, c.page(), 10);
            case "pool-alert-acknowledge": { JSONObject a = need("pool_alerts", "id", c.b("id"), "Alert"); if (a.isNull("ack_at")) a.put("ack_at", now()).put("ack_by", acc.optString("name")); return o("ok", true); }
            case "bulk-review": return bulkReview(c);
            case "bulk-start": {
                JSONObject run = replay("bulk_runs", c.b("request_key")), t = token(c.b("token"), "bulk");
                if (run == null) {
                    if (t == null) throw fail(409, "This review expired. Review the batch again.");
                    if (!c.bt("confirmed")) throw invalid("confirmed", "Confirm the batch.");
                    run = copy(t).put("id", "bk-" + hex(5)).put("request_key", c.b("request_key")).put("state", "running").put("results", new JSONArray()).put("created_at", now());
                    obj("tokens").remove(c.b("token"));
                    arr("bulk_runs").put(run);
                }
                return pick(run, "id", "state");
            }
            case "bulk-advance": return bulkAdvance(need("bulk_runs", "id", c.b("id"), "Batch"));
            case "bulk-status": {
                JSONObject run = need("bulk_runs", "id", c.q("id"), "Batch");
                List<JSONObject> results = new ArrayList<>();
                for (int i = 0; i < run.optJSONArray("results").length(); i++) results.add(run.optJSONArray("results").optJSONObject(i));
                List<String> failed = new ArrayList<>();
                for (JSONObject x : results) if (x.optString("state").equals("failed")) failed.add(x.optString("item_key"));
                JSONObject out = page(results, c.page(), 10);
                return out.put("counts", o("processed", results.size(), "failed", failed.size())).put("total", run.optJSONArray("ids").length()).put("state", run.optString("state")).put("failed_ids", list(failed));
            }
            case "bulk-choices": return o("items", list(map(rows("plans", x -> like(x.optString("name"), c.q("q"))), x -> o("id", x.optInt("id"), "name", x.optString("name"), "minutes", x.optInt("validity_minutes")))));
            case "bundle-catalogue": {
                List<JSONObject> items = new ArrayList<>();
                for (String kind : List.of("plan", "custom")) for (JSONObject x : rows(kind.equals("plan") ? "plans" : "custom_rules", x -> like(x.optString("name"), c.q("q"))))
                    items.add(o("kind", kind, "id", x.optInt("id"), "name", x.optString("name"), "router_name", routerName(x.optInt("router_id")), "active", x.optInt("active")));
                return page(items, c.page(), 10);
            }
            case "configuration": return page(rows(kind(c.q("kind"))[0], x -> like(x.optString("name"), c.q("q"))), x -> { JSONObject v = copy(x); v.remove("merchant_secret");
                if (!v.has("active") && !v.has("enabled")) put(v, "state", x.optBoolean("archived") ? "Archived" : "Saved"); return v; }, c.page(), 10);
            case "configuration-form": return form(c.q("kind"), c.q("id"));
            case "configuration-save": return save(c, acc);
            case "configuration-choices": { List<JSONObject> items = choices(c.q("lookup")); items.removeIf(x -> !like(x.optString("name"), c.q("q"))); return page(items, c.page(), 10); }
            case "equipment-controls": {
                if (!admin && !owner(acc)) throw fail(403, "Only owners and platform administrators manage equipment.");
                List<JSONObject> items = new ArrayList<>();
                for (JSONObject x : rows("routers", x -> scope(acc).contains(x.optInt("id")) && like(x.optString("name") + " " + x.optString("model"), c.q("q"))))
                    items.add(o("device", pick(x, "id", "name", "model"), "management", management(x)));
                return page(items, c.page(), 10).put("server_time", now());
            }
            case "equipment-mode": case "equipment-lights": {
                boolean mode = p.equals("equipment-mode");
                JSONObject m = managed(c.bi("device_id", -1), acc).optJSONObject("management");
                String value = c.b("value");
                if (!c.b("request_key").isEmpty() && m.optJSONArray("actions").toString().contains(c.b("request_key"))) return o("ok", true);
                if (!c.b("confirm").equals("1")) throw invalid("confirm", "Confirm the change.");
                if (!(mode ? Set.of("ap", "lte-only") : Set.of("on", "off")).contains(value)) throw invalid("value", "Unknown setting " + value + ".");
                if (!mode && m.optInt("led_supported") != 1) throw fail(409, "This router cannot switch its lights remotely.");
                m.optJSONArray("actions").put(o("desired", (mode ? "mode:" : "lights:") + value, "state", "queued", "created_at", now(), "last_error", null, "request_key", c.b("request_key")));
                return o("ok", true);
            }
            case "equipment-management": {
                JSONObject x = managed(c.qi("router_id", -1), acc);
                return o("device", pick(x, "id", "name", "model"), "management", management(x), "gateways", list(map(rows("routers", g -> g != x), g -> pick(g, "id", "name"))));
            }
            case "equipment-credentials": {
                JSONObject x = managed(c.bi("device_id", -1), acc);
                audit(acc, "viewed credentials of " + x.optString("name"));
                return pick(x.optJSONObject("management"), "username", "password");
            }
            case "equipment-controller": {
                JSONObject x = managed(c.bi("device_id", -1), acc), k = replay("controllers", c.b("request_key"));
                if (k == null) {
                    if (!c.b("confirm").equals("1")) throw invalid("confirm", "Confirm the new controller.");
                    arr("controllers").put(k = o("token", "ctl_" + hex(24), "device_id", x.optInt("id"), "name", c.b("name").trim(), "issued_at", now(), "request_key", c.b("request_key")));
                    audit(acc, "issued an equipment controller for " + x.optString("name"));
                }
                return copy(k);
            }
            case "equipment-management-save": return managementSave(c, acc);
            case "community-campaigns": return page(newest("campaigns", "created_at", x -> like(x.optString("subject"), c.q("q"))), this::campaign, c.page(), 10);
            case "community-audience": return o("count", audience(c.q("q"), c.q("access"), c.q("connected"), "service").size());
            case "community-draft": {
                JSONObject x = replay("campaigns", c.b("request_key"));
                if (x != null) return pick(x, "id");
                String subject = c.need("subject", "Subject"), body = c.need("body", "Message"), category = c.b("category");
                if (!c.bt("confirmed")) throw invalid("confirmed", "Confirm the draft.");
                if (!Set.of("marketing", "service").contains(category)) throw invalid("category", "Choose marketing or service.");
                List<JSONObject> people = audience(c.b("q"), c.b("access"), c.b("connected"), "service"); // preferences apply when sent, as the review says
                if (people.isEmpty()) throw fail(409, "No customer matches these filters.");
                arr("campaigns").put(x = o("id", "cm-" + hex(4), "subject", subject, "body", body, "category", category, "state", "draft", "created_at", now(), "queued_at", null, "request_key", c.b("request_key"),
                    "recipients", list(map(people, y -> o("customer_id", y.optString("id"), "state", "pending")))));
                return pick(x, "id");
            }
            case "community-campaign": {
                JSONObject x = need("campaigns", "id", c.q("id"), "Campaign"), view = campaign(x);
                List<JSONObject> people = new ArrayList<>();
                for (int i = 0; i < x.optJSONArray("recipients").length(); i++) {
                    JSONObject y = x.optJSONArray("recipients").optJSONObject(i), who = find("customers", "id", y.optString("customer_id"));
                    people.add(o("name", who == null ? "Removed customer" : who.optString("name"), "email", who == null ? "" : who.optString("email"), "state", y.optString("state")));
                }
                return page(people, c.page(), 10).put("campaign", view);
            }
            case "community-state": {
                JSONObject x = need("campaigns", "id", c.b("id"), "Campaign");
                String to = c.b("state"), from = x.optString("state");
                if (!c.bt("confirmed")) throw invalid("confirmed", "Confirm the change.");
                if (to.equals("queued") && from.equals("draft")) x.put("state", "queued").put("queued_at", now()).put("polls", 0);
                else if (to.equals("cancelled") && Set.of("draft", "queued", "completed").contains(from)) x.put("state", "cancelled");
                else if (!to.equals(from)) throw fail(409, "A " + from + " campaign cannot become " + to + ".");
                return o("ok", true);
            }
            case "community-feedback": return page(newest("feedback", "created_at", f -> like(f.optString("body") + " " + f.optString("alias"), c.q("q"))),
                f -> { JSONObject out = pick(f, "id", "alias", "state", "body", "created_at", "publish_consent", "reply", "kind", "version", "stars"); if (f.isNull("reply")) out.remove("reply"); return out; }, c.page(), 10);
            case "community-moderate": {
                JSONObject f = need("feedback", "id", c.b("id"), "Feedback");
                String state = c.b("state");
                if (!c.bt("confirmed")) throw invalid("confirmed", "Confirm the change.");
                if (c.bi("version", -1) != f.optInt("version")) throw fail(409, "This feedback changed since you opened it. Reload it.");
                if (!Set.of("pending", "approved", "hidden", "resolved").contains(state)) throw invalid("state", "Unknown state.");
                if (state.equals("approved") && (!f.optString("kind").equals("rating") || f.optInt("publish_consent") != 1)) throw invalid("state", "Only ratings shared with consent can be published.");
                f.put("state", state).put("reply", c.b("reply").trim().isEmpty() ? JSONObject.NULL : c.b("reply").trim()).put("version", f.optInt("version") + 1);
                return o("ok", true);
            }
        }
        throw fail(404, "Unknown operations endpoint " + p);
    }

    // ---- duties and scope --------------------------------------------------------------------------

    static boolean platform(JSONObject acc) { JSONObject ops = acc.optJSONObject("ops"); return ops != null && ops.optBoolean("platform"); }
    static boolean owner(JSONObject acc) { JSONObject ops = acc.optJSONObject("ops"); return ops != null && ops.optBoolean("owner"); }
    static List<String> caps(JSONObject acc) { JSONObject ops = acc.optJSONObject("ops"); return platform(acc) ? CAPS : ops == null ? List.of() : strings(ops.optJSONArray("actions")); }
    static boolean can(JSONObject acc, String cap) { return caps(acc).contains(cap); }
    static void need(JSONObject acc, String cap) { if (!can(acc, cap)) throw fail(403, "Your duties do not include " + cap + "."); }
    JSONObject actions(JSONObject acc) { return platform(acc) ? o("device.edit", true, "device.reboot", true, "device.shutdown", true) : owner(acc) ? o("device.edit", true, "device.reboot", true) : new JSONObject(); }

    /** Rows reaching their second read move on (queued work, transfers, campaigns, equipment actions, courier offers). */
    static boolean due(JSONObject row) { put(row, "polls", row.optInt("polls") + 1); return row.optInt("polls") >= 2; }

    Set<Integer> scope(JSONObject acc) {
        Set<Integer> out = new TreeSet<>();
        if (platform(acc)) for (JSONObject x : rows("routers")) out.add(x.optInt("id"));
        else if (acc.optJSONObject("ops") != null) for (String id : strings(acc.optJSONObject("ops").optJSONArray("routers"))) out.add(Integer.parseInt(id));
        return out;
    }

    Set<Integer> filterScope(Call c, JSONObject acc) {
        int router = c.qi("router_id", 0);
        if (router > 0) { scoped(router, acc); return Set.of(router); }
        return scope(acc);
    }

    JSONObject scoped(int id, JSONObject acc) {
        JSONObject x = need("routers", "id", id, "Router");
        if (!scope(acc).contains(id)) throw fail(403, "This router is outside your duties.");
        return x;
    }

    JSONObject managed(int id, JSONObject acc) {
        if (!platform(acc) && !owner(acc)) throw fail(403, "Only owners and platform administrators manage equipment.");
        return scoped(id, acc);
    }

    List<JSONObject> customers(JSONObject acc, java.util.function.Predicate<JSONObject> filter) {
        Set<Integer> scope = scope(acc);
        return rows("customers", x -> filter.test(x) && (platform(acc) || !rows("devices", d -> eq(d.opt("customer_id"), x.optString("id")) && scope.contains(d.optInt("router_id"))).isEmpty()));
    }

    JSONObject customerIn(JSONObject acc, String id) {
        List<JSONObject> found = customers(acc, x -> eq(x.opt("id"), id));
        if (found.isEmpty()) throw fail(find("customers", "id", id) == null ? 404 : 403, find("customers", "id", id) == null ? "Customer was not found." : "This customer is outside your duties.");
        return found.get(0);
    }

    int homeRouter(JSONObject x, JSONObject acc) {
        Set<Integer> scope = scope(acc);
        return rows("devices", d -> eq(d.opt("customer_id"), x.optString("id")) && scope.contains(d.optInt("router_id"))).stream().max(Comparator.comparingLong(d -> d.optLong("last_seen"))).map(d -> d.optInt("router_id")).orElse(0);
    }

    String siteName(JSONObject x) { JSONObject site = find("sites", "id", x.optInt("site_id")); return site == null ? "" : site.optString("name"); }

    JSONObject health(JSONObject x) {
        JSONObject out = pick(x, "state", "download_bps", "upload_bps", "cpu_load", "uptime_seconds", "last_seen");
        put(out, "connections", rows("sessions", y -> y.optInt("router_id") == x.optInt("id") && y.isNull("closed_at")).size());
        return out;
    }

    JSONObject onSale(int planId) { JSONObject plan = need("plans", "id", planId, "Bundle"); if (plan.optInt("active") != 1) throw fail(409, "This bundle is not on sale."); return plan; }

    // ---- queue, customers, control, cash -------------------------------------------------------------

    /** Pending jobs of an online router advance one step per read. */
    private Object queue(JSONObject x) throws Exception {
        for (JSONObject j : rows("jobs", j -> j.optInt("router_id") == x.optInt("id") && j.optString("state").equals("pending"))) {
            if (!x.optString("state").equals("online") || !due(j)) continue;
            j.put("completed", j.optInt("completed") + 1);
            if (j.optInt("completed") < j.optInt("total")) continue;
            j.put("state", "done");
            if (j.optString("kind").equals("power.reboot")) x.put("uptime_seconds", 0);
            if (j.optString("kind").equals("power.shutdown")) x.put("state", "offline");
        }
        List<JSONObject> pending = new ArrayList<>(), attention = new ArrayList<>();
        for (JSONObject j : rows("jobs", j -> j.optInt("router_id") == x.optInt("id"))) {
            JSONObject row = pick(j, "id", "kind", "state", "can_resume", "last_error", "created_at").put("progress", o("completed", j.optInt("completed"), "total", j.optInt("total")));
            if (j.optString("state").equals("pending")) pending.add(row);
            if (j.optString("state").equals("failed")) attention.add(row);
        }
        return o("summary", o("router", x.optString("name"), "state", x.optString("state"), "pending", pending.size(), "attention", attention.size()), "items", list(pending), "attention", list(attention));
    }

    private Object customer(Call c, JSONObject acc) throws Exception {
        need(acc, "support.view");
        JSONObject x = customerIn(acc, c.q("id"));
        String id = x.optString("id"), section = c.q("section");
        int page = c.page();
        Set<Integer> scope = scope(acc);
        List<String> deviceCaps = can(acc, "support.device_control") ? List.of("support.device_control") : List.of();
        List<JSONObject> devices = rows("devices", d -> eq(d.opt("customer_id"), id) && scope.contains(d.optInt("router_id")));
        List<JSONObject> balances = bundlesOf(id, st -> section.equals("bundles") || Set.of("Available", "Depleted", "Locked").contains(st));
        JSONObject out = o("actions", list(caps(acc)), "customer", pick(x, "id", "name", "email", "phone", "wifi_control_version", "device_limit", "created_at").put("wifi_blocked", x.optBoolean("blocked") ? 1 : 0).put("credits", s.customer.credits(x)),
            "devices", page(devices, d -> with(pick(d, "id", "label", "mac", "state", "router_id", "policy_version", "last_seen"), "router_name", routerName(d.optInt("router_id")), "actions", list(deviceCaps)),
                section.equals("devices") ? page : 1, 10).optJSONArray("items"),
            "balances", o("items", page(balances, this::owned, section.equals("bundles") ? page : 1, 10).optJSONArray("items")),
            "scheduled", o("items", list(map(bundlesOf(id, "Scheduled"::equals), b -> o("id", b.optString("ref"), "name", b.optString("name"), "starts_at", b.optLong("starts_at"))))));
        switch (section) {
            case "payments": out.put("orders", page(newest("orders", "created_at", o -> eq(o.opt("customer_id"), id)), Customer::orderView, page, 10).optJSONArray("items")); break;
            case "messages": out.put("messages", page(newest("notices", "created_at", n -> eq(n.opt("customer_id"), id)), n -> pick(n, "kind", "subject", "created_at", "read_at"), page, 10).optJSONArray("items")); break;
            case "rewards": out.put("rewards", page(newest("reward_ledger", "created_at", n -> eq(n.opt("customer_id"), id)), n -> pick(n, "amount", "description", "created_at"), page, 10).optJSONArray("items")); break;
            case "history": out.put("adjustments", page(newest("adjustments", "created_at", n -> eq(n.opt("customer_id"), id)), n -> pick(n, "ref", "seconds", "reason", "by", "created_at"), page, 10).optJSONArray("items")); break;
            case "sites": out.put("site_activity", o("history", s.customer.sites(rows("site_visits", v -> eq(v.opt("customer_id"), id)), true, page))); break;
        }
        return out;
    }

    private Object control(Call c, JSONObject acc) throws Exception {
        boolean account = c.b("kind").equals("account");
        need(acc, account ? "support.account_control" : "support.device_control");
        if (c.b("reason").trim().isEmpty()) throw invalid("reason", "Give a reason.");
        JSONObject target = account ? customerIn(acc, c.b("customer_id")) : need("devices", "id", c.b("device"), "Device");
        if (!account) customerIn(acc, target.optString("customer_id"));
        String version = account ? "wifi_control_version" : "policy_version", value = c.b(account ? "blocked" : "state").trim();
        if (!(account ? Set.of("0", "1") : Set.of("active", "blocked")).contains(value)) throw invalid(account ? "blocked" : "state", account ? "Enter 1 to block or 0 to unblock." : "Enter active or blocked.");
        if (c.bi("version", -1) != target.optInt(version)) throw fail(409, "This record changed since you opened it. Reload and retry.");
        if (account) target.put("blocked", value.equals("1")); else target.put("state", value);
        target.put(version, target.optInt(version) + 1);
        if (account && value.equals("1")) for (JSONObject x : rows("sessions", x -> eq(x.opt("customer_id"), target.optString("id")) && x.isNull("closed_at"))) x.put("closed_at", now());
        audit(acc, "set " + (account ? target.optString("name") : target.optString("mac")) + " to " + value + ": " + c.b("reason"));
        return o("ok", true);
    }

    private Object cash(Call c, JSONObject acc, boolean complete) throws Exception {
        need(acc, "sales.cash");
        if (!complete) {
            JSONObject x = customerIn(acc, c.b("customer_id")), plan = onSale(c.bi("plan_id", -1));
            // Prices are compared in cents: a "5.00" plan and an amount of "3.5" give price 500,
            // paid 350 and a 150 discount; an amount above the price, or with more than two
            // decimals, is refused.
            long price = Math.round(num(plan.optString("price")) * 100), paid = Math.round(num(c.b("amount")) * 100);
            if (!c.b("amount").trim().matches("\\d+(\\.\\d{1,2})?") || paid > price) throw invalid("amount", "Enter an amount up to USD " + plan.optString("price") + ".");
            if (c.b("reason").trim().isEmpty()) throw invalid("reason", "Give a reason.");
            return o("name", x.optString("name"), "quote", o("plan_name", plan.optString("name"), "paid_cents", paid, "discount_cents", price - paid),
                "token", issue("cash", o("customer", x.optString("id"), "plan_id", plan.optInt("id"), "paid_cents", paid, "reason", c.b("reason").trim(), "reference", c.b("reference").trim()), 600));
        }
        JSONObject t = token(c.b("token"), "cash");
        if (t == null) throw fail(409, "This cash review expired. Review it again.");
        if (!c.bt("received")) throw invalid("received", "Confirm the cash was received.");
        // The token remembers the order it produced, so completing the same token again returns
        // that order instead of creating a second one.
        JSONObject order = find("orders", "id", t.optString("order"));
        if (order == null) {
            JSONObject plan = need("plans", "id", t.optInt("plan_id"), "Bundle");
            String amount = money(t.optInt("paid_cents") / 100.0);
            arr("orders").put(order = o("id", hex(16), "customer_id", t.optString("customer"), "plan_id", plan.optInt("id"), "name", plan.optString("name"), "currency", "USD", "amount", amount, "usd", amount,
                "method", "cash", "provider", "Cash (" + acc.optString("name") + ")", "status", "pending", "created_at", now(), "assisted_by", acc.optString("id"), "reason", t.optString("reason"), "reference", t.optString("reference")));
            s.customer.settle(order);
            t.put("order", order.optString("id"));
        }
        return pick(order, "id", "currency", "amount");
    }

    // ---- reports -----------------------------------------------------------------------------------------

    private Object billing(Call c, JSONObject acc, long[] r) {
        need(acc, "billing.view");
        Set<Integer> scope = filterScope(c, acc);
        String group = c.q("group").equals("method") ? "method" : c.q("group").equals("currency") ? "currency" : "provider";
        Map<String, JSONObject> groups = new LinkedHashMap<>();
        double total = 0; int pending = 0;
        for (JSONObject order : rows("orders", x -> x.optLong("created_at") >= r[0] && x.optLong("created_at") < r[1] && like(x.optString("provider") + " " + x.optString("name"), c.q("q")))) {
            JSONObject x = find("customers", "id", order.optString("customer_id"));
            // A platform account without a router filter counts every order whose customer still
            // exists. Any other caller counts an order only when the customer's home router, the
            // in-scope device seen most recently, is in scope; a customer with no in-scope device
            // gets 0, so the order is skipped.
            if (x == null || (!platform(acc) || c.qi("router_id", 0) > 0) && !scope.contains(homeRouter(x, acc))) continue;
            if (!Customer.status(order).equals("paid")) { pending++; continue; }
            JSONObject g = groups.computeIfAbsent(order.optString(group), k -> o("id", k, "name", k, "payments", 0, "settlement_cents", 0, "usd_cents", 0));
            put(g, "payments", g.optInt("payments") + 1);
            put(g, "settlement_cents", g.optLong("settlement_cents") + Math.round(num(order.optString("amount")) * 100));
            put(g, "usd_cents", g.optLong("usd_cents") + Math.round(num(order.optString("usd")) * 100));
            total += num(order.optString("usd"));
        }
        return with(page(new ArrayList<>(groups.values()), c.page(), 10), "totals", o("paid_usd", money(total)), "summary", o("pending_payments", pending),
            "rate_basis", "USD values use the exchange rate saved when each payment was made.");
    }

    private Object city(Call c, JSONObject acc) {
        if (!platform(acc) && !owner(acc) && caps(acc).stream().noneMatch(k -> k.startsWith("city.") || k.equals("network.view"))) throw fail(403, "Your duties do not include sites.");
        Set<Integer> scope = filterScope(c, acc);
        List<JSONObject> routers = rows("routers", x -> scope.contains(x.optInt("id"))), items = new ArrayList<>();
        switch (c.q("tab")) {
            case "fleet": items = map(routers, x -> with(pick(x, "id", "name", "model", "state", "last_seen", "uptime_seconds", "ip"), "site_name", siteName(x))); break;
            case "maintenance": case "incidents": {
                String kind = c.q("tab").equals("maintenance") ? "maintenance" : "incident";
                items = map(newest("incidents", "started_at", i -> i.optString("kind").equals(kind) && scope.contains(i.optInt("router_id"))),
                    i -> with(pick(i, "id", "title", "state", "started_at", "recovered_at"), "router_name", routerName(i.optInt("router_id"))));
                break;
            }
            case "availability":
                for (JSONObject x : routers) {
                    long week = now() - 7 * 86400, down = 0;
                    for (JSONObject i : rows("incidents", i -> i.optInt("router_id") == x.optInt("id") && i.optString("kind").equals("incident")))
                        down += Math.max(0, (i.isNull("recovered_at") ? now() : i.optLong("recovered_at")) - Math.max(week, i.optLong("started_at")));
                    items.add(with(pick(x, "id", "name", "state", "last_seen"), "availability_percent", String.format(Locale.ROOT, "%.1f", 100.0 * (1 - Math.min(1.0, down / (7.0 * 86400))))));
                }
                break;
            default: for (JSONObject site : rows("sites", site -> routers.stream().anyMatch(x -> x.optInt("site_id") == site.optInt("id")))) items.add(pick(site, "id", "name", "city", "location", "published"));
        }
        return page(items, c.page(), 10);
    }

    // ---- bulk actions ----------------------------------------------------------------------------------

    private String bulkName(String kind, String id) {
        JSONObject x = kind.equals("customer") ? find("customers", "id", id) : kind.equals("device") ? find("devices", "id", id) : kind.equals("router") ? find("routers", "id", id)
            : kind.equals("catalog") ? (id.startsWith("plan:") ? find("plans", "id", id.substring(5)) : id.startsWith("custom:") ? find("custom_rules", "id", id.substring(7)) : null) : find("bundles", "ref", id);
        return x == null ? null : x.optString("name", x.optString("label"));
    }

    private Object bulkReview(Call c) {
        String kind = c.b("kind"), action = c.b("action");
        List<String> ids = strings(c.body.optJSONArray("ids"));
        if (!BULK.getOrDefault(kind, List.of()).contains(action)) throw invalid("action", "This action is not available for " + kind + ".");
        if (ids.isEmpty() || ids.size() > 100) throw invalid("ids", "Select 1 to 100 records.");
        if (c.b("reason").trim().isEmpty()) throw invalid("reason", "Give a reason.");
        if (action.equals("complimentary") && find("plans", "id", c.bi("plan_id", 0)) == null) throw invalid("plan_id", "Choose a ready bundle.");
        if (action.equals("extend") && c.bi("minutes", 0) < 1) throw invalid("minutes", "Enter the minutes to add.");
        return o("label", action.replace('_', ' ') + " · " + kind, "count", ids.size(), "items", list(map(ids, id -> o("id", id, "name", Objects.requireNonNullElse(bulkName(kind, id), "Unknown record " + id)))),
            "token", issue("bulk", o("kind", kind, "action", action, "ids", list(ids), "reason", c.b("reason").trim(), "minutes", c.bi("minutes", 0), "plan_id", c.bi("plan_id", 0), "starts_at", c.bl("starts_at", 0)), 1800));
    }

    /** Each advance processes up to three records; each record succeeds or fails on its own. */
    private Object bulkAdvance(JSONObject run) throws Exception {
        JSONArray results = run.optJSONArray("results");
        List<String> ids = strings(run.optJSONArray("ids"));
        // At most three records are handled per call, so a batch of seven completes on the third
        // advance, and each failure is stored as that record's result without stopping the batch.
        for (int n = 0; n < 3 && results.length() < ids.size(); n++) {
            String id = ids.get(results.length()), error = null;
            try { apply(run, id); } catch (Fail f) { error = f.getMessage(); }
            results.put(o("item_key", id, "state", error == null ? "done" : "failed", "result", (error == null ? o("ok", true) : o("error", error)).toString(), "created_at", now()));
        }
        if (results.length() >= ids.size()) run.put("state", "completed");
        return o("ok", true);
    }

    private void apply(JSONObject run, String id) throws Exception {
        String kind = run.optString("kind"), action = run.optString("action");
        if (bulkName(kind, id) == null) throw fail(404, "Record " + id + " was not found.");
        // block, activate, lights_on and lock turn the flag on; their opposites (unblock, pause,
        // lights_off, unlock) turn it off.
        boolean on = Set.of("block", "activate", "lights_on", "lock").contains(action);
        switch (kind) {
            case "customer":
                if (action.equals("complimentary")) { JSONObject spec = copy(find("plans", "id", run.optInt("plan_id"))).put("plan_id", run.optInt("plan_id")); grant(id, spec, run.optLong("starts_at"), null); notice(id, "reward", "Complimentary bundle", "You received a free " + spec.optString("name") + "."); return; }
                JSONObject x = find("customers", "id", id);
                if (x.optBoolean("blocked") == on) throw fail(409, "Already " + action + "ed.");
                x.put("blocked", on).put("wifi_control_version", x.optInt("wifi_control_version") + 1); return;
            case "device": JSONObject d = find("devices", "id", id); d.put("state", on ? "blocked" : "active").put("policy_version", d.optInt("policy_version") + 1); return;
            case "catalog": JSONObject r = id.startsWith("plan:") ? find("plans", "id", id.substring(5)) : find("custom_rules", "id", id.substring(7)); r.put("active", on ? 1 : 0).put("version", r.optInt("version") + 1); return;
            case "router":
                JSONObject m = find("routers", "id", id).optJSONObject("management");
                if (m.optInt("led_supported") != 1) throw fail(409, "This router cannot switch its lights remotely.");
                m.optJSONArray("actions").put(o("desired", on ? "lights:on" : "lights:off", "state", "queued", "created_at", now(), "last_error", null)); return;
        }
        JSONObject b = find("bundles", "ref", id);
        if (kind.equals("scheduled")) { if (!bundleState(b).equals("Scheduled")) throw fail(409, "This bundle has already started."); b.put("cancelled", true); return; }
        if (action.equals("revoke")) b.put("expires_at", now());
        else if (action.equals("extend")) b.put("expires_at", Math.max(now(), b.optLong("expires_at")) + run.optInt("minutes") * 60L);
        else b.put("locked", on);
        arr("adjustments").put(o("id", "adj-" + hex(4), "ref", id, "customer_id", b.optString("customer_id"), "seconds", action.equals("extend") ? run.optInt("minutes") * 60 : 0, "reason", action + ": " + run.optString("reason"), "created_at", now()));
    }

    // ---- configuration ----------------------------------------------------------------------------------

    private String[] kind(String kind) { String spec = KINDS.get(kind); if (spec == null) throw invalid("kind", "Unknown configuration kind."); return spec.split("\\|"); }

    private Object form(String kind, String id) throws Exception {
        String[] k = kind(kind);
        boolean fresh = id.equals("0");
        JSONObject record = fresh ? new JSONObject() : need(k[0], "id", id, k[1]);
        JSONArray fields = new JSONArray();
        for (String spec : k[2].split(";")) {
            String[] f = spec.split(":");
            // A spec such as "group_id:Group:lookup=groups" yields type "lookup" with argument
            // "groups", while "name:Name" has no third part and yields type "text" with an empty
            // argument.
            String type = f.length > 2 ? f[2].replaceAll("=.*", "") : "text", arg = f.length > 2 ? f[2].replaceAll("^[^=]*=?", "") : "";
            Object value = type.equals("password") ? "" : record.opt(f[0]);
            JSONObject field = o("key", f[0], "label", f[1], "type", type, "optional", !f[0].equals("name"), "value", value != null ? value : type.equals("toggle") ? 0 : type.equals("multi") ? new JSONArray() : "");
            if (type.equals("select")) field.put("options", list(map(List.of(arg.split(",")), option -> o("id", option.split("/")[0], "name", option.split("/")[1]))));
            if (type.equals("lookup") || type.equals("multi")) field.put("lookup", arg);
            if (type.equals("lookup")) for (JSONObject choice : choices(arg)) if (eq(choice.opt("id"), value)) field.put("display", choice.optString("name"));
            fields.put(field);
        }
        List<String> actions = new ArrayList<>();
        // Pool state actions belong to pools, and revoking to duties.
        // An existing pool also carries the blank fields that starting a new period reads.
        if (!fresh && kind.equals("pool")) {
            actions.addAll(List.of(record.optInt("active") == 1 ? "pause" : "resume", "renew", "archive"));
            fields.put(o("key", "renew_days", "label", "New period validity days", "type", "integer", "optional", true, "value", ""));
            fields.put(o("key", "reason", "label", "Reason", "type", "text", "optional", true, "value", ""));
        }
        // A stored record that has no version field reports version 1, which matches the default
        // that save compares against.
        return o("kind", kind, "id", fresh ? "0" : record.opt("id"), "title", (fresh ? "New " : "Edit ") + k[1].toLowerCase(Locale.ROOT), "version", record.optInt("version", fresh ? 0 : 1),
            "stamp", record.optInt("version") + ":" + record.optLong("updated_at"), "fields", fields, "revoke", !fresh && kind.equals("duty"), "actions", list(actions));
    }

    private Object save(Call c, JSONObject acc) throws Exception {
        String kind = c.b("kind"), id = c.b("id"), action = c.b("action").isEmpty() ? "save" : c.b("action");
        String[] k = kind(kind);
        JSONObject done = replay("config_saves", c.b("request_key"));
        if (done != null) return o("ok", true, "id", done.opt("record"));
        if (!c.bt("confirmed")) throw invalid("confirmed", "Confirm the change.");
        JSONObject record = id.equals("0") || id.isEmpty() ? null : need(k[0], "id", id, k[1]);
        if (record == null && !action.equals("save")) throw fail(404, k[1] + " was not found.");
        if (record != null && c.bi("version", -1) != record.optInt("version", 1)) throw fail(409, "This record changed since you opened it. Reload it.");
        switch (action) {
            case "save": {
                JSONObject values = new JSONObject();
                for (String spec : k[2].split(";")) {
                    String[] f = spec.split(":");
                    String type = f.length > 2 ? f[2].replaceAll("=.*", "") : "text", text = c.b(f[0]).trim();
                    // Fields missing from the body keep their stored values, and a blank password
                    // keeps the old secret.
                    if (!c.body.has(f[0]) || type.equals("password") && text.isEmpty()) continue;
                    if (type.equals("integer") && !text.matches("-?\\d+") || type.equals("decimal") && !text.matches("\\d+(\\.\\d+)?")) throw invalid(f[0], f[1] + " must be a number.");
                    values.put(f[0], type.equals("integer") ? (Object) Integer.parseInt(text) : type.equals("toggle") ? (Object) (c.bt(f[0]) ? 1 : 0) : type.equals("multi") ? c.body.optJSONArray(f[0])
                        : type.equals("lookup") && text.matches("\\d+") ? (Object) Integer.parseInt(text) : f[0].equals("price") ? money(num(text)) : text);
                }
                if ((record == null || values.has("name")) && values.optString("name").isEmpty()) throw invalid("name", "Name is required.");
                if (record == null) {
                    // New records get the next numeric id only when every existing id is a number;
                    // otherwise the id is the kind followed by random hex.
                    boolean numeric = rows(k[0]).stream().allMatch(x -> x.opt("id") instanceof Number);
                    arr(k[0]).put(record = o("id", numeric ? (Object) nextId(k[0]) : kind + "-" + hex(3), "version", 0, "active", 1));
                }
                for (String key : keys(values)) record.put(key, values.opt(key));
                break;
            }
            case "revoke": remove(k[0], record); break;
            case "archive": record.put("archived", true).put(record.has("enabled") ? "enabled" : "active", 0); break;
            case "pause": case "resume": record.put(record.has("enabled") ? "enabled" : "active", action.equals("resume") ? 1 : 0); break;
            case "renew": {
                String days = c.b("renew_days").trim();
                if (!days.matches("\\d{1,9}") || Integer.parseInt(days) < 1) throw invalid("renew_days", "Give the new period's validity in whole days.");
                if (c.b("reason").trim().isEmpty()) throw invalid("reason", "Give a reason.");
                record.put("used_bytes", 0).put("renewed_at", now()).put("period_ends_at", now() + Integer.parseInt(days) * 86400L);
                break;
            }
            default: throw invalid("action", "Unknown action " + action + ".");
        }
        record.put("version", record.optInt("version") + 1).put("updated_at", now());
        arr("config_saves").put(o("request_key", c.b("request_key"), "record", record.opt("id")));
        audit(acc, action + " " + kind + " " + record.opt("id") + (action.equals("renew") ? ": " + c.b("reason").trim() : ""));
        return o("ok", true, "id", record.opt("id"));
    }

    private List<JSONObject> choices(String lookup) {
        if (lookup.equals("capabilities")) return map(CAPS, k -> o("id", k, "name", k));
        if (!Set.of("routers", "groups", "acl-groups", "sites", "plans").contains(lookup)) throw invalid("lookup", "Unknown list " + lookup + ".");
        List<JSONObject> out = new ArrayList<>();
        if (lookup.equals("routers")) out.add(o("id", 0, "name", "All sites"));
        out.addAll(map(rows(lookup.replace('-', '_')), x -> pick(x, "id", "name")));
        return out;
    }

    // ---- equipment and community ----------------------------------------------------------------------

    /** Queued equipment actions are confirmed (and take effect) on their second read. */
    private JSONObject management(JSONObject x) throws Exception {
        JSONObject m = x.optJSONObject("management");
        JSONArray actions = new JSONArray();
        for (int i = 0; i < m.optJSONArray("actions").length(); i++) {
            JSONObject a = m.optJSONArray("actions").optJSONObject(i);
            if (a.optString("state").equals("queued") && due(a)) {
                String desired = a.optString("desired");
                if (!x.optString("state").equals("online")) a.put("state", "failed").put("last_error", "The router is offline.");
                else {
                    if (desired.startsWith("lights:")) m.put("led_state", desired.substring(7)).put("led_confirmed_at", now());
                    if (desired.startsWith("mode:")) m.optJSONObject("radio").put("mode", desired.substring(5));
                    a.put("state", "confirmed");
                }
            }
            actions.put(pick(a, "desired", "state", "created_at", "last_error"));
        }
        return pick(m, "configured", "vendor", "management_url", "led_supported", "led_state", "led_confirmed_at", "radio", "bridge", "parent_router_id", "version").put("actions", actions);
    }

    private Object managementSave(Call c, JSONObject acc) throws Exception {
        JSONObject x = managed(c.bi("device_id", -1), acc), m = x.optJSONObject("management");
        int parent = c.bi("parent_router_id", 0);
        if (!c.b("request_key").isEmpty() && c.b("request_key").equals(m.optString("request_key"))) return o("ok", true);
        if (c.bi("version", -1) != m.optInt("version")) throw fail(409, "These settings changed since you opened them. Reload and retry.");
        if (!Set.of("cudy-luci", "routeros").contains(c.b("vendor"))) throw invalid("vendor", "Choose cudy-luci or routeros.");
        if (!c.b("management_url").matches("https?://[^\\s/@]+(/\\S*)?")) throw invalid("management_url", "Enter the router's local address, such as http://192.168.88.1.");
        if (parent != 0 && (parent == x.optInt("id") || router(parent) == null)) throw invalid("parent_router_id", "Choose another gateway.");
        m.put("vendor", c.b("vendor")).put("management_url", c.b("management_url")).put("parent_router_id", parent)
            .put("led_supported", c.bt("led_supported") ? 1 : 0).put("configured", true).put("version", m.optInt("version") + 1).put("request_key", c.b("request_key"));
        if (!c.b("username").trim().isEmpty()) m.put("username", c.b("username").trim());
        if (!c.b("password").isEmpty()) m.put("password", c.b("password"));
        audit(acc, "saved management settings for " + x.optString("name"));
        return o("ok", true);
    }

    List<JSONObject> audience(String q, String access, String connected, String category) {
        return rows("customers", x -> {
            String id = x.optString("id");
            boolean current = !bundlesOf(id, "Available"::equals).isEmpty(), any = !rows("bundles", b -> eq(b.opt("customer_id"), id)).isEmpty();
            boolean paid = !rows("orders", o -> eq(o.opt("customer_id"), id) && o.optString("status").equals("paid")).isEmpty();
            boolean online = !rows("sessions", o -> eq(o.opt("customer_id"), id) && o.isNull("closed_at")).isEmpty();
            boolean marketing = x.optJSONObject("prefs") != null && x.optJSONObject("prefs").optInt("marketing") == 1;
            // An empty or unknown access filter matches every customer, except "never_paid", which
            // keeps only customers without a paid order.
            boolean fits = access.equals("current") ? current : access.equals("none") ? !current : access.equals("exhausted") ? !current && any : access.equals("paid") ? paid : !access.equals("never_paid") || !paid;
            return fits && like(x.optString("name") + " " + x.optString("email"), q) && (!category.equals("marketing") || marketing) && (connected.isEmpty() || connected.equals("yes") == online);
        });
    }

    /** Queued campaigns are delivered (notices added, recipients sent) on their second read. */
    private JSONObject campaign(JSONObject x) {
        JSONArray people = x.optJSONArray("recipients");
        if (x.optString("state").equals("queued") && due(x)) {
            for (int i = 0; i < people.length(); i++) { JSONObject who = find("customers", "id", people.optJSONObject(i).optString("customer_id"));
                // Marketing campaigns skip recipients who are gone or have not set prefs.marketing
                // to 1, while service campaigns reach every recipient.
                if (x.optString("category").equals("marketing") && (who == null || who.optJSONObject("prefs") == null || who.optJSONObject("prefs").optInt("marketing") != 1)) { put(people.optJSONObject(i), "state", "skipped"); continue; }
                put(people.optJSONObject(i), "state", "sent"); notice(people.optJSONObject(i).optString("customer_id"), x.optString("category"), x.optString("subject"), x.optString("body")); }
            put(x, "state", "completed");
        }
        JSONObject out = pick(x, "id", "subject", "body", "category", "state", "created_at", "queued_at");
        put(out, "recipient_count", people.length());
        return out;
    }
}
