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

    public static synchronized AppMsgCacheDao getInstance() {
        AppMsgCacheDao appMsgCacheDao;
        synchronized (AppMsgCacheDao.class) {
            if (instance == null) {
                instance = new AppMsgCacheDao();
            }
            appMsgCacheDao = instance;
        }
        return appMsgCacheDao;
    }

    private SQLiteDatabase getReadableDb(Context context) {
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = AppMsgDbHelper.getHelper(context).getReadableDatabase();
        } catch (Exception e) {
            LogUtil.error("CCAppMsgCahceDao. getReadableDatase exception.");
        }
        return sQLiteDatabase;
    }

    public final ArrayList<AppMsg> getAppMsgList(Context context, String str) {
        SQLiteDatabase database = getReadableDb(context);
        if (database == null) {
            return null;
        }
        ArrayList arrayList = new ArrayList();
        if (database.isOpen()) {
            Cursor cursor = null;
            try {
                cursor = database.rawQuery("select * from app_msg_cache where pkg=? order by _id asc", new String[]{str});
                if (cursor != null && cursor.getCount() > 0) {
                    new StringBuilder("CCAppMsgCacheDao.getAppMsgList() Count=").append(cursor.getCount());
                    cursor.moveToFirst();
                    for (int i = 0; !cursor.isAfterLast(); i++) {
                        new StringBuilder("CCAppMsgCacheDao.getAppMsgList() i=").append(i);
                        AppMsg appMsg = new AppMsg();
                        appMsg.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        appMsg.setPackageName(cursor.getString(cursor.getColumnIndex("pkg")));
                        appMsg.setAppId(cursor.getString(cursor.getColumnIndex("app_id")));
                        appMsg.setMsgId(cursor.getString(cursor.getColumnIndex("msg_id")));
                        appMsg.setAppMsg(cursor.getString(cursor.getColumnIndex("app_msg")));
                        arrayList.add(appMsg);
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
            } catch (Exception e2) {
                e2.printStackTrace();
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                }
            } catch (Throwable th) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }
                }
                throw th;
            }
        }
        new StringBuilder("CCAppMsgCacheDao.getAppMsgList() appMsgs.size()=").append(arrayList.size());
        return arrayList;
    }

    private SQLiteDatabase getWritableDb(Context context) {
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = AppMsgDbHelper.getHelper(context).getWritableDatabase();
        } catch (Exception e) {
            LogUtil.error("CCAppMsgCahceDao. getWritableDatabase exception.");
        }
        return sQLiteDatabase;
    }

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
                new StringBuilder("CCAppMsgCacheDao.saveAppMsg() db.getPath()=").append(database.getPath());
                database.insert("app_msg_cache", null, contentValues);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public final boolean deleteAppMsgs(Context context, List<AppMsg> list) {
        SQLiteDatabase database = getWritableDb(context);
        if (database == null) {
            return false;
        }
        try {
            if (database.isOpen()) {
                database.beginTransaction();
                for (int i = 0; i < list.size(); i++) {
                    AppMsg appMsg = (AppMsg) list.get(i);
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

    public final boolean hasAppMsg(Context context, String str) {
        Cursor cursor = null;
        SQLiteDatabase database = getReadableDb(context);
        if (database == null || !database.isOpen()) {
            return false;
        }
        boolean z;
        try {
            cursor = database.rawQuery("select * from app_msg_cache where msg_id=? order by _id desc", new String[]{str});
            if (cursor == null || cursor.getCount() <= 0) {
                z = false;
            } else {
                z = true;
            }
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return z;
        } catch (Exception e2) {
            e2.printStackTrace();
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
            z = false;
            return z;
        } catch (Throwable th) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
            }
            throw th;
        }
    }
}
