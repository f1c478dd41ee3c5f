/*
 * Static logging under the single tag ValriZa, with printf-style formatting only when arguments
 * are passed.
 */
package com.valriza;

import android.util.Log;

/**
 * @description 日志输出
 */

public class LogTag {

	private static final String TAG = "ValriZa";

	/**
	 * A message with arguments is formatted printf-style; without arguments it is logged as given.
	 */
	private static String format(String msg, Object... args) {
		// Skipping format without arguments keeps a literal percent sign from throwing;
		// error("100% done") is logged as written.
		if (args == null || args.length == 0) {
			return msg;
		}
		return String.format(msg, args);
	}

	public static void verbose(String msg, Object... args) {
		Log.v(TAG, format(msg, args));
	}

	public static void debug(String msg, Object... args) {
		Log.d(TAG, format(msg, args));
	}

	public static void info(String msg, Object... args) {
		Log.i(TAG, format(msg, args));
	}

	public static void warn(String msg, Object... args) {
		Log.w(TAG, format(msg, args));
	}

	public static void error(String msg, Object... args) {
		Log.e(TAG, format(msg, args));
	}

	/**
	 * Java picks this overload over the varargs one for a Throwable argument, so Config's error
	 * calls log a stack trace.
	 */
	public static void error(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}
}
