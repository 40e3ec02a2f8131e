/*
 * Static access to the tables DbClass defines. Every method holds the semaphor lock and reopens
 * the shared db handle when it is null, closed or read-only. All methods but readPush and
 * setLastClickToCategory close the handle before returning, so the next call reopens it. Stores
 * are replaced as a whole and categories per store, flattened into one table with a parent column.
 * Notifications are upserted by id and pruned after a week when read.
 */
package com.jalvetix.jalvetix.util.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jalvetix.jalvetix.util.model.Category;
import com.jalvetix.jalvetix.util.model.Notification;
import com.jalvetix.jalvetix.util.model.Store;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DbHelper {

	/**
	 * One handle shared by every method and touched only while semaphor is held, since a method
	 * closing it could otherwise pull it from under another thread.
	 */
	private static SQLiteDatabase db;
	private static final Object semaphor = new Object();

	/**
	 * Does nothing for a null id. Otherwise it counts rows with this id, updates the row if there
	 * is one or inserts a new one, and in both cases sets date to now, so saving a notification
	 * again restarts its one-week life in readPush.
	 */
	public static void savePush(String id, String content, String url, String icon, Context c) {

		if (id != null) {
			synchronized (semaphor) {
				// Reopen when there is no handle yet, when an earlier call closed it, or when it
				// was opened read-only.
				if ((db == null) || (!db.isOpen()) || (db.isReadOnly()))
					db = new DbClass(c).getWritableDatabase();

				Cursor res = db.rawQuery("SELECT id FROM notifications where id=?", new String[] { id });

				Date d = new Date();

				ContentValues v = new ContentValues();
				v.put("id", id);
				v.put("content", content);
				v.put("url", url);
				v.put("icon", icon);
				v.put("date", d.getTime());

				if (res.getCount() > 0) { // Already exists

					int rows = db.update("notifications", v, "id=?", new String[] { "" + id });

					Log.e("rows", "" + rows);
				} else { // Insert new values

					db.insert("notifications", null, v);
				}
				res.close();
				db.close();
			}
		}

	}
	
	/**
	 * Deletes notifications dated seven days ago or earlier, then returns every remaining row as a
	 * Notification, newest date first; an empty table gives an empty list.
	 */
	public static ArrayList<Notification> readPush(Context c) {
		synchronized (semaphor) {
			if ((db == null) || (!db.isOpen()) || (db.isReadOnly()))
				db = new DbClass(c).getWritableDatabase();
			
			Calendar calendar = Calendar.getInstance();
			// Moves the calendar back seven days at the current time of day; a default lenient
			// Calendar rolls past the year start, so day 3 becomes day 361 or 362 of the year
			// before. Rows whose stored millis are at or below that instant are deleted next.
			calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 7);
			
			// Remove notifications older than a week
			db.execSQL("delete from notifications where date<=" + calendar.getTime().getTime());
			
			ArrayList<Notification> pushes = new ArrayList<Notification>();
			
			Cursor res = db.query(false, "notifications", new String[] { "id", "content", "url", "icon", "date" }, null, null, null, null,"date desc", null);
			for (int i = 0; i < res.getCount(); i++) {
				
				res.moveToPosition(i);
				
				Notification locNot = new Notification();
				
				locNot.setId(res.getString(res.getColumnIndex("id")));
				locNot.setContent(res.getString(res.getColumnIndex("content")));
				locNot.setUrl(res.getString(res.getColumnIndex("url")));
				locNot.setIcon(res.getString(res.getColumnIndex("icon")));
				
				long dat = res.getLong(res.getColumnIndex("date"));
				
				locNot.setDate(new Date(dat));
				
				Log.e("buh",locNot.getContent());
				
				pushes.add(locNot);
			}
			res.close();
			
			return pushes;
		}
	}

	/**
	 * Replaces the whole stores table with the given list; a null or empty list returns early and
	 * leaves the stored rows in place. As id is the primary key, a later store repeating an id is
	 * refused by insert, which returns -1 without throwing, so the first one stays.
	 */
	public static void saveStores(ArrayList<Store> stores, Context c) {

		if ((stores == null) || (stores.size() == 0))
			return;

		synchronized (semaphor) {
			if ((db == null) || (!db.isOpen()) || (db.isReadOnly()))
				db = new DbClass(c).getWritableDatabase();

			// Update deletes all last values and inserts values again
			db.delete("stores", null, null);

			// (id, code, name, segmentLabel, segmentCode, latitude, longitude)
			for (Store loc : stores) {

				ContentValues v = new ContentValues();
				v.put("id", loc.getStoreId());
				v.put("code", loc.getStoreCode());
				v.put("name", loc.getStoreName());
				v.put("segmentLabel", loc.getSegmentLabel());
				v.put("segmentCode", loc.getSegmentCode());
				v.put("latitude", loc.getLatitude());
				v.put("longitude", loc.getLongitude());

				db.insert("stores", null, v);
			}

			db.close();
		}

	}

	/**
	 * Returns every stored row as a Store in whatever order SQLite yields, since no sort is given;
	 * an empty table gives an empty list.
	 */
	public static ArrayList<Store> readStores(Context c) {
		synchronized (semaphor) {
			if ((db == null) || (!db.isOpen()) || (db.isReadOnly()))
				db = new DbClass(c).getWritableDatabase();

			Cursor res = db.query(false, "stores", new String[] { "id", "code", "name", "segmentLabel", "segmentCode", "latitude", "longitude" }, null, null,
					null, null, null, null);
			ArrayList<Store> stores = new ArrayList<Store>();

			while (res.moveToNext()) {
				Store loc = new Store();

				loc.setStoreId(res.getString(res.getColumnIndex("id")));
				loc.setStoreCode(res.getString(res.getColumnIndex("code")));
				loc.setStoreName(res.getString(res.getColumnIndex("name")));
				loc.setSegmentLabel(res.getString(res.getColumnIndex("segmentLabel")));
				loc.setSegmentCode(res.getString(res.getColumnIndex("segmentCode")));
				loc.setLatitude(res.getString(res.getColumnIndex("latitude")));
				loc.setLongitude(res.getString(res.getColumnIndex("longitude")));

				stores.add(loc);

			}
			res.close();
			db.close();

			return stores;
		}

	}
	
	/**
	 * Returns the store with this id, or null when none matches; id is the primary key, so at most
	 * one row can match.
	 */
	public static Store readStore(Context c, String storeId){
		synchronized (semaphor) {
			if ((db == null) || (!db.isOpen()) || (db.isReadOnly()))
				db = new DbClass(c).getWritableDatabase();
			
			Cursor res = db.query(false, "stores", new String[] { "id", "code", "name", "segmentLabel", "segmentCode", "latitude", "longitude" }, 
					"id=?", new String[] { storeId }, null, null, null, null);
			
			Store store = null;
			if (res != null && res.getCount() > 0) {
				res.moveToFirst();
				store = new Store();
				
				store.setStoreId(res.getString(res.getColumnIndex("id")));
				store.setStoreCode(res.getString(res.getColumnIndex("code")));
				store.setStoreName(res.getString(res.getColumnIndex("name")));
				store.setSegmentLabel(res.getString(res.getColumnIndex("segmentLabel")));
				store.setSegmentCode(res.getString(res.getColumnIndex("segmentCode")));
				store.setLatitude(res.getString(res.getColumnIndex("latitude")));
				store.setLongitude(res.getString(res.getColumnIndex("longitude")));
				
				res.close();
			}
			db.close();
			
			return store;
		}

	}
	
	/**
	 * Replaces only this store's categories. Its old rows are deleted, then each category is
	 * inserted with subcategory_id -1 and each direct subcategory with its parent's id, so only
	 * two levels are written. A null or empty list returns early and keeps the old rows. Every
	 * category and subcategory needs a non-null lastClick.
	 */
	public static void saveCategories(ArrayList<Category> categories, String storeId, Context c) {

		if ((categories == null) || (categories.size() == 0))
			return;
		
		synchronized (semaphor) {
			if ((db == null) || (!db.isOpen()) || (db.isReadOnly()))
				db = new DbClass(c).getWritableDatabase();
				
			//The delete method takes into account the store id.
			db.delete("categories", "storeId=?", new String[]{storeId});
			
			ContentValues v;
			
			for(Category category: categories){
				
				v = new ContentValues();
				v.put("id", category.getId());
				v.put("storeId", storeId);
				v.put("subcategory_id", "-1");
				v.put("name", category.getName());
				v.put("num_deals", category.getNumDeals());
				v.put("localizable", category.getLocalizable());
				v.put("lastClick", category.getLastClick().getTime());
				v.put("pinned", (category.getPinned()) ? 1 : 0);
				
				// Rows are keyed by id and storeId, so a row whose id this store already holds,
				// such as a child listed under two parents, is refused by insert, which returns -1
				// without throwing.
				db.insert("categories", null, v);
				
				if (category.getSubCategories() != null && category.getSubCategories().size() > 0) {
					for (Category subCategory: category.getSubCategories()) {
						
						v = new ContentValues();
						v.put("id", subCategory.getId());
						v.put("storeId", storeId);
						v.put("subcategory_id", category.getId());
						v.put("name", subCategory.getName());
						v.put("num_deals", subCategory.getNumDeals());
						v.put("localizable", subCategory.getLocalizable());
						v.put("lastClick", subCategory.getLastClick().getTime());
						v.put("pinned", (subCategory.getPinned()) ? 1 : 0);
						
						db.insert("categories", null, v);
					}
				}
			}
			
			db.close();
		}
		
	}
	
	/**
	 * Rebuilds the two-level tree for one store: top-level rows first, by latest lastClick when
	 * asked, then one extra query per parent for its children, unsorted. With not_empty only rows
	 * with num_deals above 0 are kept at both levels, and a parent filtered out takes its children
	 * with it.
	 */
	public static ArrayList<Category> readCategories(Context c, String storeId, boolean not_empty, boolean orderByLastClick) {
		ArrayList<Category> categories = new ArrayList<Category>();
		
		synchronized (semaphor) {
			if ((db == null) || (!db.isOpen()) || (db.isReadOnly()))
				db = new DbClass(c).getWritableDatabase();
			
			Category category;
			
			String where = "storeId=?  AND subcategory_id = -1";
			if(not_empty)
				where += " AND (num_deals>0 AND num_deals <> -1)";
			String orderBy = null;
			if(orderByLastClick){
				orderBy = "lastClick DESC";
			}

			Cursor res = db.query(false, "categories", new String[] { "id", "name", "num_deals", "localizable", "lastClick", "pinned" }, 
					where, new String[] { storeId }, null, null, orderBy, null);
			
			
			
			while (res.moveToNext()) {
				category = new Category();
				category.setId(res.getString(res.getColumnIndex("id")));
				category.setName(res.getString(res.getColumnIndex("name")));
				category.setNumDeals(res.getInt(res.getColumnIndex("num_deals")));
				category.setLocalizable(res.getString(res.getColumnIndex("localizable")));
				category.setLastClick(new Date(res.getLong(res.getColumnIndex("lastClick"))));
				category.setPinned((res.getInt(res.getColumnIndex("pinned")) == 1));
				
				where = "storeId=?  AND subcategory_id=?";
				if (not_empty)
					where += " AND (num_deals>0 AND num_deals <> -1)";
				
				// The filter string is rebuilt above for each parent, so the num_deals clause is
				// added once per query and does not pile up across iterations.
				Cursor res2 = db.query(false, "categories", new String[] { "id", "name", "num_deals", "localizable", "lastClick", "pinned" }, 
						where, new String[] { storeId, category.getId() }, null, null, null, null);
				// A parent with no matching children is given no subcategory list here.
				if (res2 != null && res2.getCount() > 0) {
					ArrayList<Category> subcategories = new ArrayList<Category>();
					
					Category subcategory;
					while (res2.moveToNext()) {
						subcategory = new Category();
						subcategory.setId(res2.getString(res2.getColumnIndex("id")));
						subcategory.setName(res2.getString(res2.getColumnIndex("name")));
						subcategory.setNumDeals(res2.getInt(res2.getColumnIndex("num_deals")));
						subcategory.setLocalizable(res2.getString(res2.getColumnIndex("localizable")));
						subcategory.setLastClick(new Date(res2.getLong(res2.getColumnIndex("lastClick"))));
						subcategory.setPinned((res2.getInt(res2.getColumnIndex("pinned")) == 1));
						
						subcategories.add(subcategory);
					}
	
					category.setSubCategories(subcategories);
				}
				res2.close();
				
				categories.add(category);
			}
			
			res.close();
			db.close();
		}
		
		return categories;
	}
	
	/**
	 * Sets lastClick to now on every row with this id, in any store and at either level, since the
	 * update has no storeId clause. The moment is also formatted with Category.lastClickDateFormat
	 * and committed synchronously to preferences under both the category and subcategory keys.
	 */
	public static void setLastClickToCategory(Context context, String categoryId) {
		synchronized (semaphor) {
			if ((db == null) || (!db.isOpen()) || (db.isReadOnly()))
				db = new DbClass(context).getWritableDatabase();
			
			ContentValues cv = new ContentValues();
			cv.put("lastClick", new Date().getTime());
			
			db.update("categories", cv, "id=?", new String[]{categoryId});
			// CategoriesTask reads the click back from these prefs when it saves the directory again.
			String lastClick = new SimpleDateFormat(Category.lastClickDateFormat).format(new Date());
			context.getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE).edit().putString("category_lastclick_" + categoryId, lastClick).putString("subcategory_lastclick_" + categoryId, lastClick).commit();
		}
	}
	
	/**
	 * Returns every child row of one store as a flat list, with no parent attached and no
	 * num_deals filter, by latest lastClick first when asked.
	 */
	public static ArrayList<Category> readAllSubcategories(Context context, String storeId, boolean orderByLastClick) {
		ArrayList<Category> categories = new ArrayList<Category>();
		
		synchronized (semaphor) {
			if (db == null || !db.isOpen() || db.isReadOnly())
				db = new DbClass(context).getWritableDatabase();
			
			Category category;
			
			String where = "storeId=? AND subcategory_id <> -1";
			String orderBy = null;
			if (orderByLastClick)
				orderBy = "lastClick DESC";
			
			Cursor res = db.query(false, "categories", new String[] { "id", "name", "num_deals", "localizable", "lastClick", "pinned" }, 
					where, new String[] { storeId }, null, null, orderBy, null);
			
			while (res.moveToNext()) {
				category = new Category();
				category.setId(res.getString(res.getColumnIndex("id")));
				category.setName(res.getString(res.getColumnIndex("name")));
				category.setNumDeals(res.getInt(res.getColumnIndex("num_deals")));
				category.setLocalizable(res.getString(res.getColumnIndex("localizable")));
				category.setLastClick(new Date(res.getLong(res.getColumnIndex("lastClick"))));
				category.setPinned((res.getInt(res.getColumnIndex("pinned")) == 1));
				
				categories.add(category);
			}
			
			res.close();
			db.close();
		}
		
		return categories;
	}

}
