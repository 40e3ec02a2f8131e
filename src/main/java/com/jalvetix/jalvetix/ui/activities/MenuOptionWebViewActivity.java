/*
 * Shows either a web page or the HTML of a CMS block in a full-screen WebView, depending on the
 * extras in the launching intent. onCreate uses EXTRA_URL first and falls back to CMS_METHOD only
 * when the URL is null or empty. With neither extra, it finishes. The CMS path sends a JSON
 * request through Ion, and its callback loads the returned blockText into the same WebView, which
 * it finds again by id. The close button and the back key both go through goBack, which sets the
 * slide-down exit animation before finishing.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.google.gson.JsonObject;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

public class MenuOptionWebViewActivity extends MyFragmentActivityExtended {

	public static final String EXTRA_URL = "EXTRA_URL";
	public static final String CMS_METHOD = "CMS_METHOD";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.menu_option_webview);
		
		WebView webView = (WebView) findViewById(R.id.menuOptionWebView);
		
		// set webview settings
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		String urlToLoad = getIntent().getStringExtra(EXTRA_URL);
		String cms_block = getIntent().getStringExtra(CMS_METHOD);
		
		if (urlToLoad != null && !urlToLoad.equals("")) {
            webView.loadUrl(urlToLoad);
		} else if (cms_block != null && !cms_block.equals("")) {
			loadCMSBlock(cms_block);
		} else
		// no valid url to show, go back
		this.finish();
		
		ImageButton close = (ImageButton) findViewById(R.id.menuOptionsClose);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
				
			}
		});
	}
	
	/**
	 * Builds a JSON body that names the block in the websites scope, with the website id from
	 * resources turned into a string. It sends the body to the API's getCmsBlock endpoint along
	 * with the app id, key, Accept and version headers.
	 */
	private void loadCMSBlock(String cms_block) {		
		JsonObject data = new JsonObject();
		
		data.addProperty("scope", "websites");
		data.addProperty("scopeId", ""+getResources().getInteger(R.integer.website_id));
		data.addProperty("name", cms_block);
				
		Ion.with(this)
			.load(getResources().getString(R.string.api_url)+"getCmsBlock")
			.setHeader("JalvetixAppId", getResources().getString(R.string.api_app_id))
			.setHeader("JalvetixAppKey", getResources().getString(R.string.api_key))
			.setHeader("Accept", "application/json")
			.setHeader("JalvetixVersion", getResources().getString(R.string.api_version))
			.setJsonObjectBody(data).asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
		    @Override
		    public void onCompleted(Exception e, Response<JsonObject> jsonObjectResponse) {
		    	Log.e("resp", String.valueOf(jsonObjectResponse));
		    	
		    	// A transport or parse error closes the screen rather than leaving the page empty.
		    	if (e != null) {
		    		MenuOptionWebViewActivity.this.finish();
		    	} else {
		    		// Stays empty when the result has no response object or that object has no
		    		// blockText, so the WebView then shows a blank page.
		    		String resultText = "";
		    		
		    		if (jsonObjectResponse.getResult().get("response") != null 
		    				&& jsonObjectResponse.getResult().get("response").getAsJsonObject().get("blockText") != null) {
		    			resultText = jsonObjectResponse.getResult().get("response").getAsJsonObject().get("blockText").getAsString();
		    		}
		    		
		    		// The callback runs after onCreate has returned and holds no reference to the
		    		// WebView, so it looks the view up again by id.
		    		WebView webView = (WebView) findViewById(R.id.menuOptionWebView);
		    		if (webView != null)
		    			webView.loadDataWithBaseURL(null, resultText, "text/html", "UTF-8", null);
		    	}
		    }
		});		
	}
	
	/**
	 * The animation is set before finish so the screen slides down as it closes.
	 */
	private void goBack() {
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_down);
		MenuOptionWebViewActivity.this.finish();
	}
	
	@Override
    public void onBackPressed() {
        goBack();
    }
	

}
