/*
 * Provides a single shared access point to the app_msg_cache SQLite table, opened through
 * AppMsgDbHelper, which stores pushed messages per package. Callers save AppMsg rows, read back
 * all rows of one package by ascending _id, check whether a message id is already cached, and
 * delete rows by _id. Each call obtains its database from the helper again, and failures become
 * null or false returns; only throwables that are not Exceptions, such as Errors, propagate.
 */
package com.cocos.push.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cocos.push.service.model.AppMsg;
import com.cocos.push.service.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public final class AppMsgCacheDao {
    private static AppMsgCacheDao instance = null;

    private AppMsgCacheDao() {
    }

    /**
     * Lazily created and synchronized so concurrent first calls share one instance; the DAO holds
     * no other state.
     */
    public static synchronized AppMsgCacheDao getInstance() {
        if (instance == null) {
            instance = new AppMsgCacheDao();
        }
        return instance;
    }

    /**
     * Returns null instead of throwing when the helper cannot open the database; every caller
     * treats null as failure.
     */
    private SQLiteDatabase getReadableDb(Context context) {
        SQLiteDatabase database = null;
        try {
            database = AppMsgDbHelper.getHelper(context).getReadableDatabase();
        } catch (Exception e) {
            LogUtil.error("CCAppMsgCahceDao. getReadableDatase exception.");
        }
        return database;
    }

    /**
     * Returns null if no database can be obtained, an empty list if it is closed or the query
     * throws, and otherwise every row for packageName ordered by ascending _id.
     */
    public final ArrayList<AppMsg> getAppMsgList(Context context, String packageName) {
        SQLiteDatabase database = getReadableDb(context);
        if (database == null) {
            return null;
        }
        ArrayList<AppMsg> appMsgs = new ArrayList<AppMsg>();
        if (database.isOpen()) {
            Cursor cursor = null;
            try {
                cursor = database.rawQuery("select * from app_msg_cache where pkg=? order by _id asc", new String[]{packageName});
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        AppMsg appMsg = new AppMsg();
                        // Column indexes are looked up by name for each row, so the column order
                        // of select * does not matter.
                        appMsg.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        appMsg.setPackageName(cursor.getString(cursor.getColumnIndex("pkg")));
                        appMsg.setAppId(cursor.getString(cursor.getColumnIndex("app_id")));
                        appMsg.setMsgId(cursor.getString(cursor.getColumnIndex("msg_id")));
                        appMsg.setAppMsg(cursor.getString(cursor.getColumnIndex("app_msg")));
                        appMsgs.add(appMsg);
                        cursor.moveToNext();
                    }
                }
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            } catch (Throwable t) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                throw t;
            }
        }
        return appMsgs;
    }

    private SQLiteDatabase getWritableDb(Context context) {
        SQLiteDatabase database = null;
        try {
            database = AppMsgDbHelper.getHelper(context).getWritableDatabase();
        } catch (Exception e) {
            LogUtil.error("CCAppMsgCahceDao. getWritableDatabase exception.");
        }
        return database;
    }

    /**
     * Returns true once insert is called on an open database; false when no database is obtained,
     * it is closed, or building or inserting throws.
     */
    public final boolean saveAppMsg(Context context, AppMsg appMsg) {
        SQLiteDatabase database = getWritableDb(context);
        if (database == null) {
            return false;
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("pkg", appMsg.getPackageName());
            contentValues.put("app_id", appMsg.getAppId());
            contentValues.put("msg_id", appMsg.getMsgId());
            contentValues.put("app_msg", appMsg.getAppMsg());
            if (database.isOpen()) {
                database.insert("app_msg_cache", null, contentValues);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes each non-null message by its _id inside one transaction, so on an exception none of
     * the deletes are committed; null entries are skipped and an empty list still returns true.
     */
    public final boolean deleteAppMsgs(Context context, List<AppMsg> list) {
        SQLiteDatabase database = getWritableDb(context);
        if (database == null) {
            return false;
        }
        try {
            if (database.isOpen()) {
                database.beginTransaction();
                for (int i = 0; i < list.size(); i++) {
                    AppMsg appMsg = list.get(i);
                    if (appMsg != null) {
                        database.delete("app_msg_cache", "_id=?", new String[]{String.valueOf(appMsg.getId())});
                    }
                }
                database.setTransactionSuccessful();
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * True when at least one cached row has this msgId in any package, since the query filters
     * only on msg_id; a missing or closed database or a failed query yields false.
     */
    public final boolean hasAppMsg(Context context, String msgId) {
        Cursor cursor = null;
        SQLiteDatabase database = getReadableDb(context);
        if (database == null || !database.isOpen()) {
            return false;
        }
        boolean hasMsg;
        try {
            cursor = database.rawQuery("select * from app_msg_cache where msg_id=? order by _id desc", new String[]{msgId});
            if (cursor == null || cursor.getCount() <= 0) {
                hasMsg = false;
            } else {
                hasMsg = true;
            }
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return hasMsg;
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            hasMsg = false;
            return hasMsg;
        } catch (Throwable t) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            throw t;
        }
    }
}
