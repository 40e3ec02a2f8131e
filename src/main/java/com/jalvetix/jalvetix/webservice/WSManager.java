/*
 * Builds requests for the app's JSON web API, sends them, and turns the replies into model objects
 * such as Deal, Coupon, Voucher, User and PromoCode. Most synchronous calls collect name/value
 * pairs, pass them to webService with one of the TYPE_ constants, and hand the reply text to
 * checkQuery. checkQuery throws GrpApiException on a "failed" status and returns true only on
 * "success", and only then does a parse step run. Deal lists are fetched asynchronously through
 * getDealsWithParse with Ion; it reports to a GrpDealsCallBack and stores the deals in the shared
 * DealsList. The checkout and coupon methods read the logged-in user and cart from AppConfig, so a
 * user must be set before they run, while home banners and menu entries come from the Tag Manager
 * container rather than the API.
 */
package com.jalvetix.jalvetix.webservice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.ad4screen.sdk.A4S;
import com.ad4screen.sdk.analytics.Lead;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tagmanager.TagManager;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.activities.ContainerHolderSingleton;
import com.jalvetix.jalvetix.ui.activities.JalvetixApplication;
import com.jalvetix.jalvetix.util.exceptions.JalvetixAppException;
import com.jalvetix.jalvetix.util.exceptions.GrpApiException;
import com.jalvetix.jalvetix.util.exceptions.NetworkException;
import com.jalvetix.jalvetix.util.model.Address;
import com.jalvetix.jalvetix.util.model.Category;
import com.jalvetix.jalvetix.util.model.Coupon;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.util.model.DealPrice;
import com.jalvetix.jalvetix.util.model.DefinitionMultiOption;
import com.jalvetix.jalvetix.util.model.ErrorModel;
import com.jalvetix.jalvetix.util.model.Loc;
import com.jalvetix.jalvetix.util.model.MultiOption;
import com.jalvetix.jalvetix.util.model.PromoCode;
import com.jalvetix.jalvetix.util.model.SpecialSelection;
import com.jalvetix.jalvetix.util.model.User;
import com.jalvetix.jalvetix.util.model.Voucher;
import com.jalvetix.jalvetix.util.storage.DbHelper;
import com.jalvetix.jalvetix.utils.DealsList;
import com.jalvetix.jalvetix.utils.GrpDealsCallBack;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists, reached through getInstance; its fields therefore carry state from one
 * request to the next, across every caller.
 */
public class WSManager {
    /**
     * This is a singleton
     */
    private static WSManager instance = null;
    /**
     * Client used by the last synchronous request. The JSONObject overload of webService reuses it
     * when it is already set, while the list overload and retrieveStream replace it with a new
     * client on every call.
     */
    HttpClient httpclient;
    /**
     * Request kinds understood by the list overload of webService; values 0 to 3 and 5 each pick a
     * different way to build the request, and no constant has the value 4.
     */
    public final static int TYPE_POST = 0;
    public final static int TYPE_GET = 1;
    public final static int TYPE_POST_WITH_JSON = 2;
    public final static int TYPE_REGISTER = 3;
    public final static int TYPE_GET_IP = 5;
    public String typeFolder;
    HttpGet httpGet = null;
    /**
     * Referral URL and the epoch-millisecond time it was recorded, both read only by getTrackUser;
     * an empty URL leaves referer-url out, and a time of 0 disables the time-stamped form.
     */
    private String referalUrl = "";
    private long timeStampDateReferalUrl = 0;


    /**
     * This class must not be instantiated
     */
    private WSManager() {
    }

    /**
     * Returns the instance of your singleton
     *
     * @return the instance
     */
    public static WSManager getInstance() {
        // Created on the first call and kept for the life of the process, so every caller shares
        // the same fields.
        if (instance == null) {
            instance = new WSManager();
        }
        return instance;
    }

    /**
     * Reads the whole stream into memory and decodes the bytes with the platform default charset
     * through ByteArrayOutputStream.toString(). Because copyStream swallows read errors, a failure
     * part-way yields only the bytes that arrived before it, not an exception.
     */
    private String convertStreamToString(InputStream is) {

        ByteArrayOutputStream oas = new ByteArrayOutputStream();
        copyStream(is, oas);
        return oas.toString();
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. The input stream is not closed here, and
     * any exception simply ends the copy.
     */
    private void copyStream(InputStream is, OutputStream os) {
        final int buffer_size = 1024;
        try {
            byte[] bytes = new byte[buffer_size];
            for (; ; ) {
                // Only the count actually read is written, so a short final chunk, for example 300
                // bytes, does not carry stale bytes from the previous pass.
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Posts a JSONObject body to the API method named by method. Only registerUser calls this
     * overload. Unlike the list overload, it sets no timeouts and does not replace httpclient; it
     * creates a plain DefaultHttpClient only when none exists yet.
     */
    private String webService(String method, JSONObject data, Activity ctx) throws JSONException, NetworkException,
            UnsupportedEncodingException {
        HttpPost get = new HttpPost();
        String uri = getBaseUrl(ctx) + method;
        get.setURI(URI.create(uri));
        // The app id, key and API version headers come from string resources, so each request
        // identifies the build it was sent from; the same three headers appear on every API path
        // in this class except TYPE_REGISTER and TYPE_GET_IP.
        get.setHeader("JalvetixAppId", ctx.getResources().getString(R.string.api_app_id));
        get.setHeader("JalvetixAppKey", ctx.getResources().getString(R.string.api_key));
        get.setHeader("Accept", "application/json");
        get.setHeader("JalvetixVersion", ctx.getResources().getString(R.string.api_version));
        get.setHeader("Content-type", "application/json; charset=UTF-8");

        // The body is the plain toString() of data, encoded as UTF-8 to match the charset declared
        // in the Content-type header.
        get.setEntity(new StringEntity(data.toString(), "UTF-8"));
        String respuesta = "";
        // Returns the body as text whatever the HTTP status, so error replies with a JSON status
        // still reach checkQuery. An IOException while reading is printed and produces a null
        // body, which checkQuery treats as false.
        ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
            public String handleResponse(HttpResponse response) throws IOException {
                try {

                    InputStream is = response.getEntity().getContent();
                    return convertStreamToString(is);
                } catch (ParseException e1) {

                    e1.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

        };

        try {
            // The client is created lazily here; if an earlier call has left a client in the
            // field, that client serves this request too.
            if (httpclient == null) {
                httpclient = new DefaultHttpClient();
            }
            // ClientProtocolException and IOException from the exchange are both printed and
            // rethrown as NetworkException, so callers see a single network error type.
            respuesta = httpclient.execute(get, responseHandler);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new NetworkException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new NetworkException(e);
        }
        return respuesta;
    }

    /**
     * Main synchronous request path. It builds one request from the pairs according to
     * REQUEST_TYPE, runs it on a client built by getNewHttpClient, and returns the raw body text
     * or null when the body cannot be read. Network failures become NetworkException; API-level
     * errors are left for the caller's checkQuery.
     */
    public String webService(String method, List<NameValuePair> Parametres, int REQUEST_TYPE, Context ctx)
            throws NetworkException {
        // se crean los parametros para la conexion
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 20 * 1000);
        HttpConnectionParams.setSoTimeout(httpParameters, 20 * 1000);

        Date requestDate = new Date();
        // Sets the http.keepAlive system property for the whole process, so it also affects
        // HttpURLConnection use elsewhere in the app, not only this request.
        System.setProperty("http.keepAlive", "false");

        // A new pooled client replaces the shared field on each call, so the JSONObject overload
        // will later reuse the client from the most recent list-based request.
        httpclient = getNewHttpClient();
        // Create a response handler
        ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
            // Same handler as in the JSONObject overload: the body is returned whatever the status
            // code, and read failures give null.
            public String handleResponse(HttpResponse response) throws IOException {
                try {

                    InputStream is = response.getEntity().getContent();
                    return convertStreamToString(is);
                } catch (ParseException e1) {

                    e1.printStackTrace();

                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

        };

        HttpUriRequest request = null;
        switch (REQUEST_TYPE) {
            // JSON body with unescaping. Each pair is stored as a string value, then backslashes
            // are removed along with the quotes around embedded braces and brackets, so values
            // that are themselves JSON text become nested objects or arrays. Example: the pair
            // shippingAddress={"name":"A"} serializes as "shippingAddress":"{\"name\":\"A\"}" and
            // after the replacements reads "shippingAddress":{"name":"A"}.
            case TYPE_POST_WITH_JSON: {
                HttpPost get = new HttpPost();
                String uri = getBaseUrl(ctx) + method;
                get.setURI(URI.create(uri));
                get.setHeader("JalvetixAppId", ctx.getResources().getString(R.string.api_app_id));
                get.setHeader("JalvetixAppKey", ctx.getResources().getString(R.string.api_key));
                get.setHeader("Accept", "application/json");
                get.setHeader("JalvetixVersion", ctx.getResources().getString(R.string.api_version));
                get.setHeader("Content-type", "application/json; charset=UTF-8");
                String params = "";
                JSONObject jsonObj = new JSONObject();
                // Pairs are put into one JSONObject, so when a name appears twice only its last
                // value is kept in the body. A JSONException from put is ignored and that pair is
                // dropped.
                for (int i = 0; i < Parametres.size(); i++) {
                    NameValuePair nvp = Parametres.get(i);

                    try {
                        jsonObj.put(nvp.getName(), nvp.getValue());
                    } catch (JSONException e) {

                    }
                    // The text is rebuilt after each put, and only the last result is used. An
                    // empty list leaves params as "" and sends an empty body. Any value whose text
                    // holds a backslash, or a quote next to a brace or bracket, is altered by the
                    // same replacements.
                    params = jsonObj.toString().replace("\\", "").replace("\"{", "{").replace("}\"", "}")
                            .replace("\"[", "[").replace("]\"", "]");
                }

                try {
                    get.setEntity(new StringEntity(params, "UTF-8"));
                } catch (UnsupportedEncodingException e1) {
                }
                request = get;
                break;
            }
            // GET path: the pairs are URL-encoded as UTF-8 into the query string, for example
            // storeId=3&page=1. The Content-type header is still set, although a GET carries no
            // body.
            case TYPE_GET: {
                String getUrl = getBaseUrl(ctx) + method + "?" + URLEncodedUtils.format(Parametres, "utf-8");

                HttpGet httpGet = new HttpGet(getUrl);
                httpGet.setHeader("JalvetixAppId", ctx.getResources().getString(R.string.api_app_id));
                httpGet.setHeader("JalvetixAppKey", ctx.getResources().getString(R.string.api_key));
                httpGet.setHeader("Accept", "application/json");
                httpGet.setHeader("JalvetixVersion", ctx.getResources().getString(R.string.api_version));
                httpGet.setHeader("Content-type", "application/json; charset=UTF-8");
                request = httpGet;
                break;

            }
            // Plain JSON POST: every value stays a JSON string with no unescaping. A JSONException
            // from put becomes NetworkException here instead of being ignored.
            case TYPE_POST: {
                //post
                HttpPost httpPost = new HttpPost(getBaseUrl(ctx) + method);
                httpPost.setHeader("JalvetixAppId", ctx.getString(R.string.api_app_id));
                httpPost.setHeader("JalvetixAppKey", ctx.getString(R.string.api_key));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json; charset=UTF-8");
                httpPost.setHeader("JalvetixVersion", ctx.getString(R.string.api_version));
                // Values go in as strings, so numbers such as the website id arrive in the body
                // quoted, e.g. "websiteId":"2".
                JSONObject json = new JSONObject();
                for (int i = 0; i < Parametres.size(); i++) {
                    try {
                        json.put(Parametres.get(i).getName(), Parametres.get(i).getValue());
                    } catch (JSONException e) {
                        throw new NetworkException(e);
                    }
                }

                try {
                    httpPost.setEntity(new StringEntity(json.toString(), "utf-8"));
                } catch (UnsupportedEncodingException e1) {
                    throw new NetworkException(e1);
                }
                request = httpPost;

                break;
            }
            // Sends the pairs as a form-encoded body to a fixed registration address instead of
            // getBaseUrl. It adds none of the API headers, and the method argument is ignored.
            case TYPE_REGISTER: {
                /* Form-encoded post to the registration page */
                HttpPost httpPost = new HttpPost("https://registro.example/registro.php");

                try {
                    httpPost.setEntity(new UrlEncodedFormEntity(Parametres, "utf-8"));

                    request = httpPost;
                } catch (UnsupportedEncodingException e1) {
                    throw new NetworkException(e1);
                }
                break;
            }
            // method is used as the complete URL, with no base URL, headers or parameters;
            // Parametres is ignored.
            case TYPE_GET_IP: {
                HttpGet httpGet = new HttpGet(method);

                request = httpGet;
                break;
            }
        }
        // Stays null when the body cannot be read; callers pass it to checkQuery, which returns
        // false for null.
        String respuesta = null;
        try {
            respuesta = httpclient.execute(request, responseHandler);

        } catch (ClientProtocolException e) {
            throw new NetworkException(e);
        } catch (IOException e) {
            throw new NetworkException(e);
        }

        return respuesta;
    }

    /**
     * Runs httpget on a new DefaultHttpClient and returns the open body stream, which the caller
     * must read and close. Unlike webService, it checks the status code before the body is read.
     */
    private InputStream retrieveStream(String url, HttpGet httpget, Context ctx) throws GrpApiException,
            NetworkException {
        httpclient = new DefaultHttpClient();
        try {

            HttpResponse getResponse = httpclient.execute(httpget);

            Integer statusCode = getResponse.getStatusLine().getStatusCode();

            // Any status other than 200 throws GrpApiException whose ErrorModel code is the status
            // as text, for example "404" or "500".
            if (statusCode != HttpURLConnection.HTTP_OK) {
                throw new GrpApiException(new ErrorModel(statusCode.toString()));
            }

            HttpEntity getResponseEntity = getResponse.getEntity();

            return getResponseEntity.getContent();

        } catch (IOException e) {
            // On an IOException the request is aborted to release the connection, the URL is
            // logged, and the error is rethrown as NetworkException; url is used only for this log
            // line.
            httpget.abort();
            Log.w(getClass().getSimpleName(), "Error for URL " + url, e);

            throw new NetworkException(e);
        }

    }

    /**
     * Fetches the full detail of a deal with a GET to getDealInfo and merges it into the same Deal
     * object through parsegetDealInfo. When the status is neither success nor failed, the deal
     * comes back unchanged. A failed status throws GrpApiException.
     */
    public Object getDealInfo(Deal deal, Context ctx) throws NetworkException, GrpApiException, JSONException {

        Date requestDate = new Date();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        String storeId = deal.getOriginalStoreId();
        // originalStoreId may hold a comma-separated list, and only its first entry is sent; for
        // example, "12,40" sends storeId=12, while "12" is sent as it is.
        if (deal.getOriginalStoreId().split(",").length > 1) {
            storeId = deal.getOriginalStoreId().split(",")[0];
        }
        nameValuePairs.add(new BasicNameValuePair("storeId", storeId));
        // The parent's productId is preferred; if getParent() returns null, or the lookup throws
        // for any other reason, the catch falls back to the deal's own productId.
        try {
            nameValuePairs.add(new BasicNameValuePair("productId", deal.getParent().getProductId()));
        } catch (Exception e) {
            nameValuePairs.add(new BasicNameValuePair("productId", deal.getProductId()));
        }
        nameValuePairs.add(new BasicNameValuePair("JalvetixVersion", ctx.getString(R.string.api_version)));

        // The version is sent both as a query pair and as the JalvetixVersion header that
        // webService adds.
        String response = webService("getDealInfo", nameValuePairs, WSManager.TYPE_GET, ctx);
        if (checkQuery(response)) {
            deal = parsegetDealInfo(response, deal, requestDate, nameValuePairs);
        }
        return deal;
    }

    /**
     * Same request built from a coupon's store and product. Here parsegetDealInfo creates a new
     * Deal, and null is returned when checkQuery gives false.
     */
    public Object getDealInfo(Coupon coupon, Context ctx) throws NetworkException, GrpApiException, JSONException {

        Date requestDate = new Date();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("storeId", coupon.getStoreId()));
        nameValuePairs.add(new BasicNameValuePair("productId", coupon.getProductId()));
        nameValuePairs.add(new BasicNameValuePair("JalvetixVersion", ctx.getString(R.string.api_version)));

        String response = webService("getDealInfo", nameValuePairs, WSManager.TYPE_GET, ctx);
        if (checkQuery(response)) {

            return parsegetDealInfo(response, null, requestDate, nameValuePairs);
        }
        return null;
    }

    /**
     * Looks a deal up by store and sku through getDealBySku and maps the "response" object
     * straight onto Deal with Gson, replacing whatever deal was passed in. If checkQuery gives
     * false, the original argument is returned unchanged.
     */
    public Object getDealInfobySku(String store_code, String product_id, Deal deal, Context ctx)
            throws NetworkException, GrpApiException, JSONException {

        Date requestDate = new Date();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("storeId", store_code));

        nameValuePairs.add(new BasicNameValuePair("sku", product_id));

        String response = webService("getDealBySku", nameValuePairs, WSManager.TYPE_GET, ctx);

        Gson gson = new Gson();

        if (checkQuery(response)) {
            // Gson maps only fields whose names match the JSON keys; any other Deal fields keep
            // their Gson defaults rather than the values of the deal that was passed in.
            JsonObject j = new JsonParser().parse(response).getAsJsonObject();
            deal = gson.fromJson(j.get("response"), Deal.class);
            ArrayList<Deal> deals = new ArrayList<Deal>();
            deals.add(deal);
            DealsList.getInstance().addDeals(deals);
            sendTimingGA(requestDate, "getDealInfo", nameValuePairs.toString());
            // The detail level is set to 0 after the deal was added to DealsList; it is the same
            // object, so the stored entry also shows level 0.
            deal.setNivellDetall(0);
        }

        return deal;

    }

    /**
     * Copies the fields of response.response into deal, creating a Deal when none is given, then
     * adds it to DealsList. prices, instructionsIdPool, couponStartDate, isPurchasable and the
     * three shoppingcart numbers are mandatory. When any of them is missing, a JSONException or
     * NumberFormatException escapes and the deal is left partly filled. Fields read inside
     * try/catch or with optString are optional.
     */
    public Deal parsegetDealInfo(String response, Deal deal, Date requestDate, List<NameValuePair> params)
            throws JSONException {
        if (deal == null) {
            deal = new Deal();
        }
        JSONObject obj;
        obj = new JSONObject(response);
        // A reply with no response object throws JSONException here, before any field of deal is
        // touched.
        JSONObject element = obj.getJSONObject("response");
        deal.setProductId(element.optString("productId"));
        deal.setTitle(element.optString("shortTitle"));
        deal.setDescription(element.optString("shortDescription"));
        deal.setBillingForm(element.optString("showBillingForm"));
        deal.setLayout(element.optString("layout"));

        deal.setPrices(new DealPrice());

        // Prices stay as text. A missing price or specialPrice becomes "0", and a missing discount
        // becomes "". The prices object itself is required.
        deal.getPrices().setPrice(element.getJSONObject("prices").optString("price", "0"));
        deal.getPrices().setSpecialPrice(element.getJSONObject("prices").optString("specialPrice", "0"));
        deal.getPrices().setDiscount(element.getJSONObject("prices").optString("discount"));
        deal.setDesc(element.optString("description"));

        // These two fields are set only when present, so a deal coming back from DealsList keeps
        // its earlier couponStartMode and sku if the reply omits them.
        if (element.has("couponStartMode")) {
            deal.setCouponStartMode(element.optString("couponStartMode"));
        }

        if (element.has("sku")) {
            deal.setSku(element.optString("sku"));
        }

        deal.setTitleDescription(element.optString("title"));
        deal.setImage(element.optString("image"));
        deal.setTerms(element.optString("terms"));
        deal.setFeatured(element.optString("featured"));
        deal.setServiticket(element.optString("serviticket"));
        deal.setExtraForm(element.optString("showExtraForm"));

        // With a products array, child deals are built from it. Options are parsed only when
        // hasOptions is "true" in any letter case, and then multiOptions must be an array, or
        // JSONException escapes.
        if (element.has("products")) {
            try {
                // Children receive this deal's original store id and the multiple value it held
                // before this call, because shoppingMultipleOf is only read further down;
                // parseChilds later overwrites that multiple for each child anyway. A failure
                // leaves the previous children in place.
                deal.setChildProducts(parseChilds(element, deal.getOriginalStoreId(), deal.getMultipleCartSell()));
            } catch (Exception e) {

            }
            if (element.optString("hasOptions").equalsIgnoreCase("true")) {
                deal.setArrayMultiOptions(parseOptions(element.getJSONArray("multiOptions")));

            }
            // With exactly one child, that child's productId replaces the parent's, so later calls
            // such as checkout send the child's id.
            if (deal.getChildProducts() != null) {
                if (deal.getChildProducts().size() == 1) {
                    deal.setProductId(deal.getChildProducts().get(0).getProductId());
                }
            }
        } else {

            if (element.optString("hasOptions").equalsIgnoreCase("true")) {
                deal.setArrayMultiOptions(parseOptions(element.getJSONArray("multiOptions")));

            }

        }

        // optString gives "" for a missing key, and Integer.parseInt("") throws
        // NumberFormatException, so all three cart limits must be present and numeric.
        deal.setMinimCartSell(Integer.parseInt(element.optString("shoppingcartMin")));
        deal.setEndDate(deal.getEndDate());
        deal.setMaxCartSell(Integer.parseInt(element.optString("shoppingcartMax")));
        deal.setMultipleCartSell(Integer.parseInt(element.optString("shoppingMultipleOf")));
        // Marks the deal with the DealsList.STATUSFULL detail level, in contrast to the 0, 1 or 2
        // set by the sku and list paths.
        deal.setNivellDetall(DealsList.STATUSFULL);
        deal.setUrl(element.optString("productUrl"));
        deal.setIdPool(element.optString("usesIdpool"));
        // successDetails is optional here, but instructionsIdPool on the next line uses getString
        // and must be present.
        try {
            deal.setSuccessDetails(element.getString("successDetails"));
        } catch (Exception e) {

        }
        deal.setInstructionsIdPool(element.getString("instructionsIdPool"));

        // parseShipingInfo returns the enabled shipping ids; a missing shippingInfo object throws
        // in getJSONObject, the catch leaves the previous value, and parsing continues.
        try {
            deal.setShipingInfo(parseShipingInfo(element.getJSONObject("shippingInfo")));
        } catch (Exception e) {

        }

        deal.setUrl(element.optString("productUrl"));
        deal.setMainCategory(element.optString("mainCategory", deal.getMainCategory()));
        deal.setBillingForm(deal.getBillingForm());

        try {
            JSONArray arrayImages = element.getJSONArray("imageGallery");
            ArrayList<String> imgArray = new ArrayList<String>();
            for (int j = 0; j < arrayImages.length(); j++) {

                // A gallery item without an image key throws, and the catch then skips the rest of
                // the gallery and the features as well, because both share this try.
                String st = arrayImages.getJSONObject(j).getString("image");
                if (st.contains("http://")) {
                    imgArray.add(st);
                } else if (st.contains("https://")) {
                    imgArray.add("http://" + st.split("://")[1]);
                } else {
                    imgArray.add("http:" + st);
                }
            }
            deal.setMediaGallery(imgArray);
            // Features are parsed only when the key is present and not JSON null, and only after
            // the gallery succeeded.
            if (!element.isNull("features")) {
                deal.setFeatures(parseFeatures(element.getJSONArray("features")));

            }

        } catch (Exception e) {

        }
        // couponStartDate is required and stored as text, with no date parsing at this point.
        deal.setStringStartDate(element.getString("couponStartDate"));
        deal.setTipo(element.optString("dealType"));
        deal.setInsuranceId(element.optString("insuranceProductId"));
        // Insurance data is optional. decimalFunction in AppConfig turns the price text into the
        // stored form, and any failure there is ignored.
        if (element.has("insuranceInfo")) {
            try {
                JSONObject insurance = element.getJSONObject("insuranceInfo");
                deal.setInsuranceConditions(insurance.optString("conditions"));
                deal.setInsurancePrice(AppConfig.getInstance().decimalFunction(insurance.optString("price")));
            } catch (Exception e) {

            }

        }
        // isPurchasable is required; getBoolean accepts a JSON boolean or the text "true" or
        // "false".
        deal.setPurchasable(element.getBoolean("isPurchasable"));

        // status may be absent, null or a non-object; only an object with both code and label sets
        // the not-purchasable code and message.
        if (element.has("status")) {
            try {
                JSONObject status = element.optJSONObject("status");

                if (status != null) {
                    deal.setNoPurchasableCode(status.getString("code"));
                    deal.setNoPurchasableMessage(status.getString("label"));
                }
            } catch (Exception e) {

            }

        }

        deal.setRestrictionVouchers(element.optString("restrictionVouchers"));

        // The deal is stored in DealsList before returning, so screens reading that list see the
        // full-detail version.
        ArrayList<Deal> deals = new ArrayList<Deal>();
        deals.add(deal);
        DealsList.getInstance().addDeals(deals);
        sendTimingGA(requestDate, "getDealInfo", params.toString());
        return deal;
    }

    private void sendTimingGA(Date requestDate, String name, String params) {
    }

    /**
     * Builds a filtered and sorted getDeals query and hands it to getDealsWithParse with detail
     * level 2. Each bound becomes a filter only when it differs from its neutral value. The
     * minimum price and discount must be above 0, the maximum price below Integer.MAX_VALUE, and
     * the maximum discount below 100. page, ordre and the four bounds are dereferenced, so none
     * may be null.
     */
    public void getFilterOrderDeals(Context context, String storeid, String descCategory, String query,
                                    String ordre, Integer distance, Integer minPrice, Integer maxPrice, Integer minDescompte, Integer maxDescompte,
                                    GrpDealsCallBack callBack, Integer page) throws JSONException {
        List<NameValuePair> nvp = new ArrayList<>();
        // storeId must stay the first pair, because getDealsWithParse compares Parametres.get(0)
        // with STORE_SHOPPING_ES.
        nvp.add(new BasicNameValuePair("storeId", storeid));
        nvp.add(new BasicNameValuePair("storeVisibility", "ALL"));
        nvp.add(new BasicNameValuePair("page", page.toString()));
        nvp.add(new BasicNameValuePair("detail", "medium"));
        nvp.add(new BasicNameValuePair("JalvetixVersion", context.getString(R.string.api_version)));
        // Category and query pairs are added only when non-null; an empty string is still sent.
        if (descCategory != null) {
            nvp.add(new BasicNameValuePair("attribute", descCategory));
        }
        if (query != null) {

            nvp.add(new BasicNameValuePair("query", query));
        }

        nvp.add(new BasicNameValuePair("includeNationals", "true"));
        nvp.add(new BasicNameValuePair("sortType", ordre));
        // Sorting by gps sends the current coordinates when a location is known; with no location
        // the gps sort is sent without them.
        if (ordre.equals("gps") && (AppConfig.getInstance().getLocation() != null)) {
            nvp.add(new BasicNameValuePair("lat", String.valueOf(AppConfig.getInstance().getLocation().getLatitude())));
            nvp.add(new BasicNameValuePair("lon", String.valueOf(AppConfig.getInstance().getLocation().getLongitude())));
        }
        // A positive distance below Integer.MAX_VALUE adds lat, lon and dist, but only when a
        // location is known. With sortType gps, lat and lon then appear twice in the query.
        if ((distance != null) && (distance > 0)) {
            if (distance < Integer.MAX_VALUE) {
                if (AppConfig.getInstance().getLocation() != null) {
                    nvp.add(new BasicNameValuePair("lat", String.valueOf(AppConfig.getInstance().getLocation()
                            .getLatitude())));
                    nvp.add(new BasicNameValuePair("lon", String.valueOf(AppConfig.getInstance().getLocation()
                            .getLongitude())));
                    nvp.add(new BasicNameValuePair("dist", distance.toString()));
                }

            }

        }

        JSONArray actionRange = new JSONArray();
        // Range pairs use bracketed names such as rangeArray[minPrice], which URLEncodedUtils
        // percent-encodes in the query. For example, minPrice 10 with maxPrice Integer.MAX_VALUE
        // sends only the minimum.
        if (minPrice > 0) {
            JSONObject min = new JSONObject();
            nvp.add(new BasicNameValuePair("rangeArray[minPrice]", minPrice.toString()));
        }
        // Passing Integer.MAX_VALUE means no upper price limit, and passing 100 as maxDescompte
        // means no upper discount limit.
        if (maxPrice < Integer.MAX_VALUE) {
            nvp.add(new BasicNameValuePair("rangeArray[maxPrice]", maxPrice.toString()));
        }
        if (minDescompte > 0) {
            nvp.add(new BasicNameValuePair("rangeArray[minDiscount]", minDescompte.toString()));

        }
        if (maxDescompte < 100) {
            nvp.add(new BasicNameValuePair("rangeArray[maxDiscount]", maxDescompte.toString()));

        }

        getDealsWithParse(nvp, 2, context, "ALL", callBack);
    }

    /**
     * Asynchronous fetch of getDeals: the pairs become the query string, Ion loads the reply as
     * JSON, and the callback later receives either the error or the parsed list. This method
     * returns before the request finishes. detall becomes the detail level of each deal, and
     * visibility becomes its initial visibility.
     */
    public void getDealsWithParse(final List<NameValuePair> Parametres, final Integer detall, final Context ctx,
                                  final String visibility, final GrpDealsCallBack callback) {
        // Method names are appended to api_url with no separator of their own, so the resource
        // value supplies it.
        String getUrl = getBaseUrl(ctx) + "getDeals" + "?"
                + URLEncodedUtils.format(Parametres, "utf-8");
        Log.d("grp", "getDealsWithParse: " + getUrl);
        Date requestDate = new Date();
        // Ion sends only the three identity headers and Accept here; unlike the synchronous paths,
        // it sets no Content-type.
        Builders.Any.B request = Ion.with(ctx).load(getUrl);
        request.setHeader("JalvetixAppId", ctx.getString(R.string.api_app_id))
                .setHeader("JalvetixAppKey", ctx.getString(R.string.api_key)).setHeader("Accept", "application/json")
                .setHeader("JalvetixVersion", ctx.getString(R.string.api_version));
        com.koushikdutta.ion.future.ResponseFuture<JsonObject> aux = request.asJsonObject();
        aux.withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
            public void onCompleted(Exception e, Response<JsonObject> jsonObjectResponse) {
                // A transport or JSON-parse error from Ion goes straight to onError, and nothing
                // is added to DealsList.
                if (e != null) {
                    callback.onError(e);
                    return;
                }
                try {
                    Log.e("bleh", jsonObjectResponse.getResult().toString());
                    // The reply's response must be an array; a missing or non-array value throws
                    // and goes to onError through the outer catch.
                    JsonArray res = jsonObjectResponse.getResult().getAsJsonArray("response");
                    List<Deal> results = new ArrayList<>();
                    for (int i = 0; i < res.size(); i++) {
                        Deal d = Deal.parse(res.get(i).getAsJsonObject());
                        results.add(d);

                    }
                    // Each deal is adjusted in its own try, so a failure leaves that deal partly
                    // adjusted but still in the list passed to onSucces.
                    for (final Deal deal : results) {
                        try {
                            deal.setVisibility(visibility);
                            deal.setNivellDetall(detall);
                            if (deal.getVisibility().equalsIgnoreCase("local") && deal.isPermanent()) {
                            }
                            // Only the first pair is checked, which is storeId for every caller in
                            // this class; a request for STORE_SHOPPING_ES forces every deal to
                            // LOCAL visibility.
                            if (Parametres.get(0).getValue()
                                    .equalsIgnoreCase(AppConfig.getInstance().STORE_SHOPPING_ES)) {
                                deal.setVisibility("LOCAL");
                            }

                            String storeId = null;

                            // The last storeId pair wins, and storeId stays null when there is
                            // none.
                            for (NameValuePair nv : Parametres) {
                                if (nv.getName().equals("storeId")) {
                                    storeId = nv.getValue();
                                }
                            }

                            // store_id and originalStoreId both take the requested store. Shopping
                            // and travel deals then have store_id replaced by the current store,
                            // while originalStoreId keeps the one requested, so later calls such
                            // as getDealInfo still use the store the deal came from.
                            deal.setStore_id(storeId);
                            deal.setOriginalStoreId(deal.getStore_id());
                            if (deal.isShopping()) {
                                deal.setStore_id(AppConfig.getInstance().getCurrentStore(ctx).getStoreId());
                            }
                            if (deal.isTravel()) {
                                deal.setStore_id(AppConfig.getInstance().getCurrentStore(ctx).getStoreId());
                            }
                        } catch (Exception eio) {

                        }
                    }

                    // httpGet is the class field, not a request made by this method; any exception
                    // here is printed and does not stop delivery.
                    try {
                        httpGet.abort();
                    } catch (Exception eio) {
                        eio.printStackTrace();
                    }

                    // The deals are added to DealsList before onSucces runs, so the callback can
                    // already find them there.
                    DealsList.getInstance().addDeals(results);
                    callback.onSucces(results);
                } catch (Exception er) {
                    er.printStackTrace();
                    callback.onError(er);
                }
            }
        });

    }

    /**
     * Builds a pooled HTTP/1.1 client with UTF-8 content. The http scheme runs on port 80 with
     * plain sockets, and https runs on 443 through MySSLSocketFactory with the browser-compatible
     * hostname verifier.
     */
    public HttpClient getNewHttpClient() {
        try {
            // An empty key store of the default type, loaded from no stream, only feeds the parent
            // constructor; the sockets come from the TLS context inside MySSLSocketFactory.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // ThreadSafeClientConnManager lets one client serve requests from several threads; it
            // uses the same params as the client.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);

        } catch (Exception e) {
            // If building the custom client throws, a default DefaultHttpClient is returned, so
            // callers always receive a client and never an exception.
            return new DefaultHttpClient();
        }
    }

    /**
     * Socket factory backed by its own TLS context using the system trust store.
     */
    public class MySSLSocketFactory extends SSLSocketFactory {
        /**
         * TLS context initialised in the constructor with null key managers, trust managers and
         * random source, which under JSSE selects the platform defaults. The field initializer
         * runs before the constructor body, and its NoSuchAlgorithmException is covered by the
         * constructor's throws clause.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        /**
         * Subclass of the Apache SSLSocketFactory whose overridden createSocket methods take
         * sockets from sslContext rather than from the factory the parent built from truststore.
         */
        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
                UnknownHostException {
            // Layers TLS over an already connected socket and always asks for autoClose true,
            // whatever the argument says. The hostname verifier then checks host against the
            // session and throws an exception on mismatch, so the socket is returned only after it
            // passes.
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, true);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Unconnected TLS socket; the connection manager connects it later.
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Base address of every API call except TYPE_REGISTER and TYPE_GET_IP; method names are
     * appended to it directly.
     */
    private String getBaseUrl(Context ctx) {
        return ctx.getString(R.string.api_url);
    }

    /**
     * Decides whether a reply succeeded. A null reply gives false, status "success" gives true,
     * and status "failed" throws GrpApiException with the server's code. Any other status gives
     * false. A body that is not JSON, or that lacks status, throws GrpApiException with code
     * json_error.
     */
    private boolean checkQuery(String response) throws GrpApiException {
        if (response == null) {
            return false;
        }
        JSONObject check;
        try {
            check = new JSONObject(response);
            String status = check.getString("status");
            if (status.equals("failed")) {
                // The failed reply must carry error.code and the translations under keys "2" and
                // "3", which fill message and itmessage. If any of these is missing, the
                // JSONException turns into the json_error code instead of the server's code.
                JSONObject error = check.optJSONObject("error");
                String errorcode = error.getString("code");
                String errorMessage = error.getJSONObject("translate").getString("2");
                String errorMessageit = error.getJSONObject("translate").getString("3");
                ErrorModel er = new ErrorModel(errorcode);
                er.setMessage(errorMessage);
                er.setItmessage(errorMessageit);

                throw new GrpApiException(er);
            } else if (status.equals("success")) {
                return true;
            } else {
                return false;
            }
        } catch (JSONException e) {
            // Only JSONException is caught here, so the GrpApiException built for a failed status
            // passes through with its own code.
            throw new GrpApiException(new ErrorModel("json_error"));
        }

    }

    /****
     * HOME
     *****/

    public void getHomeSoldDeals(Context context, String store, GrpDealsCallBack callback) throws GrpApiException,
            JalvetixAppException, NetworkException {

        // Home list of deals sold: page 1, low detail, sorted "mobile", filtered by up to three
        // subcategories the user has clicked. The deals are stored with detail level 1.
        List<NameValuePair> nvp = new ArrayList<>();
        nvp.add(new BasicNameValuePair("storeId", store));
        nvp.add(new BasicNameValuePair("storeVisibility", "ALL"));
        nvp.add(new BasicNameValuePair("page", "1"));
        nvp.add(new BasicNameValuePair("detail", "low"));
        nvp.add(new BasicNameValuePair("JalvetixVersion", context.getString(R.string.api_version)));
        nvp.add(new BasicNameValuePair("includeNationals", "true"));
        nvp.add(new BasicNameValuePair("sortType", "mobile"));
        ArrayList<Category> subcategories = DbHelper.readAllSubcategories(context,
                store, true);
        int numsubcategories = 0;
        String attributes = "";
        // Only categories whose lastClick is after this fixed cutoff count, taken in the order
        // DbHelper returns them. Their ids are joined with a trailing comma, so ids 5 and 9 give
        // "5,9,". With no clicked category, an empty attribute is sent.
        Date defaultDate = AppConfig.getInstance().stringToDate("01-01-1999 00:00:00", "dd-MM-yyyy HH:mm:ss");
        for (Category category : subcategories) {
            if (category.getLastClick().after(defaultDate)) {
                numsubcategories++;
                attributes += category.getId() + ",";
            }
            // The check runs after the increment, so the loop stops as soon as the third match is
            // added; at most three ids are collected.
            if (numsubcategories == 3) {
                break;
            }
        }
        nvp.add(new BasicNameValuePair("attribute", attributes));
        SharedPreferences sp = context.getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);

        // The last family stored in preferences is pushed to the Tag Manager data layer before the
        // request; nothing is pushed when none is stored.
        if (sp.getString("lastFamily", null) != null) {
            TagManager.getInstance(context).getDataLayer()
                    .push("lastFamily", sp.getString("lastFamily", ""));

        }
        getDealsWithParse(nvp, 1, context, "ALL", callback);
    }

    /**
     * Home list of the best-rated deals: like the sold list but sorted "mvp" and with no category
     * filter.
     */
    public void getHomeRatedDeals(Context context, String store, GrpDealsCallBack callback) throws GrpApiException,
            JalvetixAppException, NetworkException {

        List<NameValuePair> nvp = new ArrayList<>();
        nvp.add(new BasicNameValuePair("storeId", store));
        nvp.add(new BasicNameValuePair("storeVisibility", "ALL"));
        nvp.add(new BasicNameValuePair("page", "1"));
        nvp.add(new BasicNameValuePair("detail", "low"));
        nvp.add(new BasicNameValuePair("JalvetixVersion", context.getString(R.string.api_version)));
        nvp.add(new BasicNameValuePair("includeNationals", "true"));
        nvp.add(new BasicNameValuePair("sortType", "mvp"));
        getDealsWithParse(nvp, 1, context, "ALL", callback);
    }

    /**
     * Generic deal list for a store and visibility: page 0, with the detail level sent as its
     * number, e.g. detall 2 sends detail=2. visibility is upper-cased for both the query and the
     * stored deals, so it must not be null.
     */
    public void getDeals(String store, Integer detall, String visibility, Context ctx, GrpDealsCallBack callback)
            throws NetworkException, GrpApiException, JalvetixAppException {
        List<NameValuePair> nvp = new ArrayList<>();
        nvp.add(new BasicNameValuePair("storeId", store));
        nvp.add(new BasicNameValuePair("storeVisibility", visibility.toUpperCase()));
        nvp.add(new BasicNameValuePair("page", "0"));
        nvp.add(new BasicNameValuePair("detail", Integer.toString(detall)));
        nvp.add(new BasicNameValuePair("JalvetixVersion", ctx.getString(R.string.api_version)));
        nvp.add(new BasicNameValuePair("includeNationals", "true"));

        getDealsWithParse(nvp, detall, ctx, visibility.toUpperCase(), callback);
    }

    /**
     * Deals of one category: page 1, detail 1, sorted "mobile", with categoryid sent as the
     * attribute filter.
     */
    public void getCategoryDeals(Context context, String store, String categoryid, GrpDealsCallBack callback)
            throws GrpApiException, JalvetixAppException, NetworkException {

        List<NameValuePair> nvp = new ArrayList<>();
        nvp.add(new BasicNameValuePair("storeId", store));
        nvp.add(new BasicNameValuePair("storeVisibility", "ALL"));
        nvp.add(new BasicNameValuePair("page", "1"));
        nvp.add(new BasicNameValuePair("detail", "1"));
        nvp.add(new BasicNameValuePair("JalvetixVersion", context.getString(R.string.api_version)));
        nvp.add(new BasicNameValuePair("includeNationals", "true"));
        nvp.add(new BasicNameValuePair("attribute", categoryid));
        nvp.add(new BasicNameValuePair("sortType", "mobile"));
        getDealsWithParse(nvp, 1, context, "ALL", callback);
    }

    public void getSearchDeals(Context context, String store, String query, GrpDealsCallBack callback)
            throws GrpApiException, JalvetixAppException, NetworkException, JSONException {

        // Search uses sort "sel", page 0 and neutral bounds (0, Integer.MAX_VALUE, 0, 100), so
        // only store, query and sort shape the request, and no range or distance pairs are added.
        getFilterOrderDeals(context, store, null, query, "sel", null, 0, Integer.MAX_VALUE, 0, 100, callback, 0);
    }

    /**
     * Posts the member id to getCustomerVouchers and returns the vouchers still treated as valid,
     * or null when checkQuery gives false. A user must be logged in, because getUser() is
     * dereferenced directly.
     */
    public ArrayList<Voucher> getCheques(Context ctx) throws ClientProtocolException, IOException, JSONException,
            NetworkException, GrpApiException {

        Date requestDate = new Date();
        ArrayList<Voucher> cheques;
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The member id is sent through TYPE_POST, so it travels as a JSON string value.
        nameValuePairs.add(new BasicNameValuePair("memberId", AppConfig.getInstance().getUser().getMemberId()));

        String response = webService("getCustomerVouchers", nameValuePairs, WSManager.TYPE_POST, ctx);
        JSONObject element = null;
        if (checkQuery(response)) {
            element = new JSONObject(response);

            // The response value is read as text and parsed again as an array, so it must hold a
            // JSON array.
            JSONArray elements = new JSONArray(element.getString("response"));
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
            cheques = new ArrayList<>(elements.length());

            // Each voucher needs id, voucherTemplateCode, name, description, expirationDate and
            // status, plus numeric minPurchase and amount. A single malformed voucher throws
            // JSONException out of the whole method. incrementId alone is optional.
            for (int i = 0; i < elements.length(); i++) {
                Voucher cheque = new Voucher();
                cheque.setId(elements.getJSONObject(i).getString("id").toString());
                try {
                    cheque.setIncrementid(elements.getJSONObject(i).getString("incrementId").toString());
                } catch (Exception e) {

                }
                cheque.setCode(elements.getJSONObject(i).getString("voucherTemplateCode"));
                cheque.setName(elements.getJSONObject(i).getString("name"));
                cheque.setDescription(elements.getJSONObject(i).getString("description"));
                cheque.setMinPurchase(elements.getJSONObject(i).getDouble("minPurchase"));
                cheque.setAmount(elements.getJSONObject(i).getDouble("amount"));
                cheque.setExpireDate(elements.getJSONObject(i).getString("expirationDate"));
                cheque.setStatus(elements.getJSONObject(i).getString("status"));
                Date fechaCaducidad;
                try {
                    // The expiry text is parsed as yyyy-MM-dd; a voucher whose date does not parse
                    // is dropped silently and not added.
                    fechaCaducidad = dateFormatter.parse(cheque.getExpireDate());
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(fechaCaducidad);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    // Expiry is pushed one month later at 00:00 before the comparison, so day D of
                    // month M is kept until day D of month M+1 starts. The lenient calendar rolls
                    // month 12 into the next year, and a day past the end of the shorter month
                    // into the month after.
                    cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
                    fechaCaducidad = cal.getTime();
                    if (fechaCaducidad.after(new Date())) {
                        cheques.add(cheque);
                    }
                } catch (java.text.ParseException p) {

                } catch (ParseException e) {

                }

            }

            sendTimingGA(requestDate, "getCustomerVouchers", nameValuePairs.toString());

        } else {

            // null, not an empty list, marks a reply whose status was not success;
            // getCustomerVouchers checks for it.
            cheques = null;
        }

        return cheques;
    }

    /**
     * Returns the ids of shipping_cost_info entries whose enable field is the text "1", compared
     * case-insensitively. A missing array or field stops the loop, and the ids found so far are
     * returned.
     */
    public ArrayList<String> parseShipingInfo(JSONObject o) {
        ArrayList<String> temp = new ArrayList<>();
        try {
            for (int i = 0; i < o.getJSONArray("shipping_cost_info").length(); i++) {
                if (o.getJSONArray("shipping_cost_info").getJSONObject(i).getString("enable").equalsIgnoreCase("1")) {
                    temp.add(o.getJSONArray("shipping_cost_info").getJSONObject(i).getString("id"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * Turns a multiOptions array into MultiOption objects, each with its definitions and their
     * optional second-level related definitions. An entry may be an object or a string holding
     * JSON, and both forms are accepted.
     */
    public ArrayList<MultiOption> parseOptions(JSONArray options) throws JSONException {
        ArrayList<MultiOption> multioptionsArray = new ArrayList<MultiOption>();
        JSONObject option;
        int i = 0;
        for (i = 0; i < options.length(); i++) {
            MultiOption mo = new MultiOption();

            if (options.get(i) instanceof JSONObject) {
                option = options.getJSONObject(i);
            } else {
                option = new JSONObject(options.getString(i));

            }
            mo.setTitle(option.optString("title"));
            JSONArray arrayDefinition = option.optJSONArray("definition");
            ArrayList<DefinitionMultiOption> defArray = new ArrayList<DefinitionMultiOption>();
            // A missing definition array gives an option with an empty list instead of failing.
            if (arrayDefinition != null) {
                for (int x = 0; x < arrayDefinition.length(); x++) {
                    DefinitionMultiOption df = new DefinitionMultiOption();
                    // In a first-level definition, title, sku and type are mandatory and throw
                    // JSONException when missing; price defaults to "0". In related entries every
                    // field is optional.
                    df.setTitle(arrayDefinition.getJSONObject(x).getString("title"));
                    df.setPrice(arrayDefinition.getJSONObject(x).optString("price", "0"));
                    df.setSku(arrayDefinition.getJSONObject(x).getString("sku"));
                    df.setType(arrayDefinition.getJSONObject(x).getString("type"));
                    // parsing segundo nivel

                    df.setRelatedTitle(arrayDefinition.getJSONObject(x).optString("relatedTitle"));
                    // Related entries are appended to the list returned by getArraySegundoNivel(),
                    // so a new DefinitionMultiOption must start with a non-null list.
                    if (arrayDefinition.getJSONObject(x).has("related")) {
                        JSONArray arraysegundonivel = arrayDefinition.getJSONObject(x).getJSONArray("related");

                        for (int z = 0; z < arraysegundonivel.length(); z++) {
                            DefinitionMultiOption df2 = new DefinitionMultiOption();

                            df2.setTitle(arraysegundonivel.getJSONObject(z).optString("title"));
                            df2.setPrice(arraysegundonivel.getJSONObject(z).optString("price", "0"));
                            df2.setSku(arraysegundonivel.getJSONObject(z).optString("sku"));

                            df2.setType(arraysegundonivel.getJSONObject(z).optString("type"));

                            df.getArraySegundoNivel().add(df2);
                        }
                    }

                    defArray.add(df);
                }
            }

            mo.setOptions(defArray);

            multioptionsArray.add(mo);

        }
        return multioptionsArray;
    }

    /**
     * Returns each array entry as text, in order; an index with no value gives "" from optString.
     */
    public ArrayList<String> parseFeatures(JSONArray array) throws JSONException {

        ArrayList<String> features = new ArrayList<String>();

        for (int i = 0; i < array.length(); i++) {
            features.add(array.optString(i).toString());
        }
        return features;
    }

    /**
     * Builds one child Deal per entry of obj.products, each tagged with storeid. Child fields are
     * parsed with lenient defaults, except isPurchasable, which is required. A JSONException
     * escaping from an entry stops the loop, and the children parsed so far are returned.
     */
    public ArrayList<Deal> parseChilds(JSONObject obj, String storeid, int multiple) {
        ArrayList<Deal> childrens = new ArrayList<>();
        try {

            JSONObject object;
            // A missing products array throws at once and gives an empty list.
            JSONArray array = obj.getJSONArray("products");
            int i = 0;
            for (i = 0; i < array.length(); i++) {
                Deal deal = new Deal();

                // Entries may be objects or strings holding JSON, and both are parsed the same
                // way.
                if (array.get(i) instanceof JSONObject) {
                    object = array.getJSONObject(i);
                } else {
                    object = new JSONObject(array.getString(i));
                }
                deal.setProductId(object.optString("productId"));
                deal.setTitle(object.optString("shortTitle"));
                deal.setTitleDescription(object.optString("title"));

                // Only the first geolocation is kept. An empty array or a non-numeric latitude or
                // longitude is printed, and the child keeps no locations.
                if (!object.isNull("geoLocations")) {
                    try {
                        JSONArray arrayg = (JSONArray) object.get("geoLocations");
                        ArrayList<Loc> geolocationsarray = new ArrayList<Loc>();

                        JSONObject io = (JSONObject) arrayg.get(0);
                        Loc loc = new Loc();
                        loc.setAddress(io.optString("address"));
                        loc.setLatitude(Double.parseDouble(io.optString("latitude")));
                        loc.setLongitude(Double.parseDouble(io.optString("longitude")));
                        geolocationsarray.add(loc);
                        deal.setArrayGeoLocations(geolocationsarray);
                    } catch (Exception eio) {
                        eio.printStackTrace();
                    }
                }
                deal.setDesc(object.optString("description"));
                deal.setDescription(object.optString("title"));
                deal.setServiticket(object.optString("serviticket"));
                deal.setDesc(object.optString("description"));
                deal.setPrices(new DealPrice());
                // Prices come from a nested prices object when present, otherwise from the child's
                // own top-level fields. The text "null" is treated as "0" before decimalFunction,
                // so a JSON null price ends up as zero.
                if (object.has("prices")) {
                    JSONObject prices = object.getJSONObject("prices");

                    try {
                        String special = prices.optString("price", "0");
                        if (special.equals("null")) {
                            special = "0";
                        }
                        deal.getPrices().setPrice(AppConfig.getInstance().decimalFunction(special));
                    } catch (Exception e) {

                    }

                    deal.getPrices().setSpecialPrice(
                            AppConfig.getInstance().decimalFunction(prices.optString("specialPrice", "0")));
                    deal.getPrices().setDiscount(prices.optString("discount"));

                } else {
                    try {
                        // In this branch a missing discount becomes "0", whereas the prices-object
                        // branch gives "".
                        String special = object.optString("price", "0");
                        if (special.equals("null")) {
                            special = "0";
                        }
                        deal.getPrices().setPrice(AppConfig.getInstance().decimalFunction(special));
                    } catch (Exception e) {
                    }

                    deal.getPrices().setSpecialPrice(
                            AppConfig.getInstance().decimalFunction(object.optString("specialPrice", "0")));
                    deal.getPrices().setDiscount(object.optString("discount", "0"));
                }
                deal.setFeatured(object.optString("featured"));

                JSONArray features = object.optJSONArray("features");
                // description is set from title earlier and then overwritten here, so it ends up
                // holding shortDescription, or "" when that is missing.
                deal.setDescription(object.optString("shortDescription"));
                if (features != null) {
                    deal.setAttributesString(features.toString());
                    deal.setFeatures(parseFeatures(features));
                }

                deal.setTerms(object.optString("terms"));
                // The multiple passed in is overwritten further down by shoppingMultipleOf, which
                // gives 0 when the key is missing.
                deal.setMultipleCartSell(multiple);
                deal.setSku(object.optString("sku"));

                deal.setStore_id(storeid);

                deal.setBillingForm(object.optString("showBillingForm"));
                deal.setImage(object.optString("image"));
                deal.setHidePrice(object.optString("hidePrice"));

                // Without a shippingInfo object, or without shipping_store in it, both shipping
                // flags fall back to "0".
                try {
                    deal.setUsesShipping(object.getJSONObject("shippingInfo").optString("shipping_info"));
                    deal.setShippingStore(object.getJSONObject("shippingInfo").getString("shipping_store"));

                } catch (Exception e) {
                    deal.setUsesShipping("0");
                    deal.setShippingStore("0");

                }
                try {
                    deal.setShipingInfo(parseShipingInfo(object.getJSONObject("shippingInfo")));
                } catch (Exception e) {

                }
                deal.setIsInStock(object.optString("isInStock"));
                // A child without orderSort gets "999"; the value is stored as text.
                deal.setOrderSort(Integer.toString(object.optInt("orderSort", 999)));
                deal.setLocalizable(object.optString("isLocalizable"));
                deal.setInsuranceForm(object.optString("showInsuranceForm"));
                // optInt gives 0 for missing cart limits here, whereas parsegetDealInfo throws for
                // them.
                deal.setMinimCartSell(object.optInt("shoppingcartMin"));
                deal.setExtraForm(object.optString("showExtraForm"));
                deal.setMaxCartSell(object.optInt("shoppingcartMax"));
                deal.setTopDeal(object.optBoolean("topDeal", false));
                deal.setInitialDateMin(object.optString("initialDateMin"));
                deal.setMultipleCartSell(object.optInt("shoppingMultipleOf"));
                deal.setHasoptions(object.optString("hasOptions"));
                deal.setBillingForm(object.optString("showBillingForm"));

                if (!array.getJSONObject(i).isNull("multiOptions")) {
                    try {
                        deal.setArrayMultiOptions(parseOptions(array.getJSONObject(i).getJSONArray("multiOptions")));
                    } catch (Exception e) {

                    }
                }
                // The start date stays as text; the child gets no parsed date.
                String startDateString = object.optString("couponStartDate");
                deal.setStringStartDate(startDateString);
                deal.setInstructionsIdPool(object.optString("instructionsIdPool"));
                deal.setSuccessDetails(object.optString("successDetails"));
                deal.setIdPool(object.optString("usesIdpool"));
                try {
                    JSONObject insurance = object.getJSONObject("insuranceInfo");
                    deal.setInsuranceConditions(insurance.optString("conditions"));
                    deal.setInsurancePrice(AppConfig.getInstance()
                            .decimalFunction(insurance.optString("price", "0")));

                } catch (Exception e1) {
                }
                // isPurchasable is required; when it is missing the JSONException ends the whole
                // loop, not just this child.
                deal.setPurchasable(object.getBoolean("isPurchasable"));

                try {
                    if (object.has("status")) {
                        JSONObject status = object.optJSONObject("status");
                        if (status != null) {
                            deal.setNoPurchasableCode(status.getString("code"));
                            deal.setNoPurchasableMessage(status.getString("label"));
                        }
                    }

                } catch (Exception e) {

                }
                // A child is added only after all its fields are set, so a failed entry never
                // appears half-built in the list.
                childrens.add(deal);
            }
        } catch (JSONException e) {
            // The failure is printed and the list built so far is still returned.
            e.printStackTrace();
        }
        return childrens;
    }

    /**
     * Posts email, password and website id to login. On success it builds the User, tells
     * AppConfig which user signed in, and, right after a registration, also records a lead and
     * device info with A4S. It returns null when checkQuery gives false.
     */
    public User loginUser(String mail, String pass, boolean isafterflegistro, Activity ctx)
            throws NetworkException, GrpApiException, JSONException {
        User user;

        List<NameValuePair> nvp = new ArrayList<>();
        nvp.add(new BasicNameValuePair("email", mail));

        Date requestDate = new Date();
        nvp.add(new BasicNameValuePair("password", pass));
        // The integer resource is turned into text by concatenation, e.g. 2 becomes "2".
        nvp.add(new BasicNameValuePair("websiteId", ctx.getResources().getInteger(R.integer.website_id) + ""));
        String response = webService("login", nvp, WSManager.TYPE_POST, ctx);
        if (checkQuery(response)) {

            user = parseUser(response, ctx, requestDate, nvp);
            // AppConfig is told of the sign-in before the User is returned, so it already has the
            // id when the caller receives the user.
            AppConfig.getInstance().onUserSignIn(ctx, user.getId());
            if (isafterflegistro) {
                /**
                 * Track the registration as a lead
                 */

                A4S.get(ctx).trackLead(new Lead("Customer registered", "YES"));
                // Device info for A4S carries the account id, first name and email of the user
                // just built.
                Bundle bundle = new Bundle();
                bundle.putString("account_id", user.getId());
                bundle.putString("firstname", user.getName());
                bundle.putString("email", user.getMail());
                A4S.get(ctx).updateDeviceInfo(bundle);
            }

        } else {
            user = null;
        }
        return user;
    }


    /**
     * Returns the text form of the first non-loopback address over all interfaces, in enumeration
     * order. That address may be IPv6 or link-local. It returns "" when there is none or on
     * SocketException.
     */
    public String getIPAddress() {

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Only loopback addresses are skipped; the first other one found wins, even on
                    // an interface that is down.
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {

        }
        return "";

    }

    /**
     * Creates the customer with a JSON POST to createCustomer and then logs in with the same
     * credentials, so the User returned is the logged-in one. It returns null when creation does
     * not report success.
     */
    public User registerUser(Activity ctx, String mail, String pass, String name, String lastname)
            throws NetworkException, GrpApiException, JSONException {

        User user = null;
        Date requestDate = new Date();
        JSONObject objectToSend = new JSONObject();
        objectToSend.put("email", mail);
        objectToSend.put("password", pass);
        objectToSend.put("firstName", name);
        objectToSend.put("lastName", lastname);
        // The device's own address from getIPAddress is sent, or "" when none is found.
        objectToSend.put("ip", getIPAddress());

        objectToSend.put("registrationSource", "API-android");
        objectToSend.put("marketingCode", ctx.getResources().getString(R.string.mktc));
        // The current store must be set, since both its id and its segment code are read here.
        objectToSend.put("storeId", AppConfig.getInstance().getCurrentStore(ctx).getStoreId());
        JSONArray cityArray = new JSONArray();
        // selectedSegments is an array holding the current store's single segment code.
        cityArray.put(AppConfig.getInstance().getCurrentStore(ctx).getSegmentCode());
        objectToSend.put("selectedSegments", cityArray);

        String response = null;
        // UnsupportedEncodingException is printed and leaves response null, which checkQuery turns
        // into false, and the method returns null.
        try {
            response = webService("createCustomer", objectToSend, ctx);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sendTimingGA(requestDate, "createCustomer", objectToSend.toString());
        if (checkQuery(response)) {

            // The login runs with isafterflegistro true, so the registration lead and device info
            // are sent to A4S.
            user = loginUser(mail, pass, true, ctx);

        }

        return user;
    }

    /**
     * Builds a User from the login reply. Its fields come from response, while lastBuyDate is
     * taken from the top level of the reply, beside response.
     */
    private User parseUser(String response, Context ctx, Date requestDate, List<NameValuePair> params)
            throws GrpApiException, JSONException {
        User user = new User();
        JSONObject obj;
        // A body that is not JSON becomes GrpApiException with code json_error, matching
        // checkQuery; a missing response object still throws JSONException further down.
        try {
            obj = new JSONObject(response);
        } catch (JSONException e) {
            throw new GrpApiException(new ErrorModel("json_error"));
        }
        user.setMemberId(obj.getJSONObject("response").optString("memberId"));
        user.setName(obj.getJSONObject("response").optString("firstName"));
        user.setLastName(obj.getJSONObject("response").optString("lastName"));
        user.setMail(obj.getJSONObject("response").optString("email"));
        user.setId(obj.getJSONObject("response").optString("id"));
        user.setRefererShortUrl(obj.getJSONObject("response").optString("refererShortUrl"));
        // optJSONObject gives null when an address is absent, and the address parsers then return
        // an empty Address instead of failing.
        user.setBillingAddress(parseBillingAddress(obj.getJSONObject("response").optJSONObject("billingAddress")));
        user.setShippingAddress(parseShippingAddress(obj.getJSONObject("response").optJSONObject("shippingAddress")));

        user.setLastBuyDate(obj.optString("lastBuyDate"));
        sendTimingGA(requestDate, "login", params.toString());
        return user;
    }

    /**
     * Fills an Address from billing keys; address mirrors the street. A null object makes the
     * first optString throw NullPointerException into the catch, so an empty Address is returned.
     */
    private Address parseBillingAddress(JSONObject response) {
        Address address = new Address();
        try {
            address.setName(response.optString("billingSocial"));
            address.setPhone(response.optString("billingAddressPhone"));
            address.setStreet(response.optString("billingAddressStreet"));
            address.setAddress(address.getStreet());
            address.setCity(response.optString("billingAddressCity"));
            address.setAdditional(response.optString("billingAddressAdditional"));
            address.setState(response.optString("billingAddressState"));
            address.setPersonalId(response.optString("billingAddressPersonalId"));
            address.setPostCode(response.optString("billingAddressPostalCode"));
            address.setDoor(response.optString("billingAddressDoor"));
            address.setFloor(response.optString("billingAddressFloor"));
            address.setNoResident(response.optString("noResident"));
            address.setNumber(response.optString("billingAddressNumber"));
        } catch (Exception e) {

        }
        return address;

    }

    /**
     * Fills an Address from shipping keys; address mirrors the street. A null object yields an
     * empty Address through the catch, as in the billing parser.
     */
    private Address parseShippingAddress(JSONObject response) {
        Address address = new Address();

        try {
            address.setName(response.optString("shippingName"));
            address.setLastName(response.optString("shippingSurnames"));
            address.setStreet(response.optString("shippingAddressStreet"));
            address.setAddress(address.getStreet());
            address.setPhone(response.optString("shippingAddressPhone"));
            address.setNumber(response.optString("shippingAddressNumber"));
            address.setDoor(response.optString("shippingAddressDoor"));
            address.setFloor(response.optString("shippingAddressFloor"));
            address.setAdditional(response.optString("shippingAddressAditional"));
            address.setCity(response.optString("shippingAddressCity"));
            address.setState(response.optString("shippingAddressState"));
            address.setPostCode(response.optString("shippingAddressPostalCode"));
            address.setCountry(response.optString("shippingAddressCountry"));
            // Province and state both come from shippingAddressState, and mobile comes from
            // shippingAddressFree1.
            address.setProvince(response.optString("shippingAddressState"));
            address.setMobile(response.optString("shippingAddressFree1"));
            address.setPersonalId(response.optString("shippingAddressPersonalId"));
        } catch (Exception e) {

        }
        return address;

    }

    /**
     * Sends a support message to sendSupportMail and adds memberId only when a user is logged in.
     * It returns the marker text "succes" on success and null otherwise.
     */
    public String contacto(String email, String missatge, Context ctx) throws NetworkException, GrpApiException {
        Date requestDate = new Date();

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("from", email));

        nameValuePairs.add(new BasicNameValuePair("websiteId", ctx.getResources().getInteger(R.integer.website_id)
                + ""));
        nameValuePairs.add(new BasicNameValuePair("app", "Android_App"));
        nameValuePairs.add(new BasicNameValuePair("text", missatge));
        if (AppConfig.getInstance().getUser() != null) {
            nameValuePairs.add(new BasicNameValuePair("memberId", AppConfig.getInstance().getUser().getMemberId()));
        }
        String response = webService("sendSupportMail", nameValuePairs, WSManager.TYPE_POST, ctx);
        sendTimingGA(requestDate, "sendSupportMail", nameValuePairs.toString());
        if (checkQuery(response)) {
            // Callers compare against this exact marker, spelled "succes"; newPassword returns the
            // same text.
            return "succes";
        } else {
            return null;
        }
    }

    /**
     * Asks the API to send a new password for the email on this website; it returns "succes" or
     * null like contacto.
     */
    public String newPassword(String email, Context ctx) throws ClientProtocolException, IOException, JSONException,
            GrpApiException, NetworkException {
        Date requestDate = new Date();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("email", email));
        nameValuePairs.add(new BasicNameValuePair("websiteId", ctx.getResources().getInteger(R.integer.website_id)
                + ""));
        String response = webService("sendNewPassword", nameValuePairs, WSManager.TYPE_POST, ctx);
        if (checkQuery(response)) {
            sendTimingGA(requestDate, "sendNewPassword", nameValuePairs.toString());
            return "succes";
        } else {
            return null;
        }
    }

    /**
     * Returns the sponsor link from response.sponsorlink. A user must be logged in, since
     * getUser() is read before the try.
     */
    public String getLinkMGM(Context ctx) throws JSONException, GrpApiException {
        Date requestDate = new Date();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("memberId", AppConfig.getInstance().getUser().getMemberId()));
        String response;
        // Any failure of the request, NetworkException included, is printed and returns null; a
        // reply whose status is not success returns "" instead.
        try {
            response = webService("getSponsorLink", nameValuePairs, WSManager.TYPE_POST, ctx);
            sendTimingGA(requestDate, "getSponsorLink", nameValuePairs.toString());
        } catch (Exception eio) {
            eio.printStackTrace();
            return null;
        }
        if (checkQuery(response)) {
            JSONObject jObject = new JSONObject(response);
            return jObject.getJSONObject("response").getString("sponsorlink");
        } else {
            return "";
        }

    }

    /**
     * Turns a getCustomerCoupons reply into Coupons sorted by ValesComparator. It returns null
     * when checkQuery throws or gives false, and an empty list when response is not a JSON array.
     * Otherwise it returns the coupons parsed before any failure.
     */
    private ArrayList<Coupon> parseVales(String response) {

        Coupon vale;

        ArrayList<Coupon> vales = null;
        boolean valid;
        // Unlike the other callers, this method catches GrpApiException from checkQuery, so a
        // failed status turns into a null result instead of an exception.
        try {
            valid = checkQuery(response);
        } catch (Exception e) {
            return null;
        }
        if (valid) {
            JSONObject element = null;
            try {

                element = new JSONObject(response);
                JSONArray elements;
                vales = new ArrayList<>();
                try {
                    elements = new JSONArray(element.getString("response"));
                } catch (Exception e) {
                    return vales;
                }
                try {

                    if (elements.length() == 0) {
                        vales = new ArrayList<>();

                    }
                    vales = new ArrayList<>(elements.length());

                    // A coupon that throws, for example one without couponState, ends the loop.
                    // The sort sits in the same try and is skipped too, so the partial list is
                    // returned unsorted.
                    for (int i = 0; i < elements.length(); i++) {
                        vale = new Coupon();

                        vale.setProductId(elements.getJSONObject(i).optString("productId"));
                        vale.setCouponCode(elements.getJSONObject(i).optString("couponCode"));

                        try {

                            // Actions map each label to its url; when a label repeats, the last
                            // url wins.
                            JSONArray actions = elements.getJSONObject(i).getJSONArray("actions");

                            if (actions != null && actions.length() > 0) {

                                HashMap<String, String> actionsArr = new HashMap<String, String>();

                                for (int z = 0; z < actions.length(); z++) {
                                    String label = actions.getJSONObject(z).getString("label");
                                    String url = actions.getJSONObject(z).getString("url");
                                    actionsArr.put(label, url);
                                }
                                vale.setActions(actionsArr);
                                Log.e("GRP", "" + actionsArr.size());

                            }
                        } catch (JSONException e) {
                            // Missing or malformed actions give an empty map. An empty array
                            // leaves the actions unset.
                            vale.setActions(new HashMap<String, String>(0));

                        }
                        try {
                            vale.setAllowRedemption(elements.getJSONObject(i).optString("allowRedemption"));
                            vale.setShowCuponDates(elements.getJSONObject(i).optString("showCouponDates"));
                        } catch (Exception e) {

                        }
                        vale.setMainCategory(elements.getJSONObject(i).optString("mainCategory"));
                        vale.setInstructionsIdPool(elements.getJSONObject(i).optString("productInstructionsIdpool"));
                        vale.setProductUrl(elements.getJSONObject(i).optString("productUrl"));
                        vale.setIsmultiproduct(elements.getJSONObject(i).optBoolean("isMultiproduct"));
                        vale.setTitle(elements.getJSONObject(i).optString("productShortTitle"));
                        vale.setParentShortTitle(elements.getJSONObject(i).optString("campaignShortTitle"));
                        vale.setOrderState(elements.getJSONObject(i).optString("orderState"));

                        // shippingPrice is set only when the key is present.
                        if (elements.getJSONObject(i).has("shippingPrice")) {
                            vale.setShippingPrice(elements.getJSONObject(i).optString("shippingPrice"));
                        }
                        vale.setLocalizable(elements.getJSONObject(i).optString("isLocalizable"));
                        vale.setCouponForEmail(elements.getJSONObject(i).optString("couponForName"));
                        // couponState, and further down couponEndDate and couponStartDate, use
                        // getString and are required for every coupon.
                        vale.setCouponState(elements.getJSONObject(i).getString("couponState"));
                        vale.setImageUrl(elements.getJSONObject(i).optString("productImagenUrl"));

                        // Each location needs address and numeric latitude and longitude; the list
                        // is set only when productLocation exists.
                        if (elements.getJSONObject(i).has("productLocation")) {
                            JSONArray locations = elements.getJSONObject(i).getJSONArray("productLocation");
                            ArrayList<Loc> locats = new ArrayList<Loc>();
                            for (int j = 0; j < locations.length(); j++) {
                                JSONObject locs = locations.getJSONObject(j);
                                Loc loc = new Loc();
                                loc.setAddress(locs.getString("address"));
                                loc.setLatitude(locs.getDouble("latitude"));
                                loc.setLongitude(locs.getDouble("longitude"));
                                locats.add(loc);
                            }
                            vale.setCuponLocations(locats);
                        }

                        vale.setBarCode(elements.getJSONObject(i).optString("couponBarCode"));
                        vale.setUrlPdf(elements.getJSONObject(i).optString("couponPdfUrl"));
                        vale.setShortDescription(elements.getJSONObject(i).optString("productShortDescription"));
                        String endDateString = elements.getJSONObject(i).getString("couponEndDate");
                        String startDateString = elements.getJSONObject(i).getString("couponStartDate");
                        vale.setOrderId(elements.getJSONObject(i).optString("orderIncrementId"));
                        vale.setFeatured(elements.getJSONObject(i).optString("productFeatured"));
                        vale.setStoreId(elements.getJSONObject(i).optString("orderStoreId"));
                        // Dates are parsed as yyyy-MM-dd; an unparsable value leaves that date
                        // unset but keeps the coupon.
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        Date endDate;
                        try {
                            endDate = df.parse(endDateString);
                            vale.setEndDate(endDate);
                        } catch (ParseException p) {

                        } catch (java.text.ParseException e) {
                        }

                        try {
                            Date startDate = df.parse(startDateString);
                            vale.setStartDate(startDate);
                        } catch (ParseException p) {

                        } catch (java.text.ParseException e) {
                        }
                        vale.setCondiciones(elements.getJSONObject(i).optString("productTerms"));
                        vale.setIdPool(elements.getJSONObject(i).optString("couponIdPool"));
                        vale.setCreatedOn(elements.getJSONObject(i).optString("createdOn"));
                        vale.setGift(elements.getJSONObject(i).optBoolean("couponIsGift", false));
                        vales.add(vale);
                    }

                    // Sorting needs the createdOn text on every coupon, and an endDate on coupons
                    // created the same day.
                    Collections.sort(vales, new ValesComparator());

                } catch (Exception e) {

                }

            } catch (Exception e) {

            }
        }

        return vales;
    }

    /**
     * Orders coupons by creation day, newest first, and coupons created on the same day by end
     * date, earliest first. Example: coupons created on days 10 and 12 of the same month put the
     * day-12 one first.
     */
    public class ValesComparator implements Comparator<Coupon> {

        @Override
        public int compare(Coupon lhs, Coupon rhs) {
            // Both dates start as the current time and stay so if parsing fails. An unparsable
            // createdOn therefore sorts like a coupon created now, which puts it first.
            Date d1 = new Date();
            Date d2 = new Date();
            SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyy-MM-dd");
            String strFecha = lhs.getCreatedOn();
            String strFecha2 = rhs.getCreatedOn();

            try {
                d1 = formatoDelTexto.parse(strFecha);
                d2 = formatoDelTexto.parse(strFecha2);
            } catch (ParseException ex) {
                ex.printStackTrace();
            } catch (java.text.ParseException e) {
                e.printStackTrace();
            }
            // Dates are compared at day precision, since the pattern has no time part. An equal
            // day falls through to the end dates, which must both be set.
            if (d2.equals(d1)) {
                Date endDate = lhs.getEndDate();
                Date endDate2 = rhs.getEndDate();
                return endDate.compareTo(endDate2);
            } else {
                // The arguments are swapped in this comparison, which puts the newest creation day
                // first.
                return d2.compareTo(d1);

            }
        }

    }

    /**
     * Fetches the member's coupons filtered by state and expiry and returns them parsed and
     * sorted. NetworkException propagates, while an API failure gives null through parseVales.
     */
    public ArrayList<Coupon> getVales(Context ctx, String status, Boolean expired)
            throws ClientProtocolException, IOException, JSONException, NetworkException, GrpApiException {
        Date requestDate = new Date();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("memberId", AppConfig.getInstance().getUser().getMemberId()));
        // status is wrapped in brackets, so "1,2" becomes "[1,2]". The TYPE_POST_WITH_JSON
        // unescaping then removes the quotes and sends "filterByCouponState":[1,2] as a real
        // array.
        nameValuePairs.add(new BasicNameValuePair("filterByCouponState", "[" + status + "]"));
        // expired true or false is sent as that word, and null sends "all".
        if (expired != null) {
            nameValuePairs.add(new BasicNameValuePair("expired", expired ? "true" : "false"));
        } else {
            nameValuePairs.add(new BasicNameValuePair("expired", "all"));
        }

        // A failed status throws from parseVales' checkQuery, but parseVales catches it and
        // returns null.
        String response = webService("getCustomerCoupons", nameValuePairs, WSManager.TYPE_POST_WITH_JSON, ctx);
        sendTimingGA(requestDate, "getCustomerCoupons", nameValuePairs.toString());
        return parseVales(response);

    }

    /**
     * Validates a purchase before checkout. On success it returns the raw reply. For a status
     * other than success or failed, it shows the reply through AppConfig.showError and returns
     * null. A failed status throws GrpApiException from checkQuery before any error is shown.
     */
    public String preCheckOutValidation(Deal deal, String method, Voucher id_cheque, String codeCity, Context ctx,
                                        String promocode) throws ClientProtocolException, IOException, JSONException, NetworkException,
            GrpApiException {

        Date requestDate = new Date();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // A logged-in user with a cart is required; getUser() and getMiCarro() are dereferenced
        // throughout.
        nameValuePairs.add(new BasicNameValuePair("memberId", AppConfig.getInstance().getUser().getMemberId()));
        nameValuePairs.add(new BasicNameValuePair("storeId", deal.getOriginalStoreId()));
        nameValuePairs.add(new BasicNameValuePair("paymentMethodId", method));
        nameValuePairs.add(new BasicNameValuePair("productId", deal.getProductId()));
        nameValuePairs.add(new BasicNameValuePair("amount", Integer.toString(AppConfig.getInstance().getUser()
                .getMiCarro().getQuantity())));

        if (id_cheque != null) {
            nameValuePairs.add(new BasicNameValuePair("selectedVoucherId", id_cheque.getId()));
        }
        if (promocode != null) {
            nameValuePairs.add(new BasicNameValuePair("promocode", promocode));

        }
        // shippingStore=1 is sent only when in-store pickup is chosen.
        if (AppConfig.getInstance().getUser().getMiCarro().getRecogidaEnTienda()) {
            nameValuePairs.add(new BasicNameValuePair("shippingStore", "1"));
        }
        // province can be added up to twice: from the shipping address, or from the billing
        // address when there is no shipping address, and again from a travel address. Pairs become
        // keys of one JSON object, so the travel address's province wins when present.
        if (AppConfig.getInstance().getUser().getMiCarro().getShippingAdress() != null) {
            nameValuePairs.add(new BasicNameValuePair("province", AppConfig.getInstance().getUser().getMiCarro()
                    .getShippingAdress().getProvince()));
        }

        if (AppConfig.getInstance().getUser().getMiCarro().getShippingAdress() == null
                && AppConfig.getInstance().getUser().getMiCarro().getBillingAddress() != null) {
            nameValuePairs.add(new BasicNameValuePair("province", AppConfig.getInstance().getUser().getMiCarro()
                    .getBillingAddress().getProvince()));
        }
        if (AppConfig.getInstance().getUser().getMiCarro().getTravelAddress() != null) {
            nameValuePairs.add(new BasicNameValuePair("province", AppConfig.getInstance().getUser().getMiCarro()
                    .getTravelAddress().getProvince()));
        }

        // Selected definitions become option1, option2, and so on, keyed by 1-based position. Two
        // selections titled Red and XL give {"option1":"Red","option2":"XL"}. The unescaping step
        // then sends this as a nested object.
        if ((deal.getSelectedDefinitions() != null) && (deal.getSelectedDefinitions().size() > 0)) {
            JSONObject optionObject = new JSONObject();
            for (int i = 1; i <= deal.getSelectedDefinitions().size(); i++) {

                optionObject.put("option" + i, deal.getSelectedDefinitions().get(i - 1).getTitle());
            }
            // getBytes() uses the platform default charset and the decode uses UTF-8; on Android
            // the default is UTF-8, so the text comes back unchanged.
            String s = new String(optionObject.toString().getBytes(), "UTF-8");
            nameValuePairs.add(new BasicNameValuePair("multioptionsSelection", s));
        }

        String response = webService("preCheckoutValidation", nameValuePairs,
                WSManager.TYPE_POST_WITH_JSON, ctx);
        sendTimingGA(requestDate, "preCheckoutValidation", nameValuePairs.toString());
        // The success branch is empty on purpose, so response is returned as it is.
        if (checkQuery(response)) {

        } else {
            AppConfig.getInstance().showError(ctx, response);
            response = null;
        }

        return response;
    }

    /**
     * Variant of the pre-checkout check for shipping. The payment method comes from a resource,
     * and the province is passed in. It returns the raw reply on success and null after showError
     * otherwise.
     */
    public String preCheckOutValidationEnvios(Deal deal, Voucher id_cheque, Context ctx, String province)
            throws ClientProtocolException, IOException, JSONException, NetworkException, GrpApiException {

        Date requestDate = new Date();

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("memberId", AppConfig.getInstance().getUser().getMemberId()));
        nameValuePairs.add(new BasicNameValuePair("storeId", deal.getOriginalStoreId()));
        nameValuePairs.add(new BasicNameValuePair("productId", deal.getProductId()));
        nameValuePairs.add(new BasicNameValuePair("amount", Integer.toString(AppConfig.getInstance().getUser()
                .getMiCarro().getQuantity())));
        // The payment method id is the build's configured payment_method resource, not a caller
        // argument.
        nameValuePairs.add(new BasicNameValuePair("paymentMethodId", ctx.getResources().getString(
                R.string.payment_method)));
        if (id_cheque != null) {
            nameValuePairs.add(new BasicNameValuePair("selectedVoucherId", id_cheque.getId()));
        }
        if (AppConfig.getInstance().getUser().getMiCarro().getRecogidaEnTienda()) {
            nameValuePairs.add(new BasicNameValuePair("shippingStore", "1"));
        }
        // The province is always sent, even when null or empty.
        nameValuePairs.add(new BasicNameValuePair("province", province));

        if ((deal.getSelectedDefinitions() != null) && (deal.getSelectedDefinitions().size() > 0)) {
            JSONObject optionObject = new JSONObject();
            for (int i = 1; i <= deal.getSelectedDefinitions().size(); i++) {
                optionObject.put("option" + i, deal.getSelectedDefinitions().get(i - 1).getTitle());
            }
            String s = new String(optionObject.toString().getBytes(), "UTF-8");
            nameValuePairs.add(new BasicNameValuePair("multioptionsSelection", s));

            nameValuePairs.add(new BasicNameValuePair("multioptionsSelection", s));

        }
        String response = webService("preCheckoutValidation", nameValuePairs,
                WSManager.TYPE_POST_WITH_JSON, ctx);
        // Unlike preCheckOutValidation, the timing call runs only on success.
        if (checkQuery(response)) {
            sendTimingGA(requestDate, "preCheckoutValidation", nameValuePairs.toString());
        } else {
            AppConfig.getInstance().showError(ctx, response);
            response = null;
        }

        return response;
    }

    /**
     * Builds the JSON text sent as userTracking by the checkout calls. It holds referer-url,
     * user-agent, a fixed app version text and the advertising id. Any JSONException is printed,
     * and the fields added before it are still returned.
     */
    public String getTrackUser(Context ctx) {
        JSONObject objectTrack = new JSONObject();
        try {
            // The plain referral URL is written first, and the time-stamped form below replaces it
            // under the same key.
            if (!(referalUrl == null || referalUrl.equalsIgnoreCase(""))) {
                objectTrack.put("referer-url", referalUrl);
            }
            if (timeStampDateReferalUrl != 0) {
                long now = System.currentTimeMillis();
                // difference in minutes
                int diferenceminutes = (int) (((now - timeStampDateReferalUrl) / 1000) / 60);
                // Minutes are computed with integer division, so 59 min 59 s counts as 59 and
                // qualifies, while 61 minutes does not. A recorded time in the future gives a
                // negative difference, which also qualifies.
                if (diferenceminutes <= 60) {
                    Timestamp stamp = new Timestamp(timeStampDateReferalUrl);
                    java.util.Date date = new java.util.Date(stamp.getTime());
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    String fecha = sdf.format(date);
                    objectTrack.put("referer-url", referalUrl + "?ts=" + fecha);
                }

            }

            // user-agent is the device name from getDeviceName, not an HTTP user-agent string.
            objectTrack.put("user-agent", getDeviceName());

            objectTrack.put("appversion", "android-7.1.6-716");
            // getAdvertisingIdInfo blocks, so this method must run off the main thread. When Play
            // services is missing or fails, deviceId is left out.
            try {
                objectTrack.put("deviceId", AdvertisingIdClient.getAdvertisingIdInfo(ctx).getId());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return objectTrack.toString();

    }

    /**
     * Builds a readable device name without repeating the maker. Manufacturer "acme" with model
     * "X1" gives "Acme X1", and model "acme X1" gives "Acme X1" too.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive, so "Acme" and "acme X1" are treated as different and give
        // "Acme acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest as it is; null or empty gives "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Checkout for serviticket deals. It uses the current store, falls back to amount "1" when the
     * cart quantity cannot be read, and on success saves the returned id_pools and instructions in
     * AppConfig. It returns instructions_idpool ("" if absent), or null when the status is not
     * success.
     */
    public String checkoutServiticket(Deal deal, String method, Context ctx) throws JSONException,
            UnsupportedEncodingException, NetworkException, GrpApiException {
        Date requestDate = new Date();

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("memberId", AppConfig.getInstance().getUser().getMemberId()));
        // storeId is the current store here, unlike checkOut, which may pick one of the deal's own
        // stores.
        nameValuePairs.add(new BasicNameValuePair("storeId", AppConfig.getInstance().getCurrentStore(ctx).getStoreId()));
        nameValuePairs.add(new BasicNameValuePair("paymentMethodId", method));
        nameValuePairs.add(new BasicNameValuePair("userTracking", getTrackUser(ctx)));
        nameValuePairs.add(new BasicNameValuePair("productId", deal.getProductId()));
        // If the cart or its quantity cannot be read, amount falls back to "1" instead of failing.
        try {
            nameValuePairs.add(new BasicNameValuePair("amount", Integer.toString(AppConfig.getInstance().getUser()
                    .getMiCarro().getQuantity())));
        } catch (Exception e) {
            nameValuePairs.add(new BasicNameValuePair("amount", "1"));
        }
        nameValuePairs.add(new BasicNameValuePair("marketingCode", ctx.getResources().getString(R.string.mktc)));

        // Option selections are encoded as in preCheckOutValidation.
        if ((deal.getSelectedDefinitions() != null) && (deal.getSelectedDefinitions().size() > 0)) {
            JSONObject optionObject = new JSONObject();
            for (int i = 1; i <= deal.getSelectedDefinitions().size(); i++) {
                optionObject.put("option" + i, deal.getSelectedDefinitions().get(i - 1).getTitle());
            }
            String s = new String(optionObject.toString().getBytes(), "UTF-8");
            nameValuePairs.add(new BasicNameValuePair("multioptionsSelection", s));

        }
        String response = webService("checkout", nameValuePairs, WSManager.TYPE_POST_WITH_JSON, ctx);
        if (checkQuery(response)) {
            sendTimingGA(requestDate, "checkout", nameValuePairs.toString());
            JSONObject response_checkout = null;
            response_checkout = new JSONObject(response);
            JSONObject objectresp = response_checkout.getJSONObject("response");
            // id_pools, when present, replace the pool list and instructions held in AppConfig;
            // when absent, the earlier values stay.
            if (objectresp.has("id_pools")) {
                ArrayList<String> idpools = new ArrayList<String>();

                JSONArray ids = objectresp.getJSONArray("id_pools");
                for (int i = 0; i < ids.length(); i++) {
                    idpools.add(ids.getString(i));

                }
                AppConfig.getInstance().setIdPools(idpools);
                AppConfig.getInstance().setInstructionIdPool(objectresp.optString("instructions_idpool"));
            }

            // Returns the instructions text, or "" when the reply has none.
            return objectresp.optString("instructions_idpool");
        } else {
            return null;
        }

    }

    /**
     * Checkout that sends no card data. Address, voucher and promocode fields come from the cart
     * inside one try, so a failure part-way drops the remaining optional fields but still sends
     * the order. It returns the order's incrementId ("" if absent), or null when the status is not
     * success.
     */
    public String checkOutFree(Deal deal, String method, Context ctx)
            throws ClientProtocolException, IOException, JSONException, NetworkException, GrpApiException {

        Date requestDate = new Date();

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("memberId", AppConfig.getInstance().getUser().getMemberId()));
        nameValuePairs.add(new BasicNameValuePair("storeId", AppConfig.getInstance().getCurrentStore(ctx).getStoreId()));
        nameValuePairs.add(new BasicNameValuePair("paymentMethodId", method));
        nameValuePairs.add(new BasicNameValuePair("userTracking", getTrackUser(ctx)));
        nameValuePairs.add(new BasicNameValuePair("productId", deal.getProductId()));
        // The device address from getIPAddress is included, or "" when none is found.
        nameValuePairs.add(new BasicNameValuePair("ip", getIPAddress()));

        try {
            nameValuePairs.add(new BasicNameValuePair("amount", Integer.toString(AppConfig.getInstance().getUser()
                    .getMiCarro().getQuantity())));
        } catch (Exception e) {
            nameValuePairs.add(new BasicNameValuePair("amount", "1"));
        }
        nameValuePairs.add(new BasicNameValuePair("marketingCode", ctx.getResources().getString(R.string.mktc)));
        try {

            if (AppConfig.getInstance().getUser().getMiCarro().getRecogidaEnTienda()) {
                nameValuePairs.add(new BasicNameValuePair("shippingStore", "1"));
            }

            // A travel address goes out under the shippingAddress name. When a shipping address
            // also exists, its pair comes later and, as one JSON key, replaces the travel one.
            if (AppConfig.getInstance().getUser().getMiCarro().getTravelAddress() != null) {
                JSONObject extraFormObject = new JSONObject();
                extraFormObject.put("name", AppConfig.getInstance().getUser().getMiCarro().getTravelAddress().getName());
                extraFormObject.put("surnames", AppConfig.getInstance().getUser().getMiCarro().getTravelAddress()
                        .getLastName());
                extraFormObject.put("phone", AppConfig.getInstance().getUser().getMiCarro().getTravelAddress()
                        .getPhone());
                extraFormObject.put("free1", AppConfig.getInstance().getUser().getMiCarro().getTravelAddress()
                        .getMobile());

                // The travel form sends only name, surnames, phone and free1, with free1 taken
                // from the mobile field.
                nameValuePairs.add(new BasicNameValuePair("shippingAddress", extraFormObject.toString()));
            }

            // The shipping address goes as a JSON text, which the unescaping turns into a nested
            // object. rememberShipping is "1" or "0" according to the cart.
            if (AppConfig.getInstance().getUser().getMiCarro().getShippingAdress() != null) {
                JSONObject shippingAdress = new JSONObject();
                shippingAdress.put("name", AppConfig.getInstance().getUser().getMiCarro().getShippingAdress().getName());
                shippingAdress.put("surnames", AppConfig.getInstance().getUser().getMiCarro().getShippingAdress()
                        .getLastName());
                shippingAdress
                        .put("phone", AppConfig.getInstance().getUser().getMiCarro().getShippingAdress().getPhone());
                shippingAdress.put("address", AppConfig.getInstance().getUser().getMiCarro().getShippingAdress()
                        .getAddress());
                shippingAdress.put("postalCode", AppConfig.getInstance().getUser().getMiCarro().getShippingAdress()
                        .getPostCode());
                shippingAdress
                        .put("city", AppConfig.getInstance().getUser().getMiCarro().getShippingAdress().getCity());
                shippingAdress.put("province",
                        AppConfig.getInstance().getUser().getMiCarro().getShippingAdress().getProvince());
                shippingAdress.put("additionalData", AppConfig.getInstance().getUser().getMiCarro().getShippingAdress()
                        .getAdditional());

                // rememberShipping is sent only together with a shipping address.
                if (AppConfig.getInstance().getUser().getMiCarro().getRememberShipping()) {
                    nameValuePairs.add(new BasicNameValuePair("rememberShipping", "1"));
                } else {
                    nameValuePairs.add(new BasicNameValuePair("rememberShipping", "0"));
                }
                nameValuePairs.add(new BasicNameValuePair("shippingAddress", shippingAdress.toString()));
            }
            // The voucher id is added here and again after the option block. Both pairs carry the
            // same value, and the JSON body keeps one key.
            if (AppConfig.getInstance().getUser().getMiCarro().getCheque() != null) {

                nameValuePairs.add(new BasicNameValuePair("voucherId", AppConfig.getInstance().getUser().getMiCarro()
                        .getCheque().getId()));

            }
            if (AppConfig.getInstance().getUser().getMiCarro().getPromocode() != null) {
                nameValuePairs.add(new BasicNameValuePair("promocode", AppConfig.getInstance().getUser().getMiCarro()
                        .getPromocode().getIdname()));

            }

            if (AppConfig.getInstance().getUser().getMiCarro().getBillingAddress() != null) {
                JSONObject billingAddress = new JSONObject();
                billingAddress.put("name",
                        AppConfig.getInstance().getUser().getMiCarro().getBillingAddress().getName());
                billingAddress.put("personalId", AppConfig.getInstance().getUser().getMiCarro().getBillingAddress()
                        .getPersonalId());
                billingAddress.put("address",
                        AppConfig.getInstance().getUser().getMiCarro().getBillingAddress().getAddress());
                billingAddress.put("postalCode",
                        AppConfig.getInstance().getUser().getMiCarro().getBillingAddress().getPostCode());
                billingAddress.put("province",
                        AppConfig.getInstance().getUser().getMiCarro().getBillingAddress().getProvince());
                billingAddress.put("city", AppConfig.getInstance().getUser().getMiCarro().getBillingAddress().getCity());

                // noResident is added as "1" only for non-residents; residents send no such field.
                if (!AppConfig.getInstance().getUser().getMiCarro().getResidente()) {
                    billingAddress.put("noResident", "1");
                }
                if (AppConfig.getInstance().getUser().getMiCarro().getRememberBilling()) {
                    nameValuePairs.add(new BasicNameValuePair("rememberBilling", "1"));
                } else {
                    nameValuePairs.add(new BasicNameValuePair("rememberBilling", "0"));
                }
                nameValuePairs.add(new BasicNameValuePair("billingAddress", billingAddress.toString()));
            }

        } catch (Exception e) {

        }
        if ((deal.getSelectedDefinitions() != null) && (deal.getSelectedDefinitions().size() > 0)) {
            JSONObject optionObject = new JSONObject();
            for (int i = 1; i <= deal.getSelectedDefinitions().size(); i++) {
                optionObject.put("option" + i, deal.getSelectedDefinitions().get(i - 1).getTitle());
            }
            String s = new String(optionObject.toString().getBytes(), "UTF-8");
            nameValuePairs.add(new BasicNameValuePair("multioptionsSelection", s));

        }
        // The insurance id is sent only when it is neither null nor the text "null" nor empty, in
        // any letter case. Failures here are ignored as above.
        try {
            if (AppConfig.getInstance().getUser().getMiCarro().getCheque() != null) {
                nameValuePairs.add(new BasicNameValuePair("voucherId", AppConfig.getInstance().getUser().getMiCarro()
                        .getCheque().getId()));
            }
            if (AppConfig.getInstance().getUser().getMiCarro().getInsuranceId() != null) {
                if (!(AppConfig.getInstance().getUser().getMiCarro().getInsuranceId().equalsIgnoreCase("null") || AppConfig
                        .getInstance().getUser().getMiCarro().getInsuranceId().equalsIgnoreCase(""))) {
                    nameValuePairs.add(new BasicNameValuePair("insuranceSelection", AppConfig.getInstance().getUser()
                            .getMiCarro().getInsuranceId()));
                }
            }
        } catch (Exception e) {

        }

        // The body is built from all the pairs collected above; a NetworkException or
        // GrpApiException from this call propagates.
        String response = webService("checkout", nameValuePairs, WSManager.TYPE_POST_WITH_JSON, ctx);

        if (checkQuery(response)) {
            sendTimingGA(requestDate, "checkout", nameValuePairs.toString());
            JSONObject response_checkout = null;
            response_checkout = new JSONObject(response);
            JSONObject objectresp = response_checkout.getJSONObject("response");
            if (objectresp.has("id_pools")) {
                ArrayList<String> idpools = new ArrayList<String>();

                JSONArray ids = objectresp.getJSONArray("id_pools");
                for (int i = 0; i < ids.length(); i++) {
                    idpools.add(ids.getString(i));

                }
                AppConfig.getInstance().setIdPools(idpools);
                AppConfig.getInstance().setInstructionIdPool(objectresp.optString("instructions_idpool"));
            }

            // Returns the order id, or "" when the reply has none.
            return objectresp.optString("incrementId");
        } else {
            return null;
        }

    }

    /**
     * Card checkout: sends cart, address and option data plus the card fields, and returns the
     * order's incrementId, or null when the status is not success. A logged-in user with a cart is
     * required.
     */
    public String checkOut(Deal deal, String method, String id_cheque, String promocode, String codeCity,
                           Context ctx, String cc_number, String cc_cid, String cc_exp_month, String cc_exp_year,
                           String save_card, String token)
            throws ClientProtocolException, IOException, JSONException, NetworkException, GrpApiException {

        // storeId is the current store unless the deal's stores list leaves it out, in which case
        // the first listed store is used. For example, stores "3,7" with current store 5 send 3,
        // with current store 7 send 7, and an empty or null list sends the current store.
        String productStoreId = "";
        String productStores = deal.getAllStores();
        if ((productStores != null && !productStores.equals("")
                && !Arrays.asList(productStores.split(",")).contains(AppConfig.getInstance().getCurrentStore(ctx).getStoreId()))) {
            productStoreId = productStores.split(",")[0];
        } else {
            productStoreId = AppConfig.getInstance().getCurrentStore(ctx).getStoreId();
        }

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        Date requestDate = new Date();
        nameValuePairs.add(new BasicNameValuePair("memberId", AppConfig.getInstance().getUser().getMemberId()));
        nameValuePairs.add(new BasicNameValuePair("storeId", productStoreId));
        nameValuePairs.add(new BasicNameValuePair("paymentMethodId", method));
        nameValuePairs.add(new BasicNameValuePair("productId", deal.getProductId()));
        nameValuePairs.add(new BasicNameValuePair("amount", Integer.toString(AppConfig.getInstance().getUser()
                .getMiCarro().getQuantity())));
        nameValuePairs.add(new BasicNameValuePair("marketingCode", ctx.getResources().getString(R.string.mktc)));
        // The tracking data is built by getTrackUser, which fetches the advertising id, so this
        // method must also run off the main thread.
        nameValuePairs.add(new BasicNameValuePair("userTracking", getTrackUser(ctx)));

        if (AppConfig.getInstance().getUser().getMiCarro().getRecogidaEnTienda()) {
            nameValuePairs.add(new BasicNameValuePair("shippingStore", "1"));
        }

        // As in checkOutFree, a travel address and a shipping address both go under
        // shippingAddress, and the shipping one, added later, wins in the JSON body.
        if (AppConfig.getInstance().getUser().getMiCarro().getTravelAddress() != null) {
            JSONObject extraFormObject = new JSONObject();
            extraFormObject.put("name", AppConfig.getInstance().getUser().getMiCarro().getTravelAddress().getName());
            extraFormObject.put("surnames", AppConfig.getInstance().getUser().getMiCarro().getTravelAddress()
                    .getLastName());
            extraFormObject.put("phone", AppConfig.getInstance().getUser().getMiCarro().getTravelAddress().getPhone());
            extraFormObject.put("free1", AppConfig.getInstance().getUser().getMiCarro().getTravelAddress().getMobile());
            nameValuePairs.add(new BasicNameValuePair("shippingAddress", extraFormObject.toString()));
        }

        // Shipping fields are read from the cart on every line, so the cart must not change while
        // this method runs.
        if (AppConfig.getInstance().getUser().getMiCarro().getShippingAdress() != null) {
            JSONObject shippingAdress = new JSONObject();
            shippingAdress.put("name", AppConfig.getInstance().getUser().getMiCarro().getShippingAdress().getName());
            shippingAdress.put("surnames", AppConfig.getInstance().getUser().getMiCarro().getShippingAdress()
                    .getLastName());
            shippingAdress.put("phone", AppConfig.getInstance().getUser().getMiCarro().getShippingAdress().getPhone());
            shippingAdress
                    .put("address", AppConfig.getInstance().getUser().getMiCarro().getShippingAdress().getAddress());
            shippingAdress.put("postalCode", AppConfig.getInstance().getUser().getMiCarro().getShippingAdress()
                    .getPostCode());
            shippingAdress.put("city", AppConfig.getInstance().getUser().getMiCarro().getShippingAdress().getCity());
            shippingAdress.put("province", AppConfig.getInstance().getUser().getMiCarro().getShippingAdress()
                    .getProvince());
            shippingAdress.put("additionalData", AppConfig.getInstance().getUser().getMiCarro().getShippingAdress()
                    .getAdditional());

            if (AppConfig.getInstance().getUser().getMiCarro().getRememberShipping()) {
                nameValuePairs.add(new BasicNameValuePair("rememberShipping", "1"));
            } else {
                nameValuePairs.add(new BasicNameValuePair("rememberShipping", "0"));
            }

            nameValuePairs.add(new BasicNameValuePair("shippingAddress", shippingAdress.toString()));
        }

        if (AppConfig.getInstance().getUser().getMiCarro().getBillingAddress() != null) {
            JSONObject billingAddress = new JSONObject();
            billingAddress.put("name", AppConfig.getInstance().getUser().getMiCarro().getBillingAddress().getName());
            billingAddress.put("personalId", AppConfig.getInstance().getUser().getMiCarro().getBillingAddress()
                    .getPersonalId());
            billingAddress
                    .put("address", AppConfig.getInstance().getUser().getMiCarro().getBillingAddress().getAddress());
            billingAddress.put("postalCode", AppConfig.getInstance().getUser().getMiCarro().getBillingAddress()
                    .getPostCode());
            billingAddress.put("province", AppConfig.getInstance().getUser().getMiCarro().getBillingAddress()
                    .getProvince());
            billingAddress.put("city", AppConfig.getInstance().getUser().getMiCarro().getBillingAddress().getCity());

            // noResident is added as "1" only for non-residents.
            if (!AppConfig.getInstance().getUser().getMiCarro().getResidente()) {
                billingAddress.put("noResident", "1");
            }
            nameValuePairs.add(new BasicNameValuePair("billingAddress", billingAddress.toString()));
            if (AppConfig.getInstance().getUser().getMiCarro().getRememberBilling()) {
                nameValuePairs.add(new BasicNameValuePair("rememberBilling", "1"));
            } else {
                nameValuePairs.add(new BasicNameValuePair("rememberBilling", "0"));
            }
        }

        if ((deal.getSelectedDefinitions() != null) && (deal.getSelectedDefinitions().size() > 0)) {
            JSONObject optionObject = new JSONObject();
            for (int i = 1; i <= deal.getSelectedDefinitions().size(); i++) {
                optionObject.put("option" + i, deal.getSelectedDefinitions().get(i - 1).getTitle());
            }
            String s = new String(optionObject.toString().getBytes(), "UTF-8");
            nameValuePairs.add(new BasicNameValuePair("multioptionsSelection", s));
        }

        // Card data goes as one JSON text under paymentData, which the unescaping turns into a
        // nested object. Null card fields are left out, since put with a null value removes the
        // key.
        JSONObject PayMethodobject = new JSONObject();
        PayMethodobject.put("cc_number", cc_number);
        PayMethodobject.put("cc_cid", cc_cid);
        PayMethodobject.put("cc_exp_month", cc_exp_month);
        PayMethodobject.put("cc_exp_year", cc_exp_year);
        PayMethodobject.put("cc_save", save_card);
        // The payment token is added only when non-empty.
        if (!(token == null || token.equals(""))) {
            PayMethodobject.put("cc_paymentToken", token);
        }

        nameValuePairs.add(new BasicNameValuePair("paymentData", PayMethodobject.toString()));

        // province is sent only when codeCity is non-empty.
        if ((codeCity != null) && !codeCity.equals("")) {
            nameValuePairs.add(new BasicNameValuePair("province", codeCity));
        }

        // voucherId and promocode are taken from the arguments here, not from the cart as in
        // checkOutFree.
        if (id_cheque != null) {
            nameValuePairs.add(new BasicNameValuePair("voucherId", id_cheque));
        }

        if ((promocode != null)) {
            nameValuePairs.add(new BasicNameValuePair("promocode", promocode));
        }

        if (AppConfig.getInstance().getUser().getMiCarro().getInsuranceId() != null) {
            if (!(AppConfig.getInstance().getUser().getMiCarro().getInsuranceId().equalsIgnoreCase("null") || AppConfig
                    .getInstance().getUser().getMiCarro().getInsuranceId().equalsIgnoreCase(""))) {
                nameValuePairs.add(new BasicNameValuePair("insuranceSelection", AppConfig.getInstance().getUser()
                        .getMiCarro().getInsuranceId()));
            }
        }

        // A NetworkException or GrpApiException from this call propagates.
        String response = webService("checkout", nameValuePairs, WSManager.TYPE_POST_WITH_JSON, ctx);
        if (checkQuery(response)) {
            System.out.println("respuesta " + response);
            sendTimingGA(requestDate, "checkout", nameValuePairs.toString());
            JSONObject response_checkout = new JSONObject(response);
            JSONObject responseObject = response_checkout.getJSONObject("response");
            // incrementId is required on success; when it is missing, JSONException is thrown.
            return responseObject.getString("incrementId");
        } else {
            return null;
        }

    }

    /**
     * Checkout whose inputs all come from the cart (its deal, pay method, addresses, voucher and
     * promocode) plus the given marketing code. On success the reply is turned by parsePaypal into
     * a URL text; otherwise the raw reply is returned unchanged, not null.
     */
    public String goToPaypalWithAdress(String mktc, Context ctx)
            throws IOException, JSONException, NetworkException, GrpApiException {
        /**
         * Check out
         */

        Date requestDate = new Date();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The cart's deal and pay method must be set, since both are dereferenced.
        nameValuePairs.add(new BasicNameValuePair("memberId", AppConfig.getInstance().getUser().getMemberId()));
        nameValuePairs.add(new BasicNameValuePair("storeId", AppConfig.getInstance().getCurrentStore(ctx).getStoreId()));
        nameValuePairs.add(new BasicNameValuePair("paymentMethodId", AppConfig.getInstance().getUser().getMiCarro()
                .getPayMethod().getId()));
        nameValuePairs.add(new BasicNameValuePair("productId", AppConfig.getInstance().getUser().getMiCarro().getDeal()
                .getProductId()));
        nameValuePairs.add(new BasicNameValuePair("userTracking", getTrackUser(ctx)));

        nameValuePairs.add(new BasicNameValuePair("ip", getIPAddress()));
        nameValuePairs.add(new BasicNameValuePair("amount", Integer.toString(AppConfig.getInstance().getUser()
                .getMiCarro().getQuantity())));

        if (AppConfig.getInstance().getUser().getMiCarro().getRecogidaEnTienda()) {
            nameValuePairs.add(new BasicNameValuePair("shippingStore", "1"));
        }

        // The marketing code is the argument, not the mktc resource used by the other checkouts.
        nameValuePairs.add(new BasicNameValuePair("marketingCode", mktc));

        if (AppConfig.getInstance().getUser().getMiCarro().getInsuranceId() != null) {
            if (!(AppConfig.getInstance().getUser().getMiCarro().getInsuranceId().equalsIgnoreCase("null") || AppConfig
                    .getInstance().getUser().getMiCarro().getInsuranceId().equalsIgnoreCase(""))) {
                nameValuePairs.add(new BasicNameValuePair("insuranceSelection", AppConfig.getInstance().getUser()
                        .getMiCarro().getInsuranceId()));
            }
        }

        if (AppConfig.getInstance().getUser().getMiCarro().getShippingAdress() != null) {
            JSONObject shippingAdress = new JSONObject();
            shippingAdress.put("name", AppConfig.getInstance().getUser().getMiCarro().getShippingAdress().getName());
            shippingAdress.put("surnames", AppConfig.getInstance().getUser().getMiCarro().getShippingAdress()
                    .getLastName());
            shippingAdress.put("phone", AppConfig.getInstance().getUser().getMiCarro().getShippingAdress().getPhone());
            shippingAdress
                    .put("address", AppConfig.getInstance().getUser().getMiCarro().getShippingAdress().getAddress());
            shippingAdress.put("postalCode", AppConfig.getInstance().getUser().getMiCarro().getShippingAdress()
                    .getPostCode());
            shippingAdress.put("city", AppConfig.getInstance().getUser().getMiCarro().getShippingAdress().getCity());
            shippingAdress.put("province", AppConfig.getInstance().getUser().getMiCarro().getShippingAdress()
                    .getProvince());
            shippingAdress.put("additionalData", AppConfig.getInstance().getUser().getMiCarro().getShippingAdress()
                    .getAdditional());

            if (AppConfig.getInstance().getUser().getMiCarro().getRememberShipping()) {
                nameValuePairs.add(new BasicNameValuePair("rememberShipping", "1"));
            } else {
                nameValuePairs.add(new BasicNameValuePair("rememberShipping", "0"));
            }

            nameValuePairs.add(new BasicNameValuePair("shippingAddress", shippingAdress.toString()));
        }

        if (AppConfig.getInstance().getUser().getMiCarro().getCheque() != null) {

            nameValuePairs.add(new BasicNameValuePair("voucherId", AppConfig.getInstance().getUser().getMiCarro()
                    .getCheque().getId()));

        }

        if (AppConfig.getInstance().getUser().getMiCarro().getPromocode() != null) {
            nameValuePairs.add(new BasicNameValuePair("promocode", AppConfig.getInstance().getUser().getMiCarro()
                    .getPromocode().getIdname()));

        }

        if (AppConfig.getInstance().getUser().getMiCarro().getBillingAddress() != null) {
            JSONObject billingAddress = new JSONObject();
            billingAddress.put("name", AppConfig.getInstance().getUser().getMiCarro().getBillingAddress().getName());
            billingAddress.put("personalId", AppConfig.getInstance().getUser().getMiCarro().getBillingAddress()
                    .getPersonalId());
            billingAddress
                    .put("address", AppConfig.getInstance().getUser().getMiCarro().getBillingAddress().getAddress());
            billingAddress.put("postalCode", AppConfig.getInstance().getUser().getMiCarro().getBillingAddress()
                    .getPostCode());
            billingAddress.put("province", AppConfig.getInstance().getUser().getMiCarro().getBillingAddress()
                    .getProvince());
            billingAddress.put("city", AppConfig.getInstance().getUser().getMiCarro().getBillingAddress().getCity());

            if (!AppConfig.getInstance().getUser().getMiCarro().getResidente()) {
                billingAddress.put("noResident", "1");
            }
            if (AppConfig.getInstance().getUser().getMiCarro().getRememberBilling()) {
                nameValuePairs.add(new BasicNameValuePair("rememberBilling", "1"));
            } else {
                nameValuePairs.add(new BasicNameValuePair("rememberBilling", "0"));
            }
            nameValuePairs.add(new BasicNameValuePair("billingAddress", billingAddress.toString()));

        }
        if ((AppConfig.getInstance().getUser().getMiCarro().getDeal().getSelectedDefinitions() != null)
                && (AppConfig.getInstance().getUser().getMiCarro().getDeal().getSelectedDefinitions().size() > 0)) {
            JSONObject optionObject = new JSONObject();
            for (int i = 1; i <= AppConfig.getInstance().getUser().getMiCarro().getDeal().getSelectedDefinitions()
                    .size(); i++) {
                optionObject.put("option" + i, AppConfig.getInstance().getUser().getMiCarro().getDeal()
                        .getSelectedDefinitions().get(i - 1).getTitle());
            }
            String s = new String(optionObject.toString().getBytes(), "UTF-8");
            nameValuePairs.add(new BasicNameValuePair("multioptionsSelection", s));
        }

        // The travel address is sent only when there is no shipping address, so the two never
        // compete for the shippingAddress key here.
        if (AppConfig.getInstance().getUser().getMiCarro().getTravelAddress() != null) {
            if (AppConfig.getInstance().getUser().getMiCarro().getShippingAdress() == null) {
                JSONObject extraFormObject = new JSONObject();
                extraFormObject.put("name", AppConfig.getInstance().getUser().getMiCarro().getTravelAddress().getName());
                extraFormObject.put("surnames", AppConfig.getInstance().getUser().getMiCarro().getTravelAddress()
                        .getLastName());
                extraFormObject.put("phone", AppConfig.getInstance().getUser().getMiCarro().getTravelAddress()
                        .getPhone());
                extraFormObject.put("free1", AppConfig.getInstance().getUser().getMiCarro().getTravelAddress()
                        .getMobile());
                nameValuePairs.add(new BasicNameValuePair("shippingAddress", extraFormObject.toString()));
            }

        }

        // A failed status throws GrpApiException from checkQuery; a status other than success or
        // failed returns the raw reply.
        String response = webService("checkout", nameValuePairs, WSManager.TYPE_POST_WITH_JSON, ctx);

        if (checkQuery(response)) {
            sendTimingGA(requestDate, "checkout", nameValuePairs.toString());
            // parsePaypal runs checkQuery again on the same text, which passes since the status
            // was already success.
            response = parsePaypal(response);
        }
        return response;

    }

    /**
     * Synchronous getDeals for a list of stores. Gson reads the body straight into a Deal whose
     * response field holds the list, and every deal gets detail level 1. A non-200 status throws
     * GrpApiException from retrieveStream.
     */
    public ArrayList<Deal> getDealsAllStores(String store, Context ctx)
            throws GrpApiException, NetworkException {
        Gson gson;
        InputStream source;
        Date requestDate = new Date();

        // Drops the last character of store, so callers pass a list with one trailing character:
        // "3,7," becomes "3,7". An empty string throws StringIndexOutOfBoundsException.
        store = store.substring(0, store.length() - 1);
        List<NameValuePair> nvp = new ArrayList<>();
        nvp.add(new BasicNameValuePair("storeId", store));
        nvp.add(new BasicNameValuePair("storeVisibility", "ALL"));
        nvp.add(new BasicNameValuePair("detail", "1"));
        BasicHttpParams httpParameters = new BasicHttpParams();
        // Disables keep-alive process-wide, as in webService.
        System.setProperty("http.keepAlive", "false");
        String getUrl = getBaseUrl(ctx) + "getDeals" + "?"
                + URLEncodedUtils.format(nvp, "utf-8");

        HttpGet httpGet = new HttpGet(getUrl);
        httpGet.setHeader("JalvetixAppId", ctx.getString(R.string.api_app_id));
        httpGet.setHeader("JalvetixAppKey", ctx.getString(R.string.api_key));
        httpGet.setHeader("Accept", "application/json");
        httpGet.setHeader("JalvetixVersion", ctx.getString(R.string.api_version));
        httpGet.setHeader("Content-type", "application/json; charset=UTF-8");
        // The stream comes from retrieveStream, which replaces the shared httpclient and checks
        // for status 200.
        source = retrieveStream(httpGet.getURI().toString(), httpGet, ctx);
        gson = new Gson();
        Reader reader = new InputStreamReader(source);
        // InputStreamReader without a charset decodes with the platform default.
        Deal response = gson.fromJson(reader, Deal.class);
        // The reply must contain a response array; if it is missing, response.response is null and
        // the copy throws NullPointerException.
        ArrayList<Deal> results = new ArrayList<>(response.response);
        sendTimingGA(requestDate, "getDeals", nvp.toString());
        for (Deal d : results) {
            try {
                d.setNivellDetall(1);
                d.getArrayGeoLocations();
            } catch (Exception e) {

            }

        }

        return results;
    }

    /**
     * Validates a coupon by PIN and barcode. It returns the integer under response on success and
     * null otherwise. getInt requires response to be numeric.
     */
    public Integer checkPinCouponRedemption(String pin, String barCode, Context ctx)
            throws NetworkException, JSONException, GrpApiException {
        List<NameValuePair> nvp = new ArrayList<>();
        Date requestDate = new Date();
        nvp.add(new BasicNameValuePair("memberId", AppConfig.getInstance().getUser().getMemberId()));
        nvp.add(new BasicNameValuePair("codBarcode", barCode));
        nvp.add(new BasicNameValuePair("pin", pin));
        // The ip field is the fixed loopback text, not the value from getIPAddress.
        nvp.add(new BasicNameValuePair("ip", "127.0.0.1"));
        nvp.add(new BasicNameValuePair("validationChannel", "Android"));
        String response = webService("validateCouponByPIN", nvp, WSManager.TYPE_POST, ctx);
        JSONObject obj;
        if (checkQuery(response)) {
            obj = new JSONObject(response);
            sendTimingGA(requestDate, "validateCouponByPIN", nvp.toString());
            return obj.getInt("response");
        } else {
            return null;
        }

    }

    /**
     * Checks a promotional code for this website with empty memberId and email. It returns the
     * parsed PromoCode on success and null otherwise.
     */
    public PromoCode checkPromoCode(String promocode, Context ctx)
            throws NetworkException, GrpApiException, JSONException {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>();

        Date requestDate = new Date();
        nvp.add(new BasicNameValuePair("memberId", ""));
        nvp.add(new BasicNameValuePair("promocode", promocode));
        nvp.add(new BasicNameValuePair("email", ""));
        nvp.add(new BasicNameValuePair("websiteId", ctx.getResources().getInteger(R.integer.website_id) + ""));
        String response = webService("checkPromocode", nvp, WSManager.TYPE_POST, ctx);
        if (checkQuery(response)) {
            sendTimingGA(requestDate, "checkPromocode", nvp.toString());
            return parsePromoCode(response, promocode);
        } else {
            return null;
        }

    }

    /**
     * Builds a PromoCode from response. Missing numbers give 0 for the ints and NaN for the
     * doubles, through optInt and optDouble. Dates that are missing or unparsable are left unset.
     */
    public PromoCode parsePromoCode(String response, String codename) throws JSONException {
        PromoCode promo = new PromoCode();
        JSONObject resp = new JSONObject(response).getJSONObject("response");

        promo.setAxUsesCustomer(resp.optInt("maxUsesPerCustomer"));
        promo.setAxUsesVoucher(resp.optInt("maxUsesPerVoucher"));
        promo.setDiscount(resp.optDouble("discountAmount"));
        promo.setInPurchase(resp.optDouble("minPurchaseAmount"));
        promo.setIdname(codename);
        // internalId is the current epoch milliseconds, so two codes parsed within the same
        // millisecond share an id.
        promo.setInternalId(System.currentTimeMillis());

        // Dates are parsed as yyyy-MM-dd; optString gives "" for a missing key, parse throws, and
        // the catch leaves the date unset.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date from = df.parse(resp.optString("fromDate"));
            promo.setFromDate(from);
        } catch (Exception e) {

        }

        try {
            Date to = df.parse(resp.optString("toDate"));
            promo.setToDate(to);
        } catch (Exception e) {

        }

        return promo;
    }

    /**
     * Turns a success reply into one URL text: postUrl, then "/-/", then key=value pairs joined by
     * &. urlOK and urlKO are replaced with fixed pages. It returns null when the status is not
     * success.
     */
    public String parsePaypal(String st) throws JSONException, ClientProtocolException, IOException, GrpApiException {

        if (checkQuery(st)) {
            JSONObject elem;
            elem = new JSONObject(st).getJSONObject("response");
            JSONObject postParams;
            postParams = elem.getJSONObject("postParams");

            String postUrl = elem.getString("postUrl");
            String val;
            String key;
            String urlOK = "http://www.shop.example/ok.html";
            String urlKO = "http://www.shop.example/ko.html";
            Iterator<String> it = postParams.keys();
            // Example: postUrl P with params a=1 and b=2 gives P/-/a=1&b=2. Values are not
            // URL-encoded, and the pair order follows JSONObject.keys().
            String str = postUrl + "/-/";

            while (it.hasNext()) {
                key = it.next();
                val = postParams.getString(key);
                if (key.equals("urlOK")) {
                    str += key + "=" + urlOK + "&";
                } else if (key.equals("urlKO")) {
                    str += key + "=" + urlKO + "&";
                } else {

                    str += key + "=" + val + "&";
                }
            }
            // Removes the trailing &. With no params, it removes the final / instead, giving P/-.
            str = str.substring(0, str.length() - 1);
            return str;
        } else {
            return null;
        }

    }

    /**
     * Returns a Deal carrying only the insurance price and conditions for productID at the given
     * quantity, or null when the status is not success.
     */
    public Deal getInsurancePrice(String productID, String quantity, Context ctx) throws NetworkException,
            GrpApiException, JSONException {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        Date requestDate = new Date();
        nvp.add(new BasicNameValuePair("productId", productID));
        nvp.add(new BasicNameValuePair("amount", quantity));
        nvp.add(new BasicNameValuePair("JalvetixVersion", ctx.getString(R.string.api_version)));
        String response = webService("getInsurance", nvp, WSManager.TYPE_GET, ctx);
        Deal deal;
        if (checkQuery(response)) {
            JSONObject object = new JSONObject(response);
            deal = new Deal();
            // The price goes through decimalFunction with a default of "0", and a failure there
            // leaves it unset; the conditions default to "".
            JSONObject resp = object.getJSONObject("response");
            try {
                deal.setInsurancePrice(AppConfig.getInstance().decimalFunction(resp.optString("price", "0")));
            } catch (Exception e) {

            }
            deal.setInsuranceConditions(resp.optString("conditions"));

            sendTimingGA(requestDate, "getInsurance", nvp.toString());

        } else {
            deal = null;
        }

        return deal;
    }

    /**
     * Returns the couponIdPool of each coupon in the order identified by incrementID, or null when
     * the status is not success. Each entry must have couponIdPool.
     */
    public ArrayList<String> getAllCustomerCoupons(String incrementID, Context ctx)
            throws NetworkException, GrpApiException, JSONException {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        Date requestDate = new Date();
        nvp.add(new BasicNameValuePair("memberId", AppConfig.getInstance().getUser().getMemberId()));
        nvp.add(new BasicNameValuePair("filterByIncrementId", incrementID));

        String response = webService("getAllCustomerCoupons", nvp, WSManager.TYPE_POST, ctx);
        ArrayList<String> list;
        if (checkQuery(response)) {
            list = new ArrayList<String>();
            JSONObject obj = new JSONObject(response);
            JSONArray array = obj.getJSONArray("response");
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getJSONObject(i).getString("couponIdPool"));
            }
            sendTimingGA(requestDate, "getAllCustomerCoupons", nvp.toString());
        } else {
            list = null;
        }

        return list;
    }

    /**
     * True when any voucher returned by getCheques has status "0". getCheques has already dropped
     * expired vouchers, and a null list gives false.
     */
    public boolean getCustomerVouchers(Context ctx) throws JSONException, GrpApiException, NetworkException, IOException {
        boolean found = false;
        ArrayList<Voucher> vouchers = getCheques(ctx);

        if (vouchers != null) {
            for (int i = 0; i < vouchers.size(); i++) {
                Voucher v = vouchers.get(i);
                // Statuses are compared as exact text; "0" with spaces or a number type would not
                // match.
                if (v.getStatus().equals("0")) {
                    found = true;
                    break;
                }

            }

        }
        return found;
    }

    /**
     * Reads the Tag Manager container value home.banners as a JSON array of selections, each
     * needing name, img and action. The first malformed entry stops the loop, and the selections
     * read so far are returned.
     */
    public ArrayList<SpecialSelection> getHomeSpecialBanners(JalvetixApplication application) {
        String options = ContainerHolderSingleton.getContainerHolder(application).getContainer()
                .getString("home.banners");
        ArrayList<SpecialSelection> selections = new ArrayList<>();
        if (options != null) {
            try {
                // A value that is not a JSON array gives an empty list through the catch.
                JSONArray array = new JSONArray(options);

                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonSelection = array.getJSONObject(i);

                    SpecialSelection specialSelection = new SpecialSelection();
                    specialSelection.setName(jsonSelection.getString("name"));
                    specialSelection.setImg(jsonSelection.getString("img"));
                    specialSelection.setAction(jsonSelection.getString("action"));

                    selections.add(specialSelection);

                }
            } catch (JSONException e) {

            }
        }

        return selections;

    }

    /**
     * Reads menu.options from the Tag Manager container as selections with name and action only.
     * Any exception, including an unavailable container, returns what was collected so far, which
     * may be an empty list.
     */
    public ArrayList<SpecialSelection> getMenuDinamicOptions(JalvetixApplication application) {


        ArrayList<SpecialSelection> selections = new ArrayList<>();
        try {


            String options = ContainerHolderSingleton.getContainerHolder(application).getContainer()
                    .getString("menu.options");
            // A missing key gives null from the container, and the empty list is returned.
            if (options != null) {
                try {
                    JSONArray array = new JSONArray(options);

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonSelection = array.getJSONObject(i);
                        SpecialSelection specialSelection = new SpecialSelection();
                        specialSelection.setName(jsonSelection.getString("name"));
                        specialSelection.setAction(jsonSelection.getString("action"));

                        selections.add(specialSelection);

                    }
                } catch (JSONException e) {

                }
            }
        } catch (Exception e) {
        }
        return selections;

    }
}
