/*
 * Fetches the category directory for one store and website, merges it with the families list from
 * the configuration container, and stores the result. doInBackground runs the GET through
 * ApiParser and, when checkQuery succeeds, parseDirectory builds the category tree. onPostExecute
 * then saves a non-empty list to the database, records the fetch time, and hands the list,
 * possibly null, to the listener. Each category keeps its index in the API response as wsPosition
 * and takes its last-click date from JalvetixPreferences, falling back to AppConfig's value.
 */
package com.jalvetix.jalvetix.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvetix.jalvetix.ui.activities.ContainerHolderSingleton;
import com.jalvetix.jalvetix.ui.activities.JalvetixApplication;
import com.jalvetix.jalvetix.util.exceptions.GrpApiException;
import com.jalvetix.jalvetix.util.model.Category;
import com.jalvetix.jalvetix.util.model.ErrorModel;
import com.jalvetix.jalvetix.util.storage.DbHelper;
import com.jalvetix.jalvetix.webservice.AppConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task which populate all Categories
 */

public class CategoriesTask extends ApiParser {
	private CategoriesTaskListener listener;
	private ArrayList<Category> categories;
	private String storeId;

	private Context ctx;

	public interface CategoriesTaskListener {
		void onLoadComplete(ArrayList<Category> result);
	}

	public CategoriesTask(CategoriesTaskListener cl, Context ctx,
			String storeId, int websiteId) {
		super("getDirectory?websiteId=" + websiteId + "&storeId=" + storeId,
				ctx);
		// Switches the inherited request to GET, so post is never sent.
		type = "get";
		listener = cl;
		this.storeId = storeId;
		this.ctx = ctx;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			// The argument is ignored by the base; the call's only effect here is filling jsonDoc.
			super.doInBackground("");
			// An API error, a non-success status, or an exception before parseDirectory creates
			// the list leaves categories null, and the listener then receives null.
			if (checkQuery()) {
				parseDirectory();
			}
		} catch (GrpApiException | JSONException e) {
		}
		return null;
	}

	@Override
	protected void onPostExecute(String response) {
		if (categories != null && categories.size() > 0) {
			DbHelper.saveCategories(categories, storeId, ctx);
		}

		// The timestamp is written even when the fetch failed, so a failed request also counts as
		// an update.
		SharedPreferences sp = ctx.getSharedPreferences("update_times",
				Context.MODE_PRIVATE);
		sp.edit()
				.putLong("categories_" + storeId + "_update",
						(new Date()).getTime()).commit();

		if (listener != null)
			listener.onLoadComplete(categories);
	}

	public void parseDirectory() throws GrpApiException, JSONException {
		JSONArray resp;
		try {
			resp = jsonDoc.getJSONArray("response");
		} catch (JSONException e) {
			e.printStackTrace();
			throw new GrpApiException(new ErrorModel("json_error"));
		}

		categories = new ArrayList<Category>();

		// families is parsed as a JSON array of objects with name, attr and pinned; attr becomes
		// the id used to match API entries.
		String options = ContainerHolderSingleton.getContainerHolder(
				(JalvetixApplication) ctx.getApplicationContext())
				.getContainer().getString("families");

		HashMap<String, Category> categoryHashMap = new HashMap<>();

		JSONArray arrayCategories = new JSONArray(options);

		for (int i = 0; i < arrayCategories.length(); i++) {
			Category category = new Category();
			JSONObject jsonCategory = arrayCategories.getJSONObject(i);

			category.setName(jsonCategory.optString("name"));
			category.setId(jsonCategory.getString("attr"));
			category.setPinned(jsonCategory.optBoolean("pinned"));
			// When two families entries share an attr, the later one replaces the earlier in the
			// map.
			categoryHashMap.put(category.getId(), category);
		}

		Category category;
		for (int i = 0; i < resp.length(); i++) {
			String id = resp.getJSONObject(i).optString("id");

			// An API id missing from families gets a new category named after its tag. A match
			// keeps the configured name and pinned flag, and families entries the API did not
			// return are dropped.
			category = categoryHashMap.get(id);
			if (category == null) {
				category = new Category();
				category.setId(id);
				category.setName(resp.getJSONObject(i).optString("tag"));
			}

			category.setLocalizable(resp.getJSONObject(i).optString(
					"localizable"));
			category.setNumDeals(resp.getJSONObject(i).optInt("deals", 0));

			// child is required; if it is missing, a JSONException aborts the rest of the parse.
			JSONArray childs = resp.getJSONObject(i).getJSONArray("child");

			ArrayList<Category> subcategories = new ArrayList<Category>();

			SharedPreferences sp = ctx.getSharedPreferences(
					"JalvetixPreferences", Context.MODE_PRIVATE);
			for (int x = 0; x < childs.length(); x++) {
				Category childCategory = new Category();
				childCategory.setId(childs.getJSONObject(x).optString("id"));
				childCategory
						.setName(childs.getJSONObject(x).optString("tag"));
				childCategory.setNumDeals(childs.getJSONObject(x).optInt(
						"deals"));

				// The date stored in preferences wins. AppConfig's value, formatted with the same
				// pattern, is only the default, so either way the date goes through the same
				// string form.
				String defaultSubCategoryClick = AppConfig.getInstance()
						.dateToString(
								AppConfig.getInstance().getLastClickFromCategory(
										childCategory.getId()),
								"dd-MM-yyyy HH:mm:ss");

				String lastSubCategoryClick = sp.getString("subcategory_lastclick_"
						+ childCategory.getId(), defaultSubCategoryClick);

				childCategory.setLastClick(AppConfig.getInstance()
						.stringToDate(lastSubCategoryClick,
								"dd-MM-yyyy HH:mm:ss"));

				/* Añadimos la posicion que deberia tener este deal si viniese del webservice*/
				childCategory.setWsPosition(x);

				// Children with zero deals are dropped after wsPosition has been set from x, so
				// positions can have gaps: with three children and none in the middle one, the
				// kept ones hold 0 and 2.
				if (childCategory.getNumDeals() != 0) {
					subcategories.add(childCategory);
				}
			}

			String defaultLastClick = AppConfig.getInstance().dateToString(
					AppConfig.getInstance().getLastClickFromCategory(
							category.getId()),
					"dd-MM-yyyy HH:mm:ss");
			String lastClick = sp.getString(
					"category_lastclick_" + category.getId(), defaultLastClick);

			category.setLastClick(AppConfig.getInstance().stringToDate(
					lastClick, "dd-MM-yyyy HH:mm:ss"));

			category.setSubCategories(subcategories);

			/* Añadimos la posicion que deberia tener este deal si viniese del webservice*/
			category.setWsPosition(i);
			// Top-level categories are kept even when they have zero deals, unlike subcategories.
			categories.add(category);
		}

	}

}
