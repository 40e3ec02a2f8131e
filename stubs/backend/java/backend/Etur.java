// The replacement of the sylefen ("etur") SDK's server, for running and testing the app here: the
// endpoints that the SDK calls under Configuration.API_REST_URL (<base>/etur/v0/<method>). Sessions
// are opened, updated and closed; events and device tracks are stored per session; recommendations
// are computed from what the session tracked and the catalogue; the enabled cities come from the
// data file's stores. Answers are JSON; a refusal is a 4xx status with {"error": text}.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static backend.BackendServer.arr;
import static backend.BackendServer.flag;
import static backend.BackendServer.integer;
import static backend.BackendServer.num;
import static backend.BackendServer.s;

public class Etur {

    /** A request the server refuses: the HTTP status and why. */
    private static class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Refused(int status, String why) {
            super(why);
            this.status = status;
        }
    }

    private final BackendServer server;
    /** The sessions by id: apiKey, type, token, profile, extraData, open, events, devices. */
    private final Map<String, JsonObject> sessions = new LinkedHashMap<>();

    Etur(BackendServer server) {
        this.server = server;
    }

    /** A copy of a session as stored (null when unknown), for the tests to read. */
    public JsonObject session(String sessionId) {
        synchronized (server) {
            JsonObject session = sessions.get(sessionId);
            return session == null ? null : session.deepCopy();
        }
    }

    void serve(HttpExchange ex) throws IOException {
        String method = ex.getRequestURI().getPath().substring("/etur/v0/".length());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject answer;
        int status = HttpURLConnection.HTTP_OK;
        try {
            boolean get = method.equals("getEnabledCities");
            if (!ex.getRequestMethod().equals(get ? "GET" : "POST")) {
                throw new Refused(HttpURLConnection.HTTP_BAD_METHOD, ex.getRequestMethod() + " not allowed on " + method);
            }
            synchronized (server) {
                answer = get ? enabledCities() : call(method, parse(body));
            }
        } catch (Refused e) {
            status = e.status;
            answer = new JsonObject();
            answer.addProperty("error", e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject parse(String body) throws Refused {
        try {
            JsonElement e = new JsonParser().parse(body);
            if (e.isJsonObject()) {
                return e.getAsJsonObject();
            }
        } catch (RuntimeException ignored) {
        }
        throw new Refused(HttpURLConnection.HTTP_BAD_REQUEST, "the body is not a JSON object");
    }

    private JsonObject call(String method, JsonObject r) throws Refused {
        if (s(r, "apiKey").isEmpty()) {
            throw new Refused(HttpURLConnection.HTTP_BAD_REQUEST, "no apiKey");
        }
        switch (method) {
            case "upsert_session":
                return upsert(r);
            case "close_session":
                open(r).addProperty("open", false);
                return new JsonObject();
            case "track_events":
                open(r).getAsJsonArray("events").addAll(list(r, "events"));
                return new JsonObject();
            case "track_device":
                open(r).getAsJsonArray("devices").addAll(list(r, "events"));
                return new JsonObject();
            case "get_recommendations":
                return recommendations(open(r), r);
            default:
                throw new Refused(HttpURLConnection.HTTP_NOT_FOUND, "no method " + method);
        }
    }

    /** The open session that the request names, of the request's apiKey. */
    private JsonObject open(JsonObject r) throws Refused {
        JsonObject session = sessions.get(s(r, "sessionId"));
        if (session == null || !flag(session, "open") || !s(session, "apiKey").equals(s(r, "apiKey"))) {
            throw new Refused(HttpURLConnection.HTTP_NOT_FOUND, "no open session " + s(r, "sessionId"));
        }
        return session;
    }

    private static JsonArray list(JsonObject r, String key) throws Refused {
        JsonArray items = arr(r, key);
        if (items.size() == 0) {
            throw new Refused(HttpURLConnection.HTTP_BAD_REQUEST, "no " + key);
        }
        return items;
    }

    /**
     * Updates the open session that the request names (same id), or opens a new one when it names
     * none, or one that is closed or unknown here. The token, profile and extra data sent replace
     * the stored ones.
     */
    private JsonObject upsert(JsonObject r) throws Refused {
        int type = integer(r, "type", -1);
        if (type != 0 && type != 1) {
            throw new Refused(HttpURLConnection.HTTP_BAD_REQUEST, "type must be 0 or 1");
        }
        JsonObject session;
        try {
            session = open(r);
        } catch (Refused closedOrUnknown) {
            session = new JsonObject();
            session.addProperty("sessionId", UUID.randomUUID().toString());
            session.addProperty("apiKey", s(r, "apiKey"));
            session.addProperty("type", type);
            session.addProperty("open", true);
            session.add("events", new JsonArray());
            session.add("devices", new JsonArray());
            sessions.put(s(session, "sessionId"), session);
        }
        for (String k : new String[]{"token", "profile", "extraData"}) {
            if (r.has(k)) {
                session.add(k, r.get(k));
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("sessionId", s(session, "sessionId"));
        return o;
    }

    /**
     * Deals related to the item (kind "item"): the other deals of its category, on sale, in a city
     * of its own. Those whose deal or subcategory the session tracked most come first (each tracked
     * item counts its quantity), then those of the item's subcategory, then the best sellers; at
     * most "total" of them when it is given.
     */
    private JsonObject recommendations(JsonObject session, JsonObject r) throws Refused {
        if (!s(r, "kind").equals("item")) {
            throw new Refused(HttpURLConnection.HTTP_BAD_REQUEST, "unknown kind " + s(r, "kind"));
        }
        Catalog.Product viewed = server.catalog.find(s(r, "itemId"));
        if (viewed == null) {
            throw new Refused(HttpURLConnection.HTTP_NOT_FOUND, "no item " + s(r, "itemId"));
        }
        JsonObject deal = viewed.deal;
        String sub = s(deal, "sub");
        String category = server.catalog.categoryOf(sub);
        Set<String> cities = new HashSet<>();
        for (JsonElement st : arr(deal, "stores")) {
            cities.add(st.getAsString());
        }

        Map<String, Integer> tracked = new HashMap<>();
        for (JsonElement e : session.getAsJsonArray("events")) {
            JsonObject event = e.getAsJsonObject();
            for (JsonElement i : arr(event, "items")) {
                JsonObject item = i.getAsJsonObject();
                String id = s(item, "itemId");
                Catalog.Product product = s(event, "itemType").equals("item") ? server.catalog.find(id) : null;
                if (product != null) {
                    // A product of a deal counts for the deal.
                    id = s(product.deal, "id");
                }
                tracked.merge(s(event, "itemType") + ":" + id, integer(item, "quantity", 1), Integer::sum);
            }
        }

        List<JsonObject> related = new ArrayList<>();
        for (JsonElement e : server.data.getAsJsonArray("deals")) {
            JsonObject d = e.getAsJsonObject();
            boolean sameCity = false;
            for (JsonElement st : arr(d, "stores")) {
                sameCity |= cities.contains(st.getAsString());
            }
            if (d != deal && sameCity && Catalog.purchasable(d) && server.catalog.categoryOf(s(d, "sub")).equals(category)) {
                related.add(d);
            }
        }
        related.sort(Comparator.comparingInt((JsonObject d) -> -(tracked.getOrDefault("item:" + s(d, "id"), 0)
                        + tracked.getOrDefault("category:" + s(d, "sub"), 0)))
                .thenComparing(d -> !s(d, "sub").equals(sub))
                .thenComparingDouble(d -> -num(d, "sold", 0)));

        int total = integer(r, "total", 0);
        JsonArray items = new JsonArray();
        for (JsonObject d : related.subList(0, total > 0 ? Math.min(total, related.size()) : related.size())) {
            JsonObject item = new JsonObject();
            item.addProperty("itemId", s(d, "id"));
            item.addProperty("quantity", 1);
            items.add(item);
        }
        JsonObject o = new JsonObject();
        o.addProperty("kind", "item");
        o.add("items", items);
        return o;
    }

    /** The segment codes of the cities where the SDK is enabled: the stores of a city (not the national ones). */
    private JsonObject enabledCities() {
        JsonArray cities = new JsonArray();
        for (JsonElement e : server.data.getAsJsonArray("stores")) {
            if (!flag(e.getAsJsonObject(), "national")) {
                cities.add(s(e.getAsJsonObject(), "segmentCode"));
            }
        }
        JsonObject o = new JsonObject();
        o.add("cities", cities);
        return o;
    }
}
