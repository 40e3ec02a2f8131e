/*
 * Opens the app's SQLite file named grp at schema version 1. On the first open, when the file does
 * not yet exist, SQLiteOpenHelper calls onCreate, which builds the stores, categories and
 * notifications tables that DbHelper reads and writes.
 */
package com.jalvetix.jalvetix.util.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbClass extends SQLiteOpenHelper {

	private static final String DB_NAME = "grp";
	private static final int DATABASE_VERSION = 1;
	
	private static final String STORES_TABLE = "CREATE TABLE stores (" + "`id` VARCHAR(255) PRIMARY KEY," + "`code` VARCHAR(255)," + "`name` VARCHAR(255),"
			+ "`segmentLabel` VARCHAR(255)," + "`segmentCode` VARCHAR(255)," + "`latitude` VARCHAR(255)," + "`longitude` VARCHAR(255)" +
			");";
	/**
	 * Rows are keyed by id and storeId together, so one category id can appear once per store;
	 * subcategory_id holds the parent's id for a child row and -1 for a top-level one, as
	 * DbHelper.saveCategories writes them.
	 */
	private static final String CATEGORIES_TABLE = "CREATE TABLE categories (" + "`id` VARCHAR(255)," + "`storeId` VARCHAR(255)," + "`name` VARCHAR(255),"
			+ "`subcategory_id` VARCHAR(255)," + "`num_deals` INT(11)," + "`localizable` VARCHAR(255)," + "`lastClick` LONG," + "`pinned` INT(1), " +
					"PRIMARY KEY (id, storeId)" +
			");";
	private static final String NOTIFICATIONS_TABLE = "CREATE TABLE notifications (" + "`id` VARCHAR(255) PRIMARY KEY," + "`content` TEXT,"
			+ "`url` VARCHAR(255)," + "`icon` VARCHAR(255)," + "`date` LONG" +
			");";
	
	public DbClass(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL(STORES_TABLE);
		db.execSQL(CATEGORIES_TABLE);
		db.execSQL(NOTIFICATIONS_TABLE);
		
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	
	

}
