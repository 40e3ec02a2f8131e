/*
 * Base background task for the JSON web API. The constructor reads the base URL and three header
 * values from string resources. doInBackground appends method to that URL, sends the request with
 * those headers and, on HTTP 200, parses the body into jsonDoc. Subclasses set type and post, call
 * super.doInBackground from their own override, and then use checkQuery to turn the response
 * status into true, false or a GrpApiException. The returned string is always null; data reaches
 * subclasses only through jsonDoc.
 */
package com.jalvetix.jalvetix.net;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.exceptions.GrpApiException;
import com.jalvetix.jalvetix.util.model.ErrorModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ApiParser extends AsyncTask<String, String, String> {
    /**
     * Connect timeout in milliseconds (30 s). It is static and not final, so one assignment
     * changes it for every later request.
     */
    public static int TIMEOUT_TIME=30000;
    protected JSONObject jsonDoc;
    protected String method="";
    protected String post=null;
    /**
     * Either "post" or "get"; any other value leaves the connection's default GET and sends no
     * body.
     */
    protected String type="post";
    private String base_uri=null;

    private final String API_KEY;
    private final String API_ID;
    private final String API_VERSION;

    public ApiParser(String m, Context ctx) {
        method=m;
        base_uri = ctx.getResources().getString(R.string.api_url);
        API_KEY = ctx.getResources().getString(R.string.api_key);
        API_ID = ctx.getResources().getString(R.string.api_app_id);
        API_VERSION = ctx.getResources().getString(R.string.api_version);
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setPost(String post) {
        this.post = post;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection urlConnection = null;

        try {

            // method is appended unchanged, so any query string must already be part of it, as
            // CategoriesTask builds it.
            URL url = new URL(base_uri + method);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("JalvetixAppId", API_ID);
            urlConnection.setRequestProperty("JalvetixAppKey", API_KEY);
            urlConnection.setRequestProperty("JalvetixVersion", API_VERSION);

            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(TIMEOUT_TIME);

            // Send and receive data as part of the doInBackground() task
            if (type.equals("post")) {
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                // A null or empty body writes nothing, but the request still goes out as a POST.
                if (post!=null && !post.equals("")) {
                    urlConnection.getOutputStream().write(post.getBytes());
                }
            } else if (type.equals("get")) {
                urlConnection.setRequestMethod("GET");
            }

            urlConnection.connect();

            // Only 200 is parsed; any other code, including other 2xx codes, goes to the error
            // branch, and jsonDoc keeps its earlier value.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                // Parses the response as a JSONObject
                InputStream response = urlConnection.getInputStream();

                String js=convertStreamToString(response);
                // Each line read gets a trailing newline, so js is empty only when the body had no
                // lines. In that case jsonDoc is left unchanged; a top-level array or scalar sets
                // it to null.
                if (!js.equals("")) {
                    Object json = new JSONTokener(js).nextValue();
                    if (json instanceof JSONObject) {
                        jsonDoc = (JSONObject) json;
                    } else {
                        jsonDoc=null;
                    }
                }

            } else {
                InputStream error = urlConnection.getErrorStream();

                // The error body, when there is one, is read and discarded.
                if (error != null) convertStreamToString(error);
            }
        } catch (JSONException e) {
            // Parse and network failures are printed and swallowed; for a fresh task jsonDoc stays
            // null, so checkQuery then returns false.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }
    /**
     * Reads the stream line by line, adding a newline after each line, and closes the stream in
     * every case. A read error midway returns the text gathered so far.
     */
    private String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {

        } finally {
            try {
                is.close();
            } catch (IOException e) {

            }
        }

        return sb.toString();
    }
    /**
     * With no document it returns false. A "failed" status throws with the error code and the
     * messages under translate keys 2 and 3. Any other status returns true only when it is
     * "success". A missing status, code or translate field becomes a json_error exception.
     */
    protected boolean checkQuery() throws GrpApiException {
        if (jsonDoc!=null) {
            try {
                String status=jsonDoc.getString("status");

                if (status.equals("failed")) {
                    JSONObject error=jsonDoc.optJSONObject("error");
                    String errorCode=error.getString("code");
                    String errorMessage=error.getJSONObject("translate").getString("2");
                    String errorMessageit=error.getJSONObject("translate").getString("3");

                    ErrorModel er = new ErrorModel(errorCode);
                    er.setMessage(errorMessage);
                    er.setItmessage(errorMessageit);
                    throw new GrpApiException(er);
                }
                return status.equals("success");
            } catch (JSONException e) {
                throw new GrpApiException(new ErrorModel("json_error"));
            }

        }
        return false;
    }
}
