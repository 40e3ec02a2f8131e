// The replacement of the app's backend, for running and testing the app here: its purchase part
// (preCheckoutValidation, checkout by card, saved card, free, serviticket and PayPal, and the
// PayPal stand-in page). It validates what it is sent, computes the total, asks Billing, and
// creates the order and the customer's coupons.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static backend.BackendServer.ApiError;
import static backend.BackendServer.Req;
import static backend.BackendServer.arr;
import static backend.BackendServer.flag;
import static backend.BackendServer.integer;
import static backend.BackendServer.money;
import static backend.BackendServer.num;
import static backend.BackendServer.round;
import static backend.BackendServer.s;
import static backend.BackendServer.text;
import static backend.BackendServer.today;

class Checkout {
    static final String PAYPAL = "paypal_express";

    /** What a purchase comes to: the product, quantity, amounts and what pays it. */
    private static class Cart {
        JsonObject member, deal, item, method, voucher, promo;
        int quantity;
        double goods, insurance, shipping, total;
    }

    private final BackendServer server;

    Checkout(BackendServer server) {
        this.server = server;
    }

    private Cart cart(Req r, boolean checkout) throws ApiError {
        Cart c = new Cart();
        c.member = server.customers.member(r.p("memberId"));
        Catalog.Product p = server.catalog.product(r.p("productId"));
        c.deal = p.deal;
        c.item = p.item;
        if (c.item == c.deal && arr(c.deal, "products").size() > 0) {
            throw new ApiError("40010013", "Elige uno de los productos de la oferta", "Scegli uno dei prodotti dell'offerta");
        }
        if (!Catalog.purchasable(c.deal)) {
            throw new ApiError("40010002", "Esta oferta ya no está disponible", "Questa offerta non è più disponibile");
        }

        int min = integer(c.item, "min", integer(c.deal, "min", 1));
        int max = integer(c.item, "max", integer(c.deal, "max", 10));
        int multiple = integer(c.item, "multiple", integer(c.deal, "multiple", 1));
        try {
            c.quantity = Integer.parseInt(r.p("amount").trim());
        } catch (NumberFormatException e) {
            c.quantity = 0;
        }
        if (c.quantity < min || c.quantity > max || c.quantity % multiple != 0) {
            throw new ApiError("40010003", "Puedes comprar de " + min + " a " + max + " unidades" + (multiple > 1 ? ", en múltiplos de " + multiple : ""),
                    "Puoi acquistare da " + min + " a " + max + " unità" + (multiple > 1 ? ", in multipli di " + multiple : ""));
        }
        double goods = num(c.item, "special", 0) * c.quantity;
        goods += options(c.item.has("options") ? c.item : c.deal, r.obj("multioptionsSelection"), c.quantity);
        c.goods = goods;

        String insurance = r.p("insuranceSelection");
        if (!insurance.isEmpty()) {
            if (!c.deal.has("insurance") || !s(c.deal.getAsJsonObject("insurance"), "id").equals(insurance)) {
                throw new ApiError("40010014", "Este seguro no está disponible para esta oferta", "Questa assicurazione non è disponibile");
            }
            c.insurance = num(c.deal.getAsJsonObject("insurance"), "price", 0) * c.quantity;
        }

        JsonObject shipTo = r.obj("shippingAddress");
        if (r.p("shippingStore").equals("1")) {
            if (!flag(c.item, "pickup")) {
                throw new ApiError("40010015", "Este producto no se puede recoger en tienda", "Questo prodotto non si può ritirare in negozio");
            }
        } else if (c.item.has("shipping")) {
            String province = r.p("province");
            if (checkout) {
                require(shipTo, new ApiError("40010004", "Completa la dirección de envío", "Completa l'indirizzo di spedizione"),
                        "name", "surnames", "phone", "address", "postalCode", "city", "province");
                province = s(shipTo, "province");
            }
            if (!province.isEmpty()) {
                // Shipping zones: 1 peninsula (any province not listed), 2 Baleares, 3 Canarias, 4 Ceuta and Melilla.
                String zone = s(server.data.getAsJsonObject("provinceZones"), province);
                zone = zone.isEmpty() ? "1" : zone;
                JsonObject costs = c.item.getAsJsonObject("shipping");
                if (!costs.has(zone)) {
                    throw new ApiError("40010006", "No hacemos envíos de este producto a " + province, "Non spediamo questo prodotto a " + province);
                }
                c.shipping = num(costs, zone, 0);
            }
        }
        if (checkout && flag(c.deal, "extra")) {
            require(shipTo, new ApiError("40010009", "Completa los datos del viajero", "Completa i dati del viaggiatore"), "name", "surnames", "phone");
        }
        if (checkout && flag(c.deal, "billing")) {
            require(r.obj("billingAddress"), new ApiError("40010005", "Completa los datos de facturación", "Completa i dati di fatturazione"),
                    "name", "personalId", "address", "postalCode", "province", "city");
        }

        double before = goods + c.insurance, discount = 0;
        String voucher = r.p(checkout ? "voucherId" : "selectedVoucherId");
        if ((!voucher.isEmpty() || !r.p("promocode").isEmpty()) && s(c.deal, "restrictionVouchers").equals("all")) {
            throw new ApiError("40030007", "Esta oferta no admite cheques ni códigos promocionales", "Questa offerta non ammette buoni né codici");
        }
        if (!voucher.isEmpty()) {
            c.voucher = server.customers.voucher(c.member, voucher, before);
            discount += num(c.voucher, "amount", 0);
        }
        if (!r.p("promocode").isEmpty()) {
            c.promo = server.customers.promo(r.p("promocode"), before);
            discount += num(c.promo, "discountAmount", 0);
        }
        c.total = round(Math.max(0, before + c.shipping - discount));

        c.method = server.catalog.method(r.p("paymentMethodId"));
        if (c.method == null || (!flag(c.method, "isFree") && !server.catalog.methodsOf(c.deal).contains(s(c.method, "id")))) {
            throw new ApiError("40010007", "Esta forma de pago no está disponible para esta oferta", "Questo metodo di pagamento non è disponibile");
        }
        return c;
    }

    private static void require(JsonObject o, ApiError missing, String... keys) throws ApiError {
        for (String k : keys) {
            if (o == null || s(o, k).trim().isEmpty()) {
                throw missing;
            }
        }
    }

    /** What the chosen options add: one title per option (and per second level), "unique" once, "incremental" per unit. */
    private static double options(JsonObject holder, JsonObject selection, int quantity) throws ApiError {
        Set<String> chosen = new HashSet<>();
        if (selection != null) {
            for (Map.Entry<String, JsonElement> e : selection.entrySet()) {
                chosen.add(text(e.getValue()));
            }
        }
        double extra = 0;
        for (JsonElement g : arr(holder, "options")) {
            JsonObject picked = pick(arr(g.getAsJsonObject(), "definition"), chosen);
            extra += price(picked, quantity);
            if (arr(picked, "related").size() > 0) {
                extra += price(pick(arr(picked, "related"), chosen), quantity);
            }
        }
        return extra;
    }

    private static JsonObject pick(JsonArray definitions, Set<String> chosen) throws ApiError {
        for (JsonElement d : definitions) {
            if (chosen.contains(s(d.getAsJsonObject(), "title"))) {
                return d.getAsJsonObject();
            }
        }
        throw new ApiError("40010008", "Elige todas las opciones de la oferta", "Scegli tutte le opzioni dell'offerta");
    }

    private static double price(JsonObject definition, int quantity) {
        switch (s(definition, "type")) {
            case "unique":
                return num(definition, "price", 0);
            case "incremental":
                return num(definition, "price", 0) * quantity;
            default:
                return 0;
        }
    }

    // ---- preCheckoutValidation, checkout ----

    JsonElement preCheckout(Req r) throws ApiError {
        Cart c = cart(r, false);
        JsonObject o = new JsonObject();
        // The goods with shipping, before the voucher, the promo code and the insurance: FormulariosActivity
        // takes the first two off and adds the insurance back itself.
        o.addProperty("price", round(c.goods + c.shipping));
        o.addProperty("shippingPrice", c.shipping);
        return o;
    }

    JsonElement checkout(Req r) throws ApiError {
        Cart c = cart(r, true);
        boolean free = flag(c.method, "isFree");
        if (free && c.total > 0 && !flag(c.deal, "serviticket")) {
            throw new ApiError("40010010", "Esta compra tiene un importe a pagar: elige una forma de pago",
                    "Questo acquisto ha un importo da pagare: scegli un metodo di pagamento");
        }
        boolean pays = !free && c.total > 0;
        if (pays && s(c.method, "code").equals(PAYPAL)) {
            JsonObject order = order(r, c, "pending_payment");
            JsonObject params = new JsonObject();
            params.addProperty("incrementId", s(order, "incrementId"));
            params.addProperty("amount", money(c.total));
            params.addProperty("currency", "EUR");
            params.addProperty("urlOK", server.base + "/pages/pago-ok.html");
            params.addProperty("urlKO", server.base + "/pages/pago-ko.html");
            JsonObject o = new JsonObject();
            o.addProperty("postUrl", server.base + "/pages/paypal.html");
            o.add("postParams", params);
            return o;
        }
        if (pays) {
            payByCard(r, c);
        }
        JsonObject order = order(r, c, "processing");
        complete(order);
        return answer(order, c.deal);
    }

    private void payByCard(Req r, Cart c) throws ApiError {
        JsonObject data = r.obj("paymentData");
        String token = s(data, "cc_paymentToken");
        String number = s(data, "cc_number").replaceAll("[\\s-]", "");
        JsonObject saved = null;
        YearMonth expiry = null;
        if (!token.isEmpty()) {
            for (JsonElement e : arr(c.member, "tokens")) {
                if (s(e.getAsJsonObject(), "id").equals(token)) {
                    saved = e.getAsJsonObject();
                }
            }
            if (saved == null) {
                throw new ApiError("40010031", "Esta tarjeta guardada no está disponible", "Questa carta salvata non è disponibile");
            }
        } else {
            if (!number.matches("\\d{13,19}") || !luhn(number)) {
                throw new ApiError("40010021", "El número de tarjeta no es correcto", "Il numero della carta non è corretto");
            }
            if (!s(data, "cc_cid").matches(number.startsWith("3") ? "\\d{4}" : "\\d{3}")) {
                throw new ApiError("40010025", "El código de seguridad (CVV) no es correcto", "Il codice di sicurezza (CVV) non è corretto");
            }
            try {
                expiry = YearMonth.of(2000 + Integer.parseInt(s(data, "cc_exp_year")), Integer.parseInt(s(data, "cc_exp_month")));
            } catch (RuntimeException e) {
                expiry = null;
            }
            if (expiry == null || expiry.isBefore(YearMonth.now())) {
                throw new ApiError("40010022", "La fecha de caducidad de la tarjeta no es correcta", "La data di scadenza della carta non è corretta");
            }
        }
        if (!Billing.charge(c.total)) {
            throw new ApiError("40010030", "El banco ha rechazado el pago. Prueba con otra tarjeta u otra forma de pago",
                    "La banca ha rifiutato il pagamento. Prova con un'altra carta o un altro metodo");
        }
        if (saved == null && s(data, "cc_save").equals("1")) {
            String masked = "**** **** **** " + number.substring(number.length() - 4);
            String expiration = String.format("%02d/%02d", expiry.getMonthValue(), expiry.getYear() % 100);
            for (JsonElement e : arr(c.member, "tokens")) {
                if (s(e.getAsJsonObject(), "paymentCardNumber").equals(masked) && s(e.getAsJsonObject(), "expiration").equals(expiration)) {
                    saved = e.getAsJsonObject();
                }
            }
            if (saved == null) {
                saved = new JsonObject();
                saved.addProperty("id", "tok-" + server.next("token"));
                saved.addProperty("expiration", expiration);
                saved.addProperty("paymentCardNumber", masked);
                saved.addProperty("paymentCardType", number.startsWith("4") ? "VI" : number.startsWith("3") ? "AE" : "MC");
                c.member.getAsJsonArray("tokens").add(saved);
            }
        }
        if (saved != null) {
            saved.addProperty("lastUsedDate", today());
        }
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private JsonObject order(Req r, Cart c, String state) {
        JsonObject o = new JsonObject();
        o.addProperty("incrementId", server.next("order"));
        o.addProperty("state", state);
        o.addProperty("memberId", s(c.member, "memberId"));
        o.addProperty("productId", s(c.item, "id"));
        o.addProperty("storeId", r.p("storeId"));
        o.addProperty("quantity", c.quantity);
        o.addProperty("total", c.total);
        o.addProperty("shipping", c.shipping);
        o.addProperty("insurance", c.insurance);
        o.addProperty("paymentMethodId", s(c.method, "id"));
        o.addProperty("voucherId", c.voucher == null ? "" : s(c.voucher, "id"));
        o.addProperty("promocode", c.promo == null ? "" : s(c.promo, "code"));
        o.addProperty("createdOn", today());
        for (String k : new String[]{"shippingAddress", "billingAddress", "multioptionsSelection"}) {
            if (r.obj(k) != null) {
                o.add(k, r.obj(k));
            }
        }
        o.addProperty("shippingStore", r.p("shippingStore"));
        o.addProperty("rememberShipping", r.p("rememberShipping"));
        o.addProperty("rememberBilling", r.p("rememberBilling"));
        server.data.getAsJsonArray("orders").add(o);
        return o;
    }

    /** A paid (or free) order: the customer's coupons, the voucher spent, the addresses remembered. */
    private void complete(JsonObject order) throws ApiError {
        JsonObject member = server.customers.member(s(order, "memberId"));
        Catalog.Product p = server.catalog.find(s(order, "productId"));
        String id = s(order, "incrementId");
        String start = s(p.deal, "start").compareTo(today()) > 0 ? s(p.deal, "start") : today();
        String end = LocalDate.parse(s(p.deal, "end")).plusDays(integer(p.deal, "couponDays", 90)).toString();
        JsonArray pools = new JsonArray();
        for (int i = 1; i <= integer(order, "quantity", 1); i++) {
            JsonObject c = new JsonObject();
            c.addProperty("code", "JVX" + id + "-" + i);
            c.addProperty("barcode", "2" + id + String.format("%03d", i));
            c.addProperty("productId", s(order, "productId"));
            c.addProperty("state", "0");
            c.addProperty("start", start);
            c.addProperty("end", end);
            c.addProperty("created", today());
            c.addProperty("order", id);
            c.addProperty("store", s(order, "storeId"));
            if (flag(p.deal, "idpool")) {
                c.addProperty("pool", "ST" + id.substring(id.length() - 4) + "-" + i);
                pools.add(s(c, "pool"));
            }
            if (num(order, "shipping", 0) > 0) {
                c.addProperty("shippingPrice", money(num(order, "shipping", 0)));
            }
            member.getAsJsonArray("coupons").add(c);
        }
        order.add("pools", pools);
        for (JsonElement e : arr(member, "vouchers")) {
            if (s(e.getAsJsonObject(), "id").equals(s(order, "voucherId"))) {
                e.getAsJsonObject().addProperty("status", "1");
                e.getAsJsonObject().addProperty("incrementId", id);
            }
        }
        JsonObject ship = order.getAsJsonObject("shippingAddress");
        if (s(order, "rememberShipping").equals("1") && ship != null) {
            JsonObject a = new JsonObject();
            a.addProperty("shippingName", s(ship, "name"));
            a.addProperty("shippingSurnames", s(ship, "surnames"));
            a.addProperty("shippingAddressPhone", s(ship, "phone"));
            a.addProperty("shippingAddressStreet", s(ship, "address"));
            a.addProperty("shippingAddressPostalCode", s(ship, "postalCode"));
            a.addProperty("shippingAddressCity", s(ship, "city"));
            a.addProperty("shippingAddressState", s(ship, "province"));
            a.addProperty("shippingAddressAditional", s(ship, "additionalData"));
            a.addProperty("shippingAddressCountry", "ES");
            member.add("shippingAddress", a);
        }
        JsonObject bill = order.getAsJsonObject("billingAddress");
        if (s(order, "rememberBilling").equals("1") && bill != null) {
            JsonObject a = new JsonObject();
            a.addProperty("billingSocial", s(bill, "name"));
            a.addProperty("billingAddressPersonalId", s(bill, "personalId"));
            a.addProperty("billingAddressStreet", s(bill, "address"));
            a.addProperty("billingAddressPostalCode", s(bill, "postalCode"));
            a.addProperty("billingAddressState", s(bill, "province"));
            a.addProperty("billingAddressCity", s(bill, "city"));
            a.addProperty("noResident", s(bill, "noResident").equals("1") ? "1" : "0");
            member.add("billingAddress", a);
        }
        member.addProperty("lastBuyDate", today());
        order.addProperty("state", "complete");
    }

    private static JsonObject answer(JsonObject order, JsonObject deal) {
        JsonObject o = new JsonObject();
        o.addProperty("incrementId", s(order, "incrementId"));
        if (flag(deal, "idpool")) {
            o.add("id_pools", order.get("pools"));
            o.addProperty("instructions_idpool", s(deal, "instructions"));
        }
        return o;
    }

    // ---- the PayPal stand-in page ----

    /** Settles the PayPal order posted to the page; answers where to redirect: the OK address if Billing pays, else the KO one. */
    String paypalPage(Map<String, String> params) {
        String id = params.getOrDefault("incrementId", "");
        String ok = params.getOrDefault("urlOK", server.base + "/pages/pago-ok.html");
        String ko = params.getOrDefault("urlKO", server.base + "/pages/pago-ko.html");
        JsonObject order = null;
        for (JsonElement e : server.data.getAsJsonArray("orders")) {
            if (s(e.getAsJsonObject(), "incrementId").equals(id)) {
                order = e.getAsJsonObject();
            }
        }
        boolean paid = order != null && s(order, "state").equals("complete");
        if (order != null && s(order, "state").equals("pending_payment")) {
            if (Billing.charge(num(order, "total", 0))) {
                try {
                    complete(order);
                    paid = true;
                } catch (ApiError e) {
                    order.addProperty("state", "canceled");
                }
            } else {
                order.addProperty("state", "canceled");
            }
        }
        String target = paid ? ok : ko;
        return target + (target.contains("?") ? "&" : "?") + "incrementId=" + id;
    }
}
