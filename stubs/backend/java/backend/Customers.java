// The replacement of the app's backend, for running and testing the app here: its customer part
// (log in, register, new password, coupons and their redemption with the shop's PIN, coupon PDFs,
// vouchers, promo codes, saved cards, support mail), working on the state loaded from the data file.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import static backend.BackendServer.ApiError;
import static backend.BackendServer.Req;
import static backend.BackendServer.arr;
import static backend.BackendServer.integer;
import static backend.BackendServer.money;
import static backend.BackendServer.num;
import static backend.BackendServer.s;
import static backend.BackendServer.text;
import static backend.BackendServer.today;

class Customers {
    /** Wrong PINs in a row after which a coupon refuses PINs for a while, as the app allows three tries. */
    static final int PIN_TRIES = 3;
    static final long PIN_LOCK_MILLIS = 5 * 60 * 1000;

    private final BackendServer server;

    Customers(BackendServer server) {
        this.server = server;
    }

    private JsonArray all() {
        return server.data.getAsJsonArray("customers");
    }

    private JsonObject byEmail(String email) {
        for (JsonElement e : all()) {
            if (s(e.getAsJsonObject(), "email").equalsIgnoreCase(email.trim())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    JsonObject member(String memberId) throws ApiError {
        for (JsonElement e : all()) {
            if (!memberId.isEmpty() && s(e.getAsJsonObject(), "memberId").equals(memberId)) {
                return e.getAsJsonObject();
            }
        }
        throw new ApiError("40020004", "Debes identificarte de nuevo", "Devi identificarti di nuovo");
    }

    private void mail(String to, String subject, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("to", to);
        m.addProperty("subject", subject);
        m.addProperty("text", text);
        m.addProperty("date", today());
        server.data.getAsJsonArray("outbox").add(m);
    }

    // ---- login, createCustomer, sendNewPassword, getSponsorLink ----

    JsonElement login(Req r) throws ApiError {
        JsonObject c = byEmail(r.p("email"));
        if (c == null || !s(c, "password").equals(r.p("password"))) {
            throw new ApiError("40020001", "El email o la contraseña no son correctos", "L'email o la password non sono corretti");
        }
        JsonObject o = new JsonObject();
        for (String k : new String[]{"memberId", "id", "firstName", "lastName", "email"}) {
            o.addProperty(k, s(c, k));
        }
        o.addProperty("refererShortUrl", sponsorUrl(c));
        for (String k : new String[]{"billingAddress", "shippingAddress"}) {
            if (c.has(k)) {
                o.add(k, c.get(k));
            }
        }
        // The app reads lastBuyDate beside "response", not inside it.
        if (c.has("lastBuyDate")) {
            r.top.addProperty("lastBuyDate", s(c, "lastBuyDate"));
        }
        return o;
    }

    JsonElement create(Req r) throws ApiError {
        String email = r.p("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || r.p("password").isEmpty()
                || r.p("firstName").trim().isEmpty() || r.p("lastName").trim().isEmpty()) {
            throw new ApiError("40020005", "Revisa tu nombre, apellidos, email y contraseña", "Controlla nome, cognome, email e password");
        }
        if (byEmail(email) != null) {
            throw new ApiError("40020002", "Ya existe una cuenta con este email", "Esiste già un account con questa email");
        }
        JsonObject c = new JsonObject();
        c.addProperty("memberId", server.next("member"));
        c.addProperty("id", server.next("customer"));
        c.addProperty("email", email);
        c.addProperty("password", r.p("password"));
        c.addProperty("firstName", r.p("firstName").trim());
        c.addProperty("lastName", r.p("lastName").trim());
        c.addProperty("storeId", r.p("storeId"));
        c.add("selectedSegments", r.body.has("selectedSegments") ? r.body.get("selectedSegments") : new JsonArray());
        c.addProperty("registrationSource", r.p("registrationSource"));
        c.addProperty("marketingCode", r.p("marketingCode"));
        c.add("vouchers", new JsonArray());
        c.add("coupons", new JsonArray());
        c.add("tokens", new JsonArray());
        all().add(c);
        mail(email, "Bienvenido", "Hola " + s(c, "firstName") + ", tu cuenta está creada.");
        JsonObject o = new JsonObject();
        o.addProperty("memberId", s(c, "memberId"));
        return o;
    }

    JsonElement newPassword(Req r) throws ApiError {
        JsonObject c = byEmail(r.p("email"));
        if (c == null) {
            throw new ApiError("40020003", "No existe ninguna cuenta con este email", "Non esiste alcun account con questa email");
        }
        String password = "jx" + (100000 + new Random().nextInt(900000));
        c.addProperty("password", password);
        mail(s(c, "email"), "Tu nueva contraseña", "Tu nueva contraseña es: " + password);
        return new JsonPrimitive(true);
    }

    private String sponsorUrl(JsonObject c) {
        return server.base + "/pages/invita.html?ref=" + s(c, "memberId");
    }

    JsonElement sponsorLink(Req r) throws ApiError {
        JsonObject o = new JsonObject();
        o.addProperty("sponsorlink", sponsorUrl(member(r.p("memberId"))));
        return o;
    }

    // ---- coupons ----

    /** The coupon in the shape WSManager.parseVales reads. */
    private JsonObject coupon(JsonObject member, JsonObject c) {
        Catalog.Product p = server.catalog.find(s(c, "productId"));
        JsonObject d = p.deal, item = p.item;
        JsonObject o = new JsonObject();
        o.addProperty("productId", s(c, "productId"));
        o.addProperty("couponCode", s(c, "code"));
        o.add("actions", new JsonArray());
        o.addProperty("allowRedemption", item.has("shipping") ? "false" : "true");
        o.addProperty("showCouponDates", "true");
        o.addProperty("mainCategory", server.catalog.categoryOf(s(d, "sub")));
        o.addProperty("productInstructionsIdpool", s(d, "instructions"));
        o.addProperty("productUrl", server.base + "/pages/oferta-" + s(d, "id") + ".html");
        o.addProperty("isMultiproduct", arr(d, "products").size() > 1);
        o.addProperty("productShortTitle", s(item, "short"));
        o.addProperty("campaignShortTitle", s(d, "short"));
        o.addProperty("orderState", "complete");
        if (c.has("shippingPrice")) {
            o.addProperty("shippingPrice", s(c, "shippingPrice"));
        }
        o.addProperty("isLocalizable", arr(d, "geo").size() > 0 ? "true" : "false");
        o.addProperty("couponForName", s(member, "firstName") + " " + s(member, "lastName"));
        o.addProperty("couponState", s(c, "state"));
        o.addProperty("productImagenUrl", server.base + "/img/deals/" + s(d, "id") + ".png");
        // DetalleCupon and BigMapaActivity read the locations of every coupon: an empty list when it has none.
        o.add("productLocation", arr(d, "geo"));
        o.addProperty("couponBarCode", s(c, "barcode"));
        o.addProperty("couponPdfUrl", server.base + "/pdf/" + s(c, "code") + ".pdf");
        o.addProperty("productShortDescription", s(d, "desc"));
        o.addProperty("couponEndDate", s(c, "end"));
        o.addProperty("couponStartDate", s(c, "start"));
        o.addProperty("orderIncrementId", s(c, "order"));
        o.addProperty("productFeatured", s(d, "featured"));
        o.addProperty("orderStoreId", s(c, "store"));
        o.addProperty("productTerms", s(d, "terms"));
        o.addProperty("couponIdPool", s(c, "pool"));
        o.addProperty("createdOn", s(c, "created"));
        o.addProperty("couponIsGift", false);
        return o;
    }

    JsonElement coupons(Req r) throws ApiError {
        JsonObject member = member(r.p("memberId"));
        Set<String> states = new HashSet<>();
        JsonElement filter = r.body.get("filterByCouponState");
        if (filter != null && filter.isJsonArray()) {
            for (JsonElement e : filter.getAsJsonArray()) {
                states.add(text(e));
            }
        }
        String expired = r.p("expired");
        JsonArray out = new JsonArray();
        for (JsonElement e : arr(member, "coupons")) {
            JsonObject c = e.getAsJsonObject();
            boolean isExpired = s(c, "end").compareTo(today()) < 0;
            if ((states.isEmpty() || states.contains(s(c, "state")))
                    && (expired.equals("true") ? isExpired : !expired.equals("false") || !isExpired)) {
                out.add(coupon(member, c));
            }
        }
        return out;
    }

    JsonElement orderCoupons(Req r) throws ApiError {
        JsonObject member = member(r.p("memberId"));
        JsonArray out = new JsonArray();
        for (JsonElement e : arr(member, "coupons")) {
            JsonObject c = e.getAsJsonObject();
            if (s(c, "order").equals(r.p("filterByIncrementId"))) {
                out.add(coupon(member, c));
            }
        }
        return out;
    }

    /** 1 validated; -1 no such coupon; -2 already used; -3 cancelled; -4 wrong PIN; -5 the shop has no PIN; -10 other. */
    JsonElement validateByPin(Req r) throws ApiError {
        JsonObject member = member(r.p("memberId"));
        JsonObject c = null;
        for (JsonElement e : arr(member, "coupons")) {
            if (!r.p("codBarcode").isEmpty() && s(e.getAsJsonObject(), "barcode").equals(r.p("codBarcode"))) {
                c = e.getAsJsonObject();
            }
        }
        if (c == null) {
            return new JsonPrimitive(-1);
        }
        String state = s(c, "state");
        if (state.equals("1") || state.equals("4")) {
            return new JsonPrimitive(-2);
        }
        if (state.equals("3")) {
            return new JsonPrimitive(-3);
        }
        if (!state.equals("0") || s(c, "end").compareTo(today()) < 0 || s(c, "start").compareTo(today()) > 0
                || System.currentTimeMillis() < (long) num(c, "pinLockedUntil", 0)) {
            return new JsonPrimitive(-10);
        }
        JsonObject pins = server.data.getAsJsonObject("shopPins");
        String pin = s(pins, s(server.catalog.find(s(c, "productId")).deal, "trade"));
        if (pin.isEmpty()) {
            return new JsonPrimitive(-5);
        }
        if (!pin.equals(r.p("pin"))) {
            int failures = integer(c, "pinFailures", 0) + 1;
            c.addProperty("pinFailures", failures % PIN_TRIES);
            if (failures >= PIN_TRIES) {
                c.addProperty("pinLockedUntil", System.currentTimeMillis() + PIN_LOCK_MILLIS);
            }
            return new JsonPrimitive(-4);
        }
        c.addProperty("pinFailures", 0);
        c.addProperty("state", "1");
        c.addProperty("validatedOn", today());
        c.addProperty("validationChannel", r.p("validationChannel"));
        return new JsonPrimitive(1);
    }

    /** The coupon's PDF, or null for an unknown code. */
    byte[] couponPdf(String code) {
        for (JsonElement m : all()) {
            for (JsonElement e : arr(m.getAsJsonObject(), "coupons")) {
                JsonObject c = e.getAsJsonObject();
                if (s(c, "code").equals(code)) {
                    JsonObject shown = coupon(m.getAsJsonObject(), c);
                    List<String> lines = new ArrayList<>();
                    lines.add("Cupón " + s(c, "code"));
                    lines.add(s(shown, "campaignShortTitle").equals(s(shown, "productShortTitle")) ? s(shown, "campaignShortTitle")
                            : s(shown, "campaignShortTitle") + " - " + s(shown, "productShortTitle"));
                    lines.add(s(server.catalog.find(s(c, "productId")).deal, "trade"));
                    lines.add("A nombre de: " + s(shown, "couponForName"));
                    lines.add("Código de barras: " + s(c, "barcode"));
                    lines.add("Válido del " + s(c, "start") + " al " + s(c, "end"));
                    if (!s(c, "pool").isEmpty()) {
                        lines.add("Código: " + s(c, "pool"));
                    }
                    lines.add("Pedido " + s(c, "order"));
                    return pdf(lines);
                }
            }
        }
        return null;
    }

    /** A one-page PDF with the given lines in Helvetica. */
    private static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 50 780 Td 20 TL\n");
        for (String line : lines) {
            text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        text.append("ET\n");
        String content = text.toString();
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
                "<< /Length " + content.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "endstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int start = out.size();
        write(out, xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }

    // ---- vouchers, promo codes, saved cards, support mail ----

    JsonElement vouchers(Req r) throws ApiError {
        return arr(member(r.p("memberId")), "vouchers");
    }

    /** A voucher of the customer usable on a purchase of this amount. */
    JsonObject voucher(JsonObject member, String id, double amount) throws ApiError {
        for (JsonElement e : arr(member, "vouchers")) {
            JsonObject v = e.getAsJsonObject();
            if (s(v, "id").equals(id)) {
                if (!s(v, "status").equals("0") || s(v, "expirationDate").compareTo(today()) < 0) {
                    break;
                }
                if (amount < num(v, "minPurchase", 0)) {
                    throw new ApiError("40030006", "La compra mínima para este cheque es de " + money(num(v, "minPurchase", 0)) + " €",
                            "L'acquisto minimo per questo buono è di " + money(num(v, "minPurchase", 0)) + " €");
                }
                return v;
            }
        }
        throw new ApiError("40030005", "Este cheque regalo no es válido", "Questo buono regalo non è valido");
    }

    /** A promo code valid today (and, when amount is given, reached by the purchase). */
    JsonObject promo(String code, Double amount) throws ApiError {
        for (JsonElement e : server.data.getAsJsonArray("promoCodes")) {
            JsonObject p = e.getAsJsonObject();
            if (s(p, "code").equalsIgnoreCase(code.trim())) {
                if (s(p, "fromDate").compareTo(today()) > 0) {
                    // The app shows its own "not started yet" text for this message.
                    throw new ApiError("40030002", "error.errorgenerico", "error.errorgenerico");
                }
                if (s(p, "toDate").compareTo(today()) < 0) {
                    throw new ApiError("40030003", "Este código promocional ha caducado", "Questo codice promozionale è scaduto");
                }
                if (amount != null && amount < num(p, "minPurchaseAmount", 0)) {
                    throw new ApiError("40030004", "La compra mínima para este código es de " + money(num(p, "minPurchaseAmount", 0)) + " €",
                            "L'acquisto minimo per questo codice è di " + money(num(p, "minPurchaseAmount", 0)) + " €");
                }
                return p;
            }
        }
        throw new ApiError("40030001", "Este código promocional no existe", "Questo codice promozionale non esiste");
    }

    JsonElement checkPromocode(Req r) throws ApiError {
        JsonObject p = promo(r.p("promocode"), null);
        JsonObject o = new JsonObject();
        for (String k : new String[]{"maxUsesPerCustomer", "maxUsesPerVoucher", "discountAmount", "minPurchaseAmount"}) {
            o.add(k, p.get(k));
        }
        o.addProperty("fromDate", s(p, "fromDate"));
        o.addProperty("toDate", s(p, "toDate"));
        return o;
    }

    JsonElement tokens(Req r) throws ApiError {
        return arr(member(r.p("memberId")), "tokens");
    }

    JsonElement supportMail(Req r) throws ApiError {
        if (!r.p("from").contains("@") || r.p("text").trim().isEmpty()) {
            throw new ApiError("40050001", "Escribe tu email y tu consulta", "Scrivi la tua email e la tua richiesta");
        }
        mail("atencion@jalvetix.example", "Consulta desde " + r.p("app") + " de " + r.p("from")
                + (r.p("memberId").isEmpty() ? "" : " (cliente " + r.p("memberId") + ")"), r.p("text"));
        return new JsonPrimitive(true);
    }
}
