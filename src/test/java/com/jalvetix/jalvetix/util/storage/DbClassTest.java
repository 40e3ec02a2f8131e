package com.jalvetix.jalvetix.util.storage;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DbClassTest {

    @Test
    public void citiesTableKeepsOneRowPerStoreId() {
        SQLiteDatabase db = new DbClass(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("id", "1");
        v.put("name", "Madrid");
        db.insert("stores", null, v);
        v.put("name", "Madrid centro");
        db.insertWithOnConflict("stores", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        Cursor c = db.rawQuery("SELECT name FROM stores WHERE id=?", new String[] { "1" });
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Madrid centro", c.getString(0));
        c.close();
    }
}
