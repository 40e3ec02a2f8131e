/*
 * Base for API tasks that read deal JSON. parseDealLight turns one deal object into a Deal holding
 * the fields the home lists use, and HomeRatedDealsTasks and HomeSoldDealsTasks call it once per
 * response element. Private helpers turn a features array into strings, an options array into
 * MultiOption entries with nested definitions, and shipping info into the ids of enabled price
 * criteria. A JSONException from a required field propagates to the caller, while optional parts
 * fail quietly and stay unset.
 */
package com.jalvetix.jalvetix.net;

import android.content.Context;

import com.jalvetix.jalvetix.util.exceptions.GrpApiException;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.util.model.DealPrice;
import com.jalvetix.jalvetix.util.model.DefinitionMultiOption;
import com.jalvetix.jalvetix.util.model.Loc;
import com.jalvetix.jalvetix.util.model.MultiOption;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class dealParsers extends ApiParser{

	/**
	 * Passes the method name straight to ApiParser; subclasses may give "" and set the query
	 * later.
	 */
	public dealParsers(String method, Context ctx) {
		super(method, ctx);
	}

	/**
	 * Parseja un deal amb els camps necessaris per a la home (urls, nom, titol, imatge, etc)
	 */
	protected Deal parseDealLight(JSONObject dealJSON) throws GrpApiException, JSONException {
		Deal deal = new Deal();

		// Only the first geolocation is used. An empty array throws on get(0), and a latitude or
		// longitude that is missing or not a number throws on parseDouble; both are caught and
		// leave no locations set.
		if(dealJSON.has("geoLocations") && !dealJSON.isNull("geoLocations")){
			try{
				JSONArray arrayg = dealJSON.getJSONArray("geoLocations");
				ArrayList<Loc> geolocationsarray = new ArrayList<Loc>();
				JSONObject io = (JSONObject) arrayg.get(0);
				Loc loc = new Loc();
				loc.setAddress(io.optString("address"));
				loc.setLatitude(Double.parseDouble(io.optString("latitude")));
				loc.setLongitude(Double.parseDouble(io.optString("longitude")));
				geolocationsarray.add(loc);
				deal.setArrayGeoLocations(geolocationsarray);
			}catch (JSONException | NumberFormatException e){}
		}

		// storeIds is required, and getJSONArray throws when it is missing, so the whole deal
		// fails.
		JSONArray stores = dealJSON.getJSONArray("storeIds");
		String storesStr ="";
		String storeId = "";
		// storeId takes the first non-empty id, while storesStr joins all of them. ["12","34"]
		// gives "12" and "12,34", ["","7"] gives "7" and ",7", and an empty array leaves both as
		// "".
		for(int i = 0;i<stores.length();i++){
			if(storeId.equals("")) storeId = stores.getString(i);
			storesStr+=stores.getString(i);
			if(i<stores.length()-1)storesStr+=",";
		}

		deal.setStore_id(storeId);
		deal.setOriginalStoreId(storesStr);
		deal.setUrl(dealJSON.optString("productUrl"));
		// mainAttribute, productId, title, tradeName and image are read with getString and throw
		// when absent. productUrl, sku and isMultiProduct are optional.
		deal.setMainCategory(dealJSON.getString("mainAttribute"));
		deal.setProductId(dealJSON.getString("productId"));
		// Optional; the reminder of a deal left in the background reopens it by its sku.
		deal.setSku(dealJSON.optString("sku", null));
		deal.setTitle(dealJSON.getString("title"));
		deal.setTradeName(dealJSON.getString("tradeName"));
		// A missing flag is stored as the string "false", not a boolean.
		deal.setIsMultiproduct(dealJSON.optString("isMultiProduct", "false"));
		DealPrice pricesDeal;
		// A missing or non-object "prices" leaves the deal without prices. Inside it, a price,
		// discount or specialPrice that is missing or JSON null becomes "0".
		try{
			JSONObject prices = dealJSON.getJSONObject("prices");
			pricesDeal = new DealPrice();
			pricesDeal.setPrice(prices.isNull("price") ? "0":prices.getString("price"));
			pricesDeal.setDiscount(prices.isNull("discount") ? "0":prices.getString("discount"));
			pricesDeal.setSpecialPrice(prices.isNull("specialPrice") ? "0":prices.getString("specialPrice"));
			deal.setPrices(pricesDeal);
		}catch(JSONException e){
		}
		// Features are set only when the key exists and is not JSON null, so the deal's features
		// stay unset otherwise.
		if(dealJSON.has("features") && !dealJSON.isNull("features")) {
			deal.setFeatures( parseFeatures( dealJSON.getJSONArray("features") ) );
		}
		deal.setImage(dealJSON.getString("image"));
		// Marks the deal with detail level 1 after the light parse.
		deal.setNivellDetall(1);

		return deal;
	}

	private ArrayList<String> parseFeatures(JSONArray array) throws JSONException{
		ArrayList<String> features = new ArrayList<String>();
		// optString converts each item to text, so a numeric feature such as 3 becomes "3".
		for(int i=0; i<array.length(); i++) features.add(array.optString(i));
		return features;
	}

	/**
	 * PArsejar la informacio de les opcions disponibles d'una oferta
	 *
	 */
	private ArrayList<MultiOption> parseOptions(JSONArray options) throws JSONException{
		ArrayList<MultiOption> multioptionsArray = new ArrayList<MultiOption>();
		for(int i =0;i<options.length();i++){
			MultiOption mo = new MultiOption();

			JSONObject option;
			// An option may be an object or a string that holds JSON. A string that is not valid
			// JSON throws and aborts the whole list.
			if(options.get(i) instanceof JSONObject) {
				option = options.getJSONObject(i);
			}else{
				option = new JSONObject(options.getString(i));
			}
			mo.setTitle(option.optString("title"));
			JSONArray arrayDefinition = option.optJSONArray("definition");
			ArrayList<DefinitionMultiOption> defArray = new ArrayList<DefinitionMultiOption>();
			// An option without a "definition" array still gets added, with an empty definition
			// list.
			if(arrayDefinition!=null){
				for(int x =0;x<arrayDefinition.length();x++){
					DefinitionMultiOption df = new DefinitionMultiOption();

					// title, price, sku and type are required for each definition, and any missing
					// one throws. relatedTitle falls back to "".
					df.setTitle(arrayDefinition.getJSONObject(x).getString("title"));
					df.setPrice(arrayDefinition.getJSONObject(x).getString("price"));
					df.setSku(arrayDefinition.getJSONObject(x).getString("sku"));
					df.setType(arrayDefinition.getJSONObject(x).getString("type"));
					df.setRelatedTitle(arrayDefinition.getJSONObject(x).optString("relatedTitle"));
					// Each "related" entry becomes a second-level definition added to the parent's
					// getArraySegundoNivel list, and all of its fields are optional.
					if(arrayDefinition.getJSONObject(x).has("related")){
						JSONArray arraysegundonivel = arrayDefinition.getJSONObject(x).getJSONArray("related");
						for(int z =0;z<arraysegundonivel.length();z++){
							DefinitionMultiOption df2 = new DefinitionMultiOption();

							df2.setTitle(arraysegundonivel.getJSONObject(z).optString("title"));
							df2.setPrice(arraysegundonivel.getJSONObject(z).optString("price"));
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
	 * Parseja informacio s'opcions d'enviament d'una oferta. Obte una llista amb els ids dels criteris de preu habilitats
	 */
	private ArrayList<String> parseShipingInfo(JSONObject o) throws JSONException {
		ArrayList<String> temp = new ArrayList<String>();
		// shipping_cost_info must exist, or getJSONArray throws.
		for(int i=0;i<o.getJSONArray("shipping_cost_info").length();i++){
			// Only entries whose "enable" equals "1", ignoring case, are kept.
			// [{id:"3",enable:"1"},{id:"4",enable:"0"}] yields ["3"].
			if(o.getJSONArray("shipping_cost_info").getJSONObject(i).getString("enable").equalsIgnoreCase("1")){//si es '1' es que el criteri de preu esta habilitat
				temp.add(o.getJSONArray("shipping_cost_info").getJSONObject(i).getString("id"));
			}
		}
		return temp;
	}

}
