// The replacement of the app's backend, for running and testing the app here: a small HTTP server
// serving the app API under /api/<endpoint>, images under /img/, web pages under /pages/<name>.html
// and coupon PDFs under /pdf/, the sylefen SDK's endpoints under /etur/v0/ (Etur), with its state
// loaded fresh from backend/data.json at each start.
package backend;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {

    /** One app API endpoint: returns the "response" of the success envelope, or throws ApiError. */
    interface Endpoint {
        JsonElement call(Req r) throws ApiError;
    }

    final String base;
    final JsonObject data;
    final Catalog catalog;
    final Customers customers;
    final Checkout checkout;
    /** The sylefen SDK's server, whose sessions the tests read. */
    public final Etur etur;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, Endpoint> api = new HashMap<>();

    private BackendServer(int port) throws IOException {
        base = "http://localhost:" + port;
        data = load(base);
        catalog = new Catalog(this);
        customers = new Customers(this);
        checkout = new Checkout(this);
        etur = new Etur(this);

        api.put("getStores", catalog::stores);
        api.put("getDirectory", catalog::directory);
        api.put("getDeals", catalog::deals);
        api.put("getDealInfo", catalog::dealInfo);
        api.put("getDealBySku", catalog::dealBySku);
        api.put("getInsurance", catalog::insurance);
        api.put("getAvailablePaymentMethods", catalog::paymentMethods);
        api.put("getCmsBlock", catalog::cmsBlock);
        api.put("login", customers::login);
        api.put("createCustomer", customers::create);
        api.put("sendNewPassword", customers::newPassword);
        api.put("getSponsorLink", customers::sponsorLink);
        api.put("getCustomerCoupons", customers::coupons);
        api.put("getAllCustomerCoupons", customers::orderCoupons);
        api.put("validateCouponByPIN", customers::validateByPin);
        api.put("getCustomerVouchers", customers::vouchers);
        api.put("checkPromocode", customers::checkPromocode);
        api.put("getUserTokens", customers::tokens);
        api.put("sendSupportMail", customers::supportMail);
        api.put("preCheckoutValidation", checkout::preCheckout);
        api.put("checkout", checkout::checkout);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(pool);
        http.createContext("/api/", this::serveApi);
        http.createContext("/img/", this::serveImage);
        http.createContext("/pages/", this::servePage);
        http.createContext("/pdf/", this::servePdf);
        http.createContext("/etur/v0/", etur::serve);
    }

    /** Starts a server on the port, with fresh state from the data file. */
    public static BackendServer start(int port) {
        try {
            BackendServer s = new BackendServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("backend replacement cannot start on port " + port + ": " + e, e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Adds a handler under a path of its own, e.g. "/etur/v0/" for the sylefen SDK. */
    public void addContext(String path, HttpHandler handler) {
        http.createContext(path, handler);
    }

    public static void main(String[] args) {
        start(18080);
        System.out.println("Backend replacement listening on http://localhost:18080/");
    }

    // ---- data file ----

    private static final Pattern DAY = Pattern.compile("\"today([+-]\\d+)?\"");

    /** Reads backend/data.json; "{base}" becomes this server's address, "today+N" a date N days away. */
    private static JsonObject load(String base) throws IOException {
        byte[] bytes;
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/data.json")) {
            bytes = in != null ? in.readAllBytes() : Files.readAllBytes(Paths.get("stubs/backend/resources/backend/data.json"));
        }
        String text = new String(bytes, StandardCharsets.UTF_8).replace("{base}", base);
        Matcher m = DAY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int offset = m.group(1) == null ? 0 : Integer.parseInt(m.group(1).replace("+", ""));
            m.appendReplacement(sb, "\"" + day(offset) + "\"");
        }
        m.appendTail(sb);
        return new JsonParser().parse(sb.toString()).getAsJsonObject();
    }

    // ---- app API ----

    /** A request: query parameters (as sent, encoded or not) and the body, read as JSON whatever its content type. */
    static class Req {
        final Map<String, String> query = new HashMap<>();
        JsonObject body = new JsonObject();
        /** Fields an endpoint puts beside "response" in the envelope. */
        final JsonObject top = new JsonObject();

        /** A parameter from the body or the query string, as text ("" when absent). */
        String p(String name) {
            return body.has(name) ? text(body.get(name)) : query.getOrDefault(name, "");
        }

        /** A nested object of the body (TYPE_POST_WITH_JSON sends them unquoted), or null. */
        JsonObject obj(String name) {
            JsonElement e = body.get(name);
            if (e != null && e.isJsonPrimitive()) {
                try {
                    e = new JsonParser().parse(e.getAsString());
                } catch (RuntimeException ex) {
                    return null;
                }
            }
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        }
    }

    /** An error the app shows: its code and the message in Spanish ("2") and Italian ("3"). */
    static class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final String code, es, it;

        ApiError(String code, String es, String it) {
            super(es);
            this.code = code;
            this.es = es;
            this.it = it;
        }
    }

    private void serveApi(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getRawPath().substring("/api/".length());
        Endpoint endpoint = api.get(name);
        JsonObject answer = new JsonObject();
        int status = HttpURLConnection.HTTP_OK;
        if (endpoint == null) {
            status = HttpURLConnection.HTTP_NOT_FOUND;
            answer = failed(new ApiError("40400000", "Servicio no encontrado", "Servizio non trovato"));
        } else {
            Req r = new Req();
            parseForm(ex.getRequestURI().getRawQuery(), r.query);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!body.isEmpty()) {
                r.body = parseBody(body);
            }
            try {
                JsonElement response;
                synchronized (this) {
                    response = endpoint.call(r);
                }
                answer.addProperty("status", "success");
                answer.add("response", response);
                for (Map.Entry<String, JsonElement> e : r.top.entrySet()) {
                    answer.add(e.getKey(), e.getValue());
                }
            } catch (ApiError e) {
                answer = failed(e);
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = HttpURLConnection.HTTP_INTERNAL_ERROR;
                answer = failed(new ApiError("50000000", "Error del servidor", "Errore del server"));
            }
        }
        send(ex, status, "application/json; charset=UTF-8", new GsonBuilder().disableHtmlEscaping().create().toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject failed(ApiError e) {
        JsonObject translate = new JsonObject();
        translate.addProperty("2", e.es);
        translate.addProperty("3", e.it);
        JsonObject error = new JsonObject();
        error.addProperty("code", e.code);
        error.add("translate", translate);
        JsonObject o = new JsonObject();
        o.addProperty("status", "failed");
        o.add("error", error);
        return o;
    }

    /** JSON (lenient, so a repeated key keeps its last value), or else a form k=v&k=v. */
    private static JsonObject parseBody(String body) {
        try {
            JsonElement e = new JsonParser().parse(body);
            if (e.isJsonObject()) {
                return e.getAsJsonObject();
            }
        } catch (RuntimeException ignored) {
        }
        Map<String, String> form = new HashMap<>();
        parseForm(body, form);
        JsonObject o = new JsonObject();
        form.forEach(o::addProperty);
        return o;
    }

    /** k=v pairs; values are URL-decoded when they decode, else taken as sent. A repeated key keeps its last value. */
    static void parseForm(String s, Map<String, String> into) {
        if (s == null) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return s;
        }
    }

    // ---- images, pages, PDFs ----

    private final Map<Integer, byte[]> pngs = new HashMap<>();

    /** Any image path: a small solid PNG, its colour taken from the path. */
    private void serveImage(HttpExchange ex) throws IOException {
        int rgb = Color.HSBtoRGB((ex.getRequestURI().getPath().hashCode() & 0xff) / 255f, 0.45f, 0.85f);
        byte[] png;
        synchronized (pngs) {
            png = pngs.get(rgb);
            if (png == null) {
                BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < 64; y++) {
                    for (int x = 0; x < 64; x++) {
                        img.setRGB(x, y, rgb);
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "png", out);
                png = out.toByteArray();
                pngs.put(rgb, png);
            }
        }
        ex.getRequestBody().readAllBytes();
        send(ex, HttpURLConnection.HTTP_OK, "image/png", png);
    }

    private void servePage(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/pages/".length()).replaceFirst("\\.html$", "");
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String html;
        synchronized (this) {
            if (name.equals("paypal")) {
                Map<String, String> params = new HashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), params);
                parseForm(form, params);
                String target = checkout.paypalPage(params);
                ex.getResponseHeaders().add("Location", target);
                send(ex, HttpURLConnection.HTTP_MOVED_TEMP, "text/html; charset=UTF-8", page("PayPal", "<a href=\"" + target + "\">" + target + "</a>"));
                return;
            }
            html = name.startsWith("oferta-") ? catalog.dealPage(name.substring("oferta-".length())) : null;
            if (html == null && data.getAsJsonObject("pages").has(name)) {
                html = text(data.getAsJsonObject("pages").get(name));
            }
        }
        if (html == null) {
            send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/html; charset=UTF-8", page("No encontrada", "<p>Página no encontrada</p>"));
        } else {
            send(ex, HttpURLConnection.HTTP_OK, "text/html; charset=UTF-8", page("Jalvetix", html));
        }
    }

    private static byte[] page(String title, String body) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** /pdf/<couponCode>.pdf, by GET or POST (the app's download may send either). */
    private void servePdf(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        String code = ex.getRequestURI().getPath().substring("/pdf/".length()).replaceFirst("\\.pdf$", "");
        byte[] pdf;
        synchronized (this) {
            pdf = customers.couponPdf(code);
        }
        if (pdf == null) {
            send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain; charset=UTF-8", "no such coupon".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, HttpURLConnection.HTTP_OK, "application/pdf", pdf);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- small helpers shared by the parts ----

    /** The next number of a counter in the data file's "next" (orders, members, tokens...). */
    String next(String counter) {
        JsonObject next = data.getAsJsonObject("next");
        long n = next.get(counter).getAsLong();
        next.addProperty(counter, n + 1);
        return String.valueOf(n);
    }

    static String day(int offset) {
        return LocalDate.now().plusDays(offset).toString();
    }

    static String today() {
        return day(0);
    }

    /** A JSON value as text: strings as they are, other values as their JSON. */
    static String text(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String s(JsonObject o, String key) {
        return o == null ? "" : text(o.get(key));
    }

    static double num(JsonObject o, String key, double def) {
        try {
            return o.has(key) ? Double.parseDouble(s(o, key).replace(",", ".")) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static int integer(JsonObject o, String key, int def) {
        return (int) num(o, key, def);
    }

    static boolean flag(JsonObject o, String key) {
        String v = s(o, key);
        return v.equals("true") || v.equals("1");
    }

    static JsonArray arr(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    static double round(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** An amount as the app shows it: "29.9", "60". */
    static String money(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
