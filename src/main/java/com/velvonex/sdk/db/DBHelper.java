/*
 * Creates and upgrades the local SQLite database that holds the event table. A fresh install runs
 * onCreate with the full current schema. An existing database at version 1 or 2 goes through
 * onUpgrade, which adds the missing columns in order until it matches version 3.
 */
package com.velvonex.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvonex.sdk.utils.Log;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "jh_oversea_sdk_db";
    /**
     * Raising this runs onUpgrade on existing installs, so each bump needs a matching step there.
     */
    private static final int VERSION = 3;
    public static final String EVENT_TABLE = "event";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("DbHelper onCreate");
        // create_time has no default, so every insert must supply it; is_send starts at 0.
        String eventSql = "create table if not exists event (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "uid varchar(128) not null, " +
                "user_name varchar(128) not null, " +
                "name varchar(128) not null, " +
                "is_send bit(1) not null default 0, " +
                "type bit(1) not null, " +
                "create_time INTEGER not null" +
                ");";
        db.execSQL(eventSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("DbHelper onUpgrade " + oldVersion + " to " + newVersion);
        int updateVersion = oldVersion;
        // The steps chain: from version 1 this step sets updateVersion to 2, so the next step also
        // runs. From version 2 only the user_name step runs.
        if (1 == updateVersion) {
            Log.d("upgrade database, oldVersion is " + oldVersion);
            // SQLite only allows adding a NOT NULL column when it has a non-null default, hence
            // the empty-string default.
            db.execSQL("alter table event add uid varchar(128) not null default ''");
            updateVersion = oldVersion + 1;
        }
        if (2 == updateVersion) {
            Log.d("upgrade database, oldVersion is " + oldVersion);
            db.execSQL("alter table event add user_name varchar(128) not null default ''");
            updateVersion++;
        }
        if(updateVersion == newVersion){
            Log.d("the database is already update");
        }
    }
}
