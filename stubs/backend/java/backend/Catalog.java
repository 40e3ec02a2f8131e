// The replacement of the app's backend, for running and testing the app here: its catalogue part
// (cities, categories, deals filtered, sorted and paged as asked, deal detail, insurance, payment
// methods, CMS blocks), answered from the data file.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static backend.BackendServer.ApiError;
import static backend.BackendServer.Req;
import static backend.BackendServer.arr;
import static backend.BackendServer.flag;
import static backend.BackendServer.integer;
import static backend.BackendServer.money;
import static backend.BackendServer.num;
import static backend.BackendServer.s;
import static backend.BackendServer.text;
import static backend.BackendServer.today;

class Catalog {
    /** Deals in one page of a list; page 0 asks for the whole list. */
    static final int PAGE_SIZE = 6;

    /** A purchasable product: the deal itself, or one of its child products. */
    static class Product {
        final JsonObject deal, item;

        Product(JsonObject deal, JsonObject item) {
            this.deal = deal;
            this.item = item;
        }
    }

    private final BackendServer server;

    Catalog(BackendServer server) {
        this.server = server;
    }

    private JsonArray deals() {
        return server.data.getAsJsonArray("deals");
    }

    Product find(String productId) {
        for (JsonElement e : deals()) {
            JsonObject deal = e.getAsJsonObject();
            if (s(deal, "id").equals(productId)) {
                return new Product(deal, deal);
            }
            for (JsonElement c : arr(deal, "products")) {
                if (s(c.getAsJsonObject(), "id").equals(productId)) {
                    return new Product(deal, c.getAsJsonObject());
                }
            }
        }
        return null;
    }

    Product product(String productId) throws ApiError {
        Product p = find(productId);
        if (p == null) {
            throw new ApiError("40010001", "La oferta no existe", "L'offerta non esiste");
        }
        return p;
    }

    static boolean purchasable(JsonObject deal) {
        String today = today();
        return s(deal, "start").compareTo(today) <= 0 && s(deal, "end").compareTo(today) >= 0;
    }

    /** The top category of a subcategory id (or the id itself when it is a top category). */
    String categoryOf(String sub) {
        for (JsonElement e : server.data.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            if (s(c, "id").equals(sub)) {
                return sub;
            }
            for (JsonElement child : arr(c, "child")) {
                if (s(child.getAsJsonObject(), "id").equals(sub)) {
                    return s(c, "id");
                }
            }
        }
        return sub;
    }

    private boolean visibleIn(JsonObject deal, String storeId, boolean nationals) {
        for (JsonElement st : arr(deal, "stores")) {
            String id = st.getAsString();
            if (id.equals(storeId) || (nationals && flag(store(id), "national"))) {
                return true;
            }
        }
        return false;
    }

    private JsonObject store(String id) {
        for (JsonElement e : server.data.getAsJsonArray("stores")) {
            if (s(e.getAsJsonObject(), "storeId").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- getStores, getDirectory ----

    JsonElement stores(Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : server.data.getAsJsonArray("stores")) {
            JsonObject st = e.getAsJsonObject();
            if (s(st, "websiteId").equals(r.p("websiteId"))) {
                JsonObject o = new JsonObject();
                for (String k : new String[]{"storeId", "storeCode", "title", "t", "segmentCode", "latitude", "longitude"}) {
                    o.addProperty(k, s(st, k));
                }
                out.add(o);
            }
        }
        return out;
    }

    JsonElement directory(Req r) {
        List<JsonObject> visible = new ArrayList<>();
        for (JsonElement e : deals()) {
            if (visibleIn(e.getAsJsonObject(), r.p("storeId"), true)) {
                visible.add(e.getAsJsonObject());
            }
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : server.data.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            JsonArray child = new JsonArray();
            int total = 0;
            boolean located = false;
            for (JsonElement ce : arr(c, "child")) {
                JsonObject sub = ce.getAsJsonObject();
                int n = 0;
                for (JsonObject d : visible) {
                    if (s(d, "sub").equals(s(sub, "id"))) {
                        n++;
                        located |= arr(d, "geo").size() > 0;
                    }
                }
                total += n;
                JsonObject o = new JsonObject();
                o.addProperty("id", s(sub, "id"));
                o.addProperty("tag", s(sub, "name"));
                o.addProperty("deals", n);
                child.add(o);
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", s(c, "id"));
            o.addProperty("tag", s(c, "name"));
            o.addProperty("localizable", located ? "true" : "false");
            o.addProperty("deals", total);
            o.add("child", child);
            out.add(o);
        }
        return out;
    }

    // ---- getDeals ----

    JsonElement deals(Req r) {
        String sort = r.p("sortType");
        Set<String> attributes = new HashSet<>();
        for (String a : r.p("attribute").split(",")) {
            if (!a.trim().isEmpty()) {
                attributes.add(a.trim());
            }
        }
        // The home rows (best sellers, top rated) show deals on sale, the recently clicked
        // subcategories first; elsewhere "attribute" filters.
        boolean home = sort.equals("rmobile") || (sort.equals("mvp") && r.query.containsKey("websiteId"));
        String[] words = fold(r.p("query")).split("\\s+");
        double minPrice = parse(r.p("rangeArray[minPrice]"), 0);
        double maxPrice = parse(r.p("rangeArray[maxPrice]"), Double.MAX_VALUE);
        double minDiscount = parse(r.p("rangeArray[minDiscount]"), 0);
        double maxDiscount = parse(r.p("rangeArray[maxDiscount]"), 100);
        double lat = parse(r.p("lat"), Double.NaN), lon = parse(r.p("lon"), Double.NaN);
        double dist = parse(r.p("dist"), Double.NaN);

        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : deals()) {
            JsonObject d = e.getAsJsonObject();
            if (!visibleIn(d, r.p("storeId"), r.p("includeNationals").equals("true"))) {
                continue;
            }
            if (home ? !purchasable(d)
                    : !attributes.isEmpty() && !attributes.contains(s(d, "sub")) && !attributes.contains(categoryOf(s(d, "sub")))) {
                continue;
            }
            String haystack = fold(s(d, "title") + " " + s(d, "short") + " " + s(d, "trade") + " " + s(d, "desc"));
            boolean all = true;
            for (String w : words) {
                all &= haystack.contains(w);
            }
            double special = num(d, "special", 0);
            if (!all || special < minPrice || special > maxPrice || discount(d) < minDiscount || discount(d) > maxDiscount) {
                continue;
            }
            if (!Double.isNaN(dist) && !(distance(d, lat, lon) <= dist)) {
                continue;
            }
            list.add(d);
        }

        Comparator<JsonObject> order;
        switch (sort) {
            case "news":
                order = Comparator.comparing((JsonObject d) -> s(d, "start")).reversed();
                break;
            case "price":
                order = Comparator.comparingDouble(d -> num(d, "special", 0));
                break;
            case "mvp":
                order = Comparator.comparingDouble((JsonObject d) -> -num(d, "rating", 0)).thenComparingDouble(d -> -num(d, "sold", 0));
                break;
            case "rmobile":
                order = Comparator.comparingDouble(d -> -num(d, "sold", 0));
                break;
            case "gps":
                order = Comparator.comparingDouble(d -> distance(d, lat, lon));
                break;
            default: // "sel", "mobile", "": the editors' order
                order = Comparator.comparingInt(d -> integer(d, "rank", 999));
        }
        order = order.thenComparingInt(d -> integer(d, "rank", 999));
        if (home && !attributes.isEmpty()) {
            order = Comparator.comparing((JsonObject d) -> !attributes.contains(s(d, "sub"))).thenComparing(order);
        }
        list.sort(order);

        int page = (int) parse(r.p("page"), 0);
        int from = page <= 0 ? 0 : Math.min(list.size(), (page - 1) * PAGE_SIZE);
        int to = page <= 0 ? list.size() : Math.min(list.size(), from + PAGE_SIZE);
        JsonArray out = new JsonArray();
        for (JsonObject d : list.subList(from, to)) {
            out.add(listDeal(d));
        }
        return out;
    }

    private static double parse(String v, double def) {
        try {
            return v.isEmpty() ? def : Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Lower case without accents, for the text search. */
    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private static double discount(JsonObject d) {
        double price = num(d, "price", 0);
        return price <= 0 ? 0 : Math.round((price - num(d, "special", 0)) * 100 / price);
    }

    /** Kilometres from (lat, lon) to the deal's nearest location; infinite without either. */
    private static double distance(JsonObject d, double lat, double lon) {
        double best = Double.POSITIVE_INFINITY;
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            return best;
        }
        for (JsonElement g : arr(d, "geo")) {
            double la = num(g.getAsJsonObject(), "latitude", 0), lo = num(g.getAsJsonObject(), "longitude", 0);
            double dLat = Math.toRadians(la - lat), dLon = Math.toRadians(lo - lon);
            double a = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(la)) * Math.pow(Math.sin(dLon / 2), 2);
            best = Math.min(best, 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
        }
        return best;
    }

    // ---- deal shapes ----

    private static JsonObject prices(JsonObject item) {
        JsonObject p = new JsonObject();
        p.addProperty("price", money(num(item, "price", 0)));
        p.addProperty("specialPrice", money(num(item, "special", 0)));
        p.addProperty("discount", String.valueOf((int) discount(item)));
        return p;
    }

    private JsonArray gallery(JsonObject d) {
        JsonArray g = new JsonArray();
        for (int i = 1; i <= integer(d, "gallery", 0); i++) {
            JsonObject img = new JsonObject();
            img.addProperty("image", server.base + "/img/gallery/" + s(d, "id") + "-" + i + ".png");
            g.add(img);
        }
        return g;
    }

    /** The fields every shape shares. */
    private JsonObject common(JsonObject d) {
        JsonObject o = new JsonObject();
        o.addProperty("productId", s(d, "id"));
        o.addProperty("sku", s(d, "sku"));
        o.addProperty("title", s(d, "title"));
        o.addProperty("shortTitle", s(d, "short"));
        o.addProperty("tradeName", s(d, "trade"));
        o.addProperty("shortDescription", s(d, "short"));
        o.addProperty("description", "<p>" + s(d, "desc") + "</p>");
        o.addProperty("terms", s(d, "terms"));
        o.addProperty("featured", s(d, "featured"));
        o.add("prices", prices(d));
        o.addProperty("image", server.base + "/img/deals/" + s(d, "id") + ".png");
        o.addProperty("productUrl", server.base + "/pages/oferta-" + s(d, "id") + ".html");
        o.addProperty("showBillingForm", flag(d, "billing") ? "1" : "0");
        o.addProperty("serviticket", flag(d, "serviticket") ? "1" : "0");
        o.addProperty("dealType", s(d, "dealType"));
        o.addProperty("isMultiProduct", arr(d, "products").size() > 1 ? "true" : "false");
        o.addProperty("isLocalizable", arr(d, "geo").size() > 0 ? "true" : "false");
        if (d.has("geo")) {
            o.add("geoLocations", arr(d, "geo"));
        }
        if (d.has("features")) {
            o.add("features", arr(d, "features"));
        }
        if (d.has("insurance")) {
            o.addProperty("insuranceProductId", s(d.getAsJsonObject("insurance"), "id"));
        }
        if (d.has("restrictionVouchers")) {
            o.addProperty("restrictionVouchers", s(d, "restrictionVouchers"));
        }
        if (flag(d, "idpool")) {
            o.addProperty("instructionsIdPool", s(d, "instructions"));
        }
        return o;
    }

    /** The list shape (getDeals): read by Deal.parse and by the home rows' parseDealLight. */
    private JsonObject listDeal(JsonObject d) {
        JsonObject o = common(d);
        o.addProperty("mainAttribute", categoryOf(s(d, "sub")));
        JsonArray attributes = new JsonArray();
        attributes.add(categoryOf(s(d, "sub")));
        attributes.add(s(d, "sub"));
        o.add("attributes", attributes);
        o.add("storeIds", arr(d, "stores"));
        o.addProperty("campaignStartDate", s(d, "start"));
        o.addProperty("campaignEndDate", s(d, "end"));
        o.addProperty("rank", integer(d, "rank", 999));
        o.addProperty("isPurchasable", purchasable(d));
        o.addProperty("shoppingMultipleOf", integer(d, "multiple", 1));
        if (d.has("options")) {
            o.add("multiOptions", d.get("options"));
        }
        if (d.has("gallery")) {
            o.add("imageGallery", gallery(d));
        }
        return o;
    }

    JsonElement dealInfo(Req r) throws ApiError {
        return infoDeal(product(r.p("productId")).deal);
    }

    /** The detail shape (getDealInfo), read by WSManager.parsegetDealInfo. */
    private JsonObject infoDeal(JsonObject d) {
        JsonObject o = common(d);
        o.addProperty("mainCategory", categoryOf(s(d, "sub")));
        o.addProperty("showExtraForm", flag(d, "extra") ? "1" : "0");
        o.addProperty("layout", s(d, "layout"));
        sizes(o, d, d);
        o.addProperty("couponStartDate", s(d, "start"));
        o.addProperty("isPurchasable", purchasable(d));
        if (!purchasable(d)) {
            o.add("status", status(d));
        }
        o.addProperty("usesIdpool", flag(d, "idpool") ? "true" : "false");
        o.addProperty("instructionsIdPool", s(d, "instructions"));
        if (d.has("successDetails")) {
            o.addProperty("successDetails", s(d, "successDetails"));
        }
        if (d.has("insurance")) {
            o.add("insuranceInfo", insuranceInfo(d.getAsJsonObject("insurance"), 1));
        }
        if (d.has("gallery")) {
            o.add("imageGallery", gallery(d));
        }
        o.addProperty("hasOptions", d.has("options") ? "true" : "false");
        if (d.has("options")) {
            o.add("multiOptions", d.get("options"));
        }
        // The zones (1 peninsula, 2 Baleares, 3 Canarias, 4 Ceuta and Melilla) its products ship to,
        // which filter the app's provinces; none for a deal that ships nothing.
        JsonArray zones = new JsonArray();
        boolean ships = false;
        for (String zone : new String[]{"1", "2", "3", "4"}) {
            boolean enabled = false;
            for (JsonElement c : arr(d, "products")) {
                enabled |= c.getAsJsonObject().has("shipping") && c.getAsJsonObject().getAsJsonObject("shipping").has(zone);
            }
            ships |= enabled;
            zones.add(zone(zone, enabled));
        }
        if (ships) {
            JsonObject shippingInfo = new JsonObject();
            shippingInfo.add("shipping_cost_info", zones);
            o.add("shippingInfo", shippingInfo);
        }
        if (d.has("products")) {
            JsonArray products = new JsonArray();
            int sort = 0;
            for (JsonElement c : arr(d, "products")) {
                products.add(child(d, c.getAsJsonObject(), sort++));
            }
            o.add("products", products);
        }
        return o;
    }

    private static void sizes(JsonObject o, JsonObject item, JsonObject deal) {
        o.addProperty("shoppingcartMin", String.valueOf(integer(item, "min", integer(deal, "min", 1))));
        o.addProperty("shoppingcartMax", String.valueOf(integer(item, "max", integer(deal, "max", 10))));
        o.addProperty("shoppingMultipleOf", String.valueOf(integer(item, "multiple", integer(deal, "multiple", 1))));
    }

    private static JsonObject zone(String id, boolean enabled) {
        JsonObject z = new JsonObject();
        z.addProperty("id", id);
        z.addProperty("enable", enabled ? "1" : "0");
        return z;
    }

    private static JsonObject status(JsonObject d) {
        JsonObject st = new JsonObject();
        boolean ended = s(d, "end").compareTo(today()) < 0;
        st.addProperty("code", ended ? "deal_ended" : "deal_not_started");
        st.addProperty("label", ended ? "Esta oferta ha finalizado" : "Esta oferta aún no ha empezado");
        return st;
    }

    /** A child product in the detail shape (read by WSManager.parseChilds). */
    private JsonObject child(JsonObject d, JsonObject c, int sort) {
        JsonObject o = new JsonObject();
        o.addProperty("productId", s(c, "id"));
        o.addProperty("sku", s(c, "sku"));
        o.addProperty("title", s(c, "title"));
        o.addProperty("shortTitle", s(c, "short"));
        o.addProperty("shortDescription", s(c, "short"));
        o.addProperty("description", s(c, "title"));
        o.addProperty("serviticket", flag(d, "serviticket") ? "1" : "0");
        o.add("prices", prices(c));
        o.addProperty("image", server.base + "/img/deals/" + s(c, "id") + ".png");
        o.addProperty("terms", s(d, "terms"));
        o.addProperty("showBillingForm", flag(d, "billing") ? "1" : "0");
        o.addProperty("showExtraForm", flag(d, "extra") ? "1" : "0");
        JsonObject shippingInfo = new JsonObject();
        shippingInfo.addProperty("shipping_info", c.has("shipping") ? "1" : "0");
        shippingInfo.addProperty("shipping_store", flag(c, "pickup") ? "1" : "0");
        JsonArray zones = new JsonArray();
        for (String zone : new String[]{"1", "2", "3", "4"}) {
            zones.add(zone(zone, c.has("shipping") && c.getAsJsonObject("shipping").has(zone)));
        }
        shippingInfo.add("shipping_cost_info", zones);
        o.add("shippingInfo", shippingInfo);
        o.addProperty("isInStock", "1");
        o.addProperty("orderSort", sort);
        o.addProperty("isLocalizable", arr(d, "geo").size() > 0 ? "true" : "false");
        if (d.has("geo")) {
            o.add("geoLocations", arr(d, "geo"));
        }
        JsonObject sizes = new JsonObject();
        sizes(sizes, c, d);
        for (String k : new String[]{"shoppingcartMin", "shoppingcartMax", "shoppingMultipleOf"}) {
            o.addProperty(k, Integer.parseInt(s(sizes, k)));
        }
        o.addProperty("hasOptions", c.has("options") ? "true" : "false");
        if (c.has("options")) {
            o.add("multiOptions", c.get("options"));
        }
        o.addProperty("couponStartDate", s(d, "start"));
        o.addProperty("usesIdpool", flag(d, "idpool") ? "true" : "false");
        o.addProperty("instructionsIdPool", s(d, "instructions"));
        o.addProperty("isPurchasable", purchasable(d));
        if (!purchasable(d)) {
            o.add("status", status(d));
        }
        return o;
    }

    /** getDealBySku: the deal as Gson maps it onto the app's Deal (no object-valued shippingInfo). */
    JsonElement dealBySku(Req r) throws ApiError {
        for (JsonElement e : deals()) {
            JsonObject d = e.getAsJsonObject();
            if (s(d, "sku").equalsIgnoreCase(r.p("sku"))) {
                JsonObject o = common(d);
                o.addProperty("mainAttribute", categoryOf(s(d, "sub")));
                o.addProperty("storeId", r.p("storeId"));
                o.addProperty("originalStoreId", text(arr(d, "stores").get(0)));
                o.addProperty("couponStartDate", s(d, "start"));
                o.addProperty("shoppingcartMin", integer(d, "min", 1));
                o.addProperty("shoppingcartMax", integer(d, "max", 10));
                o.addProperty("shoppingMultipleOf", integer(d, "multiple", 1));
                o.addProperty("hasOptions", d.has("options") ? "true" : "false");
                if (d.has("options")) {
                    o.add("multiOptions", d.get("options"));
                }
                return o;
            }
        }
        throw new ApiError("40010011", "No encontramos esta oferta", "Non troviamo questa offerta");
    }

    /** The deal's own web page (its productUrl). */
    String dealPage(String productId) {
        Product p = find(productId);
        if (p == null) {
            return null;
        }
        return "<h1>" + s(p.deal, "title") + "</h1><p>" + s(p.deal, "trade") + "</p><p>" + s(p.deal, "desc") + "</p><p>"
                + money(num(p.deal, "special", 0)) + " €</p>";
    }

    // ---- getInsurance, getAvailablePaymentMethods, getCmsBlock ----

    private static JsonObject insuranceInfo(JsonObject insurance, int quantity) {
        JsonObject o = new JsonObject();
        o.addProperty("price", money(num(insurance, "price", 0) * quantity));
        o.addProperty("conditions", s(insurance, "conditions"));
        return o;
    }

    JsonElement insurance(Req r) throws ApiError {
        Product p = product(r.p("productId"));
        if (!p.deal.has("insurance")) {
            throw new ApiError("40010012", "Esta oferta no tiene seguro", "Questa offerta non ha assicurazione");
        }
        int quantity = Math.max(1, (int) parse(r.p("amount"), 1));
        return insuranceInfo(p.deal.getAsJsonObject("insurance"), quantity);
    }

    /** The ids of the methods that pay this deal (not the free one). */
    List<String> methodsOf(JsonObject deal) {
        List<String> ids = new ArrayList<>();
        if (deal.has("pay")) {
            for (JsonElement e : arr(deal, "pay")) {
                ids.add(e.getAsString());
            }
        } else {
            for (JsonElement e : server.data.getAsJsonArray("paymentMethods")) {
                if (!flag(e.getAsJsonObject(), "isFree")) {
                    ids.add(s(e.getAsJsonObject(), "id"));
                }
            }
        }
        return ids;
    }

    JsonObject method(String id) {
        for (JsonElement e : server.data.getAsJsonArray("paymentMethods")) {
            if (s(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    JsonElement paymentMethods(Req r) throws ApiError {
        JsonArray out = new JsonArray();
        for (String id : methodsOf(product(r.p("productId")).deal)) {
            out.add(method(id));
        }
        return out;
    }

    JsonElement cmsBlock(Req r) throws ApiError {
        JsonObject cms = server.data.getAsJsonObject("cms");
        if (!cms.has(r.p("name"))) {
            throw new ApiError("40060001", "Página no disponible", "Pagina non disponibile");
        }
        JsonObject o = new JsonObject();
        o.addProperty("blockText", s(cms, r.p("name")));
        return o;
    }
}
