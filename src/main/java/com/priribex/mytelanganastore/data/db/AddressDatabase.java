/*
 * Stores delivery addresses in a single SQLite table on the device, through SQLiteOpenHelper.
 * insert writes one row per call, and getAll reads every row back into Address objects, newest
 * first by the autoincrement id. No method here edits or removes rows, and nothing checks for
 * duplicates.
 */
package com.priribex.mytelanganastore.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priribex.mytelanganastore.data.db.model.Address;

import java.util.ArrayList;
import java.util.List;

/**
 * The delivery addresses kept on the device, newest first.
 */
public class AddressDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "address.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_ADDRESS = "address";

    public AddressDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement _id is never copied into Address. It only orders the rows, since each
        // insert gets a higher id than any row before it.
        db.execSQL("CREATE TABLE " + TABLE_ADDRESS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                + "phone TEXT, address TEXT, city TEXT, area_name TEXT, area_id INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(Address address) {
        ContentValues values = new ContentValues();
        values.put("name", address.getName());
        values.put("phone", address.getPhone());
        values.put("address", address.getAddress());
        values.put("city", address.getCity());
        values.put("area_name", address.getAreaName());
        values.put("area_id", address.getAreaID());
        // Each call adds a new row, even for an address that is already stored.
        getWritableDatabase().insert(TABLE_ADDRESS, null, values);
    }

    public List<Address> getAll() {
        List<Address> list = new ArrayList<>();
        // Sorting on _id DESC puts the last inserted address first. The try-with-resources block
        // closes the cursor even if a column lookup throws.
        try (Cursor cursor = getReadableDatabase().query(TABLE_ADDRESS, null, null, null, null, null, "_id DESC")) {
            while (cursor.moveToNext()) {
                // An empty table yields an empty list, never null.
                Address address = new Address();
                // getColumnIndexOrThrow throws IllegalArgumentException if the column is missing,
                // which aborts the whole read.
                address.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                address.setPhone(cursor.getString(cursor.getColumnIndexOrThrow("phone")));
                address.setAddress(cursor.getString(cursor.getColumnIndexOrThrow("address")));
                address.setCity(cursor.getString(cursor.getColumnIndexOrThrow("city")));
                address.setAreaName(cursor.getString(cursor.getColumnIndexOrThrow("area_name")));
                address.setAreaID(cursor.getInt(cursor.getColumnIndexOrThrow("area_id")));
                list.add(address);
            }
        }
        return list;
    }
}
