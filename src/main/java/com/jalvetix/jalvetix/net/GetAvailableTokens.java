/*
 * Loads a member's saved payment tokens from getUserTokens and hands them to a listener. The
 * constructor builds the POST body from memberId and the api_version string. doInBackground runs
 * the inherited request and parses each element of "response" with PayToken.parse. onPostExecute
 * passes the list to OnLoadTokens.
 */
package com.jalvetix.jalvetix.net;

import android.content.Context;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.model.PayToken;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAvailableTokens extends ApiParser {
    private OnLoadTokens listener;
    private ArrayList<PayToken> tokens;
    private final Context ctx;

    public GetAvailableTokens( String memberId, Context ctx, OnLoadTokens listener ) {
        super("getUserTokens", ctx );
        this.type = "post";
        this.listener = listener;
        JSONObject post = new JSONObject();
        try {
            post.put("memberId", memberId );
            post.put("JalvetixVersion", ctx.getResources().getString(R.string.api_version));
        } catch (JSONException e) {}
        setPost( post.toString() );
        this.ctx = ctx;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            super.doInBackground("");
            if(jsonDoc != null){
                JSONArray response = jsonDoc.getJSONArray("response");
                tokens = new ArrayList<>();
                for(int i = 0; i < response.length(); i++){
                    PayToken t = null;
                    // An element that is not an object, or that PayToken.parse rejects with a
                    // JSONException, is skipped so the remaining tokens still load.
                    try{ t = PayToken.parse( response.getJSONObject(i) );
                    }catch( JSONException e){ }
                    if( t != null ) tokens.add( t );
                }
            }
        } catch (JSONException e) {}
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        if( listener!=null ){
            // tokens is null when jsonDoc is null or has no "response" array.
            listener.onLoadComplete(tokens);
        }
    }

    public interface OnLoadTokens {
        public void onLoadComplete(ArrayList<PayToken> tokens);
    }
}
