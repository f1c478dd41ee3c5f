/*
 * Shared helpers. One checks a file against an md5 saved in preferences, one compares dotted
 * version strings numerically, and two read or write JSON values without throwing on a missing key
 * or a failed put.
 */
package com.valriza;

import android.content.Context;
import android.text.TextUtils;

import com.valriza.util.MD5;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 公共配置与工具方法
 */

public class Config {

	/**
	 * The theme file is valid when its md5 equals the md5 saved with the two-confirmation
	 * config ("two_confirmation_config" / "md5").
	 */
	public static boolean checkMd5(Context context, File file) {
		String saved = context.getSharedPreferences("two_confirmation_config",
				Context.MODE_PRIVATE).getString("md5", null);
		// With no saved md5, no file counts as valid.
		if (TextUtils.isEmpty(saved)) {
			return false;
		}
		try {
			// Trimming and ignoring case let saved whitespace or upper-case hex still match; any
			// error while hashing counts as a mismatch.
			return saved.trim().equalsIgnoreCase(MD5.getFileMD5(file));
		} catch (Exception e) {
			LogTag.error("checkMd5 error: ", e);
			return false;
		}
	}

	/**
	 * Compares dotted versions numerically segment by segment; a missing segment counts as 0.
	 * Returns -1, 0 or 1.
	 */
	public static int versionCompare(String a, String b) {
		String[] as = a.split("\\.");
		String[] bs = b.split("\\.");
		int n = Math.max(as.length, bs.length);
		for (int i = 0; i < n; i++) {
			// Example: "1.10" vs "1.9" compares 10 with 9 and gives 1; "1.2" vs "1.2.0" gives 0. A
			// non-numeric segment throws NumberFormatException.
			int x = i < as.length ? Integer.parseInt(as[i].trim()) : 0;
			int y = i < bs.length ? Integer.parseInt(bs[i].trim()) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	/**
	 * The value of key as text, "" when the key is missing.
	 */
	public static String getJsonDataSafed(JSONObject json, String key)
			throws JSONException {
		if (!json.has(key)) {
			return "";
		}
		return json.getString(key);
	}

	public static void putJsonDataSafed(JSONObject json, String key,
			Object value) {
		try {
			// Failures such as a NaN number are logged and the key is left unset; a null value
			// removes the key.
			json.put(key, value);
		} catch (JSONException e) {
			LogTag.error("putJsonDataSafed error: ", e);
		}
	}
}
