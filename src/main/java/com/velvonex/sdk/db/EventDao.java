/*
 * Keeps tracking events as rows of DBHelper's event table so they can be reported in batches. add
 * inserts a row marked unsent and stamps the bean with its new id and creation time.
 * prepareSendData reads the unsent rows of one type in ascending id. update then writes the bean's
 * is_send flag back to its row. One shared instance owns the DBHelper.
 */
package com.velvonex.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvonex.sdk.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the tracking events in DBHelper's event table.
 */
public class EventDao {

    /**
     * Created by the first getInstance call; later calls return it and ignore their context.
     */
    private static EventDao instance;
    private DBHelper mDBHelper;

    private EventDao(Context context) {
        // Holding the application context keeps the shared instance from retaining whichever
        // Activity or Service asked for it first.
        mDBHelper = new DBHelper(context.getApplicationContext());
    }

    public static EventDao getInstance(Context context) {
        if (instance == null) {
            instance = new EventDao(context);
        }
        return instance;
    }

    /**
     * Stores the bean as unsent, stamped with the current time; the bean gets its id and time.
     * A missing uid or user name is stored as "" (no user logged in yet).
     */
    public void add(EventBean eventBean) {
        // Seconds rather than milliseconds, e.g. 12345678 ms becomes 12345; prepareSendData reads
        // it back with getLong.
        long createTime = System.currentTimeMillis() / 1000;
        ContentValues values = new ContentValues();
        values.put("uid", eventBean.getUid() == null ? "" : eventBean.getUid());
        values.put("user_name", eventBean.getUserName() == null ? "" : eventBean.getUserName());
        values.put("name", eventBean.getName() == null ? "" : eventBean.getName());
        // Every new row starts unsent (0), which is what the selection in prepareSendData matches.
        values.put("is_send", 0);
        values.put("type", eventBean.getType());
        values.put("create_time", createTime);
        long id = mDBHelper.getWritableDatabase().insert(DBHelper.EVENT_TABLE, null, values);
        // SQLiteDatabase.insert returns -1 on failure; the bean then keeps its old id, flag and
        // time.
        if (id == -1) {
            Log.e("EventDao add failed, name = " + eventBean.getName());
            return;
        }
        // The row id is the key update later uses, so a bean that failed to insert cannot be
        // marked sent.
        eventBean.setId(id);
        eventBean.setIsSend(0);
        eventBean.setCreateTime(createTime);
    }

    /**
     * The unsent rows of the given type, oldest first.
     */
    public List<EventBean> prepareSendData(int type) {
        List<EventBean> beans = new ArrayList<>();
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        // The projection order fixes the column indexes 0 to 6 read below, and ordering by id
        // returns rows in ascending id.
        Cursor cursor = db.query(DBHelper.EVENT_TABLE,
                new String[]{"id", "uid", "user_name", "name", "is_send", "type", "create_time"},
                "type = ? and is_send = ?", new String[]{String.valueOf(type), "0"},
                null, null, "id");
        try {
            while (cursor.moveToNext()) {
                EventBean bean = new EventBean();
                bean.setId(cursor.getLong(0));
                bean.setUid(cursor.getString(1));
                bean.setUserName(cursor.getString(2));
                bean.setName(cursor.getString(3));
                bean.setIsSend(cursor.getInt(4));
                bean.setType(cursor.getInt(5));
                bean.setCreateTime(cursor.getLong(6));
                beans.add(bean);
            }
        } finally {
            // Closed in finally so a failing read does not leak the cursor.
            cursor.close();
        }
        return beans;
    }

    /**
     * Persists the bean's is_send flag.
     */
    public void update(EventBean eventBean) {
        // Only is_send is written; a bean whose id matches no row changes nothing.
        ContentValues values = new ContentValues();
        values.put("is_send", eventBean.getIsSend());
        mDBHelper.getWritableDatabase().update(DBHelper.EVENT_TABLE, values, "id = ?",
                new String[]{String.valueOf(eventBean.getId())});
    }
}
