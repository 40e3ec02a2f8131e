/*
 * Activity that runs the PayPal checkout inside a WebView. onCreate reads the current cart's deal,
 * installs PayPalWebClient and starts doPostAsinc, which gets a "url/-/data" string from WSManager
 * and POSTs the data to that URL. The client watches navigation. The store's success URL shows a
 * thanks alert, and the cart or fake-ko URLs show an error alert; both close the activity on OK. A
 * page start on "ok.html" calls compraCorrecta, which records the order id, tracks the purchase
 * and opens GraciasActivity. A logged-in user with a cart is required before onCreate runs.
 */
package com.jalvetix.jalvetix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.activities.GraciasActivity;
import com.jalvetix.jalvetix.util.exceptions.GrpApiException;
import com.jalvetix.jalvetix.util.exceptions.NetworkException;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.jalvetix.webservice.WSManager;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;

public class PayPalWebView extends Activity {
	WebView mWebView;
	/**
	 * errorURL and cancelURL are both "ko.html". In onPageStarted the error branch is tested
	 * first, so the cancel test only matters for reviewURL.
	 */
	static final String errorURL = "ko.html";
	static final String cancelURL = "ko.html";
	static final String returnURL = "ok.html";
	static final String reviewURL = "/mobile/index/review";

	private Deal plan;
	/**
	 * Makes compraCorrecta act once even if "ok.html" starts loading more than once.
	 */
	boolean justonce = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.vistaweb);
        
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);        
        plan = AppConfig.getInstance().getUser().getMiCarro().getDeal();
        PayPalWebClient ppClient = new PayPalWebClient();    
        mWebView.setWebViewClient(ppClient);
        mWebView.setWebChromeClient(new WebChromeClient());

        // The empty array is ignored by doInBackground.
        new doPostAsinc().execute(new Activity[0]);        
	}
	
	@Override
	public void onBackPressed() {	
		finish();
	}
	
	private void compraCorrecta(String orderid){
		if(!justonce){
			justonce = true;
			Intent intent = new Intent(this, GraciasActivity.class);
			// The order id is stored on the cart's deal before the purchase is tracked and
			// GraciasActivity starts.
			AppConfig.getInstance().getUser().getMiCarro().getDeal().setIncrementId(orderid);
			AppConfig.getInstance().trackCompra(this, AppConfig.PAYMENT_METHOD_PAYPAL);
			startActivity(intent);
			finish();
		}
		
	}
		
	private class PayPalWebClient extends WebViewClient {
		private static final String URLKO = "http://www.store.example/checkout/cart";
		private static final String URLOK = "http://www.store.example/checkout/onepage/success";
		private ProgressDialog waitDialog;
		public PayPalWebClient() {
		}
		/**
		 * Returns true on every path, so the client handles every navigation: an alert, finish, or
		 * an explicit loadUrl.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {	
			if(url.contains(URLOK)){
				AlertDialog.Builder builder = new AlertDialog.Builder(PayPalWebView.this);
				builder.setMessage(getResources().getString(R.string.thanks_buyOk))
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						PayPalWebView.this.finish();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			else if(url.contains(URLKO) || url.contains("http://paymentproxy.store.example/fakeko")){
				AlertDialog.Builder builder = new AlertDialog.Builder(PayPalWebView.this);
				builder.setTitle(getResources().getString(R.string.alerta_titulo));
				builder.setMessage(getResources().getString(R.string.error_errorgenerico))
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						PayPalWebView.this.finish();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			else{
				// An "ko.html" URL closes the activity without any alert.
				if (url.contains(errorURL)) {
					PayPalWebView.this.finish();
				} else {
					view.loadUrl(url);
				}
			}
			return true;
		}
		
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
				
			// Dismisses the previous spinner, so at most one shows at a time.
			if (waitDialog != null && waitDialog.isShowing())
				waitDialog.dismiss();
			
			// Error, cancel and review pages show no spinner. Only "ok.html" completes the
			// purchase.
			if (url.contains(errorURL)) {
			} 
			else if (url.contains(returnURL)) {	
				compraCorrecta(obtainIncrementIdbo(url));
			} else if (url.contains(cancelURL) || url.contains(reviewURL)) {
				
			}
			else{
			try {
				waitDialog = new ProgressDialog(PayPalWebView.this);
				waitDialog.setMessage("Loading");
				waitDialog.setIndeterminate(true);
				waitDialog.show();
			} catch (Exception eio) {
				eio.printStackTrace();
				
			}
			}
		}
		
		/**
		 * Splits the URL on "&" and then "=". It returns the value of the first part whose key
		 * contains "incrementId" and has exactly one "=", or "undefined". Example:
		 * ".../ok.html?incrementId=100023&x=1" gives "100023". A value that contains "=" splits
		 * into three pieces and is skipped.
		 */
		public String obtainIncrementIdbo(String url){
			String res = "undefined";
			String[] partes =  url.split("&");
			 for(String part:partes){
				 String[] val = part.split("=");
				 if(val.length==2){
					 if(val[0].contains("incrementId")){
						 res = val[1];
						 break;						 
					 }
				 }				 
			 }
			return res;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (waitDialog != null)
				waitDialog.dismiss();			
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			super.onScaleChanged(view, oldScale, newScale);
			// Toggles the soft keyboard on every zoom change.
			InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.toggleSoftInput(0, 0);
		}
	}
	
	public class doPostAsinc extends AsyncTask<Activity, Void, Object> {

		/**
		 * Only a GrpApiException fills this. Other failures leave it empty for the error shown in
		 * onPostExecute.
		 */
		String error = "";
		public void onPreExecute() {
		}
		
		protected Object doInBackground(Activity... activities) {
			Object o = null;
			try {				
				o = WSManager.getInstance().goToPaypalWithAdress(getResources().getString(R.string.mktc), PayPalWebView.this);			
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NetworkException e) {
				e.printStackTrace();
			} catch (GrpApiException e) {
				error = e.er.getMessage();
				e.printStackTrace();
			}
			return o;
		}

		protected void onPostExecute(Object result) {
			final Object res = result;		
			try{
				try {							
					if(res!=null){
						String url = "";
						String data = "";
						// The result must be a String containing "/-/". Without it, index 1 throws
						// ArrayIndexOutOfBoundsException, which neither catch handles.
						String urlAndData = (String) res;
						url = urlAndData.split("/-/")[0];
						data = urlAndData.split("/-/")[1];					
						mWebView.postUrl(url, EncodingUtils.getBytes(data, "BASE64"));
					}
					else{										
						// A null result, from any caught failure, shows the error and closes the
						// activity.
						AppConfig.getInstance().showError(
								PayPalWebView.this,
								error);
						finish();
					}
				} catch (NumberFormatException e) {}	
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}

	}
}
