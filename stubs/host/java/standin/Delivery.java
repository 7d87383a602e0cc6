// Stand-in for the delivery API (https://hotspot.acme.example/delivery-api.php?op=…), called with the
// Acme Account identity token. Parcels, saved places, couriers and courier offers live in the
// stand-in state (see StandIn.java).
package standin;

import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;

final class Delivery extends Base {
    private static final Map<String, Integer> SPEED = Map.of("bike", 4, "motorcycle", 10, "car", 9, "van", 8, "truck", 7);

    Delivery(StandIn s) { super(s.db); }

    Object parcel(Call c) throws Exception {
        String me = account(c).optString("id"), op = c.q("op");
        int offset = Math.max(0, c.qi("offset", 0));
        switch (op) {
            case "book": return book(c, me);
            case "mine": {
                List<JSONObject> mine = newest("parcels", "updated_at", p -> (eq(p.opt("sender"), me) || eq(p.opt("courier"), me)) && (c.q("state").isEmpty() || c.q("state").equals(p.optString("state")))
                    && like(p.optString("ref") + " " + p.optString("area") + " " + p.optString("pickup") + " " + p.optString("destination") + " " + p.optString("description"), c.q("search")));
                return o("items", list(map(mine.subList(Math.min(offset, mine.size()), Math.min(offset + 10, mine.size())),
                    p -> with(pick(p, "id", "ref", "area", "state", "vehicle", "ready_at"), "updated", p.optLong("updated_at"), "role", eq(p.opt("sender"), me) ? "sender" : "courier"))));
            }
            case "track": return track(visible(c.q("id"), me), me);
            case "collect": case "release": case "cancel": case "deliver": return move(c, op, me);
            case "share-tracking": visible(c.b("id"), me); return o("token", issue("track", o("parcel", c.b("id")), 7 * 86400));
            case "places": {
                int active = c.q("archived").equals("1") ? 0 : 1;
                List<JSONObject> places = rows("places", p -> eq(p.opt("owner"), me) && p.optInt("active", 1) == active && like(p.optString("name") + " " + p.optString("area") + " " + p.optString("address"), c.q("search")));
                places.sort(Comparator.comparing(p -> p.optString("name")));
                return o("items", list(map(places.subList(Math.min(offset, places.size()), Math.min(offset + 10, places.size())), p -> pick(p, "id", "name", "area", "address", "lat", "lon", "active"))), "more", places.size() > offset + 10);
            }
            case "place-archive": case "place-restore": place(c.b("id"), me).put("active", op.equals("place-restore") ? 1 : 0); return o("ok", true);
            case "place-save": {
                JSONObject p = find("places", "id", c.b("id"));
                double lat = c.body.optDouble("lat"), lon = c.body.optDouble("lon");
                if (p != null && !eq(p.opt("owner"), me)) throw fail(404, "Place was not found.");
                if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) throw invalid("lat", "Pick the place on the map.");
                if (p == null && !c.b("id").matches("[a-f0-9]{64}")) throw invalid("id", "The place reference is malformed.");
                if (p == null) arr("places").put(p = o("id", c.b("id"), "owner", me, "active", 1));
                p.put("name", c.need("name", "Name")).put("area", c.need("area", "Area")).put("address", c.need("address", "Address")).put("lat", lat).put("lon", lon);
                return o("ok", true, "id", p.optString("id"));
            }
            case "nearby-couriers": {
                JSONObject p = sent(c.q("id"), me, "open");
                if (!p.has("lat")) throw fail(409, "Add the pickup position on the map first.");
                List<JSONObject> couriers = map(rows("couriers", k -> !eq(k.opt("account_id"), me)), k -> with(pick(k, "id", "name", "vehicle", "lat", "lon"),
                    "pickup_km", Math.round(km(p.optDouble("lat"), p.optDouble("lon"), k.optDouble("lat"), k.optDouble("lon")) * 10) / 10.0));
                couriers.sort(Comparator.comparingDouble(k -> k.optDouble("pickup_km")));
                JSONObject offer = find("offers", "parcel", p.optString("id"));
                return o("route", pick(p, "lat", "lon"), "offer", offer != null && offer.optString("state").equals("pending") ? pick(offer, "id", "courier", "created_at") : null,
                    "items", list(couriers.subList(Math.min(offset, couriers.size()), Math.min(offset + 10, couriers.size()))), "more", couriers.size() > offset + 10);
            }
            case "offer-courier": case "cancel-offer": {
                JSONObject p = sent(c.b("id"), me, "open"), old = find("offers", "parcel", p.optString("id"));
                if (old != null) remove("offers", old);
                if (op.equals("offer-courier")) {
                    JSONObject courier = need("couriers", "id", c.b("courier"), "Courier");
                    if (eq(courier.opt("account_id"), me)) throw fail(409, "You cannot deliver your own parcel.");
                    arr("offers").put(o("id", "of-" + hex(4), "parcel", p.optString("id"), "courier", courier.optString("id"), "state", "pending", "created_at", now()));
                }
                event(p, op.equals("offer-courier") ? "courier-invited" : "offer-cancelled");
                return o("ok", true);
            }
        }
        throw fail(404, "Unknown delivery operation " + op + ".");
    }

    private void event(JSONObject p, String action) throws Exception { p.optJSONArray("events").put(o("action", action, "at", now())); p.put("updated_at", now()); }

    private JSONObject visible(String id, String me) {
        JSONObject p = find("parcels", "id", id);
        if (p == null || !(eq(p.opt("sender"), me) || eq(p.opt("courier"), me))) throw fail(404, "Parcel was not found.");
        return p;
    }

    private JSONObject sent(String id, String me, String state) {
        JSONObject p = visible(id, me);
        if (!eq(p.opt("sender"), me)) throw fail(403, "Only the sender can do this.");
        if (!p.optString("state").equals(state)) throw fail(409, "This parcel is " + p.optString("state") + ".");
        return p;
    }

    private JSONObject place(String id, String me) {
        JSONObject p = find("places", "id", id);
        if (p == null || !eq(p.opt("owner"), me)) throw fail(404, "Place was not found.");
        return p;
    }

    private Object book(Call c, String me) throws Exception {
        String reference = c.b("reference");
        JSONObject p = find("parcels", "reference", reference);
        if (p != null) return pick(p, "id", "ref");
        long ready = c.bl("ready_at", 0);
        if (!reference.matches("[a-f0-9]{64}")) throw invalid("reference", "The booking reference is malformed.");
        if (!SPEED.containsKey(c.b("vehicle"))) throw invalid("vehicle", "Choose bike, motorcycle, car, van or truck.");
        if (ready != 0 && (ready < now() - 300 || ready > now() + 7 * 86400)) throw invalid("ready_at", "Choose a time within the next 7 days.");
        p = o("id", "pc-" + hex(4), "ref", "SD-" + (24000 + arr("parcels").length() + 1), "reference", reference, "sender", me, "courier", null, "state", "open", "vehicle", c.b("vehicle"),
            "area", c.need("area", "Area"), "pickup", c.need("pickup", "Pickup"), "destination", c.need("destination", "Destination"), "description", c.need("description", "Description"),
            "contact", c.need("contact", "Contact"), "handover_code", String.format("%08d", RANDOM.nextInt(100_000_000)), "ready_at", ready == 0 ? null : ready, "updated_at", now(),
            "events", new JSONArray().put(o("action", "open", "at", now())));
        for (String k : List.of("lat", "lon", "drop_lat", "drop_lon")) if (c.body.has(k)) p.put(k, c.body.optDouble(k));
        arr("parcels").put(p);
        return pick(p, "id", "ref");
    }

    /** A pending courier offer is accepted on its second read of the tracking page. */
    private Object track(JSONObject p, String me) throws Exception {
        JSONObject offer = find("offers", "parcel", p.optString("id"));
        if (offer != null && offer.optString("state").equals("pending") && p.optString("state").equals("open") && Operations.due(offer)) {
            JSONObject courier = find("couriers", "id", offer.optString("courier"));
            offer.put("state", "accepted");
            p.put("courier", courier.optString("account_id")).put("state", "claimed").put("position", with(pick(courier, "lat", "lon"), "at", now()));
            event(p, "claimed");
        }
        boolean sender = eq(p.opt("sender"), me);
        JSONObject details = pick(p, "description", "pickup", "destination", "contact");
        if (sender && !Set.of("delivered", "cancelled").contains(p.optString("state"))) details.put("handover_code", p.optString("handover_code"));
        JSONObject out = with(pick(p, "id", "ref", "state", "vehicle", "area", "ready_at", "events", "position"), "details", details, "role", sender ? "sender" : "courier");
        if (p.has("lat") && p.has("drop_lat")) {
            double metres = km(p.optDouble("lat"), p.optDouble("lon"), p.optDouble("drop_lat"), p.optDouble("drop_lon")) * 1300;
            out.put("route", with(pick(p, "lat", "lon", "drop_lat", "drop_lon"), "road", o("meters", Math.round(metres), "seconds", Math.round(metres / SPEED.get(p.optString("vehicle"))),
                "polyline", polyline(p.optDouble("lat"), p.optDouble("lon"), p.optDouble("drop_lat"), p.optDouble("drop_lon")))));
        }
        return out;
    }

    private Object move(Call c, String op, String me) throws Exception {
        if (op.equals("cancel")) { event(sent(c.b("id"), me, "open").put("state", "cancelled"), "cancel"); return o("ok", true); }
        JSONObject p = visible(c.b("id"), me);
        String state = p.optString("state");
        if (!eq(p.opt("courier"), me)) throw fail(403, "Only the courier can do this.");
        if (!state.equals(op.equals("deliver") ? "collected" : "claimed")) throw fail(409, "This parcel is " + state + ".");
        if (op.equals("deliver") && !c.b("code").equals(p.optString("handover_code"))) throw invalid("code", "The handover code is wrong. Ask the recipient for the 8-digit code.");
        if (op.equals("release")) p.put("courier", JSONObject.NULL).remove("position");
        p.put("state", op.equals("collect") ? "collected" : op.equals("release") ? "open" : "delivered");
        event(p, op);
        return o("ok", true);
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 12742 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Google encoded polyline through the given lat/lon pairs. */
    static String polyline(double... points) {
        StringBuilder out = new StringBuilder();
        long[] last = {0, 0};
        for (int i = 0; i < points.length; i++) {
            long value = Math.round(points[i] * 1e5), delta = value - last[i % 2], v = delta < 0 ? ~(delta << 1) : delta << 1;
            last[i % 2] = value;
            for (; v >= 0x20; v >>= 5) out.append((char) ((0x20 | (v & 0x1f)) + 63));
            out.append((char) (v + 63));
        }
        return out.toString();
    }
}
