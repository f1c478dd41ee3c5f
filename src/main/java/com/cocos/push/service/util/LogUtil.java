/*
 * Logs info and error messages under the single tag CCPush, so all push-service output can be
 * filtered together.
 */
package com.cocos.push.service.util;

import android.util.Log;

public final class LogUtil {
    private static final String TAG = "CCPush";

    private LogUtil() {
    }

    public static void info(String str) {
        Log.i(TAG, str);
    }

    public static void error(String str) {
        Log.e(TAG, str);
    }
}
