/*
 * SQLite helper for the app_msg_cache table, which holds app messages keyed by package, app id and
 * message id. getHelper keeps one instance per process, built on the application context.
 */
package com.cocos.push.service.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppMsgDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "cc_push_app_msg.db";
    private static final int DB_VERSION = 1;
    private static AppMsgDbHelper helper = null;

    private AppMsgDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * synchronized, so concurrent first calls still create only one helper.
     */
    static synchronized AppMsgDbHelper getHelper(Context context) {
        if (helper == null) {
            helper = new AppMsgDbHelper(context.getApplicationContext());
        }
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists app_msg_cache (_id integer primary key autoincrement, pkg text, app_id text, msg_id text, app_msg text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table and recreates it, so all cached messages are lost on a
        // version change.
        db.execSQL("drop table if exists app_msg_cache");
        onCreate(db);
    }
}
