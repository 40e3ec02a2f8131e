/*
 * Puts a tracking SDK behind a flavor check and a city check. initializeEtur fetches the list of
 * enabled city codes, caches it in the SYLEFEN shared preferences, starts the application's
 * tracker and closes the session; the close callback then upserts a new session. trackEvent,
 * upsertSession and closeSession each first ask sdkEnable, which compares the current store's
 * segment code against that cached list, so nothing is sent until the cache holds a matching code.
 * Exceptions inside these methods are printed, not rethrown, and SDK outcomes are only logged
 * through the response handlers.
 */
package com.jalvetix.jalvetix.etur;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalvetix.jalvetix.BuildConfig;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.model.User;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.ui.activities.MyApplication;

import sylefen.android.Session;
import sylefen.android.classes.Event;
import sylefen.android.classes.EventId;
import sylefen.android.classes.ExternalProfile;
import sylefen.android.classes.Item;
import sylefen.android.classes.ItemType;
import sylefen.android.classes.http.handlers.ResponseHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class to Etur integration at jalvetix
 */
public class EturUtils {

/**
 * Builds one event with one item, using the given id and quantity and stamped with the current
 * time. It sends the event through the application's tracker with its API key, and does nothing
 * when sdkEnable is false.
 */
public void trackEvent(String id,MyApplication application, Context context,EventId eventid,ItemType itemType, Integer quantity) {

	try {
		if (sdkEnable(context)) {
			Log.i(context.getResources().getString(R.string.etur_tag),"Initialize trackEvent");
			// A final copy lets the anonymous handler reach the context for its log tag.
			final Context c = context;
			ResponseHandler resp = new ResponseHandler() {

				@Override
				public void onDone() {
					Log.i(c.getResources().getString(R.string.etur_tag),
							"TRACK EVENT OK");
				}

				@Override
				public void onError(String error) {
					Log.e(c.getResources().getString(R.string.etur_tag),
							" TRACK EVENT FAIL: " + error);
				}

			};
			Item item= new Item();
			item.itemId = id;
			item.quantity = quantity;
			List<Item> items= new ArrayList<Item>();
			items.add(item);
			
			Event e= new Event(eventid,itemType,items,new Date());
			List<Event> events= new ArrayList<Event>();
			events.add(e);
			application.getTracker().trackEvent(context,application.getApiKey(),events,resp);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Upserts the SDK session under the provider id from resources. It adds the user's mail, name, id
 * and member id when AppConfig has a user; otherwise only the provider id is sent.
 */
public void upsertSession(final MyApplication application,final Activity activity) {
	try {
		if (sdkEnable(activity.getApplicationContext())) {
			Log.i(activity.getApplicationContext().getResources()
					.getString(R.string.etur_tag), "Initialize upsert session");
			final Activity c=activity;
			ResponseHandler resp = new ResponseHandler() {
				@Override
				public void onDone() {
					Log.i(c.getApplicationContext().getResources().getString(R.string.etur_tag),
							" UPSERT SESSION OK");
					
				}

				@Override
				public void onError(String error) {
					Log.e(c.getApplicationContext()
							.getResources().getString(R.string.etur_tag),
							"UPSERT SESSION FAIL");
				}

			};
			ExternalProfile channel = new ExternalProfile();
			channel.setProviderId(activity.getApplicationContext().getResources().getString(R.string.etur_provider));
			User u = AppConfig.getInstance().getUser();
			if (u != null) {
				channel.setEmail(u.getMail());
				channel.setName(u.getName());
				channel.setUserId(u.getId());
				channel.setUserName(u.getMemberId());
			}
			Session.upsert(activity, application.getApiKey(),channel,null,resp);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Closes the SDK session, and the close handler upserts a fresh one whether the close succeeded or
 * failed, so a completed close is always followed by an upsert attempt.
 */
public void closeSession(final MyApplication application,final Activity activity) {
	try {
		if (sdkEnable(activity.getApplicationContext())) {
			Log.i(activity.getApplicationContext().getResources()
					.getString(R.string.etur_tag), "Initialize close session");
			final Activity c=activity;
			ResponseHandler resp = new ResponseHandler() {
				@Override
				public void onDone() {
					Log.i(c.getApplicationContext().getResources().getString(R.string.etur_tag),
							" CLOSE SESSION OK");
					 upsertSession(application, activity);
				}

				@Override
				public void onError(String error) {
					Log.e(c.getApplicationContext()
							.getResources().getString(R.string.etur_tag),
							"CLOSE SESSION FAIL");
					upsertSession(application, activity);
				}

			};
			Session.close(activity,application.getApiKey(),resp);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}



/**
 * Returns true only for the jalvetix flavor when the current store's segment code is in the city
 * list cached by initializeEtur. An empty or absent cache makes the JSON parse throw, which yields
 * false.
 */
private boolean sdkEnable(Context context) throws JSONException {
	try {
		
		if (!BuildConfig.FLAVOR.equalsIgnoreCase("jalvetix")) return false;
		
		SharedPreferences settings = context.getSharedPreferences("SYLEFEN", Context.MODE_PRIVATE);
		
		// A null segment code never equals any cached entry, so valid stays false.
		String actualCity= AppConfig.getInstance().getCurrentStore(context).getSegmentCode();
		//Recupero ciudades validas
		JSONArray jArray  = new JSONArray(settings.getString("jArray", ""));
		//Evaluo si la ciudad actual es valida
		boolean valid = false;
		// The scan does not stop at the first match, so duplicate codes in the list do no harm.
		for (int i = 0; i < jArray.length(); i++) {
	        String city = jArray.getString(i);
	        Log.i(context.getResources().getString(R.string.etur_tag),"Evaluate code city: " + city);
	        if(city.equals(actualCity)){
	        	valid= true;
	        	Log.i(context.getResources().getString(R.string.etur_tag),"City code found");
	        } 
	    }
		return valid;
		
	} catch (Exception e) {
		e.printStackTrace();
		return false;
	}

}

/**
 * Fetches the enabled cities and caches them under jArray in the SYLEFEN prefs, then starts the
 * tracker and cycles the session. This is skipped for other flavors or when the store has no
 * segment code.
 */
public void initializeEtur(final Activity activity) {
	if (!BuildConfig.FLAVOR.equalsIgnoreCase("jalvetix")) return;

	try {
		String actualCity= AppConfig.getInstance().getCurrentStore(activity.getApplicationContext()).getSegmentCode();
		AppConfig.getInstance().getCurrentStore(activity.getApplicationContext());
		// With no segment code the fetch is skipped and the previous cached list stays in place.
		if(actualCity==null || "".equals(actualCity)) return;
		GetSdkEnable gse = new GetSdkEnable(activity.getApplicationContext(),
				new GetSdkEnableResponse() {

			@Override
			protected void onDone(Throwable e, String error,
					CitiesParse cp) {
				
				SharedPreferences settings = activity.getSharedPreferences("SYLEFEN", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				
				
				// The list is committed before closeSession runs, so the sdkEnable checks in the
				// close and upsert read the new cities.
				if (cp != null) {

					Log.i("Sylefen","Receive cities");

					MyApplication app = (MyApplication) activity
							.getApplication();

					app.runEturTracker();
					
					JSONArray jArray = new JSONArray(Arrays.asList(cp
							.getCities()));

					Log.i("Sylefen","Cities: "+jArray.toString());
					
					editor.putString("jArray", jArray.toString());
					editor.commit();
					EturUtils.this.closeSession(app,activity);

				}
				else {
					// An empty string makes the JSON parse in sdkEnable throw, which turns off
					// every tracking call until a later fetch succeeds.
					editor.putString("jArray", "");
					editor.commit();
					Log.e("Sylefen",  error);
				}
			}

		});
		gse.execute();
		
	} catch (Exception ex) {
		ex.printStackTrace();
	}
}

}
