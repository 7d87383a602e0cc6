// Stand-in for the Valley Market API (https://acme.example/apps-api/v1/apps/nit-market/…), called
// with the Acme Account identity token (the catalogue also without one): the catalogue and a
// paid order's receipt PDF and its certificate, all computed from the
// "market" part of the stand-in state.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import org.json.JSONObject;

final class Market extends Base {
    Market(StandIn s) { super(s.db); }

    Object handle(Call c, String p) throws Exception {
        JSONObject market = obj("market");
        if (p.equals("catalog")) {
            List<JSONObject> items = new ArrayList<>();
            for (int i = 0; i < market.optJSONArray("catalog").length(); i++) { JSONObject item = market.optJSONArray("catalog").getJSONObject(i); if (like(item.optString("name"), c.q("search"))) items.add(item); }
            return o("data", list(items), "meta", o("count", items.size()));
        }
        String me = account(c).optString("id");
        List<JSONObject> mine = new ArrayList<>();
        for (int i = 0; i < market.optJSONArray("orders").length(); i++) { JSONObject order = market.optJSONArray("orders").getJSONObject(i); if (eq(order.opt("account"), me)) mine.add(order); }
        if (p.matches("receipts/[^/]+/(pdf|certificate)")) {
            String id = p.split("/")[1];
            JSONObject order = mine.stream().filter(m -> m.optString("id").equals(id)).findFirst().orElseThrow(() -> fail(404, "Receipt was not found."));
            if (!order.optString("state").equals("paid")) throw fail(409, "The order is " + order.optString("state") + ".");
            byte[] pdf = pdf("Valley Market receipt " + id + " - " + order.optString("item") + " x" + order.optInt("quantity", 1) + " - " + order.optString("currency") + " " + order.optString("total"));
            if (p.endsWith("/pdf")) return new Reply(200, "application/pdf", pdf);
            StringBuilder sha = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(pdf)) sha.append(String.format("%02x", b));
            return Reply.text(200, "application/json", o("receipt", id, "total", order.optString("total"), "currency", order.optString("currency"), "paid_at", order.optLong("paid_at"), "sha256", sha.toString()).toString());
        }
        throw fail(404, "Unknown market endpoint.");
    }

    /** A one-page PDF showing the line of text. */
    static byte[] pdf(String line) {
        String text = "BT /F1 12 Tf 40 780 Td (" + line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) { offsets.add(out.length()); out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n"); }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) out.append(String.format("%010d 00000 n \n", offset));
        out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
