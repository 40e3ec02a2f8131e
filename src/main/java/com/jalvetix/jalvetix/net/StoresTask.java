/*
 * Fetches the stores of one website from getStores, filters them, saves them through DbHelper and
 * reports them to a listener. doInBackground builds a POST body holding websiteId and runs the
 * inherited request. If checkQuery passes, parseStores fills the list. onPostExecute saves the
 * list only when it is non-empty and always passes it, possibly null, to the listener.
 */
package com.jalvetix.jalvetix.net;

import android.content.Context;

import com.jalvetix.jalvetix.util.exceptions.GrpApiException;
import com.jalvetix.jalvetix.util.model.ErrorModel;
import com.jalvetix.jalvetix.util.model.Store;
import com.jalvetix.jalvetix.util.storage.DbHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tasca que obte els stores.
 */
public class StoresTask extends ApiParser{
	private final StoresTaskListener listener;
	private final int webSiteId;
	private ArrayList<Store> stores;
	private final Context ctx;

	public StoresTask(StoresTaskListener listener, Context ctx, int webSiteId) {
		super("getStores", ctx);
		this.listener = listener;
		this.webSiteId = webSiteId;
		this.ctx = ctx;
    }

	@Override
	protected String doInBackground(String... params) {

		JSONObject post = new JSONObject();

		try {
			// The id is sent as a string, so 7 becomes "7".
			post.put("websiteId", ""+webSiteId);
			setPost(post.toString());

			super.doInBackground("");
			if(checkQuery()) {
				parseStores();
			}
		} catch (JSONException | GrpApiException e) {}
		return null;
	}

	@Override
	protected void onPostExecute(String s) {

		// A null or empty list never reaches saveStores, so a failed or fully filtered fetch
		// writes nothing.
		if(stores != null && stores.size() > 0) DbHelper.saveStores(stores, ctx);

		if(listener != null){
			listener.onLoadComplete(stores);
		}
	}

	private void parseStores() throws GrpApiException {
		// The list is created before "response" is read, so a missing array leaves it empty while
		// the GrpApiException is caught in doInBackground.
		stores = new ArrayList<Store>();
		JSONArray resp;
		try {
			resp = jsonDoc.getJSONArray("response");
		} catch (JSONException e) {
			throw new GrpApiException(new ErrorModel("json_error"));
		}
		for (int i = 0; i < resp.length(); i++) {
			Store c = new Store();
			try {
				JSONObject city = resp.getJSONObject(i);
				c.setSegmentCode(city.optString("segmentCode"));
				c.setSegmentLabel(city.optString("title"));
				c.setStoreCode(city.optString("storeCode"));
				c.setStoreName(city.optString("t"));
				c.setStoreId(city.optString("storeId"));
				// Commas become dots, so a coordinate such as "41,38" is stored as "41.38".
				c.setLatitude(city.optString("latitude").replace(",", "."));
				c.setLongitude(city.optString("longitude").replace(",", "."));

				// A store is kept only if its segmentCode contains neither "_tra" nor "_ret" and
				// its title is non-empty and does not contain "SEGMENT" in any case. A title like
				// "Segment test" is dropped, and a non-object element throws above and is skipped.
				if (!c.getSegmentCode().contains("_tra") && !c.getSegmentCode().contains("_ret") && !c.getSegmentLabel().equalsIgnoreCase("") && !c.getSegmentLabel().toUpperCase().contains("SEGMENT")) {
					stores.add(c);
				}
			} catch (JSONException ignored) {
			}
		}
	}

	//interficie per a implementar a la crida
	public interface StoresTaskListener{
		public void onLoadComplete(ArrayList<Store> stores);
	}
}
