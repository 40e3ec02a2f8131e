/*
 * Fetches the payment methods that the API allows for one store and one product, and hands them to
 * a listener. The constructor fixes the store, the product and the context. doInBackground builds
 * the GET query, runs the inherited request and turns each element of the "response" array into a
 * PayMethod. onPostExecute then passes the resulting list to OnLoadPaymentMethods.
 */
package com.jalvetix.jalvetix.net;

import android.content.Context;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.model.PayMethod;
import com.jalvetix.jalvetix.webservice.AppConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class GetAvailablePaymentMethods extends ApiParser{
	private OnLoadPaymentMethods listener;
	/**
	 * Null until a reply is parsed. It stays null if jsonDoc is null or has no "response" array,
	 * and holds only the leading elements if a later element is not an object.
	 */
	private ArrayList<PayMethod> payments;
	private final String storeId;
	private final String productId;
	private final Context ctx;

	/**
	 * tasca que obte les formes de pagament en funcio de l'store i del producte.
	 * @param storeId id de l'store actual
	 * @param productid es el productid del deal
	 */
	public GetAvailablePaymentMethods(String storeId, String productid, Context ctx, OnLoadPaymentMethods listener){
		// The method name is empty because doInBackground sets the whole query string with
		// setMethod before the request.
		super("", ctx);
		this.type = "get";
		this.listener = listener;
		// A null or empty storeId falls back to the code of the store that AppConfig reports as
		// current.
		if(storeId != null && !storeId.equals("")) this.storeId = storeId;
		else this.storeId = AppConfig.getInstance().getCurrentStore(ctx).getStoreCode();
		this.productId = productid;
		this.ctx = ctx;
	}

	@Override
	protected String doInBackground(String... params) {
		// For store "bcn" and product "42" the query reads
		// getAvailablePaymentMethods?storeId=bcn&productId=42&JalvetixVersion= followed by the
		// api_version string resource.
		String query = "getAvailablePaymentMethods?storeId="+storeId;
		query += "&productId="+productId;
		query += "&JalvetixVersion="+ctx.getResources().getString(R.string.api_version);
		setMethod(query);
		try {
			super.doInBackground("");
			if(jsonDoc != null){
				JSONArray response = jsonDoc.getJSONArray("response");
				payments = new ArrayList<>();
				for(int i = 0; i < response.length(); i++){
					PayMethod payM = new PayMethod();
					// optString gives "" for a missing key, so an absent field becomes an empty
					// string instead of failing the element.
					payM.setId(response.getJSONObject(i).optString("id"));
					payM.setCode(response.getJSONObject(i).optString("code"));
					payM.setCcTypes(response.getJSONObject(i).optString("ccTypes"));
					payM.setTitle(response.getJSONObject(i).optString("title"));
					payM.setMinimalPrice(response.getJSONObject(i).optString("minimalPrice"));
					payM.setIsHosted(response.getJSONObject(i).optString("isHosted"));
					payM.setIsFree(response.getJSONObject(i).optString("isFree"));
					// A missing or non-boolean isActiveToken counts as false, and the flag is
					// stored as 1 or 0.
					payM.setIsActiveToken(response.getJSONObject(i).optBoolean("isActiveToken", false) ? 1 : 0);
					payments.add(payM);
				}
			}
		} catch (JSONException e) {}
		return "";
	}

	@Override
	protected void onPostExecute(String s) {
		// The listener can receive null, so callers must handle a list that was never built.
		if(listener!=null){
			listener.onLoadComplete(payments);
		}
	}

	public interface OnLoadPaymentMethods{
		public void onLoadComplete(ArrayList<PayMethod> paymentMethods);
	}

}
