/*
 * Stand-in for China Unicom's SMS pay helper (com.unicom.jni.sdk.PhoneUtils, vendor jar, not served by a
 * registry); not the real SDK: the SMS body is its inputs joined.
 */
package com.unicom.jni.sdk;

import android.content.Context;

public class PhoneUtils {

	public static String getMsgString(Context context, String cpId, String payCode, String channel) {
		return cpId + payCode + channel;
	}
}
