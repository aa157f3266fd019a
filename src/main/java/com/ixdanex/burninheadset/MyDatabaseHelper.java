/*
 * Creates the single record table in record.db on first open; the player screen and the tests read
 * and update its rows by headset name.
 */
package com.ixdanex.burninheadset;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the record table: a row per headset with its minutes, last time, in all and per noise.
 */
public class MyDatabaseHelper extends SQLiteOpenHelper {

    public MyDatabaseHelper(Context context) {
        super(context, "record.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every count column defaults to 0, so a row inserted with only a name, as Start does,
        // starts at zero.
        db.execSQL("create table record (name text, total integer default 0, last integer default 0, "
                + "white integer default 0, pink integer default 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
