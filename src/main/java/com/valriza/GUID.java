/*
 * Generates a new device user id on every call; UidXmlParser saves the first one, so an app's uid
 * stays fixed after that.
 */
package com.valriza;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * @description 生成设备用户标识: the md5 (32 hex digits) of the device's ANDROID_ID and a random
 *              UUID, so two calls never give the same uid.
 */

public class GUID {

	static String generateUID(Context context) {
		String androidId = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null ANDROID_ID gives a seed starting "null-"; the random UUID alone keeps the result
		// unique.
		String seed = androidId + "-" + UUID.randomUUID();
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest(seed.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Fallback on any error, also 32 hex digits, so callers always see the same format.
			return UUID.randomUUID().toString().replace("-", "");
		}
	}
}
