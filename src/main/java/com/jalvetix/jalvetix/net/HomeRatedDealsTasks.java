/*
 * Requests page one of the home deals for a store, sorted by "mvp" and narrowed to at most three
 * followed subcategories that have been clicked. doInBackground builds the GET query from
 * DbHelper's subcategories and pushes the stored lastFamily preference to the Tag Manager data
 * layer. It then runs the inherited request and, if checkQuery passes, parses each response
 * element with parseDealLight. onPostExecute adds the deals to the shared DealsList and notifies
 * the listener, but only when a list was built.
 */
package com.jalvetix.jalvetix.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tagmanager.TagManager;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.exceptions.GrpApiException;
import com.jalvetix.jalvetix.util.model.Category;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.util.storage.DbHelper;
import com.jalvetix.jalvetix.utils.DealsList;
import com.jalvetix.jalvetix.webservice.AppConfig;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class HomeRatedDealsTasks extends dealParsers{
	private HomeRatedDealsListener listener;
	private ArrayList<Deal> deals;
	private String storeId;
	private Context ctx;

	/**
	 * Classe que obte les ofertes de la home ordenades per "mvp", filtrades per les subcategories seguides
	 */
	public HomeRatedDealsTasks(HomeRatedDealsListener listener, Context ctx, String storeId) { 
		super("", ctx); 
		this.type = "get";
		this.listener = listener;
		this.storeId = storeId;
		this.ctx = ctx;
	}

	@Override
	protected String doInBackground(String... params) {

		String query = "getDeals?storeId="+storeId;
		query +="&storeVisibility=ALL";
		query +="&page=1";
		query +="&detail=low";
		query += "&includeNationals=true";
		query += "&sortType=mvp";
		query += "&websiteId=" + ctx.getResources().getInteger(R.integer.website_id);

		//Afegir subcategories seguides (maxim 3 )
		ArrayList<Category> subcategories = DbHelper.readAllSubcategories(ctx, storeId, true);
		int numSubcategories = 0;
		String attributes = "";
		// A subcategory whose last click is not after this date counts as never clicked and is
		// left out of the filter.
		Date defaultDate = AppConfig.getInstance().stringToDate("01-01-1999 00:00:00", "dd-MM-yyyy HH:mm:ss");
		// The loop walks subcategories in DbHelper's order and stops after three matches. Clicked
		// ids 5, 9, 12 and 20 give "5,9,12," with the trailing comma kept, and no clicked ids send
		// an empty attribute value.
		for(Category category : subcategories){
			if(category.getLastClick().after(defaultDate) ){
				numSubcategories++;
				attributes +=  category.getId() + ",";
			}
			if(numSubcategories == 3) break;
		}

		query += "&attribute="+attributes;

		//afegir familia
		SharedPreferences sp = ctx.getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
		// The push happens only when the preference exists, and it does not change the query.
		if(sp.getString("lastFamily", null) != null){
			TagManager.getInstance(ctx).getDataLayer().push("lastFamily", sp.getString("lastFamily", ""));
		}
		setMethod(query);
		try {
			super.doInBackground("");
			// A GrpApiException from checkQuery is caught below and leaves deals null.
			if(checkQuery()){
				deals = new ArrayList<Deal>();
				JSONArray arr = jsonDoc.getJSONArray("response");
				for(int i = 0; i < arr.length(); i++){
					Deal tempDeal = parseDealLight(arr.getJSONObject(i));
					// A JSONException from any element ends the loop, so deals keeps only the
					// elements parsed before it.
					if(tempDeal != null) deals.add(tempDeal);
				}
			}
		} catch (GrpApiException | JSONException e) {}
		return null;
	}

	@Override
	protected void onPostExecute(String s) {
		// When the request or checkQuery failed, deals is null, so nothing is added to DealsList
		// and the listener is not called.
		if(deals != null) {
			DealsList.getInstance().addDeals(deals);
			if (listener != null) {
				listener.onLoadComplete(deals);
			}
		}
	}

	public interface HomeRatedDealsListener{
		public void onLoadComplete(ArrayList<Deal> deals);
	}
}
